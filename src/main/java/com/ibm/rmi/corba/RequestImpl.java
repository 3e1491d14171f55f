/*
 * Runs a Dynamic Invocation Interface call through the target's delegate. call() writes the in and
 * inout values, invokes, then reads the result and the out and inout values, and starts over on
 * RemarshalException. invoke and send_oneway run the call on the caller's thread. send_deferred
 * hands the request to an AsynchInvoke on a new thread, and poll_response and get_response watch
 * the done flag that completeRequest sets under the request's lock.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

// A DII request; exceptions of the call go into its Environment.
public class RequestImpl extends org.omg.CORBA.Request {
    private final org.omg.CORBA.ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    private Context ctx;
    private boolean deferred, done;

    public RequestImpl(org.omg.CORBA.ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList args,
            NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Missing lists and a missing result are replaced by empty ones, so call() and the
        // accessors never see null; the default result has an empty name and a fresh Any.
        this.args = args == null ? new NVListImpl(orb, 0) : args;
        this.result = result == null ? new NamedValueImpl(orb, "", null, 0) : result;
        this.exceptions = exceptions == null ? new ExceptionListImpl() : exceptions;
        this.contexts = contexts == null ? new ContextListImpl(orb) : contexts;
    }

    // marks the request as sent deferred, before its thread starts
    synchronized void defer() {
        deferred = true;
        done = false;
    }

    void completeRequest() {
        // The call runs outside the lock, so poll_response can answer while it is in progress;
        // only the flag change and the wake-up are synchronised.
        call(true);
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }

    private void call(boolean response) {
        // Drops any exception left by an earlier call on this request.
        env.clear();
        Delegate d = ((ObjectImpl) target)._get_delegate();
        try {
            // Each pass builds a fresh request; a RemarshalException from request or invoke goes
            // on to the next pass once the finally block has released the reply.
            while (true) {
                InputStream in = null;
                try {
                    OutputStream out = d.request(target, operation, response);
                    // Passing over ARG_OUT items sends only the in and inout values.
                    NVListImpl.marshal(args, ARG_OUT.value, null, out);
                    in = d.invoke(target, out);
                    // With no reply stream there is nothing to read, and the result and argument
                    // values are left as they were.
                    if (in != null) {
                        Any r = result.value();
                        r.read_value(in, r.type());
                        // The result comes first in the reply, then the out and inout values,
                        // found by passing over ARG_IN items.
                        NVListImpl.marshal(args, ARG_IN.value, in, null);
                    }
                    return;
                } catch (RemarshalException e) {
                } finally {
                    // Runs on every pass, with in still null when request or invoke threw.
                    d.releaseReply(target, in);
                }
            }
        } catch (ApplicationException e) {
            // Exceptions are stored in env instead of being thrown, so invoke returns normally and
            // the caller checks env().
            env.exception(userException(e));
        } catch (SystemException e) {
            env.exception(e);
        }
    }

    // the user exception if the exception list names it, else UNKNOWN
    private Exception userException(ApplicationException e) {
        try {
            // Example: a reply id equal to the id of the second TypeCode in the list is decoded
            // with that TypeCode into an Any and wrapped in UnknownUserException.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(e.getId())) {
                    Any a = orb.create_any();
                    a.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(a);
                }
            }
        } catch (Exception x) {
            // A failure while reading the list or the exception body, such as Bounds or a
            // marshalling error, becomes the request's exception itself.
            return x;
        }
        return new UNKNOWN("Unexpected user exception " + e.getId(), 1229128194, CompletionStatus.COMPLETED_MAYBE);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return args;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    public Any add_in_arg() {
        return args.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return args.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return args.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return args.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return args.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return args.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        call(true);
    }

    public void send_oneway() {
        call(false);
    }

    public void send_deferred() {
        new Thread(new AsynchInvoke((ORB) orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        // Both poll_response and get_response throw BAD_INV_ORDER unless defer() has marked this
        // request.
        checkDeferred();
        return done;
    }

    public synchronized void get_response() {
        checkDeferred();
        // Checks done again after every wake-up, since wait can return before completeRequest has
        // run.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private void checkDeferred() {
        if (!deferred) {
            throw new BAD_INV_ORDER("Request " + operation + " was not sent deferred", 1229124376, CompletionStatus.COMPLETED_NO);
        }
    }
}
