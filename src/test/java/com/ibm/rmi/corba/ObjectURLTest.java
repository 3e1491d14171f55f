/*
 * Tests object URLs and bootstrapping between a server ORB listening on a free port and a client
 * ORB whose bootstrap address points at it. corbaloc and corbaname strings, file URLs holding such
 * strings, and remote initial-reference lookups are resolved against objects the server publishes,
 * and each malformed URL in a list must raise BAD_PARAM. Both ORBs live for the whole class, so
 * names published or registered in one test stay visible to the others.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.IIOPTest;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import naming.NamingContextStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextExtHelper;

public class ObjectURLTest {
    static final String ID = IIOPTest.ID;
    static ORB server, client;
    static String loc;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 yields a free port, which is released so the server ORB can listen on it.
        ServerSocket s = new ServerSocket(0);
        String port = "" + s.getLocalPort();
        s.close();
        server = (ORB) IIOPTest.init("com.ibm.CORBA.ListenerPort", port);
        client = (ORB) IIOPTest.init("com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", port);
        loc = "127.0.0.1:" + port;
    }

    @AfterClass
    public static void stop() {
        client.destroy();
        server.destroy();
    }

    @Test
    public void corbalocAndCorbaname() throws Exception {
        IIOPTest.Calc c = new IIOPTest.Calc();
        NamingContextStub ns = new NamingContextStub();
        ns.bind(NamingContextStub.toName("calc.k"), c, false);
        // Calc is reachable by its corbaloc key, and the naming context stub answers corbaname
        // lookups as NameService.
        server.publishINSService("Calc", c);
        server.publishINSService("NameService", ns);
        // first reachable address wins; %-escaped key; version given
        assertTrue(client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:1,:" + loc + "/Ca%6cc")._is_a(ID));
        // A file URL is read, and its content, a corbaname string, is resolved as if it were given
        // directly; calc.k is the name bound above.
        File f = File.createTempFile("ref", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("corbaname::" + loc + "#calc.k\n").getBytes());
        assertTrue(client.string_to_object(f.toURI().toString())._is_a(ID));
        // Without a fragment, corbaname names the naming context itself.
        assertTrue(client.string_to_object("corbaname:iiop:" + loc)._is_a(NamingContextExtHelper.id()));
        // Only calc.k is bound, so looking up calc fails with BAD_PARAM.
        try {
            client.string_to_object("corbaname:iiop:" + loc + "/NameService#calc");
            fail();
        } catch (BAD_PARAM e) {
        }
    }

    @Test
    public void bootstrapServer() throws Exception {
        // The registered name is found four ways: by resolve_initial_references, by corbaloc rir,
        // by corbaloc with the address, and by remote lookup.
        server.register_initial_reference("Registered", new IIOPTest.Calc());
        assertTrue(client.resolve_initial_references("Registered")._is_a(ID));
        assertTrue(client.string_to_object("corbaloc:rir:/Registered")._is_a(ID));
        assertTrue(client.string_to_object("corbaloc::" + loc + "/Registered")._is_a(ID));
        String[] args = {"-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", loc.substring(10)};
        assertTrue(client.resolve_initial_references_remote("Registered", args)._is_a(ID));
        assertTrue(Arrays.asList(client.list_initial_services()).containsAll(
            Arrays.asList("Registered", "RootPOA", "POACurrent", "CodecFactory", "PICurrent", "DynAnyFactory")));
        // The remote list holds only the names registered on the server; local services such as
        // RootPOA appear only in the local list.
        assertEquals(Arrays.asList("Registered"), Arrays.asList(client.list_initial_services_remote(args)));
        // no bootstrap server at the server's own BootstrapPort: local names only
        assertTrue(Arrays.asList(server.list_initial_services()).contains("Registered"));
        // SINOClient off: the InitialReferencesURL file, not the bootstrap server
        File f = File.createTempFile("refs", ".txt");
        // The file maps Url to a corbaloc string naming the server's Registered object.
        f.deleteOnExit();
        Files.write(f.toPath(), ("Url=corbaloc::" + loc + "/Registered\n").getBytes());
        ORB u = (ORB) IIOPTest.init("com.ibm.CORBA.SINOClient", "false", "com.ibm.CORBA.InitialReferencesURL", f.toURI().toString(),
            "com.ibm.CORBA.BootstrapHost", "127.0.0.1", "com.ibm.CORBA.BootstrapPort", args[3]);
        // Url comes from the file and POACurrent is local, but Registered, which only the
        // bootstrap server knows, is not found.
        assertTrue(u.resolve_initial_references("Url")._is_a(ID));
        assertTrue(u.resolve_initial_references("POACurrent") instanceof org.omg.PortableServer.Current);
        try {
            u.resolve_initial_references("Registered");
            fail();
        } catch (InvalidName e) {
        }
        u.destroy();
        // Unknown names and local-only services such as RootPOA are not served remotely.
        for (String name : new String[] {"NoSuch", "RootPOA"}) {
            try {
                client.resolve_initial_references_remote(name, args);
                fail(name);
            } catch (InvalidName e) {
            }
        }
    }

    @Test
    public void parsingRules() {
        // With no port or version given, the profile defaults to port 2809 and GIOP minor 0, and
        // %41 unescapes to A in the key.
        Profile p = com.ibm.rmi.IOR.parse(client, client.object_to_string(client.string_to_object("CORBALOC:iiop:h/%41b"))).getProfile();
        assertEquals("h 2809 0 Ab", p.getHost() + " " + p.getPort() + " " + p.getGIOPMinor() + " " + new String(p.getObjectKeyObject().getBytes()));
        // An IPv6 host goes in brackets, and 1.1 sets the minor version to 1; the empty key after
        // the slash is allowed.
        p = com.ibm.rmi.IOR.parse(client, client.object_to_string(client.string_to_object("corbaloc::1.1@[::1]:7/"))).getProfile();
        assertEquals("::1 7 1", p.getHost() + " " + p.getPort() + " " + p.getGIOPMinor());
        // Each string breaks one rule: no key, a port above 65535, an empty host, an unknown
        // protocol, major version 2, a bad hex escape, rir mixed with other addresses, an unknown
        // rir name, and a truncated escape.
        String[] bad = {"corbaloc:iiop:h", "corbaloc:iiop:h:70000/k", "corbaloc:iiop:/k", "corbaloc:http:h/k", "corbaloc:iiop:2.0@h/k",
            "corbaloc:iiop:h/%zz", "corbaloc:rir:,:h/k", "corbaloc:rir:/NoSuch", "corbaname::h#%4"};
        for (String s : bad) {
            try {
                client.string_to_object(s);
                fail(s);
            } catch (BAD_PARAM e) {
            }
        }
    }
}
