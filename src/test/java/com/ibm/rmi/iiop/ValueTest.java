/*
 * Checks how the ORB marshals values: IDL valuetypes read through value factories, Java
 * Serializable object graphs, and the hashing and field rules of the ORB's ObjectStreamClass. echo
 * sends a value to a servant that writes it straight back, so each value is marshalled and
 * unmarshalled once by each ORB. Identity checks on the result show that cycles, shared references
 * and singletons survive both hops. Each test creates its own ORBs and destroys them at the end.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.RepositoryId;
import java.io.*;
import java.util.*;
import javax.rmi.CORBA.Util;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * An IDL-style value that links to another Point. _write and _read must keep the same order, a
 * long then a nested value; idlValuetypeThroughFactories points next at the Point itself to check
 * that the stream keeps the cycle.
 */
class Point implements StreamableValue {
    int x;
    Point next;

    public String[] _truncatable_ids() { return new String[] {"IDL:com/ibm/rmi/iiop/Point:1.0"}; }

    public org.omg.CORBA.TypeCode _type() { return null; }

    public void _write(org.omg.CORBA.portable.OutputStream o) { o.write_long(x); ((OutputStream) o).write_value(next); }

    public void _read(org.omg.CORBA.portable.InputStream i) { x = i.read_long(); next = (Point) ((InputStream) i).read_value(); }
}

/**
 * Hands an empty Point to read_value(Serializable), which fills it through Point._read; the Java
 * language mapping lets an ORB use a class with this DefaultFactory suffix when no factory is
 * registered.
 */
class PointDefaultFactory implements ValueFactory {
    public Serializable read_value(InputStream in) { return in.read_value(new Point()); }
}

public class ValueTest {
    /**
     * writeObject adds the int 42 after the default fields and readObject reads it into the
     * transient seen, so seen being 42 on the copy shows that the extra data crossed both hops.
     */
    static class Node implements Serializable {
        Node next;
        List list = new ArrayList();
        transient int seen;

        private void writeObject(ObjectOutputStream s) throws IOException { s.defaultWriteObject(); s.writeInt(42); }

        private void readObject(ObjectInputStream s) throws Exception { s.defaultReadObject(); seen = s.readInt(); }
    }

    static class One implements Serializable {
        static final One ONE = new One();

        private Object readResolve() { return ONE; }

        // optional data that no readObject reads: skipped
        private void writeObject(ObjectOutputStream s) throws IOException { s.writeObject(new Node()); }
    }

