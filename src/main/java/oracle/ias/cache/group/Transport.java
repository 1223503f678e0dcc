/*
 * Holds this member's address, which is the loopback host name with port 0, and compares other
 * addresses with it by host and port.
 */
package oracle.ias.cache.group;

import java.net.InetAddress;

/**
 * Knows this member's own address.
 */
class Transport {
    private static final Address localAddress =
        new Address(InetAddress.getLoopbackAddress().getHostName(), 0);

    static Address getLocalAddress() {
        return localAddress;
    }

    static boolean isMyself(Address address) {
        return localAddress.equals(address);
    }
}
