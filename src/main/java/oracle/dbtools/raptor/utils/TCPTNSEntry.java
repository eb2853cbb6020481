package oracle.dbtools.raptor.utils;

/**
 * One alias of a tnsnames.ora file that names a TCP address.
 */
public class TCPTNSEntry {
    private final String name;
    private final String host;
    private final String port;
    private final String serviceName;
    private final String sid;

    TCPTNSEntry(String name, String host, String port, String serviceName, String sid) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    /** The thin-driver URL of the address, or null when the entry lacks a host or a service. */
    public String getJDBCUrl() {
        if (host == null || (serviceName == null && sid == null)) {
            return null;
        }
        String p = port == null ? "1521" : port;
        return serviceName != null ? "jdbc:oracle:thin:@//" + host + ":" + p + "/" + serviceName
                : "jdbc:oracle:thin:@" + host + ":" + p + ":" + sid;
    }
}
