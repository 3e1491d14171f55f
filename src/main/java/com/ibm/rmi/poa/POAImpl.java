package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

public class POAImpl extends LocalObject {
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        return new POAImpl();
    }

    public void initializeTemplateProfile() {
    }
}
