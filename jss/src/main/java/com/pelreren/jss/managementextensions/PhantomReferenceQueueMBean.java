/*
 * Tracks phantom reference queue traffic for JMX. Four static Counters record enqueues, dequeues
 * and their faults, and callers bump them through the increment methods; the queue size is read
 * live from the PhantomReferenceQueue singleton. getInstance lazily provides a shared instance,
 * and getSummary copies all five values into an immutable PhantomReferenceQueueSummary. Because
 * the counters are static, every instance reports the same numbers.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.managementextensions.mbeantypes.QueueMBean;
import com.pelreren.jss.managementextensions.util.Counter;
import com.pelreren.jss.reference.PhantomReferenceQueue;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class PhantomReferenceQueueMBean extends StandardMBean implements QueueMBean {
    private static final Logger logger = Logger.getLogger(PhantomReferenceQueueMBean.class);
    /**
     * Set by getInstance and also by every constructor call, so the most recently built instance
     * becomes the shared one.
     */
    private static PhantomReferenceQueueMBean instance = null;

    // counters
    private static Counter enqueueCounter = new Counter();
    private static Counter dequeueCounter = new Counter();
    private static Counter enqueueFaults = new Counter();
    private static Counter dequeueFaults = new Counter();

    // QueueMBean impl
    @Override
    public long getEnqueues() {
        return enqueueCounter.getCount();
    }

    public void incrementEnqueues() {
        enqueueCounter.incrementAndGet();
    }

    @Override
    public long getDequeues() {
        return dequeueCounter.getCount();
    }

    public void incrementDequeues() {
        dequeueCounter.incrementAndGet();
    }

    @Override
    public long getEnqueueFaults() {
        return enqueueFaults.getCount();
    }

    public void incrementEnqueueFaults() {
        enqueueFaults.incrementAndGet();
    }

    @Override
    public long getDequeueFaults() {
        return dequeueFaults.getCount();
    }

    public void incrementDequeueFaults() {
        dequeueFaults.incrementAndGet();
    }

    @Override
    public int getQueueSize() {
        // Unlike the other values, this one is not counted here but asked of the queue each time.
        return PhantomReferenceQueue.getInstance().size();
    }

    public PhantomReferenceQueueMBean() throws NotCompliantMBeanException {
        super(QueueMBean.class);

        instance = this;
    }

    public static PhantomReferenceQueueMBean getInstance() {
        // If construction throws, the error is logged and null is returned when no instance
        // existed before.
        if (instance == null) {
            try {
                instance = new PhantomReferenceQueueMBean();
            } catch (NotCompliantMBeanException e) {
                logger.error(e, e);
            }
        }

        return instance;
    }

    public static PhantomReferenceQueueSummary getSummary() {
        // Each value is read by a separate call, so the summary is not captured at one instant and
        // counts may move between reads.
        PhantomReferenceQueueMBean instance = getInstance();
        return new PhantomReferenceQueueSummary(
                instance.getEnqueues(),
                instance.getDequeues(),
                instance.getEnqueueFaults(),
                instance.getDequeueFaults(),
                instance.getQueueSize());
    }

    /**
     * Immutable copy of the five queue figures, with the same getter names as QueueMBean, so it
     * can be passed around without touching the live counters.
     */
    public static final class PhantomReferenceQueueSummary {
        private final long enqueueCount;
        private final long dequeueCount;
        private final long enqueueFaults;
        private final long dequeueFaults;
        private final int queueSize;

        public PhantomReferenceQueueSummary(long enqueueCount,
                                            long dequeueCount,
                                            long enqueueFaults,
                                            long dequeueFaults,
                                            int queueSize) {
            this.enqueueCount = enqueueCount;
            this.dequeueCount = dequeueCount;
            this.enqueueFaults = enqueueFaults;
            this.dequeueFaults = dequeueFaults;
            this.queueSize = queueSize;
        }

        public long getEnqueues() {
            return enqueueCount;
        }

        public long getDequeues() {
            return dequeueCount;
        }

        public long getEnqueueFaults() {
            return enqueueFaults;
        }

        public long getDequeueFaults() {
            return dequeueFaults;
        }

        public int getQueueSize() {
            return queueSize;
        }

        @Override
        public String toString() {
            // Renders, for example, { enqueues:3, dequeues:2, enqueueFaults:0, dequeueFaults:1,
            // size:1 } using the getters in the same order as the fields.
            return String.format("{ enqueues:%d, dequeues:%d, enqueueFaults:%d, dequeueFaults:%d, size:%d }",
                    getEnqueues(),
                    getDequeues(),
                    getEnqueueFaults(),
                    getDequeueFaults(),
                    getQueueSize());
        }
    }
}
