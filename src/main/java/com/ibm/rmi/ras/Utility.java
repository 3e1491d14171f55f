package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Utility {
    private Utility() {}

    /** The message for key from com/ibm/rmi/ras/messages.properties, or key itself. */
    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle("com.ibm.rmi.ras.messages").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
