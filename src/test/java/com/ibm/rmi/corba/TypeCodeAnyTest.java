/*
 * Checks TypeCodes and Anys. Anys of constructed types are sent from a client ORB to a server over
 * IIOP and echoed back, while TypeCode comparison, recursion and error cases are checked locally.
 * any builds an Any by encoding a long and a string into a CDR stream and decoding them under a
 * given TypeCode, so one pair of values can fill a struct, a sequence or a union.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;
import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.IIOPTest;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.*;

public class TypeCodeAnyTest {
    /**
     * Echoes Anys whatever the operation name: it reads a count n, then copies n Anys from the
     * request into the reply in the same order.
     */
    static class Echo extends IIOPTest.Calc {
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            for (int n = in.read_long(); n > 0; n--) out.write_any(in.read_any());
            return out;
        }
    }

    static StructMember[] sm(String n, TypeCode t, String n2, TypeCode t2) {
        return new StructMember[] {new StructMember(n, t, null), new StructMember(n2, t2, null)};
    }

    // an Any of type t: long x, string s
    static Any any(ORB orb, TypeCode t, int x, String s) {
        OutputStream w = orb.create_output_stream();
        w.write_long(x);
        w.write_string(s);
        Any a = orb.create_any();
        // The bytes are decoded under t: for the struct they fill x and s; for sequence<string>
        // the long is taken as the length, so 1 and "e" give a one-element sequence.
        a.read_value(w.create_input_stream(), t);
        return a;
    }

    @Test
    public void anysThroughCdrAndIiop() throws Exception {
        ORB server = IIOPTest.init(), client = IIOPTest.init();
        TypeCode lng = server.get_primitive_tc(tk_long), str = server.create_string_tc(0);
        Any one = server.create_any(), dflt = server.create_any();
        one.insert_long(1);
        dflt.insert_octet((byte) 0);
        // The discriminator is a long, and member "s" has an octet 0 label, which CORBA uses for
        // the default case, so discriminator 9 matches no label and selects s with value "x".
        TypeCode un = server.create_union_tc("IDL:t/U:1.0", "U", lng,
            new UnionMember[] {new UnionMember("n", one, lng, null), new UnionMember("s", dflt, str, null)});
        Any[] as = {any(server, server.create_struct_tc("IDL:t/P:1.0", "P", sm("x", lng, "s", str)), 5, "hi"),
            any(server, server.create_sequence_tc(0, str), 1, "e"), any(server, un, 9, "x"), one,
            new AnyImpl(server), new AnyImpl(server)};
        Echo e = new Echo();
        server.connect(e);
        // The last two Anys start empty and are filled here: one with the servant's object
        // reference, one with a wstring.
        as[4].insert_Object(e);
        as[5].insert_wstring("\u20ac");
        ObjectImpl ref = (ObjectImpl) client.string_to_object(server.object_to_string(e));
        OutputStream w = ref._request("any", true);
        w.write_long(as.length);
        for (int i = 0; i < as.length; i++) w.write_any(as[i]);
        InputStream in = ref._invoke(w);
        // Each returned Any must compare equal to the one sent, in both type and value, including
        // the object reference.
        for (int i = 0; i < as.length; i++) assertTrue(as[i].equal(in.read_any()));
        client.destroy();
        server.destroy();
    }

    @Test
    public void typeCodeRules() throws Exception {
        ORB orb = IIOPTest.init();
        TypeCode lng = orb.get_primitive_tc(tk_long);
        // struct Node { long v; sequence<Node> kids; }
        TypeCode node = orb.create_struct_tc("IDL:t/Node:1.0", "Node",
            sm("v", lng, "kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:t/Node:1.0"))));
        OutputStream w = orb.create_output_stream();
        w.write_TypeCode(node);
        TypeCode n2 = w.create_input_stream().read_TypeCode();
        assertTrue(n2.equal(node));
        // After decoding, the recursive TypeCode inside the sequence resolves to the decoded outer
        // struct itself, not to a copy.
        assertSame(n2, n2.member_type(1).content_type());
        // equal versus equivalent
        TypeCode alias = orb.create_alias_tc("IDL:t/A:1.0", "A", lng);
        assertFalse(alias.equal(lng));
        assertTrue(alias.equivalent(lng));
        TypeCode p1 = orb.create_struct_tc("IDL:t/P:1.0", "P", sm("x", lng, "y", lng));
        TypeCode q = orb.create_struct_tc("", "Q", sm("a", alias, "b", lng));
        // q has an empty repository id, a different name and the alias as a member type, so it is
        // not equal to p1 but is equivalent by structure; changing y to a string breaks
        // equivalence.
        assertTrue(p1.equivalent(q) && !p1.equal(q));
        assertFalse(p1.equivalent(orb.create_struct_tc("", "P", sm("x", lng, "y", orb.create_string_tc(0)))));
        // member_count on a long raises BadKind, and index 2 of a two-member struct raises Bounds;
        // extracting the wrong type from an Any and asking for a non-primitive kind raise
        // BAD_OPERATION and BAD_PARAM.
        assertThrows(BadKind.class, lng::member_count);
        assertThrows(Bounds.class, () -> p1.member_name(2));
        Any a = orb.create_any();
        a.insert_long(3);
        assertThrows(BAD_OPERATION.class, a::extract_string);
        assertThrows(BAD_PARAM.class, () -> orb.get_primitive_tc(tk_struct));
        orb.destroy();
    }
}
