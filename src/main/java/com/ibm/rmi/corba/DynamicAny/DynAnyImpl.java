/*
 * Implements every DynAny interface in one class, keyed by the resolved kind k: basic kinds hold
 * an Any, enums an ordinal, and constructed kinds child DynAnyImpl components with a cursor.
 * Values move by marshalling: write puts the state into a CDR stream, read rebuilds it, and
 * from_any, to_any, copy and make go through them. A union keeps component 0 as its discriminator
 * and component 1, when present, as the active member, which sync re-selects before components are
 * used. Inserts and gets act on the DynAny itself for basic kinds and on the current component
 * otherwise.
 */
package com.ibm.rmi.corba.DynamicAny;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

import static org.omg.CORBA.TCKind.*;

// One DynAny for every kind: basic kinds keep an Any (val), constructed kinds their components (comps)
public class DynAnyImpl extends LocalObject implements DynStruct, DynSequence, DynArray, DynEnum, DynUnion, DynFixed, DynValue, DynValueBox {
    private final ORB orb;
    /**
     * tc is the type as given, possibly an alias, and is what type() and to_any report; rt is tc
     * without aliases and drives all behaviour.
     */
    private final TypeCode tc, rt;
    private final int k;
    /**
     * Non-null only for basic kinds, where comps stays null; enums keep their state in ev instead.
     */
    private Any val;
    private DynAnyImpl[] comps;
    /**
     * cur is the cursor, -1 for none; ev an enum ordinal; len a string or sequence bound (0
     * unbounded), an array length or the fixed digit count; sc the fixed scale; di the union
     * default member, -1 if none; mi the active member, -1 for none and -2 before the first sync,
     * so that sync never takes the first choice as unchanged.
     */
    private int cur = -1, ev, len, sc, di = -1, mi = -2;
    /**
     * True for a null value or value box, which then has no components.
     */
    private boolean nul;
    /**
     * Content type of a sequence or array, or a union's discriminator type.
     */
    private TypeCode ct;
    private TypeCode[] mt;
    private String[] mn;
    /**
     * Each union member's label as a number from num; the entry at di is never set or read.
     */
    private long[] lv;
    /**
     * Repository id, written ahead of exception and value data.
     */
    private String id;

    DynAnyImpl(ORB orb, TypeCode tc) {
        this.orb = orb;
        this.tc = tc;
        rt = res(tc);
        k = rt.kind().value();
        try {
            switch (k) {
            case _tk_struct: case _tk_except: case _tk_union: case _tk_enum:
                int n = rt.member_count();
                mn = new String[n];
                mt = new TypeCode[n];
                for (int i = 0; i < n; i++) {
                    mn[i] = rt.member_name(i);
                    if (k != _tk_enum) mt[i] = rt.member_type(i);
                }
                if (k == _tk_union) {
                    ct = rt.discriminator_type();
                    di = rt.default_index();
                    lv = new long[n];
                    // Labels are decoded by num, which reads ct, so ct is set first.
                    for (int i = 0; i < n; i++) if (i != di) lv[i] = num(rt.member_label(i).create_input_stream());
                    // The discriminator must exist before free, which for an enum discriminator
                    // counts its enumerators.
                    comps = new DynAnyImpl[] {new DynAnyImpl(orb, ct)};
                    // The union starts on member 0: its own label, or, when member 0 is the
                    // default, a value no explicit label uses.
                    disc(di == 0 ? free() : lv[0]);
                    sync();
                } else if (k != _tk_enum) members();
                break;
            case _tk_value:
                ArrayList ts = new ArrayList(), ns = new ArrayList();
                // vmembers recurses into base types first, so inherited members come first.
                vmembers(rt, ts, ns);
                mt = (TypeCode[]) ts.toArray(new TypeCode[0]);
                mn = (String[]) ns.toArray(new String[0]);
                // New values and value boxes start null.
                setNull();
                break;
            case _tk_value_box:
                mt = new TypeCode[] {rt.content_type()};
                mn = new String[] {""};
                setNull();
                break;
            case _tk_sequence: case _tk_array:
                ct = rt.content_type();
                len = rt.length();
                // Arrays get len default elements; sequences start empty whatever their bound.
                comps = new DynAnyImpl[k == _tk_array ? len : 0];
                for (int i = 0; i < comps.length; i++) comps[i] = new DynAnyImpl(orb, ct);
                break;
            case _tk_fixed:
                len = rt.fixed_digits();
                sc = rt.fixed_scale();
                break;
            case _tk_string: case _tk_wstring:
                len = rt.length();
            }
            if (k == _tk_except || k == _tk_value || k == _tk_value_box) id = rt.id();
        } catch (UserException e) {
            // A type code query that fails for this kind is reported as BAD_TYPECODE.
            throw new BAD_TYPECODE("DynAny " + e, 1229124609, CompletionStatus.COMPLETED_NO);
        }
        // Only basic kinds reach here with comps null; enums start at ordinal 0 with val left
        // null.
        if (comps == null && k != _tk_enum) val = dflt();
        pos();
    }

