/*
 * Implements CORBA Any as a TypeCode paired with a value. Inserts set both. Extracts go through
 * get, which checks the unaliased kind and unpacks an inserted Streamable by writing it out and
 * reading it back. read_value and write_value marshal through the static read, write and copy
 * helpers, which walk the TypeCode. Simple kinds map to boxed Java objects; complex kinds are
 * copied member by member into a byte buffer. equal compares TypeCodes, then either the value
 * objects (for value-like kinds) or the marshalled bytes.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

// Basic values, references, TypeCodes, Anys and values are kept as Java objects; struct, union,
// sequence, array and exception values as their big-endian CDR bytes (from offset 0).
public class AnyImpl extends Any {
    /**
     * One bit per complex kind, tested as (COMPLEX >> kind & 1). For example, struct is kind 15
     * and its bit is set; string is kind 18 and its bit is clear.
     */
    private static final long COMPLEX = 1L << _tk_struct | 1L << _tk_union | 1L << _tk_sequence | 1L << _tk_array | 1L << _tk_except;
    private final transient org.omg.CORBA.ORB orb;
    /**
     * A new Any has a tk_null TypeCode and no value.
     */
    private TypeCodeImpl tc = TypeCodeImpl.get_primitive_tc(_tk_null);
    /**
     * Holds a boxed Java value, the CDR bytes of a complex value, or an inserted Streamable.
     */
    private Object v;

    public AnyImpl(org.omg.CORBA.ORB orb) { this.orb = orb; }

    public TypeCode type() { return tc; }

    /**
     * A new type invalidates the old value, so extracts fail until a value is read or inserted.
     */
    public void type(TypeCode t) {
        tc = (TypeCodeImpl) t;
        v = null;
    }

    private void set(int kind, Object x) {
        tc = TypeCodeImpl.get_primitive_tc(kind);
        v = x;
    }

    // the value, unpacked from an inserted Streamable
    Object value() {
        // read_value replaces v with the plain or byte form and sets tc to the same TypeCode.
        // Later calls therefore find no Streamable and return v directly.
        if (v instanceof Streamable) read_value(create_input_stream(), tc);
        return v;
    }

    private Object get(int kind) {
        int k = tc.unalias().kind;
        // The unaliased kind must match exactly. For example, after insert_long (kind 3),
        // extract_short (kind 2) throws. A missing value is accepted only for object references
        // and the value kinds, where null is a legal value.
        if (k != kind || v == null && kind != _tk_objref && kind < _tk_value) {
            throw new BAD_OPERATION("Any of kind " + k + (v == null ? " without value" : "") + " read as kind " + kind, 1229124367, CompletionStatus.COMPLETED_NO);
        }
        return value();
    }

    public boolean equal(Any a) {
        // Different TypeCodes are never equal, whatever the values.
        if (!tc.equal(a.type())) return false;
        int k = tc.unalias().kind;
        if (k == _tk_value || k == _tk_value_box || k == _tk_abstract_interface) {
            // Value kinds are compared by Java equals of the unpacked objects, and only against
            // another AnyImpl.
            return a instanceof AnyImpl && Objects.equals(value(), ((AnyImpl) a).value());
        }
        // All other kinds are compared by marshalling both Anys with this Any's ORB and comparing
        // the bytes.
        return Arrays.equals(bytes(this), bytes(a));
    }

    private byte[] bytes(Any a) {
        CDRWriter w = new CDRWriter(orb);
        a.write_value(w);
        byte[] b = w.toByteArray();
        // The bytes are taken before the buffer is released.
        w.releaseBuffer();
        return b;
    }

    public void read_value(InputStream in, TypeCode t) {
        tc = (TypeCodeImpl) t;
        TypeCodeImpl r = tc.unalias();
        // Simple kinds are stored as the object read.
        if ((COMPLEX >> r.kind & 1) == 0) {
            v = read(in, r);
            return;
        }
        // Complex kinds are re-marshalled member by member into a fresh writer and kept as bytes,
        // so tc and v always describe the same layout.
        CDRWriter w = new CDRWriter(orb);
        copy(in, w, r);
        v = w.toByteArray();
        w.releaseBuffer();
    }

    public void write_value(OutputStream out) {
        TypeCodeImpl r = tc.unalias();
        if (v instanceof Streamable) {
            ((Streamable) v)._write(out);
        } else if ((COMPLEX >> r.kind & 1) != 0) {
            // get ensures the kind matches and bytes are present. The bytes are then read back
            // from offset 0 and copied out by walking the TypeCode again.
            byte[] b = (byte[]) get(r.kind);
            copy(new CDRReader(orb, b, 0, b.length, false), out, r);
        } else {
            write(out, r, v);
        }
    }

    public OutputStream create_output_stream() { return new CDROutputStream(orb); }

    public InputStream create_input_stream() {
        CDRWriter w = new CDROutputStream(orb);
        write_value(w);
        // The input stream is created before the writer's buffer is released.
        InputStream in = w.create_input_stream();
        w.releaseBuffer();
        return in;
    }

    // Copies one value of type t, walking the TypeCode.
    static void copy(InputStream in, OutputStream out, TypeCodeImpl t) {
        // Unaliasing here lets aliased member, element and content types recurse correctly.
        t = t.unalias();
        switch (t.kind) {
        // The exception's repository id string is copied, then control falls into the struct case
        // for the members.
        case _tk_except:
            out.write_string(in.read_string());
            // then the members
        case _tk_struct:
            for (int i = 0; i < t.mtypes.length; i++) copy(in, out, t.mtypes[i]);
            return;
        case _tk_union:
            // The discriminator is copied first; its value then chooses which member follows.
            TypeCodeImpl d = t.disc.unalias();
            Object x = read(in, d);
            write(out, d, x);
            int m = member(t, x);
            // With no matching label and no default, only the discriminator is copied.
            if (m >= 0) copy(in, out, t.mtypes[m]);
            return;
        case _tk_sequence:
        case _tk_array:
            // An array's length comes from the TypeCode. A sequence's length is read from the
            // stream and written ahead of the elements.
            int n = t.length;
            if (t.kind == _tk_sequence) {
                n = in instanceof CDRReader ? ((CDRReader) in).readCount(1) : in.read_ulong();
                out.write_ulong(n);
            }
            TypeCodeImpl c = t.content().unalias();
            // Octet content is copied as one block instead of one element at a time.
            if (c.kind == _tk_octet) {
                byte[] b = new byte[n];
                in.read_octet_array(b, 0, n);
                out.write_octet_array(b, 0, n);
            } else {
                for (int i = 0; i < n; i++) copy(in, out, c);
            }
            return;
        default:
            // Every complex kind returns above, so only simple kinds reach read and write here.
            // Unknown kinds fail in read with MARSHAL.
            write(out, t, read(in, t));
        }
    }

    // the union member for discriminator value d, else the default member, else -1
    private static int member(TypeCodeImpl t, Object d) {
        for (int i = 0; i < t.labels.length; i++) {
            // The default label's own value is skipped. Labels and discriminator are compared as
            // longs, so a Short 1 label matches an Integer 1 discriminator.
            if (i != t.defIndex && num(((AnyImpl) t.labels[i]).value()) == num(d)) return i;
        }
        return t.defIndex;
    }

    private static long num(Object o) {
        // Numbers give their long value, a Character its code (for example, 'A' gives 65),
        // Boolean.TRUE gives 1, and anything else gives 0.
        return o instanceof Number ? ((Number) o).longValue() : o instanceof Character ? (Character) o : Boolean.TRUE.equals(o) ? 1 : 0;
    }

    // t is unaliased and not COMPLEX
    static Object read(InputStream in, TypeCodeImpl t) {
        // Unsigned kinds use the signed Java type of the same width, and enums are read as a long.
        switch (t.kind) {
        case _tk_null: case _tk_void: return null;
        case _tk_short: case _tk_ushort: return in.read_short();
        case _tk_long: case _tk_ulong: case _tk_enum: return in.read_long();
        case _tk_longlong: case _tk_ulonglong: return in.read_longlong();
        case _tk_float: return in.read_float();
        case _tk_double: return in.read_double();
        case _tk_boolean: return in.read_boolean();
        case _tk_char: return in.read_char();
        case _tk_wchar: return in.read_wchar();
        case _tk_octet: return in.read_octet();
        case _tk_any: return in.read_any();
        case _tk_TypeCode: return in.read_TypeCode();
        case _tk_objref: return in.read_Object();
        case _tk_string: return in.read_string();
        case _tk_wstring: return in.read_wstring();
        // A CDRReader is given the digits and scale from the TypeCode.
        case _tk_fixed: return in instanceof CDRReader ? ((CDRReader) in).read_fixed(t.digits, t.scale) : in.read_fixed();
        // The value kinds need a CORBA_2_3 input stream, or the cast fails.
        case _tk_value: return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        case _tk_value_box: return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(t.id);
        case _tk_abstract_interface: return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        // Complex and other kinds without a direct mapping are rejected.
        default: throw new MARSHAL("Cannot read a value of TypeCode kind " + t.kind, 1229124368, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The inverse of read. x must have the boxed type that read produces for the kind, or the cast
     * fails.
     */
    static void write(OutputStream out, TypeCodeImpl t, Object x) {
        switch (t.kind) {
        case _tk_null: case _tk_void: return;
        case _tk_short: case _tk_ushort: out.write_short((Short) x); return;
        case _tk_long: case _tk_ulong: case _tk_enum: out.write_long((Integer) x); return;
        case _tk_longlong: case _tk_ulonglong: out.write_longlong((Long) x); return;
        case _tk_float: out.write_float((Float) x); return;
        case _tk_double: out.write_double((Double) x); return;
        case _tk_boolean: out.write_boolean((Boolean) x); return;
        case _tk_char: out.write_char((Character) x); return;
        case _tk_wchar: out.write_wchar((Character) x); return;
        case _tk_octet: out.write_octet((Byte) x); return;
        case _tk_any: out.write_any((Any) x); return;
        case _tk_TypeCode: out.write_TypeCode((TypeCode) x); return;
        case _tk_objref: out.write_Object((org.omg.CORBA.Object) x); return;
        case _tk_string: out.write_string((String) x); return;
        case _tk_wstring: out.write_wstring((String) x); return;
        case _tk_fixed:
            // A CDRWriter is given the digits and scale from the TypeCode.
            if (out instanceof CDRWriter) {
                ((CDRWriter) out).write_fixed((BigDecimal) x, t.digits, t.scale);
            } else {
                out.write_fixed((BigDecimal) x);
            }
            return;
        case _tk_value: ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) x); return;
        case _tk_value_box: ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) x, t.id); return;
        case _tk_abstract_interface: ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(x); return;
        default: throw new MARSHAL("Cannot write a value of TypeCode kind " + t.kind, 1229124368, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Each insert sets the primitive TypeCode and the boxed value. Each extract checks the kind
     * through get and unboxes, so unsigned values travel as the same bits in a signed Java type.
     */
    public void insert_short(short x) { set(_tk_short, x); }

    public short extract_short() { return (Short) get(_tk_short); }

    public void insert_ushort(short x) { set(_tk_ushort, x); }

    public short extract_ushort() { return (Short) get(_tk_ushort); }

    public void insert_long(int x) { set(_tk_long, x); }

    public int extract_long() { return (Integer) get(_tk_long); }

    public void insert_ulong(int x) { set(_tk_ulong, x); }

    public int extract_ulong() { return (Integer) get(_tk_ulong); }

    public void insert_longlong(long x) { set(_tk_longlong, x); }

    public long extract_longlong() { return (Long) get(_tk_longlong); }

    public void insert_ulonglong(long x) { set(_tk_ulonglong, x); }

    public long extract_ulonglong() { return (Long) get(_tk_ulonglong); }

    public void insert_float(float x) { set(_tk_float, x); }

    public float extract_float() { return (Float) get(_tk_float); }

    public void insert_double(double x) { set(_tk_double, x); }

    public double extract_double() { return (Double) get(_tk_double); }

    public void insert_boolean(boolean x) { set(_tk_boolean, x); }

    public boolean extract_boolean() { return (Boolean) get(_tk_boolean); }

    public void insert_char(char x) { set(_tk_char, x); }

    public char extract_char() { return (Character) get(_tk_char); }

    public void insert_wchar(char x) { set(_tk_wchar, x); }

    public char extract_wchar() { return (Character) get(_tk_wchar); }

    public void insert_octet(byte x) { set(_tk_octet, x); }

    public byte extract_octet() { return (Byte) get(_tk_octet); }

    public void insert_any(Any x) { set(_tk_any, x); }

    public Any extract_any() { return (Any) get(_tk_any); }

    public void insert_TypeCode(TypeCode x) { set(_tk_TypeCode, x); }

    public TypeCode extract_TypeCode() { return (TypeCode) get(_tk_TypeCode); }

    public void insert_string(String x) { set(_tk_string, x); }

    public String extract_string() { return (String) get(_tk_string); }

    public void insert_wstring(String x) { set(_tk_wstring, x); }

    public String extract_wstring() { return (String) get(_tk_wstring); }

    // typed by the reference's first repository id
    public void insert_Object(org.omg.CORBA.Object x) {
        // A null reference, a non-ObjectImpl, or empty ids gives the plain tk_objref TypeCode.
        String[] ids = x instanceof ObjectImpl ? ((ObjectImpl) x)._ids() : null;
        insert_Object(x, ids == null || ids.length == 0 ? TypeCodeImpl.get_primitive_tc(_tk_objref) : new TypeCodeImpl(null, _tk_objref, ids[0], ""));
    }

    public void insert_Object(org.omg.CORBA.Object x, TypeCode t) {
        // The raw kind is checked, so an alias of an object reference TypeCode is rejected.
        if (t.kind().value() != _tk_objref) throw new BAD_PARAM("Not an object reference TypeCode", 1229124369, CompletionStatus.COMPLETED_NO);
        tc = (TypeCodeImpl) t;
        v = x;
    }

    public org.omg.CORBA.Object extract_Object() { return (org.omg.CORBA.Object) get(_tk_objref); }

    public void insert_Value(Serializable x) {
        // A null value gets the primitive tk_value TypeCode.
        insert_Value(x, x == null ? TypeCodeImpl.get_primitive_tc(_tk_value) : valueType(x));
    }

    public void insert_Value(Serializable x, TypeCode t) {
        tc = (TypeCodeImpl) t;
        v = x;
    }

    public Serializable extract_Value() {
        int k = tc.unalias().kind;
        // Value kinds only. An inserted Streamable is unpacked first, and a non-null result must
        // be Serializable; null is returned as is.
        if (k != _tk_value && k != _tk_value_box && k != _tk_abstract_interface || value() != null && !(v instanceof Serializable)) {
            throw new BAD_OPERATION("Any of kind " + k + " holds no value type", 1229124367, CompletionStatus.COMPLETED_NO);
        }
        return (Serializable) v;
    }

    // a tk_value TypeCode with the class's RMI repository id (members are not listed)
    private static TypeCodeImpl valueType(Serializable x) {
        String id;
        try {
            id = javax.rmi.CORBA.Util.createValueHandler().getRMIRepositoryID(x.getClass());
        } catch (RuntimeException | LinkageError e) {
            // If no value handler is available, the id is built from the class name.
            id = "RMI:" + x.getClass().getName() + ":0000000000000000";
        }
        // Value modifier 0, a tk_null base type, and no members.
        return new TypeCodeImpl(null, _tk_value, id, "", (short) 0, TypeCodeImpl.get_primitive_tc(_tk_null), new ValueMember[0]);
    }

    public void insert_fixed(BigDecimal x) {
        // A negative scale is raised to 0 so that digits counts every integer digit. For example,
        // 1E+3 becomes 1000 and gives fixed<4,0>, and 12.345 gives fixed<5,3>. abs() keeps the
        // sign out of the digit count.
        BigDecimal y = x.scale() < 0 ? x.setScale(0) : x;
        insert_fixed(y, new TypeCodeImpl(null, _tk_fixed, (short) y.unscaledValue().abs().toString().length(), (short) y.scale()));
    }

    public void insert_fixed(BigDecimal x, TypeCode t) {
        if (t.kind().value() != _tk_fixed) throw new BAD_INV_ORDER("Not a fixed TypeCode", 1229124369, CompletionStatus.COMPLETED_NO);
        tc = (TypeCodeImpl) t;
        v = x;
    }

    public BigDecimal extract_fixed() { return (BigDecimal) get(_tk_fixed); }

    public void insert_Streamable(Streamable s) {
        // The TypeCode comes from the Streamable, and the value stays in Streamable form until
        // value() unpacks it.
        tc = (TypeCodeImpl) s._type();
        v = s;
    }

    public Streamable extract_Streamable() {
        // Once value() has unpacked the Streamable, for example during an extract call, v is no
        // longer Streamable and this throws.
        if (v instanceof Streamable) return (Streamable) v;
        throw new BAD_INV_ORDER("Any holds no Streamable", 1229124370, CompletionStatus.COMPLETED_NO);
    }
}
