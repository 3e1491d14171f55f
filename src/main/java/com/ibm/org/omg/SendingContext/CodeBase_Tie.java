/*
 * Dispatches SendingContext CodeBase requests by operation name to an FVDCodeBaseImpl target. Each
 * case reads its arguments from the request stream, calls the target, and writes the result into a
 * reply created by the response handler. Operation names that match no case raise BAD_OPERATION
 * with completion status NO.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.CodeBasePackage.ValueDescSeqHelper;

// The skeleton of the SendingContext CodeBase servant (get_fvd is meta).
public class CodeBase_Tie extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
    /**
     * The repository ids this servant answers to: CodeBase and the RunTime interface.
     */
    private static final String[] ids = {"IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"};
    private final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    public String[] _ids() {
        // Returns a copy, so callers cannot alter the shared static array.
        return ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        switch (method) {
        case "get_ir": {
            // No interface repository is offered; the reply carries a null reference.
            OutputStream out = rh.createReply();
            out.write_Object(null);
            return out;
        }
        // Both names read one string argument and reply with the target's implementation string
        // for it.
        case "implementation":
        case "implementationx": {
            String r = target.implementation(in.read_string());
            OutputStream out = rh.createReply();
            out.write_string(r);
            return out;
        }
        // Takes a string sequence and answers a string sequence, one result per input.
        case "implementations": {
            String[] r = target.implementations(StringSeqHelper.read(in));
            OutputStream out = rh.createReply();
            StringSeqHelper.write(out, r);
            return out;
        }
        case "meta":
        case "get_fvd": {
            org.omg.CORBA.ValueDefPackage.FullValueDescription r = target.meta(in.read_string());
            OutputStream out = rh.createReply();
            FullValueDescriptionHelper.write(out, r);
            return out;
        }
        // The sequence form of meta: full value descriptions are written with the ValueDesc
        // sequence helper.
        case "metas": {
            org.omg.CORBA.ValueDefPackage.FullValueDescription[] r = target.metas(StringSeqHelper.read(in));
            OutputStream out = rh.createReply();
            ValueDescSeqHelper.write(out, r);
            return out;
        }
        case "bases": {
            String[] r = target.bases(in.read_string());
            OutputStream out = rh.createReply();
            StringSeqHelper.write(out, r);
            return out;
        }
        }
        // Reached only when no case matched, since every case returns.
        throw new org.omg.CORBA.BAD_OPERATION(method, 1229125647, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
