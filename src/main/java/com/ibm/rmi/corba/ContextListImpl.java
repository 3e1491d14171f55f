/*
 * Keeps context strings in insertion order, with Bounds raised for any index outside the list.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;

public class ContextListImpl extends org.omg.CORBA.ContextList {
    private final ArrayList list = new ArrayList();

    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    public int count() {
        return list.size();
    }

    public void add(String ctx) {
        list.add(ctx);
    }

    public String item(int index) throws Bounds {
        if (index < 0 || index >= list.size()) {
            throw new Bounds();
        }
        return (String) list.get(index);
    }

    public void remove(int index) throws Bounds {
        // Called for its bounds check, so a bad index raises Bounds rather than an index
        // exception.
        item(index);
        list.remove(index);
    }
}
