/*
 * Keeps PICurrent slot data in a table per thread, sized by slots when the thread first asks for
 * it. A later change to slots leaves existing tables as they are. Reading an unset slot gives a
 * new empty Any, and ids outside the table raise InvalidSlot.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

// PICurrent: slots per thread.
public class CurrentImpl extends LocalObject implements Current {
    private final org.omg.CORBA.ORB orb;
    private final ThreadLocal table = new ThreadLocal();
    int slots;

    public CurrentImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    Any[] table() {
        Any[] t = (Any[]) table.get();
        if (t == null) table.set(t = new Any[slots]);
        return t;
    }

    // null: fresh slots
    void set(Any[] t) { table.set(t); }

    private static void check(Any[] t, int id) throws InvalidSlot {
        if (id < 0 || id >= t.length) throw new InvalidSlot("Slot " + id);
    }

    static Any get(org.omg.CORBA.ORB orb, Any[] t, int id) throws InvalidSlot {
        check(t, id);
        // Unset slots stay null, so each read of one gets a fresh empty Any rather than a stored
        // one.
        return t[id] != null ? t[id] : orb.create_any();
    }

    static void put(Any[] t, int id, Any data) throws InvalidSlot {
        check(t, id);
        t[id] = data;
    }

    public Any get_slot(int id) throws InvalidSlot { return get(orb, table(), id); }

    public void set_slot(int id, Any data) throws InvalidSlot { put(table(), id, data); }
}
