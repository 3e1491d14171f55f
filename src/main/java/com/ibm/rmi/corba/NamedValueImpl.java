/*
 * Holds one fixed name, value and flags triple for an NVList item or a request result.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;

public class NamedValueImpl extends org.omg.CORBA.NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        this.name = name;
        // A null value is replaced by a fresh Any from the ORB, so callers can fill it in place.
        this.value = value == null ? orb.create_any() : value;
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
