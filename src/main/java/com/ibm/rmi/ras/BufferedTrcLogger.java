package com.ibm.rmi.ras;

import java.util.ArrayList;

/** The start-up logger: keeps lines (up to MAX, then turns itself off) until replayed. */
public class BufferedTrcLogger extends TrcLogger {
    private static final int MAX = 2000;
    private final ArrayList lines = new ArrayList();

    public BufferedTrcLogger() { super(true); }

    @Override
    protected synchronized void write(String line) {
        if (lines.size() < MAX) lines.add(line);
        else setLogging(false);
    }

    public synchronized void traceTo(TrcLogger l) {
        for (int i = 0; i < lines.size(); i++) l.write((String) lines.get(i));
    }

    public synchronized void clear() { lines.clear(); }
}
