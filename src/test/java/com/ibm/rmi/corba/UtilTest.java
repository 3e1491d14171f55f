/*
 * Exercises the RMI-IIOP utility layer: ties for remote implementations, turning references into
 * stubs, local and remote calls with argument copying, dynamic stubs, the code base servant, and
 * mapping CORBA system exceptions to java.rmi exceptions. _Echo_Stub and EchoTie follow the shape
 * of generated RMI-IIOP stubs and ties, and one EchoTie class serves both Echo and Greeter
 * implementations by dispatching on the operation name. Tests register a tie with
 * Util.registerTarget, export the target with Utility.autoConnect, publish its IOR, and call it
 * from another ORB through Utility.toStub. Util.unexportObject then ends the export.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.IIOPTest;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import java.rmi.*;
import java.util.List;
import javax.rmi.CORBA.*;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ValueDefPackage.*;
import org.omg.CORBA.portable.*;

interface Echo extends Remote {
    java.lang.Object echo(java.lang.Object v, Echo peer) throws RemoteException;
}

class EchoImpl implements Echo {
    java.lang.Object last;

    /**
     * Stores the argument; with a peer it calls the peer back with "back" and returns both results
     * as a list, so one call crosses the wire in both directions.
     */
    public java.lang.Object echo(java.lang.Object v, Echo peer) throws RemoteException { last = v; return peer == null ? v : List.of(v, peer.echo("back", null)); }
}

interface Greeter extends Remote {
    String greet(String s, int n) throws RemoteException, GreetException;

    java.math.BigInteger twice(java.math.BigInteger v) throws RemoteException;
}

class GreetException extends Exception {}

class GreeterImpl implements Greeter {
    /**
     * A negative n is the only case that throws; otherwise the string is repeated n times.
     */
    public String greet(String s, int n) throws GreetException { if (n < 0) throw new GreetException(); return s.repeat(n); }

    public java.math.BigInteger twice(java.math.BigInteger v) { return v.shiftLeft(1); }
}

class _Echo_Stub extends Stub implements Echo {
    public String[] _ids() { return new String[] {"RMI:Echo:0"}; }

    public java.lang.Object echo(java.lang.Object v, Echo peer) throws RemoteException {
        // On the same-ORB path the call goes straight to the servant. A null ServantObject makes
        // the stub call itself again, and arguments and result are copied through the stub's ORB
        // so caller and servant share no mutable objects.
        if (Util.isLocal(this)) { // as rmic writes it
            ServantObject so = _servant_preinvoke("echo", Echo.class);
            if (so == null) return echo(v, peer);
            try {
                java.lang.Object[] a = Util.copyObjects(new java.lang.Object[] {v, peer}, _orb());
                return Util.copyObject(((Echo) so.servant).echo(a[0], (Echo) a[1]), _orb());
            } finally {
                // postinvoke runs in finally so it pairs with the preinvoke even when the servant
                // throws.
                _servant_postinvoke(so);
            }
        }
        OutputStream out = _request("echo", true);
        try {
            Util.writeAny(out, v);
            Util.writeRemoteObject(out, peer);
            return Util.readAny(_invoke(out));
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        } catch (ApplicationException | RemarshalException e) {
            throw new RemoteException("", e);
        }
    }
}

/**
 * Tie used for both Echo and Greeter targets; the target is cast to the interface that owns the
 * operation, so a Greeter target only answers greet and twice.
 */
class EchoTie extends ObjectImpl implements Tie {
    Remote target;

    public String[] _ids() { return new String[] {"RMI:Echo:0"}; }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        try {
            if (!op.equals("echo")) return greeter(op, (org.omg.CORBA_2_3.portable.InputStream) in, rh);
            // The peer is read as a typed Echo reference, which may be null.
            java.lang.Object r = ((Echo) target).echo(Util.readAny(in), (Echo) in.read_Object(Echo.class));
            OutputStream out = rh.createReply();
            Util.writeAny(out, r);
            return out;
        } catch (RemoteException e) {
            // A RemoteException from the target reaches the client as UnknownException, which
            // mapSystemException turns into ServerException.
            throw new UnknownException(e);
        }
    }

    // Greeter's operations, as rmic -iiop writes them
    OutputStream greeter(String op, org.omg.CORBA_2_3.portable.InputStream in, ResponseHandler rh) throws RemoteException {
        org.omg.CORBA_2_3.portable.OutputStream out;
        try {
            java.io.Serializable r = op.equals("twice") ? ((Greeter) target).twice((java.math.BigInteger) in.read_value(java.math.BigInteger.class))
                : ((Greeter) target).greet((String) in.read_value(String.class), in.read_long());
            out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();
            out.write_value(r, r.getClass());
        } catch (GreetException e) {
            out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
            out.write_string("IDL:GreetEx:1.0");
            out.write_value(e, GreetException.class);
        }
        return out;
    }

    public void setTarget(Remote t) { target = t; }

    public Remote getTarget() { return target; }

    public Object thisObject() { return this; }

    /**
     * deactivate disconnects this tie from its ORB, and orb(ORB) connects it to the given one.
     */
    public void deactivate() { _orb().disconnect(this); }

    public ORB orb() { return _orb(); }

    public void orb(ORB orb) { orb.connect(this); }
}

