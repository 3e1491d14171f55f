package com.ibm.CORBA.iiop;

public interface IOR {
    // the first TAG_INTERNET_IOP profile, or null
    Profile getProfile();

    Profile getProfile(int index);

    String getTypeId();

    boolean isNull();

    String stringify();

    void write(org.omg.CORBA.portable.OutputStream out);
}
