/*
 * Routes trace and message calls to the trace logger held in ORBRas; installing a logger also
 * updates the shared on/off flag that enabled() reads. Entry, exit and info calls are dropped
 * unless that logger is on. Warnings, errors and FFDC fall back to a separate message logger when
 * the trace logger is off. The logging calls split their arguments into message parts, a class and
 * a frame. The small helpers format classes, values, hex numbers and call stacks for use as
 * message parts.
 */
package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.TrcLogger;

/**
 * Static trace front end. Every tracing method takes message parts followed by the class name
 * and the method frame as its last two arguments.
 */
public final class Trc {
    /**
     * Fallback logger for warn, fail and ffdc when the trace logger is off.
     */
    private static volatile TrcLogger msgLogger = new TrcLogger(false);
    private static boolean inApplet;

    private Trc() {}

    public static TrcLogger logger() { return ORBRas.orbTrcLogger; }

    /**
     * Copies the new logger's state into the shared flag, so enabled() agrees with it from now on.
     */
    public static void logger(TrcLogger l) {
        ORBRas.orbTrcLogger = l;
        ORBRas.isTrcLogging = l.isLogging();
    }

    public static TrcLogger msgLogger() { return msgLogger; }

    public static void msgLogger(TrcLogger l) { msgLogger = l; }

    public static boolean enabled() { return ORBRas.isTrcLogging; }

    public static void inApplet(boolean b) { inApplet = b; }

    /**
     * The three entry variants log identically, as kind Entry.
     */
    public static void begin(Object... a) { trace("Entry", a); }

    public static void begin1(Object... a) { trace("Entry", a); }

    public static void begin2(Object... a) { trace("Entry", a); }

    public static void complete(Object... a) { trace("Exit", a); }

    public static void info(Object... a) { trace("Info", a); }

    public static void warn(Object... a) { message("Warning", a); }

    public static void fail(Object... a) { message("Error", a); }

    /** First failure data capture: recorded wherever a logger is on, else dropped. */
    public static void ffdc(Object... a) { message("FFDC", a); }

    /** Name/value pairs, then class and frame. */
    public static void vals(Object... a) {
        // enabled() reads the shared flag rather than asking the logger, so this check is cheap.
        if (!enabled()) return;
        StringBuilder b = new StringBuilder();
        // Example: with six arguments (n1, v1, n2, v2, class, frame) i takes 0 and 2, giving
        // "n1=v1, n2=v2". With five, the unpaired name before the class is dropped.
        for (int i = 0; i + 1 < a.length - 2; i += 2) {
            b.append(i == 0 ? "" : ", ").append(a[i]).append('=').append(TrcLogger.str(a[i + 1]));
        }
        // a must hold at least two elements, the class and the frame.
        logger().log("Info", a[a.length - 2], String.valueOf(a[a.length - 1]), b.toString());
    }

    public static String clz(Object o) { return o == null ? "null" : o.getClass().getName(); }

    public static String str(Object o) { return String.valueOf(o); }

    public static String hex(int i) { return "0x" + Integer.toHexString(i); }

    public static String hex(byte b) { return hex(b & 0xff); }

    /** The call stack from the first frame whose class.method ends with from (else all callers). */
    public static String stack(String from) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        // Index 0 is stack() itself, so the default start is its caller.
        int start = 1;
        for (int i = 1; i < st.length; i++) {
            // Matches on the class name plus the method name, so from can be "Trc.begin" or a
            // fully qualified name; the first match wins.
            if ((st[i].getClassName() + "." + st[i].getMethodName()).endsWith(from)) { start = i; break; }
        }
        StringBuilder b = new StringBuilder();
        for (int i = start; i < st.length; i++) b.append("\n\tat ").append(st[i]);
        return b.toString();
    }

    private static void trace(String kind, Object[] a) {
        TrcLogger l = logger();
        // Trace kinds go only to the trace logger and are never redirected.
        if (l.isLogging()) log(l, kind, a);
    }

    private static void message(String kind, Object[] a) {
        TrcLogger l = logger();
        // If the trace logger is off, l is reassigned to msgLogger. The message goes to whichever
        // logger is on, preferring the trace logger.
        if (l.isLogging() || (l = msgLogger).isLogging()) log(l, kind, a);
    }

    private static void log(TrcLogger l, String kind, Object[] a) {
        int n = a.length;
        // The class is the second-to-last argument and the frame the last. With one argument the
        // class is null; with none the frame is empty. The leading message parts are handed to
        // join with their count, n - 2.
        l.log(kind, n > 1 ? a[n - 2] : null, n > 0 ? String.valueOf(a[n - 1]) : "", TrcLogger.join(a, n - 2, ""));
    }
}