public class UtilTest {
    /**
     * Polls up to 250 times, sleeping 20 ms after each miss (about 5 seconds), for a thread whose
     * name contains "ORB keep-alive", and returns the last state seen. Starting from !expect
     * forces at least one check, and the caller asserts the result against expect.
     */
    static boolean keepAlive(boolean expect) throws Exception {
        boolean on = !expect;
        for (int i = 0; i < 250 && on != expect; i++, Thread.sleep(20)) on = Thread.getAllStackTraces().toString().contains("ORB keep-alive");
        return on;
    }

    @Test
    public void remoteCallsAndCopies() throws Exception {
        ORB server = IIOPTest.init(), client = IIOPTest.init();
        Echo si = new EchoImpl(), ci = new EchoImpl();
        Util.registerTarget(new EchoTie(), si);
        Util.registerTarget(new EchoTie(), ci);
        // Registering targets starts the keep-alive thread; it is gone once both targets are
        // unexported.
        assertTrue(keepAlive(true));
        String ior = server.object_to_string((Object) Utility.autoConnect(si, server, false));
        Echo s = (Echo) Utility.toStub(client.string_to_object(ior), Echo.class);
        // A stub made by toStub equals the plain reference for the same IOR.
        assertEquals(s, client.string_to_object(ior));
        // ci is sent as a remote peer, so the server calls back into the client side, and the
        // reply holds both the echoed list and "back".
        assertEquals(List.of(List.of(1), "back"), s.echo(List.of(1), ci)); // the server calls ci back
        // An EchoImpl with no registered tie is refused as a remote argument, so the call fails
        // with NoSuchObjectException.
        try { s.echo(1, new EchoImpl()); fail(); } catch (NoSuchObjectException e) { }
        java.lang.Object[] g = {null, si};
        // g contains itself. copyObject keeps the cycle, so the copy's first element is the copy
        // itself, and the Remote element becomes a CORBA object reference.
        g[0] = g;
        var c = (java.lang.Object[]) Util.copyObject(g, server);
        assertSame(c, c[0]);
        assertTrue(c[1] instanceof Object);
        // copyObjects handles each element the same way; the copied reference still reaches si,
        // which echoes 2.
        assertEquals(2, ((Echo) Util.copyObjects(g, server)[1]).echo(2, null));
        Util.unexportObject(si);
        Util.unexportObject(ci);
        assertFalse(keepAlive(false));
        // Unexporting a target that is already unexported fails.
        try { Util.unexportObject(si); fail(); } catch (NoSuchObjectException e) { }
        server.destroy();
        client.destroy();
    }

