/*
 * Splits one endpoint string into host and port; the port stays the default 2809 unless a port
 * follows the last colon.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

// One endpoint: iiop://host:port, host:port, :port or host.
public class IIOPAddrImpl {
    public static final int DEFAULT_PORT = 2809;
    private String host = "";
    private int port = DEFAULT_PORT;
    private boolean defaultPort = true;

    public IIOPAddrImpl(String addr) {
        String s = addr.trim();
        if (s.startsWith("iiop://")) {
            s = s.substring(7);
        }
        int colon = s.lastIndexOf(':');
        // When ']' comes after the last colon, as in [::1], the colons belong to the address and
        // there is no port; [::1]:900 keeps colon at 5 and yields host [::1] and port 900.
        if (s.startsWith("[") && s.lastIndexOf(']') > colon) {
            colon = -1;
        }
        host = colon < 0 ? s : s.substring(0, colon);
        if (colon >= 0 && colon < s.length() - 1) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                // Marks unparsable text as -1 so the range check below rejects it with BAD_PARAM.
                port = -1;
            }
            if (port < 0 || port > 65535) {
                throw new BAD_PARAM("Bad port in address " + addr, 1229124134, CompletionStatus.COMPLETED_NO);
            }
            defaultPort = false;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean usingDefaultPort() {
        return defaultPort;
    }
}
