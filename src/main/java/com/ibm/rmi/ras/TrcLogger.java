/*
 * Formats trace and message lines and writes them to stderr, stdout or a shared file stream. The
 * entry, exit, trace and exception calls turn their arguments into one message string and pass it
 * to log. log stamps the time, thread and source, then hands the line to write, which subclasses
 * can override to send lines elsewhere. setLogging switches output on and off, and keeps
 * ORBRas.isTrcLogging in step when this is the ORB's trace logger.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A trace or message logger. Lines (time, thread, object, frame, kind, message) go to stderr
 * unless setLoggingOutput names "stdout" or a file (appended to and flushed per line).
 */
public class TrcLogger {
    /**
     * Holds one PrintStream per file name across all loggers, so two loggers pointed at the same
     * file share one appending, auto-flushing stream.
     */
    private static final HashMap FILES = new HashMap();
    /**
     * Volatile so that log can check it without a lock while another thread calls setLogging.
     */
    private volatile boolean logging;
    private PrintStream out;

    public TrcLogger(boolean logging) { this.logging = logging; }

    public boolean isLogging() { return logging; }

    public void setLogging(boolean on) {
        logging = on;
        if (ORBRas.orbTrcLogger == this) ORBRas.isTrcLogging = on;
    }

    public void setLoggingOutput(String name) {
        // A null out makes write fall back to System.err for each line.
        if ("stderr".equals(name)) { out = null; return; }
        if ("stdout".equals(name)) { out = System.out; return; }
        synchronized (FILES) {
            PrintStream p = (PrintStream) FILES.get(name);
            if (p == null) {
                try {
                    p = new PrintStream(new FileOutputStream(name, true), true);
                } catch (Exception e) {
                    System.err.println("Cannot write trace to " + name + ": " + e);
                    // If the file cannot be opened, out keeps its previous target.
                    return;
                }
                FILES.put(name, p);
            }
            out = p;
        }
    }

    public void entry(long type, Object o, String frame, Object... a) { log("Entry", o, frame, join(a, a.length, " ")); }

    public void exit(long type, Object o, String frame, Object... a) { log("Exit", o, frame, join(a, a.length, " ")); }

    public void trace(long type, Object o, String frame, Object... a) { log("Trace", o, frame, join(a, a.length, " ")); }

    public void exception(long type, Object o, String frame, Throwable t) { log("Exception", o, frame, str(t)); }

    /** o names the source: a class name, a Class or the tracing object. */
    public void log(String kind, Object o, String frame, String msg) {
        // Checked first so that no line is built while logging is off; the join of arguments in
        // entry, exit and trace still runs before this check.
        if (!logging) return;
        String src = o instanceof String ? (String) o : o instanceof Class ? ((Class) o).getName()
                : o == null ? "" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
        write(new SimpleDateFormat("yy/MM/dd HH:mm:ss:SSS").format(new Date()) + " [" + Thread.currentThread().getName()
                + "] " + src + " " + frame + " " + kind + (msg.isEmpty() ? "" : ": " + msg));
    }

    protected void write(String line) {
        PrintStream p = out == null ? System.err : out;
        p.println(line);
        p.flush();
    }

    public static String join(Object[] a, int n, String sep) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : sep).append(str(a[i]));
        return b.toString();
    }

    public static String str(Object o) {
        if (o instanceof Class) return ((Class) o).getName();
        if (!(o instanceof Throwable)) return String.valueOf(o);
        StringWriter w = new StringWriter();
        ((Throwable) o).printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }
}
