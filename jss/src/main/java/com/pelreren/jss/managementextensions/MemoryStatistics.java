/*
 * Immutable snapshot of heap figures; the free amount is derived on each call rather than stored.
 */
package com.pelreren.jss.managementextensions;

public final class MemoryStatistics {

    private final long heapTotal;
    private final long heapUsed;

    public MemoryStatistics(long heapTotal, long heapUsed) {
        this.heapTotal = heapTotal;
        this.heapUsed = heapUsed;
    }

    public long getHeapTotal() {
        return heapTotal;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapFree() {
        // Total 512 and used 200 give 312; used above total gives a negative value.
        return heapTotal - heapUsed;
    }

}
