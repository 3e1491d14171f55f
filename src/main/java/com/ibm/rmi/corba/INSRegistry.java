package com.ibm.rmi.corba;

import java.util.HashMap;
import java.util.Map;

// Objects published under INS keys (keys without the ORB's magic).
public class INSRegistry {
    private final com.ibm.rmi.iiop.ORB orb;
    private final Map services = new HashMap();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void registerService(String key, org.omg.CORBA.Object obj) {
        services.put(key, obj);
    }
}
