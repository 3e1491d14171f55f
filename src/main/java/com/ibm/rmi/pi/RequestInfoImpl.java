/*
 * Shared base of request infos: holds the request's identity, slots and its request and reply
 * service context lists, and drives the interceptor list through starting and ending points. start
 * calls starting points in order and counts in started how many completed; end unwinds that count
 * backwards, choosing the reply, exception or other point from status. A SystemException or
 * ForwardRequest from any point replaces the outcome through raised and sets changed, which
 * subclasses read to decide whether the reply must be replaced. Accessors without data for this
 * request throw NO_RESOURCES, and reply_status or forward_reference before a fitting outcome throw
 * BAD_INV_ORDER.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.*;

// The flow through the interceptors, slots and service contexts of a client or server request.
public abstract class RequestInfoImpl extends LocalObject implements RequestInfo {
    static final short SUCCESSFUL = 0, SYSTEM_EXCEPTION = 1, USER_EXCEPTION = 2, LOCATION_FORWARD = 3;
    final com.ibm.rmi.corba.ORB orb;
    final InterceptorManager im;
    final Interceptor[] list;
    /**
     * Per-request slot values, indexed by slot id.
     */
    final Any[] slots;
    private final int id;
    private final String op;
    final boolean response;
    /**
     * Stored in IIOP form; find converts to the IDL form on read and add converts back on write.
     */
    final List req = new ArrayList(), rep = new ArrayList(); // com.ibm.CORBA.iiop.ServiceContext
    /**
     * Number of interceptors whose starting point completed; end counts it back down to zero.
     */
    int started;
    /**
     * -1 until outcome is first set, which reply_status treats as not yet known.
     */
    short status = -1;
    SystemException sysEx;
    org.omg.CORBA.Object fwd;
    /**
     * Set when an interceptor raised, meaning the outcome differs from the one given.
     */
    boolean changed;

    RequestInfoImpl(InterceptorManager im, Interceptor[] list, Any[] slots, int id, String op, boolean response,
            com.ibm.CORBA.iiop.ServiceContext[] ctxs) {
        this.orb = im.orb;
        this.im = im;
        this.list = list;
        this.slots = slots;
        this.id = id;
        this.op = op;
        this.response = response;
        req.addAll(Arrays.asList(ctxs));
    }

    // Interception point p on i: 0 starting, 1 reply, 2 exception, 3 other, 4 receive_request.
    abstract void call(Interceptor i, int p) throws ForwardRequest;

    void outcome(short st, SystemException e, org.omg.CORBA.Object f) {
        status = st;
        sysEx = e;
        fwd = f;
    }

    private void raised(Exception e) {
        changed = true;
        // A forward clears any exception and an exception clears any forward, so at most one of
        // sysEx and fwd is set.
        if (e instanceof ForwardRequest) outcome(LOCATION_FORWARD, null, ((ForwardRequest) e).forward);
        else outcome(SYSTEM_EXCEPTION, (SystemException) e, null);
    }

    // Starting points; one that raises stops the flow and sets the outcome.
    void start() {
        try {
            // started advances only after call returns, so an interceptor that raises is not
            // counted and gets no ending point.
            for (; started < list.length; started++) call(list[started], 0);
        } catch (SystemException | ForwardRequest e) {
            raised(e);
        }
    }

    // Ending points, in reverse, for the interceptors whose starting point completed.
    void end() {
        while (started > 0) {
            try {
                // Status 0 selects the reply point, 1 and 2 the exception point, 3 the other
                // point; an unset -1 also selects exception. Example: with LOCATION_FORWARD each
                // remaining interceptor gets send_other, but if one raises a SystemException the
                // status becomes 1 and the rest get exception points; the loop keeps going after a
                // raise.
                call(list[--started], status == SUCCESSFUL ? 1 : status < LOCATION_FORWARD ? 2 : 3);
            } catch (SystemException | ForwardRequest e) {
                raised(e);
            }
        }
    }

    static NO_RESOURCES unavailable() {
        return new NO_RESOURCES("Not available for this request", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    static BAD_INV_ORDER badOrder() {
        return new BAD_INV_ORDER("Not valid at this interception point", 1330446350, CompletionStatus.COMPLETED_NO);
    }

    static INV_POLICY noPolicy(int type) {
        return new INV_POLICY("No policy of type " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public int request_id() { return id; }

    public String operation() { return op; }

    public Parameter[] arguments() { throw unavailable(); }

    public TypeCode[] exceptions() { throw unavailable(); }

    public String[] contexts() { throw unavailable(); }

    public String[] operation_context() { throw unavailable(); }

    public Any result() { throw unavailable(); }

    public boolean response_expected() { return response; }

    public short sync_scope() { return org.omg.Messaging.SYNC_WITH_TRANSPORT.value; }

    public short reply_status() {
        if (status < 0) throw badOrder();
        return status;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (status != LOCATION_FORWARD) throw badOrder();
        return fwd;
    }

    public Any get_slot(int id) throws InvalidSlot { return CurrentImpl.get(orb, slots, id); }

    public ServiceContext get_request_service_context(int id) { return find(req, id, 1330446362); }

    public ServiceContext get_reply_service_context(int id) { return find(rep, id, 1330446359); }

    private static ServiceContext find(List l, int id, int minor) {
        for (int i = 0; i < l.size(); i++) {
            com.ibm.CORBA.iiop.ServiceContext c = (com.ibm.CORBA.iiop.ServiceContext) l.get(i);
            // Returns a new IDL copy of the first context with the id; a missing id gives
            // BAD_PARAM with the minor code passed in.
            if (c.getId() == id) return new ServiceContext(id, c.getData());
        }
        throw new BAD_PARAM("No service context " + id, minor, CompletionStatus.COMPLETED_NO);
    }

    /**
     * With replace, every entry with the id is removed first; without it, an existing id is
     * BAD_INV_ORDER and the list is left as it was. The new context always goes to the end.
     */
    static void add(List l, ServiceContext sc, boolean replace) {
        for (int i = 0; i < l.size(); i++) {
            if (((com.ibm.CORBA.iiop.ServiceContext) l.get(i)).getId() == sc.context_id) {
                if (!replace) throw new BAD_INV_ORDER("Service context " + sc.context_id + " exists", 1330446347, CompletionStatus.COMPLETED_NO);
                // Stepping i back rechecks the index that the next element shifted into.
                l.remove(i--);
            }
        }
        l.add(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data));
    }

    /**
     * Builds an Any holding e: marshals it, makes an exception TypeCode whose repository id is the
     * leading string of the marshalled form and whose members are minor and completed, then reads
     * the marshalled bytes back through that TypeCode.
     */
    Any systemAny(SystemException e) {
        OutputStream o = orb.create_output_stream();
        Utility.writeSystemException(e, o);
        TypeCode cs = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
            new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"});
        TypeCode tc = orb.create_exception_tc(o.create_input_stream().read_string(), e.getClass().getSimpleName(), new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null), new StructMember("completed", cs, null)});
        Any a = orb.create_any();
        a.read_value(o.create_input_stream(), tc);
        return a;
    }
}
