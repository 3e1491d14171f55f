/*
 * Writes the 12-byte GIOP header when built: the bytes 'G','I','O','P', version 1.minor, flags 0
 * (big-endian, no more fragments), the message type and a zero size placeholder. The body follows
 * through the inherited CDR writers. getMessage then patches the size into the placeholder. The
 * request id, response flag and reply status are only held here for the code that sends or
 * dispatches the message.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

// A GIOP message being written for a Connection: the header is written first, the size is set when it is sent.
public class IIOPOutputStream extends com.ibm.rmi.iiop.CDROutputStream implements ServerResponse {
    public static final byte REQUEST = 0, REPLY = 1, CANCEL_REQUEST = 2, LOCATE_REQUEST = 3, LOCATE_REPLY = 4,
        CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6, FRAGMENT = 7;

    protected final Connection connection;
    private final byte minor;
    private int requestId;
    private boolean responseExpected = true;
    /**
     * Stays -1 until a reply status is set.
     */
    private int replyStatus = -1;

    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection connection) {
        // Defaults to a GIOP 1.2 Reply.
        this(orb, connection, (byte) 2, REPLY);
    }

    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection connection, byte minor, byte type) {
        super(orb);
        this.connection = connection;
        this.minor = minor;
        setGIOPMinor(minor);
        write_octet((byte) 'G');
        write_octet((byte) 'I');
        write_octet((byte) 'O');
        write_octet((byte) 'P');
        write_octet((byte) 1);
        write_octet(minor);
        write_octet((byte) 0);
        write_octet(type);
        write_ulong(0);
    }

    public Connection getConnection() {
        return connection;
    }

    public byte getMinor() {
        return minor;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int id) {
        requestId = id;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    public void setResponseExpected(boolean expected) {
        responseExpected = expected;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public void setReplyStatus(int status) {
        replyStatus = status;
    }

    // GIOP 1.2 bodies start on an 8-byte boundary.
    public void alignBody() {
        if (minor >= 2) {
            // Pads with zero octets until the whole stream, header included, is a multiple of 8. A
            // stream of 20 bytes gains 4 zeros and reaches 24. Below minor 2 nothing is added.
            while (size() % 8 != 0) {
                write_octet((byte) 0);
            }
        }
    }

    // The whole message with its size filled in.
    public byte[] getMessage() {
        byte[] msg = toByteArray();
        // The size excludes the 12-byte header, so a 40-byte message gets 28. It is written
        // big-endian into bytes 8 to 11 to match the flags byte of 0.
        int n = msg.length - 12;
        msg[8] = (byte) (n >>> 24);
        msg[9] = (byte) (n >>> 16);
        msg[10] = (byte) (n >>> 8);
        msg[11] = (byte) n;
        return msg;
    }
}
