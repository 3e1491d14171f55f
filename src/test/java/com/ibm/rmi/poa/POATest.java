/*
 * Checks the POA: activation and reference mapping in the root POA, POA manager states, child POAs
 * with user ids, persistent lifespan and a default servant, and the exceptions raised on misuse.
 * One server ORB and one client ORB are shared by all tests. who sends a "who" request from the
 * client to a reference exported by the server, and Who answers from POACurrent with the POA name
 * and the hex object id, so the reply shows which POA and id dispatched it.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.IIOPTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POAManagerPackage.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.CurrentPackage.NoContext;

public class POATest {
    static org.omg.CORBA.ORB server, client;
    static POA root;

    // An idlj-style POA servant: "who" answers POA name:object id from POACurrent.
    public static class Who extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {"IDL:test/Calc:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            try {
                POACurrent c = (POACurrent) _orb().resolve_initial_references("POACurrent");
                assertTrue(c.get_reference()._is_equivalent(_this_object()) && c.get_servant() == this);
                OutputStream out = rh.createReply();
                // The id is written in hex, so the user id "a" comes back as kid:61.
                out.write_string(c.get_POA().the_name() + ":" + UserKeyImpl.hex(c.get_object_id()));
                return out;
            } catch (Exception e) {
                throw new UNKNOWN(e.toString());
            }
        }
    }

    interface Op {
        void run() throws Exception;
    }

    /**
     * Requires the exact class, not a subclass. fail() throws an Error rather than an Exception,
     * so an op that succeeds escapes the catch and fails the test.
     */
    static void fails(Class c, Op op) {
        try {
            op.run();
            fail();
        } catch (Exception e) {
            assertEquals(c, e.getClass());
        }
    }

    /**
     * The reference goes through its string form so that the request is sent by the client ORB.
     * who reads the static server, which is why holdDiscardDeactivate swaps that field.
     */
    static String who(org.omg.CORBA.Object ref) throws Exception {
        IIOPTest.CalcStub s = new IIOPTest.CalcStub();
        s._set_delegate(((ObjectImpl) client.string_to_object(server.object_to_string(ref)))._get_delegate());
        return s._invoke(s._request("who", true)).read_string();
    }

    static String hex(byte[] b) {
        return UserKeyImpl.hex(b);
    }

    @BeforeClass
    public static void start() throws Exception {
        server = IIOPTest.init();
        client = IIOPTest.init();
        // The root manager is activated once for all tests, so their requests are dispatched
        // rather than held.
        root = (POA) server.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void servantInRootPOA() throws Exception {
        Who w = new Who();
        byte[] id = root.activate_object(w);
        org.omg.CORBA.Object ref = w._this_object();
        assertEquals("RootPOA:" + hex(id), who(ref));
        assertArrayEquals(id, root.reference_to_id(ref));
        assertSame(w, root.reference_to_servant(root.id_to_reference(id)));
        assertArrayEquals(id, w._object_id());
        Who implicit = new Who();
        // servant_to_id runs first and activates the servant implicitly under the root POA's
        // default policies; servant_to_reference and _this_object(server) then return the
        // reference for that same id.
        assertEquals("RootPOA:" + hex(root.servant_to_id(implicit)), who(root.servant_to_reference(implicit)));
        Who viaORB = new Who();
        assertEquals("RootPOA:" + hex(root.servant_to_id(viaORB)), who(viaORB._this_object(server)));
        // Outside any request, POACurrent has no context.
        fails(NoContext.class, () -> ((Current) server.resolve_initial_references("POACurrent")).get_POA());
    }

    @Test
    public void holdDiscardDeactivate() throws Exception {
        org.omg.CORBA.ORB orb = server;
        // A fresh ORB whose root manager is not activated, so it starts in the holding state and
        // the request thread blocks until activate is called.
        server = IIOPTest.init();
        try {
            POA r = (POA) server.resolve_initial_references("RootPOA");
            POAManager m = r.the_POAManager();
            org.omg.CORBA.Object ref = r.servant_to_reference(new Who());
            String[] got = new String[1];
            Thread t = new Thread(() -> {
                try {
                    got[0] = who(ref);
                } catch (Exception e) {
                }
            });
            t.start();
            t.join(300);
            assertTrue(t.isAlive());
            m.activate();
            t.join(5000);
            assertTrue(got[0].startsWith("RootPOA:"));
            // After discard_requests, requests get TRANSIENT; after deactivate they get
            // OBJ_ADAPTER, and an inactive manager cannot be activated again.
            m.discard_requests(false);
            fails(TRANSIENT.class, () -> who(ref));
            m.deactivate(false, true);
            assertEquals(State.INACTIVE, m.get_state());
            fails(OBJ_ADAPTER.class, () -> who(ref));
            fails(AdapterInactive.class, () -> m.activate());
        } finally {
            server.destroy();
            // Restores the shared ORB that the other tests and stop use.
            server = orb;
        }
    }

    Policy[] userIds() {
        return new Policy[] {root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT)};
    }

    @Test
    public void childWithUserIdsAndDefaultServant() throws Exception {
        POA c = root.create_POA("kid", root.the_POAManager(), userIds());
        c.activate_object_with_id("a".getBytes(), new Who());
        org.omg.CORBA.Object ref = c.id_to_reference("a".getBytes());
        assertEquals("kid:61", who(ref));
        // After kid is destroyed its references fail with OBJECT_NOT_EXIST. With a PERSISTENT
        // lifespan, the old reference works again once a POA of the same name reactivates the id.
        c.destroy(false, true);
        fails(OBJECT_NOT_EXIST.class, () -> who(ref));
        c = root.create_POA("kid", root.the_POAManager(), userIds());
        assertSame(c, root.find_POA("kid", false));
        c.activate_object_with_id("a".getBytes(), new Who());
        assertEquals("kid:61", who(ref)); // persistent: the old reference still works
        // d keeps the default SYSTEM_ID assignment, so create_reference makes an id without
        // activating anything and the request goes to the default servant. Destroying c also
        // destroys its child d.
        POA d = c.create_POA("d", root.the_POAManager(), new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
            root.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID)});
        d.set_servant(new Who());
        org.omg.CORBA.Object r = d.create_reference("IDL:x:1.0");
        assertEquals("d:" + hex(d.reference_to_id(r)), who(r));
        c.destroy(false, false);
    }

    @Test
    public void specErrors() throws Exception {
        Who w = new Who();
        byte[] id = root.activate_object(w);
        // The root POA's UNIQUE_ID policy lets a servant be active under only one id.
        fails(ServantAlreadyActive.class, () -> root.activate_object(w));
        fails(ObjectAlreadyActive.class, () -> root.activate_object_with_id(id, new Who()));
        root.deactivate_object(id);
        fails(ObjectNotActive.class, () -> root.deactivate_object(id));
        fails(ObjectNotActive.class, () -> root.id_to_servant(id));
        // A null manager makes the new POA create its own. u assigns user ids, so activate_object
        // and create_reference raise WrongPolicy, and IMPLICIT_ACTIVATION combined with USER_ID is
        // an invalid policy set.
        POA u = root.create_POA("u", null, userIds());
        fails(AdapterAlreadyExists.class, () -> root.create_POA("u", null, null));
        fails(AdapterNonExistent.class, () -> root.find_POA("none", true));
        fails(InvalidPolicy.class, () -> root.create_POA("bad", null, new Policy[] {userIds()[0],
            root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)}));
        fails(WrongPolicy.class, () -> u.activate_object(w));
        fails(WrongPolicy.class, () -> u.create_reference("IDL:x:1.0"));
        fails(ServantNotActive.class, () -> u.servant_to_id(w));
        // root.servant_to_reference implicitly reactivates w in root, and u rejects that reference
        // with WrongAdapter.
        fails(WrongAdapter.class, () -> u.reference_to_id(root.servant_to_reference(w)));
        u.destroy(false, false);
    }
}
