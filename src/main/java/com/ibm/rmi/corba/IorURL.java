package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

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
            return (String[]) ids.clone();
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
        ClientDelegate d = new ClientDelegate();
        d.setOrb((com.ibm.CORBA.iiop.ORB) orb, (com.ibm.rmi.IOR) ior, null, null);
        obj._set_delegate(d);
        return obj;
    }
}
