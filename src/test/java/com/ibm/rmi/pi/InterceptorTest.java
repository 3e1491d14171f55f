/*
 * Exercises portable interceptors through one class, I, which acts as ORB initializer, client and
 * server request interceptor, IOR interceptor and policy factory, and is installed by orb()
 * through the ORBInitializerClass property. A call made by note carries the client's PICurrent
 * slot in service context CTX; the server interceptor moves it into the request slot, where the
 * servant reads it through PICurrent. send_reply adds "ok", which receive_reply keeps in replied.
 * The interceptors record what they see in static fields, and the tests assert on those fields
 * after each call.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.IIOPTest;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;

public class InterceptorTest {
    /**
     * Used both as the service context id and as the tagged component id.
     */
    static final int CTX = 0x7e57;
    static int slot, destroyed;
    static String replied, excId, component;
    static byte[] oid;
    static String[] adapter;
    static org.omg.CORBA.Object fwd;
    /**
     * Holds the ORB that orb() created last. In tests that create a server and then a client, the
     * server interceptor therefore builds its Any from the client ORB.
     */
    static ORB anyOrb;

    // Initializer, both interceptors, policy factory and policy in one.
    public static class I extends LocalObject implements ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor,
            IORInterceptor, PolicyFactory, Policy {
        int type;

        /**
         * Allocates the PICurrent slot and registers this one object as client, server and IOR
         * interceptor. It is also the factory for policy type 100, which create_policy(100)
         * reaches and type 101 does not.
         */
        public void pre_init(ORBInitInfo info) {
            slot = info.allocate_slot_id();
            try {
                info.add_client_request_interceptor(this);
                info.add_server_request_interceptor(this);
                info.add_ior_interceptor(this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            info.register_policy_factory(100, this);
        }

        public void post_init(ORBInitInfo info) {}
        public String name() { return ""; }
        public void destroy() { destroyed++; }
        public Policy create_policy(int t, Any a) { I p = new I(); p.type = t; return p; }
        public int policy_type() { return type; }
        public Policy copy() { return this; }

        /**
         * The context is added first. An empty slot therefore skips both steps, while an IOR
         * without the CTX component still gets the context but leaves component unchanged; either
         * failure is swallowed and the request goes ahead.
         */
        public void send_request(ClientRequestInfo ri) {
            try {
                ri.add_request_service_context(new ServiceContext(CTX, ri.get_slot(slot).extract_string().getBytes()), false);
                component = new String(ri.get_effective_component(CTX).component_data);
            } catch (Exception e) {
            }
        }

        /**
         * Profile 0 is the IIOP profile, so references built through this interceptor carry the
         * "c" component that send_request reads back.
         */
        public void establish_components(IORInfo info) {
            info.add_ior_component_to_profile(new org.omg.IOP.TaggedComponent(CTX, "c".getBytes()), 0);
        }

        public void send_poll(ClientRequestInfo ri) {}
        /**
         * Reads the "ok" context added by send_reply; note returns this value.
         */
        public void receive_reply(ClientRequestInfo ri) { replied = new String(ri.get_reply_service_context(CTX).context_data); }
        public void receive_exception(ClientRequestInfo ri) { excId = ri.received_exception_id(); }
        public void receive_other(ClientRequestInfo ri) {}

        /**
         * Runs before the servant. The value "boom" rejects the call with NO_PERMISSION minor 7,
         * which errors checks on the client; any other value goes into the request's slot, which
         * the servant then reads through PICurrent.
         */
        public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
            String v = new String(ri.get_request_service_context(CTX).context_data);
            if (v.equals("boom")) throw new NO_PERMISSION("boom", 7, CompletionStatus.COMPLETED_NO);
            Any a = anyOrb.create_any();
            a.insert_string(v);
            try {
                ri.set_slot(slot, a);
            } catch (InvalidSlot e) {
            }
        }

        /**
         * fwd is cleared before the throw so that the reissued request, which reaches a target of
         * the same type, is not forwarded again.
         */
        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            oid = ri.object_id();
            adapter = ri.adapter_name();
            if (fwd != null && ri.target_is_a(IIOPTest.ID)) {
                org.omg.CORBA.Object f = fwd;
                fwd = null;
                throw new ForwardRequest(f);
            }
        }

        public void send_reply(ServerRequestInfo ri) {
            ri.add_reply_service_context(new ServiceContext(CTX, "ok".getBytes()), false);
        }

        public void send_exception(ServerRequestInfo ri) {}
        public void send_other(ServerRequestInfo ri) {}
    }

    // Records the PICurrent slot seen during the call.
    static class PCalc extends IIOPTest.Calc {
        Current pic;
        String seen;

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                seen = pic.get_slot(slot).extract_string();
            } catch (Exception e) {
            }
            return super._invoke(op, in, rh);
        }
    }

    static ORB orb() {
        return anyOrb = IIOPTest.init("org.omg.PortableInterceptor.ORBInitializerClass." + I.class.getName(), "");
    }

    /**
     * The slot is set on the client thread's PICurrent, from which send_request copies it into the
     * request. The loop reissues the call each time the stub reports RemarshalException, as it
     * does after a forward.
     */
    static String note(ORB client, String ior, String slotValue) throws Exception {
        Any a = client.create_any();
        a.insert_string(slotValue);
        ((Current) client.resolve_initial_references("PICurrent")).set_slot(slot, a);
        IIOPTest.CalcStub s = new IIOPTest.CalcStub();
        s._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
        while (true) {
            try {
                OutputStream out = s._request("note", true);
                out.write_string("n");
                s._invoke(out);
                return replied;
            } catch (RemarshalException e) {
            }
        }
    }

    @Test
    public void contextsSlotsAndForward() throws Exception {
        ORB server = orb(), client = orb();
        try {
            PCalc c = new PCalc(), other = new PCalc();
            c.pic = other.pic = (Current) server.resolve_initial_references("PICurrent");
            server.connect(c);
            server.connect(other);
            assertEquals("ok", note(client, server.object_to_string(c), "v"));
            assertEquals("v", c.seen);
            // With fwd set, the call to c is forwarded once to other, so "w" reaches other while c
            // keeps "v".
            fwd = other;
            note(client, server.object_to_string(c), "w");
            assertEquals("w", other.seen);
            assertEquals("v", c.seen);
            assertEquals("n", other.last);
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    @Test
    public void codecAndPolicies() throws Exception {
        ORB orb = orb();
        try {
            CodecFactory cf = (CodecFactory) orb.resolve_initial_references("CodecFactory");
            // Format 0 is CDR encapsulation, here at version 1.2. encode_value leaves out the
            // TypeCode, so decode_value has to be given a.type().
            Codec codec = cf.create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
            Any a = orb.create_any();
            a.insert_wstring("h\u00e9");
            assertTrue(a.equal(codec.decode(codec.encode(a))));
            a.insert_long(-5);
            assertEquals(-5, codec.decode_value(codec.encode_value(a), a.type()).extract_long());
            assertEquals(100, orb.create_policy(100, a).policy_type());
        } finally {
            int before = destroyed;
            orb.destroy();
            assertEquals(before + 1, destroyed);
        }
    }

    @Test
    public void errors() throws Exception {
        ORB server = orb(), client = orb();
        try {
            try {
                ((com.ibm.rmi.corba.ORB) client).register_policy_factory(100, new I());
                fail();
            } catch (BAD_INV_ORDER e) {
            }
            try {
                client.create_policy(101, client.create_any());
                fail();
            } catch (PolicyError e) {
            }
            CodecFactory cf = (CodecFactory) client.resolve_initial_references("CodecFactory");
            try {
                cf.create_codec(new Encoding((short) 0, (byte) 1, (byte) 3));
                fail();
            } catch (UnknownEncoding e) {
            }
            IIOPTest.Calc c = new IIOPTest.Calc();
            server.connect(c);
            try {
                note(client, server.object_to_string(c), "boom");
                fail();
            } catch (NO_PERMISSION e) {
                assertEquals(7, e.minor);
                assertEquals("IDL:omg.org/CORBA/NO_PERMISSION:1.0", excId);
            }
        } finally {
            client.destroy();
            server.destroy();
        }
    }

    @Test
    public void iorComponentsAndPOARequestInfo() throws Exception {
        ORB server = orb(), client = orb();
        try {
            org.omg.PortableServer.POA root = (org.omg.PortableServer.POA) server.resolve_initial_references("RootPOA");
            root.the_POAManager().activate();
            // Who answers any operation, so note's call succeeds and the interceptors record the
            // POA's object id and adapter name.
            byte[] id = root.activate_object(new com.ibm.rmi.poa.POATest.Who());
            assertEquals("ok", note(client, server.object_to_string(root.id_to_reference(id)), "v"));
            assertEquals("c", component);
            assertArrayEquals(id, oid);
            assertArrayEquals(new String[] {"RootPOA"}, adapter);
        } finally {
            client.destroy();
            server.destroy();
        }
    }
}