    @Test
    public void sameOrbCallsReachTheServantWithCopies() throws Exception {
        ORB orb = IIOPTest.init(), other = IIOPTest.init();
        EchoImpl si = new EchoImpl();
        Util.registerTarget(new EchoTie(), si);
        var out = (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
        Util.writeRemoteObject(out, si);
        // Writing si and reading it back in the same ORB yields a reference that ORB treats as
        // local, so the stub takes its servant path.
        Stub s = (Stub) Utility.toStub(out.create_input_stream().read_Object(), Echo.class);
        assertTrue(Util.isLocal(s));
        int[] v = {1};
        assertArrayEquals(v, (int[]) ((Echo) s).echo(v, null));
        // The servant received a copy of the array, equal to v but not v itself.
        assertNotSame(v, si.last);
        assertArrayEquals(v, (int[]) si.last);
        String ior = orb.object_to_string(s);
        // The same IOR turned into a stub by another ORB is not local.
        assertFalse(Util.isLocal((Stub) Utility.toStub(other.string_to_object(ior), Echo.class)));
        Util.unexportObject(si);
        s = (Stub) Utility.toStub(orb.string_to_object(ior), Echo.class);
        assertFalse(Util.isLocal(s));
        // After unexport the reference is no longer local, and the remote call finds no object.
        try { ((Echo) s).echo(v, null); fail(); } catch (NoSuchObjectException e) { }
        orb.destroy();
        other.destroy();
    }

    @Test
    public void dynamicStubsCallRemoteInterfacesWithoutGeneratedStubs() throws Exception {
        // With DynamicStubs set on both ORBs, toStub returns a Greeter built from the interface
        // passed in.
        ORB server = IIOPTest.init("com.ibm.CORBA.DynamicStubs", "true"), client = IIOPTest.init("com.ibm.CORBA.DynamicStubs", "true");
        GreeterImpl gi = new GreeterImpl();
        Util.registerTarget(new EchoTie(), gi);
        String ior = server.object_to_string((Object) Utility.autoConnect(gi, server, false));
        Greeter g = (Greeter) Utility.toStub(client.string_to_object(ior), Greeter.class);
        assertEquals("hihi", g.greet("hi", 2));
        assertEquals(java.math.BigInteger.TEN, g.twice(java.math.BigInteger.valueOf(5)));
        // GreetException thrown by the servant reaches the caller as the declared checked
        // exception.
        try { g.greet("x", -1); fail(); } catch (GreetException e) { }
        assertEquals(ior, client.object_to_string((Object) g));
        // Disconnecting through a server-side stub for the same IOR removes the tie from the
        // server, so later calls fail with NoSuchObjectException.
        server.disconnect(Utility.toStub(server.string_to_object(ior), Greeter.class));
        try { g.greet("x", 1); fail(); } catch (NoSuchObjectException e) { }
        Util.unexportObject(gi);
        server.destroy();
        client.destroy();
    }

    /**
     * Sends op with a single string argument and returns the reply stream; used for the code base
     * operations below.
     */
    static InputStream ask(ObjectImpl o, String op, String arg) throws Exception {
        OutputStream out = o._request(op, true);
        out.write_string(arg);
        return o._invoke(out);
    }

    @Test
    public void remoteGetFvdOnCodeBase() throws Exception {
        ORB server = IIOPTest.init(), client = IIOPTest.init();
        // The servant behind this IOR answers the CodeBase operations get_fvd, bases and meta,
        // each keyed by repository id.
        String ior = ((com.ibm.rmi.corba.ORB) server).getServantIOR(com.ibm.rmi.iiop.ValueTest.partner(0x0900)).stringify();
        ObjectImpl cb = (ObjectImpl) client.string_to_object(ior);
        String id = RepositoryId.createForAnyType(Integer.class), base = RepositoryId.createForAnyType(Number.class);
        FullValueDescription f = FullValueDescriptionHelper.read(ask(cb, "get_fvd", id));
        // For Integer, the first member described is an IDL long, and the base value is Number's
        // repository id.
        assertTrue(f.members[0].type.kind() == TCKind.tk_long && f.base_value.equals(base));
        assertEquals(base, StringSeqHelper.read(ask(cb, "bases", id))[0]);
        // An id for an unknown class raises BAD_PARAM.
        try { ask(cb, "meta", "RMI:No:0"); fail(); } catch (BAD_PARAM e) { }
        server.destroy();
        client.destroy();
    }

    @Test
    public void mapsEachSystemExceptionKind() throws Exception {
        // Pairs of a CORBA system exception name and the prefix of the java.rmi exception expected
        // from mapSystemException, for example COMM_FAILURE to MarshalException and
        // OBJECT_NOT_EXIST to NoSuchObjectException; NO_MEMORY gives a plain RemoteException.
        String[] m = ("COMM_FAILURE Marshal INV_OBJREF NoSuchObject NO_PERMISSION Access MARSHAL Marshal OBJECT_NOT_EXIST NoSuchObject TRANSACTION_REQUIRED"
            + " TransactionRequired TRANSACTION_ROLLEDBACK TransactionRolledback INVALID_TRANSACTION InvalidTransaction BAD_PARAM Marshal NO_MEMORY Remote").split(" ");
        for (int i = 0; i < m.length; i += 2) {
            var e = Class.forName("org.omg.CORBA." + m[i]).getDeclaredConstructor().newInstance();
            assertEquals(m[i + 1] + "Exception", Util.mapSystemException((SystemException) e).getClass().getSimpleName());
        }
        // An UnknownException is mapped by its cause: an Error becomes ServerError, a
        // RemoteException becomes ServerException, a checked exception becomes
        // UnexpectedException, and a RuntimeException is rethrown as itself.
        Throwable[] t = {new Error(), new RemoteException(), new Exception()};
        for (int i = 0; i < 3; i++) assertEquals("ServerError ServerException UnexpectedException".split(" ")[i], Util.mapSystemException(new UnknownException(t[i])).getClass().getSimpleName());
        try { Util.mapSystemException(new UnknownException(new IllegalStateException())); fail(); } catch (IllegalStateException e) { }
    }
}
