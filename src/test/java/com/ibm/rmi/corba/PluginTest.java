/*
 * Tests ORB plugin loading from ORBPluginClass properties, using plugin classes nested in
 * host.Plugins, and objects served through a registered ObjectResolver. call sends a request with
 * two longs from one ORB to an object connected to another, through a CalcStub that shares the
 * reference's delegate, and returns the reply stream. The tests check that plugin hooks observe or
 * refuse operations, which ORBs report useCFW, and the errors raised for conflicting plugins and
 * for registering without a resolver.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.rmi.iiop.IIOPTest.Calc;
import com.ibm.rmi.iiop.IIOPTest.CalcStub;
import host.Plugins;

import java.util.*;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

public class PluginTest {
    /**
     * Appending a nested class name, as in P + "WLM", gives the property that enables that plugin.
     */
    static final String P = "com.ibm.CORBA.ORBPluginClass.host.Plugins$";

    static InputStream call(ORB from, ORB to, Calc c, String op, int a, int b) throws Exception {
        CalcStub s = new CalcStub();
        s._set_delegate(((ObjectImpl) from.string_to_object(to.object_to_string(c)))._get_delegate());
        OutputStream out = s._request(op, true);
        out.write_long(a);
        out.write_long(b);
        return s._invoke(out);
    }

    @Test
    public void hostPluginsAndRegisteredObjects() throws Exception {
        final Calc reg = new Calc();
        final List asked = new Vector();
        Properties p = StartupTest.props(P + "PMI", "", P + "J2EE", "", P + "WLM", "", P + "LSD", "", P + "GIOPChannel", "false");
        // The resolver records each object key it is asked for and always answers with reg.
        p.put("com.ibm.CORBA.ObjectResolver", (ObjectResolver) k -> {
            asked.add(new String(k.getBytes()));
            return reg;
        });
        ORB server, client = StartupTest.init(new String[0]);
        // The system property says true while the Properties say false; the useCFW assertion below
        // shows the server takes the Properties value.
        System.setProperty(P + "GIOPChannel", "true");
        try {
            server = (ORB) org.omg.CORBA.ORB.init(new String[0], p);
        } finally {
            System.clearProperty(P + "GIOPChannel");
        }
        Plugins.IIOPChannel.policy = com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy.NEVER;
        ORB cfw = StartupTest.init(new String[0], P + "IIOPChannel", "", P + "GIOPChannel", "");
        try {
            assertFalse(server.useCFW());
            assertTrue(server.getWLMPlugin() instanceof Plugins.WLM);
            assertTrue(server.getLSDPlugin() instanceof Plugins.LSD);
            ((Plugins.J2EE) server.getPlugin(ORB.J2EE_CONTAINER_PLUGIN)).refused.add("IDL:no:1.0");
            ValueFactory f = in -> null;
            assertNull(server.register_value_factory("IDL:yes:1.0", f));
            for (int i = 0; i < 2; i++) {
                try {
                    if (i == 0) server.register_value_factory("IDL:no:1.0", f);
                    else server.unregister_value_factory("IDL:no:1.0");
                    fail();
                } catch (NO_PERMISSION e) {
                }
            }
            Calc c = new Calc();
            server.connect(c);
            // 7 / 2 gives 3 by integer division, and the PMI plugin records timings for the call.
            assertEquals(3, call(client, server, c, "div", 7, 2).read_long());
            assertFalse(((Plugins.PMI) server.getPlugins(ORB.PMI_PLUGIN)[0]).times.isEmpty());

            // The registered key is looked up through the resolver on the first call, so asked
            // holds exactly k1. After unregister, the key is no longer served.
            server.register(reg, "k1".getBytes(), server.getServerIIOPProfile());
            assertEquals(2, call(client, server, reg, "div", 8, 4).read_long());
            assertEquals(Arrays.asList("k1"), asked);
            server.unregister(reg);
            try {
                call(client, server, reg, "div", 8, 4);
                fail();
            } catch (OBJECT_NOT_EXIST e) {
            }

            // The ORB built with the channel plugins reports useCFW and bit 2 of
            // getPartnerExtended, and the test expects getThreadPool to throw NullPointerException
            // on it.
            assertTrue(cfw.useCFW());
            assertEquals(2, cfw.getPartnerExtended() & 2);
            try {
                cfw.getThreadPool();
                fail();
            } catch (NullPointerException e) {
            }
        } finally {
            cfw.destroy();
            client.destroy();
            server.destroy();
        }
    }

    @Test
    public void transportBesideChannelAndMissingResolver() {
        try {
            // A GIOP channel plugin together with the socket transport plugin is rejected at init
            // with INTERNAL and this message.
            StartupTest.init(new String[0], P + "GIOPChannel", "", "com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.iiop.SocketTransport", "");
            fail();
        } catch (INTERNAL e) {
            assertEquals("Plugin com.ibm.CORBA.channel.giop.GIOPChannelPlugin is not compatible with plugin com.ibm.CORBA.transport.Transport. Review the specified ORB properties to resolve this conflict.", e.getMessage());
        }
        ORB orb = StartupTest.init(new String[0]);
        try {
            // With no ObjectResolver configured, register raises OBJ_ADAPTER.
            orb.register(new Calc(), "k".getBytes(), orb.getServerIIOPProfile());
            fail();
        } catch (OBJ_ADAPTER e) {
        } finally {
            orb.destroy();
        }
    }
}
