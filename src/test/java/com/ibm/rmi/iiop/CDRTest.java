package com.ibm.rmi.iiop;

import static com.ibm.rmi.corba.UserKeyImpl.hex;
import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.UserKeyImpl;
import org.junit.Test;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;

public class CDRTest {
    static byte[] bytes(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void alignmentByteOrderAndEncapsulations() {
        ORB orb = IIOPTest.init();
        CDRWriter out = (CDRWriter) orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_short((short) 2);
        out.write_octet((byte) 3);
        out.write_long(4);
        out.write_boolean(true);
        out.write_longlong(6);
        out.write_char('a');
        out.write_double(1.5);
        out.write_string("ab");
        assertEquals("0100000203000000" + "00000004" + "01000000" + "0000000000000006" + "6100000000000000"
                + "3ff8000000000000" + "00000003616200",
                hex(out.toByteArray()));
        InputStream in = out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(2, in.read_short());
        assertEquals(3, in.read_octet());
        assertEquals(4, in.read_long());
        assertTrue(in.read_boolean());
        assertEquals(6, in.read_longlong());
        assertEquals('a', in.read_char());
        assertEquals(1.5, in.read_double(), 0);
        assertEquals("ab", in.read_string());
        // an encapsulation aligns from its own start (offset 4 here)
        out = (CDRWriter) orb.create_output_stream();
        out.beginEncapsulation();
        out.write_longlong(0x0102030405060708L);
        out.endEncapsulation();
        out.write_long(7);
        assertEquals("00000010" + "00000000000000000102030405060708" + "00000007", hex(out.toByteArray()));
        // little-endian stream holding a big-endian encapsulation
        byte[] b = bytes("10000000" + "00000000000000000102030405060708" + "02010000" + "0500000000000000");
        CDRReader r = new CDRInputStream(orb, b, b.length, true);
        r.beginEncapsulation();
        assertEquals(0x0102030405060708L, r.read_longlong());
        r.endEncapsulation();
        assertEquals(0x0102, r.read_short());
        assertEquals(5, r.read_longlong());
        orb.destroy();
    }

    @Test
    public void codeSets() {
        ORB iso = IIOPTest.init(), utf = IIOPTest.init("com.ibm.CORBA.ORBCharEncoding", "UTF8", "com.ibm.CORBA.ORBWCharDefault", "UTF16");
        CDRWriter out = (CDRWriter) iso.create_output_stream();
        out.write_char('\u00e9');
        out.write_string("\u00e9");
        assertEquals("e9000000" + "00000002e900", hex(out.toByteArray()));
        assertEquals("\u00e9", skip(out.create_input_stream()).read_string());
        out = (CDRWriter) utf.create_output_stream();
        out.write_string("\u00e9");
        out.write_wchar('\u20ac');
        out.write_wstring("\u20ac");
        assertEquals("00000003c3a900" + "0220ac" + "0000" + "0000000220ac", hex(out.toByteArray()));
        InputStream in = out.create_input_stream();
        assertEquals("\u00e9", in.read_string());
        assertEquals('\u20ac', in.read_wchar());
        assertEquals("\u20ac", in.read_wstring());
        try {
            out.write_char('\u00e9');
            fail();
        } catch (DATA_CONVERSION e) {
        }
        out = (CDRWriter) utf.create_output_stream();
        out.setGIOPMinor(1);
        out.write_octet((byte) 0);
        out.write_wchar('\u20ac');
        out.write_wstring("\u20ac");
        assertEquals("000020ac" + "0000000220ac0000", hex(out.toByteArray()));
        in = out.create_input_stream();
        in.read_octet();
        assertEquals('\u20ac', in.read_wchar());
        assertEquals("\u20ac", in.read_wstring());
        // GIOP 1.2 wstring with a little-endian byte order mark
        byte[] b = bytes("00000004fffeac20");
        assertEquals("\u20ac", new CDRInputStream(utf, b, b.length).read_wstring());
        // the IOR's code-set component survives stringify and parse
        IIOPTest.Calc c = new IIOPTest.Calc();
        utf.connect(c);
        String s = utf.object_to_string(c);
        com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.parse(iso, s);
        assertEquals(CodeSetMapping.UTF_8, ior.getProfile().getCodeSetComponentInfo().getCharNative());
        assertEquals(CodeSetMapping.UTF_16, ior.getProfile().getCodeSetComponentInfo().getWCharNative());
        assertEquals(s, ior.stringify());
        iso.destroy();
        utf.destroy();
    }

    static InputStream skip(InputStream in) {
        in.read_char();
        return in;
    }

    @Test
    public void objectKeys() {
        ObjectKey k = new ObjectKey(ObjectKey.MAGIC, 3, 77, new UserKeyImpl(new byte[] {1, 2}), new byte[] {9});
        assertEquals("4c4d4249" + "00000003" + "0000004d" + "000000020102" + "0000000109", hex(k.getBytes()));
        ObjectKey r = new ObjectKey(k.getBytes());
        assertFalse(r.isINSKey());
        assertEquals(3, r.getSubcontractId());
        assertEquals(77, r.getServerId());
        assertEquals(new UserKeyImpl(new byte[] {1, 2}), r.getUserKeyObject());
        assertArrayEquals(new byte[] {9}, r.getPersistentKey());
        assertEquals(k, r);
        ObjectKey ins = new ObjectKey("NameService".getBytes());
        assertTrue(ins.isINSKey());
        assertEquals("NameService", new String(ins.getUserKeyObject().getBytes()));
        // the magic but bad lengths: an INS key too
        assertTrue(new ObjectKey(bytes("4c4d424900000003")).isINSKey());
    }
}
