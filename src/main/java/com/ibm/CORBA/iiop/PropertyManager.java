/*
 * Plug-in to get, set (with a boolean result) and override properties by key.
 */
package com.ibm.CORBA.iiop;

public interface PropertyManager extends Plugin {
    String getProperty(String key);

    boolean setProperty(String key, String value);

    void override(String key, PropertyManager newOwner);
}
