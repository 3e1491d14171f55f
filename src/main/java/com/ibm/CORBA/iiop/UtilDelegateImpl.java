/*
 * Provides the RMI/IIOP utility operations behind javax.rmi.CORBA.Util: it maps CORBA system
 * exceptions to RMI remote exceptions, writes and reads Anys and remote or abstract objects,
 * tracks exported servants, caches codebases and copies arguments for local calls. Exported
 * servants live in a static identity map from each Remote object to its Tie, and each access locks
 * on the object's own lock. registerTarget and unexportObject keep a static count in step with
 * that map, and they start one keep-alive thread when the count reaches one and stop it at zero.
 * Each constructor call stores the new instance in a static field, so the static doPassByReference
 * reaches the latest instance's passByReference.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.OutputStream;

/**
 * This RMI/IIOP internal class implements the Util API for the RMI/IIOP runtime.
 */
public class UtilDelegateImpl implements javax.rmi.CORBA.UtilDelegate {
    /**
     * Class name passed as the source tag to every Trc call in this class.
     */
    private static final String CLASS = UtilDelegateImpl.class.getName();

    /**
     * Single keep-alive thread, created and cleared only through startKeepAliveThread and
     * stopKeepAliveThread; in this class those run only from the count methods, which hold the
     * class lock.
     */
    private static KeepAlive keepAlive = null;

