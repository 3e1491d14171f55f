/*
 * Declares one query: a maximum GIOP minor version, as a byte.
 */
package com.ibm.rmi.corba;

public interface GIOPVersionProvider {
    byte getMaxGIOPMinor();
}
