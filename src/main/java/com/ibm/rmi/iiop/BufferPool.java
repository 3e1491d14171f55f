/*
 * Hands out byte arrays of one size, reusing released ones and allocating new ones when none are
 * free; get and release are synchronized on the pool.
 */
package com.ibm.rmi.iiop;

import java.util.ArrayList;

// Free list of equal-sized output buffers.
public class BufferPool {
    private final String name;
    private final int bufferSize, capacity;
    private final ArrayList free = new ArrayList();

    public BufferPool(String name, int bufferSize, int capacity) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public synchronized byte[] get() {
        int n = free.size();
        // Reuses the most recently released buffer, whose old contents are not cleared.
        return n == 0 ? new byte[bufferSize] : (byte[]) free.remove(n - 1);
    }

    // Buffers of another size (grown ones) are dropped.
    public synchronized void release(byte[] b) {
        // A null is ignored, and a buffer arriving when capacity buffers are already held is
        // dropped too.
        if (b != null && b.length == bufferSize && free.size() < capacity) free.add(b);
    }

    public int getBufferSize() { return bufferSize; }

    public String toString() { return name + "[" + bufferSize + " x " + free.size() + "/" + capacity + "]"; }
}
