/*
 * Builds, sends and decodes the IIOP requests of one object reference. request picks the target (a
 * stored forward, else the original ior), can locate it first, connects with retries, assembles
 * service contexts and runs client interceptors, then returns a request stream. invoke sends that
 * stream and turns the reply status into a result stream or an exception. The fields forward and
 * located change on forward replies, locate replies and interceptor forwards. A RemarshalException
 * means the caller must call request again, as is_a, non_existent and stubs do in a loop. The
 * identity operations answer locally from ior.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.RequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

// The client delegate of every object reference this ORB makes: requests go over IIOP to the profile's host and port.
public class ClientDelegate extends com.ibm.rmi.corba.ClientSubcontract {
    private static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2;
    /**
     * Set by a locate reply, a forward reply or an interceptor forward; once set, every later
     * request goes there. Nothing here resets it to null.
     */
    private IOR forward;
    /**
     * This is true after locate succeeds for the current target. Each retarget clears it, so the
     * next request locates again when locate requests are enabled.
     */
    private boolean located;

    private IOR target() {
        return forward != null ? forward : ior;
    }

    /**
     * Makes up to getRequestRetriesCount attempts in total, sleeping getRequestRetriesDelay
     * between them. A count of 3 gives three attempts and two sleeps, then rethrows the last
     * COMM_FAILURE. A count of 0 or 1 gives a single attempt. An interrupt during the sleep
     * rethrows the failure at once.
     */
    private Connection connect(Profile p) {
        for (int tries = 1;; tries++) {
            try {
                return orb.getTransport().getConnection(p.getHost(), p.getPort());
            } catch (COMM_FAILURE e) {
                if (tries >= orb.getRequestRetriesCount()) {
                    throw e;
                }
                try {
                    Thread.sleep(orb.getRequestRetriesDelay());
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private byte minor(Profile p) {
        // The lower of the profile's and the ORB's GIOP minor, so a profile at 1.2 with an ORB
        // maximum of 1 sends GIOP 1.1.
        return (byte) Math.min(p.getGIOPMinor(), orb.getMaxGIOPMinor());
    }

    // The first request on a connection names this ORB's CodeBase (SendingContextRunTime).
    private ServiceContext codeBaseContext(Connection c) {
        com.ibm.CORBA.iiop.CDROutputStream o = orb.newOutputStream();
        // The context data is an encapsulation: the endian flag, then the IOR that getServantIOR
        // returns for this connection.
        o.putEndian();
        orb.getServantIOR(c).write(o);
        return new com.ibm.rmi.ServiceContext(org.omg.IOP.SendingContextRunTime.value, o.toByteArray());
    }


    private com.ibm.rmi.pi.InterceptorManager pi() {
        return (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
    }

    private void retarget(org.omg.CORBA.Object f) {
        forward = orb.objectToIOR(f);
        located = false;
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        orb.checkState();
        com.ibm.rmi.pi.InterceptorManager im = pi();
        while (true) {
            // Locating happens at most once per target, and only when the ORB enables locate
            // requests.
            if (orb.getLocateRequest() && !located) {
                locate();
            }
            Profile p = target().getProfile();
            Connection c = connect(p);
            int id = c.nextRequestId();
            // Every request carries the code sets context for the profile's code sets and the
            // partner context. A CodeBase context is appended as a third entry only when the ORB
            // supports it and the connection asks for it.
            ServiceContext[] ctxs = new ServiceContext[] {c.codeSetsContext(p.getCodeSetComponentInfo()), orb.getPartnerServiceCtx()};
            if (orb.getCbSupported() && c.sendCodeBase()) {
                ctxs = new ServiceContext[] {ctxs[0], ctxs[1], codeBaseContext(c)};
            }
            ClientRequestInfoImpl ri = null;
            // Interceptors run only if some are registered, and they are skipped for a local
            // servant when noLocalInterceptors is set.
            if (im.haveClientInterceptors() && !(orb.noLocalInterceptors() && getServant() != null)) {
                ri = new ClientRequestInfoImpl(im, self, target(), p, id, operation, responseExpected, ctxs);
                org.omg.CORBA.Object f = ri.send();
                // A forward from send restarts the loop on the new target with a fresh connection
                // and request id. The id already taken is dropped.
                if (f != null) {
                    retarget(f);
                    continue;
                }
                // Interceptors may have changed the contexts, so their list replaces the one built
                // above.
                ctxs = ri.requestContexts();
            }
            IIOPOutputStream o = c.createRequest(id, target(), operation, responseExpected, minor(p), ctxs);
            if (ri != null) {
                // This pairs the stream with its request info so that invoke can retrieve it with
                // pi().take(os).
                im.hold(o, ri);
            }
            return o;
        }
    }

    // Asks the server where the object is before the first call.
    private void locate() {
        Profile p = target().getProfile();
        Connection c = connect(p);
        IIOPOutputStream o = c.createLocateRequest(c.nextRequestId(), target(), minor(p));
        Connection.Reply r = orb.getClientGIOP().send(o, orb.getLocateRequestTimeout());
        // The status follows GIOP LocateStatusType. 0 (unknown object) raises OBJECT_NOT_EXIST. 2
        // (forward) reads a new IOR from the reply and locates again, recursing once per hop. Any
        // other status counts as found.
        if (r.status == 0) {
            throw new OBJECT_NOT_EXIST("Unknown object " + p.getObjectKeyObject(), 1229126678, CompletionStatus.COMPLETED_NO);
        } else if (r.status == 2) {
            forward = new com.ibm.rmi.IOR(orb, r.stream);
            located = false;
            locate();
        }
        located = true;
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream os) throws ApplicationException, RemarshalException {
        // This is null when no interceptor ran for this stream.
        ClientRequestInfoImpl ri = pi().take(os);
        Connection.Reply r = null;
        try {
            r = orb.getClientGIOP().send((IIOPOutputStream) os, orb.getRequestTimeout());
            InputStream in = reply(r);
            if (ri != null) {
                // Even after a good reply, the interceptor's end may name a forward, and then the
                // call is redone there.
                retry(ri.end(null, r, null));
            }
            return in;
        } catch (ApplicationException | RemarshalException | SystemException e) {
            // The ended() check stops a second end. That happens when retry above already ended
            // the request and threw RemarshalException inside the try. An interceptor forward here
            // replaces the original exception with RemarshalException.
            if (ri != null && !ri.ended()) {
                retry(ri.end(e, r, forward));
            }
            throw e;
        }
    }

    // Retries on the target a client interceptor forwarded to.
    private void retry(org.omg.CORBA.Object f) throws RemarshalException {
        if (f != null) {
            retarget(f);
            throw new RemarshalException();
        }
    }

    private InputStream reply(Connection.Reply r) throws ApplicationException, RemarshalException {
        if (r == null) {
            // A missing reply yields a null stream instead of an exception.
            return null;
        }
        com.ibm.CORBA.iiop.CDRInputStream in = r.stream;
        switch (r.status) {
            case NO_EXCEPTION:
                return in;
            case USER_EXCEPTION:
                // Only reads ahead for the repository id, then rewinds, so the
                // ApplicationException stream still starts at the id for the stub to read.
                int start = in.getIndex();
                String id = in.read_string();
                in.setIndex(start);
                throw new ApplicationException(id, in);
            case SYSTEM_EXCEPTION:
                throw Utility.readSystemException(in);
            // Statuses 3 and 4 are GIOP LOCATION_FORWARD and LOCATION_FORWARD_PERM. Both are
            // stored as forward and treated alike, and the caller must remarshal.
            case 3:
            case 4:
                forward = new com.ibm.rmi.IOR(orb, in);
                located = false;
                throw new RemarshalException();
            default:
                // Any other status, for example 5 (NEEDS_ADDRESSING_MODE), becomes MARSHAL with
                // COMPLETED_MAYBE.
                throw new MARSHAL("Bad reply status " + r.status, 1229127686, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream is) {
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object obj) {
        return orb;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("get_interface_def", 1229125931, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj) {
        return obj;
    }

    public void release(org.omg.CORBA.Object obj) {
    }

    public boolean is_a(org.omg.CORBA.Object obj, String repositoryId) {
        // Local answers come first: the IOR's type id, then the stub's own _ids. Only then does it
        // send a remote _is_a, looping on RemarshalException.
        if (repositoryId.equals(ior.getTypeId())) {
            return true;
        }
        String[] ids = ((ObjectImpl) obj)._ids();
        for (int i = 0; i < ids.length; i++) {
            if (repositoryId.equals(ids[i])) {
                return true;
            }
        }
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = request(obj, "_is_a", true);
                out.write_string(repositoryId);
                in = invoke(obj, out);
                return in.read_boolean();
            } catch (RemarshalException e) {
            } catch (ApplicationException e) {
                throw new MARSHAL("Unexpected user exception " + e.getId(), 1229127687, CompletionStatus.COMPLETED_MAYBE);
            } finally {
                releaseReply(obj, in);
            }
        }
    }

    public boolean non_existent(org.omg.CORBA.Object obj) {
        while (true) {
            try {
                return invoke(obj, request(obj, "_non_existent", true)).read_boolean();
            } catch (OBJECT_NOT_EXIST e) {
                return true;
            } catch (RemarshalException e) {
            } catch (ApplicationException e) {
                throw new MARSHAL("Unexpected user exception " + e.getId(), 1229127687, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public boolean is_equivalent(org.omg.CORBA.Object obj, org.omg.CORBA.Object other) {
        if (obj == other) {
            return true;
        }
        Object d = other instanceof ObjectImpl ? ((ObjectImpl) other)._get_delegate() : null;
        // Compares against this reference's original ior, not its forward. A reference whose
        // delegate is not a ClientSubcontract is never equivalent unless it is the same object.
        return d instanceof com.ibm.CORBA.iiop.ClientSubcontract && ior.equals(((com.ibm.CORBA.iiop.ClientSubcontract) d).marshal());
    }

    public int hash(org.omg.CORBA.Object obj, int max) {
        // The mask clears the sign bit so the remainder lies in 0..max. For example, hashCode 10
        // with max 3 gives 10 % 4 = 2.
        return (ior.hashCode() & 0x7fffffff) % (max + 1);
    }

    public boolean equals(org.omg.CORBA.Object self, Object obj) {
        return obj instanceof org.omg.CORBA.Object && is_equivalent(self, (org.omg.CORBA.Object) obj);
    }

    public int hashCode(org.omg.CORBA.Object self) {
        return ior.hashCode();
    }

    public String toString(org.omg.CORBA.Object self) {
        return self.getClass().getName() + ":" + ior;
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object obj, String operation) {
        return new RequestImpl(orb, obj, null, operation, null, null, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object obj, org.omg.CORBA.Context ctx, String operation,
            org.omg.CORBA.NVList arg_list, org.omg.CORBA.NamedValue result) {
        return new RequestImpl(orb, obj, ctx, operation, arg_list, result, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object obj, org.omg.CORBA.Context ctx, String operation,
            org.omg.CORBA.NVList arg_list, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exclist,
            org.omg.CORBA.ContextList ctxlist) {
        return new RequestImpl(orb, obj, ctx, operation, arg_list, result, exclist, ctxlist);
    }
}
