package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.portable.OutputStream;

// The DSI view of an incoming request.
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest {
    public ServerRequestImpl(ServerRequestReader request, com.ibm.CORBA.iiop.ORB orb, InterceptorManager im,
            ServerRequestInfoImpl info, Object servant) {
    }

    public String operation() {
        throw new NO_IMPLEMENT();
    }

    public void arguments(NVList args) {
        throw new NO_IMPLEMENT();
    }

    public void set_result(Any any) {
        throw new NO_IMPLEMENT();
    }

    public void set_exception(Any any) {
        throw new NO_IMPLEMENT();
    }

    public Context ctx() {
        throw new NO_IMPLEMENT();
    }

    public Any checkResultCalled() {
        throw new NO_IMPLEMENT();
    }

    public void marshalReplyParams(OutputStream out) {
        throw new NO_IMPLEMENT();
    }
}
