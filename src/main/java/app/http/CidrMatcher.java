/*
 * Decides whether a textual IP address falls inside a network written as an address with an
 * optional "/prefix" length. The constructor parses the pattern once, and matches parses each
 * candidate and compares the leading prefix bits byte by byte, or the whole address when no prefix
 * was given.
 */
package app.http;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.InetAddress;
import java.net.UnknownHostException;

import util.CommandTokenizer;

public final class CidrMatcher {

    private final int prefixLength;
    private final InetAddress network;

    /**
     * A slash at index 0 is not a prefix separator; without a prefix the length is -1 and matching
     * is exact. A malformed address or prefix throws IllegalArgumentException.
     */
    public CidrMatcher(String addr) {
        if (addr.indexOf('/') > 0) {
        	CommandTokenizer tokenizer = new CommandTokenizer(addr, "/");
        	addr = tokenizer.getToken(0);
        	prefixLength = Integer.parseInt(tokenizer.getToken(1));            
        } else {
            prefixLength = -1;
        }
        network = parseAddress(addr);
    }

    public boolean matches(String remoteAddr) {
        try {
            InetAddress remote = parseAddress(remoteAddr);

            // An IPv4 pattern never matches an IPv6 address, or the reverse, because the concrete
            // address classes differ.
            if (!network.getClass().equals(remote.getClass())) {
                return false;
            }

            if (prefixLength < 0) {
                return remote.equals(network);
            }

            byte[] remBytes = remote.getAddress();
            byte[] reqBytes = network.getAddress();

            // Check all bytes which are fully specified by the mask
            int nMaskFullBytes = prefixLength / 8;

            // Bit mask for the final byte
            byte finalByte = (byte) (0xFF00 >> (prefixLength & 0x07));

            // For /20, 20/8 = 2 whole bytes are compared, and 0xFF00 >> 4 = 0x0FF0 casts to 0xF0,
            // so the top 4 bits of byte 2 are compared; for /24 the cast gives 0 and no partial
            // byte is checked.
            for (int i = 0; i < nMaskFullBytes; i++) {
                if (remBytes[i] != reqBytes[i]) {
                    return false;
                }
            }

            if (finalByte != 0) {
                return ((remBytes[nMaskFullBytes] & finalByte) == (reqBytes[nMaskFullBytes] & finalByte));
            }

            return true;
        } catch (IllegalArgumentException e) {
            LoggingFW.log(10000, this, "Invalid IP address: " + remoteAddr);
            return false;
        }
    }

    /**
     * getByName accepts host names as well as literals, and its UnknownHostException becomes the
     * IllegalArgumentException that matches catches.
     */
    private InetAddress parseAddress(String remoteAddr) {
        try {
            return InetAddress.getByName(remoteAddr);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Failed to parse address: " + remoteAddr, e);
        }
    }
}
