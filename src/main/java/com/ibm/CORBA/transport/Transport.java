/*
 * Plug-in that creates the listening and outgoing sockets for a host and port, so the socket kind
 * can be replaced.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public interface Transport extends Plugin {
    ServerSocket createServerSocket(String host, int port) throws IOException;

    Socket createSocket(String host, int port) throws IOException;
}
