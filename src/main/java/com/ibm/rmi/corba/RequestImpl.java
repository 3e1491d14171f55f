package com.ibm.rmi.corba;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.NO_IMPLEMENT;

// A DII request.
public class RequestImpl extends org.omg.CORBA.Request {
    public RequestImpl(org.omg.CORBA.ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList args,
            NamedValue result, ExceptionList exceptions, ContextList contexts) {
    }

    void completeRequest() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object target() {
        throw new NO_IMPLEMENT();
    }

    public String operation() {
        throw new NO_IMPLEMENT();
    }

    public NVList arguments() {
        throw new NO_IMPLEMENT();
    }

    public NamedValue result() {
        throw new NO_IMPLEMENT();
    }

    public Environment env() {
        throw new NO_IMPLEMENT();
    }

    public ExceptionList exceptions() {
        throw new NO_IMPLEMENT();
    }

    public ContextList contexts() {
        throw new NO_IMPLEMENT();
    }

    public Context ctx() {
        throw new NO_IMPLEMENT();
    }

    public void ctx(Context c) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_in_arg() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_in_arg(String name) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_inout_arg() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_inout_arg(String name) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_out_arg() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_out_arg(String name) {
        throw new NO_IMPLEMENT();
    }

    public void set_return_type(org.omg.CORBA.TypeCode tc) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any return_value() {
        throw new NO_IMPLEMENT();
    }

    public void invoke() {
        throw new NO_IMPLEMENT();
    }

    public void send_oneway() {
        throw new NO_IMPLEMENT();
    }

    public void send_deferred() {
        throw new NO_IMPLEMENT();
    }

    public boolean poll_response() {
        throw new NO_IMPLEMENT();
    }

    public void get_response() {
        throw new NO_IMPLEMENT();
    }
}