    static TypeCode res(TypeCode t) {
        try {
            while (t.kind() == tk_alias) t = t.content_type();
        } catch (UserException e) {
        }
        return t;
    }

    /**
     * A tk_null or absent concrete base ends the recursion.
     */
    private void vmembers(TypeCode t, ArrayList ts, ArrayList ns) throws UserException {
        TypeCode b = t.concrete_base_type();
        if (b != null && b.kind() != tk_null) vmembers(res(b), ts, ns);
        for (int i = 0; i < t.member_count(); i++) {
            ts.add(t.member_type(i));
            ns.add(t.member_name(i));
        }
    }

    private void members() {
        comps = new DynAnyImpl[mt.length];
        for (int i = 0; i < mt.length; i++) comps[i] = new DynAnyImpl(orb, mt[i]);
    }

    /**
     * Zero, false, empty strings, a null reference, an empty Any or the tk_null type code; any
     * other kind gets an Any that only carries rt.
     */
    private Any dflt() {
        Any a = orb.create_any();
        switch (k) {
        case _tk_short: a.insert_short((short) 0); break;
        case _tk_ushort: a.insert_ushort((short) 0); break;
        case _tk_long: a.insert_long(0); break;
        case _tk_ulong: a.insert_ulong(0); break;
        case _tk_longlong: a.insert_longlong(0); break;
        case _tk_ulonglong: a.insert_ulonglong(0); break;
        case _tk_float: a.insert_float(0); break;
        case _tk_double: a.insert_double(0); break;
        case _tk_boolean: a.insert_boolean(false); break;
        case _tk_char: a.insert_char((char) 0); break;
        case _tk_wchar: a.insert_wchar((char) 0); break;
        case _tk_octet: a.insert_octet((byte) 0); break;
        case _tk_string: a.insert_string(""); break;
        case _tk_wstring: a.insert_wstring(""); break;
        case _tk_any: a.insert_any(orb.create_any()); break;
        case _tk_TypeCode: a.insert_TypeCode(orb.get_primitive_tc(tk_null)); break;
        case _tk_objref: a.insert_Object(null, rt); break;
        case _tk_fixed: a.insert_fixed(BigDecimal.ZERO, rt); break;
        default: a.type(rt);
        }
        return a;
    }

    private void pos() { cur = component_count() > 0 ? 0 : -1; }

    /**
     * Unions are re-synced before their components are used, since the discriminator may have been
     * changed through get_discriminator or current_component.
     */
    private DynAnyImpl[] cs() {
        if (k == _tk_union) sync();
        return comps;
    }

    // keeps the union member in line with the discriminator, however it was changed
    private void sync() {
        // Reads the discriminator's value by marshalling it, then picks the member whose label
        // matches, else the default, else none.
        OutputStream o = orb.create_output_stream();
        comps[0].write(o);
        long v = num(o.create_input_stream());
        int i = di;
        for (int j = 0; j < lv.length; j++) if (j != di && lv[j] == v) i = j;
        // A member with several labels appears once per label under one name; with labels 1 and 2
        // both on x, moving from 1 to 2 keeps x's value.
        boolean same = i == mi || i >= 0 && mi >= 0 && mn[i].equals(mn[mi]); // several labels, one member
        mi = i;
        if (same) return;
        // A newly selected member starts with default contents; the discriminator component is
        // always kept.
        comps = i < 0 ? new DynAnyImpl[] {comps[0]} : new DynAnyImpl[] {comps[0], new DynAnyImpl(orb, mt[i])};
        // Dropping the member would leave the cursor past the end.
        if (cur >= comps.length) cur = -1;
    }

