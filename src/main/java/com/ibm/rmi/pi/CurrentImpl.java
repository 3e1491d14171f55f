package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

// PICurrent: slots per thread.
public class CurrentImpl extends LocalObject implements Current {
    private final org.omg.CORBA.ORB orb;

    public CurrentImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public Any get_slot(int id) throws InvalidSlot {
        throw new InvalidSlot();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        throw new InvalidSlot();
    }
}
