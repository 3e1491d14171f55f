package com.ibm.CORBA.iiop;

// A plug-in that registers extra subcontracts before the defaults are registered.
public interface SubcontractInit extends Plugin {
}