    private int dk() { return res(ct).kind().value(); }

    /**
     * Unsigned kinds are masked to non-negative longs, e.g. ushort 0xFFFF gives 65535 not -1; long
     * and enum discriminators fall to read_long.
     */
    private long num(InputStream in) {
        switch (dk()) {
        case _tk_short: return in.read_short();
        case _tk_ushort: return in.read_ushort() & 0xffff;
        case _tk_ulong: return in.read_ulong() & 0xffffffffL;
        case _tk_longlong: case _tk_ulonglong: return in.read_longlong();
        case _tk_char: return in.read_char();
        case _tk_wchar: return in.read_wchar();
        case _tk_boolean: return in.read_boolean() ? 1 : 0;
        default: return in.read_long();
        }
    }

    /**
     * Writes v in the discriminator's own encoding and reads it into component 0; the narrowing
     * casts keep only the low bits.
     */
    private void disc(long v) {
        OutputStream o = orb.create_output_stream();
        switch (dk()) {
        case _tk_short: case _tk_ushort: o.write_short((short) v); break;
        case _tk_longlong: case _tk_ulonglong: o.write_longlong(v); break;
        case _tk_char: o.write_char((char) v); break;
        case _tk_wchar: o.write_wchar((char) v); break;
        case _tk_boolean: o.write_boolean(v != 0); break;
        default: o.write_long((int) v);
        }
        comps[0].read(o.create_input_stream());
    }

    // a discriminator value no explicit label uses, -1 if none is left
    private long free() {
        int d = dk();
        // Searches from 0 upward: booleans have only 0 and 1, enums their enumerator count. Labels
        // 0, 1 and 3 give 2; a boolean with both values labelled gives -1.
        long lim = d == _tk_boolean ? 2 : d == _tk_enum ? comps[0].mn.length : Long.MAX_VALUE;
        outer: for (long v = 0; v < lim; v++) {
            for (int j = 0; j < lv.length; j++) if (j != di && lv[j] == v) continue outer;
            return v;
        }
        return -1;
    }

    private void setNull() {
        nul = true;
        comps = new DynAnyImpl[0];
        cur = -1;
    }

    /**
     * Marshals the state as CDR, in the layout read expects.
     */
    void write(OutputStream o) {
        switch (k) {
        case _tk_enum: o.write_long(ev); return;
        // Sequences lead with their length, exceptions with their repository id.
        case _tk_sequence: o.write_ulong(comps.length); break;
        case _tk_except: o.write_string(id); break;
        case _tk_value: case _tk_value_box:
            if (nul) {
                o.write_long(0);
                return;
            }
            // Under read's bit tests below, this tag means no codebase, one id string and no extra
            // longs, and the id follows.
            o.write_long(0x7fffff02);
            o.write_string(id);
        }
        // Basic kinds write their Any's data alone; constructed kinds write each component in
        // order.
        if (val != null) val.write_value(o);
        else for (DynAnyImpl c : cs()) c.write(o);
    }

    void read(InputStream in) {
        switch (k) {
        case _tk_enum: ev = in.read_long(); return;
        case _tk_sequence:
            // Old elements are dropped; each new element starts fresh and is then read.
            comps = new DynAnyImpl[in.read_ulong()];
            for (int i = 0; i < comps.length; i++) comps[i] = new DynAnyImpl(orb, ct);
            break;
        // The repository id is read and dropped.
        case _tk_except: in.read_string(); break;
        case _tk_union:
            comps[0].read(in);
            // The discriminator just read decides which member, if any, follows in the stream.
            sync();
            if (mi >= 0) comps[1].read(in);
            pos();
            return;
        case _tk_value: case _tk_value_box:
            int t = in.read_long();
            if (t == 0) {
                setNull();
                return;
            }
            // From the tag's low bits: 1 adds a codebase string, 6 masked to 2 one id string and
            // to 6 a counted list, 8 one long before the members and another after; all are read
            // and dropped.
            if ((t & 1) != 0) in.read_string();
            if ((t & 6) == 2) in.read_string();
            else if ((t & 6) == 6) for (int n = in.read_long(); n > 0; n--) in.read_string();
            if ((t & 8) != 0) in.read_long();
            nul = false;
            // Members are rebuilt with default contents before being read.
            members();
            for (DynAnyImpl c : comps) c.read(in);
            if ((t & 8) != 0) in.read_long();
            pos();
            return;
        }
        if (val != null) val.read_value(in, rt);
        else for (DynAnyImpl c : comps) c.read(in);
        pos();
    }

