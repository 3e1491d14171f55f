package com.ibm.CORBA.iiop;

// A non-daemon thread that keeps the JVM up while RMI-IIOP objects are exported.
public class KeepAlive extends Thread {
    private boolean quit = false;

    public KeepAlive() {
        super("ORB keep-alive");
        setDaemon(false);
    }

    public synchronized void run() {
        while (!quit) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }
}
