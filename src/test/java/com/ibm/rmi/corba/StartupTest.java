package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;

public class StartupTest {
    /**
     * kv holds alternating keys and values, so an odd count fails with
     * ArrayIndexOutOfBoundsException; later pairs replace the two defaults or earlier pairs with
     * the same key.
     */
    static Properties props(String... kv) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    static ORB init(String[] args, String... kv) {
        return (ORB) org.omg.CORBA.ORB.init(args, props(kv));
    }

    @Test
    public void settingsComeFromPropertiesArgumentsAndDeprecatedNames() throws Exception {
        File log = File.createTempFile("orbtrace", ".log");
        ORB orb = init(new String[] {"-ORBRequestTimeout", "7", "-ORBInitialPort", "3001"},
            "com.ibm.CORBA.RequestTimeout", "5", "org.omg.CORBA.ORBInitialHost", "h1",
            "com.ibm.CORBA.requestRetriesCount", "99", "com.ibm.CORBA.ConnectTimeout", "abc",
            "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.Debug", "true",
            "com.ibm.CORBA.Debug.Output", log.getPath());
        try {
            assertEquals(ORB.INITIALIZED, orb.getState());
            // The -ORBRequestTimeout argument (7) beats the property (5), and the value is taken
            // in seconds: 7 becomes 7000.
            assertEquals(7000, orb.getRequestTimeout());
            assertEquals("h1", orb.getBootstrapHost());
            assertEquals(3001, orb.getBootstrapPort());
            // The test expects odd values to be adjusted rather than rejected: a retry count of 99
            // comes back as 10, "abc" as a connect timeout as 0, and a fragment size of 100 as
            // 104.
            assertEquals(10, orb.getRequestRetriesCount());
            assertEquals(0, orb.getConnectTimeout());
            assertEquals(104, orb.getFragmentSize());
            assertEquals("127.0.0.1", orb.getORBServerHost());
            // With Debug set to true, trace goes to the Debug.Output file and the configuration is
            // logged there, so a property name must appear in it.
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("com.ibm.CORBA.RequestTimeout"));
        } finally {
            // Trc.logger() is reached statically, so logging is switched off here rather than left
            // on for the tests that follow.
            Trc.logger().setLogging(false);
            orb.destroy();
        }
    }

    @Test
    public void theNewNameWinsOverTheDeprecatedOne() {
        ORB orb = init(null, "com.ibm.CORBA.BootstrapPort", "4000", "org.omg.CORBA.ORBInitialPort", "5000",
            "com.ibm.CORBA.MaxGIOPMinor", "1", "com.ibm.CORBA.ThreadPool.MinimumSize", "20",
            "com.ibm.CORBA.ThreadPool.MaximumSize", "10");
        // BootstrapPort is preferred over ORBInitialPort, and a minimum pool size above the
        // maximum is lowered to the maximum (20 becomes 10).
        assertEquals(4000, orb.getBootstrapPort());
        assertEquals(1, orb.getMaxGIOPMinor());
        assertEquals(10, orb.getThreadPoolMinSize());
        // After init, setProperty refuses RequestTimeout (returns false) but accepts CommTrace,
        // which getProperty then reports.
        assertFalse(orb.setProperty("com.ibm.CORBA.RequestTimeout", "1"));
        assertTrue(orb.setProperty("com.ibm.CORBA.CommTrace", "true"));
        assertEquals("true", orb.getProperty("com.ibm.CORBA.CommTrace"));
        orb.destroy();
    }

    @Test
    public void runBlocksUntilShutdownThenCallsFail() throws Exception {
        final ORB orb = init(null);
        Thread t = new Thread(orb::run);
        t.start();
        // The pause lets run start; the thread still being alive shows that run is blocking.
        Thread.sleep(100);
        assertTrue(t.isAlive());
        // shutdown(true) makes run return, so join should finish well within 5 seconds.
        orb.shutdown(true);
        t.join(5000);
        assertFalse(t.isAlive());
        // Between shutdown and destroy, calls fail with BAD_INV_ORDER; after destroy they fail
        // with OBJECT_NOT_EXIST.
        try {
            orb.create_any();
            fail();
        } catch (BAD_INV_ORDER e) {
        }
        orb.destroy();
        try {
            orb.create_list(0);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
    }

    @Test(expected = NO_IMPLEMENT.class)
    public void workPendingIsNotImplemented() {
        init(null).work_pending();
    }
}
