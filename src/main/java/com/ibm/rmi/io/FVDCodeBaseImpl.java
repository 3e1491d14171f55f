package com.ibm.rmi.io;

// The SendingContext CodeBase servant.
public class FVDCodeBaseImpl {
    private short major, minor, extended;

    public void setPartnerVersion(short major, short minor, short extended) {
        this.major = major;
        this.minor = minor;
        this.extended = extended;
    }
}
