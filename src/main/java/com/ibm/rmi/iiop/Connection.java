/*
 * Carries GIOP messages over one socket to a partner ORB. A caller takes an id from nextRequestId,
 * registers a Reply with expect, builds the message with createRequest or createLocateRequest and
 * calls send, then waits on the Reply. The thread that runs run reads each message, joins
 * fragments, and dispatches it in handle. Requests go to the ORB's thread pool. Replies complete
 * the matching Reply. Locate requests are answered inline. The pending map, guarded by its own
 * lock, and the negotiated code sets are shared by both sides. close fails every waiter and
 * deregisters the connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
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
    /**
     * Id of the service context that readPartnerVersion looks for among reply contexts.
     */
    public static final int PARTNER_VERSION_CTX = 1229081874;

    private final com.ibm.CORBA.iiop.ORB orb;
    private final TransportManager manager;
    private final Socket socket;
    private final String key;
    private final OutputStream out;
    private final DataInputStream in;
    /**
     * pending maps an Integer request id to its Reply and is guarded by locking pending itself;
     * partial maps a key to {bytes so far, start time in millis} and is used only by join on the
     * reader thread.
     */
    private final Map pending = new HashMap(), partial = new HashMap(); // partial: fragmented messages by request id
    /**
     * Ids start at 1 and are handed out under the instance lock.
     */
    private int nextRequestId = 1;
    /**
     * Written only under the pending lock; isClosed and run read it without that lock.
     */
    private boolean closed = false;
    /**
     * These stay 0 until a reply carries the partner version context.
     */
    private short partnerMajor, partnerMinor, partnerExtended;
    /**
     * {char, wchar} code set ids, set by codeSetsContext on the client side or readCodeSets on the
     * server side; while null, streams get no code sets.
     */
    private int[] codeSets;
    private ServiceContext codeSetsContext;
    private boolean codeBaseSent;

    /**
     * The constructor only opens the streams; replies arrive only after some thread executes run.
     */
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
        // A null array is accepted, and if the context appears more than once the last one wins.
        for (int i = 0; ctxs != null && i < ctxs.length; i++) {
            if (ctxs[i].getId() == PARTNER_VERSION_CTX) {
                byte[] d = ctxs[i].getData();
                CDRInputStream s = orb.newInputStream(d, d.length);
                // The data is an encapsulation: an endian octet, then a ushort extended version
                // and a ulong whose high 16 bits are the major and low 16 bits the minor, so
                // 0x00010002 gives 1.2.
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
        // The context is built once under the lock; later calls return the cached one even if they
        // pass a different server component.
        if (codeSetsContext == null) {
            // With no server component, the ORB's own char and wchar encodings are proposed
            // unchanged.
            codeSets = server == null ? new int[] {orb.getCharEncoding(), orb.getWCharEncoding()}
                : new int[] {pick(orb.getCharEncoding(), server.getCharNative(), server.getCharConversions()),
                    pick(orb.getWCharEncoding(), server.getWCharNative(), server.getWCharConversions())};
            com.ibm.CORBA.iiop.CDROutputStream o = orb.newOutputStream();
            o.putEndian();
            o.write_ulong(codeSets[0]);
            o.write_ulong(codeSets[1]);
            // Endian octet followed by char then wchar ids, the same layout readCodeSets parses.
            codeSetsContext = new com.ibm.rmi.ServiceContext(org.omg.IOP.CodeSets.value, o.toByteArray());
        }
        return codeSetsContext;
    }

    /**
     * Keeps our code set if the server lists it among its conversions, otherwise the server's
     * native one. For example, mine UTF_8, theirs ISO_8859_1 and conversions {UTF_16} gives
     * ISO_8859_1. conversions must be non-null.
     */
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
        // If several CodeSets contexts appear, the last one wins; with none, the previously stored
        // code sets, possibly null, are returned.
        for (int i = 0; ctxs != null && i < ctxs.length; i++) {
            if (ctxs[i].getId() == org.omg.IOP.CodeSets.value) {
                byte[] d = ctxs[i].getData();
                CDRInputStream s = orb.newInputStream(d, d.length);
                s.consumeEndian();
                // Stored connection-wide, so every later stream built by message or handle uses
                // these code sets.
                codeSets = new int[] {s.read_ulong(), s.read_ulong()};
            }
        }
        return codeSets;
    }

    /**
     * Every outgoing message is built here so that the negotiated code sets are applied to it.
     */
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

    public IIOPOutputStream createRequest(int id, IOR target, String op, boolean response, byte minor, ServiceContext[] ctxs) {
        IIOPOutputStream o = message(minor, IIOPOutputStream.REQUEST);
        o.setRequestId(id);
        o.setResponseExpected(response);
        byte[] k = target.getProfile().getObjectKeyObject().getBytes();
        // GIOP 1.0/1.1 header order: contexts, id, response flag, three reserved octets in 1.1
        // only, object key, operation, then an empty requesting principal.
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
            // GIOP 1.2 response flags octet: 3 when a reply is expected, 0 otherwise.
            o.write_octet((byte) (response ? 3 : 0));
            o.write_octet_array(new byte[3], 0, 3);
            writeTarget(o, target);
            o.write_string(op);
            writeContexts(o, ctxs);
            // In GIOP 1.2 the body starts on an 8-byte boundary.
            o.alignBody();
        }
        return o;
    }

    public IIOPOutputStream createLocateRequest(int id, IOR target, byte minor) {
        IIOPOutputStream o = message(minor, IIOPOutputStream.LOCATE_REQUEST);
        o.setRequestId(id);
        o.write_ulong(id);
        if (minor >= 2) {
            writeTarget(o, target);
        } else {
            writeOctets(o, target.getProfile().getObjectKeyObject().getBytes());
        }
        return o;
    }

    // GIOP 1.2 TargetAddress in the ORB's addressing disposition: 0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr.
    private void writeTarget(IIOPOutputStream o, IOR ior) {
        short d = orb.getAddressingDisposition();
        Profile p = ior.getProfile();
        o.write_short(d);
        if (d == 0) {
            writeOctets(o, p.getObjectKeyObject().getBytes());
        } else if (d == 1) {
            p.write(o);
        } else {
            // Finds the index of the selected profile in the IOR by identity; the loop relies on p
            // being one of ior's profiles.
            int i = 0;
            while (ior.getProfile(i) != p) {
                i++;
            }
            o.write_ulong(i);
            ior.write(o);
        }
    }

    // The object key of a GIOP 1.2 TargetAddress.
    static byte[] readTarget(CDRInputStream s) {
        // Mirrors writeTarget. Any disposition other than 0 or 1 is read as a full IOR, and only 2
        // reads a profile index first.
        short d = s.read_short();
        if (d == 0) {
            return CDRReader.readOctets(s);
        }
        int i = d == 2 ? s.read_ulong() : 0;
        Profile p = d == 1 ? new Profile(s) : new com.ibm.rmi.IOR(s.orb(), s).getProfile(i);
        return p.getObjectKeyObject().getBytes();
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

    /**
     * Writes a length-prefixed octet sequence.
     */
    static void writeOctets(IIOPOutputStream o, byte[] b) {
        o.write_ulong(b.length);
        o.write_octet_array(b, 0, b.length);
    }

    static void writeContexts(IIOPOutputStream o, ServiceContext[] ctxs) {
        // A null array is written as zero contexts; each context is its id followed by its data as
        // an octet sequence.
        int n = ctxs == null ? 0 : ctxs.length;
        o.write_ulong(n);
        for (int i = 0; i < n; i++) {
            o.write_ulong(ctxs[i].getId());
            writeOctets(o, ctxs[i].getData());
        }
    }

    static ServiceContext[] readContexts(CDRInputStream s) {
        // Reads the layout written by writeContexts.
        ServiceContext[] ctxs = new ServiceContext[s.read_ulong()];
        for (int i = 0; i < ctxs.length; i++) {
            int id = s.read_ulong();
            byte[] d = new byte[s.read_ulong()];
            s.read_octet_array(d, 0, d.length);
            ctxs[i] = new com.ibm.rmi.ServiceContext(id, d);
        }
        return ctxs;
    }

    /**
     * Only for GIOP 1.2, moves the read index to the next multiple of 8 without passing the
     * message end. For example, index 45 becomes 48, or 46 if size is 46. An index already at the
     * end is left as is.
     */
    static void alignBody(CDRInputStream s, byte minor, int size) {
        int i = s.getIndex();
        if (minor >= 2 && i < size) {
            s.setIndex(Math.min((i + 7) & ~7, size));
        }
    }

    public void send(IIOPOutputStream msg) {
        byte[] b = msg.getMessage();
        // All fragments of one message are written under the out lock, so concurrent senders
        // cannot interleave frames.
        synchronized (out) {
            try {
                write(b);
                out.flush();
            } catch (IOException e) {
                // A failed write closes the connection, failing every pending Reply, and reports
                // COMPLETED_MAYBE because part of the message may already be out.
                close();
                throw new COMM_FAILURE("Write failed: " + e, 1229128197, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    // Past FragmentSize (GIOP 1.1, 1.2): the message's start with the more-fragments flag, then Fragment messages.
    private void write(byte[] b) throws IOException {
        // b[5] is the GIOP minor version. h is the fragment header length: 12 bytes plus the
        // 4-byte request id in 1.2. The message goes out whole when no positive fragment size is
        // set, when it is GIOP 1.0, or when it fits.
        int max = orb.getFragmentSize(), h = b[5] == 2 ? 16 : 12, at = max;
        if (max <= 0 || b[5] < 1 || b.length <= max) {
            out.write(b);
            return;
        }
        frame(Arrays.copyOf(b, max), true);
        while (at < b.length) {
            // Each later fragment carries at most max-h bytes rounded down to a multiple of 8.
            // With max 1024, h 16 and a 2500-byte message, the frames carry 1024, 1008 and 468
            // bytes, and only the last clears the more flag.
            int n = Math.min((max - h) & ~7, b.length - at);
            // copyOf keeps the first h bytes of the original as the header; the arraycopy then
            // fills the n payload bytes.
            byte[] f = Arrays.copyOf(b, h + n); // the header, and the request id in GIOP 1.2
            f[7] = IIOPOutputStream.FRAGMENT;
            System.arraycopy(b, at, f, h, n);
            frame(f, (at += n) < b.length);
        }
    }

    private void frame(byte[] f, boolean more) throws IOException {
        boolean little = (f[6] & 1) != 0;
        // Flag bit 0 gives the byte order and bit 1 marks more fragments. The size field is
        // rewritten in the message's own byte order as the frame length minus the 12-byte header.
        f[6] = (byte) (more ? f[6] | 2 : f[6] & ~2);
        ByteBuffer.wrap(f, 8, 4).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).putInt(f.length - 12);
        out.write(f);
    }

    // Joins fragments to their message: null until its last part; a message not complete within FragmentTimeout is dropped.
    private byte[] join(byte[] m, boolean little) {
        // The more-fragments flag only counts from GIOP 1.1 on.
        boolean more = m[5] > 0 && (m[6] & 2) != 0, frag = m[7] == IIOPOutputStream.FRAGMENT;
        if (!more && !frag) {
            return m;
        }
        int h = m[5] == 2 ? 16 : 12;
        // GIOP 1.2 keys fragments by the request id at offset 12. Earlier versions share the key
        // -1, so only one fragmented message can be in progress at a time.
        Integer id = h == 16 ? ByteBuffer.wrap(m, 12, 4).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt() : -1;
        // The entry is removed up front and put back only when more fragments follow.
        Object[] p = (Object[]) partial.remove(id);
        if (frag) {
            // A fragment with no started message, or one older than the timeout, is discarded.
            // Since the entry was already removed, the remaining fragments of that message are
            // dropped too.
            if (p == null || System.currentTimeMillis() - (Long) p[1] > orb.getFragmentTimeout()) {
                return null;
            }
            byte[] a = (byte[]) p[0];
            // Appends the fragment's payload, everything after its h header bytes, to the bytes
            // gathered so far.
            byte[] j = Arrays.copyOf(a, a.length + m.length - h);
            System.arraycopy(m, h, j, a.length, m.length - h);
            m = j;
        }
        if (more) {
            // The first part's timestamp is kept, so the timeout counts from the start of the
            // message.
            partial.put(id, new Object[] {m, p != null ? p[1] : (Object) System.currentTimeMillis()});
            return null;
        }
        return m;
    }

    // Registers the waiter for a reply before the request goes out.
    public Reply expect(int id) {
        // This must run before send: complete drops replies whose id is not registered, so a fast
        // reply would otherwise be lost. On a closed connection it throws COMPLETED_NO because
        // nothing was sent.
        Reply r = new Reply();
        synchronized (pending) {
            if (closed) {
                throw new COMM_FAILURE("Connection closed", 1229128198, CompletionStatus.COMPLETED_NO);
            }
            pending.put(Integer.valueOf(id), r);
        }
        return r;
    }

    /**
     * After this, a reply that still arrives for the id is silently dropped by complete.
     */
    public void forget(int id) {
        synchronized (pending) {
            pending.remove(Integer.valueOf(id));
        }
    }

    // A reply, or the failure that ended the wait for it.
    public static final class Reply {
        /**
         * Stays -1 on the failure set by close.
         */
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

        /**
         * Returns true once a stream or failure is set, and false only when a positive timeout
         * runs out; a timeout of 0 or less waits indefinitely. The loop also absorbs spurious
         * wakeups.
         */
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
            // The loop ends only on an exception, including end of stream or the socket being
            // closed by close.
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                if (head[0] != 'G' || head[1] != 'I' || head[2] != 'O' || head[3] != 'P') {
                    throw new IOException("Not a GIOP message");
                }
                boolean little = (head[6] & 1) != 0;
                // Bytes 8 to 11 hold the body size in the byte order given by flag bit 0;
                // big-endian 00 00 01 00 means 256 more bytes.
                int size = little ? (head[8] & 0xff) | (head[9] & 0xff) << 8 | (head[10] & 0xff) << 16 | (head[11] & 0xff) << 24
                                  : (head[11] & 0xff) | (head[10] & 0xff) << 8 | (head[9] & 0xff) << 16 | (head[8] & 0xff) << 24;
                byte[] msg = new byte[12 + size];
                System.arraycopy(head, 0, msg, 0, 12);
                in.readFully(msg, 12, size);
                // Null while a fragmented message still has parts outstanding.
                msg = join(msg, little);
                if (msg != null) {
                    handle(msg[5], msg[7], msg, little);
                }
            }
        } catch (Exception e) {
            if (!closed) {
                Trc.info(e, CLASS, "run:240");
            }
        }
        close();
    }

    private void handle(byte minor, byte type, byte[] msg, boolean little) {
        // Reading starts after the 12-byte header, using the negotiated code sets if any.
        CDRInputStream s = orb.newInputStream(msg, msg.length, little);
        s.setGIOPMinor(minor);
        s.setIndex(12);
        if (codeSets != null) {
            s.setCodeSets(codeSets[0], codeSets[1]);
        }
        switch (type) {
            case IIOPOutputStream.REQUEST:
                // Requests are parsed and served on a pool thread from the raw bytes, so this
                // thread can keep reading.
                ServerRequestReader r = new ServerRequestReader(orb, this, msg, little, minor);
                orb.getThreadPool().run(r);
                break;
            case IIOPOutputStream.REPLY: {
                // GIOP 1.0/1.1 put the contexts before the id, while 1.2 puts them after the
                // status, matching createReply.
                ServiceContext[] ctxs = minor < 2 ? readContexts(s) : null;
                int id = s.read_ulong();
                int status = s.read_ulong();
                if (minor >= 2) {
                    ctxs = readContexts(s);
                }
                alignBody(s, minor, msg.length);
                // Every reply refreshes the partner version if it carries the context.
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
            // CancelRequest messages are ignored here.
            case IIOPOutputStream.CANCEL_REQUEST:
                break;
            default:
                // An unknown message type closes the connection.
                close();
        }
    }

    /**
     * A reply for an id that is not pending is dropped. The waiter is signalled outside the
     * pending lock.
     */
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
        byte[] k = minor >= 2 ? readTarget(s) : CDRReader.readOctets(s);
        IIOPOutputStream o = message(minor, IIOPOutputStream.LOCATE_REPLY);
        o.write_ulong(id);
        IOR forward = null;
        int status = 1;
        try {
            // Status becomes 0 when no subcontract owns the key or the object does not exist. A
            // forward IOR from the subcontract turns the status into 2 and is appended after the
            // status.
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
        // The LocateReply is sent from the reader thread itself.
        send(o);
    }

    public void close() {
        // closed is checked and set under the pending lock, so only the first call fails the
        // waiters; each gets COMPLETED_MAYBE since its request may have been processed.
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
            // Closing the socket makes readFully in run throw, ending the reader loop; run's own
            // call to close then returns at once.
            socket.close();
        } catch (IOException e) {
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
