/*
 * Maps integer ids and object keys to server subcontracts, and installs the default ones.
 */
package com.ibm.CORBA.iiop;

public interface SubcontractRegistry {
    void registerDefaultSubcontracts();

    void registerServerSubcontract(ServerSubcontract sc, int id);

    ServerSubcontract getServerSubcontract(int id);

    ServerSubcontract getServerSubcontract(ObjectKey key);
}
