/*
 * Writes and reads the state of RMI-IIOP values on CDR streams. writeValue and readValue handle
 * arrays, Externalizable classes and Serializable classes separately. For Serializable classes,
 * write and read recurse to the topmost serializable superclass first, then handle each class
 * either as plain fields through writeFields/readFields and the code/writeItem/readItem type
 * switch, or as a custom section served by the Out and In stream adapters. Descriptors are looked
 * up for the partner's version whenever the stream reports one, and failures other than CORBA
 * system exceptions become MARSHAL with the cause kept.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.HashMap;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.SendingContext.RunTime;

// RMI-IIOP value state (Java to IDL mapping): each Serializable class of the chain from the top
// down, either its fields or, with writeObject, the custom header and what writeObject writes;
// Externalizable values and arrays. Value tags, ids, chunks and indirections are the stream's.
public class ValueHandlerImpl implements ValueHandlerMultiFormat {
    // Implemented by the CDR input stream: offset is the key readValue got; the value read there
    // is registered before its state is read, so indirections inside the state resolve to it.
    public interface Registry {
        void registerValue(int offset, Object value);
    }

    public byte getMaximumStreamFormatVersion() {
        // Format 2 wraps custom optional data in a nested value; format 1 writes it inline.
        return 2;
    }

    public void writeValue(OutputStream out, Serializable v) {
        // When no format is requested, version 1 is used.
        writeValue(out, v, (byte) 1);
    }

    public void writeValue(OutputStream out, Serializable v, byte ver) {
        // Only formats 1 and 2 are accepted, and the check happens before anything is written.
        if (ver < 1 || ver > 2) {
            throw new BAD_PARAM("Unsupported stream format version " + ver, 0x4f4d0023, CompletionStatus.COMPLETED_MAYBE);
        }
        Class c = v.getClass();
        try {
            // Arrays carry no format octet, only the length and the elements.
            if (c.isArray()) {
                writeArray(out, v, c.getComponentType());
                return;
            }
            ObjectStreamClass osc = lookup(c, out);
            if (osc.isExternalizable()) {
                // Externalizable state is one format octet followed by writeExternal's output. It
                // goes through an Out of version 0, which writes no header booleans and refuses
                // defaultWriteObject.
                out.write_octet(ver);
                ((Externalizable) v).writeExternal(new Out(out, v, null, (byte) 0));
            } else {
                write(out, v, osc, ver);
            }
        } catch (SystemException e) {
            // CORBA system exceptions pass unchanged; any other exception, checked or not, is
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw marshal("Cannot write " + c.getName(), 0x4942F89A, e);
        }
    }

    public Serializable readValue(InputStream in, int offset, Class c, String id, RunTime sender) {
        try {
            if (c == null) {
                // When no class is supplied, the class named by the repository id is loaded.
                c = JDKBridge.loadClass(RepositoryId.getClassName(id), null, null);
            }
            if (c.isArray()) {
                return (Serializable) readArray(in, offset, c.getComponentType());
            }
            ObjectStreamClass osc = lookup(c, in);
            Object o = newInstance(osc);
            register(in, offset, o);
            if (osc.isExternalizable()) {
                // The format octet is consumed but not inspected; readExternal reads through an In
                // of version 0.
                in.read_octet();
                ((Externalizable) o).readExternal(new In(in, o, null, (byte) 0, false));
            } else {
                read(in, o, osc);
            }
            // readResolve may substitute another object. An enum is mapped to the local constant
            // of the same name: a received Color.RED becomes Enum.valueOf(Color.class, "RED").
            Object r = osc.readResolve(o);
            if (r instanceof Enum) {
                r = Enum.valueOf(((Enum) r).getDeclaringClass(), ((Enum) r).name());
            }
            // A substitute is registered at the same offset, so indirections read later resolve to
            // it; references already read inside the state keep the original.
            if (r != o) {
                register(in, offset, r);
            }
            return (Serializable) r;
        } catch (SystemException e) {
            throw e;
        } catch (Exception e) {
            // The message names the class, or the repository id when loading failed.
            throw marshal("Cannot read " + (c == null ? id : c.getName()), 0x4942F89B, e);
        }
    }

    public String getRMIRepositoryID(Class c) {
        return RepositoryId.createForAnyType(c);
    }

    // A value is custom (chunked) when any class of its chain has writeObject or is Externalizable.
    public boolean isCustomMarshaled(Class c) {
        // Arrays are never custom-marshaled.
        return !c.isArray() && ObjectStreamClass.lookup(c).isCustomIDL();
    }

    public RunTime getRunTimeCodeBase() {
        return null;
    }

    public Serializable writeReplace(Serializable v) {
        return ObjectStreamClass.lookup(v.getClass()).writeReplace(v);
    }

    private static ObjectStreamClass lookup(Class c, Object stream) {
        // Streams that know the partner's version get a descriptor shaped for that version.
        if (stream instanceof PartnerVersion) {
            PartnerVersion p = (PartnerVersion) stream;
            return ObjectStreamClass.lookup(c, p.getPartnerMajor(), p.getPartnerMinor());
        }
        return ObjectStreamClass.lookup(c);
    }

    private static MARSHAL marshal(String msg, int minor, Exception e) {
        // The minor code and the cause travel with the MARSHAL, and completion here is
        // COMPLETED_NO.
        return (MARSHAL) new MARSHAL(msg + ": " + e, minor, CompletionStatus.COMPLETED_NO).initCause(e);
    }

    private static void register(InputStream in, int offset, Object o) {
        if (in instanceof Registry) {
            ((Registry) in).registerValue(offset, o);
        }
    }

    // Java serialization's instance: Externalizable by its no-arg constructor, else the no-arg
    // constructor of the first non-serializable superclass; cached in the descriptor.
    private static Object newInstance(ObjectStreamClass osc) throws Exception {
        // The no-arg getSerializableFactoryData reads the cached constructor; the one-arg form
        // stores one, and its return value is used from then on.
        Constructor k = (Constructor) osc.getSerializableFactoryData();
        if (k == null) {
            Class c = osc.forClass();
            if (osc.isExternalizable()) {
                // An Externalizable class needs its own no-arg constructor, made accessible even
                // when it is not public; a missing one throws NoSuchMethodException, which
                // readValue reports as MARSHAL.
                k = c.getDeclaredConstructor();
                k.setAccessible(true);
            } else {
                k = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(c);
            }
            if (k == null) {
                throw new InvalidClassException(c.getName(), "no valid constructor");
            }
            k = (Constructor) osc.getSerializableFactoryData(k);
        }
        return k.newInstance();
    }

    private static void invoke(Method m, Object o, Object stream) throws Exception {
        try {
            // The target's own exception is rethrown instead of InvocationTargetException, so an
            // IOException from writeObject reaches writeValue and becomes MARSHAL there.
            m.invoke(o, stream);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw (Exception) t;
        }
    }

    private static void write(OutputStream out, Object v, ObjectStreamClass osc, byte ver) throws Exception {
        if (osc == null || !osc.isSerializable()) {
            return;
        }
        // Superclass state goes first: for C extends B extends A with only B and C serializable,
        // B's section precedes C's and A contributes nothing.
        write(out, v, osc.getSuperclass(), ver);
        if (osc.hasWriteObject()) {
            // A custom section starts with the format octet; Out then writes the header boolean
            // and any optional data, and end() completes the section.
            out.write_octet(ver);
            Out s = new Out(out, v, osc, ver);
            invoke(osc.writeObjectMethod, v, s);
            s.end();
        } else {
            writeFields(out, v, osc, null);
        }
    }

    private static void read(InputStream in, Object o, ObjectStreamClass osc) throws Exception {
        if (osc == null || !osc.isSerializable()) {
            return;
        }
        read(in, o, osc.getSuperclass());
        boolean w = osc.hasWriteObject();
        Method m = o instanceof Enum ? null : osc.readObjectMethod; // Enum.readObject refuses; readValue resolves
        if (w || m != null) {
            // without writeObject the sender wrote plain fields: read them as default data
            byte ver = w ? in.read_octet() : 1;
            // When the sender had writeObject, the header boolean tells whether default data
            // follows; the order matches Out: format octet first, then the boolean.
            In s = new In(in, o, osc, ver, w ? in.read_boolean() : true);
            if (m != null) {
                invoke(m, o, s);
            }
            // end() reads any default data readObject left unread and, in format 2, steps over the
            // nested optional value.
            s.end();
        } else {
            readFields(in, o, osc, null);
        }
    }

    // Fields from the object, or from putFields' map when m is not null.
    static void writeFields(OutputStream out, Object o, ObjectStreamClass osc, HashMap m) {
        // Fields are written in the descriptor's array order, which readFields assumes on the
        // other side.
        ObjectStreamField[] fs = osc.getFieldsNoCopy();
        try {
            for (int i = 0; i < fs.length; i++) {
                ObjectStreamField f = fs[i];
                // A field with no local Field, or a name missing from the putFields map, yields
                // null, which writeItem sends as zero for a primitive and as a null reference
                // otherwise.
                Object v = m != null ? m.get(f.getName()) : f.getField() == null ? null : f.getField().get(o);
                writeItem(out, code(f.getType(), out), f.getType(), v);
            }
        } catch (IllegalAccessException e) {
            throw marshal(osc.getName(), 0x4942F89A, e);
        }
    }

    // Fields into the object, or into readFields' map when m is not null.
    static void readFields(InputStream in, Object o, ObjectStreamClass osc, HashMap m) {
        ObjectStreamField[] fs = osc.getFieldsNoCopy();
        try {
            for (int i = 0; i < fs.length; i++) {
                ObjectStreamField f = fs[i];
                // Every field is read even when it has no local Field, which keeps the stream
                // position right; the value is then discarded.
                Object v = readItem(in, code(f.getType(), in), f.getType());
                if (m != null) {
                    m.put(f.getName(), v);
                } else if (f.getField() != null) {
                    f.getField().set(o, v);
                }
            }
        } catch (IllegalAccessException e) {
            throw marshal(osc.getName(), 0x4942F89B, e);
        }
    }

    private static void writeArray(OutputStream out, Object a, Class t) {
        int n = Array.getLength(a);
        // The length goes first as a CDR long; a byte[] is then written in bulk as octets.
        out.write_long(n);
        if (a instanceof byte[]) {
            out.write_octet_array((byte[]) a, 0, n);
            return;
        }
        // The type code is resolved once from the component type and used for every element.
        char k = code(t, out);
        for (int i = 0; i < n; i++) {
            writeItem(out, k, t, Array.get(a, i));
        }
    }

    private static Object readArray(InputStream in, int offset, Class t) {
        int n = in.read_long();
        Object a = Array.newInstance(t, n);
        // The array is registered before its elements, so an element that refers back to the array
        // resolves to it.
        register(in, offset, a);
        if (a instanceof byte[]) {
            in.read_octet_array((byte[]) a, 0, n);
            return a;
        }
        char k = code(t, in);
        for (int i = 0; i < n; i++) {
            Array.set(a, i, readItem(in, k, t));
        }
        return a;
    }

    // JVM code of a primitive; R remote, T abstract interface, A any, V value (per partner version).
    private static char code(Class t, Object stream) {
        if (t.isPrimitive()) {
            return ObjectStreamClass.getSignature(t).charAt(0);
        }
        // CORBA objects and Remote interfaces are sent as object references before any descriptor
        // is consulted.
        if (org.omg.CORBA.Object.class.isAssignableFrom(t) || t.isInterface() && Remote.class.isAssignableFrom(t)) {
            return 'R';
        }
        ObjectStreamClass osc = lookup(t, stream);
        // The abstract-interface test comes before the any test, and both come before the plain
        // value fallback.
        return osc.isAbstractInterface(stream instanceof PartnerVersion ? (PartnerVersion) stream : null) ? 'T' : osc.isAny() ? 'A' : 'V';
    }

    static void checkSerializable(Object v) {
        // null passes; any other object must be Serializable, Remote or a CORBA Object.
        if (v != null && !(v instanceof Serializable || v instanceof Remote || v instanceof org.omg.CORBA.Object)) {
            Utility.throwNotSerializableForCorba(v.getClass().getName());
        }
    }

    private static void writeItem(OutputStream out, char k, Class t, Object v) {
        if (v == null && t.isPrimitive()) {
            // Array.get on a fresh one-element array gives the boxed default, e.g. Integer 0 or
            // Boolean false.
            v = Array.get(Array.newInstance(t, 1), 0); // an unbound or unput field: zero
        }
        // Java types map to CDR boolean, octet, wchar, short, long (for int), longlong (for long),
        // float and double. A value of the wrong wrapper type fails its cast with
        // ClassCastException.
        switch (k) {
        case 'Z': out.write_boolean((Boolean) v); break;
        case 'B': out.write_octet((Byte) v); break;
        case 'C': out.write_wchar((Character) v); break;
        case 'S': out.write_short((Short) v); break;
        case 'I': out.write_long((Integer) v); break;
        case 'J': out.write_longlong((Long) v); break;
        case 'F': out.write_float((Float) v); break;
        case 'D': out.write_double((Double) v); break;
        case 'R': Util.writeRemoteObject(out, v); break;
        case 'A': Util.writeAny(out, v); break;
        case 'T': checkSerializable(v); Util.writeAbstractObject(out, v); break;
        default:
            // Everything else is written as a value, with the declared type as the hint.
            checkSerializable(v);
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v, t);
        }
    }

    private static Object readItem(InputStream in, char k, Class t) {
        // Must mirror writeItem's switch case for case; primitives come back boxed.
        switch (k) {
        case 'Z': return in.read_boolean();
        case 'B': return in.read_octet();
        case 'C': return in.read_wchar();
        case 'S': return in.read_short();
        case 'I': return in.read_long();
        case 'J': return in.read_longlong();
        case 'F': return in.read_float();
        case 'D': return in.read_double();
        // Remote references are read as the declared type t.
        case 'R': return in.read_Object(t);
        case 'A': return Util.readAny(in);
        case 'T': return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface(t);
        default: return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(t);
        }
    }

    // The ObjectOutputStream that writeObject (ver 1/2) and writeExternal (ver 0) see.
    static final class Out extends ObjectOutputStream {
        private final OutputStream out;
        private final Object obj;
        private final ObjectStreamClass osc;
        private final byte ver;
        private int state; // 0 nothing written, 1 default data written, 2 optional data
        private Put put;

        /**
         * The implicit ObjectOutputStream() constructor puts the base class in override mode, so
         * writeObject calls land in writeObjectOverride.
         */
        Out(OutputStream out, Object obj, ObjectStreamClass osc, byte ver) throws IOException {
            this.out = out;
            this.obj = obj;
            this.osc = osc;
            this.ver = ver;
        }

        // Optional data follows the header boolean; in format 2 it is a nested custom value.
        private void data() {
            // Externalizable output (version 0) is written raw, and an optional-data section that
            // is already open needs no new header.
            if (ver == 0 || state == 2) {
                return;
            }
            // Optional data written before any default data implies a false header boolean.
            if (state == 0) {
                out.write_boolean(false);
            }
            // Format 2 opens a nested value whose id prefixes the class's id: substring(4) drops
            // "RMI:", so RMI:p.C:h:s becomes RMI:org.omg.custom.p.C:h:s.
            if (ver == 2) {
                ((ValueOutputStream) out).start_value("RMI:org.omg.custom." + RepositoryId.createForAnyType(osc.forClass()).substring(4));
            }
            state = 2;
        }

        /**
         * For a writeObject that calls defaultWriteObject and then writeInt(5) in format 2, the
         * stream holds true, the fields, the nested value start and 5, and this method then writes
         * the nested value end.
         */
        void end() {
            // A writeObject that wrote nothing still owes the header boolean.
            if (state == 0) {
                out.write_boolean(false);
            }
            if (ver == 2) {
                if (state == 2) {
                    ((ValueOutputStream) out).end_value();
                } else {
                    out.write_long(0); // no optional data: null value
                }
            }
        }

        private void defaults() throws NotActiveException {
            // Default data may be written once, as the first thing written, and never in
            // Externalizable output.
            if (ver == 0 || state != 0) {
                throw new NotActiveException("default data only first in writeObject");
            }
            out.write_boolean(true);
            state = 1;
        }

        public void defaultWriteObject() throws IOException {
            defaults();
            ValueHandlerImpl.writeFields(out, obj, osc, null);
        }

        public PutField putFields() {
            // There is one Put per section; repeated putFields calls return the same map.
            if (put == null) {
                put = new Put();
            }
            return put;
        }

        public void writeFields() throws IOException {
            defaults();
            // writeFields without putFields sends every field as zero or null.
            ValueHandlerImpl.writeFields(out, obj, osc, put == null ? new HashMap() : put.m);
        }

        protected void writeObjectOverride(Object o) {
            // Objects are written as abstract interfaces, so both remote references and values can
            // be sent.
            data();
            checkSerializable(o);
            Util.writeAbstractObject(out, o);
        }

        public void writeUnshared(Object o) {
            // Unshared writes are treated the same as shared ones.
            writeObjectOverride(o);
        }

        public void write(int b) {
            data();
            // Only the low 8 bits of b are written.
            out.write_octet((byte) b);
        }

        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) {
            data();
            out.write_octet_array(b, off, len);
        }

        public void writeBoolean(boolean v) {
            data();
            out.write_boolean(v);
        }

        public void writeByte(int v) {
            write(v);
        }

        public void writeShort(int v) {
            data();
            out.write_short((short) v);
        }

        public void writeChar(int v) {
            data();
            out.write_wchar((char) v);
        }

        public void writeInt(int v) {
            data();
            out.write_long(v);
        }

        public void writeLong(long v) {
            data();
            out.write_longlong(v);
        }

        public void writeFloat(float v) {
            data();
            out.write_float(v);
        }

        public void writeDouble(double v) {
            data();
            out.write_double(v);
        }

        public void writeBytes(String s) {
            // Each char is cut to its low byte, as DataOutput.writeBytes specifies: U+0141 is
            // written as 0x41.
            for (int i = 0; i < s.length(); i++) {
                write(s.charAt(i));
            }
        }

        public void writeChars(String s) {
            data();
            out.write_wchar_array(s.toCharArray(), 0, s.length());
        }

        /**
         * Strings are sent as a CDR wstring, not as modified UTF-8.
         */
        public void writeUTF(String s) {
            data();
            out.write_wstring(s);
        }

        /**
         * flush, close and reset do nothing; the CDR stream stays with the caller.
         */
        public void flush() {
        }

        public void close() {
        }

        public void reset() {
        }
    }

    static final class Put extends ObjectOutputStream.PutField {
        /**
         * Maps field names to boxed values. writeFields looks values up by the descriptor's field
         * names, so names that are not in the descriptor are ignored.
         */
        final HashMap m = new HashMap();

        public void put(String n, boolean v) { m.put(n, v); }
        public void put(String n, byte v) { m.put(n, v); }
        public void put(String n, char v) { m.put(n, v); }
        public void put(String n, short v) { m.put(n, v); }
        public void put(String n, int v) { m.put(n, v); }
        public void put(String n, long v) { m.put(n, v); }
        public void put(String n, float v) { m.put(n, v); }
        public void put(String n, double v) { m.put(n, v); }
        public void put(String n, Object v) { m.put(n, v); }

        @Deprecated
        public void write(ObjectOutput o) {
            throw new UnsupportedOperationException();
        }
    }

    // The ObjectInputStream that readObject (ver 1/2) and readExternal (ver 0) see.
    static final class In extends ObjectInputStream {
        private final InputStream in;
        private final Object obj;
        private final ObjectStreamClass osc;
        private final byte ver;
        private final boolean defaults; // the sender wrote default data
        private int state; // 0 default data pending, 1 default data read, 2 optional data

        /**
         * The protected ObjectInputStream() constructor puts the base class in override mode, so
         * readObject calls go to readObjectOverride.
         */
        In(InputStream in, Object obj, ObjectStreamClass osc, byte ver, boolean defaults) throws IOException {
            this.in = in;
            this.obj = obj;
            this.osc = osc;
            this.ver = ver;
            this.defaults = defaults;
        }

        private void data() {
            // Version 0, and an optional section that is already open, read straight through.
            if (ver == 0 || state == 2) {
                return;
            }
            // Optional data comes after any default data, so unread default data is consumed
            // first.
            if (state == 0) {
                readDefaults();
            }
            if (ver == 2) {
                ((ValueInputStream) in).start_value();
            }
            state = 2;
        }

        // Default data the sender wrote and readObject skipped is read before optional data.
        private void readDefaults() {
            // When the sender wrote no default data there is nothing to read, and the fields keep
            // what the new instance holds.
            if (defaults) {
                ValueHandlerImpl.readFields(in, obj, osc, null);
            }
        }

        void end() {
            if (state == 0) {
                readDefaults();
            }
            // In format 2 the nested optional value is entered and then left even when readObject
            // read none of it, so the stream ends up after it.
            if (ver == 2) {
                if (state != 2) {
                    ((ValueInputStream) in).start_value();
                }
                ((ValueInputStream) in).end_value();
            }
        }

        private boolean defaults() throws NotActiveException {
            // Allowed once, as the first read, and never for Externalizable input; the result says
            // whether there is default data to read.
            if (ver == 0 || state != 0) {
                throw new NotActiveException("default data only first in readObject");
            }
            state = 1;
            return defaults;
        }

        public void defaultReadObject() throws IOException {
            defaults();
            readDefaults();
        }

        public GetField readFields() throws IOException {
            // When the sender wrote no default data the map stays empty, so each get returns the
            // caller's default and defaulted reports true.
            Get g = new Get(osc);
            if (defaults()) {
                // A null target plus a map collects the values by field name instead of setting
                // fields.
                ValueHandlerImpl.readFields(in, null, osc, g.m);
            }
            return g;
        }

        protected Object readObjectOverride() {
            data();
            // Objects are read as abstract interfaces, mirroring Out.writeObjectOverride.
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        }

        public Object readUnshared() {
            return readObjectOverride();
        }

        public int read() {
            data();
            return in.read_octet() & 0xff;
        }

        public int read(byte[] b, int off, int len) {
            // Reads exactly len bytes and never signals end of data with -1.
            readFully(b, off, len);
            return len;
        }

        public void readFully(byte[] b) {
            readFully(b, 0, b.length);
        }

        public void readFully(byte[] b, int off, int len) {
            data();
            in.read_octet_array(b, off, len);
        }

        public int skipBytes(int n) {
            // Skipping reads n bytes and discards them.
            readFully(new byte[n]);
            return n;
        }

        public boolean readBoolean() {
            data();
            return in.read_boolean();
        }

        public byte readByte() {
            return (byte) read();
        }

        public int readUnsignedByte() {
            return read();
        }

        public short readShort() {
            data();
            return in.read_short();
        }

        public int readUnsignedShort() {
            // For example, a short of -1 reads as 65535.
            return readShort() & 0xffff;
        }

        public char readChar() {
            data();
            return in.read_wchar();
        }

        public int readInt() {
            data();
            return in.read_long();
        }

        public long readLong() {
            data();
            return in.read_longlong();
        }

        public float readFloat() {
            data();
            return in.read_float();
        }

        public double readDouble() {
            data();
            return in.read_double();
        }

        public String readUTF() {
            data();
            return in.read_wstring();
        }

        public int available() {
            // Returns 0 in every case; the stream does not report buffered bytes.
            return 0;
        }

        public void close() {
        }
    }

    static final class Get extends ObjectInputStream.GetField {
        final HashMap m = new HashMap();
        private final ObjectStreamClass osc;

        Get(ObjectStreamClass osc) {
            this.osc = osc;
        }

        public java.io.ObjectStreamClass getObjectStreamClass() {
            // Gives java.io's descriptor for the local class, not a descriptor of what the sender
            // sent.
            return java.io.ObjectStreamClass.lookupAny(osc.forClass());
        }

        public boolean defaulted(String n) {
            // A field counts as defaulted when the sender sent no value for it.
            return !m.containsKey(n);
        }

        public Object get(String n, Object d) {
            // In the typed overloads the default's type decides the cast: get("n", 0L) on a field
            // read as an Integer throws ClassCastException.
            return m.containsKey(n) ? m.get(n) : d;
        }

        public boolean get(String n, boolean d) { return (Boolean) get(n, (Object) d); }
        public byte get(String n, byte d) { return (Byte) get(n, (Object) d); }
        public char get(String n, char d) { return (Character) get(n, (Object) d); }
        public short get(String n, short d) { return (Short) get(n, (Object) d); }
        public int get(String n, int d) { return (Integer) get(n, (Object) d); }
        public long get(String n, long d) { return (Long) get(n, (Object) d); }
        public float get(String n, float d) { return (Float) get(n, (Object) d); }
        public double get(String n, double d) { return (Double) get(n, (Object) d); }
    }
}
