/*
 * Loads plug-in classes by name, keeps them in load order and runs each one's init(orb) at most
 * once. instantiatePlugins only creates the objects; initPlugin or initPlugins then initialises
 * them, and the initialized list records which are done so later calls skip them. Lookups match a
 * plug-in against an interface or class name by walking its class hierarchy, so no Class object
 * for that name is needed. Every public method locks the registry, so one thread at a time changes
 * the two lists.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

// Instantiates the configured plug-ins and initialises them, by interface name, with defaults where none is configured.
public class PluginRegistry {
    private static final String CLASS = PluginRegistry.class.getName();
    /**
     * Default implementation class per interface name, used by initPlugin when no configured
     * plug-in is left to initialise.
     */
    private static final Map DEFAULTS = new HashMap();

    static {
        DEFAULTS.put("com.ibm.CORBA.iiop.ThreadPool", "com.ibm.rmi.iiop.ThreadPoolImpl");
        DEFAULTS.put("com.ibm.CORBA.transport.ReaderPool", "com.ibm.rmi.iiop.ReaderPoolImpl");
        DEFAULTS.put("com.ibm.CORBA.transport.Transport", "com.ibm.rmi.iiop.SocketTransport");
    }

    private final com.ibm.CORBA.iiop.ORB orb;
    private final List instances = new ArrayList();
    private final List initialized = new ArrayList();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void instantiatePlugins(List classNames) {
        for (int i = 0; i < classNames.size(); i++) {
            // If one class fails, the plug-ins created before it stay in instances and the
            // INITIALIZE exception ends the loop.
            instances.add(instantiate((String) classNames.get(i)));
        }
    }

    private static Plugin instantiate(String className) {
        try {
            return (Plugin) com.ibm.rmi.util.JDKBridge.loadClass(className, null, null).newInstance();
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "instantiate:45");
            // Any loading, access, cast or construction failure is logged and then rethrown as
            // INITIALIZE with COMPLETED_NO.
            throw new INITIALIZE("Cannot instantiate plugin " + className + ": " + e, 1229125011, CompletionStatus.COMPLETED_NO);
        }
    }

    // Initialises the plug-ins that implement the interface, or its default implementation when none is configured.
    public synchronized void initPlugin(String name) {
        List list = find(name, false);
        // find(name, false) leaves out plug-ins that are already initialised, so the default is
        // created only when no uninitialised match is configured.
        if (list.isEmpty() && DEFAULTS.containsKey(name)) {
            Plugin p = instantiate((String) DEFAULTS.get(name));
            instances.add(p);
            list.add(p);
        }
        for (int i = 0; i < list.size(); i++) {
            init((Plugin) list.get(i));
        }
    }

    public synchronized void initPlugins() {
        for (int i = 0; i < instances.size(); i++) {
            init((Plugin) instances.get(i));
        }
    }

    private void init(Plugin p) {
        if (!initialized.contains(p)) {
            Trc.info("Initializing plugin ", p.getClass().getName(), CLASS, "init:70");
            // The plug-in is marked before p.init runs, so a re-entrant call from init on the same
            // thread does not initialise it twice.
            initialized.add(p);
            p.init(orb);
        }
    }

    public synchronized Plugin getInstance(String name) {
        List list = find(name, true);
        // Returns the first match in load order, initialised or not, or null when nothing matches.
        return list.isEmpty() ? null : (Plugin) list.get(0);
    }

    public synchronized Plugin[] getInstances() {
        return (Plugin[]) instances.toArray(new Plugin[instances.size()]);
    }

    public synchronized Plugin[] getInstances(String name) {
        List list = find(name, true);
        return (Plugin[]) list.toArray(new Plugin[list.size()]);
    }

    // The configured plug-ins implementing name that are not yet initialised; null when there are none.
    public synchronized List getUnloadedInstanceList(String name) {
        List list = find(name, false);
        return list.isEmpty() ? null : list;
    }

    private List find(String name, boolean includeInitialized) {
        List list = new ArrayList();
        for (int i = 0; i < instances.size(); i++) {
            Object p = instances.get(i);
            if ((includeInitialized || !initialized.contains(p)) && isA(p.getClass(), name)) {
                list.add(p);
            }
        }
        return list;
    }

    private static boolean isA(Class c, String name) {
        if (c == null) {
            return false;
        }
        // Compares by name, recursing through superclasses and then through each interface and its
        // superinterfaces; the recursion ends at a null superclass.
        if (c.getName().equals(name) || isA(c.getSuperclass(), name)) {
            return true;
        }
        Class[] ifs = c.getInterfaces();
        for (int i = 0; i < ifs.length; i++) {
            if (isA(ifs[i], name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer("PluginRegistry[");
        for (int i = 0; i < instances.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(instances.get(i).getClass().getName());
        }
        return sb.append(']').toString();
    }
}
