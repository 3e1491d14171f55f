/*
 * Wraps an IdentityHashMap whose get, put, remove and toString each lock on the map itself.
 * Separately, it hands out one of a fixed set of lock objects, chosen by a key's identity hash,
 * for callers to synchronize on.
 */
package com.ibm.rmi.util;

import java.util.IdentityHashMap;

// An identity map with one lock object per key slot, so unrelated keys do not contend.
public class MPIdentityHashMap {
    private final Object[] locks;
    private final IdentityHashMap map = new IdentityHashMap();

    public MPIdentityHashMap(int lockCount) {
        locks = new Object[lockCount];
        for (int i = 0; i < lockCount; i++) {
            locks[i] = new Object();
        }
    }

    public Object getLockObject(Object key) {
        // Masking clears the sign bit so the index is never negative; lockCount must be above
        // zero.
        return locks[(System.identityHashCode(key) & 0x7fffffff) % locks.length];
    }

    public Object get(Object key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public Object put(Object key, Object value) {
        synchronized (map) {
            return map.put(key, value);
        }
    }

    public Object remove(Object key) {
        synchronized (map) {
            return map.remove(key);
        }
    }

    public String toString() {
        synchronized (map) {
            return map.toString();
        }
    }
}
