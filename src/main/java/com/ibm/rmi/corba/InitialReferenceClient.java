/*
 * Keeps the ORB's table of initial references and resolves or lists names from it and from outside
 * sources. Arguments and properties fill a name-to-URL table and a default URL prefix. A lookup
 * tries the local table, then those URLs, then either the bootstrap server for a SINO client or
 * the properties file at the services URL. The *_remote methods go straight to a bootstrap server
 * whose address the arguments may override. The inner Bootstrap object is the server side of the
 * get/list exchange that ask performs, and it answers from the non-LocalObject entries of the same
 * local table, which INSRegistry also reads through served.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

// Resolves initial references: local ones, then -ORBInitRef/-ORBDefaultInitRef, then the bootstrap server.
public class InitialReferenceClient {
    private static final String CLASS = InitialReferenceClient.class.getName();
    private final ORB orb;
    /**
     * Registration order is kept, so listings and served report names in that order.
     */
    private final Map local = new LinkedHashMap();
    /**
     * Holds name-to-URL pairs from -ORBInitRef or the ORBInitRef property; a repeated name keeps
     * the last URL.
     */
    private final Map initRefs = new HashMap();
    private String defaultInitRef;
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    public URL getServicesURL() {
        return servicesURL;
    }

    public void setServicesURL(URL url) {
        servicesURL = url;
    }

    public void setDefaultRefs(String[] args) {
        // The i + 1 < args.length test ignores a flag in the last slot that has no value; ++i
        // consumes the value so it is not read as a flag.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i])) {
                addInitRef(args[++i]);
            } else if ("-ORBDefaultInitRef".equals(args[i])) {
                defaultInitRef = args[++i];
            }
        }
    }

    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null) {
            return;
        }
        // The property carries a single name=URL pair, whereas the command line may repeat the
        // flag.
        String v = props.getProperty("org.omg.CORBA.ORBInitRef");
        if (v != null) {
            addInitRef(v);
        }
        v = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
        if (v != null) {
            defaultInitRef = v;
        }
    }

    private void addInitRef(String nameEqualsUrl) {
        int eq = nameEqualsUrl.indexOf('=');
        // Rejects text with no '=' or with an empty name; NameService=corbaloc::h:2809/NameService
        // maps NameService to corbaloc::h:2809/NameService.
        if (eq <= 0) {
            throw new BAD_PARAM("Bad -ORBInitRef " + nameEqualsUrl, 1229124145, CompletionStatus.COMPLETED_NO);
        }
        initRefs.put(nameEqualsUrl.substring(0, eq), nameEqualsUrl.substring(eq + 1));
    }

    public synchronized void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        // A name can be registered only once; a local reference is never replaced.
        if (name == null || name.length() == 0 || local.containsKey(name)) {
            throw new InvalidName(name);
        }
        if (obj == null) {
            throw new BAD_PARAM("Null initial reference " + name, 1330446360, CompletionStatus.COMPLETED_NO);
        }
        local.put(name, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        // This is done before the local lookup so that POACurrent can be found there.
        if (name.equals("POACurrent")) {
            orb.resolve_initial_references("RootPOA"); // the POA and its current are made on first use
        }
        // The lock covers only the local table; the URL and bootstrap lookups below run without
        // it.
        synchronized (this) {
            Object obj = local.get(name);
            if (obj != null) {
                return (org.omg.CORBA.Object) obj;
            }
        }
        String url = (String) initRefs.get(name);
        // With defaultInitRef corbaloc::h:2809 and the name NameService, the URL is
        // corbaloc::h:2809/NameService; an explicit -ORBInitRef entry takes precedence over it.
        if (url == null && defaultInitRef != null) {
            url = defaultInitRef + "/" + name;
        }
        if (url != null) {
            return orb.string_to_object(url);
        }
        // This is the last resort; a null from either source, including any failure they swallow,
        // becomes InvalidName.
        Object obj = orb.isSINOClient() ? ask(orb.getBootstrapHost(), orb.getBootstrapPort(), name) : fromURL(name);
        if (obj == null) {
            throw new InvalidName(name);
        }
        return (org.omg.CORBA.Object) obj;
    }

    // The InitialReferencesURL file: name=IOR lines; name null gives the names.
    private Object fromURL(String name) {
        if (servicesURL == null) {
            return null;
        }
        Properties p = new Properties();
        // The stream is closed by try-with-resources; a read failure is logged and treated as no
        // entry.
        try (java.io.InputStream in = servicesURL.openStream()) {
            p.load(in);
        } catch (java.io.IOException e) {
            Trc.ffdc(e, CLASS, "fromURL:120");
            return null;
        }
        if (name == null) {
            // Listing mode returns every key of the file as a String[].
            return p.stringPropertyNames().toArray(new String[0]);
        }
        String ior = p.getProperty(name);
        return ior == null ? null : orb.string_to_object(ior);
    }

    // Asks the bootstrap server at host:port: "get" a reference (name), or "list" the names (name null).
    private Object ask(String host, int port, String name) {
        // An unreachable server yields null without any request being sent.
        if (!Corbaloc.reachable(host, port)) {
            return null;
        }
        // A host containing ':' is an IPv6 literal and gets brackets: host ::1 with port 2809
        // gives corbaloc:iiop:1.2@[::1]:2809/INIT.
        ObjectImpl o = (ObjectImpl) orb.string_to_object("corbaloc:iiop:1.2@" + (host.indexOf(':') < 0 ? host : "[" + host + "]") + ":" + port + "/INIT");
        // A RemarshalException falls through to the next pass and resends the request; application
        // and system exceptions are logged and give null.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = o._request(name == null ? "list" : "get", true);
                if (name != null) {
                    out.write_string(name);
                }
                in = o._invoke(out);
                return name == null ? (Object) StringSeqHelper.read(in) : in.read_Object();
            } catch (RemarshalException e) {
            } catch (ApplicationException | SystemException e) {
                Trc.info(e, CLASS, "ask:150");
                return null;
            } finally {
                // Runs on every pass, including retries; in is still null when _invoke threw.
                o._releaseReply(in);
            }
        }
    }

    // Arguments "-ORBInitialHost h -ORBInitialPort p" override the ORB's bootstrap address.
    private Object remote(String[] args, String name) {
        String host = orb.getBootstrapHost();
        int port = orb.getBootstrapPort();
        // Scans the arguments the same way as setDefaultRefs; a later flag overrides an earlier
        // one, and values left unset keep the ORB's bootstrap address.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitialHost".equals(args[i])) {
                host = args[++i];
            } else if ("-ORBInitialPort".equals(args[i])) {
                try {
                    port = Integer.parseInt(args[++i]);
                } catch (NumberFormatException e) {
                    throw new BAD_PARAM("Bad -ORBInitialPort " + args[i], 1229124145, CompletionStatus.COMPLETED_NO);
                }
            }
        }
        return ask(host, port, name);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] args) throws InvalidName {
        Object obj = remote(args, name);
        if (obj == null) {
            throw new InvalidName(name);
        }
        return (org.omg.CORBA.Object) obj;
    }

    public String[] list_initial_services() {
        // Names come from the local table, then RootPOA and POACurrent, then the remote or file
        // listing; the set drops duplicates and keeps first-seen order.
        LinkedHashSet names;
        synchronized (this) {
            names = new LinkedHashSet(local.keySet());
        }
        names.add("RootPOA");
        names.add("POACurrent");
        Object more = orb.isSINOClient() ? ask(orb.getBootstrapHost(), orb.getBootstrapPort(), null) : fromURL(null);
        if (more != null) {
            names.addAll(Arrays.asList((String[]) more));
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public String[] list_initial_services_remote(String[] args) {
        Object names = remote(args, null);
        // A failed or unreachable lookup gives an empty array rather than an exception.
        return names == null ? new String[0] : (String[]) names;
    }

    // The local references other ORBs may have (LocalObjects stay here): nil when unknown, all names when name is null.
    synchronized Object served(String name) {
        if (name != null) {
            Object obj = local.get(name);
            // A LocalObject entry gives null, the same answer as a missing name.
            return obj instanceof org.omg.CORBA.LocalObject ? null : obj;
        }
        ArrayList names = new ArrayList();
        // The listing skips LocalObject entries, so callers are never given names that a lookup
        // would answer with null.
        for (Iterator i = local.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (!(e.getValue() instanceof org.omg.CORBA.LocalObject)) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    // The bootstrap server's object, published under the INS key INIT.
    public class Bootstrap extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] {"IDL:INIT:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Only get and list are accepted; get reads one string argument and list reads none.
            boolean get = op.equals("get");
            if (!get && !op.equals("list")) {
                throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
            }
            Object obj = served(get ? in.read_string() : null);
            OutputStream out = rh.createReply();
            // get writes the looked-up reference and list writes a string sequence, matching what
            // ask reads back with read_Object and StringSeqHelper.read.
            if (get) {
                out.write_Object((org.omg.CORBA.Object) obj);
            } else {
                StringSeqHelper.write(out, (String[]) obj);
            }
            return out;
        }
    }
}
