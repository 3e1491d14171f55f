package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.ReaderPool;

// The default ReaderPool plug-in: a daemon thread per connection reader.
public class ReaderPoolImpl implements ReaderPool {
    public void init(ORB orb) {
    }

    public void startReader(Runnable reader, String name) {
        Thread t = new Thread(reader, name);
        t.setDaemon(true);
        t.start();
    }
}
