/*
 * Runs ORB work on daemon threads from a ThreadPoolExecutor that hands each task directly to a
 * thread through a SynchronousQueue. When no thread is free and the maximum is reached, the caller
 * blocks until one is.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// The default ThreadPool plug-in: keeps the minimum, grows to the maximum, then (unless growable) waits for a free thread.
public class ThreadPoolImpl implements ThreadPool, ThreadFactory, RejectedExecutionHandler {
    private ThreadPoolExecutor executor;

    public void init(ORB orb) {
        // A growable pool is effectively unbounded; otherwise it allows at least one thread. The
        // core size is clamped to the maximum because ThreadPoolExecutor rejects core > max, and a
        // negative timeout keeps idle threads for Long.MAX_VALUE ms.
        int max = orb.getThreadPoolIsGrowable() ? Integer.MAX_VALUE : Math.max(orb.getThreadPoolMaxSize(), 1);
        long timeout = orb.getThreadPoolTimeOut();
        executor = new ThreadPoolExecutor(Math.min(orb.getThreadPoolMinSize(), max), max, timeout < 0 ? Long.MAX_VALUE : timeout,
            TimeUnit.MILLISECONDS, new SynchronousQueue(), this, this);
    }

    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "ORB worker");
        t.setDaemon(true);
        return t;
    }

    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        try {
            // put blocks until an idle worker takes the task. After shutdown, or on interrupt, the
            // task is dropped; on interrupt the interrupt flag is restored.
            if (!e.isShutdown()) {
                e.getQueue().put(r);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public void run(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        executor.shutdown();
    }
}
