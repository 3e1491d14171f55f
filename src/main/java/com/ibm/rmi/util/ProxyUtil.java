package com.ibm.rmi.util;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

// Copies of RMI-IIOP arguments for calls that stay in this ORB: through the ORB's CDR streams,
// so one graph keeps its shared and cyclic references; remote objects stay references (stubs).
public final class ProxyUtil {
    public static Object copyObject(Object obj, ORB orb, Object a, Object b, Object c) throws RemoteException {
        if (obj instanceof Remote || obj instanceof org.omg.CORBA.Object) {
            return Utility.autoConnect(obj, orb, true);
        }
        if (obj == null || obj instanceof String || obj instanceof Boolean || obj instanceof Character
                || obj instanceof Number && obj.getClass().getPackageName().equals("java.lang")) {
            return obj; // immutable
        }
        try {
            if (!(obj instanceof Serializable)) {
                Utility.throwNotSerializableForCorba(obj.getClass().getName());
            }
            OutputStream out = (OutputStream) orb.create_output_stream();
            out.write_value((Serializable) obj);
            return ((InputStream) out.create_input_stream()).read_value();
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    public static Object[] copyObjects(Object[] objs, ORB orb, Object a, Object b, Object c) throws RemoteException {
        Object[] r = (Object[]) copyObject(objs, orb, a, b, c);
        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof Remote || objs[i] instanceof org.omg.CORBA.Object) {
                r[i] = Utility.autoConnect(objs[i], orb, true); // the typed stub, not a plain reference
            }
        }
        return r;
    }
}
