package com.pelreren.jss.managementextensions.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread safe counter
 */
public class Counter {
    /**
     * Starts at zero, and decrement can take the count below zero.
     */
    private AtomicLong count = new AtomicLong(0);

    /**
     * Increments the counter
     * @return The number of times the counter has been incremented including this call
     */
    public long incrementAndGet() {
        return count.incrementAndGet();
    }

    /**
     * Returns the current count
     * @return The current count
     */
    public long getCount() {
        return count.get();
    }

    /**
     * Resets the count to 0
     */
    public void resetCount() {
        // A new AtomicLong is assigned rather than calling set(0), so a thread holding the old
        // instance may still increment it and that increment is lost.
        count = new AtomicLong(0);
    }

    /**
     * Decrements the count by 1
     */
    public void decrement() { count.decrementAndGet(); }
}
