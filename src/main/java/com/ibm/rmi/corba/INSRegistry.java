/*
 * Serves requests whose object key names a published service. The key bytes become a string, which
 * is looked up first among registered services and then among the non-LocalObject local initial
 * references, and the client is sent a location forward to that object's IOR. An unknown key
 * raises OBJECT_NOT_EXIST with the request not completed. Creating or destroying references throws
 * NO_IMPLEMENT.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.iiop.ServerRequestReader;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.POA;

// Objects published under INS keys (keys without the ORB's magic): requests for them are forwarded to the object.
public class INSRegistry implements ServerSubcontract {
    private final com.ibm.rmi.iiop.ORB orb;
    private final Map services = new HashMap();
    /**
     * Stays -1 until setId assigns the subcontract id.
     */
    private int id = -1;

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Registering an existing key replaces its object.
     */
    public synchronized void registerService(String key, org.omg.CORBA.Object obj) {
        services.put(key, obj);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
    }

    // A published service, else a local initial reference of that name.
    public synchronized Object getServant(ObjectKey key) {
        // The key bytes are decoded with the platform default charset before the string lookup.
        String k = new String(key.getBytes());
        Object obj = services.get(k);
        return obj != null ? obj : orb.initialReferenceClient.served(k);
    }

    public IOR locate(ObjectKey key) {
        Object obj = getServant(key);
        if (obj == null) {
            throw new OBJECT_NOT_EXIST("No INS service " + key, 1229126679, CompletionStatus.COMPLETED_NO);
        }
        return orb.objectToIOR((org.omg.CORBA.Object) obj);
    }

    public ServerResponse dispatch(ServerRequest request) {
        // No servant is invoked here: the client gets a location forward to the object's IOR, or
        // gets OBJECT_NOT_EXIST from locate.
        return ((ServerRequestReader) request).createLocationForward(locate(request.getObjectKeyObject()));
    }

    public Object createObjref(UserKey key, Object servant, Profile profile) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void destroyObjref(Object ref) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void doPostinvoke(POA poa, ObjectKey oKey, Object servant, Object cookie, String operation) {
    }
}
