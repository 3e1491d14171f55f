/*
 * Hands every caller the same single ValueHandlerImpl, created once when the class loads.
 */
package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

public final class ValueHandlerPool {
    private static final ValueHandler HANDLER = new ValueHandlerImpl();

    public static ValueHandler createValueHandler() {
        return HANDLER;
    }
}
