package com.velronia.sradef;

import java.sql.ResultSet;
import java.sql.Statement;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/** Test handler: counts the rows of the table the database patch created, on the connection it was given. */
public class DbHandler extends WorkerHandler {
	@Override
	public boolean handle() throws Exception {
		try (Statement st = getDbConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sradef_patch_test")) {
			rs.next();
			// The connection's identity hash lets the test tell whether two requests were handed
			// the same pooled connection.
			displayRawHtml("rows=" + rs.getInt(1) + ";connection=" + System.identityHashCode(getDbConnection()));
		}
		return true;
	}
}
