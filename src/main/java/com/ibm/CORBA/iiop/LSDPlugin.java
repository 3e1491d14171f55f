package com.ibm.CORBA.iiop;

// Host (application server) plug-in; the ORB holds only this interface.
public interface LSDPlugin extends Plugin {

}
