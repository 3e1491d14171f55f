/*
 * Holds a transport mode that can be changed and starts at PLUGGABLE. The two Mode constants are
 * the only instances, so modes compare by identity.
 */
package com.ibm.rmi.corba;

public final class TransportPolicy {
    public static final Mode CFW = new Mode("CFW");
    public static final Mode PLUGGABLE = new Mode("Pluggable");
    public static final Mode DEFAULT = PLUGGABLE;

    private Mode mode = DEFAULT;

    public static final class Mode {
        private final String name;

        private Mode(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
