/*
 * Keeps exception type codes in insertion order, indexed from zero; item and remove reject any
 * index outside 0..count()-1 with Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.TypeCode;

public class ExceptionListImpl extends org.omg.CORBA.ExceptionList {
    private final ArrayList list = new ArrayList();

    public int count() {
        return list.size();
    }

    public void add(TypeCode exc) {
        list.add(exc);
    }

    public TypeCode item(int index) throws Bounds {
        if (index < 0 || index >= list.size()) {
            throw new Bounds();
        }
        return (TypeCode) list.get(index);
    }

    public void remove(int index) throws Bounds {
        // Called only for its bounds check, so a bad index throws Bounds and leaves the list
        // unchanged.
        item(index);
        list.remove(index);
    }
}
