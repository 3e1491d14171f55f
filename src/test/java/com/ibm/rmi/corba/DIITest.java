/*
 * Exercises dynamic invocation against a dynamic skeleton over IIOP, between two ORBs in one
 * process. The servant Dyn decodes its arguments itself and answers one operation, mix. The client
 * calls it through DII Requests built by mix, both synchronous and deferred, and through plain
 * stub-style streams in dsi. The shared static ref points at the connected Dyn and is swapped for
 * a POA-activated copy only inside dsiAnswersStubAndDii. The exception cases check how user and
 * system exceptions reach each style of caller.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.IIOPTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

public class DIITest {
    static final String OOPS = "IDL:test/Oops:1.0";
    static ORB server, client;
    static TypeCode tcLong, tcString;
    static ObjectImpl ref;

    // mix(in long a, inout long b, out string s) returns a + b: b doubles, s = "r" + a;
    // a < 0 raises Oops(a), a == 0 NO_PERMISSION(7)
    static class Dyn extends DynamicImplementation {
        public String[] _ids() {
            return new String[] {"IDL:test/Dyn:1.0"};
        }

        public void invoke(ServerRequest r) {
            // The list is typed and handed to arguments before any value is read, so the ORB can
            // fill the in and inout Anys from the request. The out slot gets its value here before
            // set_result sends the reply.
            NVList l = server.create_list(3);
            l.add(ARG_IN.value).value().type(tcLong);
            l.add(ARG_INOUT.value).value().type(tcLong);
            l.add(ARG_OUT.value).value().type(tcString);
            r.arguments(l);
            try {
                int a = l.item(0).value().extract_long(), b = l.item(1).value().extract_long();
                // Worked example: a = 3, b = 5 returns 8, sends b back as 10 and s as "r3". Zero
                // and negative a reply with an exception and no results.
                if (a <= 0) {
                    r.set_exception(a < 0 ? exc(OOPS, a, tcLong) : exc("IDL:omg.org/CORBA/NO_PERMISSION:1.0", 7, tcLong, tcLong));
                    return;
                }
                l.item(1).value().insert_long(2 * b);
                l.item(2).value().insert_string("r" + a);
                Any res = server.create_any();
                res.insert_long(a + b);
                r.set_result(res);
            } catch (Bounds e) {
                throw new AssertionError(e);
            }
        }
    }

    // the same servant in a POA
    static class PoaDyn extends org.omg.PortableServer.DynamicImplementation {
        public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id) {
            return new Dyn()._ids();
        }

        public void invoke(ServerRequest r) {
            new Dyn().invoke(r);
        }
    }

    // an exception Any: the id, then v, then 1 for the other members
    static Any exc(String id, int v, TypeCode... m) {
        // The stream holds what an exception Any carries: the repository id, then one long per
        // member, the first being v. Reading it back under an exception TypeCode built from the
        // same id makes the Any.
        StructMember[] sm = new StructMember[m.length];
        OutputStream o = server.create_output_stream();
        o.write_string(id);
        for (int i = 0; i < m.length; i++) {
            sm[i] = new StructMember("m" + i, m[i], null);
            o.write_long(i == 0 ? v : 1);
        }
        Any a = server.create_any();
        a.read_value(o.create_input_stream(), server.create_exception_tc(id, "E", sm));
        return a;
    }

    static Request mix(int a, int b, ExceptionList el) {
        // The out argument carries only a TypeCode, so the reply can be decoded into it; the
        // return value is typed separately by set_return_type. el lists the user exceptions the
        // caller can decode.
        NVList l = client.create_list(3);
        l.add(ARG_IN.value).value().insert_long(a);
        l.add(ARG_INOUT.value).value().insert_long(b);
        l.add(ARG_OUT.value).value().type(tcString);
        Request q = ref._create_request(null, "mix", l, client.create_named_value("", null, 0), el, null);
        q.set_return_type(tcLong);
        return q;
    }

    @BeforeClass
    public static void start() {
        server = IIOPTest.init();
        client = IIOPTest.init();
        tcLong = client.get_primitive_tc(TCKind.tk_long);
        tcString = client.get_primitive_tc(TCKind.tk_string);
        Dyn d = new Dyn();
        server.connect(d);
        ref = (ObjectImpl) client.string_to_object(server.object_to_string(d));
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void diiInOutInoutAndDeferred() throws Exception {
        // 3 + 5 = 8 is returned, and inout b comes back doubled.
        Request q = mix(3, 5, null);
        q.invoke();
        assertNull(q.env().exception());
        assertEquals(8, q.return_value().extract_long());
        assertEquals(10, q.arguments().item(1).value().extract_long());
        assertEquals("r3", q.arguments().item(2).value().extract_string());
        // The deferred pair returns 1 + 1 and 2 + 2, so the sum is 6 whatever order the responses
        // arrive in.
        Request[] rs = {mix(1, 1, null), mix(2, 2, null)};
        client.send_multiple_requests_deferred(rs);
        int sum = 0;
        for (int i = 0; i < 2; i++) {
            sum += client.get_next_response().return_value().extract_long();
        }
        assertEquals(6, sum);
        q = mix(4, 0, null);
        // get_response blocks until the reply arrives, so poll_response is then true; 4 + 0 = 4.
        q.send_deferred();
        q.get_response();
        assertTrue(q.poll_response());
        assertEquals(4, q.return_value().extract_long());
    }

    @Test
    public void dsiAnswersStubAndDii() throws Exception {
        org.omg.PortableServer.POA root = (org.omg.PortableServer.POA) server.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
        // ref is static and used by the other tests, so the connected reference is restored even
        // when the POA run fails.
        ObjectImpl connected = ref;
        ref = (ObjectImpl) client.string_to_object(server.object_to_string(root.servant_to_reference(new PoaDyn())));
        try {
            dsi();
        } finally {
            ref = connected;
        }
        dsi();
    }

    static void dsi() throws Exception {
        // Stub-style call: only the in and inout values go out, and the reply holds the return
        // value, then inout, then out. Worked example: a = 6, b = 1 gives 7, 2 and "r6".
        OutputStream out = ref._request("mix", true);
        out.write_long(6);
        out.write_long(1);
        InputStream in = ref._invoke(out);
        assertEquals(7, in.read_long());
        assertEquals(2, in.read_long());
        assertEquals("r6", in.read_string());
        out = ref._request("mix", true);
        out.write_long(-4);
        out.write_long(0);
        try {
            ref._invoke(out);
            fail();
        } catch (ApplicationException e) {
            assertEquals(OOPS, e.getId());
        }
        // Listing Oops lets DII decode it into an UnknownUserException whose Any holds the id and
        // then the member -4.
        ExceptionList el = client.create_exception_list();
        el.add(client.create_exception_tc(OOPS, "Oops", new StructMember[] {new StructMember("v", tcLong, null)}));
        Request q = mix(-4, 0, el);
        q.invoke();
        Any ex = ((UnknownUserException) q.env().exception()).except;
        assertEquals(OOPS, ex.type().id());
        in = ex.create_input_stream();
        assertEquals(OOPS, in.read_string());
        assertEquals(-4, in.read_long());
        // a = 0 makes the servant reply with NO_PERMISSION, which arrives as a system exception
        // with minor code 7.
        q = mix(0, 0, el);
        q.invoke();
        assertEquals(7, ((NO_PERMISSION) q.env().exception()).minor);
    }

    @Test
    public void errorPaths() throws Exception {
        // Calling get_response on a request that was never sent is out of order.
        Request q = mix(-1, 0, null);
        try {
            q.get_response();
            fail();
        } catch (BAD_INV_ORDER e) {
        }
        // Without an exception list, the Oops raised for a = -1 cannot be decoded and is reported
        // as UNKNOWN.
        q.invoke();
        assertTrue(q.env().exception() instanceof UNKNOWN);
    }
}
