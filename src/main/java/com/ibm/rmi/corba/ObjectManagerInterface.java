package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

// Keeps the servants of a server subcontract by user key.
public interface ObjectManagerInterface {
    UserKey storeServant(Object servant);

    Object lookupServant(UserKey key);

    void deleteServant(UserKey key);

    Object preinvoke(Object servant, String operation);

    void postinvoke(Object cookie);
}
