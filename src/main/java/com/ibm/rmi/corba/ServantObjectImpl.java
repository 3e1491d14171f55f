/*
 * Wraps a servant for local calls and replaces an RMI-IIOP Tie by its target.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

public class ServantObjectImpl extends ServantObject {
    public ServantObjectImpl(Object servant) {
        this.servant = servant instanceof javax.rmi.CORBA.Tie ? ((javax.rmi.CORBA.Tie) servant).getTarget() : servant;
    }
}
