/*
 * Builds the list of ORB property names, has the ORB read them into a SourcedProperties that
 * records where each value came from, and writes trace lines showing each value, its source and
 * the value actually used. getProperties must run first: until then getProperty gives null and
 * setProperty refuses every key. Every trace method passes values through hide, so a name
 * registered with addHiddenProperty is masked wherever it is traced. IntParser turns integer
 * properties into checked, bounded values and reports each outcome through the same trace methods.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeSet;

/** The ORB's own PropertyManager: reads, bounds and traces the properties the ORB parses. */
public class BuiltinPropertyManager implements PropertyManager {
    /**
     * Trace lines are attributed to the ORB class rather than to this manager; every Trc call here
     * passes it as the class name.
     */
    private static final String CLASS = ORB.class.getName();
    /**
     * The one key setProperty accepts; it equals the expanded form of CommTrace in PROPERTY_NAMES.
     */
    private static final String COMM_TRACE = "com.ibm.CORBA.CommTrace";
    // names without an org./com.sun. prefix are under com.ibm.CORBA.
    private static final String[] PROPERTY_NAMES = names("AllowUserInterrupt AlwaysUseOMG4796 BootstrapHost BootstrapPort"
            + " BufferSize CodebaseURLEnabled CommTrace ConnectTimeout ConnectionMultiplicity Debug Debug.Output"
            + " DisableOMG3681 DynamicStubs EnableServerKeepAlive FragmentSize FragmentTimeout GIOPAddressingDisposition"
            + " HidePropertyValues InitialReferencesURL LargeDataBufferSize ListenerPort LocalHost LocateRequestTimeout"
            + " MaxBufferPoolSize MaxGIOPMinor MaxLargeDataBufferPoolSize MaxOpenConnections MinOpenConnections"
            + " NoLocalInterceptors ORBCharEncoding ORBWCharDefault RasManager RequestTimeout SINOClient"
            + " SendConnectionContexts SendingContextRunTimeSupported ServerId ServerSocketQueueDepth"
            + " ThreadPool.InactivityTimeout ThreadPool.IsGrowable ThreadPool.MaximumSize ThreadPool.MinimumSize"
            + " TransportMode UseHarmonyClassLibrary UseOMG5689 enableClientCallbacks enableLocateRequest"
            + " iiop.noLocalCopies requestRetriesCount requestRetriesDelay sendCodeSetContext"
            + " com.sun.CORBA.ORBServerHost com.sun.CORBA.ORBServerPort org.omg.CORBA.ORBClass org.omg.CORBA.ORBSingletonClass"
            + " org.omg.CORBA.ORBId org.omg.CORBA.ORBInitialHost org.omg.CORBA.ORBInitialPort org.omg.CORBA.ORBInitialServices"
            + " org.omg.CORBA.ORBListenEndpoints org.omg.CORBA.ORBNoProprietaryActivation org.omg.CORBA.ORBServerId");
    private static final String[] URL_PROPERTY_NAMES = {"com.ibm.CORBA.InitialReferencesURL"};

    /**
     * Public so property-reading code can parse integers under this manager's tracing and hiding.
     */
    public final IntParser intParser = new IntParser();
    private final ORB orb;
    /**
     * Names whose values are masked in trace output; filled by addHiddenProperty.
     */
    private final HashSet hidden = new HashSet();
    /**
     * Null until getProperties runs; getProperty and setProperty test for that.
     */
    private SourcedProperties props;

    public BuiltinPropertyManager(ORB orb) { this.orb = orb; }

    /**
     * Splits the space-separated list and qualifies short names, e.g. "CommTrace" becomes
     * "com.ibm.CORBA.CommTrace" while "org.omg.CORBA.ORBId" is kept as is.
     */
    private static String[] names(String s) {
        String[] a = s.split(" ");
        for (int i = 0; i < a.length; i++) {
            if (!a[i].startsWith("org.") && !a[i].startsWith("com.sun.")) a[i] = "com.ibm.CORBA." + a[i];
        }
        return a;
    }

    /**
     * Does nothing; the ORB is bound through the constructor instead.
     */
    public void init(com.ibm.CORBA.iiop.ORB o) {}

    public Properties getProperties() {
        // Each call replaces the stored set with a fresh read.
        props = (SourcedProperties) orb.readProperties(this, PROPERTY_NAMES, URL_PROPERTY_NAMES);
        // read by org.omg.CORBA.ORB.init itself
        props.setDynamicProperty("org.omg.CORBA.ORBClass");
        props.setDynamicProperty("org.omg.CORBA.ORBSingletonClass");
        return props;
    }

    public String getProperty(String key) { return props == null ? null : props.getProperty(key); }

    /** Only dynamic properties (CommTrace) can change after ORB.init; a null value removes it. */
    public boolean setProperty(String key, String value) {
        // A missing property set and any key other than CommTrace both end here, so nothing can be
        // changed before getProperties either.
        if (props == null || !COMM_TRACE.equals(key)) {
            Trc.info("Property ", key, " cannot be changed after ORB.init", CLASS, "setProperty");
            return false;
        }
        // A null value deletes the property; otherwise the source is recorded as "setProperty".
        if (value == null) props.remove(key);
        else props.put(key, value, "setProperty");
        // Resolves to the four-argument overload, so "setProperty" is traced as the source.
        traceProperty(key, value, "setProperty", "setProperty");
        return true;
    }

