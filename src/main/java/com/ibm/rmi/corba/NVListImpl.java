/*
 * Keeps a CORBA NVList as an ordered ArrayList of NamedValueImpl items and moves their values over
 * a stream. Index order is insertion order, and marshal walks the items in that order, so both
 * ends see the arguments in the same sequence.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class NVListImpl extends org.omg.CORBA.NVList {
    private final org.omg.CORBA.ORB orb;
    private final ArrayList list;

    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        // A negative count becomes capacity 0 instead of raising an exception.
        list = new ArrayList(Math.max(count, 0));
    }

    public int count() {
        return list.size();
    }

    public NamedValue add(int flags) {
        // A null value makes NamedValueImpl create an empty Any, so every item has a value to
        // fill.
        return add_value(null, null, flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, null, flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        list.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= list.size()) {
            throw new Bounds();
        }
        return (NamedValue) list.get(index);
    }

    public void remove(int index) throws Bounds {
        // Called only for its bounds check: an index outside 0 to count()-1 throws Bounds before
        // anything is removed.
        item(index);
        list.remove(index);
    }

    // reads from in (out == null) or writes to out the values of the items whose flags are not skip
    static void marshal(org.omg.CORBA.NVList l, int skip, InputStream in, OutputStream out) {
        try {
            for (int i = 0; i < l.count(); i++) {
                NamedValue nv = l.item(i);
                Any a = nv.value();
                // Flags must match exactly; passing ARG_OUT passes over out arguments, so only in
                // and inout values move.
                if (nv.flags() == skip) continue;
                if (out == null) a.read_value(in, a.type()); else a.write_value(out);
            }
        } catch (Bounds e) {
        }
    }
}
