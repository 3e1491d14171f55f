/*
 * Hands initializers the ORB's arguments, id, a codec factory, initial references and
 * policy-factory registration, and appends the interceptors they add to the InterceptorManager's
 * lists and slot counter. One instance serves both pre_init and post_init. An ORB-level
 * InvalidName is rethrown as the PortableInterceptor InvalidName carrying the same id.
 */
package com.ibm.rmi.pi;

import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

// What ORB initializers see during pre_init and post_init.
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    private final com.ibm.rmi.corba.ORB orb;
    private final InterceptorManager im;

    ORBInitInfoImpl(com.ibm.rmi.corba.ORB orb, InterceptorManager im) {
        this.orb = orb;
        this.im = im;
    }

    public String[] arguments() { return ((com.ibm.CORBA.iiop.ORB) orb).getArguments(); }

    public String orb_id() { return ((com.ibm.CORBA.iiop.ORB) orb).getORBId(); }

    /**
     * A new factory is built on each call.
     */
    public CodecFactory codec_factory() { return new CodecFactoryImpl(orb); }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        try {
            ((com.ibm.CORBA.iiop.ORB) orb).register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    /**
     * Rejects an interceptor whose name is already in the same list; a name of length zero stops
     * the loop at once, so such interceptors are always added. Example: adding two interceptors
     * named "log" to the client list raises DuplicateName("log") on the second, while the same
     * name on the server list is accepted.
     */
    private static void add(List l, Interceptor i) throws DuplicateName {
        String n = i.name();
        for (int j = 0; j < l.size() && n.length() > 0; j++) {
            if (n.equals(((Interceptor) l.get(j)).name())) throw new DuplicateName(n);
        }
        l.add(i);
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName { add(im.client, i); }

    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName { add(im.server, i); }

    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName { add(im.ior, i); }

    /**
     * Post-increment hands out 0, 1, 2 and so on, leaving the counter equal to the number of
     * slots.
     */
    public int allocate_slot_id() { return im.slots++; }

    public void register_policy_factory(int type, PolicyFactory f) { orb.register_policy_factory(type, f); }
}
