/*
 * Runs ORB initializers in two phases and collects the client, server and IOR interceptors and the
 * slot count that they register through one shared ORBInitInfoImpl. runPreInit must come first,
 * because it creates the info object that runPostInit reuses. initComplete then freezes the client
 * and server lists into arrays and hands the slot count to the current. The have*Interceptors
 * tests read those arrays, so they report false until initComplete runs. The manager also runs IOR
 * interceptors on profiles, parks client request infos by request, and destroys every registered
 * interceptor on shutdown.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.JDKBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.Any;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitializer;

// Runs the ORB initializers and holds the request interceptors they add.
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();
    final com.ibm.rmi.corba.ORB orb;
    /**
     * Filled by ORBInitInfoImpl during initialization; afterwards only the IOR list is read
     * directly.
     */
    final List client = new ArrayList(), server = new ArrayList(), ior = new ArrayList();
    /**
     * Snapshots of client and server taken in initComplete; empty until then.
     */
    Interceptor[] clients = {}, servers = {};
    /**
     * Slot count, raised by allocate_slot_id and copied to the current in initComplete.
     */
    int slots;
    CurrentImpl current;
    private ORBInitInfoImpl info;
    /**
     * Weak keys let an entry go once its request object is unreachable, even if take is never
     * called; the synchronized wrapper serves several request threads at once.
     */
    private final Map held = Collections.synchronizedMap(new WeakHashMap()); // request -> its info

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public boolean haveClientInterceptors() { return clients.length > 0; }

    public boolean haveServerInterceptors() { return servers.length > 0; }

    public void setThreadCurrent(Object slots) { current.set((Any[]) slots); }

    public void iterateReceiveRequest(ServerRequestInfoImpl info) { info.receive(); }

    // Keeps a client request's info from request() until invoke().
    public void hold(Object request, ClientRequestInfoImpl ri) { held.put(request, ri); }

    /**
     * Removes as it returns, so a second take for the same request yields null.
     */
    public ClientRequestInfoImpl take(Object request) { return (ClientRequestInfoImpl) held.remove(request); }

    // A failing initializer is traced and left out.
    public List runPreInit(List names) {
        // Created here and kept in a field, so runPostInit must not run before this.
        info = new ORBInitInfoImpl(orb, this);
        List l = new ArrayList();
        for (int i = 0; i < names.size(); i++) {
            try {
                // Loads by class name with no codebase or loader hint and uses the no-argument
                // constructor; an exception from loading, construction or pre_init skips just this
                // name.
                ORBInitializer init = (ORBInitializer) JDKBridge.loadClass((String) names.get(i), null, null).getDeclaredConstructor().newInstance();
                init.pre_init(info);
                // Only initializers whose pre_init completed reach the returned list, which the
                // caller passes on to runPostInit.
                l.add(init);
            } catch (Exception e) {
                Trc.warn("ORBInitializer ", names.get(i), " failed: ", e, CLASS, "runPreInit:58");
            }
        }
        return l;
    }

    public void runPostInit(List initializers) {
        for (int i = 0; i < initializers.size(); i++) {
            try {
                ((ORBInitializer) initializers.get(i)).post_init(info);
            } catch (RuntimeException e) {
                // A failing post_init is traced and the remaining initializers still run; only
                // runtime exceptions are caught.
                Trc.warn("post_init failed: ", e, CLASS, "runPostInit:69");
            }
        }
    }

    // ORB.destroy destroys the interceptors too, each once.
    public void destroy() {
        // The set drops duplicates by equality and keeps insertion order, so destruction runs
        // client, then server, then IOR interceptors.
        java.util.Set all = new java.util.LinkedHashSet(client);
        all.addAll(server);
        all.addAll(ior);
        for (java.util.Iterator i = all.iterator(); i.hasNext();) {
            ((Interceptor) i.next()).destroy();
        }
    }

    // Runs the IOR interceptors on a profile that this ORB's IORs carry; poa null for the ORB's own.
    public com.ibm.CORBA.iiop.Profile establishComponents(com.ibm.CORBA.iiop.Profile p, com.ibm.rmi.poa.POAImpl poa) {
        IORInfoImpl info = new IORInfoImpl(p, poa);
        // Every establish_components call finishes before any components_established, so 3.0
        // interceptors see all components added.
        for (int i = 0; i < ior.size(); i++) ((IORInterceptor) ior.get(i)).establish_components(info);
        for (int i = 0; i < ior.size(); i++) {
            if (ior.get(i) instanceof IORInterceptor_3_0) ((IORInterceptor_3_0) ior.get(i)).components_established(info);
        }
        // The same profile object comes back, changed in place by the interceptors.
        return p;
    }

    public void initComplete(CurrentImpl current) {
        this.current = current;
        // The count is copied as a value, so slots allocated after this point are not seen by the
        // current.
        current.slots = slots;
        clients = (Interceptor[]) client.toArray(new Interceptor[0]);
        servers = (Interceptor[]) server.toArray(new Interceptor[0]);
    }
}
