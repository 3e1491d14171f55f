/*
 * Checks DynAny behaviour through the ORB's DynAnyFactory: building values component by component,
 * round trips through Any, union discriminator handling, bounded sequence lengths, and the
 * TypeMismatch and InvalidValue errors. The shared TypeCodes are a long, an enum Color of red,
 * green and blue, and a struct S holding a long sequence, a Color and a string.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

public class DynAnyTest {
    static ORB orb;
    static DynAnyFactory f;
    static TypeCode lng, en, st;

    @BeforeClass
    public static void init() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        orb = ORB.init(new String[0], p);
        f = (DynAnyFactory) orb.resolve_initial_references("DynAnyFactory");
        lng = orb.get_primitive_tc(TCKind.tk_long);
        en = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] {"red", "green", "blue"});
        st = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {
            new StructMember("nums", orb.create_sequence_tc(0, lng), null), new StructMember("c", en, null),
            new StructMember("name", orb.get_primitive_tc(TCKind.tk_string), null)});
    }

    @Test
    public void structWithSequenceAndEnum() throws Exception {
        // The cursor starts on the first member, the sequence. Its three elements 0, 10 and 20 are
        // written by moving the sequence's own cursor.
        DynStruct ds = (DynStruct) f.create_dyn_any_from_type_code(st);
        assertEquals(3, ds.component_count());
        DynSequence sq = (DynSequence) ds.current_component();
        sq.set_length(3);
        for (int i = 0; i < 3; i++, sq.next()) sq.insert_long(10 * i);
        ds.next();
        assertEquals("c", ds.current_member_name());
        ((DynEnum) ds.current_component()).set_as_string("blue");
        ds.next();
        ds.insert_string("x");
        Any a = ds.to_any();
        assertTrue(a.type().equal(st));
        // The Any encodes the length 3, the three longs, blue as its ordinal 2 and then the
        // string, in that order; the first two elements are skipped.
        InputStream in = a.create_input_stream();
        assertEquals(3, in.read_ulong());
        in.read_long();
        in.read_long();
        assertEquals(20, in.read_long());
        assertEquals(2, in.read_long());
        assertEquals("x", in.read_string());
        // A DynAny rebuilt from the Any compares equal and exposes the same members.
        DynStruct back = (DynStruct) f.create_dyn_any(a);
        assertTrue(back.equal(ds));
        NameDynAnyPair[] m = back.get_members_as_dyn_any();
        assertEquals("blue", ((DynEnum) m[1].value).get_as_string());
        assertEquals(20, ((DynSequence) m[0].value).get_elements()[2].extract_long());
        assertEquals("x", back.get_members()[2].value.extract_string());
    }

    @Test
    public void unionDiscriminator() throws Exception {
        Any l1 = orb.create_any(), l2 = orb.create_any(), l3 = orb.create_any(), d = orb.create_any();
        l1.insert_long(1);
        l2.insert_long(2);
        l3.insert_long(3);
        d.insert_octet((byte) 0);
        TypeCode str = orb.get_primitive_tc(TCKind.tk_string), sh = orb.get_primitive_tc(TCKind.tk_short);
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", lng, new UnionMember[] {new UnionMember("a", l1, lng, null),
            new UnionMember("b", l2, str, null), new UnionMember("b", l3, str, null), new UnionMember("c", d, sh, null)});
        // A new union takes the first label, 1, so member a is active.
        DynUnion du = (DynUnion) f.create_dyn_any_from_type_code(u);
        assertEquals("a", du.member_name());
        assertEquals(1, du.get_discriminator().get_long());
        // Changing the discriminator in place to 3 selects b through its second label.
        du.get_discriminator().insert_long(3);
        assertEquals("b", du.member_name());
        du.member().insert_string("hi");
        DynAny two = f.create_dyn_any(l2);
        // Label 2 also selects b, so the member value "hi" survives. component_count is 2: the
        // discriminator and the active member.
        du.set_discriminator(two);
        assertEquals("hi", du.member().get_string());
        assertEquals(2, du.component_count());
        DynUnion copy = (DynUnion) f.create_dyn_any(du.to_any());
        assertEquals("hi", copy.member().get_string());
        assertEquals(2, copy.get_discriminator().get_long());
        // 9 matches no label, so c, whose label is the octet 0 (the default label), becomes active
        // with type short.
        two.insert_long(9);
        du.set_discriminator(two);
        assertEquals("c", du.member_name());
        assertEquals(TCKind.tk_short, du.member_kind());
        // A union with a default member always has an active member, so clearing it is refused.
        assertThrows(TypeMismatch.class, () -> du.set_to_no_active_member());
        du.get_discriminator().insert_long(1);
        // Selecting the default member sets the discriminator to a value that no explicit label
        // uses, here 0.
        du.set_to_default_member();
        assertEquals("c", du.member_name());
        assertEquals(0, du.get_discriminator().get_long());
    }

    @Test
    public void sequenceLength() throws Exception {
        // With a bound of 2, an empty sequence has no current component, and lengths above the
        // bound are rejected.
        DynSequence sq = (DynSequence) f.create_dyn_any_from_type_code(orb.create_sequence_tc(2, lng));
        assertNull(sq.current_component());
        sq.set_length(2);
        sq.insert_long(5);
        assertThrows(InvalidValue.class, () -> sq.set_length(3));
        // Shrinking keeps the leading elements, so 5 survives at index 0.
        sq.set_length(1);
        assertEquals(5, sq.get_elements()[0].extract_long());
        sq.set_length(0);
        assertEquals(0, sq.component_count());
        assertNull(sq.current_component());
    }

    @Test
    public void typeMismatch() throws Exception {
        DynStruct ds = (DynStruct) f.create_dyn_any_from_type_code(st);
        Any a = orb.create_any();
        a.insert_long(1);
        // A long Any cannot become an S, and seek(1) leaves the cursor on the Color member, which
        // refuses a long.
        assertThrows(TypeMismatch.class, () -> ds.from_any(a));
        ds.seek(1);
        assertThrows(TypeMismatch.class, () -> ds.insert_long(1));
        assertThrows(TypeMismatch.class, () -> f.create_dyn_any(a).get_string());
        // The pairs come back in member order, so index 2 is name; putting a long there makes the
        // whole set fail.
        NameValuePair[] m = ds.get_members();
        m[2].value = a;
        assertThrows(TypeMismatch.class, () -> ds.set_members(m));
    }

    @Test
    public void invalidValue() throws Exception {
        DynEnum de = (DynEnum) f.create_dyn_any_from_type_code(en);
        // "purple" is not a Color label, and ordinals run from 0 to 2, so 3 is out of range.
        assertThrows(InvalidValue.class, () -> de.set_as_string("purple"));
        assertThrows(InvalidValue.class, () -> de.set_as_ulong(3));
        DynStruct ds = (DynStruct) f.create_dyn_any_from_type_code(st);
        // seek(-1) leaves no current component, and an empty member list does not match S's three
        // members.
        ds.seek(-1);
        assertThrows(InvalidValue.class, () -> ds.get_string());
        assertThrows(InvalidValue.class, () -> ds.set_members(new NameValuePair[0]));
    }
}
