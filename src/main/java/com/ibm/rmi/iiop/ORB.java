/*
 * Creates the CDR input and output streams that work with this ORB, and holds one ClientGIOP per
 * ORB, made on the first request for it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.rmi.ClientGIOP;

// Stream factories and the client GIOP of the ORB.
public abstract class ORB extends com.ibm.rmi.corba.ORB {
    private ClientGIOP clientGIOP;

    /**
     * Synchronized so that concurrent first calls still create a single ClientGIOP. A concrete
     * subclass must also extend the ORB class it is cast to, or the first call throws
     * ClassCastException.
     */
    public synchronized ClientGIOP getClientGIOP() {
        if (clientGIOP == null) {
            clientGIOP = new ClientGIOP((com.ibm.CORBA.iiop.ORB) this);
        }
        return clientGIOP;
    }

    public CDRInputStream newInputStream(byte[] buffer, int size) {
        // Reads from offset 0 in big-endian order; only the overloads that take isLittleEndian can
        // select little-endian.
        return new CDRInputStream(this, buffer, 0, size, false);
    }

    public CDRInputStream newInputStream(byte[] buffer, int offset, int size, int capacity) {
        return new CDRInputStream(this, buffer, offset, size, false);
    }

    public CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian) {
        return new CDRInputStream(this, buffer, 0, size, isLittleEndian);
    }

    public CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian, int waxJNI, int owningPool) {
        return new CDRInputStream(this, buffer, 0, size, isLittleEndian);
    }

    public CDROutputStream newOutputStream() {
        // Returns this package's CDROutputStream subclass, typed as the base class.
        return new com.ibm.rmi.iiop.CDROutputStream(this);
    }

    public CDROutputStream newOutputStream(int bufferSize, int capacity) {
        return new com.ibm.rmi.iiop.CDROutputStream(this, bufferSize);
    }

    public IIOPOutputStream newOutputStream(Connection connection) {
        return new IIOPOutputStream(this, connection);
    }
}
