/*
 * Runs cleanup callbacks after objects become phantom reachable, through one process-wide
 * instance. submit wraps a referent in a CallbackPhantomReference that holds a separate callback
 * object and registers it with a private ReferenceQueue. A background task started by the
 * constructor drains that queue and runs each callback. It then drops the reference from a
 * synchronized list, which keeps each wrapper strongly reachable until then so it can be enqueued.
 * Enqueues, dequeues and failures on both sides are counted in PhantomReferenceQueueMBean.
 */
package com.pelreren.jss.reference;

import com.pelreren.jss.managementextensions.PhantomReferenceQueueMBean;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.ObjectUtils;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class PhantomReferenceQueue
{
    private static final Logger logger = Logger.getLogger(PhantomReferenceQueue.class);
    private static final PhantomReferenceQueue instance = new PhantomReferenceQueue();
    private static final PhantomReferenceQueueMBean counts = PhantomReferenceQueueMBean.getInstance();
    /**
     * Holds each pending wrapper strongly; a phantom reference that itself became unreachable
     * would be collected and never enqueued, so its callback would not run.
     */
    private final Collection<PhantomReference<?>> references = Collections.synchronizedList(new LinkedList<PhantomReference<?>>());
    private final ReferenceQueue queue = new ReferenceQueue();
    /**
     * Set to true before the drain task is submitted and cleared by shutdown; the drain loop
     * checks it between polls.
     */
    private boolean run;

    private PhantomReferenceQueue()
    {
        // start is private and only called here, so the single static instance runs a single drain
        // task.
        start();
    }

    private void start()
    {
        run = true;
        
        ThreadPool.submit(new PriorityRunnable(){

            @Override
            public void run()
            {
                try {
                    while (run) {
                        // Waits at most 1000 ms, so the loop rechecks run about once a second even
                        // when nothing is collected; the cast holds because only
                        // CallbackPhantomReference instances are registered with this private
                        // queue.
                        CallbackPhantomReference<?,?> reference = (CallbackPhantomReference<?,?>)queue.remove(1000L);
                        if (reference != null) {
                            logger.debug("Finalizing Object: " + reference.get());
                            reference.callback();
                            // The reference is dropped from the list only after its callback runs,
                            // so size() counts it until then.
                            references.remove(reference);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop for good, and references enqueued later are not
                    // drained.
                    logger.error(e,e);
                }
            }
            
        });
    }

    public <T,U> void submit(T referent, U callbackObject, ObjectUtils.ObjectCallback<U> callback)
    {
        // block us from enqueuing weird items
        if (referent == callbackObject) {
            // Counted as an enqueue fault here, before the wrapper constructor would reject the
            // same case without counting it.
            counts.incrementEnqueueFaults();
            throw new IllegalArgumentException("Referent cannot be used as callback object");
        }
        // Adds to a synchronized list that the drain thread also removes from.
        references.add(new CallbackPhantomReference<T,U>(referent, queue, callbackObject, callback));
        counts.incrementEnqueues();
    }

    public int size()
    {
        // Number of submitted referents whose callbacks have not yet been run by the drain task.
        return references.size();
    }

    public void shutdown()
    {
        // Takes effect within one poll timeout, and the instance has no way to restart the drain
        // task.
        run = false;
    }

    public static PhantomReferenceQueue getInstance()
    {
        return instance;
    }

    private static final class CallbackPhantomReference<T,U> extends PhantomReference<T>
    {
        private final ObjectUtils.ObjectCallback<U> callback;
        private final U referenceObject;

        public CallbackPhantomReference(T referent, ReferenceQueue<T> queue, U referenceObject, ObjectUtils.ObjectCallback<U> callback)
        {
            super(referent, queue);
            // validate that the referenceObject won't prevent the object from getting garbage collected
            if (referent == referenceObject) {
                throw new IllegalArgumentException("Referent cannot be used as callback object");
            }
            this.callback = callback;
            this.referenceObject = referenceObject;
        }

        protected void callback()
        {
            try {
                // Exceptions are caught and counted so that one failing callback does not end the
                // drain loop.
                callback.callback(referenceObject);
                counts.incrementDequeues();
            } catch (Exception e) {
                logger.error("Phantom Finalizer Thread Error: " + e,e);
                counts.incrementDequeueFaults();
            }
        }
    }
}
