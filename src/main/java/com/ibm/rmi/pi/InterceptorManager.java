package com.ibm.rmi.pi;

import java.util.List;

public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private final com.ibm.rmi.corba.ORB orb;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    public boolean haveClientInterceptors() {
        return false;
    }

    public boolean haveServerInterceptors() {
        return false;
    }

    public void setThreadCurrent(Object current) {
    }

    public void iterateReceiveRequest(ServerRequestInfoImpl info) {
    }

    public List runPreInit(List initializerClassNames) {
        return initializerClassNames;
    }

    public void runPostInit(List initializers) {
    }

    public void initComplete(CurrentImpl current) {
    }
}
