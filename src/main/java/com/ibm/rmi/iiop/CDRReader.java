/*
 * Decodes a CDR byte range into primitives, strings, type codes, object references and valuetypes.
 * Every read goes through align, which pads relative to base, checks that enough bytes remain and,
 * inside a chunked value, pulls in the next chunk length. The byte order flag, the GIOP minor and
 * the code sets decide how multi-byte data and text are decoded. Inline encapsulations push and
 * pop the end, base and byte order on a small stack. Valuetypes run through readValue, header and
 * body, and every value and repository id is recorded by stream position so later indirections
 * resolve back to it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueFactory;

// CDR decoder: either byte order, alignment from the stream start (or the inline encapsulation).
public class CDRReader extends org.omg.CORBA_2_3.portable.InputStream implements ValueHandlerImpl.Registry, org.omg.CORBA.DataInputStream {
    protected ORB orb;
    protected byte[] buf;
    /**
     * index is the next byte to read, end the exclusive limit, and base the position padding is
     * counted from: the stream start, or the byte-order octet of the innermost inline
     * encapsulation.
     */
    protected int index, base, end;
    protected boolean little;
    /**
     * Stack of triples pushed by beginEncapsulation: the encapsulation's end, the outer base and
     * the outer byte order as 1 or 0; depth counts ints, not triples.
     */
    private int[] saved = new int[6];
    private int depth;
    /**
     * Defaults until setGIOPMinor or setCodeSets; the constructor replaces the code sets with the
     * ORB's when it is a com.ibm.rmi.corba.ORB.
     */
    protected int giopMinor = 2, charSet = CodeSetMapping.ISO_8859_1, wcharSet = CodeSetMapping.UCS_2;
    private HashMap values; // position -> value or repository id
    /**
     * pending is the tag position of the value a value factory is currently reading, or -1;
     * read_value(Serializable) registers the new instance there.
     */
    private int clevel, chunkEnd, pending = -1; // chunked value nesting, end of the current chunk
    private boolean raw; // reading tags and headers: no chunk boundaries
    private String cb; // codebase of the last value header

    /**
     * The range is buf[offset, offset + size), read in place; alignment counts from offset, so
     * offset must be where the CDR data starts.
     */
    public CDRReader(ORB orb, byte[] buf, int offset, int size, boolean littleEndian) {
        this.orb = orb;
        this.buf = buf;
        index = base = offset;
        end = offset + size;
        little = littleEndian;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            charSet = ((com.ibm.rmi.corba.ORB) orb).getCharEncoding();
            wcharSet = ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding();
        }
    }

    public ORB orb() { return orb; }

    public void setGIOPMinor(int minor) { giopMinor = minor; }

    public int getGIOPMinor() { return giopMinor; }

    public void setCodeSets(int charSet, int wcharSet) {
        this.charSet = charSet;
        this.wcharSet = wcharSet;
    }

    public int getIndex() { return index; }

    public void setIndex(int i) { index = i; }

    public byte[] getBuffer() { return buf; }

    public boolean isLittleEndian() { return little; }

    public void setLittleEndian(boolean le) { little = le; }

    /**
     * A nonzero byte-order octet means little-endian for everything after it.
     */
    public void consumeEndian() { little = read_boolean(); }

    public int available() { return end - index; }

    // Skips padding to the boundary; MARSHAL unless n more bytes follow.
    public final void align(int boundary, int n) {
        // While a chunked value body is read (clevel > 0, not raw), reaching chunkEnd means a new
        // chunk length comes first; it is read here and moves chunkEnd. Zero-length reads never
        // trigger this.
        if (clevel > 0 && !raw && n > 0 && index >= chunkEnd) {
            int t = rawLong();
            chunkEnd = index + t;
        }
        // Padding counts from base: base 0, index 5, boundary 4 gives (4 - 1) % 4 = 3; an aligned
        // index gives (4 - 0) % 4 = 0.
        int pad = (boundary - (index - base) % boundary) % boundary;
        // Compared as n > end - index - pad so a huge n cannot overflow a sum; a negative n, such
        // as a ulong above 2^31 - 1, is rejected too.
        if (n < 0 || n > end - index - pad) {
            throw new MARSHAL("Read beyond end of stream: " + n + " bytes at " + index, 1229124354, CompletionStatus.COMPLETED_NO);
        }
        index += pad;
    }

    /**
     * Assembles two bytes in stream order, swapped for little-endian; there is no bounds check, so
     * align must come first.
     */
    private int get2() {
        int a = buf[index++] & 0xFF, b = buf[index++] & 0xFF;
        return little ? b << 8 | a : a << 8 | b;
    }

    private int get4() {
        // Built from two already ordered halves: little-endian bytes 01 02 03 04 give 0x0201 and
        // 0x0403, combined to 0x04030201.
        int a = get2(), b = get2();
        return little ? b << 16 | a : a << 16 | b;
    }

    private long get8() {
        // Masking stops each half's sign from spreading into the upper 32 bits.
        long a = get4() & 0xFFFFFFFFL, b = get4() & 0xFFFFFFFFL;
        return little ? b << 32 | a : a << 32 | b;
    }

    // A count of items of at least minSize bytes each that must fit in what is left.
    public int readCount(int minSize) {
        int n = read_ulong();
        // Dividing instead of multiplying avoids overflow: with 10 bytes left and minSize 8 only
        // counts 0 and 1 pass; a negative count is a ulong of 2^31 or more.
        if (n < 0 || n > available() / minSize) {
            throw new MARSHAL("Bad sequence length " + n, 1229124354, CompletionStatus.COMPLETED_NO);
        }
        return n;
    }

    public static byte[] readOctets(InputStream in) {
        // Only a CDRReader source gets the length check; other streams supply n as read.
        int n = in instanceof CDRReader ? ((CDRReader) in).readCount(1) : in.read_ulong();
        byte[] b = new byte[n];
        in.read_octet_array(b, 0, n);
        return b;
    }

    // Reads an encapsulation (octet sequence) and opens a reader on it past its byte-order octet.
    public static CDRReader openEncapsulation(InputStream in) {
        byte[] b = readOctets(in);
        // The new reader counts alignment from index 0, the byte-order octet, and keeps the outer
        // reader's ORB and code sets; any other source leaves the ORB null. consumeEndian
        // overwrites the false byte order.
        CDRReader r = new CDRReader(in instanceof CDRReader ? ((CDRReader) in).orb : null, b, 0, b.length, false);
        if (in instanceof CDRReader) r.setCodeSets(((CDRReader) in).charSet, ((CDRReader) in).wcharSet);
        r.consumeEndian();
        return r;
    }

    // Enters an encapsulation inline; endEncapsulation moves past its end.
    public void beginEncapsulation() {
        // Length in octets, including the byte-order octet.
        int n = read_ulong();
        // Boundary 1 adds no padding; this only checks that all n bytes remain.
        align(1, n);
        // Grows by doubling; each nesting level takes three slots.
        if (depth == saved.length) saved = Arrays.copyOf(saved, depth * 2);
        saved[depth++] = index + n;
        saved[depth++] = base;
        saved[depth++] = little ? 1 : 0;
        base = index;
        consumeEndian();
    }

    public void endEncapsulation() {
        // Pops in reverse push order and jumps to the encapsulation's end however much of it was
        // read, so calls must nest with beginEncapsulation.
        little = saved[--depth] == 1;
        base = saved[--depth];
        index = saved[--depth];
    }

    public ServiceContext[] readServiceContexts() {
        // Each context takes at least 8 bytes, an id and a sequence length, which bounds the count
        // by what is left.
        ServiceContext[] sc = new ServiceContext[readCount(8)];
        for (int i = 0; i < sc.length; i++) sc[i] = new com.ibm.rmi.ServiceContext(read_ulong(), readOctets(this));
        return sc;
    }

    /**
     * Returns -1 at the end of the range instead of throwing, like java.io.InputStream.read.
     */
    public int read() { return index < end ? read_octet() & 0xFF : -1; }

    public boolean read_boolean() { return read_octet() != 0; }

    /**
     * One octet widened to a char; charSet is not consulted.
     */
    public char read_char() { return (char) (read_octet() & 0xFF); }

    // GIOP 1.0 has no wide characters unless com.ibm.CORBA.DisableOMG3681 allows them.
    static void checkGiop10Wchar(ORB orb, int minor, boolean send) {
        // Only a com.ibm.rmi.corba.ORB can forbid wide characters, and only for minor 0; send
        // picks the sending or receiving setting, so CDRWriter shares this check.
        com.ibm.rmi.corba.ORB o = orb instanceof com.ibm.rmi.corba.ORB ? (com.ibm.rmi.corba.ORB) orb : null;
        if (minor == 0 && o != null && !(send ? o.allowSendingGiop10Wchars() : o.allowReceivingGiop10Wchars())) {
            throw new MARSHAL("No wchar in GIOP 1.0", 1229124361, CompletionStatus.COMPLETED_NO);
        }
    }

    public char read_wchar() {
        checkGiop10Wchar(orb, giopMinor, false);
        // Before GIOP 1.2 a wchar is an aligned two-byte value in the stream's byte order.
        if (giopMinor < 2) return (char) read_short();
        // GIOP 1.2: an octet length, then that many bytes decoded by wide, which must yield
        // exactly one UTF-16 unit.
        String s = wide(read_octet() & 0xFF);
        if (s.length() != 1) throw new MARSHAL("Bad wchar", 1229124361, CompletionStatus.COMPLETED_NO);
        return s.charAt(0);
    }

    // n bytes of UTF-16/UCS-2: big-endian unless a byte order mark says otherwise
    private String wide(int n) {
        align(1, n);
        boolean le = false;
        // A sum of 0x1FD is reachable only as 0xFE + 0xFF, so this finds FE FF or FF FE, with FF
        // first meaning little-endian; the mark is skipped. The stream's own byte order is not
        // used here.
        if (n >= 2 && (buf[index] & 0xFF) + (buf[index + 1] & 0xFF) == 0x1FD) {
            le = buf[index] == (byte) 0xFF;
            index += 2;
            n -= 2;
        }
        String s = new String(buf, index, n, le ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        index += n;
        return s;
    }

    public byte read_octet() {
        align(1, 1);
        return buf[index++];
    }

    public short read_short() {
        align(2, 2);
        return (short) get2();
    }

    public short read_ushort() { return read_short(); }

    public int read_long() {
        align(4, 4);
        return get4();
    }

    public int read_ulong() { return read_long(); }

    public long read_longlong() {
        align(8, 8);
        return get8();
    }

    public long read_ulonglong() { return read_longlong(); }

    public float read_float() { return Float.intBitsToFloat(read_long()); }

    public double read_double() { return Double.longBitsToDouble(read_longlong()); }

    public String read_string() {
        int n = read_ulong();
        // The length counts the trailing NUL, so "abc" arrives as 4 and 3 bytes are decoded; a
        // length of 0 yields an empty string.
        if (n == 0) return "";
        align(1, n);
        // UTF-8 when that code set was negotiated, Latin-1 for any other.
        String s = new String(buf, index, n - 1, charSet == CodeSetMapping.UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // Advancing by n steps over the NUL without checking it.
        index += n;
        return s;
    }

    public String read_wstring() {
        // GIOP 1.2 gives the length in octets with no terminator; older versions count wchars
        // including a terminating 0.
        if (giopMinor >= 2) return wide(read_ulong());
        int n = readCount(2);
        if (n == 0) return "";
        char[] c = new char[n];
        read_wchar_array(c, 0, n);
        // Drops the last char only when it is the 0 terminator.
        return new String(c, 0, c[n - 1] == 0 ? n - 1 : n);
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len) { for (int i = 0; i < len; i++) v[off + i] = read_char(); }

    public void read_wchar_array(char[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_wchar();
    }

    public void read_octet_array(byte[] v, int off, int len) {
        // One bounds check covers the whole block, copied in bulk; the other array readers align
        // element by element.
        align(1, len);
        System.arraycopy(buf, index, v, off, len);
        index += len;
    }

    public void read_short_array(short[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len) { read_short_array(v, off, len); }

    public void read_long_array(int[] v, int off, int len) { for (int i = 0; i < len; i++) v[off + i] = read_long(); }

    public void read_ulong_array(int[] v, int off, int len) { read_long_array(v, off, len); }

    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] v, int off, int len) { read_longlong_array(v, off, len); }

    public void read_float_array(float[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len) {
        for (int i = 0; i < len; i++) v[off + i] = read_double();
    }

    public org.omg.CORBA.Object read_Object() {
        // A non-null IOR needs orb to be a com.ibm.rmi.corba.ORB, as the cast is unconditional.
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, this);
        return ior.isNull() ? null : ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
    }

    // clz: a stub class, or an interface whose stub (_X_Stub for RMI, _XStub for IDL) is found
    public org.omg.CORBA.Object read_Object(Class clz) {
        org.omg.CORBA.Object o = read_Object(), s = Utility.toStub(o, clz);
        // A null reference passes through as null; only a non-null one that cannot become a stub
        // of clz fails.
        if (s == null && o != null) throw new MARSHAL("No stub for " + clz.getName(), 1229124362, CompletionStatus.COMPLETED_NO);
        return s;
    }

    public TypeCode read_TypeCode() { return TypeCodeImpl.read(this); }

    public Any read_any() {
        AnyImpl a = new AnyImpl(orb);
        a.read_value(this, read_TypeCode());
        return a;
    }

    // mirrors UtilDelegateImpl.readAny: an object reference, else the value
    public Object readAnyOpt() {
        Any a = read_any();
        // Every kind other than objref, the abstract-interface kind included, goes to
        // extract_Value.
        return a.type().kind().value() == org.omg.CORBA.TCKind._tk_objref ? a.extract_Object() : a.extract_Value();
    }

    public BigDecimal read_fixed() {
        StringBuilder s = new StringBuilder();
        while (true) {
            // Each octet holds two decimal nibbles, high first; the last octet's low nibble is the
            // sign, 0xD negative and any other value above 9 positive. Bytes 0x12 0x3D give digits
            // 123 and -123 at scale 0.
            int b = read_octet();
            s.append(b >> 4 & 15);
            if ((b & 15) > 9) return new BigDecimal(new BigInteger((b & 15) == 0xD ? "-" + s : s.toString()));
            s.append(b & 15);
        }
    }

    public BigDecimal read_fixed(short digits, short scale) {
        // Rescales the digits read by read_fixed(): with scale 2 the bytes 0x12 0x3D become -1.23;
        // digits does not bound the result.
        return new BigDecimal(read_fixed().unscaledValue(), scale);
    }

    public Serializable read_value() { return readValue(null); }

    public Serializable read_value(Class clz) { return readValue(clz); }

    public Serializable read_value(String repositoryId) { return readValue(repositoryId); }

    public Serializable read_value(BoxedValueHelper helper) { return readValue(helper); }

    // a value factory filling its new instance
    public Serializable read_value(Serializable v) {
        // Called back by a value factory; pending, set by body, is the tag position, so
        // indirections to this value resolve while its fields are read.
        registerValue(pending, v);
        // Anything that is not a StreamableValue is cast to CustomValue.
        if (v instanceof StreamableValue) ((StreamableValue) v)._read(this);
        else ((CustomValue) v).unmarshal(this);
        return v;
    }

    public void registerValue(int offset, Object value) {
        if (values == null) values = new HashMap();
        values.put(offset, value);
    }

    private Object at(int p) {
        Object o = values == null ? null : values.get(p);
        // An indirection must point at a position registered earlier in this stream.
        if (o == null) throw new MARSHAL("Bad indirection to " + p, 0x4942F89C, CompletionStatus.COMPLETED_NO);
        return o;
    }

    private int rawLong() {
        // raw keeps align from treating this long as a chunk start; the old flag is restored so
        // nested use keeps working.
        boolean r = raw;
        raw = true;
        int t = read_long();
        raw = r;
        return t;
    }

    private String readId() {
        int t = rawLong(), p = index - 4;
        // -1 marks an indirection relative to the offset field, since index is read before rawLong
        // advances it: an id at 100 and an offset field at 140 holding -40 give 100.
        if (t == -1) return (String) at(index + rawLong());
        // Not an indirection: rewind so read_string rereads the long as the string length; raw
        // stays on until header clears it.
        index = p;
        raw = true;
        String s = read_string();
        // Registered at its length position, where later indirections point.
        registerValue(p, s);
        return s;
    }

    // codebase and repository ids of tag t: the first id, else the hint's
    private String header(int t, Object hint) {
        // Bit 0 of the tag says a codebase precedes the ids; cb keeps it for readValue.
        cb = (t & 1) != 0 ? readId() : null;
        // With bits 1 and 2 both set an explicit id count follows; otherwise (t & 6) >> 1 ids
        // follow, so tag 0x7fffff02 carries one.
        int n = (t & 6) == 6 ? rawLong() : (t & 6) >> 1;
        String id = n > 0 ? null : hint instanceof String ? (String) hint : hint instanceof Class ? RepositoryId.createForAnyType((Class) hint)
            : hint instanceof BoxedValueHelper ? ((BoxedValueHelper) hint).get_id() : null;
        for (int i = 0; i < n; i++) {
            String s = readId();
            // Later ids are read and registered for indirections, but only the first is returned.
            if (i == 0) id = s;
        }
        // Leaves header mode, so body reads see chunk boundaries again.
        raw = false;
        return id;
    }

    private Class load(String name, String codebase, ClassLoader l) {
        try {
            // A missing class yields null, leaving each caller to decide whether that is fatal.
            return JDKBridge.loadClass(name, codebase, l);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected Serializable readValue(Object hint) {
        int t;
        if (clevel > 0 && index >= chunkEnd) { // between chunks: a value tag or a chunk holding null or an indirection
            t = rawLong();
            // A positive long below the tag range is a chunk length: it opens the chunk and the
            // real tag is read inside it.
            if (t > 0 && t < 0x7fffff00) {
                chunkEnd = index + t;
                t = read_long();
            }
        } else {
            t = read_long();
        }
        // pos is the tag's position, the key the value is registered under and the target of later
        // indirections.
        int pos = index - 4;
        if (t == 0) return null;
        if (t == -1) return (Serializable) at(index + read_long());
        // Anything else below 0x7fffff00, including negatives other than -1, is not a value tag.
        if (t < 0x7fffff00) throw new MARSHAL("Bad value tag " + Integer.toHexString(t), 0x4942F89D, CompletionStatus.COMPLETED_NO);
        String id = header(t, hint), codebase = cb;
        boolean chunk = (t & 8) != 0;
        if (chunk) {
            clevel++;
            // chunkEnd at index makes the first body read open a chunk through align.
            chunkEnd = index;
        }
        Serializable v = body(pos, id, codebase, hint);
        // Registered after body returns as well, covering every path through body.
        registerValue(pos, v);
        if (chunk) { // skip what was not read up to this value's end tag
            raw = true;
            index = Math.max(index, chunkEnd);
            // Raw longs up to this value's end tag: chunk lengths are skipped, nested headers
            // consumed and deeper end tags passed over. At clevel 2, -3 continues while -2 or -1
            // stops.
            while ((t = read_long()) >= 0 || -t > clevel) {
                if (t >= 0x7fffff00) header(t, null);
                else if (t > 0) index += t;
                // header clears raw, so it is set again for the next long.
                raw = true;
            }
            raw = false;
            clevel--;
            // The outer value's next read has to start a new chunk.
            chunkEnd = index;
        }
        return v;
    }

    private Serializable body(int pos, String id, String codebase, Object hint) {
        // Classes load through the hint's class loader when the hint is a Class, else with a null
        // loader.
        ClassLoader l = hint instanceof Class ? ((Class) hint).getClassLoader() : null;
        // A boxed-value helper hint decides the body whatever the repository id.
        if (hint instanceof BoxedValueHelper) return ((BoxedValueHelper) hint).read_value(this);
        if (id.equals(RepositoryId.createForAnyType(String.class))) return read_wstring();
        if (id.equals(RepositoryId.createForAnyType(Class.class))) {
            // A class arrives as two nested values, codebase then repository id, as CDRWriter
            // writes a ClassDesc.
            String c = (String) read_value();
            Class k = load(RepositoryId.getClassName((String) read_value()), c, l);
            if (k == null) throw new MARSHAL("Cannot load class " + id, 0x4942F89E, CompletionStatus.COMPLETED_NO);
            return k;
        }
        String n = RepositoryId.getClassName(id);
        // RMI: ids go to the value handler with the tag position and the class, null if it could
        // not be loaded.
        if (id.startsWith("RMI:")) return ValueHandlerPool.createValueHandler().readValue(this, pos, load(n, codebase, l), id, null);
        Class c = load(n, codebase, l), h = load(n + "Helper", codebase, l);
        try {
            // A Helper implementing BoxedValueHelper is built through its no-argument constructor
            // and reads the box.
            if (h != null && BoxedValueHelper.class.isAssignableFrom(h)) {
                return ((BoxedValueHelper) h.getDeclaredConstructor().newInstance()).read_value(this);
            }
        } catch (ReflectiveOperationException e) {
            throw new MARSHAL("Cannot read " + id + ": " + e, 0x4942F89E, CompletionStatus.COMPLETED_NO);
        }
        // A non-value IDL type with a Helper is read through that Helper.
        if (h != null && c != null && IDLEntity.class.isAssignableFrom(c) && !ValueBase.class.isAssignableFrom(c)) {
            return (Serializable) Utility.callHelper(c, false, this, null);
        }
        ValueFactory f;
        try {
            // Other values need a value factory: the ORB's when it supports CORBA 2.3 lookups,
            // else Utility.getFactory.
            f = orb instanceof org.omg.CORBA_2_3.ORB ? ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(id) : Utility.getFactory(c, codebase, orb, id);
        } catch (BAD_PARAM e) {
            throw new MARSHAL("No value factory for " + id, 0x4f4d0001, CompletionStatus.COMPLETED_MAYBE);
        }
        // Saved and restored so a nested value read by the factory cannot leave its own position
        // behind.
        int p = pending;
        pending = pos;
        try {
            return f.read_value(this);
        } finally {
            pending = p;
        }
    }

    public Serializable read_Value() { return read_value(); }

    public Object read_Abstract() { return read_abstract_interface(); }

    public String[] _truncatable_ids() { return new String[0]; }

    public void read_any_array(org.omg.CORBA.AnySeqHolder h, int off, int len) {
        for (int i = 0; i < len; i++) h.value[off + i] = read_any();
    }

    public void read_boolean_array(org.omg.CORBA.BooleanSeqHolder h, int off, int len) { read_boolean_array(h.value, off, len); }

    public void read_char_array(org.omg.CORBA.CharSeqHolder h, int off, int len) { read_char_array(h.value, off, len); }

    public void read_wchar_array(org.omg.CORBA.WCharSeqHolder h, int off, int len) { read_wchar_array(h.value, off, len); }

    public void read_octet_array(org.omg.CORBA.OctetSeqHolder h, int off, int len) { read_octet_array(h.value, off, len); }

    public void read_short_array(org.omg.CORBA.ShortSeqHolder h, int off, int len) { read_short_array(h.value, off, len); }

    public void read_ushort_array(org.omg.CORBA.UShortSeqHolder h, int off, int len) { read_short_array(h.value, off, len); }

    public void read_long_array(org.omg.CORBA.LongSeqHolder h, int off, int len) { read_long_array(h.value, off, len); }

    public void read_ulong_array(org.omg.CORBA.ULongSeqHolder h, int off, int len) { read_long_array(h.value, off, len); }

    public void read_longlong_array(org.omg.CORBA.LongLongSeqHolder h, int off, int len) { read_longlong_array(h.value, off, len); }

    public void read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder h, int off, int len) { read_longlong_array(h.value, off, len); }

    public void read_float_array(org.omg.CORBA.FloatSeqHolder h, int off, int len) { read_float_array(h.value, off, len); }

    public void read_double_array(org.omg.CORBA.DoubleSeqHolder h, int off, int len) { read_double_array(h.value, off, len); }

    /**
     * The discriminator written by write_abstract_interface: true for an object reference, false
     * for a value.
     */
    public Object read_abstract_interface() { return read_boolean() ? (Object) read_Object() : read_value(); }

    public Object read_abstract_interface(Class clz) {
        return read_boolean() ? (Object) read_Object(clz) : read_value(clz);
    }
}
