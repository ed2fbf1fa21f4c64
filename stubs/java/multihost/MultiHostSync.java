package multihost;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Stand-in for the multi-host synchronisation, which is not part of this project: it only logs
 * that there is nothing to synchronise.
 */
public class MultiHostSync {
	public static void start() {
		LoggingFW.log(20000, "MultiHostSync", "Multi-host synchronisation stand-in: no other hosts are synchronised");
	}
}
