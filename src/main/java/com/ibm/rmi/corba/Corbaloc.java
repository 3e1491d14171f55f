package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;

// corbaloc:iiop:[version@]host[:port]/key and corbaloc:rir:/name.
public class Corbaloc implements ObjectURL {
    protected final String url;

    public Corbaloc(String url) {
        this.url = url;
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
