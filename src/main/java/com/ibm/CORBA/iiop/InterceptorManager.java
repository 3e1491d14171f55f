/*
 * Two queries: whether client or server interceptors exist.
 */
package com.ibm.CORBA.iiop;

public interface InterceptorManager {
    boolean haveClientInterceptors();

    boolean haveServerInterceptors();
}
