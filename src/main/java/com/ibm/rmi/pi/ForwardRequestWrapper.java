package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

// Carries a ForwardRequest raised by an interceptor through code that only passes runtime exceptions.
public class ForwardRequestWrapper extends RuntimeException {
    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        super(forward);
        this.forward = forward;
    }
}
