/*
 * Holds a reference's IOR and, when the servant lives in this ORB, a wrapper for it so calls can
 * go straight to the servant. servant_preinvoke and servant_postinvoke bracket each such call and
 * keep a count of calls in progress, which unexport sets to -1. setServant, unexport and the
 * counter methods share the object's lock.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerDelegate;

// A client delegate: the reference's IOR, and the servant when it lives in this ORB.
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
        implements com.ibm.CORBA.iiop.ClientSubcontract {
    protected com.ibm.CORBA.iiop.ORB orb;
    protected com.ibm.rmi.IOR ior;
    protected ServerDelegate serverDelegate;
    private ServantObjectImpl servant;
    private int requests = 0;

    public void setOrb(com.ibm.CORBA.iiop.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerDelegate sd) {
        this.orb = orb;
        this.ior = ior;
        setServant(servant, sd);
    }

    public synchronized void setServant(Object servant, ServerDelegate sd) {
        this.serverDelegate = sd;
        this.servant = servant == null ? null : new ServantObjectImpl(servant);
        requests = 0;
    }

    public com.ibm.CORBA.iiop.ORB getORB() {
        return orb;
    }

    public IOR marshal() {
        return ior;
    }

    public ServantObjectImpl getServant() {
        return servant;
    }

    // Counts calls in progress; -1 once the object has been unexported.
    public synchronized int incrementRequestCounter() {
        // Increments return a negative count unchanged and decrements act only above zero, so the
        // -1 holds until setServant resets it to 0.
        return requests < 0 ? requests : ++requests;
    }

    public synchronized void decrementRequestCounter(ServantObjectImpl so) {
        if (requests > 0) {
            requests--;
        }
    }

    public boolean is_local(org.omg.CORBA.Object self) {
        return getServant() != null;
    }

    // A call to a servant of this ORB, counted as a remote one; null sends the stub remote.
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
        ServantObjectImpl so = getServant();
        // Null also when the servant is not of the stub's expected type, so the stub marshals the
        // call instead.
        if (so == null || !expectedType.isInstance(so.servant)) {
            return null;
        }
        // The servant was read without the lock, so an unexport between that read and this
        // increment shows up here as a negative count.
        if (incrementRequestCounter() < 0) {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (3) for " + operation, 1229126675, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        orb.setProxyServantInvoke(so);
        return so;
    }

    /**
     * Pairs with a servant_preinvoke that returned a servant.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servant) {
        decrementRequestCounter((ServantObjectImpl) servant);
        orb.clearProxyServantInvoke();
    }

    public synchronized void unexport() {
        servant = null;
        serverDelegate = null;
        requests = -1;
    }
}
