/*
 * Constructors over CDRReader: the offset defaults to 0 and the byte order to big-endian
 * (littleEndian false) unless given, and size is passed on unchanged.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.ORB;

public class CDRInputStream extends com.ibm.rmi.iiop.CDRReader {
    public CDRInputStream(ORB orb, byte[] buf, int size) { super(orb, buf, 0, size, false); }

    public CDRInputStream(ORB orb, byte[] buf, int offset, int size) { super(orb, buf, offset, size, false); }

    public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian) {
        super(orb, buf, 0, size, littleEndian);
    }

    public CDRInputStream(ORB orb, byte[] buf, int offset, int size, boolean littleEndian) {
        super(orb, buf, offset, size, littleEndian);
    }
}
