/*
 * Subclass of com.ibm.rmi.iiop.ORB whose added methods mostly just call the inherited ones,
 * declared public here. It adds a count of requests in dispatch, kept under this object's monitor,
 * which shutdown can wait on. shutdown moves the state to SHUTDOWN, waits if asked, then stops the
 * thread pool and transport, wakes waiters on shutdownObj and sets INACTIVE. destroy runs shutdown
 * when needed and ends in DESTROYED.
 */
package com.ibm.CORBA.iiop;

// The concrete ORB: org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB. Widens what the transport and delegates use.
public class ORB extends com.ibm.rmi.iiop.ORB {
    public ORB() {
    }

    // Serves this ORB's initial references to other ORBs on its listener.
    public void createBootstrapServer(java.util.Properties services) {
        // Publishes a Bootstrap object from initialReferenceClient under the INS key "INIT".
        publishINSService("INIT", initialReferenceClient.new Bootstrap());
    }

    // A POA servant's delegate is the root POA.
    public void set_delegate(Object servant) {
        try {
            ((org.omg.PortableServer.Servant) servant)._set_delegate((org.omg.PortableServer.portable.Delegate) resolve_initial_references("RootPOA"));
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new org.omg.CORBA.INTERNAL(e.toString(), 1229125016, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public String getORBId() {
        return super.getORBId();
    }

    public String[] getArguments() {
        return super.getArguments();
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName {
        super.register_initial_reference(id, obj);
    }

    public IOR getServantIOR(PartnerVersion partner) {
        return super.getServantIOR(partner);
    }

    public int getServerId() {
        return super.getServerId();
    }

    public Profile getServerIIOPProfile() {
        return getTransport().getServerIIOPProfile();
    }

    public void checkState() {
        super.checkState();
    }

    public ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    public int getFragmentSize() {
        return super.getFragmentSize();
    }

    public int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    public ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    private int inDispatch;

    // Counts requests in dispatch; false once shut down, so a new request is refused.
    public synchronized boolean dispatching(int n) {
        // Adds n to the count, for example 1 or -1. notifyAll wakes a shutdown waiting for the
        // count to reach zero.
        inDispatch += n;
        notifyAll();
        // The result reflects the state after the count is updated, so a request that raced with
        // shutdown is still counted.
        return getState() < SHUTDOWN;
    }

    public void shutdown(boolean waitForCompletion) {
        checkState();
        setState(SHUTDOWN);
        synchronized (this) {
            // Waits only when asked to. An interrupt ends the wait early, but shutdown still goes
            // on.
            while (waitForCompletion && inDispatch > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (useWorkQueue()) {
            getThreadPool().cleanup();
        }
        if (getTransport() != null) {
            getTransport().shutdown();
        }
        synchronized (shutdownObj) {
            shutdownObj.notifyAll();
        }
        setState(INACTIVE);
    }

    public void destroy() {
        // An ORB already INACTIVE skips shutdown. Otherwise shutdown waits for dispatch to finish
        // before interceptors are destroyed.
        if (checkState(true) != INACTIVE) {
            shutdown(true);
        }
        interceptorManager.destroy();
        setState(DESTROYED);
    }
}
