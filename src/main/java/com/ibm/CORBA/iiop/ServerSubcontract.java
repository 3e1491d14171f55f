/*
 * Server side that works on object keys: locating, servant lookup, dispatch, creating and
 * destroying references, and a post-invoke hook, all under a numbered subcontract id.
 */
package com.ibm.CORBA.iiop;

import org.omg.PortableServer.POA;

public interface ServerSubcontract {
    int getId();

    void setId(int id);

    void setOrb(ORB orb);

    IOR locate(ObjectKey objectKey);

    Object getServant(ObjectKey objectKey);

    ServerResponse dispatch(ServerRequest request);

    Object createObjref(UserKey key, Object servant, Profile profile);

    void destroyObjref(Object ref);

    void doPostinvoke(POA poa, ObjectKey oKey, Object servant, Object cookie, String operation);
}
