package util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about this machine's network identity.
 */
public final class HostUtil {

	private HostUtil() {
	}

	/** True if the address belongs to one of this machine's interfaces. */
	public static boolean isLocalAddress(String ip) {
		try {
			// A host name given here is resolved and may query DNS. A null ip throws, which is why
			// isTrustedHost checks for it first.
			InetAddress address = InetAddress.getByName(ip.trim());
			// Covers the wildcard address, every loopback address and every address bound to an
			// interface.
			return address.isAnyLocalAddress() || address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (UnknownHostException | SocketException e) {
			return false;
		}
	}

	/** True for this machine. */
	public static boolean isTrustedHost(String ip) {
		return ip != null && isLocalAddress(ip);
	}

	/** The primary IP address of this machine. */
	public static String getIpAddress() {
		try {
			// May return a loopback address when the host name resolves to one.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			List<String> all = getAllIpAddresses();
			return all.isEmpty() ? "127.0.0.1" : all.get(0);
		}
	}

	/** Every non-loopback address of the interfaces that are up. */
	public static List<String> getAllIpAddresses() {
		List<String> answer = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Both IPv4 and IPv6 addresses are listed, including link-local ones; interfaces
				// that are down are left out.
				if (ni.isUp() && !ni.isLoopback()) {
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						answer.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to report
		}
		return answer;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
