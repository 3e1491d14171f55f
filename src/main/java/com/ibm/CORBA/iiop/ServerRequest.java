/*
 * Marker extending Request, the type ServerSubcontract.dispatch accepts.
 */
package com.ibm.CORBA.iiop;

public interface ServerRequest extends Request {
}
