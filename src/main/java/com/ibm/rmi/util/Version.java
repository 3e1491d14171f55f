/*
 * Writes the ORB and Java runtime versions to the trace log, and warns through the same log when
 * the running Java feature release is below 17, for example 11.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

public final class Version {
    private static final String CLASS = Version.class.getName();
    private static final String ORB_VERSION = "1.0";

    private Version() {}

    public static void logVersions() {
        Trc.info("ORB version ", ORB_VERSION, ", Java ", System.getProperty("java.version"), " (",
                System.getProperty("java.vendor"), ", ", System.getProperty("java.vm.name"), ")", CLASS, "logVersions");
    }

    public static void checkVersions() {
        if (Runtime.version().feature() < 17) {
            Trc.warn("Java ", System.getProperty("java.version"), " is older than 17, the oldest this ORB supports", CLASS, "checkVersions");
        }
    }
}
