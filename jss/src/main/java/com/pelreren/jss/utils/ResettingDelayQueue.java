package com.pelreren.jss.utils;

import java.util.HashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps a DelayQueue and counts, per element, how often it is currently queued and how often a
 * take has skipped it, so an element put again before its earlier copy expires is handed out once
 * rather than once per put.
 */
public class ResettingDelayQueue<T extends Delayed> {

    private static final int RESET_LIMIT = 100;

    private final DelayQueue<T> q;
    /**
     * Keys on the element's equals and hashCode; an entry exists only while its queued count is
     * above zero or its reset count is being tracked.
     */
    private final HashMap<T, QueueCount> contents;
    private final transient ReentrantLock lock;

    public ResettingDelayQueue() {
        this.q = new DelayQueue<>();
        this.contents = new HashMap<>();
        this.lock = new ReentrantLock();
    }

    public void put(T t) {
        lock.lock();
        try {
            q.put(t);
            incrementQueued(t);
        } finally {
            lock.unlock();
        }
    }

    public T peek() {
        return q.peek();
    }

    /**
     * Blocks until an item is available from the delayed queue. If the item taken is still
     * enqueued again (re-queued), its reset count is incremented and the next item is taken
     * instead, until the reset limit for that item has been exceeded.
     *
     * @return the next delayed object from the queue.
     * @throws InterruptedException
     */
    public T take() throws InterruptedException {
        // Taken outside the lock so a blocked take does not stop put from running; the bookkeeping
        // below is then done under the lock.
        T instance = q.take();
        lock.lock();
        try {
            /**
             * . Object was re-Queued AND it had not yet been reset more than the limit:
             *    drop this occurrence and take again from the underlying queue
             *
             * . On Queue by more than 1  this is a legit re-queue event
             */
            if (isQueued(instance) && (incrementReset(instance))) {
                // One copy is dropped here, so a count of 3 becomes 2 and the next expired copy of
                // the same element is checked again.
                decrementQueued(instance);
                // Released before recursing so the nested take does not block while holding the
                // lock; the finally block then sees it is not held and skips a second unlock.
                lock.unlock();
                return take();
            }
            /**
             * . successfully pulled from Q for the first time OR for the last allowable time
             *    return to caller
             */
            decrementQueued(instance);
            lock.unlock();
            return instance;
        } finally {
            // Guards the unlock because both normal paths already released the lock, and an
            // exception before them would otherwise leave it held.
            if(lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }


    }

    /**
     * helper method to decrement the count of times a n object has been enqueued.
     *
     * @param t instance whose enqueued count we must decrement
     */
    private void decrementQueued(T t) {
        // An element with no entry is left untouched, so the count never goes below the number of
        // puts recorded.
        if (contents.containsKey(t)) {
            QueueCount ct = contents.get(t);
            ct.setQueued(ct.getQueued() - 1); // not yet running it

            // Removing the entry at zero also discards its reset count, so a later put starts
            // counting skips from zero.
            if (ct.getQueued() == 0) {
                // we are runnign it in this thread
                contents.remove(t);
            }
        }
    }

    /**
     * helper method to increment the count of times an object has been reset in a queue.
     * This method will also create a new {@link QueueCount} if needed and will
     * return false if the reset threshold has been exceeded
     *
     * @param t instance whose reset count we must increment
     * @return true if the object has been reset no more than {@value RESET_LIMIT} times.
     */
    private boolean incrementReset(T t) {
        if (!contents.containsKey(t)) {
            contents.put(t, new QueueCount());
        }
        QueueCount ct = contents.get(t);




        // The entry is created by incrementQueued before the element can be taken, so in practice
        // this updates an existing count.
        ct.setReset(ct.getReset() + 1);

        if (ct.getReset() > RESET_LIMIT) {
            return false;
        }
        return true;
    }

    /**
     * helper method to determine if an object is currently enqueued more than once.
     *
     * @param t instance
     * @return true if the instance is queued more than once.
     */
    private boolean isQueued(T t) {
        QueueCount c = contents.get(t);
        // A single pending copy is not a re-queue; only two or more copies cause a skip.
        return c != null && c.getQueued() > 1;
    }

    /**
     * helper method to increment queued count for an object. This method will create
     * the {@link QueueCount} if necessary.
     *
     * @param t instance
     */
    private void incrementQueued(T t) {
        if (!contents.containsKey(t)) {
            contents.put(t, new QueueCount());
        }
        QueueCount ct = contents.get(t);
        ct.setQueued(ct.getQueued() + 1);
    }

    /**
     * helper class to keep track of an object's enqueued count and reset count.
     */
    private static class QueueCount {

        private int queued;
        private int reset;

        public QueueCount() {
            queued = 0;
            reset = 0;
        }

        public int getQueued() {
            return queued;
        }

        public void setQueued(int queued) {
            this.queued = queued;
        }

        public int getReset() {
            return reset;
        }

        public void setReset(int reset) {
            this.reset = reset;
        }
    }

    public int size() {
        return q.size();
    }
}