    /**
     * Copies the value into a new DynAnyImpl; a failure in from_any becomes BAD_TYPECODE.
     */
    static DynAnyImpl make(ORB orb, Any a) {
        DynAnyImpl d = new DynAnyImpl(orb, a.type());
        try {
            d.from_any(a);
        } catch (UserException e) {
            throw new BAD_TYPECODE("DynAny " + e, 1229124610, CompletionStatus.COMPLETED_NO);
        }
        return d;
    }

    /**
     * Throws a checked exception through an unchecked signature, as T is erased; get_members and
     * get_members_as_dyn_any use it to raise InvalidValue, which their signatures do not declare.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException raise(Throwable t) throws T { throw (T) t; }
    public TypeCode type() { return tc; }

    /**
     * Through to_any, so the source's state is copied, not shared; InvalidValue is reported as
     * TypeMismatch.
     */
    public void assign(DynAny d) throws TypeMismatch {
        try {
            from_any(d.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch();
        }
    }

    public void from_any(Any a) throws TypeMismatch, InvalidValue {
        if (!a.type().equivalent(tc)) throw new TypeMismatch();
        // Kinds null and void carry no data, so nothing is read.
        if (k <= _tk_void) return;
        InputStream in;
        try {
            in = a.create_input_stream();
        } catch (SystemException e) {
            throw new InvalidValue();
        }
        read(in);
    }

    public Any to_any() {
        OutputStream o = orb.create_output_stream();
        write(o);
        Any a = orb.create_any();
        // Read with tc, so the result keeps any alias type code.
        a.read_value(o.create_input_stream(), tc);
        return a;
    }

    /**
     * Compares marshalled contents after checking the types.
     */
    public boolean equal(DynAny d) { return d.type().equivalent(tc) && to_any().equal(d.to_any()); }

    public void destroy() {
    }

    /**
     * A deep copy made by a round trip through an Any.
     */
    public DynAny copy() { return make(orb, to_any()); }

    /**
     * Constructed kinds act on the current component, InvalidValue when there is none; e.g.
     * insert_long on a struct whose cursor is on a long member sets that member.
     */
    private DynAnyImpl tgt() throws InvalidValue {
        if (comps == null) return this;
        if (cur < 0) throw new InvalidValue();
        return cs()[cur];
    }

    /**
     * The target's resolved kind must match exactly and it must hold an Any, so enums and
     * constructed kinds give TypeMismatch.
     */
    private Any v(int kind) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = tgt();
        if (d.k != kind || d.val == null) throw new TypeMismatch();
        return d.val;
    }

    private Any str(int kind, String s) throws TypeMismatch, InvalidValue {
        Any a = v(kind);
        // null, and for a bounded string any text longer than the bound, gives InvalidValue; bound
        // 5 rejects "abcdef", and len 0 means unbounded.
        if (s == null || tgt().len > 0 && s.length() > tgt().len) throw new InvalidValue();
        return a;
    }

