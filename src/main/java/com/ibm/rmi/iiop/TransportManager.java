/*
 * Owns the ORB's server listener and its client connections. initTransports opens the listener
 * once and starts a daemon thread that accepts sockets, and getConnection reuses or opens an
 * outgoing connection for each host:port key. Each connection, accepted or outgoing, is started on
 * the ReaderPool and tracked so that shutdown can close it. Sockets come from the Transport
 * plug-in, so setTransport must be called before initTransports or getConnection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

// Opens the listener and the outgoing connections through the Transport plug-in, and caches connections per host:port.
public class TransportManager implements Runnable {
    private static final String CLASS = TransportManager.class.getName();
    private final com.ibm.CORBA.iiop.ORB orb;
    /**
     * Outgoing connections keyed by "host:port"; accepted ones have no key and are kept in
     * accepted.
     */
    private final Map connections = new HashMap();
    private final List accepted = new ArrayList();
    private Transport transport;
    private ServerSocket listener;
    private int port;
    private Profile profile;

    public TransportManager(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    // Opens the listener at LocalHost/ListenerPort (0: a port the system picks), once.
    public synchronized void initTransports() {
        if (listener != null) {
            return;
        }
        try {
            listener = transport.createServerSocket(orb.getUserSpecifiedLocalHost(), orb.getListenerPort());
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "initTransports:45");
            throw new INTERNAL("Cannot listen on port " + orb.getListenerPort() + ": " + e, 1229125017, CompletionStatus.COMPLETED_NO);
        }
        // The actual port, so a configured 0 still yields the system-chosen number used by
        // profiles and isOwn.
        port = listener.getLocalPort();
        Thread t = new Thread(this, "ORB listener " + port);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        ServerSocket ss = listener;
        try {
            while (true) {
                // Accepted sockets get TCP_NODELAY like outgoing ones, and a null key because they
                // are not cached for reuse.
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Connection c = new Connection(orb, this, s, null);
                synchronized (this) {
                    accepted.add(c);
                }
                orb.getReaderPool().startReader(c, "ORB reader " + s.getRemoteSocketAddress());
            }
        } catch (IOException e) {
            // Closing the listener in shutdown makes accept throw; in that case the thread ends
            // without logging.
            if (!ss.isClosed()) {
                Trc.ffdc(e, CLASS, "run:66");
            }
        }
    }

    public synchronized Profile getServerIIOPProfile() {
        // The listener must exist first because the profile advertises its port; the profile is
        // built once and then reused.
        initTransports();
        if (profile == null) {
            profile = ((com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager()).establishComponents(
                new Profile(orb.getORBServerHost(), port, null, orb.getCodeSetComponentInfo()), null);
        }
        return profile;
    }

    public synchronized boolean isOwn(Profile p) {
        // Returns false before the listener opens. The host is compared as a string with the
        // advertised host, so the same endpoint under another host name does not match.
        return listener != null && p.getPort() == port && p.getHost().equals(orb.getORBServerHost());
    }

    public Connection getConnection(String host, int port) {
        String key = host + ":" + port;
        // Connecting happens under the lock, so getConnection never creates two live cached
        // connections for one key; a closed cached one is replaced.
        synchronized (this) {
            Connection c = (Connection) connections.get(key);
            if (c != null && !c.isClosed()) {
                return c;
            }
            try {
                c = new Connection(orb, this, transport.createSocket(host, port), key);
            } catch (IOException e) {
                throw new COMM_FAILURE("Cannot connect to " + key + ": " + e, 1229128196, CompletionStatus.COMPLETED_NO);
            }
            connections.put(key, c);
            orb.getReaderPool().startReader(c, "ORB reader " + key);
            return c;
        }
    }

    synchronized void remove(String key, Connection c) {
        // Removes the cached entry only if it still maps to c, so an old connection that closes
        // does not drop its replacement.
        if (key != null && connections.get(key) == c) {
            connections.remove(key);
        }
        accepted.remove(c);
    }

    public void shutdown() {
        List all;
        synchronized (this) {
            try {
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
            }
            all = new ArrayList(connections.values());
            all.addAll(accepted);
        }
        // Connections are closed from a copy and outside the lock, so the live map and list may
        // change while they close.
        for (int i = 0; i < all.size(); i++) {
            ((Connection) all.get(i)).close();
        }
    }
}
