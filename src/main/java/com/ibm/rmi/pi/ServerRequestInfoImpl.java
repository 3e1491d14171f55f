/*
 * Server-side request info built from a request reader: the constructor runs
 * receive_request_service_contexts at once and installs the slots as the thread's current. A raise
 * in that phase is kept in the outcome, and raise rethrows it later, with forwards wrapped so they
 * travel as runtime exceptions. receive runs receive_request on the interceptors whose starting
 * point completed, and reply runs the ending points and reports a replacement reply if an
 * interceptor raised. Target and adapter queries are answered from the object key, through the POA
 * subcontract when the key is a POA key.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.poa.POAImpl;

import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.*;
import org.omg.PortableServer.Servant;

public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {
    private final ObjectKey key;
    private Object target;

    public ServerRequestInfoImpl(InterceptorManager im, ServerRequestReader r) {
        super(im, im.servers, new Any[im.slots], r.getRequestId(), r.getOperationName(), r.isResponseExpected(), r.getServiceContexts());
        key = r.getObjectKeyObject();
        start();
        // Slots that service-context interceptors set during start are visible through the
        // thread's current from here.
        im.setThreadCurrent(slots);
    }

    void call(Interceptor i, int p) throws ForwardRequest {
        ServerRequestInterceptor s = (ServerRequestInterceptor) i;
        if (p == 0) s.receive_request_service_contexts(this);
        else if (p == 1) s.send_reply(this);
        else if (p == 2) s.send_exception(this);
        else if (p == 3) s.send_other(this);
        else s.receive_request(this);
    }

    // Raises what a receive_request_service_contexts interceptor raised.
    public void raise() {
        // Does nothing when the starting points left the outcome unset.
        if (status == SYSTEM_EXCEPTION) throw sysEx;
        if (status == LOCATION_FORWARD) throw new ForwardRequestWrapper(new ForwardRequest(fwd));
    }

    void receive() {
        try {
            // Only the first started interceptors get receive_request; the one whose starting
            // point raised and all after it are skipped. A SystemException passes through
            // unwrapped.
            for (int i = 0; i < started; i++) call(list[i], 4);
        } catch (ForwardRequest e) {
            throw new ForwardRequestWrapper(e);
        }
    }

    // Ending points for a GIOP reply status; adds the reply contexts to l; returns what replaces the reply.
    public Object reply(int st, SystemException e, IOR forward, List l) {
        // GIOP numbers user exception 1 and system exception 2, the reverse of this class, so
        // those two are swapped while 0 and 3 keep their values. Example: st 2 with e gives status
        // SYSTEM_EXCEPTION and sysEx e.
        outcome((short) (st == 1 ? USER_EXCEPTION : st == 2 ? SYSTEM_EXCEPTION : st), e, forward == null ? null : orb.IORToObject(forward));
        // Reset so only raises from these ending points count, not one left over from the starting
        // points.
        changed = false;
        end();
        l.addAll(rep);
        // null keeps the original reply; otherwise the new SystemException or forward object
        // replaces it.
        return !changed ? null : status == SYSTEM_EXCEPTION ? (Object) sysEx : fwd;
    }

    public void clearCurrent() { im.setThreadCurrent(null); }

    public Object getRequestCurrent() { return slots; }

    public void setTarget(Object target) { this.target = target; }

    public Any sending_exception() {
        // Only a system exception outcome has one; normal replies and user exceptions throw
        // NO_RESOURCES.
        if (sysEx == null) throw unavailable();
        return systemAny(sysEx);
    }

    // {POA, object id} of a POA object (server subcontract 2), else null
    private Object[] poa() {
        // Subcontract 2 keys are resolved through the root POA's target, which may run adapter
        // activators and throws OBJECT_NOT_EXIST when nothing matches.
        return key.getSubcontractId() == 2 ? ((POAImpl) orb.getSubcontractRegistry().getServerSubcontract(2)).target(key) : null;
    }

    public byte[] object_id() {
        Object[] t = poa();
        if (t != null) return (byte[]) t[1];
        // Outside POAs the id is the user key bytes, or the whole key when it has none.
        return key.getUserKeyObject() != null ? key.getUserKeyObject().getBytes() : key.getBytes();
    }

    public byte[] adapter_id() {
        Object[] t = poa();
        // POA keys give the POA path joined by '/', others the server id and subcontract id,
        // encoded in the platform default charset. Example: a POA a under the root gives
        // "RootPOA/a".
        return (t != null ? String.join("/", ((POAImpl) t[0]).path()) : key.getServerId() + "/" + key.getSubcontractId()).getBytes();
    }

    public String server_id() { return String.valueOf(((com.ibm.CORBA.iiop.ORB) orb).getServerId()); }

    public String orb_id() { return ((com.ibm.CORBA.iiop.ORB) orb).getORBId(); }

    public String[] adapter_name() {
        Object[] t = poa();
        return t != null ? ((POAImpl) t[0]).path() : new String[0];
    }

    private String[] ids() {
        if (target instanceof ObjectImpl) return ((ObjectImpl) target)._ids();
        if (target instanceof Servant) return ((Servant) target)._all_interfaces(null, object_id());
        // With no target of either kind, such as before setTarget, the interfaces are unknown and
        // BAD_INV_ORDER is thrown.
        throw badOrder();
    }

    /**
     * The first id is taken as the most derived interface.
     */
    public String target_most_derived_interface() { return ids()[0]; }

    public boolean target_is_a(String id) { return Arrays.asList(ids()).contains(id); }

    public Policy get_server_policy(int type) {
        Object[] t = poa();
        Policy p = t != null ? ((POAImpl) t[0]).policy(type) : null;
        if (p == null) throw noPolicy(type);
        return p;
    }

    public void set_slot(int id, Any data) throws InvalidSlot { CurrentImpl.put(slots, id, data); }

    public void add_reply_service_context(ServiceContext sc, boolean replace) { add(rep, sc, replace); }
}
