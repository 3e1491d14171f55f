/*
 * Wraps a byte array as a key whose equals and hashCode follow the array's contents, so any
 * UserKey with equal bytes matches, and toString shows lowercase hex.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;
import java.util.Arrays;

public class UserKeyImpl implements UserKey {
    private final byte[] key;

    public UserKeyImpl(byte[] key) { this.key = key; }

    public byte[] getBytes() { return key; }

    public boolean equals(Object o) { return o instanceof UserKey && Arrays.equals(key, ((UserKey) o).getBytes()); }

    public int hashCode() { return Arrays.hashCode(key); }

    public String toString() { return hex(key); }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The & 15 after the shift drops the sign bits, so a byte of -1 yields "ff".
            s.append(Character.forDigit(b[i] >> 4 & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return s.toString();
    }
}