    /**
     * Identity map from each exported Remote object to its Tie; every read or write is done while
     * holding getLockObject(obj) for that key.
     */
    private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);

    /**
     * Number of Ties added by registerTarget minus those removed by unexportObject; changed only
     * under the UtilDelegateImpl.class lock.
     */
    private static int exportedServantsCount = 0;
    /**
     * Codebase cache keyed weakly by Class, so an entry does not keep its class reachable; the
     * synchronized wrapper makes each get and put atomic, and a null codebase is stored as
     * NULL_VALUE.
     */
    private static final Map codeBaseCache = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Sentinel stored in place of a null codebase, so a cached null can be told apart from a
     * missing entry; it is matched by reference in storedValueToValue.
     */
    private static final String NULL_VALUE = "NULL_VALUE";
    /**
     * Class of a fresh anonymous Object subclass, which is not a Stub, so when the lookup below
     * fails, the class comparison in isLocal can never match.
     */
    private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object() {}.getClass();
    /**
     * Reads the static proxyStubClass field of RMIConnector reflectively inside doPrivileged,
     * because setAccessible may need permission under a security manager; any exception is logged
     * and the sentinel class is used instead.
     */
    private static final Class JMX_CLASSLOADER_HACK = (Class)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            try {
                Field field = RMIConnector.class.getDeclaredField("proxyStubClass");
                field.setAccessible(true);
                return field.get(null);
            } catch (Exception e) {
                Trc.info(e, CLASS, "static initializer");
                return JMX_CLASSLOADER_HACK_UNAVAILABLE;
            }
        }
    });

    /**
     * Each construction replaces the static utilDelegate, so doPassByReference always uses the
     * most recently built instance.
     */
    public UtilDelegateImpl() {
        utilDelegate = this;
    }

    /**
     * An UnknownException is unwrapped by the type of its originalEx; any other system exception
     * gets a message naming its class, minor code and completion status, and is then mapped by
     * type to an RMI or transaction exception.
     */
    public final java.rmi.RemoteException mapSystemException(SystemException ex) {
        if (ex instanceof org.omg.CORBA.portable.UnknownException) {
            Throwable thr = ((org.omg.CORBA.portable.UnknownException)ex).originalEx;

            if (thr instanceof java.lang.Error) {
                return new java.rmi.ServerError("Error occurred in server thread", (java.lang.Error)thr);
            } else if (thr instanceof java.rmi.RemoteException) {
                return new java.rmi.ServerException("RemoteException occurred in server thread", (java.lang.Exception)thr);
            } else if (thr instanceof java.lang.RuntimeException) {
                // fillInStackTrace replaces the recorded trace with the current one, so the
                // rethrown runtime exception shows this call path instead of where it was first
                // created.
                thr.fillInStackTrace();
                throw (java.lang.RuntimeException)thr;
            } else if (thr instanceof java.lang.Exception) {
                return new java.rmi.UnexpectedException("Exception occurred in server thread", (java.lang.Exception)thr);
            } else {
                return new java.rmi.RemoteException("Throwable occurred in server thread", thr);
            }
        }

        String className = ex.getClass().getName();
        // Drops the package prefix, for example org.omg.CORBA.MARSHAL becomes MARSHAL.
        className = className.substring(className.lastIndexOf('.') + 1);

        String completion;

        // COMPLETED_MAYBE, and any value that is neither YES nor NO, is reported as "Maybe".
        switch (ex.completed.value()) {
            case CompletionStatus._COMPLETED_YES:
                completion = "Yes";
                break;

            case CompletionStatus._COMPLETED_NO:
                completion = "No";
                break;

            default:
                completion = "Maybe";
                break;
        }

        // Example: MARSHAL with minor 0x10 and COMPLETED_NO gives "CORBA MARSHAL 0x10 No"; a
        // negative minor prints as eight hex digits, so -1 gives ffffffff.
        String msg = "CORBA " + className + " 0x" + Integer.toHexString(ex.minor) + " " + completion;

        // The instanceof tests run in order, so an exception that is a subtype of more than one
        // listed class takes the first matching branch.
        if (ex instanceof org.omg.CORBA.COMM_FAILURE) {
            return new MarshalException(msg, ex);
        } else if (ex instanceof org.omg.CORBA.INV_OBJREF) {
            // This exception is built from a message only, so the cause is attached through the
            // public detail field, which RemoteException reports as its cause.
            java.rmi.NoSuchObjectException ee = new NoSuchObjectException(msg);
            ee.detail = ex;
            return ee;
        } else if (ex instanceof org.omg.CORBA.NO_PERMISSION) {
            return new java.rmi.AccessException(msg, ex);
        } else if (ex instanceof org.omg.CORBA.MARSHAL) {
            return new MarshalException(msg, ex);
        } else if (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
            java.rmi.NoSuchObjectException ee = new NoSuchObjectException(msg);
            ee.detail = ex;
            return ee;
        } else if (ex instanceof org.omg.CORBA.TRANSACTION_REQUIRED) {
            // The javax.transaction exceptions are RemoteException subtypes, so the system
            // exception is kept in their detail field in the same way.
            TransactionRequiredException ee = new TransactionRequiredException(msg);
            ee.detail = ex;
            return ee;
        } else if (ex instanceof org.omg.CORBA.TRANSACTION_ROLLEDBACK) {
            TransactionRolledbackException ee = new TransactionRolledbackException(msg);
            ee.detail = ex;
            return ee;
        } else if (ex instanceof org.omg.CORBA.INVALID_TRANSACTION) {
            InvalidTransactionException ee = new InvalidTransactionException(msg);
            ee.detail = ex;
            return ee;
        } else if (ex instanceof org.omg.CORBA.BAD_PARAM) {
            Throwable t = ex;
            // Only when the minor code equals 0x4f4d0006 is the cause replaced by a
            // NotSerializableException carrying the CORBA message; otherwise the BAD_PARAM itself
            // is the cause.
            if (ex.minor == 0x4f4d0006) t = new NotSerializableException(ex.getMessage());
            return new MarshalException(msg, (Exception)t);
        }

        RemoteException re = null; // proprietary mapping to subtypes of RemoteException

        try {
            // Gives subclasses a chance to map the remaining system exceptions to their own
            // RemoteException subtypes; the base hook returns null.
            re = mapSystemExceptionExtra(msg, ex);
        } catch (Throwable t) {
            // ThreadDeath is rethrown so a thread stop is not swallowed; any other failure in the
            // hook is only logged, and mapping goes on with re still null.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath)t;
            } else if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:305", t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:309", t.getMessage(), t);
            }
        }

        // When the hook returned an exception, its detail is overwritten with the original system
        // exception, so the cause is always the CORBA exception.
        if (re == null) {
            re = new java.rmi.RemoteException(msg, ex);
        } else {
            re.detail = ex;
        }

        return re;
    }

    /**
     * Called by mapSystemException only for system exceptions that match none of the fixed
     * branches; returning null selects the generic RemoteException.
     */
    protected RemoteException mapSystemExceptionExtra(String heading, SystemException ex) {
        return null;
    }

    public final void writeAny(OutputStream outputstream, Object obj) {
        // IBM CDR streams write the object with their own writeAnyOpt; any other stream gets a
        // portable Any built from the ORB.
        if (outputstream instanceof com.ibm.rmi.iiop.CDROutputStream) {
            ((com.ibm.rmi.iiop.CDROutputStream)outputstream).writeAnyOpt(obj);
        } else {
            ORB orb = outputstream.orb();
            Any any = orb.create_any();
            // autoConnect may replace the object before it is classified, but a failure below
            // reports the class of the original obj.
            Object value = Utility.autoConnect(obj, orb, false);

            // A null value is sent as an Any with the abstract interface TypeCode and no inserted
            // value.
            if (value == null) {
                any.type(TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface));
            } else if (value instanceof org.omg.CORBA.Object) {
                any.insert_Object((org.omg.CORBA.Object)value);
            } else if (value instanceof java.io.Serializable) {
                any.insert_Value((java.io.Serializable)value);
            } else {
                Utility.throwNotSerializableForCorba((obj.getClass()).getName());
            }

            outputstream.write_any(any);
        }
    }

    public final Object readAny(org.omg.CORBA.portable.InputStream inputstream) {
        if (inputstream instanceof com.ibm.rmi.iiop.CDRReader) {
            // IBM CDR readers decode the Any themselves, matching the writeAnyOpt path in
            // writeAny.
            return ((com.ibm.rmi.iiop.CDRReader)inputstream).readAnyOpt();
        } else {
            Any any = inputstream.read_any();

            // A tk_objref is extracted as an object reference; every other kind as a value.
            if (any.type().kind().value() == TCKind._tk_objref) {
                return any.extract_Object();
            } else {
                return any.extract_Value();
            }
        }
    }

    public void writeRemoteObject(OutputStream outputstream, Object obj) {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "writeRemoteObject:433", obj);
        // The result of autoConnect is cast to org.omg.CORBA.Object, so a result of another type
        // fails with ClassCastException; null passes the cast.
        obj = Utility.autoConnect(obj, outputstream.orb(), false);
        outputstream.write_Object((org.omg.CORBA.Object)obj);
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "writeRemoteObject:441", obj);
    }

    public final void writeAbstractObject(org.omg.CORBA.portable.OutputStream outputstream, Object obj) {
        try {
            // When autoConnect throws INV_OBJREF, the error is traced and obj keeps its original
            // value, which is then written as an abstract interface unchanged.
            obj = Utility.autoConnect(obj, outputstream.orb(), false);
        } catch (org.omg.CORBA.INV_OBJREF inv_objref) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractObject465", "write object is not an exported RMI/IDL implementation");
        }

        ((org.omg.CORBA_2_3.portable.OutputStream)outputstream).write_abstract_interface(obj);
    }

    public final void registerTarget(Tie tie, Remote obj) {
        Trc.begin2(Trc.clz(tie), Trc.clz(obj), CLASS, "registerTarget:484");

        // Under the object's lock, only the first Tie for an object is kept and given its target;
        // a later Tie for the same object is ignored, and the count rises only once.
        synchronized (exportedServants.getLockObject(obj)) {
            Tie existing_tie = (Tie)exportedServants.get(obj);
            if (null == existing_tie) {
                tie.setTarget(obj);
                exportedServants.put(obj, tie);
                incrementExportedServantsCount();
            } else {
                // no need to do anything -- we already have a servant for this object
            }
        }

        Trc.complete(CLASS, "registerTarget:495");
    }

    /**
     * Converts a null codebase to the NULL_VALUE sentinel before it is stored in the cache.
     */
    private static final Object valueToStoredValue(Object value) {
        return null == value ? NULL_VALUE : value;
    }

    /**
     * Inverse of valueToStoredValue; turns the sentinel back into null when a cached codebase is
     * read.
     */
    private static final Object storedValueToValue(Object value) {
        return value == NULL_VALUE ? null : value;
    }

    public final void unexportObject(Remote obj) throws java.rmi.NoSuchObjectException {
        Trc.begin1(null == obj ? null : obj.getClass(), CLASS, "unexportObject:517");

        Tie existing_tie = null;

        try {
            // Removal and deactivation happen under the same per-object lock that registerTarget
            // uses, so a register and an unexport of one object cannot interleave.
            synchronized (exportedServants.getLockObject(obj)) {
                existing_tie = (Tie)exportedServants.remove(obj);
                if (null != existing_tie) {
                    existing_tie.deactivate();
                } else {
                    // no need to do anything -- we don't have a servant for this object
                }
            }
        } catch (BAD_OPERATION ex) {
            // If remove succeeded and deactivate then threw one of these four exceptions,
            // existing_tie is already set, so the object still counts as unexported below.
            Trc.warn(ex, CLASS, "unexportObject:528");
            // ignore, this seems to be "normal" ( unexportObject can potentially be called before a particular
            // object has had registerTarget called on it)
        } catch (BAD_INV_ORDER ex) {
            Trc.warn(ex, CLASS, "unexportObject:531");
            // ignore, this seems to be "normal"
        } catch (OBJ_ADAPTER ex) {
            Trc.warn(ex, CLASS, "unexportObject:534");
            // ignore, this seems to be "normal"
        } catch (OBJECT_NOT_EXIST ex) {
            Trc.warn(ex, CLASS, "unexportObject:537");
            // ignore, this seems to be "normal"
        }

        // A missing entry, whether never registered or already removed, is logged and reported as
        // NoSuchObjectException without touching the count.
        if (null == existing_tie) {
            String msg = "Tried to unexport an non-exported object: " + obj.getClass() + "@"
                            + System.identityHashCode(obj);
            Trc.ffdc(msg, CLASS, "unexportObject:542");
            throw new java.rmi.NoSuchObjectException(msg);
        }

        // Reached only when a Tie was actually removed, which keeps the count equal to the number
        // of map entries added and removed here.
        decrementExportedServantsCount();

        Trc.complete(CLASS, "unexportObject:547");
    }

    private void incrementExportedServantsCount() {
        // The class lock serializes the count with the keep-alive start, so only the change from 0
        // to 1 starts the thread.
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount++;
            if (exportedServantsCount == 1) {
                startKeepAliveThread();
            }
        }
    }

    private void decrementExportedServantsCount() {
        // Only the change from 1 to 0 stops the keep-alive thread.
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount--;
            if (exportedServantsCount == 0) {
                stopKeepAliveThread();
            }
        }
    }

    public Tie getTie(Remote obj) {
        synchronized (exportedServants.getLockObject(obj)) {
            // Returns null when obj was never registered or has been unexported.
            return (Tie)exportedServants.get(obj); // we can get away with typecast, because we know we only store Ties
        }
    }

    public final ValueHandler createValueHandler() {
        // Each call gets its handler from ValueHandlerPool.
        return ValueHandlerPool.createValueHandler();
    }

    public String getCodebase(Class clazz) {
        // first look into the codebase cache:
        String result = null;


	// A null class skips the cache and yields null. The get and the put are separate calls, so
	// concurrent misses for one class may each compute the codebase.
	if ( clazz != null ) {
	    String cached = (String) codeBaseCache.get(clazz);
	    
	    if (cached == null) {
	        // cache misses have to be handled by computing the codebase
	        // and then updating the cache:
	        result = JDKBridge.getCodebase(clazz);
	        // Storing the sentinel for a null result lets later lookups hit instead of
	        // recomputing.
	        codeBaseCache.put(clazz, valueToStoredValue(result));
	    } else {
	        // cache hit.
	        result = (String) storedValueToValue(cached);
	    }
	}

        // trace codebase
        Trc.info("codebase for ", clazz, ": ", result, CLASS, "getCodebase:616");

        return result;
    }

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "loadClass:642", className, remoteCodebase);
        // Loading is delegated entirely to JDKBridge.loadClass; only trace calls are added here.
        Class cls = JDKBridge.loadClass(className, remoteCodebase, loader);
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "loadClass:651", cls);
        return cls;
    }

    public final boolean isLocal(Stub stub) throws RemoteException {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:676", stub == null ? null : stub.getClass());
        try {
            // A stub whose class equals the value read from RMIConnector.proxyStubClass is always
            // reported as not local.
            if (stub.getClass() == JMX_CLASSLOADER_HACK) {
                Trc.info("Disabling local stub for jmx hack", CLASS, "isLocal:682");
                return false;
            }
            boolean result = stub._is_local();
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:691", String.valueOf(result));
            return result;
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:699", e);
            // A SystemException from _is_local is rethrown as the RemoteException that
            // Util.mapSystemException produces.
            throw javax.rmi.CORBA.Util.mapSystemException(e);
        }
    }

    /**
     * Same mapping as the UnknownException case in mapSystemException, except that a checked
     * non-remote exception becomes an UnexpectedException carrying only ex.toString(), with no
     * cause attached.
     */
    public final RemoteException wrapException(Throwable ex) {
        if (ex instanceof SystemException) {
            return mapSystemException((SystemException)ex);
        } else if (ex instanceof Error) {
            return new ServerError("Error occurred in server thread", (Error)ex);
        } else if (ex instanceof RemoteException) {
            return new ServerException("RemoteException occurred in server thread", (Exception)ex);
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
        } else {
            return new UnexpectedException(ex.toString());
        }
    }

    /**
     * True only for an IBM ORB whose current proxy servant invocation has typeMismatch set; in
     * that case the copy methods return their arguments without copying.
     */
    private boolean isCopyByProxy(ORB orb) {
        boolean copyByProxy = false;

        if (orb instanceof com.ibm.rmi.corba.ORB) {
            ServantObject servantObject = ((com.ibm.rmi.corba.ORB)orb).getProxyServantInvoke();

            if (servantObject != null) {
                copyByProxy = servantObject.typeMismatch;
            }
        }

        return copyByProxy;
    }

    public final Object[] copyObjects(Object[] aobj, ORB orb) throws RemoteException {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:772");

        // A null array or ORB fails here with NullPointerException before any copy is made.
        if (aobj == null || orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (1)");
        }

        Object[] copies = aobj;

        // When copyByProxy is true, the caller gets back the same array object, not a copy.
        if (!isCopyByProxy(orb)) {
            copies = ProxyUtil.copyObjects(aobj, orb, null, null, null);
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:786");
        return copies;
    }

    public final Object copyObject(Object obj, ORB orb) throws RemoteException {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:812", obj == null ? null : obj.getClass());

        // Unlike copyObjects, a null obj is allowed; only the ORB is checked.
        if (orb == null) {
            throw new NullPointerException("Null reference encountered in copyObjects (2)");
        }

        Object copy = obj;

        if (!isCopyByProxy(orb)) {
            copy = ProxyUtil.copyObject(obj, orb, null, null, null);
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:827");
        return copy;
    }

    protected boolean passByReference(Object obj, ORB orb) {
        // Only the IBM ORB's noLocalCopies setting decides; obj is not looked at here, and any
        // other ORB gives false.
        if (orb instanceof com.ibm.rmi.corba.ORB) return ((com.ibm.rmi.corba.ORB)orb).noLocalCopies();
        return false;
    }

    protected void startKeepAliveThread() {
        // A second start while a thread is already held is logged and does nothing, so at most one
        // KeepAlive thread is held at a time.
        if (keepAlive == null) {
            keepAlive = (KeepAlive)AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            return new KeepAlive();
                        }
                    });
            // The thread is created inside doPrivileged and then started, and the static field
            // keeps a reference to it until it is stopped.
            keepAlive.start();
        } else {
            Trc.ffdc("Keep alive thread already (unexpectedly) active", CLASS, "startKeepAliveThread:882");
        }
    }

    protected void stopKeepAliveThread() {
        if (keepAlive == null) {
            Trc.ffdc("No active keep alive thread found", CLASS, "stopKeepAliveThread:896");
        } else {
            // quit is called before the field is cleared, so a later start creates a fresh
            // KeepAlive instead of reusing the stopped one.
            keepAlive.quit();
            keepAlive = null;
        }
    }

    /**
     * the most recently constructed instance, used by doPassByReference
     */
    private static UtilDelegateImpl utilDelegate = null;

    /**
     * static entry point that delegates to passByReference of the current instance
     */
    public static boolean doPassByReference(Object obj, ORB orb) {
        // Returns false when no UtilDelegateImpl has been constructed yet.
        if (utilDelegate != null) return utilDelegate.passByReference(obj, orb);
        return false;
    }

    public String getExportedServantsListing() {
        StringWriter swriter = new StringWriter();
        PrintWriter writer = new PrintWriter(swriter);
        writer.print("Currently exported servants map:");
        // The listing is whatever the map's toString produces, appended to a fixed heading.
        writer.print(exportedServants.toString());

        return swriter.toString();
    }
}
