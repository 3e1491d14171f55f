/*
 * Gives a request's object key and operation name.
 */
package com.ibm.CORBA.iiop;

public interface Request {
    ObjectKey getObjectKeyObject();

    String getOperationName();
}