    /**
     * Connects to server a servant that reads one value and writes it back in the reply, then
     * calls it from client. The class of the result is decided by the value factories registered
     * on the client ORB.
     */
    static Serializable echo(ORB server, ORB client, Serializable v) throws Exception {
        class Echo extends ObjectImpl implements InvokeHandler {
            public String[] _ids() { return new String[] {"IDL:Echo:1.0"}; }

            public OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in, ResponseHandler rh) {
                Serializable r = ((InputStream) in).read_value();
                var out = (OutputStream) rh.createReply();
                out.write_value(r);
                return out;
            }
        }
        Echo e = new Echo();
        server.connect(e);
        var in = (InputStream) IIOPTest.call(IIOPTest.stub(client, server.object_to_string(e)), "echo", true, o -> ((OutputStream) o).write_value(v));
        return in.read_value();
    }

    @Test
    public void idlValuetypeThroughFactories() throws Exception {
        ORB server = IIOPTest.init();
        var orb = (org.omg.CORBA_2_3.ORB) IIOPTest.init();
        Point p = new Point();
        p.x = 7;
        p.next = p;
        Point r = (Point) echo(server, orb, p);
        assertEquals(7, r.x);
        assertSame(r, r.next);
        // The factory is registered on the client ORB only, so the server still reads a plain
        // Point and only the reply, which the client reads, becomes a Mine.
        class Mine extends Point {}
        orb.register_value_factory(p._truncatable_ids()[0], in -> in.read_value(new Mine()));
        assertTrue(echo(server, orb, p) instanceof Mine);
        orb.unregister_value_factory(p._truncatable_ids()[0]);
        var out = (OutputStream) orb.create_output_stream();
        // This repository id has no factory or class behind it, so reading the value back raises
        // MARSHAL and looking the id up raises BAD_PARAM.
        out.write_value(p, "IDL:X:1.0");
        try { ((InputStream) out.create_input_stream()).read_value(); fail(); } catch (MARSHAL e) { }
        try { orb.lookup_value_factory("IDL:X:1.0"); fail(); } catch (BAD_PARAM e) { }
        server.destroy();
        orb.destroy();
    }

    @Test
    public void serializableGraph() throws Exception {
        ORB server = IIOPTest.init(), client = IIOPTest.init();
        Node a = new Node(), b = new Node();
        // a and b point at each other, and the list holds b again, both directly and inside a map,
        // so the identity checks after the echo show that shared references stay shared.
        a.next = b;
        b.next = a;
        a.list.addAll(List.of(b, One.ONE, Map.of("k", b), new int[] {1, 2}, String.class));
        Node c = (Node) echo(server, client, a);
        assertSame(c, c.next.next);
        assertEquals(42, c.seen);
        assertSame(c.next, c.list.get(0));
        assertSame(One.ONE, c.list.get(1));
        assertSame(c.next, ((Map) c.list.get(2)).get("k"));
        assertArrayEquals(new int[] {1, 2}, (int[]) c.list.get(3));
        assertSame(String.class, c.list.get(4));
        try { Util.writeAny(client.create_output_stream(), new Object()); fail(); } catch (BAD_PARAM e) {
            assertTrue(Util.mapSystemException(e).detail instanceof NotSerializableException);
        }
        server.destroy();
        client.destroy();
    }

    /**
     * serialPersistentFields names a as an int and b as a String, while the class declares a and c
     * as int and b as long. The ORB's descriptor therefore has two fields, and only a maps to a
     * real field.
     */
    static class Persist implements Serializable {
        static final long serialVersionUID = 5L;
        private static final java.io.ObjectStreamField[] serialPersistentFields = {
            new java.io.ObjectStreamField("a", int.class), new java.io.ObjectStreamField("b", String.class)};
        int a, c;
        long b;
    }

    interface NoMethods {}

    /**
     * A proxy PartnerVersion in which every method whose name ends in Minor returns minor as a
     * short, and every other method returns 1.
     */
    public static PartnerVersion partner(int minor) {
        return (PartnerVersion) java.lang.reflect.Proxy.newProxyInstance(PartnerVersion.class.getClassLoader(), new Class[] {PartnerVersion.class},
            (o, m, a) -> (short) (m.getName().endsWith("Minor") ? minor : 1));
    }

    @Test
    public void objectStreamClassRules() throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA").digest(new byte[] {0, 0, 0, 1}); // old format: writeInt(1) alone
        assertEquals(java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong(), ObjectStreamClass.lookup(One.class).getRMIHashCode(true));
        // With false, the ORB's serial version UID for Node equals the one java.io computes. For
        // Persist, false gives the declared 5 and true gives a different value.
        assertEquals(java.io.ObjectStreamClass.lookup(Node.class).getSerialVersionUID(), ObjectStreamClass.lookup(Node.class).getSerialVersionUID(false));
        ObjectStreamClass p = ObjectStreamClass.lookup(Persist.class);
        assertEquals(5L, p.getSerialVersionUID(false));
        assertNotEquals(5L, p.getSerialVersionUID(true));
        assertNotEquals(p.getRMIHashCode(false), p.getRMIHashCode(true));
        assertEquals("RMI:java.util.Hashtable:86573568A211C011:13BB0F25214AE4B8", RepositoryId.createForAnyType(Hashtable.class));
        assertEquals(2, p.getFields().length);
        assertNotNull(p.getField("a").getField());
        assertNull(p.getField("b").getField()); // type differs
        // For an interface with no methods the answer depends on the partner: minor 0x0100 gives
        // false, while minor 0x0300 or no partner at all gives true.
        ObjectStreamClass none = ObjectStreamClass.lookup(NoMethods.class);
        assertFalse(none.isAbstractInterface(partner(0x0100)));
        assertTrue(none.isAbstractInterface(partner(0x0300)) && none.isAbstractInterface(null));
    }
}
