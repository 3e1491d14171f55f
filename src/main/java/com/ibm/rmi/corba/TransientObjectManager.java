/*
 * Hands out a fresh eight-byte key for each stored servant and maps keys back to servants.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import java.util.HashMap;
import java.util.Map;

// Servants exported with connect(), under keys that are only valid while this ORB runs.
public class TransientObjectManager implements ObjectManagerInterface {
    private final Map servants = new HashMap();
    /**
     * Seeded from the clock, with the low 16 bits left free for counting.
     */
    private long nextKey = System.currentTimeMillis() << 16;

    public synchronized UserKey storeServant(Object servant) {
        long k = nextKey++;
        byte[] b = new byte[8];
        // Writes the counter big-endian: 0x0102030405060708 becomes the bytes 01 02 03 04 05 06 07
        // 08, filled from the last byte with unsigned shifts.
        for (int i = 7; i >= 0; i--, k >>>= 8) {
            b[i] = (byte) k;
        }
        UserKey key = new UserKeyImpl(b);
        servants.put(key, servant);
        return key;
    }

    public synchronized Object lookupServant(UserKey key) {
        return servants.get(key);
    }

    public synchronized void deleteServant(UserKey key) {
        servants.remove(key);
    }

    public Object preinvoke(Object servant, String operation) {
        return servant;
    }

    public void postinvoke(Object cookie) {
    }
}
