package com.ibm.rmi.corba;

// Runs a deferred request on its own thread and tells the ORB when the response is in.
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
        request.defer();
    }

    public void run() {
        request.completeRequest();
        if (notifyORB) {
            orb.notifyResponse();
        }
    }
}