    public void override(String key, PropertyManager newOwner) {
        // Only records the hand-over in the trace; props is not touched.
        Trc.info("Property ", key, " is now managed by ", Trc.clz(newOwner), CLASS, "override");
    }

    /**
     * Names are trimmed here but looked up as given in hide, so trace callers must pass the exact
     * name.
     */
    public void addHiddenProperty(String name) { hidden.add(name.trim()); }

    private String hide(String name, String value) { return hidden.contains(name) ? "*****" : value; }

    public void traceProperties(SourcedProperties p) {
        // Copying the keys into a TreeSet sorts them, so the dump is in name order; keys and
        // values are cast to String.
        for (Object k : new TreeSet(p.keySet())) {
            String key = (String) k;
            Trc.info(key, " = ", hide(key, (String) p.get(key)), " (", p.getSource(key), ")", CLASS, "traceProperties");
        }
    }

    /** A property that was not set, with the default it keeps. */
    public void traceProperty(String name, String value, String frame) {
        // Shows "(default)" where other traces show a source.
        Trc.info(name, " = ", hide(name, value), " (default)", CLASS, frame);
    }

    public void traceProperty(String name, String value, String source, String frame) {
        Trc.info(name, " = ", hide(name, value), " (", source, ")", CLASS, frame);
    }

    public void traceProperty(String name, String value, String used, String source, String frame) {
        traceProperty(name, value, used, source, frame, null);
    }

    public void traceProperty(String name, String value, String used, String source, String frame, String note) {
        // Both the raw and the used value pass through hide; a note, when given, is appended in
        // square brackets.
        Trc.info(name, " = ", hide(name, value), " (", source, ") used as ", hide(name, used), note == null ? "" : " [" + note + "]", CLASS, frame);
    }

    public void tracePropertyError(String name, String value, String used, String source, String frame, String reason) {
        // A warning rather than info, naming the replacement value and the reason.
        Trc.warn(name, " = ", hide(name, value), " (", source, ") is not valid, using ", hide(name, used), ": ", reason, CLASS, frame);
    }

    public static void setSourcedProperty(SourcedProperties p, String key, String value, String source) {
        p.put(key, value, source);
    }

    public static String getLatestSource(SourcedProperties p) { return p.getLatestSource(); }

    /**
     * Integer properties. An unset value gives the default; an unparsable one keeps the default.
     * A value outside min..max (or not a multiple) is bounded (rounded up to a multiple), or, when
     * reject is set, replaced by the default; either way it is traced as an error.
     */
    public class IntParser {
        /**
         * The whole int range with a multiple of 1, so only a value that does not parse is
         * reported as an error.
         */
        public int valueOf(SourcedProperties p, String name, int def, String frame) {
            return boundedMultipleValueOf(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, def, 1, null, frame, false);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String frame, boolean reject) {
            return boundedMultipleValueOf(p, name, min, max, def, 1, null, frame, reject);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String unit, String frame, boolean reject) {
            return boundedMultipleValueOf(p, name, min, max, def, 1, unit, frame, reject);
        }

        /**
         * Expects multiple to be at least 1. The unit is appended only to values shown in traces,
         * never to the value returned.
         */
        public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max, int def, int multiple,
                String unit, String frame, boolean reject) {
            String s = p.getProperty(name), src = p.getSource(name), u = unit == null ? "" : " " + unit;
            // An absent property is not an error: the default is returned and traced as a default.
            if (s == null) {
                traceProperty(name, def + u, frame);
                return def;
            }
            // A long, so rounding up to a multiple can pass Integer.MAX_VALUE without wrapping
            // before it is checked against max.
            long v;
            try {
                // Surrounding blanks are trimmed; text outside the int range also fails here and
                // counts as not an integer.
                v = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                tracePropertyError(name, s, def + u, src, frame, "not an integer");
                return def;
            }
            // The reason is taken before clamping, so the trace names the bound that was broken.
            String why = v < min ? "less than " + min : v > max ? "greater than " + max : null;
            v = Math.max(min, Math.min(max, v));
            if (v % multiple != 0) {
                why = (why == null ? "" : why + " and ") + "not a multiple of " + multiple;
                // floorMod rounds negative values up too: -5 with multiple 4 gives -5 + 4 - 3 =
                // -4.
                v += multiple - Math.floorMod(v, (long) multiple);
                // Rounding past max steps back one multiple. Example: max 100, multiple 8, value
                // 200 is clamped to 100, rounded to 104, then set to 96, with reason "greater than
                // 100 and not a multiple of 8".
                if (v > max) v -= multiple;
            }
            if (why == null) {
                traceProperty(name, s, v + u, src, frame);
                return (int) v;
            }
            // With reject the default replaces the corrected value: value 50, multiple 8, max 100
            // gives 56 without reject and def with it.
            int r = reject ? def : (int) v;
            tracePropertyError(name, s, r + u, src, frame, why);
            return r;
        }
    }
}
