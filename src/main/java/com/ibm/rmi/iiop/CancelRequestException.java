package com.ibm.rmi.iiop;

// Raised when the client cancelled the request being served: no reply is sent.
public class CancelRequestException extends RuntimeException {
    public CancelRequestException(int requestId) {
        super("Request " + requestId + " cancelled");
    }
}
