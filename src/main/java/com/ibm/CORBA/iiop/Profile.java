/*
 * An IOR tagged profile. The stream constructor keeps every profile's raw body. For
 * TAG_INTERNET_IOP it also decodes the version, host, port, object key and, from 1.1 on, the
 * components, with code sets held apart. write re-emits a kept body unchanged, otherwise it
 * encodes the fields as an encapsulation. copyWithKey makes a profile with no kept body, so
 * writing it encodes the new key.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

// A tagged profile of an IOR. TAG_INTERNET_IOP profiles are decoded (host, port, GIOP version,
// object key, code sets; other components kept raw). A profile read keeps its body to write it unchanged.
public class Profile {
    public static final int TAG_INTERNET_IOP = 0, TAG_CODE_SETS = 1;
    /**
     * A profile built from fields has tag 0 (IIOP) and GIOP 1.2.
     */
    private int tag, major = 1, minor = 2, port;
    private String host;
    private ObjectKey key;
    private CodeSetComponentInfo codeSets;
    private ArrayList components = new ArrayList(); // com.ibm.rmi.ServiceContext as {tag, data}
    private byte[] data; // the body as read

    public Profile(String host, int port, ObjectKey key, CodeSetComponentInfo cs) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.codeSets = cs;
    }

    // Reads {ulong tag, octet sequence body}.
    public Profile(InputStream in) {
        tag = in.read_ulong();
        // Kept for IIOP profiles too, so a profile that was read is written back byte for byte.
        byte[] b = data = CDRReader.readOctets(in);
        if (tag != TAG_INTERNET_IOP) return;
        CDRReader r = new CDRReader(null, b, 0, b.length, false);
        r.consumeEndian();
        major = r.read_octet();
        minor = r.read_octet();
        host = r.read_string();
        // The mask turns the signed short into 0..65535, so 0xFFFF, read as -1, becomes 65535.
        port = r.read_ushort() & 0xFFFF;
        key = new ObjectKey(CDRReader.readOctets(r));
        // GIOP 1.0 profiles carry no component list.
        if (minor == 0) return;
        for (int n = r.readCount(8); n > 0; n--) {
            int t = r.read_ulong();
            if (t == TAG_CODE_SETS) {
                codeSets = new com.ibm.rmi.CodeSetComponentInfo(r);
            } else {
                components.add(new com.ibm.rmi.ServiceContext(t, CDRReader.readOctets(r)));
            }
        }
    }

    public Profile copyWithKey(ObjectKey k) {
        Profile p = new Profile(host, port, k, codeSets);
        p.major = major;
        p.minor = minor;
        // The list is shared, not copied, so addComponent on either profile shows in both.
        p.components = components;
        return p;
    }

    public void write(OutputStream out) {
        out.write_ulong(tag);
        if (data != null) {
            out.write_ulong(data.length);
            out.write_octet_array(data, 0, data.length);
            return;
        }
        CDRWriter w = new CDRWriter(null, 256);
        w.putEndian();
        w.write_octet((byte) major);
        w.write_octet((byte) minor);
        w.write_string(host);
        // The cast keeps the low 16 bits, so port 65535 goes out as 0xFFFF.
        w.write_ushort((short) port);
        byte[] k = key.getBytes();
        w.write_ulong(k.length);
        w.write_octet_array(k, 0, k.length);
        if (minor > 0) {
            // The count includes the code sets entry when one is present.
            w.write_ulong(components.size() + (codeSets == null ? 0 : 1));
            if (codeSets != null) {
                w.write_ulong(TAG_CODE_SETS);
                codeSets.write(w);
            }
            for (int i = 0; i < components.size(); i++) ((ServiceContext) components.get(i)).write(w);
        }
        CDRWriter.writeEncapsulation(out, w);
    }

    public void addComponent(int tag, byte[] data) { components.add(new com.ibm.rmi.ServiceContext(tag, data)); }

    // {tag, data} of each tagged component, code sets first
    public ArrayList getComponents() {
        ArrayList l = new ArrayList();
        if (codeSets != null) {
            CDRWriter w = new CDRWriter(null, 64);
            codeSets.write(w);
            // codeSets.write emits an octet sequence, so dropping its 4-byte length leaves the
            // component data alone.
            l.add(new com.ibm.rmi.ServiceContext(TAG_CODE_SETS, Arrays.copyOfRange(w.toByteArray(), 4, w.size())));
        }
        l.addAll(components);
        return l;
    }

    public int getTag() { return tag; }

    public String getHost() { return host; }

    public int getPort() { return port; }

    public int getGIOPMajor() { return major; }

    public int getGIOPMinor() { return minor; }

    public ObjectKey getObjectKeyObject() { return key; }

    public CodeSetComponentInfo getCodeSetComponentInfo() { return codeSets; }

    public boolean equals(Object o) {
        if (!(o instanceof Profile)) return false;
        Profile p = (Profile) o;
        // Ignores the major version and the components. Bodies are compared only for non-IIOP
        // tags, so two read IIOP profiles compare by their decoded fields.
        return tag == p.tag && port == p.port && minor == p.minor && Objects.equals(host, p.host)
                && Objects.equals(key, p.key) && (tag == TAG_INTERNET_IOP || Arrays.equals(data, p.data));
    }

    /**
     * Uses only fields that equals also compares, so equal profiles hash alike.
     */
    public int hashCode() { return Objects.hash(host, key) + port + tag; }

    public String toString() {
        return tag != TAG_INTERNET_IOP ? "Profile[tag " + tag + "]" : "Profile[" + host + ":" + port + " GIOP " + major + "." + minor + " " + key + "]";
    }
}
