package com.ibm.CORBA.iiop;

import com.ibm.rmi.ras.TrcLogger;

/** Named by com.ibm.CORBA.RasManager; makes the ORB's message and trace loggers. */
public interface ORBRasManager {
    TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name);

    TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
