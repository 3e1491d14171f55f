package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

// Starts a reader for each connection.
public interface ReaderPool extends Plugin {
    void startReader(Runnable reader, String name);
}
