package com.ibm.rmi.corba;

import static org.junit.Assert.*;
import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.IIOPTest;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class TypeCodeAnyTest {
    static class Echo extends IIOPTest.Calc {
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            for (int n = in.read_long(); n > 0; n--) out.write_any(in.read_any());
            return out;
        }
    }

    static StructMember sm(String n, TypeCode t) { return new StructMember(n, t, null); }

    // an Any of type t whose value is the CDR written to w
    static Any any(ORB orb, TypeCode t, OutputStream w) {
        Any a = orb.create_any();
        a.read_value(w.create_input_stream(), t);
        return a;
    }

    @Test
    public void anysThroughCdrAndIiop() throws Exception {
        ORB server = IIOPTest.init(), client = IIOPTest.init();
        TypeCode lng = server.get_primitive_tc(tk_long), str = server.create_string_tc(0);
        TypeCode pt = server.create_struct_tc("IDL:t/P:1.0", "P", new StructMember[] {sm("x", lng), sm("s", str)});
        Any one = server.create_any(), dflt = server.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        TypeCode un = server.create_union_tc("IDL:t/U:1.0", "U", lng, new UnionMember[] {
            new UnionMember("d", one, server.get_primitive_tc(tk_double), null), new UnionMember("s", dflt, str, null)});
        Any[] as = new Any[8];
        OutputStream w = server.create_output_stream();
        w.write_long(5);
        w.write_string("hi");
        as[0] = any(server, pt, w);
        w = server.create_output_stream();
        w.write_ulong(2);
        w.write_short((short) 3);
        w.write_short((short) -4);
        as[1] = any(server, server.create_sequence_tc(0, server.get_primitive_tc(tk_short)), w);
        w = server.create_output_stream();
        w.write_long(1);
        w.write_double(2.5);
        as[2] = any(server, un, w);
        w = server.create_output_stream();
        w.write_long(9);
        w.write_string("other");
        as[3] = any(server, un, w);
        for (int i = 4; i < as.length; i++) as[i] = server.create_any();
        Echo e = new Echo();
        server.connect(e);
        as[4].insert_Object(e);
        as[5].insert_wstring("\u20ac");
        as[6].insert_longlong(-7);
        as[7].insert_any(one);
        w = server.create_output_stream();
        for (int i = 0; i < as.length; i++) w.write_any(as[i]);
        InputStream in = w.create_input_stream();
        for (int i = 0; i < as.length; i++) assertTrue("" + i, as[i].equal(in.read_any()));
        ObjectImpl ref = (ObjectImpl) client.string_to_object(server.object_to_string(e));
        w = ref._request("echo", true);
        w.write_long(as.length);
        for (int i = 0; i < as.length; i++) w.write_any(as[i]);
        in = ref._invoke(w);
        for (int i = 0; i < as.length; i++) assertTrue("" + i, as[i].equal(in.read_any()));
        in = as[3].create_input_stream();
        assertEquals(9, in.read_long());
        assertEquals("other", in.read_string());
        client.destroy();
        server.destroy();
    }

    @Test
    public void typeCodeRules() throws Exception {
        ORB orb = IIOPTest.init(), other = IIOPTest.init();
        TypeCode lng = orb.get_primitive_tc(tk_long);
        // struct Node { long v; sequence<Node> kids; }
        TypeCode node = orb.create_struct_tc("IDL:t/Node:1.0", "Node", new StructMember[] {
            sm("v", lng), sm("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:t/Node:1.0")))});
        assertTrue(node.member_type(1).content_type().equal(node));
        TypeCode list = orb.create_struct_tc("IDL:t/L:1.0", "L", new StructMember[] {
            sm("v", lng), sm("next", orb.create_sequence_tc(0, orb.create_recursive_sequence_tc(0, 1)))});
        assertSame(list, list.member_type(1).content_type().content_type());
        OutputStream w = orb.create_output_stream();
        w.write_long(1);
        w.write_ulong(1);
        w.write_long(2);
        w.write_ulong(0);
        Any a = any(orb, node, w);
        w = other.create_output_stream();
        w.write_any(a);
        w.write_TypeCode(list);
        InputStream in = w.create_input_stream();
        Any b = in.read_any();
        assertTrue(b.equal(a));
        assertEquals(tk_struct, b.type().member_type(1).content_type().kind());
        assertTrue(in.read_TypeCode().equal(list));
        // equal versus equivalent
        TypeCode alias = orb.create_alias_tc("IDL:t/A:1.0", "A", lng);
        assertFalse(alias.equal(lng));
        assertTrue(alias.equivalent(lng));
        TypeCode p1 = orb.create_struct_tc("IDL:t/P:1.0", "P", new StructMember[] {sm("x", lng)});
        TypeCode p2 = orb.create_struct_tc("IDL:t/P:1.0", "Q", new StructMember[] {sm("y", alias)});
        assertFalse(p1.equal(p2));
        assertTrue(p1.equivalent(p2));
        assertFalse(p1.equivalent(orb.create_struct_tc("", "P", new StructMember[] {sm("x", orb.create_string_tc(0))})));
        // BadKind, Bounds, extraction, primitives
        try {
            lng.member_count();
            fail();
        } catch (BadKind e) {
        }
        try {
            p1.member_name(1);
            fail();
        } catch (Bounds e) {
        }
        a = orb.create_any();
        a.type(alias);
        try {
            a.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
        }
        a.insert_long(3);
        try {
            a.extract_string();
            fail();
        } catch (BAD_OPERATION e) {
        }
        assertEquals(tk_wstring, orb.get_primitive_tc(tk_wstring).kind());
        try {
            orb.get_primitive_tc(tk_struct);
            fail();
        } catch (BAD_PARAM e) {
        }
        orb.destroy();
        other.destroy();
    }
}
