/*
 * Implements an object adapter whose keys carry a user key made of a per-POA prefix followed by
 * the object id, so an incoming key is resolved by reading the POA path out of the prefix, walking
 * children from the root, and checking the remaining bytes against that POA's own prefix. dispatch
 * ties this together for each request: it lets server interceptors run, resolves the target,
 * enters the POA manager, pushes a POACurrent frame, finds the servant by the retention and
 * request processing policies, invokes it, and in finally pops the frame, runs postinvoke for
 * servant locators and leaves the manager. The active object map, the servant-to-id map and the
 * child table are read and changed under a POA's monitor. The same object acts as the delegate of
 * its servants, answering this_object, poa and object_id from the current call frame when one
 * targets that servant.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.corba.IorURL;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.portable.Delegate;

// A POA, and the delegate of the servants activated in it; the root POA is also the server
// subcontract (id 2) for POA keys. pol[i] is the value of policy type 16+i: thread, lifespan,
// uniqueness, assignment, implicit activation, retention, request processing.
public class POAImpl extends LocalObject implements POA, Delegate, ServerSubcontract {
    private static final int SCID = 2;
    private final com.ibm.CORBA.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    final POAManagerImpl manager;
    /**
     * Seven policy values indexed by policy type minus 16, taken as passed in.
     */
    private final int[] pol;
    /**
     * children maps names to child POAs; active maps UserKeyImpl-wrapped ids to servants; ids maps
     * servants by identity to their id and is filled only under UNIQUE_ID.
     */
    private final Map children = new HashMap(), active = new HashMap(), ids = new IdentityHashMap();
    /**
     * A persistent POA writes 0, so its keys depend only on the path; a transient one writes
     * nanoTime with the low bit set, so its stamp is never 0 and differs per creation.
     */
    private final byte[] prefix; // user key prefix: POA path, then a stamp for transient POAs (0 if persistent)
    /**
     * Template for references; null for the root until initializeTemplateProfile runs.
     */
    private Profile profile;
    private AdapterActivator activator;
    private ServantManager servantManager;
    private Servant defaultServant;
    /**
     * Counter for system-assigned ids.
     */
    private long nextId;

    private POAImpl(com.ibm.CORBA.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager, int[] pol) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.pol = pol;
        ArrayList path = new ArrayList();
        // The root's name is left out, so the root's prefix holds an empty path and the names
        // start just below the root.
        for (POAImpl p = this; p.parent != null; p = p.parent) path.add(0, p.name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        try {
            o.writeInt(path.size());
            for (int i = 0; i < path.size(); i++) o.writeUTF((String) path.get(i));
            o.writeLong(pol[1] == 1 ? 0 : System.nanoTime() | 1);
        } catch (IOException e) {
        }
        prefix = b.toByteArray();
        // Children copy host, port and code sets from the parent's template, so the parent's
        // template must be set before a child is created.
        profile = parent == null ? null : template(parent.profile);
    }

    private Profile template(Profile p) {
        // Starts from a new profile without an object key and lets IOR interceptors add
        // components, with this POA as context.
        return ((InterceptorManager) orb.getInterceptorManager()).establishComponents(new Profile(p.getHost(), p.getPort(), null, p.getCodeSetComponentInfo()), this);
    }

    // the POA's path from the root
    public String[] path() {
        ArrayList l = new ArrayList();
        // Includes the root's name, unlike the key prefix. Example: POA b under a gives
        // {"RootPOA", "a", "b"}.
        for (POAImpl p = this; p != null; p = p.parent) l.add(0, p.name);
        return (String[]) l.toArray(new String[0]);
    }

    // the POA's policy of a type, or null
    public Policy policy(int t) {
        // Types outside 16 to 22 give null, which callers turn into INV_POLICY.
        if (t < 16 || t > 22) return null;
        int v = pol[t - 16];
        return new PolicyImpl[] {new PolicyImpl.Thr(v), new PolicyImpl.Life(v), new PolicyImpl.Uniq(v), new PolicyImpl.Assign(v),
            new PolicyImpl.Implicit(v), new PolicyImpl.Retain(v), new PolicyImpl.Proc(v)}[t - 16];
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        // By the standard policy values: ORB-controlled threads, transient, unique ids,
        // system-assigned ids, implicit activation, retain, active object map only.
        POAImpl root = new POAImpl((com.ibm.CORBA.iiop.ORB) orb, "RootPOA", null, new POAManagerImpl(), new int[] {0, 0, 0, 1, 0, 0, 0});
        // Registering the root makes it receive every request whose key has subcontract id 2.
        orb.getSubcontractRegistry().registerServerSubcontract(root, SCID);
        return root;
    }

    public void initializeTemplateProfile() {
        profile = template(orb.getServerIIOPProfile());
    }

    // {POA, object id} named by a key, asking adapter activators for missing POAs
    public Object[] target(ObjectKey k) {
        try {
            // Reads the path count and names written by the constructor and descends one child per
            // name from this POA, which is the root when it acts as the subcontract.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(k.getUserKeyObject().getBytes()));
            POA p = this;
            // Passing true lets an adapter activator create a missing child.
            for (int n = in.readInt(); n > 0; n--) p = p.find_POA(in.readUTF(), true);
            byte[] id = ((POAImpl) p).idOf(k);
            // A key whose rest does not match the found POA's prefix, server id or subcontract
            // falls through to OBJECT_NOT_EXIST, as do unreadable keys and missing POAs.
            if (id != null) return new Object[] {p, id};
        } catch (IOException | AdapterNonExistent e) {
        }
        throw gone(k);
    }

    private byte[] idOf(ObjectKey k) {
        byte[] u = k.getUserKeyObject().getBytes();
        int n = prefix.length;
        // Example: with a 20-byte prefix and a 28-byte user key the last 8 bytes are the id; a
        // shorter key or any differing prefix byte gives null, so keys from an earlier transient
        // POA no longer match.
        return k.getSubcontractId() == SCID && k.getServerId() == orb.getServerId() && u.length >= n
            && Arrays.equals(u, 0, n, prefix, 0, n) ? Arrays.copyOfRange(u, n, u.length) : null;
    }

    private org.omg.CORBA.Object ref(byte[] id, String type, Servant s) {
        // Prefix followed by id, the layout idOf splits again.
        byte[] u = Arrays.copyOf(prefix, prefix.length + id.length);
        System.arraycopy(id, 0, u, prefix.length, id.length);
        ObjectKey k = new ObjectKey(ObjectKey.MAGIC, SCID, orb.getServerId(), new UserKeyImpl(u), null);
        return new IorURL(new com.ibm.rmi.IOR(orb, type, profile, k, s), orb).resolve(orb);
    }

    org.omg.CORBA.Object ref(byte[] id, Servant s) {
        // The type is the servant's first interface for this POA and id.
        return ref(id, s._all_interfaces(this, id)[0], s);
    }

    private static void need(boolean ok) throws WrongPolicy {
        if (!ok) throw new WrongPolicy();
    }

    private static OBJECT_NOT_EXIST gone(Object what) {
        return new OBJECT_NOT_EXIST("No POA object " + what, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    private static OBJ_ADAPTER adapter(Object why) {
        return new OBJ_ADAPTER(String.valueOf(why), 1330446340, CompletionStatus.COMPLETED_NO);
    }

    // the servant for a request: the active object map, then the default servant or servant manager
    private Servant servant(byte[] id, String op, CookieHolder cookie) throws ForwardRequest {
        // Only RETAIN looks in the map, which may also ask a ServantActivator; NON_RETAIN skips
        // straight to the default servant or a locator.
        Servant s = pol[5] == 0 ? incarnate(id) : null;
        // A ServantLocator, if set, supplies a servant and fills cookie for postinvoke.
        if (s == null && pol[6] == 1) s = defaultServant;
        else if (s == null && servantManager instanceof ServantLocator) s = ((ServantLocator) servantManager).preinvoke(id, this, op, cookie);
        // POAs using only the active object map report a missing object; the others report a
        // missing servant as OBJ_ADAPTER.
        if (s == null && pol[6] == 0) throw gone(UserKeyImpl.hex(id));
        if (s == null) throw adapter("No servant in " + name);
        s._set_delegate(this); // servants from servant managers have none yet
        return s;
    }

    private synchronized Servant get(byte[] id) {
        return (Servant) active.get(new UserKeyImpl(id));
    }

    private synchronized Servant incarnate(byte[] id) throws ForwardRequest {
        Servant s = get(id);
        // An activator is asked only under USE_SERVANT_MANAGER, and its servant is stored so later
        // requests find it in the map; set_servant_manager accepts an activator only under RETAIN.
        if (s == null && pol[6] == 2 && servantManager != null && (s = ((ServantActivator) servantManager).incarnate(id, this)) != null) put(id, s);
        return s;
    }

    synchronized boolean isActive(Servant s) {
        return active.containsValue(s);
    }

    private void put(byte[] id, Servant s) {
        active.put(new UserKeyImpl(id), s);
        // Under MULTIPLE_ID no reverse entry is kept, so servant_to_id finds ids only through the
        // current call or implicit activation.
        if (pol[2] == 0) ids.put(s, id);
        s._set_delegate(this);
    }

    private byte[] newId() {
        // Pre-increment, so ids run 1, 2, 3 as 8-byte big-endian longs; every caller holds the
        // POA's lock.
        return ByteBuffer.allocate(8).putLong(++nextId).array();
    }

    private void etherealizeAll() {
        Object[] e;
        // The map is copied and emptied under the lock, and the activator is called only after it
        // is released.
        synchronized (this) {
            e = active.entrySet().toArray();
            active.clear();
            ids.clear();
        }
        for (int i = 0; i < e.length; i++) {
            Map.Entry en = (Map.Entry) e[i];
            etherealize(((UserKey) en.getKey()).getBytes(), (Servant) en.getValue(), true);
        }
    }

    private void etherealize(byte[] id, Servant s, boolean cleanup) {
        // isActive is checked after removal, so it is true only if the servant is still mapped
        // under another id; after etherealizeAll it is always false.
        if (pol[6] == 2 && servantManager instanceof ServantActivator) ((ServantActivator) servantManager).etherealize(id, this, s, cleanup, isActive(s));
    }

    public int getId() {
        return SCID;
    }

    public void setId(int id) {
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
    }

    // only objects of map-only POAs can be found missing without asking a servant manager
    public IOR locate(ObjectKey key) {
        // null means the object is served here; others may still produce a servant at request
        // time.
        if (getServant(key) == null && ((POAImpl) target(key)[0]).pol[6] == 0) throw gone(key);
        return null;
    }

    public Object getServant(ObjectKey key) {
        Object[] t = target(key);
        // Looks only in the target POA's map, without asking servant managers.
        return ((POAImpl) t[0]).get((byte[]) t[1]);
    }

    // like ServerDelegate.dispatch for InvokeHandler servants, with POACurrent set for the call
    public ServerResponse dispatch(ServerRequest serverRequest) {
        ServerRequestReader request = (ServerRequestReader) serverRequest;
        String op = request.getOperationName();
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        ServerRequestInfoImpl reqinfo = null;
        POAImpl poa = null;
        Object[] call = null;
        CookieHolder cookie = new CookieHolder();
        try {
            if (im.haveServerInterceptors()) {
                // The request's slots become the thread's current, and any exception recorded by
                // receive_request_service_contexts is raised before the target is looked up.
                reqinfo = request.getServerRequestInfo();
                im.setThreadCurrent(reqinfo.getRequestCurrent());
                request.throwInterceptorException();
            }
            Object[] t = target(request.getObjectKeyObject());
            ((POAImpl) t[0]).manager.enter();
            poa = (POAImpl) t[0];
            // The frame is pushed before the servant lookup so servant managers see the call in
            // POACurrent; the servant slot is filled after.
            call = POACurrent.push(poa, (byte[]) t[1]);
            Servant servant = poa.servant((byte[]) t[1], op, cookie);
            call[2] = servant;
            request.consumeServiceContexts();
            if (im.haveServerInterceptors()) {
                reqinfo.setTarget(servant);
                im.iterateReceiveRequest(reqinfo);
            }
            // Special operations come first, then DSI servants through subcontract 0's dynamic
            // dispatch; any other servant must be an InvokeHandler.
            if (SpecialMethod.isSpecialMethod(op)) return (ServerResponse) SpecialMethod.getSpecialMethod(op).invoke(servant, request);
            if (servant instanceof DynamicImplementation) return ((ServerDelegate) orb.getSubcontractRegistry().getServerSubcontract(0)).dispatchDynamic(im, reqinfo, op, servant, request);
            return (ServerResponse) ((InvokeHandler) servant)._invoke(op, (InputStream) request, request);
        } catch (CancelRequestException | ForwardRequestWrapper | ThreadDeath e) {
            throw e;
        } catch (UnknownException e) {
            return request.createUnknownExceptionResponse(e);
        } catch (SystemException e) {
            return request.createSystemExceptionResponse(e);
        } catch (ForwardRequest e) {
            // A ForwardRequest from a servant manager becomes a location-forward reply.
            return request.createLocationForward(orb.objectToIOR(e.forward_reference));
        } catch (Throwable e) {
            // Any other throwable, checked or error, becomes UNKNOWN.
            return request.createUnknownExceptionResponse(new UnknownException(e));
        } finally {
            if (call != null) {
                POACurrent.pop();
                // postinvoke runs after the frame is popped, and only when a servant was found
                // under NON_RETAIN with a locator.
                if (call[2] != null && poa.pol[5] == 1 && poa.servantManager instanceof ServantLocator) {
                    ((ServantLocator) poa.servantManager).postinvoke((byte[]) call[1], poa, op, cookie.value, (Servant) call[2]);
                }
            }
            if (poa != null) poa.manager.exit();
        }
    }

    public Object createObjref(UserKey key, Object servant, Profile profile) {
        return null;
    }

    public void destroyObjref(Object ref) {
    }

    public void doPostinvoke(POA poa, ObjectKey key, Object servant, Object cookie, String operation) {
    }

    private static Object[] call(Servant s) {
        Object[] c = POACurrent.top();
        // A frame counts only if it is the innermost one and targets s itself.
        return c != null && c[2] == s ? c : null;
    }

    public org.omg.CORBA.ORB orb(Servant s) {
        return orb;
    }

    // in a call on s its target; else s's reference here if active, else by implicit activation
    public org.omg.CORBA.Object this_object(Servant s) {
        Object[] c = call(s);
        try {
            // Outside a call, this POA answers if s is active here; otherwise s's default POA
            // does, which may activate it implicitly.
            return c != null ? ((POAImpl) c[0]).ref((byte[]) c[1], s) : (isActive(s) ? this : s._default_POA()).servant_to_reference(s);
        } catch (UserException e) {
            throw adapter(e);
        }
    }

    public POA poa(Servant s) {
        Object[] c = call(s);
        return c != null ? (POA) c[0] : this;
    }

    public byte[] object_id(Servant s) {
        Object[] c = call(s);
        try {
            return c != null ? (byte[]) c[1] : servant_to_id(s);
        } catch (UserException e) {
            throw adapter(e);
        }
    }

    public POA default_POA(Servant s) {
        try {
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (UserException e) {
            throw adapter(e);
        }
    }

    public boolean is_a(Servant s, String id) {
        // Any servant also matches the base Object id.
        return Arrays.asList(s._all_interfaces(null, null)).contains(id) || id.equals("IDL:omg.org/CORBA/Object:1.0");
    }

    public boolean non_existent(Servant s) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant s) {
        throw new NO_IMPLEMENT("get_interface_def", 1229125931, CompletionStatus.COMPLETED_NO);
    }

    public synchronized POA create_POA(String name, POAManager mgr, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy {
        if (children.containsKey(name)) throw new AdapterAlreadyExists();
        // Child defaults differ from the root's only in turning implicit activation off.
        int[] p = {0, 0, 0, 1, 1, 0, 0};
        for (short i = 0; i < policies.length; i++) {
            int t = policies[i].policy_type() - 16;
            // Foreign policy objects and types outside 16 to 22 are refused with the index of the
            // policy.
            if (!(policies[i] instanceof PolicyImpl) || t < 0 || t > 6) throw new InvalidPolicy(i);
            // A later policy of the same type overrides an earlier one.
            p[t] = ((PolicyImpl) policies[i]).val;
        }
        // default servant needs MULTIPLE_ID; map only needs RETAIN; implicit activation needs SYSTEM_ID and RETAIN
        if (p[6] == 1 && p[2] == 0 || p[6] == 0 && p[5] == 1 || p[4] == 0 && (p[3] == 0 || p[5] == 1)) throw new InvalidPolicy((short) 0);
        // A null manager gives the child a new manager of its own.
        POAImpl c = new POAImpl(orb, name, this, mgr == null ? new POAManagerImpl() : (POAManagerImpl) mgr, p);
        children.put(name, c);
        return c;
    }

    public synchronized POA find_POA(String name, boolean activate) throws AdapterNonExistent {
        POA p = (POA) children.get(name);
        // After the activator reports success the child is looked up again, so it must have
        // created it with create_POA.
        if (p == null && activate && activator != null && activator.unknown_adapter(this, name)) p = (POA) children.get(name);
        if (p == null) throw new AdapterNonExistent();
        return p;
    }

    public void destroy(boolean etherealize, boolean wait) {
        // Children are destroyed first, each recursively, from a snapshot of the table.
        POA[] c = the_children();
        for (int i = 0; i < c.length; i++) c[i].destroy(etherealize, wait);
        if (wait) manager.waitIdle();
        if (parent != null) {
            synchronized (parent) {
                parent.children.remove(name);
            }
        }
        // Etherealization comes last, after the POA is detached from its parent.
        if (etherealize) etherealizeAll();
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) {
        return new PolicyImpl.Thr(v.value());
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) {
        return new PolicyImpl.Life(v.value());
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return new PolicyImpl.Uniq(v.value());
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return new PolicyImpl.Assign(v.value());
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return new PolicyImpl.Implicit(v.value());
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return new PolicyImpl.Retain(v.value());
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return new PolicyImpl.Proc(v.value());
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public synchronized POA[] the_children() {
        return (POA[]) children.values().toArray(new POA[0]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public AdapterActivator the_activator() {
        return activator;
    }

    public void the_activator(AdapterActivator a) {
        activator = a;
    }

    public ServantManager get_servant_manager() throws WrongPolicy {
        need(pol[6] == 2);
        return servantManager;
    }

    public void set_servant_manager(ServantManager m) throws WrongPolicy {
        need(pol[6] == 2);
        // RETAIN requires a ServantActivator and NON_RETAIN any other kind of manager.
        if (pol[5] == 0 != m instanceof ServantActivator) throw adapter("Servant manager does not suit the retention policy");
        servantManager = m;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        need(pol[6] == 1);
        if (defaultServant == null) throw new NoServant();
        return defaultServant;
    }

    public void set_servant(Servant s) throws WrongPolicy {
        need(pol[6] == 1);
        s._set_delegate(this);
        defaultServant = s;
    }

    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        // Needs SYSTEM_ID and RETAIN; under MULTIPLE_ID the ids map stays empty, so one servant
        // may be activated again.
        need(pol[3] == 1 && pol[5] == 0);
        if (ids.containsKey(s)) throw new ServantAlreadyActive();
        byte[] id = newId();
        put(id, s);
        return id;
    }

    public synchronized void activate_object_with_id(byte[] id, Servant s) throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        need(pol[5] == 0);
        // With MULTIPLE_ID the ids map is empty, so one servant may take several ids.
        if (active.containsKey(new UserKeyImpl(id))) throw new ObjectAlreadyActive();
        if (ids.containsKey(s)) throw new ServantAlreadyActive();
        put(id, s);
    }

    public void deactivate_object(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0);
        Servant s;
        synchronized (this) {
            s = (Servant) active.remove(new UserKeyImpl(id));
            if (s == null) throw new ObjectNotActive();
            // The reverse entry is dropped only if it points at this id.
            if (Arrays.equals((byte[]) ids.get(s), id)) ids.remove(s);
        }
        etherealize(id, s, false);
    }

    public synchronized org.omg.CORBA.Object create_reference(String type) throws WrongPolicy {
        need(pol[3] == 1);
        // A new id with no servant; the object can be activated later under that id.
        return ref(newId(), type, null);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String type) {
        // Accepts any id, with no policy check.
        return ref(id, type, null);
    }

    // the active id of s (UNIQUE_ID), the current call's id on s, else a new activation if implicit
    public synchronized byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        // Allowed with USE_DEFAULT_SERVANT, or with RETAIN plus UNIQUE_ID or implicit activation.
        need(pol[6] == 1 || pol[5] == 0 && (pol[2] == 0 || pol[4] == 0));
        byte[] id = (byte[]) ids.get(s);
        Object[] c = POACurrent.top();
        // Example: a servant under MULTIPLE_ID that is serving a call on id X in this POA gets X
        // while that call runs.
        if (id == null && c != null && c[0] == this && c[2] == s) id = (byte[]) c[1];
        else if (id == null && pol[4] == 0) put(id = newId(), s);
        if (id == null) throw new ServantNotActive();
        return id;
    }

    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        return ref(servant_to_id(s), s);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object ref) throws ObjectNotActive, WrongPolicy, WrongAdapter {
        need(pol[5] == 0 || pol[6] == 1);
        return id_to_servant(reference_to_id(ref));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object ref) throws WrongAdapter {
        byte[] id = null;
        try {
            // Any runtime failure while reaching the key, such as a cast on a foreign delegate,
            // leaves id null and gives WrongAdapter.
            id = idOf(((com.ibm.CORBA.iiop.ClientSubcontract) ((ObjectImpl) ref)._get_delegate()).marshal().getProfile().getObjectKeyObject());
        } catch (RuntimeException e) {
        }
        if (id == null) throw new WrongAdapter();
        return id;
    }

    public synchronized Servant id_to_servant(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0 || pol[6] == 1);
        Servant s = get(id);
        // Falls back to the default servant when the id is not mapped.
        if (s == null) s = defaultServant;
        if (s == null) throw new ObjectNotActive();
        return s;
    }

    public synchronized org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0);
        Servant s = get(id);
        if (s == null) throw new ObjectNotActive();
        return ref(id, s);
    }

    public byte[] id() {
        // A copy of the key prefix.
        return prefix.clone();
    }
}
