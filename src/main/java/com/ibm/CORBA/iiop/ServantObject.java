/*
 * Adds a public typeMismatch flag to the standard ServantObject.
 */
package com.ibm.CORBA.iiop;

public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    public boolean typeMismatch;
}
