package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * The host and port of a group member; two addresses are equal when both are.
 */
class Address implements Serializable {
    final String host;
    final int port;

    Address(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object o) {
        // Host names are compared as strings, so a host name and its numeric form are not equal.
        return (o instanceof Address) && ((Address) o).host.equals(host)
            && (((Address) o).port == port);
    }

    public int hashCode() {
        // Agrees with equals: the same host and port always give the same hash.
        return host.hashCode() * 31 + port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
