/*
 * Records the keys of registered objects and answers servant lookups for them through the ORB's
 * ObjectResolver, and serves as its own object manager. The servant stored in the map is not what
 * lookupServant returns; the map only decides whether a key is known.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.UserKey;

import java.util.HashMap;
import java.util.Map;

// Server subcontract 1: objects made by ORB.register(...); servants of registered keys come from the ObjectResolver.
public class ResolverServerDelegate extends ServerDelegate implements ObjectManagerInterface {
    private final Map registered = new HashMap();
    private long next = System.currentTimeMillis();

    protected void setObjectManager() {
        objectManager = this;
    }

    public Object createObjref(UserKey key, Object servant, Profile profile) {
        if (key != null) {
            synchronized (this) {
                registered.put(key, servant);
            }
        }
        return super.createObjref(key, servant, profile);
    }

    public synchronized UserKey storeServant(Object servant) {
        // A key is the base-36 text of a counter seeded from the clock; a counter of 1000 gives
        // the bytes of "rs".
        UserKey key = new UserKeyImpl(Long.toString(next++, 36).getBytes());
        registered.put(key, servant);
        return key;
    }

    public Object lookupServant(UserKey key) {
        synchronized (this) {
            if (!registered.containsKey(key)) {
                return null;
            }
        }
        // The resolver runs outside the lock, so a slow resolve does not block other lookups or
        // registrations.
        return orb.getObjectResolver().resolve(key);
    }

    public synchronized void deleteServant(UserKey key) {
        registered.remove(key);
    }

    public Object preinvoke(Object servant, String operation) {
        return servant;
    }

    public void postinvoke(Object cookie) {
    }
}
