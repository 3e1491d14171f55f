/*
 * Marker type that IIOPOutputStream implements and dispatch returns.
 */
package com.ibm.CORBA.iiop;

public interface ServerResponse {
}
