/*
 * Represents every CORBA TypeCode kind in one mutable object, whose meaningful fields depend on
 * the kind. Bit masks indexed by kind decide which accessors are legal and which parts are
 * encoded. Constructors call complete() to register named types with the ORB and to point
 * recursive placeholders at their enclosing type. Every public query goes through real(), so a
 * placeholder acts as the type it stands for. Comparison, compaction, write and read each carry
 * the types already in progress, which stops recursive types from looping and turns a repeated
 * enclosing type into a CDR indirection.
 */
package com.ibm.rmi.corba;

import static org.omg.CORBA.TCKind.*;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class TypeCodeImpl extends TypeCode implements Cloneable {
    /**
     * Not a valid TCKind value, so it marks a placeholder; real() swaps it for its target before
     * any mask test.
     */
    private static final int RECURSIVE = -2; // create_recursive_tc placeholder
    // kinds with: id and name, members, member types, length, content type, no parameters, no encapsulation
    private static final long IDS = mask(14, 15, 16, 17, 21, 22, 29, 30, 31, 32, 33), MEMBERS = mask(15, 16, 17, 22, 29),
            MTYPES = mask(15, 16, 22, 29), LENGTH = mask(18, 19, 20, 27), CONTENT = mask(19, 20, 21, 30),
            EMPTY = mask(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 23, 24, 25, 26), FLAT = EMPTY | mask(18, 27, 28);
    /**
     * Shared instances by kind, returned by get_primitive_tc and by read for each EMPTY kind, so
     * none may be changed in place.
     */
    private static final TypeCodeImpl[] PRIMS = new TypeCodeImpl[34];

    static {
        // EMPTY has no bit at 28 or above, so this scan covers it; the string kinds get length 0,
        // meaning unbounded.
        for (int k = 0; k < 28; k++) {
            if ((EMPTY >> k & 1) != 0 || k == _tk_string || k == _tk_wstring) PRIMS[k] = new TypeCodeImpl(k);
        }
        PRIMS[_tk_objref] = new TypeCodeImpl(null, _tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
        // Needs PRIMS[0] already filled by the loop above, since tc throws on null.
        PRIMS[_tk_value] = new TypeCodeImpl(null, _tk_value, "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase", (short) 0, PRIMS[0], new ValueMember[0]);
        // what RMI-IIOP's Util.writeAny gives a null
        PRIMS[_tk_abstract_interface] = new TypeCodeImpl(null, _tk_abstract_interface, "IDL:omg.org/CORBA/AbstractBase:1.0", "");
    }

    private transient ORB orb;
    /**
     * defIndex -1 means there is no default union member. offset is set only for recursive
     * sequences, and 0 never matches because resolve starts at depth 1.
     */
    int kind, length, defIndex = -1, offset;
    String id = "", name = "";
    /**
     * Parallel per-member arrays. count() uses mnames, so null mnames means no member list; mtypes
     * stays null for enums, and labels and vis exist only for unions and values.
     */
    String[] mnames;
    TypeCodeImpl[] mtypes;
    Any[] labels;
    short[] vis;
    /**
     * target is set only on RECURSIVE placeholders; a recursive sequence keeps null content until
     * its enclosing type completes.
     */
    TypeCodeImpl disc, content, base, target;
    short digits, scale, mod;

    /**
     * Example: mask(1, 3) is binary 1010, and the test (mask >> kind & 1) then gives 1 for kind 3
     * and 0 for kind 2.
     */
    private static long mask(int... kinds) {
        long m = 0;
        for (int i = 0; i < kinds.length; i++) m |= 1L << kinds[i];
        return m;
    }

    public TypeCodeImpl(int kind) { this.kind = kind; }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this.orb = orb;
        this.kind = kind;
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] m) {
        this(orb, kind, id, name);
        members(m.length);
        for (int i = 0; i < m.length; i++) {
            mnames[i] = m[i].name;
            mtypes[i] = tc(m[i].type);
        }
        complete();
    }

    // the member whose label is the octet 0 is the default member
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] m) {
        this(orb, kind, id, name);
        disc = tc(discriminator);
        members(m.length);
        labels = new Any[m.length];
        for (int i = 0; i < m.length; i++) {
            mnames[i] = m[i].name;
            mtypes[i] = tc(m[i].type);
            labels[i] = m[i].label;
            // If several labels are octets, the last of them becomes defIndex.
            if (m[i].label.type().kind().value() == _tk_octet) defIndex = i;
        }
        complete();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        mnames = members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode contentType) {
        this(orb, kind, id, name);
        content = tc(contentType);
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(orb, kind, null, null);
        length = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode contentType) {
        this(orb, kind, bound);
        content = tc(contentType);
    }

    // recursive sequence: the content is the offset-th enclosing struct or union, set when that completes
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        this.offset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(orb, kind, null, null);
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short typeModifier, TypeCode concreteBase, ValueMember[] m) {
        this(orb, kind, id, name);
        mod = typeModifier;
        base = tc(concreteBase);
        members(m.length);
        vis = new short[m.length];
        for (int i = 0; i < m.length; i++) {
            mnames[i] = m[i].name;
            mtypes[i] = tc(m[i].type);
            vis[i] = m[i].access;
        }
        complete();
    }

    // placeholder for the type with this id; resolved when that type completes, or from the ORB's cache
    public TypeCodeImpl(ORB orb, String id) { this(orb, RECURSIVE, id, null); }

    /**
     * Both null and TypeCodes of another implementation throw BAD_TYPECODE, since they lack the
     * fields this class reads.
     */
    private static TypeCodeImpl tc(TypeCode t) {
        if (t instanceof TypeCodeImpl) return (TypeCodeImpl) t;
        throw new BAD_TYPECODE("Not a TypeCode of this ORB: " + t, 1229124363, CompletionStatus.COMPLETED_NO);
    }

    private void members(int n) {
        mnames = new String[n];
        mtypes = new TypeCodeImpl[n];
    }

    private void complete() {
        // The type is registered before resolving, so lookups by id through the ORB can already
        // find it; seen starts with this type so the walk never re-enters it.
        if (orb != null && id.length() > 0) orb.setTypeCode(id, this);
        ArrayList seen = new ArrayList();
        seen.add(this);
        for (int i = 0; i < mtypes.length; i++) resolve(mtypes[i], 1, seen);
    }

    private void resolve(TypeCodeImpl t, int depth, List seen) {
        // seen keeps shared or cyclic sub-TypeCodes from being walked twice.
        if (t == null || seen.contains(t)) return;
        seen.add(t);
        if (t.kind == RECURSIVE && t.target == null && t.id.equals(id)) {
            t.target = this;
        } else if (t.kind == _tk_sequence && t.content == null && t.offset == depth) {
            t.content = this;
        }
        resolve(t.content, depth, seen);
        for (int i = 0; t.mtypes != null && i < t.mtypes.length; i++) resolve(t.mtypes[i], depth + 1, seen);
    }

    TypeCodeImpl real() {
        if (kind != RECURSIVE) return this;
        // Resolved lazily and cached in target, so a type registered with the ORB after this
        // placeholder was built is still found.
        if (target == null && orb != null) target = orb.getTypeCode(id);
        if (target == null) throw new BAD_TYPECODE("Unresolved recursive TypeCode " + id, 1229124364, CompletionStatus.COMPLETED_NO);
        return target;
    }

    TypeCodeImpl unalias() {
        TypeCodeImpl t = real();
        while (t.kind == _tk_alias) t = t.content.real();
        return t;
    }

    TypeCodeImpl content() {
        if (content == null) throw new BAD_TYPECODE("Unresolved recursive sequence", 1229124364, CompletionStatus.COMPLETED_NO);
        return content;
    }

    public static TypeCodeImpl get_primitive_tc(int kind) {
        TypeCodeImpl t = kind >= 0 && kind < PRIMS.length ? PRIMS[kind] : null;
        if (t == null) throw new BAD_PARAM("No primitive TypeCode of kind " + kind, 1229124365, CompletionStatus.COMPLETED_NO);
        return t;
    }

    public static TypeCodeImpl get_primitive_tc(TCKind kind) { return get_primitive_tc(kind.value()); }

    private TypeCodeImpl check(long kinds) throws BadKind {
        TypeCodeImpl t = real();
        // Example: with kinds = mask(19, 20) and t.kind 15, (kinds >> 15 & 1) is 0, so BadKind is
        // thrown.
        if ((kinds >> t.kind & 1) == 0) throw new BadKind();
        return t;
    }

    private TypeCodeImpl member(long kinds, int i) throws BadKind, Bounds {
        TypeCodeImpl t = check(kinds);
        if (i < 0 || i >= t.mnames.length) throw new Bounds();
        return t;
    }

    public TCKind kind() { return TCKind.from_int(real().kind); }

    public String id() throws BadKind { return check(IDS).id; }

    public String name() throws BadKind { return check(IDS).name; }

    public int member_count() throws BadKind { return check(MEMBERS).mnames.length; }

    public String member_name(int i) throws BadKind, Bounds { return member(MEMBERS, i).mnames[i]; }

    public TypeCode member_type(int i) throws BadKind, Bounds { return member(MTYPES, i).mtypes[i]; }

    public Any member_label(int i) throws BadKind, Bounds { return member(1L << _tk_union, i).labels[i]; }

    public TypeCode discriminator_type() throws BadKind { return check(1L << _tk_union).disc; }

    public int default_index() throws BadKind { return check(1L << _tk_union).defIndex; }

    public int length() throws BadKind { return check(LENGTH).length; }

    public TypeCode content_type() throws BadKind { return check(CONTENT).content(); }

    public short fixed_digits() throws BadKind { return check(1L << _tk_fixed).digits; }

    public short fixed_scale() throws BadKind { return check(1L << _tk_fixed).scale; }

    public short member_visibility(int i) throws BadKind, Bounds { return member(1L << _tk_value, i).vis[i]; }

    public short type_modifier() throws BadKind { return check(1L << _tk_value).mod; }

    public TypeCode concrete_base_type() throws BadKind {
        TypeCodeImpl b = check(1L << _tk_value).base;
        // A base of kind _tk_null, as in the shared ValueBase, means there is no concrete base.
        return b == null || b.kind == _tk_null ? null : b;
    }

    public boolean equal(TypeCode tc) { return same(tc, false, new ArrayList()); }

    // ignores aliases and names; non-empty ids on both sides decide alone
    public boolean equivalent(TypeCode tc) { return same(tc, true, new ArrayList()); }

    // pairs: those being compared further up, taken as equal (recursive types)
    private boolean same(TypeCode o, boolean eqv, List pairs) {
        if (!(o instanceof TypeCodeImpl)) return false;
        // equal only resolves placeholders; equivalent also strips aliases from both sides.
        TypeCodeImpl a = eqv ? unalias() : real(), b = eqv ? ((TypeCodeImpl) o).unalias() : ((TypeCodeImpl) o).real();
        if (a == b) return true;
        // pairs alternates a and b, and a pair already under comparison means a cycle, which is
        // taken as equal. Two separately built copies of a recursive struct stop when their
        // sequences lead back to the pair (NodeA, NodeB).
        for (int i = 0; i < pairs.size(); i += 2) {
            if (pairs.get(i) == a && pairs.get(i + 1) == b) return true;
        }
        if (a.kind != b.kind) return false;
        if ((IDS >> a.kind & 1) != 0) {
            // When both ids are present they decide equivalence alone, and the structural checks
            // below are skipped.
            if (eqv && a.id.length() > 0 && b.id.length() > 0) return a.id.equals(b.id);
            if (!eqv && (!a.id.equals(b.id) || !a.name.equals(b.name))) return false;
        }
        // Every parameter is compared whatever the kind, relying on unused ones keeping their
        // defaults. count gives -1 without member names, so a missing list differs from an empty
        // one.
        if (a.length != b.length || a.digits != b.digits || a.scale != b.scale || a.mod != b.mod || a.defIndex != b.defIndex
                || !Arrays.equals(a.vis, b.vis) || count(a) != count(b) || !eqv && !Arrays.equals(a.mnames, b.mnames)) {
            return false;
        }
        // The pair is added before recursing into sub-TypeCodes, so a cycle back to it stops at
        // the loop above.
        pairs.add(a);
        pairs.add(b);
        if (!same(a.disc, b.disc, eqv, pairs) || !same(a.content, b.content, eqv, pairs) || !same(a.base, b.base, eqv, pairs)) {
            return false;
        }
        for (int i = 0; i < count(a); i++) {
            if (a.mtypes != null && !a.mtypes[i].same(b.mtypes[i], eqv, pairs)) return false;
            // The default member's label is the octet placeholder, so it is left out.
            if (a.labels != null && i != a.defIndex && !a.labels[i].equal(b.labels[i])) return false;
        }
        return true;
    }

    private static boolean same(TypeCodeImpl x, TypeCodeImpl y, boolean eqv, List pairs) {
        return x == null ? y == null : x.same(y, eqv, pairs);
    }

    private static int count(TypeCodeImpl t) { return t.mnames == null ? -1 : t.mnames.length; }

    public TypeCode get_compact_typecode() { return compact(this, new IdentityHashMap()); }

    // a copy without names and member names (done: copies made so far, for recursive types)
    private static TypeCodeImpl compact(TypeCodeImpl t, Map done) {
        if (t == null) return null;
        // A placeholder is compacted as its target. done maps originals to copies by identity, and
        // a copy is entered before its parts, so a cycle reuses it.
        t = t.real();
        TypeCodeImpl c = (TypeCodeImpl) done.get(t);
        // Memberless kinds are shared PRIMS and need no copy.
        if (c != null || (EMPTY >> t.kind & 1) != 0) return c != null ? c : t;
        try {
            // The clone is shallow: mnames and mtypes are replaced by new arrays below, so the
            // original keeps its own, while labels and vis stay shared. Ids are kept and only
            // names are blanked.
            c = (TypeCodeImpl) t.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        done.put(t, c);
        c.name = "";
        if (c.mnames != null) {
            c.mnames = new String[c.mnames.length];
            Arrays.fill(c.mnames, "");
        }
        if (c.mtypes != null) {
            c.mtypes = c.mtypes.clone();
            for (int i = 0; i < c.mtypes.length; i++) c.mtypes[i] = compact(c.mtypes[i], done);
        }
        c.disc = compact(c.disc, done);
        c.content = compact(c.content, done);
        c.base = compact(c.base, done);
        return c;
    }

    /**
     * A fresh map for each top-level write, so indirections only point inside this encoding.
     */
    public void write(CDRWriter out) { write(out, new IdentityHashMap()); }

    // open: the enclosing TypeCodes being written and their offsets; a repeat is an indirection
    private void write(CDRWriter out, Map open) {
        TypeCodeImpl t = real();
        Integer at = (Integer) open.get(t);
        // Example: a type whose kind long began at index 100 and that is met again when getIndex()
        // is 140 after the -1 marker is written as offset -40.
        if (at != null) {
            out.write_long(-1);
            out.write_long(at - out.getIndex());
            return;
        }
        out.write_long(t.kind);
        if (t.kind == _tk_string || t.kind == _tk_wstring) {
            out.write_ulong(t.length);
        } else if (t.kind == _tk_fixed) {
            out.write_ushort(t.digits);
            out.write_short(t.scale);
        }
        // FLAT kinds have no encapsulation and never enter open, so they are never the target of
        // an indirection.
        if ((FLAT >> t.kind & 1) != 0) return;
        // getIndex() - 4 is where this kind long began, the position an indirection must point to.
        open.put(t, out.getIndex() - 4);
        out.beginEncapsulation();
        if ((IDS >> t.kind & 1) != 0) {
            out.write_string(t.id);
            out.write_string(t.name);
        }
        // Parameters follow the order read() expects. A union writes its discriminator and default
        // index, a value its modifier and base, and other content kinds their content type and
        // then a bound, except alias and value box.
        if (t.kind == _tk_union) {
            t.disc.write(out, open);
            out.write_long(t.defIndex);
        } else if (t.kind == _tk_value) {
            out.write_short(t.mod);
            t.base.write(out, open);
        } else if ((CONTENT >> t.kind & 1) != 0) {
            t.content().write(out, open);
            if (t.kind != _tk_alias && t.kind != _tk_value_box) out.write_ulong(t.length);
        }
        if (t.mnames != null) {
            out.write_ulong(t.mnames.length);
            for (int i = 0; i < t.mnames.length; i++) {
                if (t.labels != null) t.writeLabel(out, i);
                out.write_string(t.mnames[i]);
                if (t.mtypes != null) t.mtypes[i].write(out, open);
                if (t.vis != null) out.write_short(t.vis[i]);
            }
        }
        out.endEncapsulation();
        // The type is removed once closed, so a later sibling reference to it is written in full;
        // only enclosing types become indirections.
        open.remove(t);
    }

    // the default member's label is written as a zero of the discriminator type
    private void writeLabel(CDRWriter out, int i) {
        if (i != defIndex) {
            labels[i].write_value(out);
            return;
        }
        // The stored default label is an octet, so a zero of the discriminator's own size is
        // written: a short discriminator gets two zero bytes, and the default case gets four.
        switch (disc.unalias().kind) {
        case _tk_short: case _tk_ushort: out.write_short((short) 0); break;
        case _tk_longlong: case _tk_ulonglong: out.write_longlong(0); break;
        case _tk_boolean: case _tk_char: out.write_octet((byte) 0); break;
        case _tk_wchar: out.write_wchar('\0'); break;
        default: out.write_long(0);
        }
    }

    /**
     * Keys are the stream offsets of kind longs, and each top-level read gets a fresh map.
     */
    public static TypeCodeImpl read(CDRReader in) { return read(in, new HashMap()); }

    // seen: TypeCodes read so far by offset, for indirections
    private static TypeCodeImpl read(CDRReader in, Map seen) {
        int k = in.read_long(), at = in.getIndex() - 4;
        if (k == -1) {
            // Operands evaluate left to right. After a -1 at 136, getIndex() is 140, and the
            // offset -40 is then read, giving 100, the start of the enclosing type.
            TypeCodeImpl t = (TypeCodeImpl) seen.get(in.getIndex() + in.read_long());
            if (t == null) throw new MARSHAL("Bad TypeCode indirection", 1229124366, CompletionStatus.COMPLETED_NO);
            return t;
        }
        if (k < 0 || k > 33) throw new MARSHAL("Bad TypeCode kind " + k, 1229124366, CompletionStatus.COMPLETED_NO);
        if ((EMPTY >> k & 1) != 0) return PRIMS[k];
        // The ORB is kept only when the stream's ORB is this ORB class. Types that are read are
        // never registered, since complete() is not called.
        TypeCodeImpl t = new TypeCodeImpl(in.orb() instanceof ORB ? (ORB) in.orb() : null, k, null, null);
        if (k == _tk_string || k == _tk_wstring) {
            t.length = in.read_ulong();
            return t;
        }
        if (k == _tk_fixed) {
            t.digits = in.read_ushort();
            t.scale = in.read_short();
            return t;
        }
        // The type is registered before its body is read, so indirections inside it back to this
        // type resolve.
        seen.put(at, t);
        in.beginEncapsulation();
        if ((IDS >> k & 1) != 0) {
            t.id = in.read_string();
            t.name = in.read_string();
        }
        if (k == _tk_union) {
            t.disc = read(in, seen);
            t.defIndex = in.read_long();
        } else if (k == _tk_value) {
            t.mod = in.read_short();
            t.base = read(in, seen);
        } else if ((CONTENT >> k & 1) != 0) {
            t.content = read(in, seen);
            if (k != _tk_alias && k != _tk_value_box) t.length = in.read_ulong();
        }
        if ((MEMBERS >> k & 1) != 0) {
            int n = in.readCount(4);
            t.mnames = new String[n];
            if (k != _tk_enum) t.mtypes = new TypeCodeImpl[n];
            if (k == _tk_union) t.labels = new Any[n];
            if (k == _tk_value) t.vis = new short[n];
            for (int i = 0; i < n; i++) {
                if (k == _tk_union) {
                    AnyImpl a = new AnyImpl(in.orb());
                    // Labels are decoded with the discriminator type. The default member's label
                    // is then replaced by the octet 0, matching the union constructor's
                    // convention.
                    a.read_value(in, t.disc);
                    if (i == t.defIndex) a.insert_octet((byte) 0);
                    t.labels[i] = a;
                }
                t.mnames[i] = in.read_string();
                if (t.mtypes != null) t.mtypes[i] = read(in, seen);
                if (t.vis != null) t.vis[i] = in.read_short();
            }
        }
        in.endEncapsulation();
        return t;
    }

    public String toString() {
        TypeCodeImpl t = real();
        return "TypeCode[" + t.kind + (t.id.length() > 0 ? " " + t.id : "") + "]";
    }
}
