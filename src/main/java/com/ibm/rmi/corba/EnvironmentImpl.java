/*
 * Holds at most one exception for a request; setting replaces it, and clear resets it to null.
 */
package com.ibm.rmi.corba;

public class EnvironmentImpl extends org.omg.CORBA.Environment {
    private Exception exception;

    public void exception(Exception ex) {
        exception = ex;
    }

    public Exception exception() {
        return exception;
    }

    public void clear() {
        exception = null;
    }
}
