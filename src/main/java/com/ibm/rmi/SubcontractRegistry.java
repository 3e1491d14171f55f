/*
 * Keeps server subcontracts in a map keyed by integer id and resolves an object key to the
 * subcontract that serves it. Registration stamps the id and ORB onto the subcontract before
 * storing it, replacing any earlier entry with that id. The defaults fill ids 0 and 1 only when
 * empty, so subcontracts registered earlier survive.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.INSRegistry;
import com.ibm.rmi.corba.ResolverServerDelegate;

import java.util.HashMap;
import java.util.Map;

// Server subcontracts by id; keys without the ORB's magic go to the INS registry.
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Integer id to ServerSubcontract; access is synchronized on this registry.
     */
    private final Map servers = new HashMap();
    private INSRegistry insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void registerDefaultSubcontracts() {
        if (getServerSubcontract(0) == null) {
            registerServerSubcontract(new ServerDelegate(), 0);
        }
        if (getServerSubcontract(1) == null) {
            registerServerSubcontract(new ResolverServerDelegate(), 1);
        }
    }

    public synchronized void registerServerSubcontract(ServerSubcontract sc, int id) {
        sc.setId(id);
        sc.setOrb(orb);
        servers.put(Integer.valueOf(id), sc);
    }

    public synchronized ServerSubcontract getServerSubcontract(int id) {
        return (ServerSubcontract) servers.get(Integer.valueOf(id));
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        // Returns null until setINSRegistry has been called.
        if (key.isINSKey()) {
            return insRegistry;
        }
        return getServerSubcontract(key.getSubcontractId());
    }

    public void setINSRegistry(INSRegistry registry) {
        insRegistry = registry;
    }
}
