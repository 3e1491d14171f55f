/*
 * Parses a corbaloc URL into either an initial-reference name or one IIOP profile per address,
 * each built by encoding version, host, port and object key into profile bytes. resolve looks a
 * name up in the ORB; otherwise, with several addresses, it probes each with a short TCP connect
 * and turns the first reachable profile into an IOR. Parse errors surface as BAD_PARAM.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

// corbaloc:iiop:[version@]host[:port]/key (several addresses, first reachable wins) and corbaloc:rir:/name.
public class Corbaloc implements ObjectURL {
    protected final String url;
    private final ArrayList profiles = new ArrayList();
    private String rir;

    public Corbaloc(String url) {
        // Drops the first nine characters, the scheme and its colon, and passes no default key.
        this(url, url.substring(9), null);
    }

    // loc: the addresses and key after the scheme; defKey: the key when there is no '/'.
    protected Corbaloc(String url, String loc, String defKey) {
        this.url = url;
        int s = loc.indexOf('/');
        // Without a default key, as for a plain corbaloc, a '/' before the key is required;
        // corbaname supplies one.
        if (s < 0 && defKey == null) {
            throw bad("No key in ", 1330446345);
        }
        try {
            byte[] key = s < 0 ? defKey.getBytes() : unescape(loc.substring(s + 1));
            // The -1 limit keeps empty entries, so a doubled or trailing comma yields an empty
            // address that fails the checks below.
            String[] addrs = (s < 0 ? loc : loc.substring(0, s)).split(",", -1);
            for (int i = 0; i < addrs.length; i++) {
                String a = addrs[i];
                // rir: counts only as the sole address; an empty key names NameService, and key
                // bytes map one to one onto chars.
                if (a.equalsIgnoreCase("rir:") && addrs.length == 1) {
                    rir = key.length == 0 ? "NameService" : new String(key, "ISO-8859-1");
                } else if (a.startsWith(":") || a.regionMatches(true, 0, "iiop:", 0, 5)) {
                    // Both ":host" and "iiop:host" reduce to the text after the first colon.
                    profiles.add(profile(a.substring(a.indexOf(':') + 1), key));
                } else {
                    throw bad("Bad address in ", 1330446343);
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException | IOException e) {
            // Catches bad numbers, a % escape cut short, a version without a dot before '@', and
            // the checked encoding exception of new String.
            throw bad("Bad address in ", 1330446344);
        }
    }

    private BAD_PARAM bad(String msg, int minor) {
        return new BAD_PARAM(msg + url, minor, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Turns %XX into the byte with that hex value and every other char into its low byte; e.g.
     * "a%2Fb" gives 'a', 0x2F, 'b'.
     */
    static byte[] unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(c);
            }
        }
        return b.toByteArray();
    }

    // [major.minor@]host[:port]; GIOP 1.0 and port 2809 by default.
    private Profile profile(String a, byte[] key) {
        int major = 1, minor = 0, at = a.indexOf('@'), port = ORB.defaultInitialServicesPort;
        if (at >= 0) {
            int dot = a.indexOf('.');
            major = Integer.parseInt(a.substring(0, dot));
            minor = Integer.parseInt(a.substring(dot + 1, at));
            a = a.substring(at + 1);
        }
        // For a bracketed IPv6 host the port colon is searched after ']'. Example
        // "1.2@[::1]:2810": version 1.2, c is 4, colon at 5, host "::1", port 2810.
        int c = a.startsWith("[") ? a.indexOf(']') + 1 : 0;
        c = a.indexOf(':', c);
        String host = c < 0 ? a : a.substring(0, c);
        if (c >= 0) {
            port = Integer.parseInt(a.substring(c + 1));
        }
        if (host.startsWith("[")) {
            host = host.substring(1, host.length() - 1);
        }
        // Only GIOP 1.0 to 1.2 and ports 0 to 65535 pass.
        if (host.length() == 0 || port < 0 || port > 65535 || major != 1 || minor < 0 || minor > 2) {
            throw bad("Bad address in ", 1330446344);
        }
        // body holds the profile data; w holds the profile tag followed by body as an
        // encapsulation, the form Profile reads back.
        CDRWriter body = new CDRWriter(null, 64), w = new CDRWriter(null, 64);
        body.putEndian();
        body.write_octet((byte) major);
        body.write_octet((byte) minor);
        body.write_string(host);
        body.write_ushort((short) port);
        body.write_ulong(key.length);
        body.write_octet_array(key, 0, key.length);
        // Versions after 1.0 carry a component list, written here as empty.
        if (minor > 0) {
            body.write_ulong(0);
        }
        w.write_ulong(Profile.TAG_INTERNET_IOP);
        CDRWriter.writeEncapsulation(w, body);
        byte[] b = w.toByteArray();
        return new Profile(new CDRReader(null, b, 0, b.length, false));
    }

    /**
     * One-second connect timeout; any IOException counts as unreachable, and the socket is closed
     * either way.
     */
    static boolean reachable(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        // Initial references go straight to the ORB; an unknown name becomes BAD_PARAM.
        if (rir != null) {
            try {
                return orb.resolve_initial_references(rir);
            } catch (InvalidName e) {
                throw bad("Unknown initial reference in ", 1330446346);
            }
        }
        // With rir null the constructor has added at least one profile. A single address is used
        // without probing; if no address answers, the first is kept.
        Profile p = (Profile) profiles.get(0);
        for (int i = 0; profiles.size() > 1 && i < profiles.size(); i++) {
            Profile q = (Profile) profiles.get(i);
            if (reachable(q.getHost(), q.getPort())) {
                p = q;
                break;
            }
        }
        // The IOR has an empty type id and only the chosen profile.
        return new IorURL(new com.ibm.rmi.IOR(orb, "", new Profile[] {p}), orb).resolve(orb);
    }
}
