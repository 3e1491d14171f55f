/*
 * Plug-in that runs submitted work items and releases its resources on cleanup.
 */
package com.ibm.CORBA.iiop;

public interface ThreadPool extends Plugin {
    void run(Runnable work);

    void cleanup();
}
