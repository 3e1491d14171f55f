/*
 * Resolves a corbaname URL: the text before '#' is parsed as a corbaloc whose key defaults to
 * NameService, and the unescaped text after it is looked up as a string name in that naming
 * context.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

// corbaname:<corbaloc>#<string name>, resolved through the naming context found at the corbaloc.
public class Corbaname extends Corbaloc {
    private final String name;

    public Corbaname(String url) {
        // Skips the ten-character scheme prefix and stops at '#', if any.
        super(url, url.substring(10, url.indexOf('#') < 0 ? url.length() : url.indexOf('#')), "NameService");
        int h = url.indexOf('#');
        try {
            name = h < 0 ? "" : new String(unescape(url.substring(h + 1)), "ISO-8859-1");
        } catch (Exception e) {
            throw new BAD_PARAM("Bad name in " + url, 1330446345, CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        // With no name, the naming context itself is the result.
        if (name.length() == 0) {
            return ctx;
        }
        try {
            // unchecked_narrow makes no remote type check; naming errors become BAD_PARAM.
            return NamingContextExtHelper.unchecked_narrow(ctx).resolve_str(name);
        } catch (UserException e) {
            throw new BAD_PARAM("Cannot resolve " + url + ": " + e, 1330446346, CompletionStatus.COMPLETED_NO);
        }
    }
}
