/*
 * Turns an IOR into an object reference that can be used with an ORB. It holds either the IOR
 * string, which is parsed on the first resolve and then cached, or an IOR that was already parsed.
 * resolve returns null for a null IOR. Otherwise it wraps the IOR's type id in an ObjectRef and
 * gives it a delegate. That is the servant's own delegate when the profile belongs to this ORB's
 * transport and the key's server subcontract can supply a servant, and a new ClientDelegate bound
 * to the ORB and IOR in every other case.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;

import org.omg.CORBA.portable.ObjectImpl;

// An IOR: string, or an IOR, as an object URL.
public class IorURL implements ObjectURL {
    private final String str;
    private IOR ior;

    // A reference whose type is known only by the IOR's type id.
    static final class ObjectRef extends ObjectImpl {
        private final String[] ids;

        ObjectRef(String typeId) {
            ids = new String[] {typeId};
        }

        public String[] _ids() {
            // Returns a copy, so callers cannot change the stored type id.
            return ids.clone();
        }
    }

    public IorURL(String str) {
        this.str = str;
    }

    public IorURL(IOR ior, ORB orb) {
        this.str = null;
        this.ior = ior;
    }

    public boolean isIOR() {
        // Both construction paths describe an IOR, so the answer is fixed.
        return true;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        if (ior == null) {
            ior = com.ibm.rmi.IOR.parse(orb, str);
        }
        if (ior.isNull()) {
            return null;
        }
        ObjectImpl obj = new ObjectRef(ior.getTypeId());
        Object servant = localServant(orb);
        if (servant != null) {
            obj._set_delegate(((ObjectImpl) servant)._get_delegate());
            return obj;
        }
        ClientDelegate d = new ClientDelegate();
        d.setOrb((com.ibm.CORBA.iiop.ORB) orb, (com.ibm.rmi.IOR) ior, null, null);
        obj._set_delegate(d);
        return obj;
    }

    // The servant of a key at this ORB's own open listener, or null.
    private Object localServant(ORB orb) {
        Profile p = ((com.ibm.rmi.IOR) ior).getProfile();
        if (p == null || !orb.getTransport().isOwn(p)) {
            return null;
        }
        ObjectKey key = p.getObjectKeyObject();
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(key);
        return sc instanceof ServerDelegate && ((ServerDelegate) sc).isServantSupported() ? sc.getServant(key) : null;
    }
}
