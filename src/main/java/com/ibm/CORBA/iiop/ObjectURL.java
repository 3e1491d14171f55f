/*
 * Declares a single query: whether the object URL is an IOR.
 */
package com.ibm.CORBA.iiop;

public interface ObjectURL {
    boolean isIOR();
}
