/*
 * Holds the native char and wchar code sets and the code sets each can be converted to, as carried
 * in a code set tagged component. One constructor derives the conversion lists from the natives;
 * the other decodes an encapsulation. write produces the same layout: char native, its conversion
 * count and list, then wchar native, its count and list.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo {
    private final int charNative, wcharNative;
    private final int[] charConv, wcharConv;

    // The streams convert between both char sets and both wchar sets, so each lists the other.
    public CodeSetComponentInfo(int charNative, int wcharNative) {
        this.charNative = charNative;
        this.wcharNative = wcharNative;
        // Example: a UTF_8 native gives the conversion list [ISO_8859_1]; any other native gives
        // [UTF_8].
        charConv = new int[] {charNative == CodeSetMapping.UTF_8 ? CodeSetMapping.ISO_8859_1 : CodeSetMapping.UTF_8};
        // Likewise, a UTF_16 native lists UCS_2 and any other native lists UTF_16.
        wcharConv = new int[] {wcharNative == CodeSetMapping.UTF_16 ? CodeSetMapping.UCS_2 : CodeSetMapping.UTF_16};
    }

    // Reads the component data (octet sequence) that write() produces.
    public CodeSetComponentInfo(InputStream in) {
        // openEncapsulation handles the byte order flag that write puts first. The fields must
        // then be read in the order write emits them.
        CDRReader r = CDRReader.openEncapsulation(in);
        charNative = r.read_ulong();
        charConv = readList(r);
        wcharNative = r.read_ulong();
        wcharConv = readList(r);
    }

    private static int[] readList(CDRReader r) {
        // Each list is a ulong count followed by that many ulongs, matching write.
        int[] l = new int[r.readCount(4)];
        r.read_ulong_array(l, 0, l.length);
        return l;
    }

    public int getCharNative() { return charNative; }

    public int getWCharNative() { return wcharNative; }

    public int[] getCharConversions() { return charConv; }

    public int[] getWCharConversions() { return wcharConv; }

    public void write(OutputStream out) {
        CDRWriter w = new CDRWriter(null, 64);
        // The endian flag must come first so the reader can choose the byte order before any
        // ulong.
        w.putEndian();
        w.write_ulong(charNative);
        w.write_ulong(charConv.length);
        w.write_ulong_array(charConv, 0, charConv.length);
        w.write_ulong(wcharNative);
        w.write_ulong(wcharConv.length);
        w.write_ulong_array(wcharConv, 0, wcharConv.length);
        // The finished encapsulation is written as an octet sequence into out.
        CDRWriter.writeEncapsulation(out, w);
    }

    public String toString() {
        return "CodeSets[char " + Integer.toHexString(charNative) + ", wchar " + Integer.toHexString(wcharNative) + "]";
    }
}
