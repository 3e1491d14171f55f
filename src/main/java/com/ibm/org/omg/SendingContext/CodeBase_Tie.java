package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

// The skeleton of the SendingContext CodeBase servant.
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
    private static final String[] ids = {"IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"};
    private final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    public String[] _ids() {
        return (String[]) ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        throw new org.omg.CORBA.BAD_OPERATION(method);
    }
}
