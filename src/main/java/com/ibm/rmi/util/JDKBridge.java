/*
 * Loads classes by name for RMI-IIOP, trying in turn the given loader, the thread's context loader
 * (or this class's loader when there is none), and then the remote codebase. getCodebase returns a
 * class's RMI codebase annotation.
 */
package com.ibm.rmi.util;

// Codebase annotation and class loading for RMI-IIOP.
public final class JDKBridge {
    public static String getCodebase(Class c) {
        return java.rmi.server.RMIClassLoader.getClassAnnotation(c);
    }

    public static Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        if (loader != null) {
            try {
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException e) {
            }
        }
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, false, ctx != null ? ctx : JDKBridge.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            if (remoteCodebase == null) {
                // With no codebase to fall back on, the context loader's failure is final.
                throw e;
            }
        }
        try {
            return java.rmi.server.RMIClassLoader.loadClass(remoteCodebase, className);
        } catch (java.net.MalformedURLException e) {
            throw new ClassNotFoundException(className, e);
        }
    }
}
