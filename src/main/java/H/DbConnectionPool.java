package H;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

import com.velronia.commons.util.logging.LoggingFW;

import config.ServerProperties;

/**
 * A pool of JDBC connections to the database named by the properties dbUrl, dbUser and dbPassword;
 * at most 10 idle connections are kept.
 */
public class DbConnectionPool {
	/**
	 * Created on first call to getInstance and kept for the life of the JVM; getInstance is
	 * synchronized, so concurrent first calls still share one pool.
	 */
	private static DbConnectionPool singleton = null;
	private final LinkedBlockingQueue<Connection> idle = new LinkedBlockingQueue<Connection>();

	public static synchronized DbConnectionPool getInstance() {
		if (singleton == null) {
			singleton = new DbConnectionPool();
		}
		return singleton;
	}

	public Connection getConnection() throws SQLException {
		Connection conn;
		// Idle connections are reused only if they pass a 2-second validity check. A failing one
		// is closed and the next is tried. A new connection is opened only when the queue is
		// empty.
		while ((conn = idle.poll()) != null) {
			if (conn.isValid(2)) {
				return conn;
			}
			closeQuietly(conn);
		}
		ServerProperties props = ServerProperties.getInstance();
		return DriverManager.getConnection(props.getValue("dbUrl"), props.getValue("dbUser"), props.getValue("dbPassword"));
	}

	public void releaseConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			// A connection handed back in the middle of a transaction is rolled back and returned
			// to auto-commit, so the next borrower starts clean. An SQLException here drops the
			// connection.
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
			if (!conn.isClosed() && idle.size() < 10) {
				idle.offer(conn);
				return;
			}
		} catch (SQLException e) {
			LoggingFW.log(30000, this, "Dropping a broken connection. " + e.getMessage());
		}
		closeQuietly(conn);
	}

	private void closeQuietly(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			LoggingFW.log(10000, this, e.getMessage());
		}
	}
}
