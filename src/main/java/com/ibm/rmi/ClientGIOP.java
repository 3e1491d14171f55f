package com.ibm.rmi;

import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Connection;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;

// Sends requests on their connections and waits for the replies.
public class ClientGIOP {
    private final com.ibm.CORBA.iiop.ORB orb;

    public ClientGIOP(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    // The reply, or null for a oneway request; timeout in ms, 0 waits for ever.
    public Connection.Reply send(IIOPOutputStream request, int timeout) {
        Connection c = request.getConnection();
        if (!request.isResponseExpected()) {
            c.send(request);
            return null;
        }
        int id = request.getRequestId();
        Connection.Reply r = c.expect(id);
        boolean answered = false;
        try {
            c.send(request);
            answered = r.await(timeout);
        } catch (InterruptedException e) {
        } finally {
            if (!answered) {
                c.forget(id);
            }
        }
        if (!answered) {
            throw new NO_RESPONSE("No reply to request " + id + " within " + timeout + " ms", 1229128199, CompletionStatus.COMPLETED_MAYBE);
        }
        if (r.failure != null) {
            throw r.failure;
        }
        return r;
    }
}
