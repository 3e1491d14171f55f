/*
 * Parses a GIOP Request header on construction and then serves the request. The constructor leaves
 * the read position at the request body, so the subcontract reads the arguments from this same
 * stream. run() dispatches to the server subcontract chosen by the object key, and every outcome
 * becomes a reply built by reply(), which first lets server interceptors replace it. Subcontracts
 * hand post-invoke state back through setPostInvoke, and serve() runs that post-invoke in a
 * finally block before sending. A reply goes out only when the request expects one.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

// An incoming Request message: positioned at the arguments, and the handler that creates the reply.
public class ServerRequestReader extends CDRInputStream implements ServerRequest, ResponseHandler, Runnable {
    private static final String CLASS = ServerRequestReader.class.getName();
    private static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2, LOCATION_FORWARD = 3;

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Connection connection;
    /**
     * GIOP minor version of the request; it selects the header layout here and is passed on to
     * createReply for the reply header.
     */
    private final byte minor;
    private final int requestId;
    private final boolean responseExpected;
    private final ObjectKey objectKey;
    private final String operation;
    private final ServiceContext[] contexts;
    private ServerDelegate postDelegate;
    private POA postPOA;
    private Object postServant, postCookie;
    private ServerRequestInfoImpl info;

    public ServerRequestReader(com.ibm.CORBA.iiop.ORB orb, Connection connection, byte[] msg, boolean little, byte minor) {
        super(orb, msg, 0, msg.length, little);
        this.orb = orb;
        this.connection = connection;
        this.minor = minor;
        setGIOPMinor(minor);
        // Skips the 12-byte GIOP message header.
        setIndex(12);
        // GIOP 1.0 and 1.1 put the service contexts before the request id; 1.2 puts them after the
        // operation name.
        ServiceContext[] ctxs = minor < 2 ? Connection.readContexts(this) : null;
        requestId = read_ulong();
        if (minor < 2) {
            responseExpected = read_boolean();
            if (minor == 1) {
                // GIOP 1.1 has three reserved octets after response_expected; 1.0 has none.
                setIndex(getIndex() + 3);
            }
        } else {
            // In 1.2 any nonzero response_flags value means a reply is wanted, and three reserved
            // octets follow.
            responseExpected = read_octet() != 0;
            setIndex(getIndex() + 3);
        }
        // 1.0 and 1.1 carry the object key as an octet sequence; 1.2 carries a target address.
        byte[] k = minor < 2 ? CDRReader.readOctets(this) : Connection.readTarget(this);
        objectKey = new ObjectKey(k);
        operation = read_string();
        if (minor < 2) {
            // The requesting principal is an octet sequence: its length is read and its bytes are
            // skipped.
            int principal = read_ulong();
            setIndex(getIndex() + principal);
        } else {
            ctxs = Connection.readContexts(this);
        }
        Connection.alignBody(this, minor, msg.length);
        contexts = ctxs;
        // The partner's version and the code sets are taken from these same contexts; code sets,
        // when present, are applied to the rest of this stream.
        connection.readPartnerVersion(ctxs);
        int[] codeSets = connection.readCodeSets(ctxs);
        if (codeSets != null) {
            setCodeSets(codeSets[0], codeSets[1]);
        }
    }

    public void run() {
        try {
            serve();
        } finally {
            orb.dispatching(-1);
        }
    }

    private void serve() {
        ServerResponse response;
        try {
            // When dispatching(1) reports that the ORB is shutting down, the client gets TRANSIENT
            // with COMPLETED_NO.
            if (!orb.dispatching(1)) {
                throw new TRANSIENT("ORB shutting down", 1330446337, CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
            // Interceptor info exists only when server interceptors are installed; the later steps
            // test info for null.
            if (im.haveServerInterceptors()) {
                info = new ServerRequestInfoImpl(im, this);
            }
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(objectKey);
            if (sc == null) {
                throw new OBJECT_NOT_EXIST("No subcontract for " + objectKey, 1229126677, CompletionStatus.COMPLETED_NO);
            }
            if (!(sc instanceof ServerDelegate)) {
                throwInterceptorException();
            }
            response = sc.dispatch(this);
        } catch (CancelRequestException e) {
            // A cancelled request ends without a reply, but the finally block still runs
            // post-invoke.
            return;
        } catch (SystemException e) {
            response = createSystemExceptionResponse(e);
        } catch (ForwardRequestWrapper e) {
            // An interceptor's ForwardRequest becomes a location-forward reply to the forward
            // target.
            response = createLocationForward(orb.objectToIOR(e.forward.forward));
        } catch (RuntimeException e) {
            // Any other runtime failure is logged and reported to the client as UNKNOWN through
            // createUnknownExceptionResponse.
            Trc.ffdc(e, CLASS, "run:90");
            response = createUnknownExceptionResponse(new UnknownException(e));
        } finally {
            // Post-invoke and clearing the interceptor current run on every path, including
            // cancellation and a reply build that throws.
            if (postDelegate != null) {
                postDelegate.doPostinvoke(postPOA, objectKey, postServant, postCookie, operation);
            }
            if (info != null) {
                info.clearCurrent();
            }
        }
        // Oneway requests, and a dispatch that returned null, send nothing.
        if (responseExpected && response != null) {
            connection.send((IIOPOutputStream) response);
        }
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public String getOperationName() {
        return operation;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public ServiceContext[] getServiceContexts() {
        return contexts;
    }

    public Connection getConnection() {
        return connection;
    }

    public ServerRequestInfoImpl getServerRequestInfo() {
        return info;
    }

    public void throwInterceptorException() {
        if (info != null) {
            info.raise();
        }
    }

    public void consumeServiceContexts() {
    }

    /**
     * Recorded by the subcontract during dispatch; serve() passes these to doPostinvoke once the
     * request is done.
     */
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie) {
        postDelegate = sd;
        postPOA = poa;
        postServant = servant;
        postCookie = cookie;
    }

    // Server interceptors' ending points run first; what they raise replaces the reply.
    private IIOPOutputStream reply(int status, ServiceContext ctx, SystemException ex, IOR fwd) {
        // Every reply carries the ORB's partner service context first, then ctx if one is given.
        ArrayList l = new ArrayList();
        l.add(orb.getPartnerServiceCtx());
        if (ctx != null) {
            l.add(ctx);
        }
        // info.reply gives null to keep this reply, a SystemException to send instead, or an
        // object whose IOR becomes a location forward.
        Object o = info == null ? null : info.reply(status, ex, fwd, l);
        if (o instanceof SystemException) {
            return (IIOPOutputStream) createSystemExceptionResponse((SystemException) o);
        } else if (o != null) {
            return (IIOPOutputStream) createLocationForward(orb.objectToIOR((org.omg.CORBA.Object) o));
        }
        // Only the reply header is written here; the create* callers append the body.
        return connection.createReply(requestId, status, minor, (ServiceContext[]) l.toArray(new ServiceContext[l.size()]));
    }

    public ServerResponse createResponse(ServiceContext ctx) {
        return reply(NO_EXCEPTION, ctx, null, null);
    }

    public ServerResponse createUserExceptionResponse() {
        return reply(USER_EXCEPTION, null, null, null);
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex) {
        IIOPOutputStream o = reply(SYSTEM_EXCEPTION, null, ex, null);
        // The exception body follows the reply header in the same stream.
        Utility.writeSystemException(ex, o);
        return o;
    }

    public ServerResponse createUnknownExceptionResponse(UnknownException ex) {
        // The original exception's text becomes the UNKNOWN message, with COMPLETED_MAYBE.
        return createSystemExceptionResponse(new UNKNOWN(String.valueOf(ex.originalEx), 1229128193, CompletionStatus.COMPLETED_MAYBE));
    }

    public ServerResponse createLocationForward(IOR ior) {
        IIOPOutputStream o = reply(LOCATION_FORWARD, null, null, ior);
        ior.write(o);
        return o;
    }

    /**
     * ResponseHandler entry points for portable skeletons, which write the result or the user
     * exception body themselves.
     */
    public OutputStream createReply() {
        return (OutputStream) createResponse(null);
    }

    public OutputStream createExceptionReply() {
        return (OutputStream) createUserExceptionResponse();
    }
}
