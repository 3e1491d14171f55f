/*
 * A boolean flag, false until set() and false again after reset().
 */
package com.ibm.rmi.corba;

public class SynchVariable {
    private boolean value = false;

    public void set() {
        value = true;
    }

    public void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
