/*
 * Runs a server ORB and a client ORB in one JVM and makes two remote calls between them. The
 * server connects a hand-written servant and prints its stringified IOR. The client turns that
 * string into a reference and gives its delegate to a hand-written stub. The stub then marshals
 * each call's arguments and reads the result.
 */
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

// A server ORB exports a servant and prints its IOR; a client ORB calls it over IIOP and prints the results.
public class HelloExample {
    static final String ID = "IDL:example/Hello:1.0";

    // The servant, written as an IDL compiler would write its skeleton.
    static class HelloServant extends ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
        public String[] _ids() {
            return new String[] {ID};
        }

        /**
         * The dispatch is by operation name only. "greet" reads one string and replies "Hello, "
         * plus that string. Any other name is treated as add: it reads two longs and writes their
         * sum, so "add" with 2 and 3 replies 5.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            if (op.equals("greet")) {
                out.write_string("Hello, " + in.read_string());
            } else {
                out.write_long(in.read_long() + in.read_long());
            }
            return out;
        }
    }

    // The client stub.
    static class HelloStub extends ObjectImpl {
        public String[] _ids() {
            return new String[] {ID};
        }

        /**
         * The loop rebuilds the whole request whenever the delegate throws RemarshalException, for
         * example after it switches to a forwarded target. A String argument is written as a
         * string and anything else is cast to Integer, so another type fails with
         * ClassCastException.
         */
        Object call(String op, Object... args) throws Exception {
            while (true) {
                InputStream in = null;
                try {
                    OutputStream out = _request(op, true);
                    for (Object a : args) {
                        if (a instanceof String) out.write_string((String) a); else out.write_long((Integer) a);
                    }
                    in = _invoke(out);
                    return op.equals("greet") ? in.read_string() : (Object) in.read_long();
                } catch (org.omg.CORBA.portable.RemarshalException e) {
                } finally {
                    // This runs on every pass, with in still null when the send or marshalling
                    // failed.
                    _releaseReply(in);
                }
            }
        }
    }

    static ORB init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", System.getProperty("host", "127.0.0.1"));
        return ORB.init(new String[0], p);
    }

    public static void main(String[] args) throws Exception {
        ORB server = init();
        HelloServant servant = new HelloServant();
        server.connect(servant);
        String ior = server.object_to_string(servant);
        System.out.println("Server IOR: " + ior);

        ORB client = init();
        HelloStub stub = new HelloStub();
        // The stub borrows the delegate of the reference the client ORB built from the IOR, so its
        // _request and _invoke go through that ORB.
        stub._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
        System.out.println(stub.call("greet", "world"));
        System.out.println("2 + 3 = " + stub.call("add", 2, 3));
        client.destroy();
        server.destroy();
    }
}
