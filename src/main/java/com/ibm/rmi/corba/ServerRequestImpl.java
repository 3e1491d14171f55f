/*
 * Gives a Dynamic Skeleton servant the operation and arguments of a request, and keeps its result
 * or exception for the reply. arguments() reads the in and inout values from the request stream
 * into the caller's NVList, then runs the receive_request interceptors. marshalReplyParams later
 * writes the result, followed by the out and inout values, in the same list order.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.portable.OutputStream;

// The DSI view of an incoming request.
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest {
    private final ServerRequestReader request;
    private final InterceptorManager im;
    private final ServerRequestInfoImpl info;
    private final Object servant;
    private NVList args;
    private Any result, exception;

    public ServerRequestImpl(ServerRequestReader request, com.ibm.CORBA.iiop.ORB orb, InterceptorManager im,
            ServerRequestInfoImpl info, Object servant) {
        this.request = request;
        this.im = im;
        this.info = info;
        this.servant = servant;
    }

    public String operation() {
        return request.getOperationName();
    }

    public void arguments(NVList args) {
        if (this.args != null) {
            // The arguments have already been read from the stream, so a second list could not be
            // filled.
            throw new BAD_INV_ORDER("arguments() called twice", 1229124377, CompletionStatus.COMPLETED_NO);
        }
        this.args = args;
        NVListImpl.marshal(args, ARG_OUT.value, request, null);
        // receive_request runs once the arguments are known
        if (im.haveServerInterceptors()) {
            info.setTarget(servant);
            im.iterateReceiveRequest(info);
        }
    }

    public void set_result(Any any) {
        result = any;
    }

    public void set_exception(Any any) {
        exception = any;
    }

    public Context ctx() {
        throw new NO_IMPLEMENT("ctx() not implemented", 1229125927, CompletionStatus.COMPLETED_NO);
    }

    public Any checkResultCalled() {
        // Returns the exception the servant set, or null when it set none.
        return exception;
    }

    public void marshalReplyParams(OutputStream out) {
        // Either part may be missing: no result was set, or arguments() was never called.
        if (result != null) result.write_value(out);
        if (args != null) NVListImpl.marshal(args, ARG_IN.value, null, out);
    }
}
