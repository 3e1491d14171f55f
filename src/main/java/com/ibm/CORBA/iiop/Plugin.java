/*
 * The shared plug-in contract: init is given the ORB instance.
 */
package com.ibm.CORBA.iiop;

public interface Plugin {
    void init(ORB orb);
}
