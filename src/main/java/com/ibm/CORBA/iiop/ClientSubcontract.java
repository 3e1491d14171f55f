/*
 * Yields the IOR of a reference, used by ClientDelegate.is_equivalent.
 */
package com.ibm.CORBA.iiop;

public interface ClientSubcontract {
    IOR marshal();
}
