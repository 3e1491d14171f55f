package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.ServerRequestReader;

// Operations every servant answers: _is_a, _non_existent, _interface.
public abstract class SpecialMethod {
    public static boolean isSpecialMethod(String operation) {
        return false;
    }

    public static SpecialMethod getSpecialMethod(String operation) {
        return null;
    }

    public abstract Object invoke(Object servant, ServerRequestReader request);
}
