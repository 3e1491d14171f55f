package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Properties that remember where each value came from and which keys were read. */
public class SourcedProperties extends Properties {
    private final HashMap sources = new HashMap();
    private final HashSet read = new HashSet();
    private String defaultSource, latestSource;

    public SourcedProperties() {}

    public SourcedProperties(Properties p, String source) {
        defaultSource = source;
        for (String k : p.stringPropertyNames()) put(k, p.getProperty(k));
    }

    /** The source given to values put from now on. */
    public void setDefaultSource(String source) { defaultSource = source; }

    @Override
    public synchronized Object put(Object key, Object value) { return put(key, value, defaultSource); }

    public synchronized Object put(Object key, Object value, String source) {
        sources.put(key, source);
        latestSource = source;
        return super.put(key, value);
    }

    /** The source of the most recently put value. */
    public synchronized String getLatestSource() { return latestSource; }

    public synchronized String getSource(String key) { return (String) sources.get(key); }

    @Override
    public synchronized String getProperty(String key) {
        read.add(key);
        return super.getProperty(key);
    }

    /** A dynamic property is read later, so it is never reported as unused. */
    public synchronized void setDynamicProperty(String key) { read.add(key); }

    public synchronized Set getUnusedProperties() {
        TreeSet s = new TreeSet();
        for (Object k : keySet()) if (!read.contains(k)) s.add(k);
        return s;
    }
}
