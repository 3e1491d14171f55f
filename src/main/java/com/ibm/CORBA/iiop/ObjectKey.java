/*
 * Builds and parses object keys. The field constructor serializes magic, subcontract id, server id
 * and the two length-prefixed keys into bytes. The byte constructor parses that layout and falls
 * back to treating the whole array as an INS user key if the magic differs, a length overruns or
 * bytes are left over. Equality and hashing use only the raw bytes.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;
import java.nio.ByteBuffer;
import java.util.Arrays;

// magic, subcontract id, server id, then the user key and the persistent key, each with a
// length; all big-endian ints. Bytes without the magic are an INS key (e.g. "NameService").
public class ObjectKey {
    public static final int MAGIC = 1280131657;
    private final byte[] bytes;
    private int magic, scid = -1, serverId = -1;
    private UserKey userKey;
    private byte[] persistentKey;

    public ObjectKey(int magic, int scid, int serverId, UserKey userKey, byte[] persistentKey) {
        byte[] u = userKey == null ? new byte[0] : userKey.getBytes();
        byte[] p = persistentKey == null ? new byte[0] : persistentKey;
        // The 20 bytes are the five ints. A 3-byte user key and no persistent key give 23 bytes. A
        // null key of either kind is written with length 0.
        bytes = ByteBuffer.allocate(20 + u.length + p.length).putInt(magic).putInt(scid).putInt(serverId)
                .putInt(u.length).put(u).putInt(p.length).put(p).array();
        this.magic = magic;
        this.scid = scid;
        this.serverId = serverId;
        this.userKey = userKey;
        this.persistentKey = persistentKey;
    }

    public ObjectKey(byte[] key) {
        bytes = key;
        try {
            ByteBuffer b = ByteBuffer.wrap(key);
            if (b.getInt() == MAGIC) {
                int sc = b.getInt(), sid = b.getInt();
                byte[] u = new byte[b.getInt()];
                b.get(u);
                byte[] p = new byte[b.getInt()];
                b.get(p);
                // The layout must use up the array exactly, so any trailing byte makes it an INS
                // key.
                if (!b.hasRemaining()) {
                    magic = MAGIC;
                    scid = sc;
                    serverId = sid;
                    userKey = new UserKeyImpl(u);
                    // An empty persistent key comes back as null, so a key built with an empty
                    // array parses back with null there.
                    persistentKey = p.length == 0 ? null : p;
                    return;
                }
            }
        } catch (RuntimeException e) {
            // too short or bad lengths: an INS key
        }
        // For an INS key magic stays 0, scid and serverId stay -1, and the user key holds every
        // byte.
        userKey = new UserKeyImpl(key);
    }

    /**
     * A key built through the field constructor with any other magic also reports INS.
     */
    public boolean isINSKey() { return magic != MAGIC; }

    public byte[] getBytes() { return bytes; }

    public int getMagic() { return magic; }

    public int getSubcontractId() { return scid; }

    public int getServerId() { return serverId; }

    // for an INS key, the whole key
    public UserKey getUserKeyObject() { return userKey; }

    public byte[] getPersistentKey() { return persistentKey; }

    public boolean equals(Object o) { return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes); }

    public int hashCode() { return Arrays.hashCode(bytes); }

    public String toString() {
        return isINSKey() ? "ObjectKey[INS " + new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1) + "]"
                : "ObjectKey[scid " + scid + ", server " + serverId + ", user " + userKey + "]";
    }
}
