/*
 * Creates server and client TCP sockets using the ORB's connect timeout and listen backlog, which
 * init must read before either create method is used.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

// The default Transport plug-in: plain TCP sockets.
public class SocketTransport implements Transport {
    private int connectTimeout;
    private int backlog;

    public void init(ORB orb) {
        connectTimeout = orb.getConnectTimeout();
        backlog = orb.getSocketQueueDepth();
    }

    public ServerSocket createServerSocket(String host, int port) throws IOException {
        // A null host binds to all local addresses.
        return new ServerSocket(port, backlog, host == null ? null : InetAddress.getByName(host));
    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket s = new Socket();
        // Socket.connect takes connectTimeout in milliseconds, and 0 waits without limit; Nagle's
        // algorithm is then turned off.
        s.connect(new InetSocketAddress(host, port), connectTimeout);
        s.setTcpNoDelay(true);
        return s;
    }
}
