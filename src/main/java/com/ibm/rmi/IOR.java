/*
 * An IOR: a type id plus tagged profiles. It can be read from or written to a CDR stream, and
 * converted to and from the "IOR:" hex string. parse turns the hex into bytes, reads the endian
 * flag and then the body; stringify writes the flag with putEndian and then the body. Equality and
 * hashing use only the type id and profiles, not the ORB or the locally attached servant.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import java.util.Arrays;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

// type id and tagged profiles; stringified as "IOR:" + hex of the CDR encapsulation
public class IOR implements com.ibm.CORBA.iiop.IOR {
    /**
     * No profiles, so isNull() is true for it.
     */
    public static final IOR NULL = new IOR(null, "", new Profile[0]);
    private final ORB orb;
    private final String typeId;
    private final Profile[] profiles;
    /**
     * Set only for references to local servants; it is not marshalled and plays no part in equals.
     */
    private transient Object servant;

    public IOR(ORB orb, String typeId, Profile[] profiles) {
        this.orb = orb;
        // A null type id becomes "", so equals and hashCode never meet null.
        this.typeId = typeId == null ? "" : typeId;
        this.profiles = profiles;
    }

    // A reference to a servant of this ORB: the template profile with the servant's key.
    public IOR(ORB orb, String repositoryId, Profile profile, ObjectKey objectKey, Object servant) {
        // One profile, built from the template and carrying objectKey.
        this(orb, repositoryId, new Profile[] {profile.copyWithKey(objectKey)});
        this.servant = servant;
    }

    public IOR(ORB orb, InputStream in) {
        this.orb = orb;
        typeId = in.read_string();
        // In a CDRReader the profile count goes through readCount(8); other streams read it as a
        // plain ulong.
        int n = in instanceof CDRReader ? ((CDRReader) in).readCount(8) : in.read_ulong();
        profiles = new Profile[n];
        for (int i = 0; i < n; i++) profiles[i] = new Profile(in);
    }

    public static IOR parse(ORB orb, String s) {
        // The "IOR:" prefix has four characters, so an even total length means an even number of
        // hex digits. For example, "IOR:0A1" is rejected.
        if (s == null || !s.startsWith("IOR:") || s.length() % 2 != 0) throw bad(s);
        byte[] b = new byte[(s.length() - 4) / 2];
        for (int i = 0; i < b.length; i++) {
            // Each byte is a high digit then a low one, in either letter case. For example, "0A"
            // gives 0 << 4 | 10 = 10.
            int h = Character.digit(s.charAt(4 + 2 * i), 16), l = Character.digit(s.charAt(5 + 2 * i), 16);
            if (h < 0 || l < 0) throw bad(s);
            b[i] = (byte) (h << 4 | l);
        }
        try {
            CDRReader r = new CDRReader(orb, b, 0, b.length, false);
            // Reads the byte order flag that stringify wrote with putEndian.
            r.consumeEndian();
            return new IOR(orb, r);
        } catch (SystemException e) {
            // Any CORBA failure while decoding the body is reported as the same BAD_PARAM, quoting
            // the string.
            throw bad(s);
        }
    }

    private static BAD_PARAM bad(String s) {
        return new BAD_PARAM("Bad stringified IOR: " + s, 1229124359, CompletionStatus.COMPLETED_NO);
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(profiles.length);
        for (int i = 0; i < profiles.length; i++) profiles[i].write(out);
    }

    public String stringify() { return stringify(orb); }

    public String stringify(ORB o) {
        CDRWriter w = new CDRWriter(o);
        w.putEndian();
        write(w);
        // The bytes are taken before the buffer is released.
        String s = "IOR:" + UserKeyImpl.hex(w.toByteArray());
        w.releaseBuffer();
        return s;
    }

    public Profile getProfile() {
        for (int i = 0; i < profiles.length; i++) {
            // Answers the first IIOP profile, or null if there is none.
            if (profiles[i].getTag() == Profile.TAG_INTERNET_IOP) return profiles[i];
        }
        return null;
    }

    public Profile getProfile(int index) { return profiles[index]; }

    public int getProfileCount() { return profiles.length; }

    public String getTypeId() { return typeId; }

    public boolean isNull() { return profiles.length == 0; }

    public Object getServant() { return servant; }

    public ORB getORB() { return orb; }

    public boolean equals(Object o) {
        // Profiles are compared element by element with their own equals.
        return o instanceof IOR && typeId.equals(((IOR) o).typeId) && Arrays.equals(profiles, ((IOR) o).profiles);
    }

    /**
     * Built from the same two fields as equals, so equal IORs hash alike.
     */
    public int hashCode() { return typeId.hashCode() ^ Arrays.hashCode(profiles); }

    public String toString() { return "IOR[" + typeId + " " + Arrays.toString(profiles) + "]"; }
}
