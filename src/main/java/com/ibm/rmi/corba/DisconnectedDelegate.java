/*
 * Serves as the delegate of a reference that has lost its target: operations that would reach the
 * object throw OBJECT_NOT_EXIST, while bookkeeping calls answer locally.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

// The delegate of an object reference that is no longer connected: every call fails.
public class DisconnectedDelegate extends org.omg.CORBA_2_3.portable.Delegate {
    /**
     * A new exception for each call.
     */
    private static RuntimeException gone() {
        return new OBJECT_NOT_EXIST("Object is disconnected", 1229126676, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw gone();
    }

    /**
     * Nothing is counted, so the reference comes back as is and release does nothing.
     */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj) {
        return obj;
    }

    public void release(org.omg.CORBA.Object obj) {
    }

    public boolean is_a(org.omg.CORBA.Object obj, String repositoryId) {
        throw gone();
    }

    /**
     * Answers true locally instead of throwing.
     */
    public boolean non_existent(org.omg.CORBA.Object obj) {
        return true;
    }

    /**
     * Only the same Java reference is equivalent.
     */
    public boolean is_equivalent(org.omg.CORBA.Object obj, org.omg.CORBA.Object other) {
        return obj == other;
    }

    /**
     * Identity-based, reduced modulo max + 1.
     */
    public int hash(org.omg.CORBA.Object obj, int max) {
        return System.identityHashCode(obj) % (max + 1);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object obj, String operation) {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object obj, org.omg.CORBA.Context ctx, String operation,
            org.omg.CORBA.NVList arg_list, org.omg.CORBA.NamedValue result) {
        throw gone();
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object obj, org.omg.CORBA.Context ctx, String operation,
            org.omg.CORBA.NVList arg_list, org.omg.CORBA.NamedValue result, org.omg.CORBA.ExceptionList exclist,
            org.omg.CORBA.ContextList ctxlist) {
        throw gone();
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw gone();
    }
}
