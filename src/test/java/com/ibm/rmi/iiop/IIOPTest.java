package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

public class IIOPTest {
    public static final String ID = "IDL:test/Calc:1.0";
    static ORB server, client;

    /**
     * Pairs are applied after the two defaults, so they can override them; an odd number of
     * arguments fails with ArrayIndexOutOfBoundsException.
     */
    public static ORB init(String... kv) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return ORB.init(new String[0], p);
    }

    // A servant as an IDL compiler writes its skeleton.
    public static class Calc extends ObjectImpl implements InvokeHandler {
        public String last;

        public String[] _ids() {
            return new String[] {ID};
        }

        /**
         * Dispatches on the operation name, and each branch reads the arguments in the order the
         * caller wrote them; any other name raises BAD_OPERATION, which the caller receives as a
         * system exception.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("div")) {
                int a = in.read_long(), b = in.read_long();
                // When b is 0 the reply is a user exception whose body starts with its repository
                // id, followed by a; the client sees it as an ApplicationException.
                if (b == 0) {
                    OutputStream out = rh.createExceptionReply();
                    out.write_string("IDL:test/DivByZero:1.0");
                    out.write_long(a);
                    return out;
                }
                OutputStream out = rh.createReply();
                out.write_long(a / b);
                return out;
            } else if (op.equals("echo")) {
                OutputStream out = rh.createReply();
                // Replies with the string and the wstring joined into one wstring, then echoes the
                // double, the long sequence with its length, and the object reference.
                out.write_wstring(in.read_string() + in.read_wstring());
                out.write_double(in.read_double());
                int[] seq = new int[in.read_ulong()];
                in.read_long_array(seq, 0, seq.length);
                out.write_ulong(seq.length);
                out.write_long_array(seq, 0, seq.length);
                out.write_Object(in.read_Object());
                return out;
            } else if (op.equals("note")) {
                last = in.read_string();
                // note stores the string in last and may be sent oneway; tests poll last to see it
                // arrive.
                return rh.createReply();
            } else if (op.equals("sleep")) {
                try {
                    Thread.sleep(in.read_long());
                } catch (InterruptedException e) {
                }
                return rh.createReply();
            }
            throw new org.omg.CORBA.BAD_OPERATION(op);
        }
    }

    /**
     * Carries only the type id; its delegate comes from a parsed reference in stub.
     */
    public static class CalcStub extends ObjectImpl {
        public String[] _ids() {
            return new String[] {ID};
        }
    }

    // Sends op with the arguments written by args, retrying on forward; returns the reply.
    interface Args {
        void write(OutputStream out);
    }

    /**
     * Only RemarshalException restarts the loop; other exceptions, including ApplicationException,
     * propagate. With response false, _invoke returns null.
     */
    static InputStream call(ObjectImpl stub, String op, boolean response, Args args) throws ApplicationException {
        while (true) {
            try {
                OutputStream out = stub._request(op, response);
                args.write(out);
                return stub._invoke(out);
            } catch (RemarshalException e) {
            }
        }
    }

    static CalcStub stub(ORB orb, String ior) {
        CalcStub s = new CalcStub();
        // The CalcStub shares the delegate of the parsed reference, so calls go to the IOR's
        // target while the stub reports Calc's type id.
        s._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
        return s;
    }

    @BeforeClass
    public static void start() {
        server = init();
        client = init();
    }

    @AfterClass
    public static void stop() {
        // The shared ORBs live for the whole class and are destroyed once, client first, after the
        // last test.
        client.destroy();
        server.destroy();
    }

    @Test
    public void exportAndPublish() {
        Calc c = new Calc();
        server.connect(c);
        String ior = server.object_to_string(c);
        assertTrue(ior.startsWith("IOR:"));
        com.ibm.CORBA.iiop.IOR parsed = com.ibm.rmi.IOR.parse(client, ior);
        assertEquals(ID, parsed.getTypeId());
        assertEquals("127.0.0.1", parsed.getProfile().getHost());
        assertEquals(ior, client.object_to_string(client.string_to_object(ior)));
        // A null reference stringifies to an IOR that converts back to null.
        assertNull(client.string_to_object(server.object_to_string(null)));
        try {
            // A LocalObject cannot be marshalled into an IOR, and a non-hex IOR string is rejected
            // with BAD_PARAM.
            server.object_to_string(new org.omg.CORBA.LocalObject() {});
            fail();
        } catch (MARSHAL e) {
        }
        try {
            client.string_to_object("IOR:zz");
            fail();
        } catch (BAD_PARAM e) {
        }
        server.disconnect(c);
        stub(client, ior)._non_existent();
        // After disconnect the server reports the object as gone.
        assertTrue(stub(client, ior)._non_existent());
    }

    @Test
    public void remoteCallWithResultsAndExceptions() throws Exception {
        Calc c = new Calc();
        server.connect(c);
        CalcStub s = stub(client, server.object_to_string(c));
        InputStream in = call(s, "echo", true, out -> {
            out.write_string("ab");
            out.write_wstring("\u20ac");
            out.write_double(2.5);
            out.write_ulong(3);
            out.write_long_array(new int[] {1, -2, 3}, 0, 3);
            out.write_Object(s);
        });
        // The server joined the string and the wstring; the returned reference must be equivalent
        // to the stub that was sent.
        assertEquals("ab\u20ac", in.read_wstring());
        assertEquals(2.5, in.read_double(), 0);
        int[] seq = new int[in.read_ulong()];
        in.read_long_array(seq, 0, seq.length);
        assertArrayEquals(new int[] {1, -2, 3}, seq);
        assertTrue(in.read_Object()._is_equivalent(s));
        // Integer division: 7 / 2 gives 3.
        assertEquals(3, call(s, "div", true, out -> {
            out.write_long(7);
            out.write_long(2);
        }).read_long());
        try {
            call(s, "div", true, out -> {
                out.write_long(7);
                out.write_long(0);
            });
            fail();
        } catch (ApplicationException e) {
            // The id is available from the exception and again at the start of its stream,
            // followed by the dividend 7.
            assertEquals("IDL:test/DivByZero:1.0", e.getId());
            assertEquals("IDL:test/DivByZero:1.0", e.getInputStream().read_string());
            assertEquals(7, e.getInputStream().read_long());
        }
        try {
            call(s, "nosuch", true, out -> {
            });
            fail();
        } catch (org.omg.CORBA.BAD_OPERATION e) {
        }
        assertTrue(s._is_a(ID));
        assertFalse(s._is_a("IDL:test/Other:1.0"));
        assertFalse(s._non_existent());
    }

    @Test
    public void onewayAndTimeout() throws Exception {
        Calc c = new Calc();
        server.connect(c);
        String ior = server.object_to_string(c);
        // A oneway call returns no reply stream; the loop then waits up to 250 × 20 ms for the
        // server to process it.
        assertNull(call(stub(client, ior), "note", false, out -> out.write_string("hi")));
        for (int i = 0; i < 250 && c.last == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("hi", c.last);
        // RequestTimeout is read in seconds, so 1 second expires during the 3000 ms sleep and the
        // call raises NO_RESPONSE.
        ORB impatient = init("com.ibm.CORBA.RequestTimeout", "1");
        try {
            call(stub(impatient, ior), "sleep", true, out -> out.write_long(3000));
            fail();
        } catch (NO_RESPONSE e) {
        } finally {
            impatient.destroy();
        }
    }

    @Test
    public void giop11ClientWithOtherCodeSetAndLocateRequest() throws Exception {
        Calc c = new Calc();
        server.connect(c);
        String ior = server.object_to_string(c);
        // This client speaks at most GIOP 1.1, has enableLocateRequest set and uses UTF-8 for
        // char, so the server must handle another code set; after disconnect the request fails
        // with OBJECT_NOT_EXIST.
        ORB old = init("com.ibm.CORBA.MaxGIOPMinor", "1", "com.ibm.CORBA.enableLocateRequest", "true",
            "com.ibm.CORBA.ORBCharEncoding", "UTF8");
        try {
            assertEquals(5, call(stub(old, ior), "div", true, out -> {
                out.write_long(10);
                out.write_long(2);
            }).read_long());
            assertEquals("\u00e9\u20ac", call(stub(old, ior), "echo", true, out -> {
                out.write_string("\u00e9");
                out.write_wstring("\u20ac");
                out.write_double(0);
                out.write_ulong(0);
                out.write_Object(null);
            }).read_wstring());
            server.disconnect(c);
            try {
                call(stub(old, ior), "div", true, out -> {
                });
                fail();
            } catch (OBJECT_NOT_EXIST e) {
            }
        } finally {
            old.destroy();
        }
    }

    @Test
    public void shutdownWaitsForRequestsInProgress() throws Exception {
        ORB busy = init();
        Calc c = new Calc();
        busy.connect(c);
        CalcStub s = stub(client, busy.object_to_string(c));
        boolean[] replied = new boolean[1];
        Thread t = new Thread(() -> {
            try {
                // The 800 ms request starts about 200 ms before shutdown, so shutdown(true) must
                // wait for the remaining time (checked as at least 500 ms) and the reply still
                // arrives.
                call(s, "sleep", true, out -> out.write_long(800));
                replied[0] = true;
            } catch (Exception e) {
            }
        });
        t.start();
        Thread.sleep(200);
        long t0 = System.currentTimeMillis();
        busy.shutdown(true);
        assertTrue(System.currentTimeMillis() - t0 >= 500);
        t.join(5000);
        assertTrue(replied[0]);
        busy.destroy();
    }

    @Test
    public void giop10WcharsFollowDisableOMG3681() throws Exception {
        ORB wide = init("com.ibm.CORBA.DisableOMG3681", "true"), wideClient = init("com.ibm.CORBA.DisableOMG3681", "true");
        try {
            // Both the shared server and the wide ORB register a Calc under Calc10, which is
            // reached through a corbaloc URL that names IIOP 1.0.
            for (ORB o : new ORB[] {server, wide}) {
                ((com.ibm.CORBA.iiop.ORB) o).register_initial_reference("Calc10", new Calc());
            }
            Args args = out -> {
                out.write_string("a");
                out.write_wstring("\u20ac");
                out.write_double(0);
                out.write_ulong(0);
                out.write_Object(null);
            };
            try {
                // With default settings, the wstring in a GIOP 1.0 request raises MARSHAL; with
                // DisableOMG3681 set on both sides, the same call succeeds.
                call(stub(client, loc10(server)), "echo", true, args);
                fail();
            } catch (MARSHAL e) {
            }
            assertEquals("a\u20ac", call(stub(wideClient, loc10(wide)), "echo", true, args).read_wstring());
        } finally {
            wide.destroy();
            wideClient.destroy();
        }
    }

    static String loc10(ORB o) {
        // Builds the URL from the port of o's server profile.
        return "corbaloc:iiop:1.0@127.0.0.1:" + ((com.ibm.CORBA.iiop.ORB) o).getServerIIOPProfile().getPort() + "/Calc10";
    }

    @Test
    public void fragmentsAddressingAndStrings() throws Exception {
        Calc c = new Calc();
        server.connect(c);
        String ior = server.object_to_string(c);
        // 1250 longs make 5000 bytes, so with a 512-byte fragment size the request and reply are
        // each split into many fragments.
        int[] big = new int[1250];
        for (int i = 0; i < big.length; i++) {
            big[i] = i;
        }
        // Fragmentation is checked under GIOP 1.2 and 1.1, then the two addressing dispositions 1
        // and 2, each with a fresh client ORB.
        String[][] settings = {{"com.ibm.CORBA.FragmentSize", "512"}, {"com.ibm.CORBA.FragmentSize", "512", "com.ibm.CORBA.MaxGIOPMinor", "1"},
            {"com.ibm.CORBA.GIOPAddressingDisposition", "1"}, {"com.ibm.CORBA.GIOPAddressingDisposition", "2"}};
        for (String[] kv : settings) {
            ORB o = init(kv);
            try {
                InputStream in = call(stub(o, ior), "echo", true, out -> {
                    out.write_string("a");
                    out.write_wstring("b");
                    out.write_double(0);
                    out.write_ulong(big.length);
                    out.write_long_array(big, 0, big.length);
                    out.write_Object(null);
                });
                assertEquals("ab", in.read_wstring());
                in.read_double();
                int[] got = new int[in.read_ulong()];
                in.read_long_array(got, 0, got.length);
                assertArrayEquals(big, got);
            } finally {
                o.destroy();
            }
        }
        try {
            call(stub(client, ior), "note", true, out -> out.write_string("w\u4e16"));
            fail();
        } catch (org.omg.CORBA.DATA_CONVERSION e) {
        }
    }
}
