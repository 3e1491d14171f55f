/*
 * Hands out a fresh, non-logging TrcLogger for each request and ignores the organization, product,
 * component and name arguments.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;

/** Both loggers start off; com.ibm.CORBA.Debug turns them on. */
public class DefaultORBRasManager implements ORBRasManager {
    public TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name) { return new TrcLogger(false); }

    public TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) { return new TrcLogger(false); }
}
