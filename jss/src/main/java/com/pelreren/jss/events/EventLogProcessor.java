package com.pelreren.jss.events;

import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Event queue consumer
 * <p>
 * There is a one almost infinite loop that runs and waits for events on the
 * queue.  When it finds one, it does some type of processing.
 */
public class EventLogProcessor extends PriorityRunnable {

    private EventLogQueue eventQueue = null;
    private EventLogHelper eventLogHelper = null;


    public EventLogProcessor(EventLogQueue eventQueue, EventLogHelper eventLogHelper) {
        this.eventQueue = eventQueue;
        this.eventLogHelper = eventLogHelper;
    }


    /**
     * Waits until the queue is ready, then stores the events of each queued builder until interrupted.
     */
    @Override
    public void run() {
        Logger jamfLog = Logger.getLogger(EventLogQueue.class);
        // Polls once a second until the queue is initialized; an interrupt restores the flag and
        // ends both loops.
        while (!eventQueue.isReady() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                jamfLog.info("EventLog queue was interrupted.");
                Thread.currentThread().interrupt();
            }
        }

        jamfLog.debug("EventLog is ready, about to process");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks in take until a builder arrives, then stores every entry that builder
                // produces.
                List<EventLogEntry> events = eventQueue.getNextEvents();
                eventLogHelper.createAll(events);
            } catch (InterruptedException e) {
                jamfLog.warn("Webapp shutdown, the Event Processor is being interrupted for server shutdown.");
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                jamfLog.error("Error processing event queue", e);
            }
        }
    }
}