    public void insert_boolean(boolean x) throws TypeMismatch, InvalidValue { v(_tk_boolean).insert_boolean(x); }
    public void insert_octet(byte x) throws TypeMismatch, InvalidValue { v(_tk_octet).insert_octet(x); }
    public void insert_char(char x) throws TypeMismatch, InvalidValue { v(_tk_char).insert_char(x); }
    public void insert_short(short x) throws TypeMismatch, InvalidValue { v(_tk_short).insert_short(x); }
    public void insert_ushort(short x) throws TypeMismatch, InvalidValue { v(_tk_ushort).insert_ushort(x); }
    public void insert_long(int x) throws TypeMismatch, InvalidValue { v(_tk_long).insert_long(x); }
    public void insert_ulong(int x) throws TypeMismatch, InvalidValue { v(_tk_ulong).insert_ulong(x); }
    public void insert_float(float x) throws TypeMismatch, InvalidValue { v(_tk_float).insert_float(x); }
    public void insert_double(double x) throws TypeMismatch, InvalidValue { v(_tk_double).insert_double(x); }
    public void insert_string(String x) throws TypeMismatch, InvalidValue { str(_tk_string, x).insert_string(x); }
    public void insert_typecode(TypeCode x) throws TypeMismatch, InvalidValue { v(_tk_TypeCode).insert_TypeCode(x); }
    public void insert_longlong(long x) throws TypeMismatch, InvalidValue { v(_tk_longlong).insert_longlong(x); }
    public void insert_ulonglong(long x) throws TypeMismatch, InvalidValue { v(_tk_ulonglong).insert_ulonglong(x); }
    public void insert_wchar(char x) throws TypeMismatch, InvalidValue { v(_tk_wchar).insert_wchar(x); }
    public void insert_wstring(String x) throws TypeMismatch, InvalidValue { str(_tk_wstring, x).insert_wstring(x); }
    public void insert_any(Any x) throws TypeMismatch, InvalidValue { v(_tk_any).insert_any(x); }
    public void insert_dyn_any(DynAny x) throws TypeMismatch, InvalidValue { insert_any(x.to_any()); }
    /**
     * Inserted with the target's resolved object type code.
     */
    public void insert_reference(org.omg.CORBA.Object x) throws TypeMismatch, InvalidValue { v(_tk_objref).insert_Object(x, tgt().rt); }

    public void insert_val(Serializable x) throws TypeMismatch, InvalidValue {
        DynAnyImpl d = vt();
        Any a = orb.create_any();
        // Built as an Any of the target's type, then copied in through from_any.
        a.insert_Value(x, d.tc);
        d.from_any(a);
    }

