/*
 * Answers the standard object operations for a servant directly. getSpecialMethod maps an
 * operation name to its index in NAMES, and invoke writes the reply. _is_a reads a repository id
 * and reports whether the servant's ids contain it, _interface returns a null reference, and both
 * existence checks report false.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.ServerRequestReader;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

// Operations every servant answers: _is_a, _non_existent, _interface.
public class SpecialMethod {
    private static final String[] NAMES = {"_is_a", "_non_existent", "_not_existent", "_interface"};
    private final int which;

    private SpecialMethod(int which) {
        this.which = which;
    }

    private static int index(String operation) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(operation)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSpecialMethod(String operation) {
        return index(operation) >= 0;
    }

    public static SpecialMethod getSpecialMethod(String operation) {
        // Call this only after isSpecialMethod; an unknown name gets index -1, and invoke then
        // writes false.
        return new SpecialMethod(index(operation));
    }

    public Object invoke(Object servant, ServerRequestReader request) {
        boolean isA = false;
        if (which == 0) {
            String id = request.read_string();
            // A PortableServer servant lists its ids through _all_interfaces; any other servant
            // must be an ObjectImpl.
            String[] ids = servant instanceof org.omg.PortableServer.Servant
                ? ((org.omg.PortableServer.Servant) servant)._all_interfaces(null, null) : ((ObjectImpl) servant)._ids();
            for (int i = 0; i < ids.length; i++) {
                isA |= ids[i].equals(id);
            }
        }
        OutputStream out = (OutputStream) request.createResponse(null);
        if (which == 3) {
            out.write_Object(null);
        } else {
            out.write_boolean(isA);
        }
        return out;
    }
}
