/*
 * Implements the delegate that javax.rmi.CORBA.Stub forwards identity and serialization calls to.
 * hashCode, equals and toString ask the stub's CORBA delegate. An unconnected stub hashes to 0,
 * equals only itself and prints as null. writeObject stores the stub's stringified reference and
 * readObject keeps that string. connect must then be called to turn the string into a delegate on
 * the chosen ORB.
 */
package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import javax.rmi.CORBA.Stub;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

// javax.rmi.CORBA.StubClass: a stub's identity is its object reference; Java serialization carries its IOR.
public class StubDelegateImpl implements javax.rmi.CORBA.StubDelegate {
    private String ior; // read by readObject, used by connect

    /**
     * Answers null instead of throwing when the stub has no delegate yet; ObjectImpl._get_delegate
     * signals that case with BAD_OPERATION.
     */
    private static Delegate delegate(Stub s) {
        try {
            return s._get_delegate();
        } catch (BAD_OPERATION e) {
            return null;
        }
    }

    public int hashCode(Stub s) {
        Delegate d = delegate(s);
        return d == null ? 0 : d.hashCode(s);
    }

    public boolean equals(Stub s, Object o) {
        Delegate d = delegate(s);
        // Identity is checked first, so an unconnected stub is still equal to itself.
        return s == o || d != null && d.equals(s, o);
    }

    public String toString(Stub s) {
        Delegate d = delegate(s);
        return d == null ? null : d.toString(s);
    }

    public void connect(Stub s, ORB orb) throws RemoteException {
        Delegate d = delegate(s);
        // A stub that is already connected to the same ORB passes through unchanged, so connecting
        // twice is harmless.
        if (d != null && d.orb(s) != orb) throw new RemoteException("Stub connected to another ORB");
        if (d == null && ior == null) throw new RemoteException("Stub has no object reference");
        // Only an unconnected stub with a stored IOR string gets here. The string is turned into a
        // reference on orb, and that reference's delegate is borrowed.
        if (d == null) s._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
    }

    public void readObject(Stub s, ObjectInputStream in) throws IOException {
        ior = in.readUTF();
    }

    public void writeObject(Stub s, ObjectOutputStream out) throws IOException {
        // _orb() goes through the delegate, so the stub must be connected before it is serialized.
        out.writeUTF(s._orb().object_to_string(s));
    }
}
