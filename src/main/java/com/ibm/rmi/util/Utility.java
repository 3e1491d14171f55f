package com.ibm.rmi.util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

public final class Utility {
    private static final String OMG_PREFIX = "IDL:omg.org/CORBA/";

    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        throw new NO_IMPLEMENT();
    }

    public static ValueFactory getFactory(Class clz, String codebase, ORB orb, String repositoryId) {
        throw new NO_IMPLEMENT();
    }

    private static Class systemExceptionClass(String repositoryId) {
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
        out.write_string(OMG_PREFIX + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus completed = CompletionStatus.from_int(in.read_ulong());
        Class c = systemExceptionClass(id);
        try {
            return (SystemException) c.getConstructor(new Class[] {String.class, int.class, CompletionStatus.class})
                .newInstance(new Object[] {"Server-side exception: " + id, Integer.valueOf(minor), completed});
        } catch (Exception e) {
            return new UNKNOWN(id, minor, completed);
        }
    }

    public static void purgeStubForTie(Object tie) {
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new NO_IMPLEMENT();
    }
}
