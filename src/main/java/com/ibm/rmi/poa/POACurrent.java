package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.CurrentPackage.NoContext;

public class POACurrent extends LocalObject implements Current {
    public POA get_POA() throws NoContext {
        throw new NoContext();
    }

    public byte[] get_object_id() throws NoContext {
        throw new NoContext();
    }
}
