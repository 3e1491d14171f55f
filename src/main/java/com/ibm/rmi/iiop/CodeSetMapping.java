/*
 * Converts between numeric code set ids and Java encoding names in both directions; an
 * unrecognised name maps to 0 and an unrecognised id maps to null.
 */
package com.ibm.rmi.iiop;

// OSF code set ids <-> Java encoding names.
public class CodeSetMapping {
    public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UCS_2 = 0x00010100, UTF_16 = 0x00010109;

    public static int mapFromJavaEncoding(String enc) {
        // Case, hyphens and underscores are ignored, so "utf-8" becomes "UTF8" and maps to UTF_8;
        // a null name becomes the empty string and maps to 0.
        String e = enc == null ? "" : enc.toUpperCase().replace("-", "").replace("_", "");
        if (e.equals("ISO88591")) return ISO_8859_1;
        if (e.equals("UTF8")) return UTF_8;
        if (e.equals("UTF16") || e.equals("UTF16BE")) return UTF_16;
        if (e.equals("UCS2")) return UCS_2;
        return 0;
    }

    public static String mapToJavaEncoding(int codeSet) {
        switch (codeSet) {
        case ISO_8859_1: return "ISO8859_1";
        case UTF_8: return "UTF8";
        case UTF_16: return "UTF16";
        case UCS_2: return "UCS2";
        default: return null;
        }
    }
}
