package com.ibm.rmi.corba;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

// Resolves initial references: local ones, then -ORBInitRef/-ORBDefaultInitRef, then the bootstrap server.
public class InitialReferenceClient {
    private final ORB orb;
    private final Map local = new LinkedHashMap();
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
        if (eq <= 0) {
            throw new BAD_PARAM("Bad -ORBInitRef " + nameEqualsUrl, 1229124145, CompletionStatus.COMPLETED_NO);
        }
        initRefs.put(nameEqualsUrl.substring(0, eq), nameEqualsUrl.substring(eq + 1));
    }

    public synchronized void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (name == null || name.length() == 0 || local.containsKey(name)) {
            throw new InvalidName(name);
        }
        if (obj == null) {
            throw new BAD_PARAM("Null initial reference " + name, 1330446360, CompletionStatus.COMPLETED_NO);
        }
        local.put(name, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        synchronized (this) {
            Object obj = local.get(name);
            if (obj != null) {
                return (org.omg.CORBA.Object) obj;
            }
        }
        String url = (String) initRefs.get(name);
        if (url == null && defaultInitRef != null) {
            url = defaultInitRef + "/" + name;
        }
        if (url != null) {
            return orb.string_to_object(url);
        }
        throw new InvalidName(name);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] args) throws InvalidName {
        throw new InvalidName(name);
    }

    public synchronized String[] list_initial_services() {
        return (String[]) local.keySet().toArray(new String[local.size()]);
    }

    public String[] list_initial_services_remote(String[] args) {
        return new String[0];
    }
}
