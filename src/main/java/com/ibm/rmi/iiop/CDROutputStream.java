/*
 * Extends the base CDR output stream with one extra writer that packs any Java object into an Any
 * and writes it. The object first goes through Utility.autoConnect, and the result decides whether
 * the Any holds a reference, a value or no value.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Utility;
import java.io.Serializable;
import org.omg.CORBA.ORB;

public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    public CDROutputStream(ORB orb) { super(orb); }

    public CDROutputStream(ORB orb, int size) { super(orb, size); }

    // UtilDelegateImpl.writeAny: null as a tk_abstract_interface Any, else a reference or a value
    public void writeAnyOpt(Object obj) {
        AnyImpl any = new AnyImpl(orb);
        Object o = Utility.autoConnect(obj, orb, false);
        if (o == null) {
            // A null is sent as an Any whose type code is the abstract-interface kind, with
            // nothing inserted.
            any.type(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind._tk_abstract_interface));
        } else if (o instanceof org.omg.CORBA.Object) {
            any.insert_Object((org.omg.CORBA.Object) o);
        } else if (o instanceof Serializable) {
            any.insert_Value((Serializable) o);
        } else {
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
        }
        write_any(any);
    }
}
