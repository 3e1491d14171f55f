/*
 * Resolves incoming IIOP requests to servants held in an object manager, dispatches them, and
 * creates and destroys object references for servants. setOrb must be called before any other use,
 * because it supplies the ORB, the optional PMI plugin and a default TransientObjectManager.
 * dispatch checks that the target server id matches, looks the servant up by its user key, raises
 * the request counter on the servant's client delegate, and runs preinvoke. It then routes the
 * call to special-method, InvokeHandler or dynamic dispatch and turns any thrown exception into a
 * reply. createObjref builds a system key and IOR and attaches a client delegate, cached per
 * object key in a weak-value map; destroyObjref deletes the servant and unexports the reference.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.MappingFactory;
import com.ibm.jtc.orb.map.Value;
import com.ibm.jtc.orb.map.WeakValue;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.ServerRequestImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

public class ServerDelegate implements ServerSubcontract {

    //
    // Constructor
    //

    public ServerDelegate() {
        // check whether this class declares constructSystemKey(UserKey); if yes - use it
    	try {
            // getDeclaredMethod only finds methods declared directly by the runtime class, so a
            // subclass that does not redeclare constructSystemKey(UserKey) gets
            // NoSuchMethodException. The empty catch then leaves the flag false. Field
            // initializers run before this body, so the assignment here is not overwritten.
            hasNewConstructSystemKey = (null != getClass().getDeclaredMethod("constructSystemKey", cskArgs));
        } catch (Exception ex) {
        }//end catch
    }//end ServerDelegate

    /** used to locate the method constructSystemKey(UserKey) */
    private static final Class[] cskArgs = new Class[] {UserKey.class};

    /** <tt>true</tt> iff the constructSystemKey(UserKey) method is declared by this class */
    private boolean hasNewConstructSystemKey = false;

    /**
     * Stays null when the ORB supplies no PMI server; every timing step in this class is guarded
     * by that null check.
     */
    private PMIPlugin pmiServer;

    private void pmiInit() {
        // Called from setOrb, so orb must be non-null here.
        pmiServer = orb.getPMIServer();
    }

    //
    // ServerDelegate methods and properties
    //

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final ORB getOrb() {
        return orb;
    }

    public final void setOrb(ORB orb) {
        this.orb = orb;
        // Order matters: the PMI plugin is read from the new ORB first, then the object manager is
        // ensured. Subclasses may override setObjectManager to install a different manager.
        pmiInit();
        setObjectManager();
    }

    protected void setObjectManager() {
        // Only fills a missing manager, so a manager that is already set survives repeated setOrb
        // calls.
        if (objectManager == null)
            objectManager = new TransientObjectManager();
    }

    public Class getClientSubcontractClass() {
        return ClientDelegate.class;
    }

    public IOR locate(ObjectKey objectKey)
    {
        // Rejects keys minted by another server before any lookup, with its own minor code.
        if (objectKey.getServerId() != orb.getServerId())
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1) for "+objectKey,
                                        1229126658, CompletionStatus.COMPLETED_NO);

        if (getServant(objectKey) == null)
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2) for "+objectKey,
                           1229126674, CompletionStatus.COMPLETED_NO);

        // Reaching this point means the key belongs to this server and a servant exists; no IOR is
        // returned in that case.
        return null;
    }

    /**
     * @return indication of whether servant are supported by current object reference implementation
     */
    public boolean isServantSupported() {
        return true;
    }

    /**
     * Return the servant associated with the ObjectKey or null.
     * The servant is not validated against the TIE class.
     */
    public Object getServant(ObjectKey objectKey) {
        // Unlike locate and getServantForRequest, a foreign server id yields null here rather than
        // an exception.
        if (objectKey.getServerId() != orb.getServerId())
            return null;

        return objectManager.lookupServant(objectKey.getUserKeyObject());
    }

    /**
     * Same two checks as locate, but each failure throws OBJECT_NOT_EXIST with its own minor code
     * and trace entry. The lookup time is reported to the PMI plugin only on success.
     */
    private Object getServantForRequest(Request request) {
        Object servant = null;

        // The clock is read only when PMI is active, so t0 is meaningful only in that case.
        long t0 = 0;
        if (pmiServer != null) {
            t0 = System.currentTimeMillis();
        }

        ObjectKey objectKey = request.getObjectKeyObject();

        int targetServerId = objectKey.getServerId();
        int serverId = orb.getServerId();
        if (targetServerId != serverId) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this,
                        "getServantForRequest:356" + "OBJECT_NOT_EXIST" + " - " + "BAD_SERVER_ID (2)",
                        new Object[] { new Integer(targetServerId), new Integer(serverId), objectKey});
            }

            throw new OBJECT_NOT_EXIST( "BAD_SERVER_ID (2) for "+objectKey,
                                        1229126659, CompletionStatus.COMPLETED_NO);
        }

        servant = objectManager.lookupServant(objectKey.getUserKeyObject());
        if (servant == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:375 " + "OBJECT_NOT_EXIST" + " - " + "SERVANT_NOT_FOUND (1)", objectKey);
            }
            throw new OBJECT_NOT_EXIST( "SERVANT_NOT_FOUND (1) for "+objectKey,
                                        1229126673,
                                        CompletionStatus.COMPLETED_NO);
        }

        if (pmiServer != null) {
            pmiServer.postObjectReferenceLookup(System.currentTimeMillis()-t0);
        }

        return servant;
    }

