/*
 * Abstract CORBA ORB core that configures itself from layered property sources and then serves the
 * standard ORB operations, leaving stream and GIOP client construction to subclasses. Setup runs
 * from set_parameters into orbParameters, which moves the state from NOTREADY to ACTIVE and then
 * gathers interceptor and plugin class names and parses properties. It then builds buffer pools,
 * loads plugins, picks CFW or Pluggable transport, registers initial references, runs interceptor
 * initializers and ends in INITIALIZED. Most public operations call checkState first, so they fail
 * before setup or after destruction. Parsed settings live in fields read by getters, and the
 * thread pool, reader pool and transport are set under their own lock objects.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Object Request Broker
 */

public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider {
	/**
	 * Class name passed to every trace call as the reporting class.
	 */
	private static final String CLASS = ORB.class.getName();

	/**
	 * Plugin interface names used as keys into the plugin registry; getPlugin and the cached
	 * plugin getters look instances up by these strings.
	 */
	public static final String LSD_PLUGIN = LSDPlugin.class.getName();
	public static final String PMI_PLUGIN = PMIPlugin.class.getName();
	public static final String WLM_PLUGIN = WLMPlugin.class.getName();
	public static final String J2EE_CONTAINER_PLUGIN = J2EEContainerPlugin.class.getName();
	
    /**
     * Registry keys for the plugins that initializePrereqPlugins loads itself, chosen by the
     * transport mode.
     */
    private static final String THREADPOOL_PLUGIN = ThreadPool.class.getName();
	private static final String TRANSPORT_PLUGIN = Transport.class.getName();
	private static final String READERPOOL_PLUGIN = ReaderPool.class.getName();
	private static final String IIOPCHANNEL_PLUGIN = IIOPChannelPlugin.class.getName();
	private static final String GIOPCHANNEL_PLUGIN = GIOPChannelPlugin.class.getName();
     /**
      * Loaded first by initializePrereqPlugins, before any subcontract is registered.
      */
     private static final String[] FIRST_PREREQ_PLUGINS = {
       PMIPlugin.class.getName(),
       PropertyManager.class.getName()
     };
     /**
      * Loaded after the first group, just before the default subcontracts are registered.
      */
     private static final String[] SECOND_PREREQ_PLUGINS = {
       SubcontractInit.class.getName() };
    /**
     * Bootstrap host and port, filled by parseProperties from com.ibm.CORBA.BootstrapHost and
     * BootstrapPort, or from their deprecated OMG names after mapping.
     */
    protected String ORBInitialHost = null;
    protected int ORBInitialPort;
    /**
     * Listener host and port; the port stays 0 when none is configured, which the trace reports as
     * system assigned.
     */
    protected String ORBServerHost = null;
    protected int ORBServerPort = 0;
	
	// Data members
	protected String appletHost = null;
	/**
	 * Set only by the applet form of set_parameters, from the applet's code base.
	 */
	protected java.net.URL appletCodeBase = null;
	
	/**
	 * Native char and wchar code sets, changed by parseORBCharEncoding and parseORBWCharDefault
	 * and captured once by getCodeSetComponentInfo.
	 */
	protected int charEncoding = CodeSetMapping.ISO_8859_1;
	protected int wcharEncoding = CodeSetMapping.UCS_2;
	/**
	 * Stays 0 unless com.ibm.CORBA.ORBWCharDefault is UCS2 or UTF16.
	 */
	protected int wcharDefault = 0;
    /**
     * -1 means org.omg.CORBA.ORBServerId was not set; the property is never parsed in an applet.
     */
    private int serverId = -1;
    private String orbId = null;
    private boolean noProprietaryActivation = false;
	/**
	 * Kept from set_parameters so readProperties can layer them in for every property manager that
	 * reads properties later.
	 */
	protected String[] arguments = null;
	protected java.util.Properties initProps = null;
	protected java.applet.Applet initApplet = null;
	/**
	 * Parsed with a lower bound of 24 bytes.
	 */
	protected int bufferSize = 2048;
	/**
	 * Starts at the CDRWriter default; orbParameters builds the fragment pool only when the parsed
	 * value is positive and differs from that default.
	 */
	protected int fragmentSize = CDRWriter.getDefaultBufferSize();
	/**
	 * Starts equal to the fragment size; orbParameters builds the large-data pool only when this
	 * is positive and differs from the CDRWriter default.
	 */
	protected int largeDataBufferSize = fragmentSize;
    /**
     * Capacities handed to the BufferPool constructors for the fragment and large-data pools.
     */
    protected int outputBufferListSize = 100;
    protected int outputLargeDataBufferListSize = 20;
	protected boolean useLocateRequest = false;
	/**
	 * 0 leaves the socket queue depth unset; any other value below MIN_SOCKET_QUEUE_DEPTH is
	 * parsed again with that lower bound.
	 */
	protected int queueDepth = 0;
	/**
	 * Index into {"false", "true", "always"} from com.ibm.CORBA.DynamicStubs: 1 or more enables
	 * proxy stubs, 2 forces them.
	 */
	protected int proxyStubs = 0;
    private boolean alwaysUseOMG4796 = false; // Always use OMG CORBA 4796 wording
    private boolean useOMG5689 = true;
	private boolean allowUserInterrupt = false;
	/**
	 * Both become true together, and only when com.ibm.CORBA.DisableOMG3681 is set to a true
	 * value.
	 */
	private boolean enableWCharSend = false;
	private boolean enableWCharReceive = false;
    private boolean useHarmonyClassLibrary = false;

	// ORB components
	protected PluginRegistry pluginRegistry;
    protected SubcontractRegistry subcontractRegistry;
    protected InterceptorManager interceptorManager;
	/**
	 * Taken from the com.ibm.CORBA.ObjectResolver entry of the ORB.init properties; both register
	 * overloads refuse to work while it is null.
	 */
	protected ObjectResolver objectResolver = null;
    /**
     * Default for com.ibm.CORBA.BootstrapPort.
     */
    static final int defaultInitialServicesPort = 2809;

	protected boolean debug = false;
	protected boolean isRunningInApplet = false;
	
	// A client-side object used to fetch from (i.e., contact) the server.
	protected InitialReferenceClient initialReferenceClient;
	
	// cache of TypeCodes - supports recursive TypeCodes
	private static Hashtable typeCodeMap = null;
	/**
	 * Until a second id arrives, setTypeCode keeps its single entry in these two fields instead of
	 * allocating typeCodeMap.
	 */
	private String savedId = null;
	private TypeCodeImpl savedCode = null;
	
	// Cache of ValueFactories for use by lookup_value_factory()
	protected Hashtable valueFactoryCache = new Hashtable();

	// Thread pool settings.
	private int tpMaxSize = java.lang.Integer.MAX_VALUE;
	/**
	 * Thread pool limits from com.ibm.CORBA.ThreadPool.*; parseThreadPoolSettings keeps the
	 * minimum no larger than the maximum.
	 */
	private int tpMinSize = 1;
	/**
	 * -1 means threads are never closed for inactivity.
	 */
	private int tpTimeOut = -1; // No inactivity timeout
	private boolean tpIsGrowable = false;

	// Client side values settings
	private int requestRetriesCount = 1;
	/**
	 * Retry delay in milliseconds, bounded 0 to MAX_RETRY_DELAY.
	 */
	private int requestRetriesDelay = 0;
	/**
	 * Timeouts are held in seconds; their getters multiply by 1000 and return milliseconds.
	 */
	private int requestTimeout = 0;
	private int locateRequestTimeout = 0;
	private int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;
	private int connectTimeout = 0;
	
	/**
	 * Set from com.ibm.CORBA.enableClientCallbacks; it changes how internalConnect connects
	 * objects and sets bit 4 of the partner extended value.
	 */
	private boolean clientCallback = false;
	private boolean noLocalInterceptors = false;
	private boolean cbSupported = true;
	/**
	 * Each flips to false once a host or port is given explicitly, by its own property or by
	 * org.omg.CORBA.ORBListenEndpoints.
	 */
	private boolean usingDefaultLocalHost = true;
	private boolean usingDefaultListenerPort = true;
	private boolean codebaseURLEnabled = false;
	/**
	 * Assigned only when com.ibm.CORBA.iiop.noLocalCopies is present, through
	 * checkForSupportedWASProperties.
	 */
	private boolean noLocalCopies = false;
	private boolean serverKeepAlive = false;
	private boolean alwaysSendConnectionContexts = false;
    /**
     * Static lookup from deprecated sendCodeSetContext values to SendConnectionContexts values,
     * filled by the static initializer.
     */
    private static java.util.HashMap sendConnectionContextsMap = null;
	
	/**
	 * Connection limits; the low water mark is bounded above by the high water mark, which is
	 * parsed first.
	 */
	private int connectionMultiplicity = DEFAULT_MULTIPLICITY;
	private int highWaterMark = DEFAULT_HIGH_WATER_MARK;
	private int lowWaterMark = DEFAULT_LOW_WATER_MARK;
    
    //Plugins
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private WLMPlugin fWLMPlugin;
    private J2EEContainerPlugin j2EEPlugin;

	/**
	 * Each flag is set once its getter has either found the plugin or seen the ORB past ACTIVE;
	 * after that the cached instance, possibly null, is returned without another registry lookup.
	 */
	private boolean checkedPMIPlugin = false;
    private boolean checkedLSDPlugin = false;
    private boolean checkedWLMPlugin = false;
    private boolean checkedJ2EEPlugin = false;
	
    /**
     * Null unless orbParameters created them, so callers of getBufferPool and
     * getLargeDataBufferPool must handle null.
     */
    private BufferPool bufferPool;
    private BufferPool largeDataBufferPool;
    /**
     * GIOP addressing disposition, parsed within 0..2 and also replaceable through
     * setAddressingDisposition.
     */
    private short addressingDisposition = 0;

	// Code base servants: one for partners without wchar support, one for those with it.
	protected ObjectImpl servantOld = null;
	/**
	 * Cached by getCodeBaseServant: servantNew serves partners with wchar support, servantOld
	 * those without.
	 */
	protected ObjectImpl servantNew = null; 

	/**
	 * Created on first call to getDisconnectedDelegate and then reused.
	 */
	private DisconnectedDelegate disconnectedDelegate = null;

	/**
	 * Defaults to true, which makes parseInitialReferencesURL reject
	 * com.ibm.CORBA.InitialReferencesURL.
	 */
	private boolean isSINOClient = true;
	/**
	 * Ceiling for the GIOP minor version; parsing can only lower it to 1 or keep 2.
	 */
	private byte maxGIOPMinor = 2;
	/**
	 * -1 means not computed yet; getPartnerExtended fills it on its first call.
	 */
	private short extendedVersionId = -1;
    /**
     * Encoded partner version service context, built once by getPartnerServiceCtx and reused for
     * later calls.
     */
    private ServiceContext partnerVersionCtx = null;
    /**
     * Holds CFW versus Pluggable; set first by parseTransportMode and then settled by
     * decideTransportMode.
     */
    private final TransportPolicy transportPolicy = new TransportPolicy();
	/**
	 * ALWAYS by default; in CFW mode it is replaced by the IIOP channel plugin's policy, which
	 * decides whether a thread pool is loaded.
	 */
	private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;
    /**
     * Static: holds a BufferedTrcLogger that was active before RAS setup so traceBufferedTrace can
     * replay its messages once.
     */
    private static BufferedTrcLogger traceBuffer = null;
    
    /**
     * Cached by getCodeSetComponentInfo from the encodings in effect at its first call; later
     * encoding changes do not reach it.
     */
    private CodeSetComponentInfo nativeCodeset = null;

	/**
	 * Created by initializePOA when RootPOA is first resolved.
	 */
	private POAImpl rootPOA;
	/**
	 * Guards one-time RAS setup for the whole JVM in initializeORBRas.
	 */
	private static Boolean ORBRasInitialized = new Boolean(false);

	/**
	 * propList is the builtin manager's property set; propManagers maps each property name to the
	 * PropertyManager that owns it.
	 */
	protected Properties propList;
	protected Map propManagers;
	protected BuiltinPropertyManager orbPropMgr;

	/**
	 * Only builds helpers; no communication or configuration happens until set_parameters.
	 */
	protected ORB ()
	{
		// Create our main client helper object which has the
		// initial service names baked into it. Note: no
		// communication must occur within its constructor.
		initialReferenceClient = new InitialReferenceClient(this);
        // Created here so initializePrereqPlugins can register the default subcontracts into it
        // during setup.
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
	}

    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }
    
    /**
     * checkState(false) makes this throw before setup (NOTREADY), once INACTIVE, or after
     * destruction.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        checkState(false);
        return interceptorManager;
    }

	/**
	 * Lazily creates one DisconnectedDelegate on first call and returns it on later calls.
	 */
	public DisconnectedDelegate getDisconnectedDelegate()
	{
		if (null == disconnectedDelegate) 
			disconnectedDelegate = new DisconnectedDelegate();
		return disconnectedDelegate;
	}


	/**
	 * Initializes each named plugin in array order through the registry.
	 */
	private void initializePrereqPlugins(String[] pluginNames) {
        for (int i=0; i<pluginNames.length; i++) {
            pluginRegistry.initPlugin(pluginNames[i]);
        }
    }

    /**
     * The pool plugin is initialized before getInstance fetches it; setThreadPool then rejects
     * null and cleans up any different pool it replaces.
     */
    private void initializeThreadPoolPlugin() {
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
        setThreadPool( (ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN) );
    }
    
    /**
     * True for any policy other than NEVER; in CFW mode NEVER means no thread pool plugin is
     * loaded at all.
     */
    public boolean useWorkQueue() {
    	return workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER;
    }
    
	/**
	 * Order matters: PMI and PropertyManager first, then SubcontractInit, then the default
	 * subcontracts, then the transport pieces for the chosen mode.
	 */
	private void initializePrereqPlugins() {
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);
		getSubcontractRegistry().registerDefaultSubcontracts();
		// Compares getClass() exactly, so a subclass of ServerDelegate registered as subcontract 0
		// does not get a bootstrap server here.
		if (getSubcontractRegistry().getServerSubcontract(0).getClass() == ServerDelegate.class) {
           ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
		}
        // CFW mode initializes the GIOP channel before the IIOP channel, and the IIOP channel
        // plugin then supplies the work queue policy.
        if(useCFW()) {
            // CFW Mode
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);
            workQueueUsePolicy = ((IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();
            // With a NEVER policy no thread pool is set, so getThreadPool throws
            // NullPointerException in that configuration.
            if(useWorkQueue()) {
                initializeThreadPoolPlugin();
            }            
            setTransportMode();
        } else {
            // Pluggable Mode
            initializeThreadPoolPlugin();
            // Pluggable mode: thread pool, then reader pool, then setTransportMode, then the
            // Transport plugin itself is initialized and handed to setTransport.
            pluginRegistry.initPlugin(READERPOOL_PLUGIN);
            setReaderPool( (ReaderPool) pluginRegistry.getInstance(READERPOOL_PLUGIN) );      
            setTransportMode();
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
            setTransport( (Transport) pluginRegistry.getInstance(TRANSPORT_PLUGIN) );
        }
       	Trc.info(pluginRegistry, CLASS, "initializePrereqPlugins:578");
	}
    
     /**
      * Initializes the remaining registered plugins; orbParameters calls this after the
      * interceptors are set up.
      */
     private void initializePlugins() {
         pluginRegistry.initPlugins();
        Trc.info(pluginRegistry, CLASS, "initializePlugins:587");
     }

    /**
     * CodecFactory and PICurrent are registered as initial references before the initializers run
     * so those initializers can resolve them; an InvalidName during registration becomes INTERNAL.
     */
    protected void initializeInterceptors(List pluginClassNames) {
		Trc.begin(CLASS, "initializeInterceptors:596");
		CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl current = new CurrentImpl(this);

		// Register initial reference IDs for CodecFactory and PICurrent
		try {
			register_initial_reference("CodecFactory", codecFactory);
		    register_initial_reference("PICurrent", current);
		} catch(InvalidName ex) {
			Trc.ffdc(ex, CLASS, "initializeInterceptors:606");
			throw new INTERNAL("initializeInterceptors:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
		}
		// The result of the pre-init stage is passed straight into the post-init stage, then
		// initComplete receives the PICurrent built above.
		InterceptorManager interceptorManager = (InterceptorManager)getInterceptorManager();
		// pre init stage, then post init stage
		interceptorManager.runPostInit(interceptorManager.runPreInit(pluginClassNames));
		interceptorManager.initComplete(current);

		Trc.complete(CLASS, "initializeInterceptors:624");
	}

	/**
	 * Registers a DynAnyFactory bound to this ORB; any failure is rethrown as INTERNAL with
	 * completion status NO.
	 */
	private void initializeDynAnyFactory() {
		Trc.begin(CLASS, "initializeDynAnyFactory:634");
		try{
			// always should be available to be fetched locally as well.
			register_initial_reference("DynAnyFactory", new com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl(this));
		} catch (Exception ex) {
			Trc.ffdc(ex, CLASS, "initializeDynAnyFactory:641");
			throw new INTERNAL("initializeDynAnyFactory:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
		}
		Trc.complete(CLASS, "initializeDynAnyFactory:647");
	}
	
	/**
	 * Synchronized with a null check so concurrent first RootPOA requests create a single root
	 * POA; POACurrent is registered before the root POA is built.
	 */
	private synchronized void initializePOA() {
		Trc.begin1(Trc.clz(rootPOA), CLASS, "initializePOA:656");
		if (rootPOA == null) {
			try {
				// Create POACurrent
				POACurrent current = new POACurrent();
				register_initial_reference("POACurrent", current);
				
				// create a new POA instance
                rootPOA = com.ibm.rmi.poa.POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this);

				// set up the root POA
				register_initial_reference("RootPOA", rootPOA);

			} catch (Exception ex) {
				Trc.ffdc(ex, CLASS, "initializePOA:667");
				throw new INTERNAL("initializePOA:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
			}
		}
		Trc.complete(Trc.clz(rootPOA), CLASS, "initializePOA:673");
    }

	/**
	 * Runs at most once per JVM, guarded by ORBRasInitialized. A null or empty manager class name,
	 * or one that fails to load or instantiate, falls back to DefaultORBRasManager.
	 */
	private static void initializeORBRas(String managerClassName, boolean inApplet) {
		synchronized (ORBRasInitialized) {
			if (ORBRasInitialized.booleanValue()) {
				return;
			}

			boolean createDefaultRasManager = (managerClassName == null) || managerClassName.equals("");
			ORBRasManager loggerManager = null;

			if (!createDefaultRasManager) {
				try {
					Class managerClass = Util.loadClass(managerClassName, null, null);
					loggerManager = (ORBRasManager) managerClass.newInstance();
				} catch (Exception e) {
					// Just default to create a default logger
					createDefaultRasManager = true;
					System.err.println("Could not start RAS Manager " + managerClassName);
					e.printStackTrace();
				}
			}

			if (createDefaultRasManager) {
				loggerManager = new DefaultORBRasManager();
			}

			// A buffered logger active before this point is kept in traceBuffer so its messages
			// can be replayed by traceBufferedTrace after debug settings are known.
			if (Trc.logger() instanceof BufferedTrcLogger) {
                // keep the buffer of the starting logger so it can be traced later
                traceBuffer = (BufferedTrcLogger) Trc.logger();
			}
            // turn the current logger off while the ORB is being constructed
    		Trc.logger().setLogging(false);   

			// Replaces the message and trace loggers with ones from the chosen manager;
			// parseDebugProperties later turns their logging on or off.
			Trc.msgLogger(loggerManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
			Trc.logger(loggerManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));

			//Record whether the ORB is running in an applet
			Trc.inApplet(inApplet);

			// Set last, so an exception above leaves the flag false and a later ORB tries the
			// setup again.
			ORBRasInitialized = Boolean.TRUE;
		}
	}

    protected int getServerId() {
        return serverId;
    }
    
    protected String getORBId() {
    	return orbId;
    }
    
    /**
     * Routes the lookup to the manager that registered the key in propManagers; a null or
     * unregistered key gives null without consulting any source.
     */
    protected String getProperty(String key) {
        if (key != null && propManagers.containsKey(key)) {
            return ((PropertyManager)propManagers.get(key)).getProperty(key);
        } else {
            return null;
        }
    }
    
    /**
     * Same routing as getProperty; returns false for keys no manager registered, otherwise
     * whatever the owning manager reports.
     */
    public boolean setProperty(String key, String value) {
        if (key != null && propManagers.containsKey(key)) {
            return ((PropertyManager)propManagers.get(key)).setProperty(key, value);
        } else {
            return false;
        }
    }

	protected String getBootstrapHost() {
		return ORBInitialHost;
	}

	protected String getLocalHost() {
		return ORBServerHost;
	}

	/**
	 * Returns null when the host came from defaultLocalHost, so callers can tell an explicit
	 * setting from the default.
	 */
	public String getUserSpecifiedLocalHost() {
		if (usingDefaultLocalHost) {
			return null;
		}
		else {
			return ORBServerHost;
		}
	}
	
	protected int getBootstrapPort() {
		return ORBInitialPort;
	}

	protected java.net.URL getInitialReferencesURL() {
		return initialReferenceClient.getServicesURL();
	}

	public synchronized int getListenerPort() {
		return ORBServerPort; 
	}
    
    /**
     * Replaced under fThreadPoolKey by setThreadPool.
     */
    private ThreadPool fThreadPool     = null;
    private Boolean    fThreadPoolKey  = new Boolean(true);
                    
    /**
     * Throws NullPointerException with a localized message when no pool was set, for example in
     * CFW mode with a NEVER work queue policy.
     */
    protected ThreadPool getThreadPool() {
        if (fThreadPool == null) {
            String errmsg = Utility.getMessage( "ORB.NullgetThreadPool" );
            Trc.fail( errmsg, " useWorkQueue=" , Trc.str(useWorkQueue()), CLASS, "getThreadPool:873" );
            throw new java.lang.NullPointerException( errmsg );
        }
        synchronized( fThreadPoolKey ) {
            return( fThreadPool );
        }
    }          
    
    /**
     * Rejects null. When a different pool replaces an existing one, the old pool's cleanup() runs
     * first; setting the same instance again skips cleanup.
     */
    protected void setThreadPool(ThreadPool threadPool) {
        if (threadPool == null) {
            String errmsg = Utility.getMessage( "ORB.NullsetThreadPool" );
            Trc.fail( errmsg, CLASS, "setThreadPool:892" );
            throw new java.lang.NullPointerException( errmsg );
        }
        synchronized( fThreadPoolKey ) {
            Trc.info("Setting ThreadPool plugin=", threadPool, CLASS, "setThreadPool:896");
            //Close the old thread pool
            if(threadPool != fThreadPool) { //Check we don't actually have the same thread pool
              if(fThreadPool != null) {
                fThreadPool.cleanup();
              }
            }
            fThreadPool	= threadPool;
        }
    }


    /**
     * Set only in Pluggable mode by initializePrereqPlugins.
     */
    private ReaderPool fReaderPool = null;
    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Throws NullPointerException when no reader pool was set, as is the case in CFW mode.
     */
    public ReaderPool getReaderPool() {
        if(fReaderPool == null)
        {
            String errmsg = Utility.getMessage( "ORB.NullgetReaderPool" );
            Trc.fail( errmsg, CLASS, "getReaderPool:926" );
            throw new java.lang.NullPointerException( errmsg );
        }
        
        synchronized(fReaderPoolKey)
        {
            return( fReaderPool );
        }
    }

    /**
     * Rejects null, otherwise stores the pool under fReaderPoolKey.
     */
    private void setReaderPool(ReaderPool rp)
    {
        if(rp == null)
        {
            String errmsg = Utility.getMessage( "ORB.NullsetReaderPool" );
            Trc.fail( errmsg, CLASS, "setReaderPool:944" );
            throw new java.lang.NullPointerException( errmsg );
        }
        synchronized(fReaderPoolKey)
        {
                    Trc.info("Setting reader pool plugin = ", rp, CLASS, "setReaderPool:948");
            fReaderPool = rp;
        }
    }

    /**
     * Lock object for setTransport.
     */
    private Boolean fTransportKey = new Boolean(true);
	/**
	 * Property name prefixes followed directly by a class name; for example
	 * org.omg.PortableInterceptor.ORBInitializerClass.a.Init names the initializer a.Init.
	 */
	private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";
	private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";
	/**
	 * Integer.MAX_VALUE / 1000 is 2147483, the largest seconds value whose millisecond form,
	 * 2147483000, still fits in an int.
	 */
	private static final int MAX_TIMEOUT = java.lang.Integer.MAX_VALUE / 1000;
	private static final int MAX_RETRY_COUNT = 10;
	private static final int MAX_RETRY_DELAY = 60000;
	private static final int MAX_REQUEST_TIMEOUT = java.lang.Integer.MAX_VALUE / 1000;
	private static final int MAX_LOCATE_REQUEST_TIMEOUT = java.lang.Integer.MAX_VALUE / 1000;
	/**
	 * Fragment timeout in seconds: default 300, ceiling 600.
	 */
	private static final int MAX_FRAGMENT_TIMEOUT = 600;
	private static final int DEFAULT_FRAGMENT_TIMEOUT = 300;
	private static final int MAX_CONNECT_TIMEOUT = 300;
	private static final int DEFAULT_MULTIPLICITY = 1;
	/**
	 * Default connection limits: 240 open connections at most, 100 kept open at least.
	 */
	private static final int DEFAULT_HIGH_WATER_MARK = 240;
	private static final int DEFAULT_LOW_WATER_MARK = 100;
	private static final int MIN_HIGH_WATER_MARK = 0;
	/**
	 * Non-zero socket queue depths below this are parsed again with this as the lower bound.
	 */
	private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

	/**
	 * Rejects null, then passes the plugin into the object returned by getTransport() while
	 * holding fTransportKey.
	 */
	protected void setTransport(Transport transport)
    {
        if(transport == null)
        {
            String errmsg = Utility.getMessage( "ORB.NullsetTransport" );
            Trc.fail( errmsg, CLASS, "setTransport:976" );
            throw new java.lang.NullPointerException( errmsg );
        }
        synchronized(fTransportKey)
        {
                    Trc.info("Setting Transport plugin = ", transport, CLASS, "setTransport:981");
            getTransport().setTransport(transport);
        }
	} 

	/**
	 * Reflects the transport policy mode settled by parseTransportMode and decideTransportMode.
	 */
	public boolean useCFW() {
		return transportPolicy.getMode() == TransportPolicy.CFW;
	}
	    
    
    /**
     * Return a plugin for WLM. If the plugin is not instantiated because
     * the server process has not yet been started, this method will return
     * null.
     * 
     * @return WLMPlugin instance, or null if server process not yet started
     */
    public WLMPlugin getWLMPlugin() {
        // Fast path once a lookup has been settled, returning the cached instance even if it is
        // null.
        if (checkedWLMPlugin) {
            return fWLMPlugin;
        }
        // checkState(true) lets this run on an INACTIVE ORB; it still throws before setup or after
        // destruction.
        int state = checkState(true);
        if (pluginRegistry != null) {
            fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);
        }
        // While the ORB is still ACTIVE, mid-setup, a missing plugin is not cached so a later call
        // looks again; from INITIALIZED on, a null result is cached too.
        if (fWLMPlugin != null || state > ACTIVE) {
            checkedWLMPlugin = true;
        }
        return fWLMPlugin;
    }

	protected ObjectResolver getObjectResolver() {
		return objectResolver;
	}

    /**
     * Creates the object reference through server subcontract 1 with no user key; a null
     * objectResolver and any subcontract failure both surface as OBJ_ADAPTER.
     */
    public void register(org.omg.CORBA.Object obj, Profile profile) {

        Trc.begin1( obj.getClass().getName(), CLASS, "register:1064");

        if (this.objectResolver == null) {
			String errmsg = Utility.getMessage( "ORB.noObjectResolver" );  
            Trc.warn( errmsg, CLASS, "register:1067" );
			throw new org.omg.CORBA.OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
	    
	    try
	    {
	        // Create an object reference through the server subcontract
	        getSubcontractRegistry().getServerSubcontract(1).createObjref(null,obj,profile);
	    }
	    catch( Exception e )
	    {
	    	Trc.ffdc(e, CLASS, "register:1079");
			throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + e.toString(), 1229126539, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	    }

	    Trc.complete( "File read successfully", CLASS, "register:1086" );
    }


    /**
     * Wraps the raw key bytes in a UserKeyImpl and delegates to the UserKey overload.
     */
    public void register( org.omg.CORBA.Object tie, byte[] key, Profile profile )
    {
		register(tie, new UserKeyImpl(key), profile);
    }
    
	
    /**
     * Same flow as the keyless register, passing the user key to createObjref of server
     * subcontract 1.
     */
    public void register( org.omg.CORBA.Object obj, UserKey key, Profile profile )
    {
        Trc.begin1( obj.getClass().getName(), CLASS, "register:1112");

        if ( this.objectResolver == null) {
			String errmsg = Utility.getMessage( "ORB.noObjectResolver" );
            Trc.warn( errmsg, CLASS, "register:1115" );
			throw new org.omg.CORBA.OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }

	    try
	    {
	        // Create an object reference through the server subcontract
	        getSubcontractRegistry().getServerSubcontract(1).createObjref(key,obj,profile);
	    }
	    catch( Exception e )
	    {
	    	Trc.ffdc(e, CLASS, "register:1128");
			throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + e.toString(), 1229126540, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	    }

	    Trc.complete(CLASS, "register:1135");
    }


	/**
	 * Goes through disconnect; any failure there, including an OBJ_ADAPTER, is caught and
	 * rewrapped as OBJ_ADAPTER with completion MAYBE.
	 */
	public void unregister(org.omg.CORBA.Object obj)
    {
		try
		{
			// Disconnect via subcontract magic, as opposed to 
			// trying to do the registry lookup here.
			disconnect(obj);
		}
		catch( Exception e )
		{
	    	Trc.ffdc(e, CLASS, "unregister:1151");
			throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + e.toString(), 1229126541, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}
    }
    	
    /**
     * Applet entry: remembers the applet and props, takes the applet host and code base for later
     * defaults, then runs orbParameters with no arguments. It does not read
     * com.ibm.CORBA.ObjectResolver.
     */
    @Override
    protected void set_parameters (java.applet.Applet app,
                                   java.util.Properties props) {
		isRunningInApplet = true;
    	initApplet = app;
		initProps = props;
					   		
		if (app != null) {
			appletHost         = app.getCodeBase().getHost();
			appletCodeBase     = app.getCodeBase();
		}
		
		orbParameters(null, app, props);
	}

   
	/** set_parameters method for applications */
    @Override
    protected void set_parameters (String[] args, java.util.Properties props) 
    {
		// Must be set before orbParameters, since readProperties and defaultBootstrapHost branch
		// on it.
		isRunningInApplet = false;
        arguments = args;
        initProps = props;

		// Read from the raw ORB.init properties, not from the layered property sources.
		if (props != null) {
			this.objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
		}	
		orbParameters(args, null, props);
		
		// With a user-specified listener port, initialize the transports now
		// rather than lazily on first use.
		if(!this.usingDefaultListenerPort) {
			// An explicit listener port, from com.ibm.CORBA.ListenerPort or a listen endpoint,
			// starts the transports now instead of later.
			this.getTransport().initTransports();
		}
        
    }

	 /** main ORB parameter setting method */
	 
	private void orbParameters(String[] args, java.applet.Applet app,
			java.util.Properties props) 
    {	
		// ACTIVE is set first so getInterceptorManager and the plugin getters, which call
		// checkState, work during setup.
		setState(ACTIVE);
		// Each call builds a new plugin registry and interceptor manager.
		pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);
    	interceptorManager = new InterceptorManager(this);
		ArrayList interceptorClassNames = new ArrayList();
		ArrayList pluginClassNames = new ArrayList();

        // The property manager map exists before the BuiltinPropertyManager is built, whose
        // property set becomes propList.
        propManagers = new HashMap();
        orbPropMgr = new BuiltinPropertyManager(this);
        propList = orbPropMgr.getProperties();
		
		//Create interceptor classes list
		extractPlugins(interceptorClassNames, pluginClassNames, getSysProps(), props);

		// Must run before the pool creation below, which uses the parsed fragment and large-data
		// sizes and pool capacities.
		parseProperties(propList);

    	// Create the fragment buffer pool
    	// (skipped if fragmentSize is not positive or equals the default buffer size).
		if ( fragmentSize > 0 &&
			 (! (fragmentSize == CDRWriter.getDefaultBufferSize()) )) {
            // A pool named fragBufferPool of fragmentSize-byte buffers with capacity
            // outputBufferListSize; an explicit FragmentSize of 0 skips it.
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
        }

		// Same rule for large data: skipped when the size is not positive or equals the CDRWriter
		// default.
		if ( largeDataBufferSize > 0 &&
						! ( largeDataBufferSize == CDRWriter.getDefaultBufferSize() )) {
			
			Trc.info("Creating a pool of ", Trc.str(largeDataBufferSize),"-byte buffers. The capacity of the pool is ", Trc.str(outputLargeDataBufferListSize), CLASS, "orbParameters:1290");

			largeDataBufferPool = new BufferPool("LargeDataBufferPool",largeDataBufferSize, outputLargeDataBufferListSize);
		}

		// Plugins are instantiated before decideTransportMode, which inspects the unloaded
		// instance lists this step produces.
		instantiatePlugins(pluginClassNames);

        decideTransportMode(); //Choose whether CFW or Pluggable
        
        // Prereq plugins come before default references, the DynAnyFactory, interceptors and the
        // remaining plugins, which may rely on the subcontracts and transport set up here.
        initializePrereqPlugins();
        // References from command-line arguments are set first, then those from the ORB.init
        // properties.
        initialReferenceClient.setDefaultRefs(args);
        initialReferenceClient.setDefaultRefsFromProperties(props);
        initializeDynAnyFactory();
        initializeInterceptors(interceptorClassNames);
        initializePlugins();
        
        // Reached only if every step above returned normally; an exception leaves the state at
        // ACTIVE.
        setState(INITIALIZED);
    }

    /**
     * Sets the transport mode from the configured plugins:
     * a Transport plugin means Pluggable mode and cannot be combined with the
     * IIOPChannel or GIOPChannel plugins; either channel plugin means CFW mode;
     * otherwise the current mode is kept.
     */
    private void decideTransportMode() {
        // Each list is null when no plugin of that kind is configured; only null versus non-null
        // matters here.
        List transportPlugins = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
        List iiopChannelList = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List giopChannelList = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

        boolean tplExists = transportPlugins!=null;
        boolean iiopExists = iiopChannelList!=null;
        boolean giopExists = giopChannelList!=null;

        if(tplExists) {
            // Example: a Transport plugin with both channel plugins gives "Plugins <iiop> and
            // <giop> are not compatible with plugin <transport>"; insert(6, 's') turns "Plugin "
            // into "Plugins ". The conflict ends setup with INTERNAL.
            if(iiopExists|giopExists) {
                StringBuffer err = new StringBuffer();
                err.append("Plugin ");
                if(iiopExists) {
                    err.append(IIOPCHANNEL_PLUGIN );
                    if(giopExists) {
                        err.insert(6, 's');
                        err.append(" and ");
                        err.append(GIOPCHANNEL_PLUGIN);
                        err.append(" are ");
                    } else {
                        err.append(" is ");
                    }
                } else {
                    err.append(GIOPCHANNEL_PLUGIN);
                    err.append(" is ");
                }
                err.append("not compatible with plugin ");
                err.append(TRANSPORT_PLUGIN);
                
                err.append(". Review the specified ORB properties ");
                err.append("to resolve this conflict.");
                
                String msg = err.toString();
                Trc.ffdc(msg, CLASS, "decideTransportMode:1361");
                throw new INTERNAL(msg, 1229125016, CompletionStatus.COMPLETED_NO);
            } else {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
            }
            
        } else {
            if(iiopExists||giopExists) {
                transportPolicy.setMode(TransportPolicy.CFW);
            } else {
                // With no transport-related plugins, the mode from parseTransportMode, or the
                // policy's starting mode, stays in place.
                transportPolicy.setMode(transportPolicy.getMode()); // Last ditch attempt
            }
        }        
    }

	/**
	 * Builds plugin instances for the collected class names; their initialization happens later in
	 * initializePrereqPlugins and initializePlugins.
	 */
	private void instantiatePlugins(List pluginClassNames) 
    {
        pluginRegistry.instantiatePlugins(pluginClassNames);
       	Trc.info(pluginRegistry, CLASS, "instantiatePlugins:1383");
    }

	/**
	 * Returns false, so every -ORB argument is read as a name followed by a value.
	 */
	private boolean singleParam(String arg) 
    {
		// if we add single-params, they go here.
		return false;
	}

	/**
	 * Turns -ORB arguments into both property spellings. Example: "-ORBInitialPort 2809" yields
	 * org.omg.CORBA.ORBInitialPort=2809 and com.ibm.CORBA.InitialPort=2809 and skips the value. A
	 * trailing flag or one followed by null is dropped; only names in propNames reach props.
	 */
	private void loadSettingsFromArgs( Properties props,
									   String[] args,
									   String[] propNames ) 
	{

		if (args == null) {
			return;
		}

		final String ORBPrefix = "-ORB";
		
		// Extract ORB properties and put them in tempProps:
		Properties tempProps = new Properties();

		for ( int i=0; i < args.length; i++ ) {
			// Null entries and arguments without the -ORB prefix are ignored.
			if ( args[i] != null && args[i].startsWith(ORBPrefix) ) {
				if (singleParam(args[i])) {
					tempProps.put("org.omg.CORBA." + args[i].substring(1), args[i]);
					tempProps.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
				} else if (i+1 < args.length && args[i+1] != null) {
					tempProps.put("org.omg.CORBA." + args[i].substring(1),   args[i+1]);
					tempProps.put("com.ibm.CORBA." + args[i].substring(4),   args[i+1]);
					i++;
				}
			}
		}

		loadSettings(props, tempProps, propNames);
	}


	/**
	 * Reads each listed name as an applet parameter and merges them, then rewrites URL-valued
	 * properties as absolute URLs resolved against the applet's document base; malformed values
	 * stay as they were.
	 */
	private void loadSettingsFromApplet( Properties props,
										 Applet app,
										 String[] propNames,
										 String[] urlPropNames ) 
	{
		if (app == null) {
			return;
		}

		Properties tempProps = new Properties();
		String prop, val;

		for ( int i=0; i < propNames.length; i++ ) {
			prop = propNames[i];
			val = app.getParameter(prop);

			if (val != null) {
				tempProps.put(prop, val);
			}
		}

		loadSettings(props, tempProps, propNames);

		for ( int i=0; i < urlPropNames.length; i++ ) {
			prop = urlPropNames[i];
			// Reads the merged props, so URL properties from any earlier source are resolved too,
			// not only applet parameters.
			val = props.getProperty(prop);

			if (val != null) {
				try {
					URL url = new URL(app.getDocumentBase(), val);
					props.put(prop, url.toExternalForm());
				} catch ( java.net.MalformedURLException ignore ) {
				}
			}
		}
	}

	/**
	 * Reads inside doPrivileged so a restrictive security manager on the caller's stack does not
	 * block the lookup.
	 */
	private static String getSystemProperty(final String propName) 
    {
        return (String) AccessController.doPrivileged(new PrivilegedAction() { 
			public Object run() {
				return System.getProperty(propName);
			}
		});	  
	}
	
	
	/**
	 * Same privileged read, returning the live system Properties object.
	 */
	private static java.util.Properties getSysProps()
    {
		return (java.util.Properties) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperties();
			}
		});
	}
    
	/**
     * Collects the given properties for a PropertyManager from the properties files,
     * system properties, ORB.init properties and command line arguments or applet
     * parameters. Each name is registered to the manager; a manager that previously
     * owned the name is told of the override.
     */
	protected java.util.Properties readProperties(PropertyManager manager, String[] propNames, String[] urlPropNames) 
	{
		// Registers each name to this manager, then layers the sources in rising precedence; a
		// later source overwrites an earlier value for the same name. Empty or null propNames
		// returns an empty set without registering anything.
		String METHOD = "readProperties";
		Trc.begin1(manager.getClass().getName(), CLASS, METHOD + ":1529");
		SourcedProperties props = new SourcedProperties();
		if(propNames == null || propNames.length == 0) { 
			return props;
		}
		if(manager == null) {
			throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);
		}
        
		for(int i=0;i<propNames.length;i++) {
			// When another manager already owns the name it is told through override, then
			// ownership moves to the new manager.
			if(propManagers.containsKey(propNames[i])) {
				((PropertyManager)propManagers.get(propNames[i])).override(propNames[i], manager);
			}
			propManagers.put(propNames[i], manager);
		}            
            
		// Uses System.getProperty directly, while extractPlugins reads the same paths through the
		// privileged getSystemProperty.
		String orbPropFile = System.getProperty("java.home") +
			java.io.File.separator + "lib" +
			java.io.File.separator + "orb.properties";

		String userPropFile = System.getProperty("user.home") +
			java.io.File.separator + "orb.properties";

		// Application order: java.home/lib/orb.properties, user.home/orb.properties, system
		// properties, ORB.init properties, command-line arguments. Each setDefaultSource labels
		// the values merged after it for tracing.
		if( !this.isRunningInApplet ) {
			// Process settings in order of precedence (lowest to highest)
            props.setDefaultSource("File: " + orbPropFile);
			loadSettings( props, loadPropsFromFile(orbPropFile), propNames );
            
            props.setDefaultSource("File: " + userPropFile);
			loadSettings( props, loadPropsFromFile(userPropFile), propNames );
            
            props.setDefaultSource("System properties");
			loadSettings( props, getSysProps(), propNames );
            
            props.setDefaultSource("ORB.init");
			loadSettings( props, initProps, propNames );
            
            props.setDefaultSource("Command line args");
			loadSettingsFromArgs( props, arguments, propNames );
		} else {
            // Applets skip system properties and command-line arguments; applet parameters win,
            // and file sources are labelled by their bare paths.
            props.setDefaultSource(orbPropFile);
			loadSettings( props, loadPropsFromFile(orbPropFile),  propNames );
            
            props.setDefaultSource(userPropFile);
			loadSettings( props, loadPropsFromFile(userPropFile),  propNames );
            
            props.setDefaultSource("ORB.init");
			loadSettings( props, initProps, propNames );
            
            props.setDefaultSource("Applet parameter");
			loadSettingsFromApplet( props, initApplet, propNames, urlPropNames );
		}
        // Cleared so later puts are not attributed to the last source.
        props.setDefaultSource(null);
        
        if (Trc.enabled() && orbPropMgr != null) { orbPropMgr.traceProperties(props); }

		// Applies noLocalCopies each time properties are read, when the key is present.
		checkForSupportedWASProperties( props );
        
		return props;
	}

	/**
	 * A missing file yields an empty Properties; a read failure is traced and returns what was
	 * loaded before the error. The stream is closed in finally whether or not load succeeds.
	 */
	private Properties loadPropsFromFile(final String filename) 
    {
		return (java.util.Properties) java.security.AccessController.doPrivileged(
		new java.security.PrivilegedAction() {
			public Object run()
            {
				Trc.info("Looking for file: '", filename, "'", CLASS, "loadPropsFromFile:1605");
				Properties props = new Properties();

				try {
                    File f = new File(filename);
					if( !f.exists() ) {
						Trc.info("File '", filename, "' not found", CLASS, "loadPropsFromFile:1610");
						return props;
					}
                    
                    FileInputStream fis = new FileInputStream(f);
                    try
                    {
                        props.load(fis);                    
                    }
                    finally
                    {
                        fis.close();
                    }
					Trc.info("File '", filename, "' read successfully", CLASS, "loadPropsFromFile:1622");
				} catch (java.io.IOException ex) {
					Trc.warn("File '", filename, "' could not be read",  CLASS, "loadPropsFromFile:1624");
					Trc.ffdc(ex, CLASS, "loadPropsFromFile:1625");
				}
				return props;
            }

		});	  
	}


	/**
	 * Overload with no name filter.
	 */
	private void loadSettings(Properties props, java.util.Properties tempProps, String[] propNames) 
    {
        loadSettings(props, tempProps, propNames, null);
    }


	/**
	 * Copies only listed names with non-null values from tempProps into props, overwriting earlier
	 * values. A non-null propPrefixRegex further limits copying to names it matches as a whole;
	 * null tempProps does nothing.
	 */
	private void loadSettings(Properties props, java.util.Properties tempProps, String[] propNames, String propPrefixRegex) 
    {
		if ( tempProps == null ) {
			return;
		}

		String prop, val;

		for ( int i=0; i < propNames.length; i++ ) {
			prop = propNames[i];
			if ( propPrefixRegex == null || prop.matches(propPrefixRegex)) { 
				val = tempProps.getProperty(prop);
				if (val != null) {
					props.put(prop, val);
				}
			}
		}
	}

	/**
	 * Scans the file, user file, system properties and ORB.init properties in that order, so a
	 * later source can add a class or disable one an earlier source added.
	 */
	private void extractPlugins(List interceptorClassNames, List pluginClassNames, java.util.Properties props, java.util.Properties initProps) 
    {		
		// Plugins are inserted in order of precedence (lowest to highest).
		// From the properties files.
		String orbPropFile =
			getSystemProperty("java.home") +
			java.io.File.separator + "lib" +
			java.io.File.separator + "orb.properties";

		String userPropFile =
			getSystemProperty("user.home") +
			java.io.File.separator + "orb.properties";

		extractPlugins( interceptorClassNames, pluginClassNames, loadPropsFromFile(orbPropFile));
		extractPlugins( interceptorClassNames, pluginClassNames, loadPropsFromFile(userPropFile));

		// From the system properties and the ORB.init properties.
		extractPlugins( interceptorClassNames, pluginClassNames, props );
		extractPlugins( interceptorClassNames, pluginClassNames, initProps );

	}

	/**
	 * Handles keys of the form prefix plus class name. A value of "false" in any case removes the
	 * class; any other value adds it once. Keys equal to the bare prefix are ignored. Example:
	 * org.omg.PortableInterceptor.ORBInitializerClass.a.Init=false removes a.Init if an earlier
	 * source added it.
	 */
	private void extractPlugins(List interceptorNames, List pluginNames, java.util.Properties props) 
    {

		if (props == null) {
			return;
		}

		java.util.Enumeration enum_ = props.propertyNames();
		
		while (enum_.hasMoreElements()) {
			String key = (String) enum_.nextElement();
			if (key.startsWith(INIT_CLASS)) {
				String className = key.substring(INIT_CLASS.length());
				String val = (String) props.get(key);
				boolean enabled = true;
				if ((val != null) && (val.equalsIgnoreCase("false"))) {
					enabled = false;
				}
				if (className.length() > 0) {
					if (enabled == false) {
						Trc.info("Disable interceptor: ", className, CLASS, "extractPlugins:1722");
						try {
							interceptorNames.remove(className);
						}  catch ( java.lang.IllegalArgumentException ex ) {
							Trc.info("interceptor: ", className, " not on list", CLASS, "extractPlugins:1728");
						}                        
						// continue keeps a disabled class from being added back by the code below.
						continue;
					} else if (interceptorNames.contains(className)) {
						Trc.warn("Already specified - skipping interceptor: ", className, CLASS, "extractPlugins:1731");
						continue;
					}
					Trc.info("Add interceptor: ", className, CLASS, "extractPlugins:1734");
					interceptorNames.add(className);
				}
				
			} else {
				// Plugin keys follow the same enable, disable and duplicate rules as initializer
				// keys.
				if (key.startsWith(PLUG_CLASS)) {
					String className = key.substring(PLUG_CLASS.length());
					String val = (String) props.get(key);
					boolean enabled = true;
					if ((val != null) && (val.equalsIgnoreCase("false"))) {
						enabled = false;
					}
					if (className.length() > 0) {
						if (enabled == false) {
							try {
								Trc.info("Disable Plugin: ", className, CLASS, "extractPlugins:1751");
								pluginNames.remove(className);
							} catch ( java.lang.IllegalArgumentException ex ) {
								Trc.info("Plugin ", className, " not on list", CLASS, "extractPlugins:1756");
							}
							continue;
						} else if (pluginNames.contains(className)) {
							Trc.warn("Already specified - skipping plugin: ", className, CLASS, "extractPlugins:1759");
							continue;
						}
						Trc.info("Add Plugin: ", className, CLASS, "extractPlugins:1762");
						pluginNames.add(className);
					}
				}
			}
		}
	}

	/**
	 * Overload without value conversion.
	 */
	private void checkForDeprecatedProperty(SourcedProperties props, String ibmPropName, String sunPropName) {
	    checkForDeprecatedProperty(props, ibmPropName, sunPropName, null);
	}

	/**
	 * A non-empty new property wins; if the deprecated one differs case-insensitively after
	 * mapping, the clash is traced and the deprecated value ignored. Otherwise a deprecated value
	 * is copied to the new name, mapped through convertValues when given. Example:
	 * sendCodeSetContext=true becomes SendConnectionContexts=always; a value missing from the map,
	 * such as "yes", is warned about and not set.
	 */
	private void checkForDeprecatedProperty(SourcedProperties props, String ibmPropName, String sunPropName, java.util.HashMap convertValues) {
	    final String methodName = "checkForDeprecatedProperty";
	    String newProp = props.getProperty(ibmPropName);
	    String sunProp = props.getProperty(sunPropName);
	    String convertedSunProp = null;
	    if (convertValues != null) {
	        convertedSunProp = (String) convertValues.get(sunProp);
	    }

	    // An empty new value counts as unset, so a deprecated value can still fill it.
	    if (newProp != null && !(newProp.equals(""))) {
	        // The IBM ORB property is set in one of our supported ways.
	        // If the deprecated property is also set and is somehow different, trace an error
	        if (sunProp != null &&
	             (!newProp.equalsIgnoreCase(convertedSunProp != null ? convertedSunProp : sunProp))) {
	            orbPropMgr.tracePropertyError(sunPropName, sunProp, newProp, props.getSource(sunPropName), methodName+":1831",
	                    "Deprecated property '" + sunPropName + "' clashes with " +
	                     "property '" + ibmPropName + "' - property ignored.");
	        }
	    }

	    else if (sunProp != null) {
	        // We have the deprecated property, but not the new one
	        String mappedProp = convertValues != null ? convertedSunProp : sunProp;

            if(mappedProp == null) {
                Trc.warn("Invalid value (", sunProp,") given for deprecated property ", sunPropName, ". The property will not be set.", CLASS, methodName+":1815");
            } else {
                // The source label records both the latest source and the deprecated name the
                // value came from.
                BuiltinPropertyManager.setSourcedProperty(props, ibmPropName, mappedProp,
                        BuiltinPropertyManager.getLatestSource(props) + " (" + sunPropName + ": Deprecated)");
            }
            
	    }
	}

	/**
	 * Each call maps a deprecated name onto its current name; parseProperties runs this before
	 * reading values, so the current names already hold them.
	 */
	private void checkForDeprecatedProperties(SourcedProperties props) {

	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.BootstrapHost",
	            "org.omg.CORBA.ORBInitialHost");

	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.BootstrapPort",
	            "org.omg.CORBA.ORBInitialPort");
	    
	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.InitialReferencesURL",
	            "org.omg.CORBA.ORBInitialServices");

	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.ListenerPort",
	            "com.sun.CORBA.ORBServerPort");

	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.LocalHost",
	            "com.sun.CORBA.ORBServerHost");

	    checkForDeprecatedProperty(
	            props, "com.ibm.CORBA.SendConnectionContexts", 
	            "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);

	    // Here the org.omg name is the current one and com.ibm.CORBA.ServerId the deprecated one.
	    checkForDeprecatedProperty(
	            props, "org.omg.CORBA.ORBServerId",
	            "com.ibm.CORBA.ServerId");
	}

	/**
	 * Checks for properties that are not implemented, as opposed to deprecated, and
	 * tells you about it.
	 */
	private void checkForUnimplementedProperty(Properties propsToCheck, String property) {
	    // Only notes the property's presence in the trace; parseProperties still parses it into
	    // noProprietaryActivation.
	    if (propsToCheck != null && propsToCheck.containsKey(property)){
	        Trc.ffdc("PLEASE NOTE that '" + property + "' is currently not implemented and has no effect on ORB behaviour.",
	                CLASS, "checkForUnimplementedProperty:1887");
	    }
	}

	/**
	 * Checks for multiple properties that are not implemented
	 * and tells you about them.
	 */
	private void checkForUnimplementedProperties(Properties propsToCheck) {
	    checkForUnimplementedProperty(propsToCheck,"org.omg.CORBA.ORBNoProprietaryActivation");
	}
	
	/**
	 * Parses WAS properties that are only applied when they are set.
	 */
	private void checkForSupportedWASProperties(SourcedProperties props)
	{
	    // Changes noLocalCopies only when the key exists, so an absent key keeps any earlier
	    // value.
	    final String key = "com.ibm.CORBA.iiop.noLocalCopies";
	    if (props.containsKey(key))
	        noLocalCopies = parseBooleanProperty(this.noLocalCopies, key, props, "checkForSupportedWASProperties:1916");
	}

	/**
	 * In an applet the default is the host the applet came from; otherwise the local host address.
	 */
	private String defaultBootstrapHost ()
	{
		return( this.isRunningInApplet ? this.appletHost : defaultLocalHost() );
	}

	private int defaultBootstrapPort ()
	{
		return( defaultInitialServicesPort );
	}

	/**
	 * Uses the local host's IP address string, not its name; a lookup failure stops setup with
	 * INTERNAL.
	 */
	private String defaultLocalHost ()
	{
        String result;
        
		try {
			result = InetAddress.getLocalHost().getHostAddress();
		} catch( Exception ex ) {
	    	Trc.ffdc(ex, CLASS, "defaultLocalHost:1948");
			throw new INTERNAL("defaultLocalHost:" + ex.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
		}

		return( result );
	}

	/**
	 * Order is significant: RAS first so a logger exists, debug settings next so the rest can be
	 * traced, then version checks, buffered trace replay and deprecated-name mapping, and only
	 * then the individual settings, some of which bound later ones.
	 */
	private void parseProperties (java.util.Properties un_props)
	{
        SourcedProperties props = toSourcedProperties(un_props);
		final String methodName = "parseProperties";

        //1st Initialize IBM RAS - this initialisation sets the trc logger, if that logger is 
        //turned on we will write data to it, if it is NOT, then no Trace data will be written
        //but a message logger is always created.
        {
            // When Debug.Output is stderr or stdout the configured RasManager is skipped and the
            // default manager is used.
            String property = props.getProperty("com.ibm.CORBA.Debug.Output");
            String rasManager = null;
            if(!"stderr".equals(property) && !"stdout".equals(property)) {
                rasManager = props.getProperty("com.ibm.CORBA.RasManager");
            }
            ORB.initializeORBRas(rasManager, this.isRunningInApplet);
        }
        //2nd Debug, if enabled we will then be able to trace our initialization to the logger 
        //and message logger
        String debugState = parseDebugProperties(props);               
        
        //3rd version string
	    Version.logVersions();

        //4th Version
        Version.checkVersions();
        
        // 5th Properties
        BuiltinPropertyManager.IntParser intParser = orbPropMgr.intParser;

        // Replays trace collected before RAS was set up, now that the debug settings are known.
        ORB.traceBufferedTrace();

	    // If we are running with full tracing there are a few
	    // things that we should trace
	    if ( Trc.enabled()) {
	    //here we will trace some parts of the call stack so that if needed
	    //we will have a signature for the stack of the caller
	            Trc.info("ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2016");
                
                checkForUnimplementedProperties(props);
	    }

        // Records the resolved debug state, with Debug.Output and HidePropertyValues when they are
        // set.
        traceDebugProperties(props, debugState, methodName+":2028" );
		
        // Must run before the reads below so values given under deprecated names are already
        // copied to the current names.
        checkForDeprecatedProperties(props);
        
		serverKeepAlive = parseBooleanProperty(serverKeepAlive, "com.ibm.CORBA.EnableServerKeepAlive", props, methodName+":2037");

		codebaseURLEnabled = parseBooleanProperty(codebaseURLEnabled, "com.ibm.CORBA.CodebaseURLEnabled", props, methodName+":2040");

		isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", props, methodName+":2045");

		// Bounds are 1 and the current value 2, so the property can lower the maximum GIOP minor
		// but never raise it.
		maxGIOPMinor = (byte) intParser.boundedValueOf(props,"com.ibm.CORBA.MaxGIOPMinor", 1, maxGIOPMinor, maxGIOPMinor, methodName+":2051", false);

		// defaultBootstrapHost() is evaluated before the call even when the property is set, so
		// outside an applet a failing local host lookup throws here regardless.
		ORBInitialHost  = parseStringProperty( props, "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), methodName+":2057" );
        ORBInitialPort  = intParser.valueOf(props, "com.ibm.CORBA.BootstrapPort", defaultBootstrapPort(), methodName+":2061" );

		// Host before port; parseListenEndpoints runs later and can override both.
		parseLocalHost( props );
		parseListenerPort( props );
        
        parseInitialReferencesURL( props );

		// Char encoding is parsed and traced before the wchar default is applied.
		parseORBCharEncoding( props );
        if(Trc.enabled()) traceCharEncoding();

		parseORBWCharDefault( props );

		clientCallback = parseBooleanProperty(clientCallback, "com.ibm.CORBA.enableClientCallbacks", props, methodName+":2075");

		useLocateRequest = parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest", props, methodName+":2079");

		noLocalInterceptors = parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors", props, methodName+":2083");

        // BufferSize has a lower bound of 24 bytes.
        bufferSize = intParser.boundedValueOf( props, "com.ibm.CORBA.BufferSize", 24, Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2087", false);
   
        // An explicit "0" disables fragmenting, so no fragment pool is built; any other value goes
        // through the bounded parser.
        if ("0".equals(props.getProperty("com.ibm.CORBA.FragmentSize"))) {
            fragmentSize = 0;
        }
        else {//otherwise at least 64 bytes, in multiples of 8
            // At least 64 bytes and a multiple of 8.
            fragmentSize = intParser.boundedMultipleValueOf( props, "com.ibm.CORBA.FragmentSize", 8*8, Integer.MAX_VALUE, fragmentSize, 8,  "bytes", "parseProperties:2096", false);
        }       

        outputBufferListSize = intParser.valueOf(props, "com.ibm.CORBA.MaxBufferPoolSize", outputBufferListSize, "parseProperties:2102");
					
		// Lower bound is the CDRWriter default size, and the value must be a multiple of 8.
		largeDataBufferSize = intParser.boundedMultipleValueOf( props, "com.ibm.CORBA.LargeDataBufferSize", CDRWriter.getDefaultBufferSize(), Integer.MAX_VALUE, largeDataBufferSize, 8,  "bytes", "parseProperties:2109", false);        
        outputLargeDataBufferListSize = intParser.boundedValueOf(props, "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 1, Integer.MAX_VALUE, outputLargeDataBufferListSize, "parseProperties:2114", true );

		// Retry count is bounded 1..10 and retry delay 0..60000 ms.
		requestRetriesCount = intParser.boundedValueOf(props, "com.ibm.CORBA.requestRetriesCount", 1, MAX_RETRY_COUNT, requestRetriesCount, "parseProperties:2119", false );

        requestRetriesDelay = intParser.boundedValueOf(props, "com.ibm.CORBA.requestRetriesDelay", 0, MAX_RETRY_DELAY, requestRetriesDelay, "ms", "parseProperties:2124", false );

        // Held in seconds and bounded so the multiply by 1000 in getRequestTimeout cannot overflow
        // an int.
        requestTimeout = intParser.boundedValueOf(props, "com.ibm.CORBA.RequestTimeout", 0, MAX_REQUEST_TIMEOUT, requestTimeout, "s", "parseProperties:2129", false); 

        locateRequestTimeout = intParser.boundedValueOf(props, "com.ibm.CORBA.LocateRequestTimeout", 0, MAX_LOCATE_REQUEST_TIMEOUT, locateRequestTimeout, "s", "parseProperties:2135", false); 

        fragmentTimeout = intParser.boundedValueOf(props, "com.ibm.CORBA.FragmentTimeout", 0, MAX_FRAGMENT_TIMEOUT, fragmentTimeout, "s", "parseProperties:2141", false );

        // Connect timeout up to 300 seconds.
        connectTimeout = intParser.boundedValueOf(props, "com.ibm.CORBA.ConnectTimeout", 0, MAX_CONNECT_TIMEOUT, connectTimeout, "s", "parseProperties:2146", false );

        // Skipped in applets, where serverId keeps -1.
        if (!isRunningInApplet) {
	    		//serverId is 0 or a positive integer; the default of -1 indicates that the property was not set.
            serverId = intParser.boundedValueOf( props, "org.omg.CORBA.ORBServerId", -1, Integer.MAX_VALUE, serverId, "parseProperties:2153", true); 
        }

        connectionMultiplicity = intParser.valueOf(props, "com.ibm.CORBA.ConnectionMultiplicity", connectionMultiplicity, "parseProperties:2158");

        // Parsed before the low water mark because it is that value's upper bound; for example
        // MaxOpenConnections=50 limits MinOpenConnections to 0..50.
        highWaterMark = intParser.boundedValueOf(props, "com.ibm.CORBA.MaxOpenConnections", MIN_HIGH_WATER_MARK, Integer.MAX_VALUE, highWaterMark, "parseProperties:2163", false);

        lowWaterMark = intParser.boundedValueOf(props, "com.ibm.CORBA.MinOpenConnections", 0, highWaterMark, lowWaterMark, "parseProperties:2169", false);

        parseServerSocketQueueDepth( props, intParser );

		// Addressing disposition is bounded 0 to 2.
		addressingDisposition = (short)intParser.boundedValueOf(props, "com.ibm.CORBA.GIOPAddressingDisposition",0,2,addressingDisposition, "parseProperties:2176",true);

		cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", 
		                                       props, methodName+":2181");

		// An unrecognized value leaves index 0 ("false") and traces an error listing the three
		// choices.
		proxyStubs = parseStringPropertyIndex( props, "com.ibm.CORBA.DynamicStubs", new String[] {"false", "true", "always"}, 0, false, methodName+":2186");

        // Reads growability, maximum and minimum together so their cross-checks see all three.
        parseThreadPoolSettings( props, intParser );
        
        tpTimeOut = intParser.boundedValueOf( props, "com.ibm.CORBA.ThreadPool.InactivityTimeout", -1, Integer.MAX_VALUE, tpTimeOut, "ms", methodName+":2196", false);

		// True only for "always" (index 1); a deprecated sendCodeSetContext value was already
		// mapped to "once" or "always".
		alwaysSendConnectionContexts = 1 == parseStringPropertyIndex( props, "com.ibm.CORBA.SendConnectionContexts", new String[] {"once", "always"}, 0, false, methodName+":2201");

		alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796", props, methodName+":2205");

		useOMG5689 = parseBooleanProperty(useOMG5689, "com.ibm.CORBA.UseOMG5689", props, methodName+":2209");

        parseTransportMode( props );

		allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt", props, methodName+":2215");

		// One flag enables both sending and receiving of GIOP 1.0 wchars; a false or missing value
		// leaves both unchanged.
		if (parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", props, methodName+":2218")) {
    		enableWCharSend = true;
    		enableWCharReceive = true;
    	}

        orbId = parseStringProperty(props, "org.omg.CORBA.ORBId", null, methodName+":2224");
        
        // Runs after LocalHost and ListenerPort so the endpoint's values take precedence.
        parseListenEndpoints( props );
        
        // parse NoProprietaryActivation here. Not supported
        noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", props, methodName+":2230");
        
        useHarmonyClassLibrary = parseBooleanProperty(useHarmonyClassLibrary, "com.ibm.CORBA.UseHarmonyClassLibrary", props, methodName+":2234");

        // CommTrace is a dynamic property that can be set and reset at any time
        props.setDynamicProperty("com.ibm.CORBA.CommTrace");
        interop.readProperties();
		
        // Traces any property names present in the sources that nothing above read.
        traceUnparsedProperties(props);
	}

    /**
     * Wraps plain Properties with the source label "[unknown]" so the source-aware helpers can
     * still be used.
     */
    private SourcedProperties toSourcedProperties(Properties props) {
        if(props instanceof SourcedProperties) {
            return (SourcedProperties)props;
        } else {
            return new SourcedProperties(props, "[unknown]");
        }
    }
    
    private void traceUnparsedProperties(SourcedProperties props) {
        for(java.util.Iterator i = props.getUnusedProperties().iterator();i.hasNext();) {
            String key = (String)i.next();
           Trc.info("The following property was not parsed during ORB init: ", key, CLASS, "traceUnusedProperties:2276");           
        }
    }
    
    /**
     * Names handled specially by the debug parsing and tracing.
     */
    private final String debugPropName = "com.ibm.CORBA.Debug";
    private final String outputPropName = "com.ibm.CORBA.Debug.Output";
    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    /**
     * If trace is already on from an earlier ORB in the JVM, this ORB just marks debug and returns
     * early, without applying Debug.Output or HidePropertyValues. Otherwise "trace" enables only
     * the trace logger, "message" only the message logger, and a true boolean both.
     */
    private String parseDebugProperties(SourcedProperties props) {
        String methodName = "parseDebugProperties";
        String debugState = null;
        // only trace on the first active ORB in the JVM
        if(Trc.enabled()) {
            this.debug = true;
            debugState = "true (already enabled by an earlier ORB)";
            return debugState;
        } else {
            debugState = Boolean.toString(this.debug);
            // checkedOnly is true with default -1, so a value such as "true" silently falls to the
            // default branch and is read as a boolean.
            switch(parseStringPropertyIndex(props, debugPropName, new String[]{"trace", "message"}, -1, true, methodName+":2322")) {
                case 0:
                    // TRACE
                    debugState = "trace"; 
                    this.debug = true;
                    Trc.logger().setLogging(true);
                    Trc.msgLogger().setLogging(false);
                    break;
                case 1:
                    // MESSAGE
                    debugState = "message";
                    this.debug = true;
                    Trc.logger().setLogging(false);
                    Trc.msgLogger().setLogging(true);
                    break;                    
                default:
                    // BooleanProperty
                    this.debug = parseBooleanProperty(this.debug, debugPropName, props, methodName+":2339");
                    if(this.debug) {
                        debugState = "true";
                        Trc.logger().setLogging(true); 
                        Trc.msgLogger().setLogging(true);
                    }
                    break;
            }
        }
        // When an output is named, both loggers write to it.
        String fileName = props.getProperty(outputPropName);
        if(fileName != null) {           
            Trc.logger().setLoggingOutput(fileName);
            Trc.msgLogger().setLoggingOutput(fileName);
        }
        // Comma-separated property names whose values the property manager hides in traces.
        String hidePropertyValues = props.getProperty(hpvPropName);
        if(hidePropertyValues != null) {
        	java.util.StringTokenizer st = new java.util.StringTokenizer(hidePropertyValues, ",");
        	while(st.hasMoreElements()) {
        		orbPropMgr.addHiddenProperty((String)st.nextElement());
        	}
        }
        return debugState;
    }  
    
    /**
     * Traces the resolved debug state, with its source when the property was set, plus the raw
     * output and hide settings when present.
     */
    private void traceDebugProperties(SourcedProperties props, String debugState, String frame) {
        String propValue = props.getProperty(debugPropName);
        String propSource = props.getSource(debugPropName);
        if(propValue != null) {
                orbPropMgr.traceProperty(debugPropName, debugState, propSource, frame);
        } else {
                orbPropMgr.traceProperty(debugPropName, debugState, frame);
        }
        propValue = props.getProperty(outputPropName);
        propSource = props.getSource(outputPropName);
        if(propValue != null) {   
        	orbPropMgr.traceProperty(outputPropName, propValue, propSource, frame);
        }
        propValue = props.getProperty(hpvPropName);
        propSource = props.getSource(hpvPropName);
        if(propValue != null) {   
        	orbPropMgr.traceProperty(hpvPropName, propValue, propSource, frame);
        }
    }

    /*
     * Static Method
     * Trace any messages seen so far and release the message buffer
     */
	 private static synchronized void traceBufferedTrace() {
        Trc.begin(CLASS, "traceBufferedTrace:2409");
        // Messages are replayed into the new trace logger only when trace is enabled; either way
        // the buffer is cleared and dropped, so it is replayed at most once.
        if(traceBuffer != null) {
            // we are finally initialized, so trace any messages that were buffered
            if(Trc.enabled()) {
                traceBuffer.traceTo(Trc.logger());
            }
            // no longer used, release the memory
            traceBuffer.clear(); 
            traceBuffer = null;
        }
        Trc.complete(CLASS, "traceBufferedTrace:2418");
    }

	/**
	 *  Reads the server socket queue depth property
	 */
	
	private void parseServerSocketQueueDepth (SourcedProperties props, BuiltinPropertyManager.IntParser parser) {

		// Example: 20 is non-zero and below 50, so it is parsed again with 50 as lower bound; 0
		// and values of 50 or more are kept as first parsed.
		queueDepth = parser.valueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth", queueDepth, "parseServerSocketQueueDepth:2435");
		if (queueDepth!= 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH ) {			
			queueDepth = parser.boundedValueOf(props, "com.ibm.CORBA.ServerSocketQueueDepth", MIN_SOCKET_QUEUE_DEPTH, Integer.MAX_VALUE, queueDepth, "parseServerSocketQueueDepth:2441", false);			
		}
	}   
	
	/**
	 * @return the serverKeepAlive
	 */
	public boolean getServerKeepAlive()
	{
	    // With trace on, each call also records the caller's stack.
	    final String methodName = "getServerKeepAlive";
	    // only tracing from this particular property get request
		if ( Trc.enabled()) {
		    Trc.info("ORB.getServerKeepAlive call stack: ", Trc.stack("ORB.getServerKeepAlive"), CLASS, methodName+":2452");
		}
		return serverKeepAlive;
	}

	/**
	 * Keeps the maximum positive when the pool cannot grow, and the minimum no larger than the
	 * maximum. Example: MaximumSize=0 with IsGrowable=false restores the previous maximum;
	 * MinimumSize=10 with MaximumSize=5 sets the minimum to 5.
	 */
	private void parseThreadPoolSettings (SourcedProperties props, BuiltinPropertyManager.IntParser parser)
    {
	    String methodName = "parseThreadPoolSettings";
		tpIsGrowable = parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable", props, methodName+":2472");
		// Remembered so a rejected zero maximum can be put back.
		int prevMax = tpMaxSize;
		tpMaxSize   = parser.boundedValueOf( props,"com.ibm.CORBA.ThreadPool.MaximumSize", 0, Integer.MAX_VALUE, tpMaxSize, methodName+":2478", true );
		tpMinSize   = parser.boundedValueOf( props,"com.ibm.CORBA.ThreadPool.MinimumSize", 0, Integer.MAX_VALUE, tpMinSize, methodName+":2484", true );
		if(tpMaxSize == 0 && !tpIsGrowable) {
		    tpMaxSize = prevMax;
		    Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when com.ibm.CORBA.ThreadPool.IsGrowable" +
		            "is false. Property set to default (" + tpMaxSize +").",CLASS,methodName+":2490");
		}
		if(tpMinSize > tpMaxSize) {
		    int prevMin = tpMinSize;
		    tpMinSize = tpMaxSize;
		    Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + prevMin + " as this is larger than " 
		            + "com.ibm.CORBA.ThreadPool.MaximumSize" + ". Property set to maximum (" + tpMaxSize +").",CLASS,methodName+":2498");
		}
    }       
    
	  /**
	   * Accepts only UCS2 or UTF16 in any case and sets both wcharDefault and wcharEncoding; any
	   * other value is ignored without a trace.
	   */
	  private void parseORBWCharDefault( SourcedProperties props )
	    {
	        String methodName = "parseORBWCharDefault";
	        String sval = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
	        String sourceString = props.getSource("com.ibm.CORBA.ORBWCharDefault");
	        	        
		    if (sval != null) { 
		        
		    	if (sval.equalsIgnoreCase("UCS2")) {
		    		this.wcharDefault = CodeSetMapping.UCS_2;
		    		this.wcharEncoding = CodeSetMapping.UCS_2;
                    orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", sval, "UCS2 (Unicode)", sourceString, methodName+":2517",
                        "0x" + java.lang.Integer.toHexString(wcharDefault));
		    	} else if (sval.equalsIgnoreCase("UTF16")) {
		    		this.wcharDefault = CodeSetMapping.UTF_16;
		    		this.wcharEncoding = CodeSetMapping.UTF_16;
                    orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", sval, "UTF16", sourceString, methodName+":2522",
                        "0x" + java.lang.Integer.toHexString(wcharDefault));
		    	}
		    }
	    }
    
	/**
	 * A recognized Java encoding is kept; 0, which means unmapped, and UCS2 or UTF16 fall back to
	 * UTF8 with an error trace. With no property the default ISO 8859-1 is traced under its Java
	 * name.
	 */
	private void parseORBCharEncoding( SourcedProperties props )
	{
		final String methodName = "parseORBCharEncoding";
        String ORBCharEncoding = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String sourceString = props.getSource("com.ibm.CORBA.ORBCharEncoding");
        
		if( ORBCharEncoding != null) {
			this.charEncoding = CodeSetMapping.mapFromJavaEncoding(ORBCharEncoding);
            // unknown, UCS2 and UTF16 are not accepted as char encodings; fall back to UTF8
            if ((this.charEncoding == 0) || (this.charEncoding == CodeSetMapping.UCS_2) || (this.charEncoding == CodeSetMapping.UTF_16))
            {
            	this.charEncoding = CodeSetMapping.UTF_8;
		        orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", ORBCharEncoding, "UTF8", sourceString, methodName+":2545", "Unrecognized ORBCharEncoding specified");
            }
            else
            {
                    orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", ORBCharEncoding, sourceString, methodName+":2549");
            }
		}
        else //Default
        {
            String defaultCharEncoding = CodeSetMapping.mapToJavaEncoding(this.charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", defaultCharEncoding, methodName+":2554");
        }
	}
	
	/**
	 * Ignored with an error trace while SINOClient is true; otherwise the URL is handed to the
	 * initial reference client.
	 */
	private void parseInitialReferencesURL( SourcedProperties props )
	{
		final String methodName= "parseInitialReferencesURL";
        String sval = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String sourceString = props.getSource("com.ibm.CORBA.InitialReferencesURL");
        
		if( sval != null) {
		    if ( isSINOClient()) {
		        orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", sval, "", sourceString, methodName+":2573", "not compatible with com.ibm.CORBA.SINOClient=true");
			} else {
				try {
				    java.net.URL url = new java.net.URL(sval);
				    initialReferenceClient.setServicesURL(url);
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", sval, url.toString(), sourceString, methodName+":2581");

				} catch (java.io.IOException ex) {
		            // MalformedURLException is an IOException, so a malformed string lands here
		            // and the client's URL stays as it was.
		            orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", sval, "n/a", sourceString, methodName+":2584", "exception - see below");
					// ignore, and will leave default value
                    Trc.ffdc(ex, CLASS, methodName+":2585");
				}
			}
		}
	}
    
    /**
     * Exact, case-sensitive match against the mode names; anything else is traced and leaves the
     * mode for decideTransportMode.
     */
    private void parseTransportMode(SourcedProperties props)
    {
	    final String methodName= "parseTransportMode";
        String sval = props.getProperty("com.ibm.CORBA.TransportMode");
        String sourceString = props.getSource("com.ibm.CORBA.TransportMode");
        if(sval != null) {
            if(sval.equals(TransportPolicy.CFW.toString())) {
                transportPolicy.setMode(TransportPolicy.CFW);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", sval, sourceString, methodName+":2606");
            } else if(sval.equals(TransportPolicy.PLUGGABLE.toString())) {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", sval, sourceString, methodName+":2610");
            } else {
                Trc.ffdc("Invalid value (" + sval + ") given for com.ibm.CORBA.TransportMode - will try to determine mode from plugin initialization.",CLASS,methodName+":2615");
            }
        } else {
            // default
            sval = TransportPolicy.DEFAULT.toString() + " (subject to plugin initialization)";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", sval, methodName+":2620");
        }
    }

	/**
	 * An explicit LocalHost is used verbatim and marks the host as user-specified; otherwise the
	 * local IP address is used.
	 */
	private void parseLocalHost (SourcedProperties props) {
		final String methodName = "parseLocalHost";
        String sval = props.getProperty("com.ibm.CORBA.LocalHost");
        String sourceString = props.getSource("com.ibm.CORBA.LocalHost");
		if (sval != null ) {
			ORBServerHost = sval; // property is set
			this.usingDefaultLocalHost = false;
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", sval, ORBServerHost, sourceString, methodName+":2639");
		} else {
			ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, methodName+":2644");
		}
	}
	
	/**
	 * A parsable value sets the port and marks it explicit; a non-numeric value is traced, leaving
	 * the port at 0 and the default flag set, so the system assigns the port.
	 */
	private void parseListenerPort (SourcedProperties props) {
	    	final String methodName = "parseListenerPort"; 
		final String sysAssigned = "system assigned";
        String sval = props.getProperty("com.ibm.CORBA.ListenerPort");
        String sourceString = props.getSource("com.ibm.CORBA.ListenerPort");
		if (sval != null ) {
		    try {
                ORBServerPort = Integer.parseInt(sval);
                this.usingDefaultListenerPort = false;            
                orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", sval, Integer.toString(ORBServerPort), sourceString, methodName+":2665");
            } catch (NumberFormatException ex) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", sval, sysAssigned, sourceString, methodName+":2668", "exception - see below");
                // just default
                Trc.ffdc(ex, CLASS, methodName+":2669");
            }
		} else {
		    orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", sysAssigned, methodName+":2672");
		}
	}
	
	/**
	 * Parses org.omg.CORBA.ORBListenEndpoints, a comma separated list of endpoints.
	 * Only the first endpoint is used; its host and port, when given, override
	 * com.ibm.CORBA.LocalHost and com.ibm.CORBA.ListenerPort.
	 */
	private void parseListenEndpoints (SourcedProperties props) {
		final String methodName = "parseListenEndpoints"; 
        // org.omg.CORBA.ORBListenEndpoints
        String sval = props.getProperty("org.omg.CORBA.ORBListenEndpoints");
        String sourceString = props.getSource("org.omg.CORBA.ORBListenEndpoints");
        if( sval != null) {
            // Only index 0 is parsed; further entries are traced and dropped.
            String [] listEndpArray = sval.split(",");

            if(listEndpArray.length > 1) {
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints currently only uses the first specified endpoint. " 
                        + "All other endpoints will be discarded.",CLASS, "parseListenEndpoints2693");
			}
            
            // Parse first endpoint to set overriding OMG values 
            try {
                IIOPAddrImpl iiopaddr = new IIOPAddrImpl(listEndpArray[0]);
                String tempListenHost = iiopaddr.getHost();
                // An empty or missing host part leaves the current host; a given host wins over
                // com.ibm.CORBA.LocalHost, with a trace when both were set.
                if(tempListenHost != null && !tempListenHost.equals("")) {
                    ORBServerHost = tempListenHost;
                    if(!usingDefaultLocalHost) {
                        // we have a new value, so trace the potential conflict
                        Trc.ffdc("com.ibm.CORBA.LocalHost was specified as was the host part of org.omg.CORBA.ORBListenEndpoints." 
                                 + " The latter, CORBA-defined property overrides the former, so localhost will be set to " 
                                 + ORBServerHost + "\".",
                                 CLASS, methodName+":2704");
                    } else {
                        this.usingDefaultLocalHost = false;
                    }
                }
                // The port is replaced only when the endpoint states one.
                if(!iiopaddr.usingDefaultPort()) {
                    ORBServerPort = iiopaddr.getPort();
                    if(!usingDefaultListenerPort) {
                    	// we have a new value, so trace the potential conflict
                    	Trc.ffdc("com.ibm.CORBA.ListenerPort was specified as was the port in org.omg.CORBA.ORBListenEndpoints." 
                               + " The latter, CORBA-defined property overrides the former, so the listener port will be set to " 
                               + ORBServerPort + "\".",
                               CLASS, methodName+":2714");
                    } else {
                    	this.usingDefaultListenerPort = false;
                    }
                }
            } catch (BAD_PARAM bp) {
                // Trace the failure, but keep the endpoints we already have
                Trc.ffdc(bp, CLASS, methodName+":2721");
            }
            // Traced after either success or a BAD_PARAM from parsing, showing the host and port
            // actually in effect.
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", sval, ORBServerHost + ":" + ORBServerPort, sourceString, methodName+":2724", 
                                    "ORBServerHost=" + ORBServerHost + ", ORBServerPort=" + ORBServerPort);
		}
        else //Default
        {
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", "Host = " + ORBServerHost + ", Port = system assigned", methodName+":2730");
        }
    }
	
	private void traceCharEncoding() {
		Trc.warn("ORB Native Codeset (char) = ", CodeSetMapping.mapToJavaEncoding(charEncoding), " (", Trc.hex(charEncoding), ")", CLASS, "traceCharEncoding:2745");
		Trc.warn("ORB Native Codeset (wchar) = ", CodeSetMapping.mapToJavaEncoding(wcharEncoding), " (", Trc.hex(wcharEncoding), ")", CLASS, "traceCharEncoding:2748");
	}

	/**
	 * Case-insensitive patterns; String.matches needs the whole value to match, so " true" with a
	 * leading space is not accepted.
	 */
	private final String trueValues = "(?i)(true|yes|on|enable|enabled)";
	private final String falseValues = "(?i)(false|no|off|disable|disabled)";
    
    // infinite loop protection
    private final static int maxObjectURLIterations = 2;
    
	// parseBooleanProperty() returns the existing value if the property is not set correctly
	private boolean parseBooleanProperty(boolean initialValue, String propName, SourcedProperties props, String frame) {
        // Returns initialValue when the property is absent or unrecognized; every outcome is
        // traced. Example: "Yes" gives true, "0" keeps the initial value and traces an error.
        final String sval = props.getProperty(propName);
        String sourceString = props.getSource(propName);
        boolean value = initialValue;
		if (sval != null) {
			if (sval.matches(trueValues)) {
                value = true;
                orbPropMgr.traceProperty(propName, sval, String.valueOf(value), sourceString, frame);
			} else if (sval.matches(falseValues)) {
                value = false;
                orbPropMgr.traceProperty(propName, sval, String.valueOf(value), sourceString, frame);
			} else {
                orbPropMgr.tracePropertyError(propName, sval, String.valueOf(value), sourceString, frame, "value could not be identified as a boolean");
			}
		} else {
            orbPropMgr.traceProperty(propName, String.valueOf(value), frame);
		}
		return value;
	}
	
	// parseStringProperty() returns the property value, or the default when it is not set, and traces it
	String parseStringProperty(SourcedProperties props, String propName, String defaultValue, String frame) {
        // No validation: any set value, including an empty one, is returned as is.
        String propVal = props.getProperty(propName);
        String sourceString = props.getSource(propName);
        if(propVal != null) {
            orbPropMgr.traceProperty(propName, propVal, sourceString, frame);
        } else {
            propVal = defaultValue;
            orbPropMgr.traceProperty(propName, defaultValue, frame);
        }
        return propVal;
	}

	/**
	 * Matches the value case-insensitively against setValues and returns its index, or
	 * defaultIndex when unset or unmatched; checkedOnly suppresses the error trace. Example:
	 * DynamicStubs="Always" returns 2; "maybe" returns 0 and traces the allowed choices.
	 */
	int parseStringPropertyIndex(SourcedProperties props, String propName, String[] setValues, int defaultIndex, boolean checkedOnly, String frame) {
		assert(setValues!=null);
		assert(setValues.length > 0);

        String propVal = props.getProperty(propName);
        String sourceString = props.getSource(propName);
		String defaultValue = "(default)";
		
		// Index 0 is excluded too, so only defaults from index 1 up are traced by name; otherwise
		// traces show "(default)".
		if (defaultIndex > 0 && defaultIndex < setValues.length) {
			defaultValue = setValues[defaultIndex];
		}
		
		if (propVal != null) {
			for ( int i=0; i < setValues.length; i++ ) {
                String setValue = setValues[i];
				if ( setValue.equalsIgnoreCase( propVal )) {
                    orbPropMgr.traceProperty(propName, propVal, sourceString, frame);
					return i;
				}
			}
			
			// Value not found, if not checked only, note property
			if (!checkedOnly) {
				StringBuffer setValuesString = new StringBuffer();
				for ( int i=0; i < setValues.length; i++ ) {
                    if (i != 0) setValuesString.append(" | ");
                    setValuesString.append(setValues[i]);
				}

                orbPropMgr.tracePropertyError(propName, propVal, defaultValue, sourceString, frame, "property should be one of: "+setValuesString.toString());
			}
		}
		else {
			// No value given, not a failure case, but trace the default if needed
			if (!"(default)".equals(defaultValue)){
				orbPropMgr.traceProperty(propName, defaultValue, frame);
			}
		}
		return defaultIndex;
	}

	@Override
	protected String getORBInitialHost()
	{
		return ORBInitialHost;
	}

	@Override
	protected int getORBInitialPort()
	{
		return ORBInitialPort;
	}

	@Override
	public int getCharEncoding ()
	{
		return this.charEncoding;
	}
	
	@Override
	public int getWCharEncoding ()
	{
		return this.wcharEncoding;
	}
	
	@Override
	public int getWCharDefault ()
	{
		return this.wcharDefault;
	}
	
	@Override
	public String getORBServerHost() 
    {
		return ORBServerHost;
	}

	protected int getBufferSize() 
    {
		return bufferSize;
	}

	public boolean getClientCallback() {
		return clientCallback;
	}

	@Override
	protected int getFragmentSize() 
	{
		return fragmentSize;
	}

    @Override
    public BufferPool getBufferPool()
    {
        return bufferPool;
    }

	@Override
	public BufferPool getLargeDataBufferPool()
	{
		return largeDataBufferPool;
	}

	public int getLargeDataBufferSize() {
	    return largeDataBufferSize;
	}

	protected int getSocketQueueDepth() {
		return queueDepth;
	}    
    
	/**
	 * True for "true" (1) and "always" (2); forceProxyStubs below is true only for "always".
	 */
	public boolean useProxyStubs() {
		return proxyStubs > 0;
	}

	public boolean forceProxyStubs() {
		return proxyStubs > 1;
	}

	protected boolean getAlwaysUseOMG4796() {
		return alwaysUseOMG4796;
	}

	public boolean getUseOMG5689() {
		return useOMG5689;
	} 

	protected boolean getAllowUserInterrupt() {
		return allowUserInterrupt;
	} 

    public boolean getUseHarmonyClassLibrary() {
         return useHarmonyClassLibrary; 
     } 
     

	protected String getAppletHost() 
    {
		return appletHost;
	}

	protected java.net.URL getAppletCodeBase() 
    {
		return appletCodeBase;
	}

	/** standard CORBA method */
	@Override
	public org.omg.CORBA.portable.OutputStream create_output_stream() 
    {
		checkState();

		return newOutputStream();
	}  

	/**
	 * Packs this ORB's major and minor version into one int through PartnerVersionUtil.
	 */
	public int getPartnerVersion() 
    {
		return PartnerVersionUtil.pack(
			PartnerVersionUtil.getORB_MAJOR(),
			PartnerVersionUtil.getORB_MINOR());
	}

	/**
	 * Computed once. Bits: 1 request contexts cached, 2 CFW transport, 4 client callbacks, 0x1000
	 * Harmony class library. Example: a non-cics ORB in CFW mode without callbacks or Harmony
	 * gives 1 | 2 = 3.
	 */
	public short getPartnerExtended() 
    {
		if (extendedVersionId == -1) {
			extendedVersionId = 0;
			if (requestContextsAreCached()) {
				extendedVersionId |= 1;
			}
			if (useCFW()) {
				extendedVersionId |= 2;
			}
            if ( getUseHarmonyClassLibrary() ){
                extendedVersionId |= 0x1000;
            }
			if (clientCallback) {
				extendedVersionId |= 4;
			}
		}
		return extendedVersionId;
	}
	
	
	/**
	 * False only for subclasses whose class name starts with com.ibm.cics.
	 */
	protected boolean requestContextsAreCached() {
		if (this.getClass().getName().startsWith("com.ibm.cics")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return ServiceContext carrying this ORB's partner extended and version values
	 */
	@Override
	protected ServiceContext getPartnerServiceCtx()
	{
		// Built once as an encapsulation: the endian flag, the extended value as ushort, then the
		// version as ulong, copied out before the stream's buffer is released.
		if( partnerVersionCtx == null) //we need to create an extra service context
		{
			CDROutputStream cdrOutputStream = newOutputStream();
			cdrOutputStream.putEndian();
			cdrOutputStream.write_ushort( getPartnerExtended() );
			cdrOutputStream.write_ulong( getPartnerVersion() );
			partnerVersionCtx = new com.ibm.rmi.ServiceContext( Connection.PARTNER_VERSION_CTX, cdrOutputStream.toByteArray() );
			cdrOutputStream.releaseBuffer();
		}
		return partnerVersionCtx;
	}

    @Override
    protected CodeSetComponentInfo getCodeSetComponentInfo()
{
        // Built on first use from the encodings in effect at that moment, which parseProperties
        // has set by the end of setup.
        if (nativeCodeset == null)
        {
           nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
        }
        return nativeCodeset;
    }

	protected String[] getArguments()
    {
		return arguments;
	}

    @Override
    public org.omg.CORBA.Current get_current() 
    {
		throw new org.omg.CORBA.NO_IMPLEMENT("get_current() not implemented",
		                                     1229125922,
		                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	}  

	public int getRequestRetriesCount() {
		return requestRetriesCount;
	}

	public int getRequestRetriesDelay() {
		return requestRetriesDelay;
	}

	/**
	 * Example: RequestTimeout=30 gives 30000 ms; the parse bound keeps the product within int
	 * range.
	 */
	public int getRequestTimeout() {
		return requestTimeout * 1000;
	}

	public int getLocateRequestTimeout() {
		return locateRequestTimeout * 1000;
	}

	public int getFragmentTimeout() {
		return fragmentTimeout * 1000;
	}

	public int getConnectTimeout() {
		return connectTimeout * 1000;
	}

	public boolean getLocateRequest() {
		return useLocateRequest;
	}

	public boolean noLocalInterceptors() {
		return noLocalInterceptors;
	}

	public boolean noLocalCopies() {
	    return noLocalCopies;
	}

	public boolean getCbSupported() {
		return cbSupported;
	}

	public boolean getCodebaseURLEnabled() {
		return codebaseURLEnabled;
	}

	public boolean alwaysSendConnectionContexts() {
		return alwaysSendConnectionContexts;
	}

	public int getConnectionMultiplicity() {
		return connectionMultiplicity;
	}

	public int getHighWaterMark() {
		return highWaterMark;
	}

	public int getLowWaterMark() {
		return lowWaterMark;
	}

	public short getAddressingDisposition() {
		return addressingDisposition;
	}
	
	public void setAddressingDisposition(short addrDisp) {
		this.addressingDisposition = addrDisp;
	}

	public boolean isSINOClient() {
		return isSINOClient;
	}
    
    public boolean allowSendingGiop10Wchars() {
    	return enableWCharSend;
    }
    
    public boolean allowReceivingGiop10Wchars() {
    	return enableWCharReceive;
    }
    
    public byte getMaxGIOPMinor() {
    	return maxGIOPMinor;
    }
	
	public int getThreadPoolMaxSize() {
		return tpMaxSize;
	}
	
	public int getThreadPoolMinSize() {
		return tpMinSize;
	}

    /**
     * Get the ThreadPool maximum inactivity time out. If threads wait more than this timeout, then
     * they will close.
     */
	public long getThreadPoolTimeOut() {
		// Widened from int; -1 means no inactivity timeout.
		return tpTimeOut;
	}

	public boolean getThreadPoolIsGrowable() {
		return tpIsGrowable;
	}

	@Override
	public org.omg.CORBA.NVList create_list(int count) {
		checkState();
		return new NVListImpl(this,count);
	}

	@Override
	public org.omg.CORBA.NVList create_operation_list(org.omg.CORBA.Object oper) {
		throw new org.omg.CORBA.NO_IMPLEMENT("create_operation_list() not implemented",
		                                     1229125924, 
		                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	}

	@Override
	public org.omg.CORBA.NamedValue create_named_value(
	    java.lang.String s,
	    org.omg.CORBA.Any any,
	    int flags
	) 
    {
		checkState();
		return new NamedValueImpl(this, s, any, flags);
	}
	
	@Override
	public org.omg.CORBA.ExceptionList create_exception_list() 
    {
		checkState();
		return new ExceptionListImpl();
	}
	 
	@Override
	public org.omg.CORBA.ContextList create_context_list() {
		checkState();
		return new ContextListImpl(this);
	}

	@Override
	public org.omg.CORBA.Context get_default_context() 
    {
		throw new org.omg.CORBA.NO_IMPLEMENT("get_default_context() not implemented",
		                                     1229125926,
		                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	}

	@Override
	public org.omg.CORBA.Environment create_environment() 
    {
		checkState();
		return new EnvironmentImpl();
	}
	
	/**
	 * Sends each request one-way in array order on the calling thread.
	 */
	@Override
	public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) 
    {
		checkState();
		for ( int i = 0; i < req.length; i++ ) {
			req[i].send_oneway();
		}
	}

	/**
	 * All requests join _dynamicRequests before any thread starts, so poll_next_response and
	 * get_next_response can see each of them. Each request then gets its own AsynchInvoke thread;
	 * the cast requires RequestImpl instances.
	 */
	@Override
	public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) 
    {
		checkState();
		for ( int i = 0; i < req.length; i++ ) {
			_dynamicRequests.addElement( req[i] );
		}

		// Above we cycled through to add to table, 
		// now, in separate pass fire off threads
		
		for ( int i=0; i < req.length; i++ ) {
			new Thread( new AsynchInvoke( this, (RequestImpl) req[i], true ) ).start();
		} 	
	} 
	
	/**
	 * Strict form: also rejects an INACTIVE ORB.
	 */
	protected void checkState() {
		checkState(false);
	}
	/**
	 * Returns the state of the ORB for further processing
	 * 
	 * Throws a CORBA system exception when the ORB is not initialized,
	 * has been destroyed, or is inactive and allowShutdown is false.
	 */
	protected int checkState(boolean allowShutdown) {
		// Returns the state so callers can decide further, as the plugin getters do with state >
		// ACTIVE. ACTIVE, INITIALIZED and SHUTDOWN pass; NOTREADY and DESTROYED throw; INACTIVE
		// throws unless allowShutdown.
		int orbState = this.getState();

		switch ( orbState ) {
			case NOTREADY:
				throw new org.omg.CORBA.BAD_INV_ORDER(
						"ORB has not been initialized",
						1229123845,
						org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			case INACTIVE:
				if(!allowShutdown){
					throw new org.omg.CORBA.BAD_INV_ORDER(
						"ORB has been shut down",
						1330446340,
						org.omg.CORBA.CompletionStatus.COMPLETED_NO);
				}
				break;	
			case DESTROYED:
				throw new org.omg.CORBA.OBJECT_NOT_EXIST(
						"ORB has been destroyed",
						1229126692,
						org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			default:
				// Everything is fine
				break;
		} // end switch

		return orbState;
		
	} // end method

	/**
	 * Deferred requests not yet collected; get_next_response removes each one as it returns it.
	 */
	private Vector _dynamicRequests = new Vector();		
	/**
	 * Signalled by notifyResponse when a response arrives, waking get_next_response.
	 */
	SynchVariable _svResponseReceived = new SynchVariable();

	/**
	 * True if any outstanding deferred request has a response; nothing is removed from the list.
	 */
	@Override
	public boolean poll_next_response()
    {
		checkState();
		for ( Enumeration e = _dynamicRequests.elements(); e.hasMoreElements(); ) {
			org.omg.CORBA.Request  r = (org.omg.CORBA.Request) e.nextElement();
			if ( r.poll_response() ) {
				return true;
			}
		}
		return false;
	} 

	/**
	 * Scans under the list lock and returns the first ready request after removing it; otherwise
	 * waits on _svResponseReceived until notifyResponse sets it, resets it and scans again.
	 * Interrupts are ignored, so the call blocks until some response arrives.
	 */
	@Override
	public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction
	{
		checkState();
        boolean notDone = true;

		while (notDone) {
            synchronized( _dynamicRequests ) {
                    for (Enumeration e = _dynamicRequests.elements(); e.hasMoreElements(); ) {
                        org.omg.CORBA.Request r = (org.omg.CORBA.Request) e.nextElement();
                        if ( r.poll_response() ) {
                            r.get_response();
                            _dynamicRequests.removeElement( r );
                            return r; // NO LOOPING
                        }
                    } 
            } // end synchronize 

            synchronized (_svResponseReceived) {
					while (_svResponseReceived.value() == false) 
                    {
						try {
							_svResponseReceived.wait();		// wait until data is received
                        }
						catch (InterruptedException e) 
                        {
						}
					}
					_svResponseReceived.reset();
					continue;
            }
		}

		return null;
	}

	//  sets the _svResponseReceived synch variable
	synchronized void notifyResponse() 
    {
		// The flag is set before notify, so a thread that checks value() before it starts waiting
		// still sees the signal.
		synchronized (_svResponseReceived) {
			_svResponseReceived.set();
			_svResponseReceived.notify();
		}
	} 

    /**
     * Unwraps a DynamicStub, connects the stub if it has no live client subcontract, then marshals
     * that subcontract into an IOR; null input gives BAD_PARAM.
     */
    public IOR objectToIOR(org.omg.CORBA.Object object) 
    {
		Trc.begin1(Trc.clz(object), CLASS, "objectToIOR:3516");

		if (object == null) {
			throw new org.omg.CORBA.BAD_PARAM(
			       "Cannot create IOR for null object reference",
			       1229124117,
			       org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		
		com.ibm.CORBA.iiop.ClientSubcontract clientSC = null;
		ObjectImpl stub;

		if (object instanceof DynamicStub) {
			stub = ((DynamicStub)object).getStub();
		} else {
			stub = (ObjectImpl) object;
		}
		
		try {
			Delegate delegate = stub._get_delegate();

			// A DisconnectedDelegate counts as no delegate, so the object is connected below.
			if (!(delegate instanceof DisconnectedDelegate)) {
				clientSC = (com.ibm.CORBA.iiop.ClientSubcontract) delegate;
			}
		} catch (org.omg.CORBA.BAD_OPERATION e) {
			// not connected yet
		}
		
		if (clientSC == null) {
			// Plain CORBA objects go through connect; RMI-IIOP stubs connect themselves, and a
			// RemoteException there is traced and not rethrown.
			if (!(stub instanceof javax.rmi.CORBA.Stub)) {
				connect(object);
			} else {
				try {
					((javax.rmi.CORBA.Stub)stub).connect(this);
				}
				catch( java.rmi.RemoteException e )
				{
	    			Trc.info(e, CLASS, "objectToIOR:3552");
				}
			}

			clientSC = (com.ibm.CORBA.iiop.ClientSubcontract)stub._get_delegate();
		}

		IOR ior = clientSC.marshal();
		Trc.complete(CLASS, "objectToIOR:3563");
		return ior;
	}

	/**
	 * Wraps the IOR in an IorURL and resolves it against this ORB; null gives BAD_PARAM.
	 */
	public org.omg.CORBA.Object IORToObject(IOR ior) 
    {
		if (ior == null) {
			throw new org.omg.CORBA.BAD_PARAM(
			        "Cannot create object from null IOR",
			        1229124139,
			        org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		
		return new IorURL(ior, this).resolve(this);
	}

	/**
	 * LocalObjects cannot be stringified; null becomes the stringified null IOR.
	 */
	@Override
	public String object_to_string(org.omg.CORBA.Object object) 
    {
		checkState();

		if (object != null && object instanceof org.omg.CORBA.LocalObject) {
			throw new org.omg.CORBA.MARSHAL(
			        "LocalObjects cannot be externalized with object_to_string",
			        1330446340,
			        org.omg.CORBA.CompletionStatus.COMPLETED_NO);

		}
		if(object == null) {
			return com.ibm.rmi.IOR.NULL.stringify(this);
		}
		else {			
			return objectToIOR(object).stringify();
		}						
	}

	/**
	 * Parses the string into an ObjectURL, then resolves it through objectURLToObject.
	 */
	@Override
	public org.omg.CORBA.Object string_to_object(String corbaloc)
    {
		checkState(false);
		return objectURLToObject(createObjectURL(corbaloc));
	}

	public static ObjectURL createObjectURL(String str) 
	{
		return createObjectURL(str, 0);
	}
	
	/**
	 * After trimming, corbaloc: and corbaname: are matched case-insensitively and IOR:
	 * case-sensitively. Any other string is opened as a URL whose first line is parsed again one
	 * level deeper. Example: URL at count 0, its line at 1, that line's URL content at 2; a third
	 * nested URL's line arrives at count 3 and is rejected.
	 */
	private static ObjectURL createObjectURL(String str, int count)
	{
		Trc.begin2(str, Trc.str(count), CLASS, "createObjectURL:3629");

		
		// do not recurse again if we already have too many iterations
		if (count > maxObjectURLIterations) {
			throw new org.omg.CORBA.BAD_PARAM("Too many ObjectURL indirections",
			                                  1330446343,
			                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);			
		}		
		
		if (str == null) {
			throw new org.omg.CORBA.BAD_PARAM("String is null",
			                                  1330446343,
			                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		
		str = str.trim();

		if (str.length() >= "corbaloc:".length() &&
				"corbaloc:".equalsIgnoreCase(str.substring(0, "corbaloc:".length()))) {
			return new Corbaloc(str);
		} else if (str.length() >= "corbaname:".length() &&
					"corbaname:".equalsIgnoreCase(str.substring(0, "corbaname:".length()))) {
			return new Corbaname(str);
		} else if (str.startsWith("IOR:")) {
			return new IorURL(str);
		} else {
		    
			java.net.URL url;
			try {
				url = new java.net.URL(str);				
			} catch (java.net.MalformedURLException ex) {
				Trc.ffdc(ex, CLASS, "createObjectURL:3681");
				throw new org.omg.CORBA.BAD_PARAM(str + ":" + ex.toString(),
				                                  1330446346,
				                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			}
			// The reader is closed by try-with-resources; only the first line is used, and an
			// empty stream gives null, which the next call rejects.
			try (java.io.BufferedReader rdr = new java.io.BufferedReader(
					new java.io.InputStreamReader(url.openStream()))) {
				str = rdr.readLine();
			} catch (java.io.IOException ex) {
				Trc.ffdc(ex, CLASS, "createObjectURL:3695");
				throw new org.omg.CORBA.BAD_PARAM(str + ":" + ex.toString(),
				                                  1330446346,
				                                  org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			}
			
			return createObjectURL(str, count + 1);
		}		
	}

	/**
	 * Anything not in IOR form is resolved as a Corbaloc, so a Corbaname result also takes that
	 * path.
	 */
	public org.omg.CORBA.Object objectURLToObject(ObjectURL u) 
    {
		checkState();
		
		if (u == null) {
			throw new BAD_PARAM("Cannot create object from null ObjectURL",
			                    1229124142,
			                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		
		if (u.isIOR()) {
			return ((IorURL)u).resolve(this);
		} else {			
			return ((Corbaloc)u).resolve(this);
		}
	}

	/**
	 * Creates the reference through server subcontract 0 with the transport's server IIOP profile;
	 * any failure becomes OBJ_ADAPTER.
	 */
	@Override
	public void connect(org.omg.CORBA.Object object) 
    {
		Trc.begin1(object.getClass().getName(), CLASS, "connect:3732");
		checkState();
		
		try {
			ServerSubcontract serverSC = getSubcontractRegistry().getServerSubcontract(0);
	    	serverSC.createObjref(null,object,getTransport().getServerIIOPProfile());
		} catch( Exception ex ) {
	    	Trc.ffdc(ex, CLASS, "connect:3743");
			throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + ex.toString(), 1229126543, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		Trc.complete(CLASS, "connect:3751");
	}

	/**
	 * This method is used internally by the stub ORB to connect an internal
	 * object like a proxy or an anonymous objref.
	 */				
	public void internalConnect(org.omg.CORBA.Object object)
	{
		Trc.begin1(object.getClass().getName(), CLASS, "internalConnect:3758");
		// With client callbacks enabled the object gets a reference with a null profile from
		// server subcontract 0; otherwise it takes the normal connect path.
		if (clientCallback) {
			try {
				ServerSubcontract serverSC = getSubcontractRegistry().getServerSubcontract(0);
	    		serverSC.createObjref( null, object, null);
			} catch( Exception ex ) {
	    		Trc.ffdc(ex, CLASS, "internalConnect:3776");
				throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + ex.toString(), 1229126544, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			}

			Trc.complete("File read successfully", CLASS, "internalConnect:3784");
		}
		else {
			connect(object);
			Trc.complete(CLASS, "internalConnect:3763");
		}
	}

	/**
	 * Removes any stub cached for a tie, then finds the server subcontract from the object key in
	 * the object's own IOR and destroys the reference there. An object without a live delegate is
	 * left alone.
	 */
	@Override
	public void disconnect(org.omg.CORBA.Object object) 
    {
		checkState();

	  	com.ibm.rmi.util.Utility.purgeStubForTie(object);
        try {
            ObjectImpl stub;
            if (object instanceof DynamicStub) {
                stub = ((DynamicStub)object).getStub();
            } else {
                stub = (ObjectImpl) object;
            }
			Delegate delegate = stub._get_delegate();

			if (!(delegate instanceof DisconnectedDelegate)) {
				com.ibm.CORBA.iiop.ClientSubcontract clientSC =
					(com.ibm.CORBA.iiop.ClientSubcontract) delegate;

		        ObjectKey objKey = clientSC.marshal().getProfile().getObjectKeyObject();
	        
		        ServerSubcontract serverSC =
		        	getSubcontractRegistry().getServerSubcontract(objKey);

                if (serverSC != null) {
                    serverSC.destroyObjref(stub);
                } else {
			          throw new org.omg.CORBA.OBJ_ADAPTER("Couldn't get subcontract for key " + objKey, 1229126534, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
                }
			}
		} catch( org.omg.CORBA.BAD_OPERATION ex ) {

			// this is normal behaviour when the delegate is disconnected
		} catch( org.omg.CORBA.OBJ_ADAPTER ex ) {
			// Rethrown unchanged so the specific no-subcontract error is not rewrapped by the
			// generic handler below.
			throw ex;
		} catch( Exception ex ) {
			Trc.ffdc(ex, CLASS, "disconnect:3830");
			throw new org.omg.CORBA.OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + ex.toString(), 1229126545, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}
    }

	/**
	 * Each typecode factory method below runs checkState first and builds a TypeCodeImpl of the
	 * matching kind.
	 */
	@Override
	public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tcKind) {
		checkState();
		return TypeCodeImpl.get_primitive_tc(tcKind);
	}

	@Override
	public org.omg.CORBA.TypeCode create_struct_tc(
	    java.lang.String id,
	    java.lang.String name,
	    org.omg.CORBA.StructMember[] members
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_struct,  id, name, members);
	}

	@Override
	public org.omg.CORBA.TypeCode create_union_tc(
	    java.lang.String id,
	    java.lang.String name,
	    org.omg.CORBA.TypeCode discriminator_type,
	    org.omg.CORBA.UnionMember[] members
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_union, id,name,discriminator_type,members);
	}

	@Override
	public org.omg.CORBA.TypeCode create_enum_tc(
	    java.lang.String id,
	    java.lang.String name,
	    java.lang.String[] members
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
	}

	@Override
	public org.omg.CORBA.TypeCode create_alias_tc(
	    java.lang.String id,
	    java.lang.String name,
	    org.omg.CORBA.TypeCode original_type
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_alias,id,name,original_type);
	}

	@Override
	public org.omg.CORBA.TypeCode create_exception_tc(
	    java.lang.String id,
	    java.lang.String name,
	    org.omg.CORBA.StructMember[] members
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_except,id,name,members);
	}

	@Override
	public org.omg.CORBA.TypeCode create_interface_tc(
	    java.lang.String id,
	    java.lang.String name
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_objref,id,name);
	}

	@Override
	public org.omg.CORBA.TypeCode create_string_tc(int bound) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_string,bound);
	}

	@Override
	public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_wstring,bound);
	}

	@Override
	public org.omg.CORBA.TypeCode create_sequence_tc(
	    int bound,
	    org.omg.CORBA.TypeCode element_type
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_sequence,bound,element_type);
	}

	/**
	 * Refers back to an enclosing type by offset instead of naming an element type.
	 */
	@Override
	public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_sequence,bound,offset);
	}

	@Override
	public org.omg.CORBA.TypeCode create_array_tc(
	    int length,
	    org.omg.CORBA.TypeCode element_type
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_array,length,element_type);
	}

	@Override
	public org.omg.CORBA.TypeCode create_native_tc(
	    java.lang.String id,
	    java.lang.String name
	) 
	{
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_native,id,name);
	}

	@Override
	public org.omg.CORBA.TypeCode create_abstract_interface_tc(
	    java.lang.String id,
	    java.lang.String name
	) 
	{
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_abstract_interface,id,name);
	}

	@Override
	public org.omg.CORBA.TypeCode create_fixed_tc(
	    short digits,
	    short scale
	) 
	{
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_fixed,digits,scale);
	}

	@Override
	public org.omg.CORBA.TypeCode create_value_tc(
	    java.lang.String id,
	    java.lang.String name,
	    short type_modifier,
	    org.omg.CORBA.TypeCode concrete_base,
	    org.omg.CORBA.ValueMember[] members
	) 
	{
		checkState();
		// A null concrete base is replaced by a tk_null typecode.
		if (concrete_base == null) {
			concrete_base = new TypeCodeImpl(TCKind._tk_null);
		}
		return new TypeCodeImpl(this, TCKind._tk_value,id,name,type_modifier,
		                        concrete_base,members);
	}

	/**
	 * Builds a placeholder typecode that refers to the repository id, for recursive definitions.
	 */
	@Override
	public org.omg.CORBA.TypeCode create_recursive_tc(java.lang.String id) 
    {
		checkState();
		return new TypeCodeImpl(this, id);
	}


	@Override
	public org.omg.CORBA.TypeCode create_value_box_tc(
	    java.lang.String id,
	    java.lang.String name,
	    org.omg.CORBA.TypeCode boxed_type
	) 
    {
		checkState();
		return new TypeCodeImpl(this, TCKind._tk_value_box,id,name,boxed_type);
	}
	
	@Override
	public org.omg.CORBA.Any create_any() {
		checkState();
		return new AnyImpl(this);
	}

	// cache of TypeCodes - support for recursive TypeCodes
	
	public synchronized void setTypeCode (String id, TypeCodeImpl code)
    {
		// The first id is held in savedId and savedCode; the second call creates a 64-slot table,
		// moves the saved pair into it and clears the fields. Example: ids A then B leave
		// typeCodeMap holding both.
		if (typeCodeMap == null) {
			if (savedId == null) {
				savedId = id;
				savedCode = code;
				return;
			}
			typeCodeMap = new Hashtable(64);
			typeCodeMap.put(savedId,savedCode);
			savedId = null;
			savedCode = null;
		}
		typeCodeMap.put(id,code);
	}

	public TypeCodeImpl getTypeCode (String id)
    {
		// Mirrors setTypeCode: checks the single saved pair until the table exists, then the
		// table; an unknown id gives null.
		if (typeCodeMap == null) {
			if (savedId == null) {
				return null;
			}
			else {
				return (id.equals(savedId) ? savedCode : null);
			}
		}
		else {
			return (TypeCodeImpl) typeCodeMap.get(id);
		}
	}

	// initial services
	@Override
	public String[] list_initial_services() {
		checkState();
		return initialReferenceClient.list_initial_services();
	}

	/**
	 * @exception org.omg.CORBA.ORBPackage.InvalidName 
	 */
	@Override
	public org.omg.CORBA.Object resolve_initial_references(String identifier)
	throws org.omg.CORBA.ORBPackage.InvalidName 
	{
		// RootPOA is created only on its first request and only while the state is not SHUTDOWN;
		// other identifiers go straight to the initial reference client.
		checkState(false);
		
		// the root POA is created lazily on first request
		if (identifier.equals("RootPOA") && rootPOA == null && this.getState() != SHUTDOWN) {
			initializePOA();
			rootPOA.initializeTemplateProfile();
		}
		return initialReferenceClient.resolve_initial_references(identifier);
	}
	
	protected org.omg.CORBA.Object resolve_initial_references_remote(String identifier, String[] args)
	throws org.omg.CORBA.ORBPackage.InvalidName 
	{
		return initialReferenceClient.resolve_initial_references_remote(identifier, args);
	}
	
	protected String[] list_initial_services_remote(String[] args) {
		return initialReferenceClient.list_initial_services_remote(args);
	}

	/**
	 * Lock and wait object used by run().
	 */
	protected Object shutdownObj = new Object();

	/** ORB  RUN */
    @Override
    public void run() 
    {
		// Blocks the caller on shutdownObj until another thread notifies it; an interrupt just
		// makes the call return.
		checkState();
		synchronized( shutdownObj ) {
			try {
				shutdownObj.wait();
			}
			catch( InterruptedException e ) {
            }	
        }			
        
    }

	/** ORB WORK_PENDING */
    @Override
    public boolean work_pending() 
    {
		throw new org.omg.CORBA.NO_IMPLEMENT("work_pending() not implemented",
		                                     1229125929,
		                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	}

	/** ORB PERFORM_WORK */
	@Override
	public void perform_work() 
    {
		throw new org.omg.CORBA.NO_IMPLEMENT("perform_work() not implemented",
		                                     1229125930,
		                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
	}
	
	/** 
	 * ORB REGISTER_VALUE_FACTORY
	 * @exception NO_PERMISSION if the J2EE container plugin refuses the registration
	 */
	@Override
	public ValueFactory register_value_factory(String repositoryId,ValueFactory factory) 
    {
		
		// The BAD_PARAM message names which argument was null.
		if (repositoryId == null || factory == null) {
			throw new BAD_PARAM((repositoryId == null ? "repositoryID" :
									repositoryId + ":valueFactory") + " is null",
								1330446337,
								org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		// The J2EE container plugin, when present, can veto the registration by throwing
		// NO_PERMISSION, which is traced and rethrown.
		J2EEContainerPlugin j2EECPlugin = getJ2EEContainerPlugin();
		try{
			if(j2EECPlugin != null) j2EECPlugin.checkRegister_value_factory(repositoryId);	
		} catch (NO_PERMISSION npex) {
			Trc.ffdc(npex, CLASS, "register_value_factory:4282");
			throw npex;
		}
		// Returns the factory previously registered for this id, or null.
		return (ValueFactory) valueFactoryCache.put(repositoryId,factory);		
	}

	/** 
	 * ORB UNREGISTER_VALUE_FACTORY 
	 * @exception org.omg.CORBA.NO_PERMISSION if the J2EE container plugin refuses the unregistration
	 */
	@Override
	public void unregister_value_factory(String repositoryId)
    {		
		if (repositoryId == null) {
			throw new BAD_PARAM("repositoryID is null",
								1330446337,
								org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
		J2EEContainerPlugin j2EECPlugin = getJ2EEContainerPlugin();
		try{
			if(j2EECPlugin != null) j2EECPlugin.checkUnregister_value_factory(repositoryId);		
		} catch (NO_PERMISSION npex) {
			Trc.ffdc(npex, CLASS, "unregister_value_factory:4314");
			throw npex;
		}
		// Removing an id that was never registered raises BAD_PARAM.
		if (valueFactoryCache.remove(repositoryId) == null) {
			throw new BAD_PARAM(repositoryId + " not in value factory cache",
								1330446337,
								org.omg.CORBA.CompletionStatus.COMPLETED_NO); 
		}
	}
	
	/**
	 * ORB LOOKUP_VALUE_FACTORY
	 */
	@Override
	public ValueFactory lookup_value_factory(String repositoryId) 
    {
		// lookup value factory first in registered cache
		ValueFactory valueFactory = (ValueFactory) valueFactoryCache.get(repositoryId);
		// Registered factories win; otherwise the utility looks for one for the id, and its
		// MARSHAL failure becomes BAD_PARAM.
		if (valueFactory != null) 
			return valueFactory;
		
		try {
			return com.ibm.rmi.util.Utility.getFactory(null,null,null,repositoryId);
		} 
		catch (MARSHAL e) {
			Trc.ffdc(e, CLASS, "lookup_value_factory:4346");
			throw new BAD_PARAM(repositoryId + ":" + e.toString(),
								1330446337,
								org.omg.CORBA.CompletionStatus.COMPLETED_NO);
		}
	}
	
	//	get the specified version of the code base IOR

	protected IOR getServantIOR(PartnerVersion partner) {
		// Marshals the chosen code base servant's client subcontract into an IOR.
		return ((com.ibm.CORBA.iiop.ClientSubcontract) getCodeBaseServant (partner)._get_delegate()).marshal();
	}
	
	// the code base servant is chosen by whether the partner uses wchar

    @Override
    protected ObjectImpl getCodeBaseServant(PartnerVersion sender) {
		
        // Partners without wchar support share servantOld and the rest share servantNew; each is
        // created on first need with the first requesting partner's version.
        if (! PartnerVersionUtil.useWChar (sender.getPartnerMajor (), sender.getPartnerMinor ())) {
            this.servantOld = (this.servantOld == null ? this.createCodeBaseServant (sender) : this.servantOld);
            return this.servantOld;
        }
	else {
                
        this.servantNew = (this.servantNew == null ? this.createCodeBaseServant (sender) : this.servantNew);
        return this.servantNew;
        }
    }

    /**
     * Wraps an FVDCodeBaseImpl tagged with the partner version in a CodeBase_Tie and connects it
     * through internalConnect.
     */
    private ObjectImpl createCodeBaseServant (PartnerVersion sender) {
         FVDCodeBaseImpl servant = new FVDCodeBaseImpl ();
	        
        servant.setPartnerVersion (sender.getPartnerMajor (), 
	                               sender.getPartnerMinor (), 
	                               sender.getPartnerExtended ());

        CodeBase_Tie tie = new CodeBase_Tie (servant);
	    	internalConnect (tie); 
        
        return tie;
    }

	/**
	 * Delegates to the initial reference client, which may throw InvalidName.
	 */
	protected void register_initial_reference(String identifier, org.omg.CORBA.Object theObject)
	throws org.omg.CORBA.ORBPackage.InvalidName {
		
		initialReferenceClient.register_initial_reference(identifier, theObject);
	}

	// PI

	private Map policyFactories = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Register an object implementing org.omg.PortableInterceptor.PolicyFactory 
	 * with the ORB
	 * 
	 * @exception org.omg.CORBA.BAD_INV_ORDER Thrown when another PolicyFactory 
	 * with the same PolicyType has already been registered with the ORB.
	 */
	public void register_policy_factory(int type,PolicyFactory policy_factory)
    {
		// The check and insert happen under the map's lock so two registrations for one type
		// cannot both succeed; the second gets BAD_INV_ORDER.
		Integer policyType = new Integer(type);
		synchronized (policyFactories) {
			
			if (policyFactories.containsKey(policyType)) {
				throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType "+type,
										1330446348,
										org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			}
			
			policyFactories.put(policyType, policy_factory);
		}
	}


	/**
	 * Return an object implementing PolicyFactory for the given PolicyType
	 * registered with this ORB.
	 *  
	 * Note: No BAD_PARAM exception if the PolicyFactory was not registered for
	 * the given PolicyType, instead, return null
	 */
	public PolicyFactory get_policy_factory(int type)
    {
		// Null when nothing is registered for the type.
		Integer policyType = new Integer(type);
		return (PolicyFactory)policyFactories.get(policyType);
	}


	/**
	 * Finds the PolicyFactory that was registered for the given PolicyType.  The
	 * resulting PolicyFactory is then asked to create a Policy.
	 * 
	 * @exception PolicyError Thrown if no PolicyFactory has been registered for the
	 * given PolicyType or it is unable to create a Policy based on the input
	 * parameters for whatever reason.
	 */
	@Override
	public Policy create_policy(int type, Any val) throws PolicyError
    {
		// No factory for the type gives PolicyError with reason 0; otherwise the registered
		// factory builds the policy.
		checkState();

		Integer policyType = new Integer(type);
		if (!policyFactories.containsKey(policyType)) {
			throw new PolicyError("A PolicyFactory does not exist for PolicyType "+type,
								  (short)0);
		}
		return ((PolicyFactory)policyFactories.get(policyType)).create_policy(type,val);
	}
	
	private INSRegistry insRegistry = null;

	/**
	 * LocalObjects are skipped. The INS registry is created on first publish and handed to the
	 * subcontract registry before the service is registered.
	 */
	protected void publishINSService(String key, org.omg.CORBA.Object obj) {
		if (obj instanceof org.omg.CORBA.LocalObject) {
			// Objects that are local will not be published!
		} else {
			if (insRegistry == null) {
				insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
				((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
			}		
			insRegistry.registerService(key, obj);
		}
	}   

	
    /**
     * Return a plugin for PMI. If the plugin is not instantiated because
     * the server process has not yet been started, this method will return
     * null.
     * 
     * @return PMIPlugin instance, or null if server process not yet started
     */
    public PMIPlugin getPMIServer() {
        // Same caching as getWLMPlugin: a null result is remembered only once the ORB is past
        // ACTIVE.
        if (checkedPMIPlugin) {
            return pmiServer;
        }
        int state = checkState(true);
        if (pluginRegistry != null) {
            pmiServer = (PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);
        }
        if (pmiServer != null || state > ACTIVE) {
            checkedPMIPlugin = true;
        }
        return pmiServer;
    }
    
    /**
     * Return a plugin for the LSD, or null if it is not instantiated yet.
     * 
     * @return LSDPlugin instance, or null if not yet instantiated
     */
    public LSDPlugin getLSDPlugin() {
        // Same lookup and caching rule as getPMIServer, for the LSD plugin.
        if (checkedLSDPlugin) {
            return lsdPlugin;
        }
        int state = checkState(true);
        if (pluginRegistry != null) {
            lsdPlugin = (LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);
        }
        if (lsdPlugin != null || state > ACTIVE) {
            checkedLSDPlugin = true;
        }
        return lsdPlugin;
    }

    /**
     * Return a plugin for the J2EE container, or null if it is not instantiated yet.
     * 
     * @return J2EEContainerPlugin instance, or null if not yet instantiated
     */
    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        // Same lookup and caching rule, for the J2EE container plugin consulted by the value
        // factory methods.
        if (checkedJ2EEPlugin) {
            return j2EEPlugin;
        }
        int state = checkState(true);
        if (pluginRegistry != null) {
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);
        }
        if (j2EEPlugin != null || state > ACTIVE) {
            checkedJ2EEPlugin = true;
        }
        return j2EEPlugin;
    }
    
    @Override
    public Plugin getPlugin(String pluginName) {
        // checkState throws on NOTREADY, INACTIVE or DESTROYED; with no registry yet the result is
        // null.
        checkState(); //We only allow access to plugins if the ORB is in a sane state.
        Plugin plugin = null;
        if (pluginRegistry != null) {
            plugin = pluginRegistry.getInstance(pluginName);
        }
        return plugin;
    }
    
    @Override
    public Plugin[] getPlugins(String interfaceName) {
        checkState(); //We only allow access to plugins if the ORB is in a sane state.
        Plugin[] plugins = null;
        if (pluginRegistry != null) {
            plugins = pluginRegistry.getInstances(interfaceName);
        }
        return plugins;
    }

    @Override
    public Plugin[] getPlugins() {
        checkState(); //We only allow access to plugins if the ORB is in a sane state.
        Plugin[] plugins = null;
        if (pluginRegistry != null) {
            plugins = pluginRegistry.getInstances();
        }
        return plugins;
    }

    /**
     * Needed for local proxy dispatching, associates a
     * transport local servant object with the ServantObject
     * for the current thread.
     */
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    /**
     * Stores the wrapper for the current thread only; clearProxyServantInvoke sets it back to
     * null.
     */
    public void setProxyServantInvoke(ServantObject wrapper) {
        proxyInvoke.set(wrapper);
    }

    public ServantObject getProxyServantInvoke() {
        return (ServantObject)proxyInvoke.get();
    }

    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }


	/**
	 * Numeric order matters: the plugin getters treat any state greater than ACTIVE as settled.
	 */
	public static final int NOTREADY = 0;
	public static final int ACTIVE = 1;
	public static final int INITIALIZED = 2;
	public static final int SHUTDOWN = 3;
	public static final int INACTIVE = 4;
	public static final int DESTROYED = 5;
	
	/**
	 * NOTREADY until orbParameters sets ACTIVE, then INITIALIZED when it finishes.
	 */
	private int orbState = NOTREADY;

	public int getState() {
		return orbState;
	}

	protected void setState(int state) {
		this.orbState = state;
	}
	


	static {
		// Maps deprecated boolean values to the two SendConnectionContexts choices used by
		// checkForDeprecatedProperty.
		sendConnectionContextsMap = new java.util.HashMap();
		sendConnectionContextsMap.put("true","always");
		sendConnectionContextsMap.put("false","once");
	}


	@Override
	public SubcontractRegistry getSubcontractRegistry() {
		return subcontractRegistry;
	}

	/**
	 * Subclasses supply the GIOP client and the CDR streams; create_output_stream and
	 * getPartnerServiceCtx both rely on newOutputStream().
	 */
	@Override
	protected abstract ClientGIOP getClientGIOP();

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buffer, int size);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buffer, int offset, int size, int capacity);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian);

	@Override
	protected abstract CDRInputStream newInputStream(byte[] buffer, int size, boolean isLittleEndian,
											int waxJNI, int owningPool);

	@Override
	protected abstract CDROutputStream newOutputStream();

	@Override
	protected abstract CDROutputStream newOutputStream(int bufferSize, int capacity);

	/**
	 * Output stream bound to a specific connection.
	 */
	protected abstract IIOPOutputStream newOutputStream(Connection connection);
}
