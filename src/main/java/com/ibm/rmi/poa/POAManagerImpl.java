/*
 * Counts and gates requests for the POAs that share one manager. Each request calls enter before
 * dispatch and exit after. Every public state operation goes through change, which sets the state
 * under the object's lock and wakes blocked callers. A manager starts out holding, so requests
 * block in enter until activate runs. Passing wait=true makes a state change block until no
 * request is busy.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

// Gates its POAs' requests: holding ones wait, discarding ones get TRANSIENT, inactive ones OBJ_ADAPTER.
public class POAManagerImpl extends LocalObject implements POAManager {
    /**
     * busy counts the requests between a successful enter and its exit; waitIdle returns once it
     * reaches zero.
     */
    private int state = State._HOLDING, busy;

    public void activate() throws AdapterInactive {
        change(State._ACTIVE, false);
    }

    public void hold_requests(boolean wait) throws AdapterInactive {
        change(State._HOLDING, wait);
    }

    public void discard_requests(boolean wait) throws AdapterInactive {
        change(State._DISCARDING, wait);
    }

    public void deactivate(boolean etherealize, boolean wait) throws AdapterInactive {
        change(State._INACTIVE, wait);
    }

    public synchronized State get_state() {
        return State.from_int(state);
    }

    private void change(int s, boolean wait) throws AdapterInactive {
        synchronized (this) {
            // Inactive is final: any later change, including a second deactivate, throws
            // AdapterInactive.
            if (state == State._INACTIVE) throw new AdapterInactive();
            state = s;
            notifyAll();
        }
        if (wait) waitIdle();
    }

    synchronized void waitIdle() {
        // A call made from within a request would wait for its own busy count to drop, so it is
        // refused.
        if (POACurrent.top() != null) throw new BAD_INV_ORDER("wait_for_completion in a request", 1330446339, CompletionStatus.COMPLETED_NO);
        try {
            while (busy > 0) wait();
        } catch (InterruptedException e) {
        }
    }

    synchronized void enter() {
        try {
            while (state == State._HOLDING) wait();
        } catch (InterruptedException e) {
        }
        if (state == State._DISCARDING) throw new TRANSIENT("POAManager discarding", 1330446337, CompletionStatus.COMPLETED_NO);
        if (state != State._ACTIVE) throw new OBJ_ADAPTER("POAManager inactive", 1330446337, CompletionStatus.COMPLETED_NO);
        busy++;
    }

    synchronized void exit() {
        busy--;
        notifyAll();
    }
}
