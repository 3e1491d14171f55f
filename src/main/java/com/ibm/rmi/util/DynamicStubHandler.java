/*
 * Lets a client call a Remote interface through a java.lang.reflect.Proxy. create wraps a CORBA
 * reference's delegate in a minimal Stub and builds the proxy, and invoke routes each call. Calls
 * on a servant in this ORB go through local with copied values. Remote calls marshal each
 * parameter with write under the operation name from name, then unmarshal the result with read,
 * retrying after a RemarshalException.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import java.beans.Introspector;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.List;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

// A dynamic stub (com.ibm.CORBA.DynamicStubs): a Proxy for a Remote interface that has no generated stub,
// calling as a generated RMI-IIOP stub does (Java-to-IDL mapping).
public final class DynamicStubHandler implements InvocationHandler {
    /**
     * PRIMITIVES and IDL are parallel arrays: a primitive's index picks its IDL type name, so
     * long.class at index 5 gives long_long.
     */
    private static final List PRIMITIVES = Arrays.asList(boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class);
    private static final String[] IDL = {"boolean", "wchar", "octet", "short", "long", "long_long", "float", "double"};
    private final Stub stub;

    private DynamicStubHandler(Stub stub) {
        this.stub = stub;
    }

    public static org.omg.CORBA.Object create(org.omg.CORBA.Object ref, Class clz) {
        String[] ids = {RepositoryId.createForAnyType(clz)};
        Stub stub = new Stub() {
            public String[] _ids() {
                return ids;
            }
        };
        // ref must be an ObjectImpl; the stub then shares its delegate, so both reach the same
        // target.
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return (org.omg.CORBA.Object) Proxy.newProxyInstance(clz.getClassLoader(),
            new Class[] {clz, org.omg.CORBA.Object.class, DynamicStub.class}, new DynamicStubHandler(stub));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        Class d = m.getDeclaringClass();
        // Any method declared by DynamicStub returns the backing stub.
        if (d == DynamicStub.class) return stub;
        ORB orb = stub._orb();
        while (true) {
            try {
                // Methods that do not come from a Remote interface, such as those of
                // org.omg.CORBA.Object or Object, run on the stub itself, and their exceptions are
                // unwrapped.
                if (!Remote.class.isAssignableFrom(d)) return m.invoke(stub, args);
                if (Util.isLocal(stub)) return local(m, args, orb);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class[] t = m.getParameterTypes();
            InputStream in = null;
            try {
                // Passing true asks for a reply; after a RemarshalException the loop comes back
                // here and sends the request again.
                OutputStream out = stub._request(name(m), true);
                for (int i = 0; i < t.length; i++) write(out, t[i], args[i]);
                in = stub._invoke(out);
                return read(in, m.getReturnType());
            } catch (ApplicationException e) {
                in = e.getInputStream();
                // The reply starts with the exception's repository id, which is read and discarded
                // before the value.
                in.read_string();
                Object x = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
                for (Class c : m.getExceptionTypes()) if (c.isInstance(x)) throw (Throwable) x;
                // A value that matches none of the method's declared exceptions is reported as an
                // UnexpectedException carrying the id.
                throw new UnexpectedException(e.getId());
            } catch (RemarshalException e) {
            } catch (SystemException e) {
                throw Util.mapSystemException(e);
            } finally {
                stub._releaseReply(in);
            }
        }
    }

    // The call on a servant of this ORB, with copied arguments, result and exception.
    private Object local(Method m, Object[] args, ORB orb) throws Throwable {
        ServantObject so = stub._servant_preinvoke(name(m), m.getDeclaringClass());
        if (so == null) return invoke(null, m, args);
        try {
            // Arguments are copied before the call and the result after it. A method with no
            // arguments gets null args from the proxy, hence the empty array.
            return Util.copyObject(m.invoke(so.servant, Util.copyObjects(args == null ? new Object[0] : args, orb)), orb);
        } catch (InvocationTargetException e) {
            throw (Throwable) Util.copyObject(e.getCause(), orb);
        } finally {
            stub._servant_postinvoke(so);
        }
    }

    // The IDL operation: bean accessors as _get_/_set_ attributes, overloaded names mangled.
    static String name(Method m) {
        String n = property(m);
        if (n != null) return n;
        n = m.getName();
        for (Method o : m.getDeclaringClass().getMethods()) {
            // Any other public method with the same name in the declaring class makes this one
            // overloaded. For example, foo(int) beside foo(String) becomes foo__long, and a
            // no-argument foo() becomes foo__.
            if (o.getName().equals(m.getName()) && !o.equals(m)) {
                for (Class t : m.getParameterTypes()) n += "__" + idl(t);
                return m.getParameterCount() == 0 ? n + "__" : n;
            }
        }
        return n;
    }

    private static String property(Method m) {
        String n = m.getName();
        // Names starting with "is" drop two letters and all others drop three, so a name of k
        // letters or fewer has no property part.
        int k = n.startsWith("is") ? 2 : 3;
        if (n.length() <= k) return null;
        for (Class e : m.getExceptionTypes()) if (!RemoteException.class.isAssignableFrom(e)) return null;
        String x = "_" + Introspector.decapitalize(n.substring(k));
        Class r = m.getReturnType();
        // A getter takes no parameters and is either an is... method returning boolean or a get...
        // method returning a value; for example, isOpen() gives _get_open.
        if (m.getParameterCount() == 0 && (k == 2 ? r == boolean.class : n.startsWith("get") && r != void.class)) return "_get" + x;
        if (!n.startsWith("set") || m.getParameterCount() != 1 || r != void.class) return null;
        for (Method g : m.getDeclaringClass().getMethods()) {
            // A setter counts only if a getter for the same property returns its parameter type;
            // for example, setName(String) with String getName() gives _set_name.
            if (g.getReturnType() == m.getParameterTypes()[0] && ("_get" + x).equals(property(g))) return "_set" + x;
        }
        return null;
    }

    private static String idl(Class t) {
        int p = PRIMITIVES.indexOf(t), n = 0;
        if (p >= 0) return IDL[p];
        if (t == String.class) return "CORBA_WStringValue";
        if (!t.isArray()) return t.getName().replace('.', '_');
        for (; t.isArray(); t = t.getComponentType()) n++;
        String s = idl(t);
        // For primitive elements the whole IDL name follows seqN_, since long_long has an
        // underscore of its own. For example, int[][] gives org_omg_boxedRMI_seq2_long and
        // String[] gives org_omg_boxedRMI_CORBA_seq1_WStringValue.
        int i = t.isPrimitive() ? -1 : s.lastIndexOf('_');
        return "org_omg_boxedRMI_" + s.substring(0, i + 1) + "seq" + n + "_" + s.substring(i + 1);
    }

    private static void write(OutputStream out, Class c, Object v) throws Exception {
        int p = PRIMITIVES.indexOf(c);
        // The stream method name is write_ plus the IDL name without underscores, so long.class
        // calls write_longlong and char.class calls write_wchar.
        if (p >= 0) OutputStream.class.getMethod("write_" + IDL[p].replace("_", ""), c).invoke(out, v);
        else if (Remote.class.isAssignableFrom(c) || org.omg.CORBA.Object.class.isAssignableFrom(c)) Util.writeRemoteObject(out, v);
        else if (c == Object.class) Util.writeAny(out, v);
        else ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v, c);
    }

    private static Object read(InputStream in, Class c) throws Exception {
        int p = PRIMITIVES.indexOf(c);
        if (c == void.class) return null;
        if (p >= 0) return InputStream.class.getMethod("read_" + IDL[p].replace("_", "")).invoke(in);
        if (Remote.class.isAssignableFrom(c) || org.omg.CORBA.Object.class.isAssignableFrom(c)) return in.read_Object(c);
        if (c == Object.class) return Util.readAny(in);
        return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(c);
    }
}
