package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final org.omg.CORBA.ORB orb;

    public CodecFactoryImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        throw new UnknownEncoding();
    }
}
