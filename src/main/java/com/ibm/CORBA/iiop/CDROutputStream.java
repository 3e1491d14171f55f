/*
 * Abstract pass-through to CDRWriter, built with or without a size.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.ORB;

public abstract class CDROutputStream extends com.ibm.rmi.iiop.CDRWriter {
    protected CDROutputStream(ORB orb) { super(orb); }

    protected CDROutputStream(ORB orb, int size) { super(orb, size); }
}
