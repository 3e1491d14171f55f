/*
 * Abstract base ORB. It leaves settings, buffer pools, plug-ins, the subcontract registry, the
 * client GIOP and the stream factories to a subclass. It owns a single transport manager, created
 * by setTransportMode and returned by getTransport, which answers null until then.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportManager;

import org.omg.CORBA.portable.ObjectImpl;

// The hooks of the ORB that the transport, streams and subcontracts see.
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    /**
     * Created with the ORB; its readProperties does nothing.
     */
    protected final Interop interop = new Interop();
    private TransportManager transport;

    // Interoperability settings: none are read beyond the ORB's own properties yet.
    protected class Interop {
        public void readProperties() {
        }
    }

    /**
     * Null until setTransportMode has run.
     */
    public TransportManager getTransport() {
        return transport;
    }

    // Creates the transport manager once the thread pool and transport mode are known.
    protected void setTransportMode() {
        // Later calls keep the first manager.
        if (transport == null) {
            // The manager is built with this ORB cast to com.ibm.CORBA.iiop.ORB, so a concrete
            // subclass must be of that type.
            transport = new TransportManager((com.ibm.CORBA.iiop.ORB) this);
        }
    }

    protected abstract String getORBInitialHost();

    protected abstract int getORBInitialPort();

    public abstract int getCharEncoding();

    public abstract int getWCharEncoding();

    public abstract int getWCharDefault();

    public abstract String getORBServerHost();

    protected abstract int getFragmentSize();

    public abstract BufferPool getBufferPool();

    public abstract BufferPool getLargeDataBufferPool();

    protected abstract ServiceContext getPartnerServiceCtx();

    protected abstract CodeSetComponentInfo getCodeSetComponentInfo();

    protected abstract ObjectImpl getCodeBaseServant(PartnerVersion sender);

    /**
     * Plug-ins are looked up by name, by interface name, or all at once.
     */
    public abstract Plugin getPlugin(String pluginName);

    public abstract Plugin[] getPlugins(String interfaceName);

    public abstract Plugin[] getPlugins();

    public abstract SubcontractRegistry getSubcontractRegistry();

    protected abstract ClientGIOP getClientGIOP();

    /**
     * Input streams over an existing buffer. The variants add an offset and capacity, an explicit
     * byte order, or further arguments, all handled by the subclass.
     */
    protected abstract CDRInputStream newInputStream(byte[] buffer, int size);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int offset, int size, int capacity);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian, int waxJNI, int owningPool);

    protected abstract CDROutputStream newOutputStream();

    protected abstract CDROutputStream newOutputStream(int bufferSize, int capacity);
}
