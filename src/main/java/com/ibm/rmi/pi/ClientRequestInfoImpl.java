/*
 * Carries one client-side request through the interceptors registered as clients. send runs the
 * send_request point and reports a forward or a system exception raised there. end records how the
 * call finished, appends the reply's service contexts and runs the closing point, then raises or
 * returns the outcome. The interceptors work on a copy of the calling thread's slot table taken at
 * construction, and read the target, profile and exception data through the accessor methods.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.Connection;

import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Policy;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {
    private final org.omg.CORBA.Object self;
    private final IOR ior;
    private final Profile profile;
    private ApplicationException appEx;

    public ClientRequestInfoImpl(InterceptorManager im, org.omg.CORBA.Object self, IOR ior, Profile p, int id, String op,
            boolean response, com.ibm.CORBA.iiop.ServiceContext[] ctxs) {
        // Cloning the thread's slot array means slot changes made during this request do not touch
        // the caller's own array.
        super(im, im.clients, im.current.table().clone(), id, op, response, ctxs);
        this.self = self;
        this.ior = ior;
        this.profile = p;
    }

    void call(Interceptor i, int p) throws ForwardRequest {
        ClientRequestInterceptor c = (ClientRequestInterceptor) i;
        // Point 1 reaches receive_reply only when a response is expected; at that point a call
        // with no response goes to receive_other, as does every point above 2.
        if (p == 0) c.send_request(this);
        else if (p == 1 && response) c.receive_reply(this);
        else if (p == 2) c.receive_exception(this);
        else c.receive_other(this);
    }

    // send_request: null, the target an interceptor forwards to, or its system exception raised.
    public org.omg.CORBA.Object send() {
        start();
        // A negative status after start means the request has not ended, and ended() reports false
        // for it.
        if (status < 0) return null;
        end();
        if (status == SYSTEM_EXCEPTION) throw sysEx;
        return fwd;
    }

    public com.ibm.CORBA.iiop.ServiceContext[] requestContexts() {
        return (com.ibm.CORBA.iiop.ServiceContext[]) req.toArray(new com.ibm.CORBA.iiop.ServiceContext[req.size()]);
    }

    public boolean ended() { return status >= 0; }

    // Ending points for a reply (e null), exception or forward (RemarshalException); raises or returns the new target.
    public org.omg.CORBA.Object end(Exception e, Connection.Reply r, IOR forward) throws ApplicationException {
        if (r != null && r.contexts != null) rep.addAll(Arrays.asList(r.contexts));
        if (e instanceof ApplicationException) {
            appEx = (ApplicationException) e;
            status = USER_EXCEPTION;
        } else if (e instanceof SystemException) {
            outcome(SYSTEM_EXCEPTION, (SystemException) e, null);
        } else {
            // Any other non-null exception is taken as a forward to the given IOR; a null
            // exception is a plain success.
            outcome(e == null ? SUCCESSFUL : LOCATION_FORWARD, null, e == null ? null : orb.IORToObject(forward));
        }
        end();
        // Status is read after end(), so the outcome is whatever it holds once the ending point
        // has run.
        if (status == USER_EXCEPTION) throw appEx;
        if (status == SYSTEM_EXCEPTION) throw sysEx;
        return fwd;
    }

    public org.omg.CORBA.Object target() { return self; }

    public org.omg.CORBA.Object effective_target() { return orb.IORToObject(ior); }

    public TaggedProfile effective_profile() {
        CDRWriter w = new CDRWriter(orb);
        profile.write(w);
        byte[] b = w.toByteArray();
        // Only the profile's encoding from offset 8 onward becomes the profile data, under the
        // profile's own tag.
        return new TaggedProfile(profile.getTag(), Arrays.copyOfRange(b, 8, b.length));
    }

    // A user exception: an Any of its id only.
    public Any received_exception() {
        if (status == SYSTEM_EXCEPTION) return systemAny(sysEx);
        // When no user exception was recorded, appEx throws instead of returning.
        CDRReader in = (CDRReader) appEx().getInputStream();
        int at = in.getIndex();
        Any a = orb.create_any();
        // An exception TypeCode with no members reads only the repository id from the stream.
        a.read_value(in, orb.create_exception_tc(appEx.getId(), "", new StructMember[0]));
        // The stream position is restored, so later readers of the exception's stream start from
        // where it was.
        in.setIndex(at);
        return a;
    }

    private ApplicationException appEx() {
        if (status != USER_EXCEPTION) throw badOrder();
        return appEx;
    }

    public String received_exception_id() {
        // A system exception's id is built from its class name, so a BAD_PARAM gives
        // IDL:omg.org/CORBA/BAD_PARAM:1.0.
        return status == SYSTEM_EXCEPTION ? "IDL:omg.org/CORBA/" + sysEx.getClass().getSimpleName() + ":1.0" : appEx().getId();
    }

    public TaggedComponent get_effective_component(int id) { return get_effective_components(id)[0]; }

    public TaggedComponent[] get_effective_components(int id) {
        java.util.ArrayList l = new java.util.ArrayList();
        for (Object o : profile.getComponents()) {
            com.ibm.rmi.ServiceContext c = (com.ibm.rmi.ServiceContext) o;
            if (c.getId() == id) l.add(new TaggedComponent(id, c.getData()));
        }
        // An id with no matching component raises an error rather than returning an empty array,
        // which get_effective_component relies on when it takes element 0.
        if (l.isEmpty()) throw new BAD_PARAM("No component " + id, 1330446364, CompletionStatus.COMPLETED_NO);
        return (TaggedComponent[]) l.toArray(new TaggedComponent[0]);
    }

    public Policy get_request_policy(int type) { throw noPolicy(type); }

    public void add_request_service_context(ServiceContext sc, boolean replace) { add(req, sc, replace); }
}
