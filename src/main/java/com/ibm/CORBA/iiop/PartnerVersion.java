package com.ibm.CORBA.iiop;

// The ORB version a partner announced (0,0 when unknown).
public interface PartnerVersion {
  short getPartnerMajor();

  short getPartnerMinor();

  short getPartnerExtended();
}
