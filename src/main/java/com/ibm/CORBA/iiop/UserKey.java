/*
 * A key that can be handed over as its raw bytes.
 */
package com.ibm.CORBA.iiop;

public interface UserKey {
    byte[] getBytes();
}
