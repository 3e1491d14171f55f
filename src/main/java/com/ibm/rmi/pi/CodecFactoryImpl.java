/*
 * Supplies IOP Codecs backed by the ORB's CDR streams. create_codec accepts only encoding format
 * 0, major version 1 and minor 0 to 2. The resulting codec encodes an Any, with or without its
 * TypeCode, behind an endian marker, and decodes the same layout using the same minor. decode
 * reports any mismatch as FormatMismatch, while decode_value lets TypeMismatch through.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final org.omg.CORBA.ORB orb;

    public CodecFactoryImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        if (enc.format != 0 || enc.major_version != 1 || enc.minor_version < 0 || enc.minor_version > 2) throw new UnknownEncoding();
        return new CDRCodec(orb, enc.minor_version);
    }

    static class CDRCodec extends LocalObject implements Codec {
        private final org.omg.CORBA.ORB orb;
        private final int minor;

        CDRCodec(org.omg.CORBA.ORB orb, int minor) {
            this.orb = orb;
            this.minor = minor;
        }

        // GIOP 1.0 has no type from tk_wchar on.
        private byte[] write(Any a, boolean withType) throws InvalidTypeForEncoding {
            if (minor == 0 && a.type().kind().value() >= org.omg.CORBA.TCKind._tk_wchar) throw new InvalidTypeForEncoding();
            CDRWriter w = new CDRWriter(orb);
            w.setGIOPMinor(minor);
            // The endian marker goes first so that read can consume it before the data.
            w.putEndian();
            if (withType) w.write_any(a);
            else a.write_value(w);
            // The bytes are copied out before the buffer is released.
            byte[] b = w.toByteArray();
            w.releaseBuffer();
            return b;
        }

        // The Any in b, of type tc or with its TypeCode first, and nothing else.
        private Any read(byte[] b, TypeCode tc) throws TypeMismatch {
            CDRReader r = new CDRReader(orb, b, 0, b.length, false);
            r.setGIOPMinor(minor);
            Any a = orb.create_any();
            try {
                r.consumeEndian();
                // With no TypeCode given, the TypeCode is read from the data first, where encode
                // wrote it.
                a.read_value(r, tc != null ? tc : r.read_TypeCode());
            } catch (SystemException e) {
                // Any system error while reading, such as truncated data, becomes TypeMismatch.
                throw new TypeMismatch();
            }
            // Bytes left over after the value mean the data did not match the type.
            if (r.available() > 0) throw new TypeMismatch();
            return a;
        }

        public byte[] encode(Any a) throws InvalidTypeForEncoding { return write(a, true); }

        public byte[] encode_value(Any a) throws InvalidTypeForEncoding { return write(a, false); }

        public Any decode(byte[] b) throws FormatMismatch {
            try {
                return read(b, null);
            } catch (TypeMismatch e) {
                throw new FormatMismatch();
            }
        }

        public Any decode_value(byte[] b, TypeCode tc) throws FormatMismatch, TypeMismatch { return read(b, tc); }
    }
}