public ServerResponse dispatch(ServerRequest serverRequest) {
    if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:412");
        }

    String operation = null;
    Object servant = null;
    com.ibm.rmi.corba.ClientSubcontract csc = null;
        ServantObjectImpl servantObjectImpl = null;

    // The request must be a ServerRequestReader; it serves as the input stream, the reply factory
    // and the post-invoke registrar below.
    final ServerRequestReader request = (ServerRequestReader) serverRequest;
    ServerResponse response = null;
    try {
        ServerRequestInfoImpl reqinfo = null;
            com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();

            // Interceptor state is installed before the servant lookup, so an exception recorded
            // by an interceptor aborts the request before any servant is touched.
            if (im.haveServerInterceptors()) {
            reqinfo = request.getServerRequestInfo();
            im.setThreadCurrent(reqinfo.getRequestCurrent());
            request.throwInterceptorException();
        }

            operation = request.getOperationName();
        servant = getServantForRequest(request);
            // The servant must be an ObjectImpl whose delegate is a ClientSubcontract; the counter
            // and servant object come from that delegate.
            csc = (com.ibm.rmi.corba.ClientSubcontract)((ObjectImpl)servant)._get_delegate();
            servantObjectImpl = csc .getServant();
            // A negative count from the increment is reported as SERVANT_NOT_FOUND (3) with
            // COMPLETED_NO.
            if (csc.incrementRequestCounter() < 0) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this,
                            "dispatch:449 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)",
                            servant.getClass().getName());
                }
                throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (3) for "+servant.getClass().getName()+"."+operation,
                                            1229126675,
                                            CompletionStatus.COMPLETED_NO);
            }

        // Service contexts are consumed before preinvoke and before the servant runs.
        request.consumeServiceContexts();

            // return status undetermined
            request.setPostInvoke(this, null, servant, doPreinvoke(servant, operation));

        // Special operations take precedence even for InvokeHandler servants. Everything that is
        // neither special nor an InvokeHandler goes to dynamic dispatch.
        if (SpecialMethod.isSpecialMethod(operation))
                response = dispatchSpecialMethod(im, reqinfo, operation, servant, request);
        else if (servant instanceof InvokeHandler)
                response = dispatchInvokeHandler(im, reqinfo, operation, servant, request);
            else
                response = dispatchDynamic(im, reqinfo, operation, servant, request);
    } catch(CancelRequestException cre) {
        // Cancellation propagates unchanged, so no reply is built for it.
        throw cre;
    } catch(UnknownException e) {
        // An UnknownException may wrap a cancellation or a forward; those are unwrapped and
        // rethrown, and only other causes become an unknown-exception reply.
        if(e.originalEx instanceof CancelRequestException)
            throw ((CancelRequestException)e.originalEx);
        else if(e.originalEx instanceof ForwardRequestWrapper)
            throw ((ForwardRequestWrapper)e.originalEx);
        else {
            ORBRas.orbTrcLogger.trace(4104L, this,
                                        "dispatch:495", operation, e.originalEx);
            response = request.createUnknownExceptionResponse(e);
        }
    } catch (ThreadDeath td) {
        // ThreadDeath is rethrown so the thread can terminate; this clause must stay ahead of the
        // Throwable catch.
        throw td;
    } catch (Throwable t) {
        // System exceptions become system-exception replies and forwards become location-forward
        // replies. Any other throwable, including a ClassCastException from a servant of the wrong
        // type, is wrapped in UnknownException.
        ORBRas.orbTrcLogger.trace(4104L, this,
                                        "dispatch:507", operation, t);
        if (t instanceof SystemException) {
            response = request.createSystemExceptionResponse((SystemException)t);
        } else if (t instanceof ForwardRequest) {
            response = request.createLocationForward(orb.objectToIOR(((ForwardRequest)t).forward));
        } else if (t instanceof ForwardRequestWrapper) {
            // The wrapper carries a ForwardRequest, whose forward target is converted to an IOR.
            response = request.createLocationForward(orb.objectToIOR(((ForwardRequestWrapper)t).forward.forward));
        } else
            response = request.createUnknownExceptionResponse(new UnknownException(t));
    } finally {
            // Decrement the Request Counter if the servant has been identified.
            if ((servant != null) && (csc != null) && (servantObjectImpl != null)) {
                // All three values are set once servantObjectImpl is fetched, so the decrement
                // also runs when a later step throws.
                csc.decrementRequestCounter(servantObjectImpl);
            }
        }

    if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:538");
        }
    return response;
}

