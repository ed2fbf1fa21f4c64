package blacklist;

import com.velronia.commons.util.logging.LoggingFW;

import y.IpBlockList;

/**
 * Blacklists the addresses of clients caught hacking: they are put on the IpBlockList for the
 * given number of hours.
 */
public class BlackListManager {
	private static BlackListManager singleton = null;

	public static synchronized BlackListManager getInstance() {
		if (singleton == null) {
			singleton = new BlackListManager();
		}
		return singleton;
	}

	public void add(String ip, int hours) {
		if (ip == null) {
			return;
		}
		// The long literal keeps the product from overflowing int: 1000 hours gives 3,600,000,000
		// ms. A null address is ignored.
		IpBlockList.getInstance().block(ip, hours * 3600000L);
		LoggingFW.log(30000, this, "Blacklisted " + ip + " for " + hours + " hours");
	}
}
