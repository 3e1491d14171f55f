package com.ibm.rmi.pi;

public class ServerRequestInfoImpl {
    private Object target;

    public Object getRequestCurrent() {
        return null;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
