/*
 * Answers codebase queries about value classes by loading each class from its repository id; an id
 * that cannot be loaded raises BAD_PARAM. meta describes a class for the partner version, which
 * setPartnerVersion records beforehand.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import java.util.ArrayList;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

// The SendingContext CodeBase servant: codebases, descriptions and bases of this ORB's value classes.
public class FVDCodeBaseImpl {
    /**
     * Both stay 0 until setPartnerVersion is called.
     */
    private short major, minor;

    public void setPartnerVersion(short major, short minor, short extended) {
        this.major = major;
        this.minor = minor;
    }

    private static Class load(String id) {
        try {
            return JDKBridge.loadClass(RepositoryId.getClassName(id), null, null);
        } catch (Exception e) {
            throw new BAD_PARAM("Unknown class for " + id, 1229125646, CompletionStatus.COMPLETED_NO);
        }
    }

    public String implementation(String id) {
        String cb = JDKBridge.getCodebase(load(id));
        // A class with no codebase gives the empty string rather than null.
        return cb == null ? "" : cb;
    }

    public String[] implementations(String[] ids) {
        String[] r = new String[ids.length];
        // Results follow the order of ids, and one unknown id fails the whole batch.
        for (int i = 0; i < r.length; i++) r[i] = implementation(ids[i]);
        return r;
    }

    // described as the partner's version describes it
    public FullValueDescription meta(String id) {
        return ValueUtility.translate(ObjectStreamClass.lookup(load(id), major, minor));
    }

    public FullValueDescription[] metas(String[] ids) {
        FullValueDescription[] r = new FullValueDescription[ids.length];
        for (int i = 0; i < r.length; i++) r[i] = meta(ids[i]);
        return r;
    }

    // the superclasses' ids, nearest first, up to java.lang.Object
    public String[] bases(String id) {
        ArrayList r = new ArrayList();
        // For C extends B extends A, bases(C) gives the ids of B and then A; C itself and Object
        // are left out.
        for (Class c = load(id).getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) r.add(RepositoryId.createForAnyType(c));
        return (String[]) r.toArray(new String[r.size()]);
    }
}
