package com.ibm.CORBA.iiop;

// The TAG_CODE_SETS component: native and conversion code sets for char and wchar.
public interface CodeSetComponentInfo {
    int getCharNative();

    int getWCharNative();

    int[] getCharConversions();

    int[] getWCharConversions();

    // the component data: an encapsulation written as an octet sequence
    void write(org.omg.CORBA.portable.OutputStream out);
}
