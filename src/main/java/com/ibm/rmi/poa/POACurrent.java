/*
 * Tracks, per thread, a stack of the POA calls it is serving as linked frames. push and pop must
 * pair, as dispatch does; the servant slot starts null and is filled once the servant is found.
 * The public Current operations read the innermost frame and raise NoContext outside any call.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.CurrentPackage.NoContext;

// The POA call this thread is serving: frames {poa, id, servant, outer frame}.
public class POACurrent extends LocalObject implements Current {
    private static final ThreadLocal calls = new ThreadLocal();

    static Object[] push(POAImpl poa, byte[] id) {
        // The new frame links to the previous one, so a nested call on the same thread restores
        // the outer frame when it pops.
        Object[] c = {poa, id, null, calls.get()};
        calls.set(c);
        return c;
    }

    static void pop() {
        // Must follow a matching push; with no frame this fails instead of returning quietly.
        calls.set(((Object[]) calls.get())[3]);
    }

    static Object[] top() {
        return (Object[]) calls.get();
    }

    private static Object[] call() throws NoContext {
        Object[] c = top();
        if (c == null) {
            throw new NoContext();
        }
        return c;
    }

    public POA get_POA() throws NoContext {
        return (POA) call()[0];
    }

    public byte[] get_object_id() throws NoContext {
        // Returns a copy, so callers cannot change the frame's id.
        return ((byte[]) call()[1]).clone();
    }

    public Servant get_servant() throws NoContext {
        // Null if asked before dispatch has stored the servant in the frame.
        return (Servant) call()[2];
    }

    public org.omg.CORBA.Object get_reference() throws NoContext {
        Object[] c = call();
        return ((POAImpl) c[0]).ref((byte[]) c[1], (Servant) c[2]);
    }
}
