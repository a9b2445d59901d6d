package com.pelreren.jss.events;

import com.pelreren.jss.events.builders.EventLogBuilder;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Lazily created singleton queue of event builders.
 * <p>
 * The underlying queue is set up on the first call to init().
 */
public class EventLogQueue {

    private static Logger jamfLog = Logger.getLogger(EventLogQueue.class);

    protected static final String QUEUE_SIZE_SYSTEM_PROPERTY = "eventlogs.queue_size";

    protected static final int QUEUE_SIZE_DEFAULT = 1000;

    protected static final String QUEUE_FULL_MESSAGE = "Event queue is full.  New event message dropped so processing can continue.";

    /**
     * Warning fires when fewer than this fraction of slots remain; the default 1000 gives
     * round(1000 * 0.05) = 50.
     */
    protected static final double WARNING_THRESHOLD_PCT = 0.05;

    /**
     * Not volatile, so the double-checked lock in getInstance relies on the synchronized block for
     * visibility.
     */
    private static EventLogQueue INSTANCE = null;

    /**
     * Get the singleton EventLogQueue
     *
     * @return EventLogQueue This instance
     */
    public static EventLogQueue getInstance() {
        if (INSTANCE == null) {
            synchronized (EventLogQueue.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventLogQueue();
                }
            }
        }
        return INSTANCE;
    }

    // The queue
    private BlockingQueue<EventLogBuilder> queue;

    // The queue size, used to determine things like when it's nearing capacity for logging
    private int queueSize;

    // used to notify that the queue is nearing capacity
    private long warningThreshold;

    /**
     * Not volatile; isReady reads it without the lock, so another thread may see the change late.
     */
    private boolean initialized = false;

    private EventLogQueue() {
    }

    public boolean isReady() {
        return initialized;
    }

    public void init() {
        if (initialized) {
            return;
        }

        // synchronize will block and wait for lock which we don't need if
        // already initialized
        synchronized (this) {
            if (initialized) {
                return;
            }
            // A non-numeric property throws NumberFormatException, and zero or a negative value
            // makes ArrayBlockingQueue throw IllegalArgumentException, leaving the queue
            // uninitialized.
            String prop = System.getProperty(QUEUE_SIZE_SYSTEM_PROPERTY, Integer.toString(QUEUE_SIZE_DEFAULT));
            queueSize = Integer.parseInt(prop);
            // Math.round of a double yields a long, hence the long field.
            warningThreshold = Math.round(queueSize * WARNING_THRESHOLD_PCT);
            queue = new ArrayBlockingQueue<>(queueSize);
            initialized = true;
        }
    }

    /**
     * Get the size of the generic queue
     *
     * @return integer
     */
    public int getSize() {
        // These accessors throw NullPointerException if called before init.
        return queue.size();
    }

    /**
     * Retrieve the remaining capacity.
     *
     * @return int of the remaining capacity
     */
    public int getRemainingCapacity() {
        return queue.remainingCapacity();
    }

    /**
     * Get the max size of the queue
     *
     * @return int
     */
    public int getQueueUpperBound() {
        return queueSize;
    }

    /**
     * Get the warning threshold
     *
     * @return long
     */
    public long getWarningThreshold() {
        return warningThreshold;
    }


    // ************************************************************
    // MESSAGE CREATION METHODS

    /**
     * Add an EventLogBuilder to the queue
     *
     * @param eventBuilder EventLogBuilder
     */
    public void addEventBuilder(EventLogBuilder eventBuilder) {
        init();

        // always add, just notify if over maxed
        try {
            // add throws IllegalStateException when full instead of blocking, so callers never
            // wait; the new builder is the one lost.
            queue.add(eventBuilder);
            warnIfAboveThreshold();
        } catch (IllegalStateException ise) {
            // this means the queue is full and we need to do something.
            // throw away the newest element on the queue so the processor can continue
            jamfLog.warn(QUEUE_FULL_MESSAGE);
        }

        // Logged even when the builder was dropped.
        jamfLog.debug("Added event builder to queue: " + eventBuilder);
    }

    // WARNING THRESHOLD VALUES

    /**
     * Warns if the remaining capacity is below the warning threshold.
     */
    protected void warnIfAboveThreshold() {
        if (!isReady()) {
            return;
        }
        int remainingCapacity = queue.remainingCapacity();
        // The comparison is strict, so with a threshold of 50 the warning starts at 49 remaining
        // slots; the message prints the threshold, not the capacity.
        if (remainingCapacity < this.getWarningThreshold()) {
            jamfLog.warn("Event queue approaching capacity, " + remainingCapacity + " slots remain out of " + this.getWarningThreshold());
        }
    }

    // ************************************************************
    // QUEUE PROCESSING METHODS

    /**
     * Get the next set of events.
     * This method won't return until there is something to process.
     *
     * @return List of EventLogEntry, or null if the queue is not initialized
     * @throws InterruptedException if interrupted while waiting for a builder
     */
    public List<EventLogEntry> getNextEvents() throws InterruptedException {
        // Returns null before init; the processor only calls this after isReady is true.
        if (!isReady()) {
            return null;
        }

        // we use take so that we don't busy wait for an object
        EventLogBuilder eventBuilder = queue.take();
        jamfLog.debug("Event builder taken from queue: " + eventBuilder);
        // Building runs on the consumer thread, so builder cost is taken off the publisher.
        return eventBuilder.build();
    }

}
