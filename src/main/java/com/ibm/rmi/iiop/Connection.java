package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

// A GIOP connection to a partner ORB: sends messages, reads them on its reader thread and routes them.
public class Connection implements Runnable, PartnerVersion {
    private static final String CLASS = Connection.class.getName();
    public static final int PARTNER_VERSION_CTX = 1229081874;

    private final com.ibm.CORBA.iiop.ORB orb;
    private final TransportManager manager;
    private final Socket socket;
    private final String key;
    private final OutputStream out;
    private final DataInputStream in;
    private final Map pending = new HashMap();
    private int nextRequestId = 1;
    private boolean closed = false;
    private short partnerMajor, partnerMinor, partnerExtended;
    private int[] codeSets;
    private ServiceContext codeSetsContext;
    private boolean codeBaseSent;

    public Connection(com.ibm.CORBA.iiop.ORB orb, TransportManager manager, Socket socket, String key) throws IOException {
        this.orb = orb;
        this.manager = manager;
        this.socket = socket;
        this.key = key;
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
    }

    public com.ibm.CORBA.iiop.ORB getORB() {
        return orb;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    // Takes the partner's version from its partner version service context, if it sent one.
    void readPartnerVersion(ServiceContext[] ctxs) {
        for (int i = 0; ctxs != null && i < ctxs.length; i++) {
            if (ctxs[i].getId() == PARTNER_VERSION_CTX) {
                byte[] d = ctxs[i].getData();
                CDRInputStream s = orb.newInputStream(d, d.length);
                s.consumeEndian();
                partnerExtended = s.read_ushort();
                int v = s.read_ulong();
                partnerMajor = (short) (v >>> 16);
                partnerMinor = (short) v;
            }
        }
    }

    // Client side: the code sets context naming the transmission code sets for a server, ours where it takes them, else its native ones.
    public synchronized ServiceContext codeSetsContext(com.ibm.CORBA.iiop.CodeSetComponentInfo server) {
        if (codeSetsContext == null) {
            codeSets = server == null ? new int[] {orb.getCharEncoding(), orb.getWCharEncoding()}
                : new int[] {pick(orb.getCharEncoding(), server.getCharNative(), server.getCharConversions()),
                    pick(orb.getWCharEncoding(), server.getWCharNative(), server.getWCharConversions())};
            com.ibm.CORBA.iiop.CDROutputStream o = orb.newOutputStream();
            o.putEndian();
            o.write_ulong(codeSets[0]);
            o.write_ulong(codeSets[1]);
            codeSetsContext = new com.ibm.rmi.ServiceContext(1, o.toByteArray());
        }
        return codeSetsContext;
    }

    private static int pick(int mine, int theirs, int[] conversions) {
        for (int i = 0; i < conversions.length; i++) {
            if (conversions[i] == mine) {
                return mine;
            }
        }
        return mine == theirs ? mine : theirs;
    }

    // Server side: takes the code sets a client names in its code sets context.
    int[] readCodeSets(ServiceContext[] ctxs) {
        for (int i = 0; ctxs != null && i < ctxs.length; i++) {
            if (ctxs[i].getId() == 1) {
                byte[] d = ctxs[i].getData();
                CDRInputStream s = orb.newInputStream(d, d.length);
                s.consumeEndian();
                codeSets = new int[] {s.read_ulong(), s.read_ulong()};
            }
        }
        return codeSets;
    }

    private IIOPOutputStream message(byte minor, byte type) {
        IIOPOutputStream o = new IIOPOutputStream(orb, this, minor, type);
        if (codeSets != null) {
            o.setCodeSets(codeSets[0], codeSets[1]);
        }
        return o;
    }

    // True once: the first request on a connection carries the SendingContextRunTime context.
    public synchronized boolean sendCodeBase() {
        boolean first = !codeBaseSent;
        codeBaseSent = true;
        return first;
    }

    public synchronized int nextRequestId() {
        return nextRequestId++;
    }

    public IIOPOutputStream createRequest(int id, ObjectKey objectKey, String op, boolean response, byte minor, ServiceContext[] ctxs) {
        IIOPOutputStream o = message(minor, IIOPOutputStream.REQUEST);
        o.setRequestId(id);
        o.setResponseExpected(response);
        byte[] k = objectKey.getBytes();
        if (minor < 2) {
            writeContexts(o, ctxs);
            o.write_ulong(id);
            o.write_boolean(response);
            if (minor == 1) {
                o.write_octet_array(new byte[3], 0, 3);
            }
            writeOctets(o, k);
            o.write_string(op);
            o.write_ulong(0);
        } else {
            o.write_ulong(id);
            o.write_octet((byte) (response ? 3 : 0));
            o.write_octet_array(new byte[3], 0, 3);
            o.write_short((short) 0);
            writeOctets(o, k);
            o.write_string(op);
            writeContexts(o, ctxs);
            o.alignBody();
        }
        return o;
    }

    public IIOPOutputStream createLocateRequest(int id, ObjectKey objectKey, byte minor) {
        IIOPOutputStream o = message(minor, IIOPOutputStream.LOCATE_REQUEST);
        o.setRequestId(id);
        o.write_ulong(id);
        if (minor >= 2) {
            o.write_short((short) 0);
        }
        writeOctets(o, objectKey.getBytes());
        return o;
    }

    public IIOPOutputStream createReply(int id, int status, byte minor, ServiceContext[] ctxs) {
        IIOPOutputStream o = message(minor, IIOPOutputStream.REPLY);
        o.setRequestId(id);
        o.setReplyStatus(status);
        if (minor < 2) {
            writeContexts(o, ctxs);
            o.write_ulong(id);
            o.write_ulong(status);
        } else {
            o.write_ulong(id);
            o.write_ulong(status);
            writeContexts(o, ctxs);
            o.alignBody();
        }
        return o;
    }

    static void writeOctets(IIOPOutputStream o, byte[] b) {
        o.write_ulong(b.length);
        o.write_octet_array(b, 0, b.length);
    }

    static void writeContexts(IIOPOutputStream o, ServiceContext[] ctxs) {
        int n = ctxs == null ? 0 : ctxs.length;
        o.write_ulong(n);
        for (int i = 0; i < n; i++) {
            o.write_ulong(ctxs[i].getId());
            writeOctets(o, ctxs[i].getData());
        }
    }

    static ServiceContext[] readContexts(CDRInputStream s) {
        ServiceContext[] ctxs = new ServiceContext[s.read_ulong()];
        for (int i = 0; i < ctxs.length; i++) {
            int id = s.read_ulong();
            byte[] d = new byte[s.read_ulong()];
            s.read_octet_array(d, 0, d.length);
            ctxs[i] = new com.ibm.rmi.ServiceContext(id, d);
        }
        return ctxs;
    }

    static void alignBody(CDRInputStream s, byte minor, int size) {
        int i = s.getIndex();
        if (minor >= 2 && i < size) {
            s.setIndex(Math.min((i + 7) & ~7, size));
        }
    }

    public void send(IIOPOutputStream msg) {
        byte[] b = msg.getMessage();
        synchronized (out) {
            try {
                out.write(b);
                out.flush();
            } catch (IOException e) {
                close();
                throw new COMM_FAILURE("Write failed: " + e, 1229128197, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    // Registers the waiter for a reply before the request goes out.
    public Reply expect(int id) {
        Reply r = new Reply();
        synchronized (pending) {
            if (closed) {
                throw new COMM_FAILURE("Connection closed", 1229128198, CompletionStatus.COMPLETED_NO);
            }
            pending.put(Integer.valueOf(id), r);
        }
        return r;
    }

    public void forget(int id) {
        synchronized (pending) {
            pending.remove(Integer.valueOf(id));
        }
    }

    // A reply, or the failure that ended the wait for it.
    public static final class Reply {
        public int status = -1;
        public CDRInputStream stream;
        public ServiceContext[] contexts;
        public SystemException failure;

        synchronized void set(int st, CDRInputStream s, ServiceContext[] c, SystemException f) {
            status = st;
            stream = s;
            contexts = c;
            failure = f;
            notifyAll();
        }

        public synchronized boolean await(long timeout) throws InterruptedException {
            long end = System.currentTimeMillis() + timeout;
            while (stream == null && failure == null) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    return false;
                }
                wait(timeout > 0 ? left : 0);
            }
            return true;
        }
    }

    public void run() {
        try {
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                if (head[0] != 'G' || head[1] != 'I' || head[2] != 'O' || head[3] != 'P') {
                    throw new IOException("Not a GIOP message");
                }
                boolean little = (head[6] & 1) != 0;
                int size = little ? (head[8] & 0xff) | (head[9] & 0xff) << 8 | (head[10] & 0xff) << 16 | (head[11] & 0xff) << 24
                                  : (head[11] & 0xff) | (head[10] & 0xff) << 8 | (head[9] & 0xff) << 16 | (head[8] & 0xff) << 24;
                byte[] msg = new byte[12 + size];
                System.arraycopy(head, 0, msg, 0, 12);
                in.readFully(msg, 12, size);
                handle(head[5], head[7], msg, little);
            }
        } catch (Exception e) {
            if (!closed) {
                Trc.info(e, CLASS, "run:240");
            }
        }
        close();
    }

    private void handle(byte minor, byte type, byte[] msg, boolean little) {
        CDRInputStream s = orb.newInputStream(msg, msg.length, little);
        s.setGIOPMinor(minor);
        s.setIndex(12);
        if (codeSets != null) {
            s.setCodeSets(codeSets[0], codeSets[1]);
        }
        switch (type) {
            case IIOPOutputStream.REQUEST:
                ServerRequestReader r = new ServerRequestReader(orb, this, msg, little, minor);
                orb.getThreadPool().run(r);
                break;
            case IIOPOutputStream.REPLY: {
                ServiceContext[] ctxs = minor < 2 ? readContexts(s) : null;
                int id = s.read_ulong();
                int status = s.read_ulong();
                if (minor >= 2) {
                    ctxs = readContexts(s);
                }
                alignBody(s, minor, msg.length);
                readPartnerVersion(ctxs);
                complete(id, status, s, ctxs);
                break;
            }
            case IIOPOutputStream.LOCATE_REQUEST:
                locate(s, minor);
                break;
            case IIOPOutputStream.LOCATE_REPLY: {
                int id = s.read_ulong();
                int status = s.read_ulong();
                alignBody(s, minor, msg.length);
                complete(id, status, s, null);
                break;
            }
            case IIOPOutputStream.CANCEL_REQUEST:
                break;
            default:
                close();
        }
    }

    private void complete(int id, int status, CDRInputStream s, ServiceContext[] ctxs) {
        Reply r;
        synchronized (pending) {
            r = (Reply) pending.remove(Integer.valueOf(id));
        }
        if (r != null) {
            r.set(status, s, ctxs, null);
        }
    }

    // Answers a LocateRequest: 0 unknown object, 1 object here, 2 forward (with the IOR).
    private void locate(CDRInputStream s, byte minor) {
        int id = s.read_ulong();
        if (minor >= 2) {
            s.read_short();
        }
        byte[] k = new byte[s.read_ulong()];
        s.read_octet_array(k, 0, k.length);
        IIOPOutputStream o = message(minor, IIOPOutputStream.LOCATE_REPLY);
        o.write_ulong(id);
        IOR forward = null;
        int status = 1;
        try {
            ObjectKey objectKey = new ObjectKey(k);
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(objectKey);
            if (sc == null) {
                status = 0;
            } else {
                forward = sc.locate(objectKey);
            }
        } catch (OBJECT_NOT_EXIST e) {
            status = 0;
        }
        o.write_ulong(forward != null ? 2 : status);
        if (forward != null) {
            o.alignBody();
            forward.write(o);
        }
        send(o);
    }

    public void close() {
        synchronized (pending) {
            if (closed) {
                return;
            }
            closed = true;
            for (Iterator i = pending.values().iterator(); i.hasNext();) {
                ((Reply) i.next()).set(-1, null, null,
                    new COMM_FAILURE("Connection closed", 1229128198, CompletionStatus.COMPLETED_MAYBE));
            }
            pending.clear();
        }
        manager.remove(key, this);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
