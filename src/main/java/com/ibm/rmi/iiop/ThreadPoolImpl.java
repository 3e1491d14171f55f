package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// The default ThreadPool plug-in, sized by the ORB's ThreadPool settings.
public class ThreadPoolImpl implements ThreadPool, ThreadFactory {
    private ThreadPoolExecutor executor;

    public void init(ORB orb) {
        int max = Math.max(orb.getThreadPoolMaxSize(), 1);
        int min = Math.min(orb.getThreadPoolMinSize(), max);
        long timeout = orb.getThreadPoolTimeOut();
        executor = orb.getThreadPoolIsGrowable()
            ? new ThreadPoolExecutor(min, Integer.MAX_VALUE, timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS, new SynchronousQueue(), this)
            : new ThreadPoolExecutor(max, max, timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), this);
        executor.allowCoreThreadTimeOut(timeout >= 0);
    }

    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "ORB worker");
        t.setDaemon(true);
        return t;
    }

    public void run(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        executor.shutdown();
    }
}
