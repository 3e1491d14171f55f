/*
 * Checks the CDR encoding at byte level: primitive alignment, byte order, encapsulations, char and
 * wchar code sets under GIOP 1.1 and 1.2, IOR parsing, and object key layout. in wraps a hex
 * string in a CDRInputStream with the given byte order, and hex renders the bytes a writer has
 * produced.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.corba.UserKeyImpl;
import java.util.HexFormat;
import org.junit.Test;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORB;

public class CDRTest {
    static CDRReader in(ORB orb, String h, boolean little) {
        byte[] b = HexFormat.of().parseHex(h);
        return new CDRInputStream(orb, b, b.length, little);
    }

    static String hex(CDRWriter out) { return UserKeyImpl.hex(out.toByteArray()); }

    @Test
    public void alignmentByteOrderEncapsulationsCodeSets() {
        // iso keeps the default char settings; utf selects UTF-8 for char and UTF-16 for wchar.
        ORB iso = IIOPTest.init(), utf = IIOPTest.init("com.ibm.CORBA.ORBCharEncoding", "UTF8",
            "com.ibm.CORBA.ORBWCharDefault", "UTF16");
        CDRWriter out = (CDRWriter) iso.create_output_stream();
        out.write_octet((byte) 1);
        out.write_short((short) 2);
        out.write_long(4);
        out.write_longlong(6);
        out.write_double(1.5);
        out.write_string("ab");
        // Each primitive is padded to a multiple of its size: the short goes at offset 2, the long
        // at 4, the longlong at 8 and the double at 16, then the string length 3 (counting the
        // terminating NUL) at 24.
        assertEquals("0100000200000004" + "00000000000000063ff800000000000000000003616200", hex(out));
        // an encapsulation aligns from its own start (offset 4 here)
        out = (CDRWriter) iso.create_output_stream();
        out.beginEncapsulation();
        out.write_longlong(0x0102030405060708L);
        out.endEncapsulation();
        out.write_long(7);
        String e = "00000000000000000102030405060708";
        // The length 16 covers the byte order octet, seven pad bytes and the longlong; the
        // following long lands at offset 20 without padding.
        assertEquals("00000010" + e + "00000007", hex(out));
        // little-endian stream, big-endian encapsulation
        CDRReader r = in(iso, "10000000" + e + "02010000" + "0500000000000000", true);
        // The encapsulation's own first octet sets its byte order, so values inside it are
        // big-endian. endEncapsulation restores little-endian for the short, and the longlong
        // after it is padded to offset 24.
        r.beginEncapsulation();
        assertEquals(0x0102030405060708L, r.read_longlong());
        r.endEncapsulation();
        assertEquals(0x0102, r.read_short());
        assertEquals(5, r.read_longlong());
        // char sets
        out = (CDRWriter) iso.create_output_stream();
        out.write_string("\u00e9");
        // With the default char set é takes one byte; under UTF-8 it takes two, giving a length of
        // 3 with the NUL.
        assertEquals("00000002e900", hex(out));
        out = (CDRWriter) utf.create_output_stream();
        out.write_string("\u00e9");
        out.write_wchar('\u20ac');
        out.write_wstring("\u20ac");
        // Under GIOP 1.2 a wchar carries a one-octet length before its UTF-16 bytes, and a
        // wstring's length counts bytes with no terminator; the two zero bytes are padding before
        // that length.
        assertEquals("00000003c3a900" + "0220ac" + "0000" + "0000000220ac", hex(out));
        assertEquals("\u00e9", out.create_input_stream().read_string());
        // A char must fit in one octet of the char code set, so é fails under UTF-8.
        assertThrows(DATA_CONVERSION.class, () -> utf.create_output_stream().write_char('\u00e9'));
        out = (CDRWriter) utf.create_output_stream();
        out.setGIOPMinor(1);
        out.write_wstring("\u20ac");
        out.write_wchar('\u20ac');
        // Under GIOP 1.1 a wstring's length counts characters, including a terminating zero wchar,
        // and a wchar has no length prefix.
        assertEquals("0000000220ac0000" + "20ac", hex(out));
        // wstring with a little-endian byte order mark
        assertEquals("\u20ac", in(utf, "00000004fffeac20", false).read_wstring());
        // a foreign IOR: little-endian profile, code sets UTF-8/UTF-16, then component 5
        String s = "IOR:00000000000000027800000000000001000000000000003d" + "01010200020000006800e8fd010000006b000000"
            + "020000000100000014000000" + "0100000001000105000000000901010000000000" + "050000000100000007";
        com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.parse(iso, s);
        assertEquals(s, ior.stringify());
        // The parsed IOR must stringify back to the same text, with its code set component read
        // from the profile.
        assertEquals("CodeSets[char 5010001, wchar 10109]", "" + ior.getProfile().getCodeSetComponentInfo());
        iso.destroy();
        utf.destroy();
    }

    @Test
    public void objectKeys() {
        ObjectKey k = new ObjectKey(ObjectKey.MAGIC, 3, 77, new UserKeyImpl(new byte[] {1, 2}), new byte[] {9});
        // Fields are written big-endian: magic, scid, server id, then the user key and the
        // persistent key, each prefixed by its length.
        assertEquals("4c4d4249" + "00000003" + "0000004d" + "000000020102" + "0000000109", UserKeyImpl.hex(k.getBytes()));
        assertEquals("ObjectKey[scid 3, server 77, user 0102]", new ObjectKey(k.getBytes()).toString());
        assertEquals(9, new ObjectKey(k.getBytes()).getPersistentKey()[0]);
        k = new ObjectKey("NS".getBytes());
        // Plain bytes such as "NS" are taken as an INS key, and those bytes become its user key.
        assertTrue(k.isINSKey());
        assertEquals("4e53", k.getUserKeyObject().toString());
    }
}
