package com.ibm.CORBA.iiop;

// Given by the host in the ORB.init properties under com.ibm.CORBA.ObjectResolver.
public interface ObjectResolver {
    org.omg.CORBA.Object resolve(UserKey key);
}
