// Stand-in for a naming service: a small CosNaming NamingContextExt servant (corbaname, NameService).
package naming;

import java.util.Arrays;
import java.util.HashMap;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.*;
import org.omg.CosNaming.*;
import org.omg.CosNaming.NamingContextPackage.*;

public class NamingContextStub extends ObjectImpl implements InvokeHandler {
    private final HashMap map = new HashMap();

    public String[] _ids() {
        return new String[] {NamingContextExtHelper.id(), NamingContextHelper.id()};
    }

    private static String k(NameComponent c) {
        return c.id + "." + c.kind;
    }

    // The context that holds the last component of n (contexts made here only).
    private NamingContextStub owner(NameComponent[] n) throws NotFound, InvalidName {
        if (n.length == 0) {
            throw new InvalidName();
        }
        NamingContextStub c = this;
        for (int i = 0; i < n.length - 1; i++) {
            Object o = c.map.get(k(n[i]));
            if (!(o instanceof NamingContextStub)) {
                throw new NotFound(NotFoundReason.missing_node, Arrays.copyOfRange(n, i, n.length));
            }
            c = (NamingContextStub) o;
        }
        return c;
    }

    public synchronized void bind(NameComponent[] n, org.omg.CORBA.Object obj, boolean rebind) throws UserException {
        HashMap m = owner(n).map;
        if (!rebind && m.containsKey(k(n[n.length - 1]))) {
            throw new AlreadyBound();
        }
        m.put(k(n[n.length - 1]), obj);
    }

    public synchronized Object resolve(NameComponent[] n, boolean unbind) throws UserException {
        HashMap m = owner(n).map;
        Object o = unbind ? m.remove(k(n[n.length - 1])) : m.get(k(n[n.length - 1]));
        if (o == null) {
            throw new NotFound(NotFoundReason.missing_node, new NameComponent[] {n[n.length - 1]});
        }
        return o;
    }

    /**
     * Splits on / and on the first dot only, with no handling of the backslash escapes that
     * CosNaming stringified names allow.
     */
    public static NameComponent[] toName(String s) throws InvalidName {
        String[] p = s.split("/", -1);
        NameComponent[] n = new NameComponent[p.length];
        for (int i = 0; i < p.length; i++) {
            int d = p[i].indexOf('.');
            if (p[i].length() == 0) {
                throw new InvalidName();
            }
            n[i] = d < 0 ? new NameComponent(p[i], "") : new NameComponent(p[i].substring(0, d), p[i].substring(d + 1));
        }
        return n;
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        try {
            Object r = null;
            if (op.equals("bind") || op.equals("rebind")) {
                bind(NameHelper.read(in), in.read_Object(), op.equals("rebind"));
            } else if (op.equals("resolve") || op.equals("resolve_str")) {
                r = resolve(op.equals("resolve") ? NameHelper.read(in) : toName(in.read_string()), false);
            } else if (op.equals("unbind")) {
                resolve(NameHelper.read(in), true);
            } else if (op.equals("to_name")) {
                r = toName(in.read_string());
            } else if (op.endsWith("new_context")) {
                r = new NamingContextStub();
                if (op.startsWith("bind")) {
                    bind(NameHelper.read(in), (NamingContextStub) r, false);
                }
            } else {
                // Operations such as list, destroy, to_string and to_url get BAD_OPERATION here,
                // unlike a full NamingContextExt.
                throw new BAD_OPERATION(op);
            }
            OutputStream out = rh.createReply();
            if (r instanceof NameComponent[]) {
                NameHelper.write(out, (NameComponent[]) r);
            } else if (r != null) {
                out.write_Object((org.omg.CORBA.Object) r);
            }
            return out;
        } catch (UserException e) {
            OutputStream out = rh.createExceptionReply();
            if (e instanceof NotFound) {
                NotFoundHelper.write(out, (NotFound) e);
            } else {
                out.write_string(e.getMessage());
            }
            return out;
        }
    }
}
