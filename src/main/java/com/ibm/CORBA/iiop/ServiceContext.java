package com.ibm.CORBA.iiop;

public interface ServiceContext {
    int getId();

    byte[] getData();

    // ulong id, then the data as an octet sequence
    void write(org.omg.CORBA.portable.OutputStream out);
}
