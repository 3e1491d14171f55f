/*
 * A single accessor returning the ObjectImpl stub behind an object.
 */
package com.ibm.CORBA.iiop;

public interface DynamicStub {
    org.omg.CORBA.portable.ObjectImpl getStub();
}
