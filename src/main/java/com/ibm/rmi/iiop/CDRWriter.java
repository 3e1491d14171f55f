/*
 * Encodes CDR data, always big-endian, into a growable buffer that can come from and go back to
 * the ORB's buffer pool. Every write goes through align, which pads relative to base, grows the
 * buffer and, inside a chunked value, opens a chunk before the first body byte. Inline
 * encapsulations reserve a length that endEncapsulation patches in place. writeValue emits value
 * tags, codebases and repository ids, uses indirections for values and ids already written, and
 * brackets chunked values with chunk lengths and end tags in the layout CDRReader.readValue
 * expects.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import javax.rmi.CORBA.ValueHandler;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

// CDR encoder: big-endian, growable buffer, alignment from the stream start (or from the start
// of the inline encapsulation being written). Values: tags, ids, indirections and chunks.
public class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream implements org.omg.CORBA.DataOutputStream {
    protected ORB orb;
    protected byte[] buf;
    /**
     * index is the next free byte and the size written; base is where padding is counted from.
     */
    protected int index, base;
    /**
     * Outer base values saved by beginEncapsulation, one per nesting level.
     */
    private int[] bases = new int[4];
    private int depth;
    protected int giopMinor = 2, charSet = CodeSetMapping.ISO_8859_1, wcharSet = CodeSetMapping.UCS_2;
    /**
     * Identity map, so equal but distinct objects are each written out; an object and its
     * writeReplace result share one tag position.
     */
    private IdentityHashMap values; // value -> tag position
    /**
     * Equality map, so equal strings share one position and repeats become indirections.
     */
    private HashMap ids; // repository id or codebase -> position
    private int clevel, chunkAt = -1; // chunked value nesting; the open chunk's length position
    private boolean hdr; // writing tags and headers: never inside a chunk

    public CDRWriter(ORB orb) { this(orb, 0); }

    // size 0: a buffer from the ORB's pool, or the default size
    public CDRWriter(ORB orb, int initialSize) {
        this.orb = orb;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            com.ibm.rmi.corba.ORB o = (com.ibm.rmi.corba.ORB) orb;
            charSet = o.getCharEncoding();
            wcharSet = o.getWCharEncoding();
        }
        // A pooled buffer has the pool's size; a positive size always gets a fresh array of that
        // size.
        BufferPool p = initialSize <= 0 ? pool() : null;
        buf = p != null ? p.get() : new byte[initialSize > 0 ? initialSize : getDefaultBufferSize()];
    }

    public static int getDefaultBufferSize() { return 1024; }

    private BufferPool pool() {
        return orb instanceof com.ibm.rmi.corba.ORB ? ((com.ibm.rmi.corba.ORB) orb).getBufferPool() : null;
    }

    public ORB orb() { return orb; }

    public void setGIOPMinor(int minor) { giopMinor = minor; }

    public int getGIOPMinor() { return giopMinor; }

    // the negotiated char and wchar code sets
    public void setCodeSets(int charSet, int wcharSet) {
        this.charSet = charSet;
        this.wcharSet = wcharSet;
    }

    // Pads to the boundary and makes room for n more bytes.
    public final void align(int boundary, int n) {
        // Opens a chunk before the first body byte of a chunked value: hdr keeps the placeholder
        // write from recursing here, and closeChunk patches the length later.
        if (clevel > 0 && chunkAt < 0 && !hdr && n > 0) {
            hdr = true;
            write_long(0);
            hdr = false;
            chunkAt = index - 4;
        }
        // Counted from base, as in CDRReader.align.
        int pad = (boundary - (index - base) % boundary) % boundary;
        // Grows to double or to exactly what is needed, whichever is larger: 1024 bytes with index
        // 1020 and 8 needed becomes 2048.
        if (index + pad + n > buf.length) {
            byte[] old = buf;
            buf = Arrays.copyOf(old, Math.max(old.length * 2, index + pad + n));
            BufferPool p = pool();
            // The pool keeps the old array only if it has the pool's size.
            if (p != null) p.release(old);
        }
        while (pad-- > 0) buf[index++] = 0;
    }

    /**
     * Big-endian with no bounds check: align must already have reserved the room.
     */
    private void put2(int v) {
        buf[index++] = (byte) (v >> 8);
        buf[index++] = (byte) v;
    }

    private void put4(int v) {
        buf[index++] = (byte) (v >> 24);
        buf[index++] = (byte) (v >> 16);
        buf[index++] = (byte) (v >> 8);
        buf[index++] = (byte) v;
    }

    public int getIndex() { return index; }

    public int size() { return index; }

    public byte[] getBuffer() { return buf; }

    /**
     * Copies only the written bytes; getBuffer returns the live array, which can be longer and is
     * replaced when it grows.
     */
    public byte[] toByteArray() { return Arrays.copyOf(buf, index); }

    // Patches a big-endian long at offset (e.g. the GIOP message size).
    public void setLong(int offset, int v) {
        int i = index;
        // index is restored afterwards, so offset must lie within bytes already reserved.
        index = offset;
        put4(v);
        index = i;
    }

    /**
     * false is the big-endian marker, matching put2 and put4.
     */
    public void putEndian() { write_boolean(false); }

    public void releaseBuffer() {
        BufferPool p = pool();
        if (p != null) p.release(buf);
        // The writer holds no buffer afterwards and cannot be written to.
        buf = null;
    }

    // Starts an encapsulation inline: a length (patched by endEncapsulation), then the byte-order
    // octet; alignment inside is from the octet.
    public void beginEncapsulation() {
        // Reserves the 4-byte length without writing it; endEncapsulation fills it.
        align(4, 4);
        index += 4;
        if (depth == bases.length) bases = Arrays.copyOf(bases, depth * 2);
        bases[depth++] = base;
        // Alignment inside counts from the byte-order octet: starting at index 8, the length sits
        // at 8, base is 12 and a long written next lands at 16.
        base = index;
        putEndian();
    }

    public void endEncapsulation() {
        // The length runs from the byte-order octet to index: in the example above, ending at 20
        // gives 8.
        setLong(base - 4, index - base);
        base = bases[--depth];
    }

    // Writes enc (which began with putEndian) as an octet sequence.
    public static void writeEncapsulation(org.omg.CORBA.portable.OutputStream out, CDRWriter enc) {
        // enc must have been written from its start, since its bytes 0 to index are sent.
        out.write_ulong(enc.index);
        out.write_octet_array(enc.buf, 0, enc.index);
    }

    public void writeServiceContexts(ServiceContext[] sc) {
        // A null array is written as an empty sequence.
        write_ulong(sc == null ? 0 : sc.length);
        for (int i = 0; sc != null && i < sc.length; i++) sc[i].write(this);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // A reader over a copy of the written bytes, big-endian as written, with the same GIOP
        // minor and code sets.
        com.ibm.CORBA.iiop.CDRInputStream in = new com.ibm.CORBA.iiop.CDRInputStream(orb, toByteArray(), 0, index, false);
        in.setGIOPMinor(giopMinor);
        in.setCodeSets(charSet, wcharSet);
        return in;
    }

    public void write(int b) { write_octet((byte) b); }

    public void write(byte[] b, int off, int len) { write_octet_array(b, off, len); }

    public void write_boolean(boolean v) { write_octet(v ? (byte) 1 : 0); }

    public void write_char(char c) {
        // One octet per char: UTF-8 allows only 0x00 to 0x7F, so 0xE9 passes under Latin-1 but
        // fails under UTF-8.
        if (c > (charSet == CodeSetMapping.UTF_8 ? 0x7F : 0xFF)) {
            throw new DATA_CONVERSION("char " + (int) c + " not in code set " + Integer.toHexString(charSet), 1229124355, CompletionStatus.COMPLETED_NO);
        }
        write_octet((byte) c);
    }

    // GIOP 1.2: octet length then big-endian bytes; 1.0/1.1: an aligned ushort
    public void write_wchar(char c) {
        CDRReader.checkGiop10Wchar(orb, giopMinor, true);
        if (giopMinor < 2) {
            write_short((short) c);
            return;
        }
        // Reserves the length octet and two bytes; no byte order mark is written, so CDRReader
        // decodes it as big-endian.
        align(1, 3);
        buf[index++] = 2;
        put2(c);
    }

    public void write_octet(byte v) {
        align(1, 1);
        buf[index++] = v;
    }

    public void write_short(short v) {
        align(2, 2);
        put2(v);
    }

    public void write_ushort(short v) { write_short(v); }

    public void write_long(int v) {
        align(4, 4);
        put4(v);
    }

    public void write_ulong(int v) { write_long(v); }

    public void write_longlong(long v) {
        align(8, 8);
        // High word first.
        put4((int) (v >>> 32));
        put4((int) v);
    }

    public void write_ulonglong(long v) { write_longlong(v); }

    public void write_float(float v) { write_long(Float.floatToIntBits(v)); }

    public void write_double(double v) { write_longlong(Double.doubleToLongBits(v)); }

    public void write_string(String s) {
        if (s == null) throw new BAD_PARAM("null string", 1229124356, CompletionStatus.COMPLETED_NO);
        // Outside UTF-8 every string must fit Latin-1.
        if (charSet != CodeSetMapping.UTF_8 && !StandardCharsets.ISO_8859_1.newEncoder().canEncode(s)) {
            throw new DATA_CONVERSION("string not in code set " + Integer.toHexString(charSet), 1229124355, CompletionStatus.COMPLETED_NO);
        }
        byte[] b = s.getBytes(charSet == CodeSetMapping.UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // The length counts the trailing NUL: "abc" is written as 4, then 61 62 63 00.
        write_ulong(b.length + 1);
        align(1, b.length + 1);
        System.arraycopy(b, 0, buf, index, b.length);
        index += b.length;
        buf[index++] = 0;
    }

    // GIOP 1.2: length in octets, no terminator; 1.0/1.1: length in chars with the terminator
    public void write_wstring(String s) {
        if (s == null) throw new BAD_PARAM("null wstring", 1229124356, CompletionStatus.COMPLETED_NO);
        CDRReader.checkGiop10Wchar(orb, giopMinor, true);
        int n = s.length();
        boolean old = giopMinor < 2;
        // "hi" is written as length 4 with 4 bytes under GIOP 1.2, and as length 3 with 6 bytes,
        // terminator included, under 1.0 and 1.1.
        write_ulong(old ? n + 1 : 2 * n);
        // Chars are always big-endian, without a byte order mark.
        align(old ? 2 : 1, 2 * n + (old ? 2 : 0));
        for (int i = 0; i < n; i++) put2(s.charAt(i));
        if (old) put2(0);
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = 0; i < len; i++) write_boolean(v[off + i]);
    }

    public void write_char_array(char[] v, int off, int len) { for (int i = 0; i < len; i++) write_char(v[off + i]); }

    public void write_wchar_array(char[] v, int off, int len) { for (int i = 0; i < len; i++) write_wchar(v[off + i]); }

    public void write_octet_array(byte[] v, int off, int len) {
        align(1, len);
        System.arraycopy(v, off, buf, index, len);
        index += len;
    }

    public void write_short_array(short[] v, int off, int len) {
        // An empty array writes nothing, not even padding or a chunk length; otherwise one align
        // covers the whole block.
        if (len == 0) return;
        align(2, 2 * len);
        for (int i = 0; i < len; i++) put2(v[off + i]);
    }

    public void write_ushort_array(short[] v, int off, int len) { write_short_array(v, off, len); }

    public void write_long_array(int[] v, int off, int len) {
        if (len == 0) return;
        align(4, 4 * len);
        for (int i = 0; i < len; i++) put4(v[off + i]);
    }

    public void write_ulong_array(int[] v, int off, int len) { write_long_array(v, off, len); }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = 0; i < len; i++) write_longlong(v[off + i]);
    }

    public void write_ulonglong_array(long[] v, int off, int len) { write_longlong_array(v, off, len); }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = 0; i < len; i++) write_float(v[off + i]);
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = 0; i < len; i++) write_double(v[off + i]);
    }

    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // A null reference is written as the null IOR.
            com.ibm.rmi.IOR.NULL.write(this);
        } else if (obj instanceof org.omg.CORBA.LocalObject) {
            throw new MARSHAL("A LocalObject cannot be marshalled", 1330446340, CompletionStatus.COMPLETED_NO);
        } else {
            ((com.ibm.rmi.corba.ORB) orb).objectToIOR(obj).write(this);
        }
    }

    public void write_TypeCode(TypeCode tc) {
        // A non-null type code must be a TypeCodeImpl, as the cast is unconditional.
        if (tc == null) throw new BAD_TYPECODE("null TypeCode", 1229124357, CompletionStatus.COMPLETED_NO);
        ((TypeCodeImpl) tc).write(this);
    }

    public void write_any(Any any) {
        write_TypeCode(any.type());
        any.write_value(this);
    }

    /**
     * Uses as many digits as needed; a negative scale is treated as 0.
     */
    public void write_fixed(BigDecimal v) { write_fixed(v, -1, Math.max(v.scale(), 0)); }

    // Packed decimal: digits (padded to an odd count) then the sign nibble. digits -1: as needed.
    public void write_fixed(BigDecimal v, int digits, int scale) {
        // Truncates toward zero at scale, then takes the digits without sign.
        String d = v.setScale(scale, RoundingMode.DOWN).unscaledValue().abs().toString();
        if (digits < 0) digits = d.length();
        if (d.length() > digits) throw new DATA_CONVERSION("fixed " + v + " exceeds " + digits + " digits", 1229124358, CompletionStatus.COMPLETED_NO);
        // digits / 2 + 1 octets hold an odd digit count plus the sign nibble.
        int n = digits / 2 + 1;
        StringBuilder s = new StringBuilder();
        for (int i = d.length(); i < 2 * n - 1; i++) s.append('0');
        // Pads with leading zeros to 2n - 1 digits, then adds c for positive or d for negative:
        // -1.23 at scale 2 gives 123d, octets 0x12 0x3D; 1.23 with 4 digits gives 00123c.
        s.append(d).append(v.signum() < 0 ? 'd' : 'c');
        for (int i = 0; i < n; i++) write_octet((byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16));
    }

    public void write_value(Serializable v) { writeValue(v, null); }

    public void write_value(Serializable v, Class clz) { writeValue(v, clz); }

    public void write_value(Serializable v, String repositoryId) { writeValue(v, repositoryId); }

    public void write_value(Serializable v, BoxedValueHelper helper) { writeValue(v, helper); }

    public void write_Value(Serializable v) { writeValue(v, null); }

    public void write_Abstract(Object o) { write_abstract_interface(o); }

    public void write_any_array(Any[] v, int off, int len) { for (int i = 0; i < len; i++) write_any(v[off + i]); }

    public String[] _truncatable_ids() { return new String[0]; }

    // Writes null or an indirection (inside a chunk) if v is null or was written before.
    private boolean indirect(Object v) {
        // A value already written maps to its tag position.
        Integer p = v == null || values == null ? null : (Integer) values.get(v);
        if (v != null && p == null) return false;
        write_long(v == null ? 0 : -1);
        // The offset counts from the offset field, since index is read before write_long: tag at
        // 40, offset field at 100, offset -60.
        if (v != null) write_long(p - index);
        return true;
    }

    private void closeChunk() {
        if (chunkAt < 0) return;
        // An empty chunk is dropped by rewinding over its placeholder; otherwise the length
        // excludes the length field: chunkAt 200, index 230, length 26.
        if (index == chunkAt + 4) index = chunkAt;
        else setLong(chunkAt, index - chunkAt - 4);
        chunkAt = -1;
    }

    private void writeId(String s) {
        // Repeats become indirections relative to the offset field, as in indirect.
        Integer p = (Integer) ids.get(s);
        if (p != null) {
            write_long(-1);
            write_long(p - index);
        } else {
            // Aligned first so the recorded position is the string's length field, where CDRReader
            // registers it.
            align(4, 4);
            ids.put(s, index);
            write_string(s);
        }
    }

    // tag 0x7fffff02 | 1 codebase | 8 chunked; custom values and all values inside them are chunked
    protected void writeValue(Serializable v, Object hint) {
        if (indirect(v)) return;
        ValueHandler vh = ValueHandlerPool.createValueHandler();
        boolean box = hint instanceof BoxedValueHelper;
        // Only RMI-style objects pass through writeReplace; boxed, IDL, String and Class values
        // are written as they are.
        Serializable r = box || v instanceof IDLEntity || v instanceof String || v instanceof Class ? v : vh.writeReplace(v);
        if (r != v && indirect(r)) {
            // The original maps to the replacement's position, so later writes of either become
            // indirections.
            if (r != null) values.put(v, values.get(r));
            return;
        }
        Class c = r.getClass();
        boolean rmi = !box && !(r instanceof IDLEntity || r instanceof String || r instanceof Class);
        // A codebase is sent only for RMI-style values, and only when the ORB enables codebase
        // URLs.
        String cb = rmi && orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).getCodebaseURLEnabled() ? JDKBridge.getCodebase(c) : null;
        // Once inside a chunked value every nested value is chunked as well.
        boolean chunk = clevel > 0 || r instanceof CustomValue || rmi && vh.isCustomMarshaled(c);
        if (values == null) {
            values = new IdentityHashMap();
            ids = new HashMap();
        }
        // An open chunk ends before the tag, since tags sit between chunks; hdr keeps the header
        // from opening a new one.
        closeChunk();
        hdr = true;
        write_long(0x7fffff02 | (cb != null ? 1 : 0) | (chunk ? 8 : 0));
        // Registered before the body is written, so self references inside it become indirections.
        values.put(v, index - 4);
        values.put(r, index - 4);
        if (cb != null) writeId(cb);
        // The id comes from the boxed helper; else, for a ValueBase, from a String hint or its
        // first truncatable id; else from the class.
        writeId(box ? ((BoxedValueHelper) hint).get_id() : r instanceof ValueBase
            ? hint instanceof String ? (String) hint : ((ValueBase) r)._truncatable_ids()[0] : RepositoryId.createForAnyType(c));
        hdr = false;
        // Incremented after the header, so the body's first write opens a chunk through align.
        if (chunk) clevel++;
        if (box) {
            ((BoxedValueHelper) hint).write_value(this, r);
        } else if (r instanceof String) {
            write_wstring((String) r);
        } else if (r instanceof Class) { // ClassDesc: codebase, repository id
            // Codebase and repository id go as nested String values, which CDRReader reads back in
            // that order.
            writeValue(JDKBridge.getCodebase((Class) r), null);
            writeValue(RepositoryId.createForAnyType((Class) r), null);
        } else if (r instanceof StreamableValue) {
            ((StreamableValue) r)._write(this);
        } else if (r instanceof CustomValue) {
            ((CustomValue) r).marshal(this);
        } else if (r instanceof IDLEntity) {
            Utility.callHelper(c, true, this, r);
        } else {
            vh.writeValue(this, r);
        }
        if (chunk) {
            // Closes the last chunk, then writes the end tag before decrementing: the outermost
            // chunked value ends with -1, one nested in it with -2.
            closeChunk();
            hdr = true;
            write_long(-clevel--);
            hdr = false;
        }
    }

    // boolean discriminator: TRUE then an object reference, FALSE then a value
    public void write_abstract_interface(Object o) {
        boolean ref = o instanceof org.omg.CORBA.Object;
        write_boolean(ref);
        if (ref) {
            write_Object((org.omg.CORBA.Object) o);
        } else {
            // Anything that is not an object reference must be Serializable, as the cast is
            // unconditional.
            write_value((Serializable) o);
        }
    }
}
