package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.TrcLogger;

/** The current trace logger; isTrcLogging follows its on/off state (see TrcLogger.setLogging). */
public final class ORBRas {
    public static volatile TrcLogger orbTrcLogger = new BufferedTrcLogger();
    public static volatile boolean isTrcLogging = true;

    private ORBRas() {}
}