/**
 * Interceptors see receive_request with the tie as target before the SpecialMethod for the
 * operation name is invoked. The reply is whatever that method returns.
 */
private ServerResponse dispatchSpecialMethod(
    com.ibm.rmi.pi.InterceptorManager im, ServerRequestInfoImpl reqinfo,
    String operation, Object tie, ServerRequestReader request
) throws Throwable {
    ServerResponse response = null;
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:564",
                                       operation, tie.getClass().getName());
    }
    if (im.haveServerInterceptors()) {
        reqinfo.setTarget(tie);
        im.iterateReceiveRequest(reqinfo);
    }
    // Assumes getSpecialMethod finds an entry, since dispatch only routes here after
    // isSpecialMethod succeeded.
    response = (ServerResponse) SpecialMethod.getSpecialMethod(operation).invoke(tie, request);
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:581");
    }
    return response;
}

/**
 * Runs receive_request interceptors, then calls the skeleton's _invoke.
 */
private ServerResponse dispatchInvokeHandler(
    com.ibm.rmi.pi.InterceptorManager im, ServerRequestInfoImpl reqinfo,
    String operation, Object servant, ServerRequestReader request
) throws Throwable {
    ServerResponse response = null;
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:606",
                                       operation, servant.getClass().getName());
    }
    if (im.haveServerInterceptors()) {
        reqinfo.setTarget(servant);
        im.iterateReceiveRequest(reqinfo);
    }
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:620 _invoke",
                                       operation, servant.getClass().getName());
    }
    InvokeHandler invokeHandler = (InvokeHandler)servant;
    // The request is passed both as the argument stream and as the response handler; the stream
    // the skeleton returns is the reply itself.
    response = (ServerResponse) invokeHandler._invoke(operation, request, request);
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:632");
    }
    return response;
}

/**
 * Wraps the request in a ServerRequestImpl and calls invoke on either the CORBA or the
 * PortableServer DynamicImplementation. It then builds the reply from what the servant set.
 */
