/*
 * Static helpers that bridge RMI-IIOP objects and CORBA. autoConnect turns an exported Remote into
 * its tie's reference and, when asked, into a typed stub through toStub, which builds a generated
 * stub class sharing the reference's delegate or falls back to a dynamic proxy. getFactory and
 * callHelper reach IDL-generated DefaultFactory and Helper classes by name through reflection and
 * turn failures into MARSHAL. System exceptions travel as a repository id, a minor code and a
 * completion status: writeSystemException and readSystemException mirror each other and share the
 * id parsing in systemExceptionClass. The class keeps no state.
 */
package com.ibm.rmi.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

public final class Utility {
    /**
     * Standard system exception ids are this prefix, the class's simple name and ":1.0"; parsing
     * cuts off the prefix's 18 characters.
     */
    private static final String OMG_PREFIX = "IDL:omg.org/CORBA/";

    // An exported Remote becomes its tie's reference (the tie connected to orb), a Stub is connected;
    // an unexported Remote raises INV_OBJREF. Other objects are returned as they are.
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        // A Stub that is already connected throws RemoteException from connect, which is ignored
        // so the same stub can be passed again. A Stub is also an org.omg.CORBA.Object, so the
        // next check returns it unchanged.
        if (obj instanceof Stub) {
            try {
                ((Stub) obj).connect(orb);
            } catch (java.rmi.RemoteException e) { // connected elsewhere
            }
        }
        // Only a Remote that is not already a CORBA object needs a tie; anything else, including
        // null, passes through.
        if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object) return obj;
        Tie tie = javax.rmi.CORBA.Util.getTie((Remote) obj);
        if (tie == null) throw new INV_OBJREF("Not an exported object: " + obj.getClass().getName(), 1229125645, CompletionStatus.COMPLETED_NO);
        // orb() throws a SystemException while the tie has no ORB, which is the cue to connect it
        // to the caller's ORB; a tie that is already bound keeps its own ORB.
        try {
            tie.orb();
        } catch (SystemException e) {
            tie.orb(orb);
        }
        org.omg.CORBA.Object ref = tie.thisObject();
        // With convertToStub, the class and then each superclass is searched for a direct
        // interface that extends Remote, skipping Remote itself. The first one whose stub toStub
        // can build wins; otherwise the plain tie reference is returned. Without convertToStub the
        // loop never runs.
        for (Class c = obj.getClass(); convertToStub && c != null; c = c.getSuperclass()) {
            Class[] is = c.getInterfaces();
            for (int i = 0; i < is.length; i++) {
                org.omg.CORBA.Object s = Remote.class.isAssignableFrom(is[i]) && is[i] != Remote.class ? toStub(ref, is[i]) : null;
                if (s != null) return s;
            }
        }
        return ref;
    }

    // o as clz: clz itself or the stub of interface clz (_X_Stub for RMI, _XStub for IDL) with o's delegate; null if none
    public static org.omg.CORBA.Object toStub(org.omg.CORBA.Object o, Class clz) {
        // There is nothing to convert when either argument is null or the reference already
        // implements clz.
        if (o == null || clz == null || clz.isInstance(o)) return o;
        ORB orb = ((ObjectImpl) o)._orb();
        // Dynamic proxies are considered only for Remote interfaces on this package's ORB with
        // proxy stubs enabled; forceProxyStubs skips generated classes entirely.
        boolean proxy = clz.isInterface() && Remote.class.isAssignableFrom(clz) && orb instanceof com.ibm.rmi.corba.ORB && ((com.ibm.rmi.corba.ORB) orb).useProxyStubs();
        if (proxy && ((com.ibm.rmi.corba.ORB) orb).forceProxyStubs()) return DynamicStubHandler.create(o, clz);
        try {
            Class s = clz;
            // For interface a.b.Calc the names tried are a.b._Calc_Stub and then a.b._CalcStub. In
            // the default package they become _Calc_Stub and _CalcStub. A concrete clz is
            // instantiated as it is.
            if (clz.isInterface()) {
                String p = clz.getPackageName(), n = clz.getSimpleName();
                p = p.length() == 0 ? "_" : p + "._";
                try {
                    s = Class.forName(p + n + "_Stub", false, clz.getClassLoader());
                } catch (ClassNotFoundException e) {
                    s = Class.forName(p + n + "Stub", false, clz.getClassLoader());
                }
            }
            // The no-argument constructor may be non-public, hence setAccessible. The new stub
            // shares o's delegate, so both talk to the same remote object.
            Constructor k = s.getDeclaredConstructor();
            k.setAccessible(true);
            ObjectImpl stub = (ObjectImpl) k.newInstance();
            stub._set_delegate(((ObjectImpl) o)._get_delegate());
            return stub;
        } catch (Exception e) {
            // Any failure to find or build the class yields a proxy when proxies are allowed, else
            // null, which autoConnect reads as a cue to try the next interface.
            return proxy ? DynamicStubHandler.create(o, clz) : null;
        }
    }

    // the <type>DefaultFactory of an IDL valuetype
    public static ValueFactory getFactory(Class clz, String codebase, ORB orb, String repositoryId) {
        try {
            // Without a class, the name comes from the repository id, and the class loader passed
            // on is then null.
            String n = clz != null ? clz.getName() : RepositoryId.getClassName(repositoryId);
            Constructor k = JDKBridge.loadClass(n + "DefaultFactory", codebase, clz == null ? null : clz.getClassLoader()).getDeclaredConstructor();
            k.setAccessible(true);
            return (ValueFactory) k.newInstance();
        } catch (Exception e) {
            // Every failure, including a class that is not a ValueFactory, becomes MARSHAL with
            // COMPLETED_MAYBE.
            throw new MARSHAL("No value factory for " + repositoryId, 1330446337, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // <class>Helper.write(out, v) or .read(in), for IDL entities sent as boxed values
    public static Object callHelper(Class c, boolean write, Object stream, Object v) {
        try {
            // For class X the helper is XHelper, loaded and initialized through X's loader. write
            // calls XHelper.write(OutputStream, X) and read returns XHelper.read(InputStream).
            Class h = Class.forName(c.getName() + "Helper", true, c.getClassLoader());
            return write ? h.getMethod("write", OutputStream.class, c).invoke(null, stream, v) : h.getMethod("read", InputStream.class).invoke(null, stream);
        } catch (InvocationTargetException e) {
            // A system exception thrown inside the helper is rethrown as it is; anything else is
            // wrapped in MARSHAL with the cause kept.
            if (e.getCause() instanceof SystemException) throw (SystemException) e.getCause();
            throw (MARSHAL) new MARSHAL(c.getName() + ": " + e.getCause(), 0x4942F89F, CompletionStatus.COMPLETED_NO).initCause(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MARSHAL("No helper for " + c.getName(), 0x4942F89F, CompletionStatus.COMPLETED_NO);
        }
    }

    private static Class systemExceptionClass(String repositoryId) {
        // Worked example: "IDL:omg.org/CORBA/BAD_PARAM:1.0" loses its prefix and ":1.0" to give
        // BAD_PARAM, loaded as org.omg.CORBA.BAD_PARAM. Other ids, and classes that do not extend
        // SystemException, give null.
        if (repositoryId == null || !repositoryId.startsWith(OMG_PREFIX) || !repositoryId.endsWith(":1.0")) {
            return null;
        }
        try {
            Class c = Class.forName("org.omg.CORBA." + repositoryId.substring(OMG_PREFIX.length(), repositoryId.length() - 4));
            return SystemException.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean isSystemException(String repositoryId) {
        return systemExceptionClass(repositoryId) != null;
    }

    public static void writeSystemException(SystemException ex, OutputStream out) {
        String name = ex.getClass().getName();
        // The id is built from the simple class name, which readSystemException looks up under
        // org.omg.CORBA.
        out.write_string(OMG_PREFIX + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    public static SystemException readSystemException(InputStream in) {
        // The three fields are read in the order writeSystemException writes them.
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        Class c = systemExceptionClass(id);
        // An id that names no known system exception leaves c null. That failure, like any
        // constructor failure, ends in UNKNOWN carrying the same id, minor code and status.
        try {
            return (SystemException) c.getConstructor(new Class[] {String.class, int.class, CompletionStatus.class})
                .newInstance(new Object[] {"Server-side exception: " + id, Integer.valueOf(minor), completed});
        } catch (Exception e) {
            return new UNKNOWN(id, minor, completed);
        }
    }

    // stubs are not cached per tie: nothing to purge
    public static void purgeStubForTie(Object tie) {
    }

    public static void throwNotSerializableForCorba(String className) {
        // This always throws: the class name becomes the BAD_PARAM message, with status
        // COMPLETED_MAYBE.
        throw new BAD_PARAM(className, 0x4f4d0006, CompletionStatus.COMPLETED_MAYBE);
    }
}