    private DynAnyImpl vt() throws TypeMismatch, InvalidValue {
        // A value or value box acts on itself; other kinds act on their current component.
        DynAnyImpl d = k == _tk_value || k == _tk_value_box ? this : tgt();
        if (d.k != _tk_value && d.k != _tk_value_box) throw new TypeMismatch();
        return d;
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue { return v(_tk_boolean).extract_boolean(); }
    public byte get_octet() throws TypeMismatch, InvalidValue { return v(_tk_octet).extract_octet(); }
    public char get_char() throws TypeMismatch, InvalidValue { return v(_tk_char).extract_char(); }
    public short get_short() throws TypeMismatch, InvalidValue { return v(_tk_short).extract_short(); }
    public short get_ushort() throws TypeMismatch, InvalidValue { return v(_tk_ushort).extract_ushort(); }
    public int get_long() throws TypeMismatch, InvalidValue { return v(_tk_long).extract_long(); }
    public int get_ulong() throws TypeMismatch, InvalidValue { return v(_tk_ulong).extract_ulong(); }
    public float get_float() throws TypeMismatch, InvalidValue { return v(_tk_float).extract_float(); }
    public double get_double() throws TypeMismatch, InvalidValue { return v(_tk_double).extract_double(); }
    public String get_string() throws TypeMismatch, InvalidValue { return v(_tk_string).extract_string(); }
    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue { return v(_tk_objref).extract_Object(); }
    public TypeCode get_typecode() throws TypeMismatch, InvalidValue { return v(_tk_TypeCode).extract_TypeCode(); }
    public long get_longlong() throws TypeMismatch, InvalidValue { return v(_tk_longlong).extract_longlong(); }
    public long get_ulonglong() throws TypeMismatch, InvalidValue { return v(_tk_ulonglong).extract_ulonglong(); }
    public char get_wchar() throws TypeMismatch, InvalidValue { return v(_tk_wchar).extract_wchar(); }
    public String get_wstring() throws TypeMismatch, InvalidValue { return v(_tk_wstring).extract_wstring(); }
    public Any get_any() throws TypeMismatch, InvalidValue { return v(_tk_any).extract_any(); }
    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue { return make(orb, get_any()); }
    public Serializable get_val() throws TypeMismatch, InvalidValue { return vt().to_any().extract_Value(); }

    public boolean seek(int i) {
        // An index out of range clears the cursor and returns false.
        boolean ok = i >= 0 && i < component_count();
        cur = ok ? i : -1;
        return ok;
    }

    public void rewind() { seek(0); }
    /**
     * From no current component (-1), next moves to 0.
     */
    public boolean next() { return seek(cur + 1); }
    /**
     * 0 for basic kinds and enums, which have no components.
     */
    public int component_count() { return comps == null ? 0 : cs().length; }

    public DynAny current_component() throws TypeMismatch {
        if (comps == null) throw new TypeMismatch();
        // With no cursor the result is null rather than an exception.
        return cur < 0 ? null : cs()[cur];
    }

    // DynStruct, DynValue
    public String current_member_name() throws TypeMismatch, InvalidValue { return mn[mem()]; }
    public TCKind current_member_kind() throws TypeMismatch, InvalidValue { return res(mt[mem()]).kind(); }

    private int mem() throws TypeMismatch, InvalidValue {
        // Only structs, exceptions and values with members pass; unions are refused although they
        // have member names.
        if (mt == null || mt.length == 0 || k == _tk_union) throw new TypeMismatch();
        if (cur < 0) throw new InvalidValue();
        return cur;
    }

    public NameValuePair[] get_members() {
        // A null value has no members to list.
        if (nul) throw raise(new InvalidValue());
        NameValuePair[] r = new NameValuePair[comps.length];
        for (int i = 0; i < r.length; i++) r[i] = new NameValuePair(mn[i], comps[i].to_any());
        return r;
    }

    public void set_members(NameValuePair[] m) throws TypeMismatch, InvalidValue {
        // The count must equal the member count; each name may be null or empty but otherwise must
        // match its position.
        if (m.length != mt.length) throw new InvalidValue();
        DynAnyImpl[] c = new DynAnyImpl[m.length];
        for (int i = 0; i < m.length; i++) {
            if (m[i].id != null && m[i].id.length() > 0 && !m[i].id.equals(mn[i]) || !m[i].value.type().equivalent(mt[i]))
                throw new TypeMismatch();
            // Values are copied, and comps is replaced only after every pair passes, so a failed
            // call leaves the old members.
            c[i] = make(orb, m[i].value);
        }
        comps = c;
        nul = false;
        pos();
    }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        if (nul) throw raise(new InvalidValue());
        NameDynAnyPair[] r = new NameDynAnyPair[comps.length];
        for (int i = 0; i < r.length; i++) r[i] = new NameDynAnyPair(mn[i], comps[i]);
        return r;
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] m) throws TypeMismatch, InvalidValue {
        NameValuePair[] p = new NameValuePair[m.length];
        // Converted to Any so each component is copied rather than shared.
        for (int i = 0; i < m.length; i++) p[i] = new NameValuePair(m[i].id, m[i].value.to_any());
        set_members(p);
    }

    // DynSequence, DynArray
    public int get_length() { return comps.length; }

    public void set_length(int n) throws InvalidValue {
        // Only sequences may change length, and not beyond a nonzero bound.
        if (n < 0 || len > 0 && n > len || k != _tk_sequence) throw new InvalidValue();
        DynAnyImpl[] c = new DynAnyImpl[n];
        // Existing elements are kept; new ones start with default contents.
        for (int i = 0; i < n; i++) c[i] = i < comps.length ? comps[i] : new DynAnyImpl(orb, ct);
        // With no current component, growing puts the cursor on the first new element, e.g. length
        // 2 to 4 gives cur 2; shrinking below the cursor clears it.
        if (cur < 0 && n > comps.length) cur = comps.length;
        else if (cur >= n) cur = -1;
        comps = c;
    }

    public Any[] get_elements() {
        Any[] r = new Any[comps.length];
        for (int i = 0; i < r.length; i++) r[i] = comps[i].to_any();
        return r;
    }

    public void set_elements(Any[] e) throws TypeMismatch, InvalidValue {
        // Arrays need exactly len elements; bounded sequences at most len.
        if (k == _tk_array ? e.length != len : len > 0 && e.length > len) throw new InvalidValue();
        DynAnyImpl[] c = new DynAnyImpl[e.length];
        for (int i = 0; i < e.length; i++) {
            if (!e[i].type().equivalent(ct)) throw new TypeMismatch();
            c[i] = make(orb, e[i]);
        }
        comps = c;
        pos();
    }

    /**
     * A new array holding the live components, so changes through them alter this DynAny.
     */
    public DynAny[] get_elements_as_dyn_any() { return java.util.Arrays.copyOf(comps, comps.length, DynAny[].class); }

    public void set_elements_as_dyn_any(DynAny[] e) throws TypeMismatch, InvalidValue {
        Any[] a = new Any[e.length];
        for (int i = 0; i < e.length; i++) a[i] = e[i].to_any();
        set_elements(a);
    }

    // DynEnum
    public String get_as_string() { return mn[ev]; }

    public void set_as_string(String s) throws InvalidValue {
        // Matched by exact name against the enumerator names.
        for (int i = 0; i < mn.length; i++) {
            if (mn[i].equals(s)) {
                ev = i;
                return;
            }
        }
        throw new InvalidValue();
    }

    public int get_as_ulong() { return ev; }

    public void set_as_ulong(int v) throws InvalidValue {
        if (v < 0 || v >= mn.length) throw new InvalidValue();
        ev = v;
    }

    // DynUnion
    public DynAny get_discriminator() { return comps[0]; }

    public void set_discriminator(DynAny d) throws TypeMismatch {
        // The discriminator is copied in, not shared; the cursor then lands on the member, or on
        // the discriminator when there is none.
        if (!d.type().equivalent(ct)) throw new TypeMismatch();
        comps[0].assign(d);
        sync();
        cur = mi < 0 ? 0 : 1;
    }

    public void set_to_default_member() throws TypeMismatch {
        // Only unions with a default member.
        if (di < 0) throw new TypeMismatch();
        sync();
        // The first sync brings mi up to date; if the default is not active, a value no explicit
        // label uses selects it and the second sync swaps the member in.
        if (mi != di) disc(free());
        sync();
        cur = 0;
    }

    public void set_to_no_active_member() throws TypeMismatch {
        // Only a union without a default can have no active member, set by a value no label uses;
        // when none is left, TypeMismatch.
        long v = di < 0 ? free() : -1;
        if (v < 0) throw new TypeMismatch();
        disc(v);
        sync();
        cur = 0;
    }

    /**
     * True when only the discriminator is present.
     */
    public boolean has_no_active_member() { return cs().length < 2; }
    public TCKind discriminator_kind() { return res(ct).kind(); }
    public TCKind member_kind() throws InvalidValue { return res(mt[act()]).kind(); }

    public DynAny member() throws InvalidValue {
        act();
        // The live member component, not a copy.
        return comps[1];
    }

    public String member_name() throws InvalidValue { return mn[act()]; }

    private int act() throws InvalidValue {
        // has_no_active_member syncs first, so mi is current.
        if (has_no_active_member()) throw new InvalidValue();
        return mi;
    }

    // DynFixed
    public String get_value() { return val.extract_fixed().toPlainString(); }

    public boolean set_value(String s) throws TypeMismatch, InvalidValue {
        s = s.trim();
        // A trailing d or D is accepted and dropped before parsing.
        if (s.endsWith("d") || s.endsWith("D")) s = s.substring(0, s.length() - 1);
        BigDecimal b;
        try {
            b = new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new TypeMismatch();
        }
        // Truncates toward zero to the scale; integer digits must fit in digits minus scale, and
        // zero always passes. With digits 5, scale 2: "123.456" stores 123.45 and returns false;
        // "1234.5" has 4 integer digits and gives InvalidValue.
        BigDecimal t = b.setScale(sc, RoundingMode.DOWN);
        if (t.signum() != 0 && t.precision() - t.scale() > len - sc) throw new InvalidValue();
        val.insert_fixed(t, rt);
        // True only when truncation lost no digits.
        return t.compareTo(b) == 0;
    }

    // DynValueCommon, DynValueBox
    public boolean is_null() { return nul; }
    public void set_to_null() { setNull(); }

    public void set_to_value() {
        // An existing value is left as it is; a null one gets default members.
        if (!nul) return;
        nul = false;
        members();
        pos();
    }

    public Any get_boxed_value() throws InvalidValue { return get_boxed_value_as_dyn_any().to_any(); }

    public void set_boxed_value(Any a) throws TypeMismatch {
        // Must match the content type; the value is copied in and the box stops being null.
        if (!a.type().equivalent(mt[0])) throw new TypeMismatch();
        comps = new DynAnyImpl[] {make(orb, a)};
        nul = false;
        pos();
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
        // A null box has no boxed value.
        if (nul) throw new InvalidValue();
        return comps[0];
    }

    public void set_boxed_value_as_dyn_any(DynAny d) throws TypeMismatch { set_boxed_value(d.to_any()); }
}