public ServerResponse dispatchDynamic(
    com.ibm.rmi.pi.InterceptorManager im, ServerRequestInfoImpl reqinfo,
    String operation, Object servant, ServerRequestReader request
) throws Exception {
    ServerResponse response = null;
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:657",
                                       operation, servant.getClass().getName());
    }
    ServerRequestImpl serverRequest = new ServerRequestImpl(request, orb, im, reqinfo, servant);
    DynamicImplementation dynamicImplementation = servant instanceof DynamicImplementation ? (DynamicImplementation) servant : null;
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:672 invoke",
                                       operation, servant.getClass().getName());
    }
    // A servant of neither DynamicImplementation type fails this cast, and dispatch turns the
    // failure into an unknown-exception reply.
    if (dynamicImplementation != null) dynamicImplementation.invoke(serverRequest);
    else ((org.omg.PortableServer.DynamicImplementation) servant).invoke(serverRequest);
    // A null Any means no exception was set, so a normal reply is created and the out parameters
    // are marshalled into it.
    Any any = serverRequest.checkResultCalled();
    if (any == null) {
        response = request.createResponse(null);
        serverRequest.marshalReplyParams((OutputStream) response);
    } else {
        // The Any's repository id decides the reply kind. For example, an id that Utility
        // recognises as a system exception is re-read from the Any's stream and sent as a system
        // exception, while any other id is written as a user exception.
        if (Utility.isSystemException(any.type().id())) {
            response = request.createSystemExceptionResponse(Utility.readSystemException(any.create_input_stream()));
        } else {
            // treat all non-system exceptions as user exceptions
            response = request.createUserExceptionResponse();
            any.write_value((OutputStream) response);
        }
    }
    if (ORBRas.isTrcLogging) {
        ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:710");
    }
    return response;
}
    /**
     * The user key is taken from the first profile of the reference's marshalled IOR. The servant
     * is removed from the object manager before the delegate is unexported.
     */
    public void destroyObjref(Object ref) {

    // The UserKey within the object key in marshal() is
    // used for removing the servant from the object manager.

    com.ibm.rmi.corba.ClientSubcontract  clientSubcontract
        = (com.ibm.rmi.corba.ClientSubcontract)((ObjectImpl)ref)._get_delegate();

    ObjectKey objectKey = clientSubcontract.marshal().getProfile(0).getObjectKeyObject();


        objectManager.deleteServant (objectKey.getUserKeyObject());


    clientSubcontract.unexport();
    }


    /**
     * Creates an object reference for the servant. When no key is given the
     * servant is stored in the object manager under a new key. The reference
     * gets a cached or newly created client delegate.
     */

    public Object createObjref(UserKey key, Object servant, Profile profile) {

        ObjectKey system_key;


        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:766");
        }

      // the type id of the servant goes into the IOR

      ObjectImpl objectImpl = (ObjectImpl)servant;
      // The first repository id of the servant goes into the IOR.
      String repositoryId = getImplId (objectImpl);


        // With no caller key, the object manager stores the servant and assigns its key; with a
        // caller key, the servant is not stored here.
        if (key == null)
            {
            key = objectManager.storeServant(servant);
        }

        // use constructSystemKey(UserKey) when this class declares it,
        // otherwise the byte[] variant

        if (hasNewConstructSystemKey) {
            // Subclasses that override only the byte[] form keep their key layout through the
            // fallback branch.
            system_key = constructSystemKey(key);
        } else {
            system_key = new ObjectKey(constructSystemKey(key.getBytes()));
        }

      // After the IOR is built, the reference's delegate is taken from the per-key cache, so
      // repeated exports of the same key share a ClientDelegate while it is still strongly
      // reachable.
      com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb,
                                      repositoryId,
                                      profile,
                                      system_key,
                                      servant);

      // cache ClientSubcontract (ClientDelegate) instances and store
      // the ClientDelegate in the ObjectImpl instance.

      objectImpl._set_delegate(clientSubcontractMappingFactory.get(ior, servant));

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:800");
        }

      return objectImpl;
    }

    /** caches ClientDelegate instances used by this ServerDelegate subclass */
    private static final class ClientSubcontractMappingFactory implements MappingFactory {

        /**
         * Used as the source class name in trace and FFDC records.
         */
        private static final String CLASS = ClientSubcontractMappingFactory.class.getName();

        /**
         * Maps each ObjectKey to a WeakValue holding its ClientSubcontract, so cached delegates
         * can be collected when nothing else refers to them.
         */
        private final Map map = new HashMap();

        /**
         * Cleared WeakValues are enqueued here and purged from the map by processQueue.
         */
        private final ReferenceQueue queue = new ReferenceQueue();

        private final ServerDelegate serverDelegate;

        ClientSubcontractMappingFactory(final ServerDelegate serverDelegate) {
            this.serverDelegate = serverDelegate;
        }

        /**
         * Removes every map entry whose delegate has been garbage collected, using the key stored
         * in the WeakValue.
         */
        private void processQueue() {
            for (Value wv = (Value)queue.poll(); null != wv; wv = (Value)queue.poll()) {
                wv.remove(map, wv.getKey());
            }
        }

        //javadoc inherited when implementing interface
        public Object get(Object arg) {
            // Generic form: the argument must be a two-element array holding the IOR and then the
            // servant.
            Object[] array = (Object[])arg;
            return get((com.ibm.rmi.IOR)array[0], array[1]);
        }

        /**
         * Synchronized because the map and queue are shared by all createObjref calls on this
         * ServerDelegate.
         */
        public synchronized com.ibm.rmi.corba.ClientSubcontract get(com.ibm.rmi.IOR ior, Object servant) {
            final ObjectKey key = ior.getProfile().getObjectKeyObject();
            final WeakValue wv
                = (WeakValue)map.get(key);
            com.ibm.rmi.corba.ClientSubcontract cs
                = null == wv
                ? null
                : (com.ibm.rmi.corba.ClientSubcontract)wv.get();
            // The queue is drained after cs is strongly held, so a live cached delegate cannot be
            // cleared during the purge.
            processQueue();
            // A miss occurs for an unknown key or for a WeakValue whose referent was already
            // cleared.
            if (null == cs) {
                cs = serverDelegate.createClientSubcontract(ior, servant);
                if (cs instanceof ClientDelegate) {
                    Trc.info("Caching created ClientDelegate", CLASS, "get:867");
                    // Reuses the key object from the stale entry, if one exists, so the new
                    // entry's removal key matches what is already in the map.
                    final Object oldKey
                        = null == wv
                        ? key
                        : wv.getKey();
                    map.put(key, new WeakValue(oldKey, cs, queue));
                } else {
                    // Delegates of other types are returned but never cached.
                    Trc.ffdc("Unexpected ClientSubcontract type: " + Trc.clz(cs), CLASS, "get:875");
                }
            } else {
                // re-use cached
                Trc.info("Re-using cached ClientDelegate", CLASS, "get:879");
                ((ClientDelegate)cs).setServant(servant, serverDelegate);
            }
            // On a cache hit, the reused delegate was first rebound to the new servant.
            return cs;
        }
    }

    private final ClientSubcontractMappingFactory clientSubcontractMappingFactory
        = new ClientSubcontractMappingFactory(this);

    /**
     * Instantiates the configured client subcontract class reflectively, which needs an accessible
     * no-arg constructor. It then binds it to this ORB, IOR, servant and ServerDelegate. Any
     * failure becomes OBJ_ADAPTER with COMPLETED_NO.
     */
    private com.ibm.rmi.corba.ClientSubcontract createClientSubcontract(com.ibm.rmi.IOR ior, Object servant) {
            try {
        final com.ibm.rmi.corba.ClientSubcontract cs = (com.ibm.rmi.corba.ClientSubcontract) getClientSubcontractClass().newInstance();
        cs.setOrb(orb, ior, servant, this);
                return cs;
      } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "createClientSubContract:910", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (8) "+e.getMessage(), 1229126546, CompletionStatus.COMPLETED_NO);
      }
    }

    /**
     * Transient form: no persistent key component.
     */
    public ObjectKey constructSystemKey(UserKey userKey) {
        return constructSystemKey(userKey, null);
    }

    /**
     * Bridge for the byte[] API: wraps the bytes in a UserKeyImpl, builds the transient ObjectKey
     * and returns its encoded bytes.
     */
    protected byte[] constructSystemKey(byte[] key) {
        return constructSystemKey(new UserKeyImpl(key), null).getBytes();

    }

    /**
     * The key combines the magic marker, this subcontract's id, the ORB's server id, the user key
     * and an optional persistent key. The server id embedded here is what locate and dispatch
     * compare against.
     */
    protected ObjectKey constructSystemKey(UserKey userKey, byte[] persistentKey) {
        return new ObjectKey(ObjectKey.MAGIC,
                                         id,
                                         orb.getServerId(),
                                         userKey,
                                         persistentKey);
    }

    private static String getImplId(ObjectImpl objectImpl) {
        // Takes the most-derived repository id; an ObjectImpl with no ids would throw here.
        return objectImpl._ids()[0];        // by definition...
    }

    protected Profile getServerIIOPProfile() {
        return orb.getServerIIOPProfile();
    }

  public Object doPreinvoke(Object servant, String operation)
  {
    // The value returned is the cookie that dispatch registers through setPostInvoke and that
    // doPostinvoke later hands back to the manager.
    return objectManager.preinvoke(servant, operation);
  }

  public void doPostinvoke(POA poa, ObjectKey oKey, Object servant, Object cookie, String operation)
  {
      // Only the cookie is used; the POA, key, servant and operation arguments are ignored.
      objectManager.postinvoke(cookie);
  }

    //
    // Properties
    //

    protected ORB orb;
    /**
     * Subcontract id written into every system key built by constructSystemKey.
     */
    protected int id;
    /**
     * Holds the servants by user key; set by setObjectManager and shared by lookup, store, delete
     * and the pre- and post-invoke hooks.
     */
    protected ObjectManagerInterface objectManager;

}
