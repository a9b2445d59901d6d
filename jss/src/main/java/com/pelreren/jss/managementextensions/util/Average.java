package com.pelreren.jss.managementextensions.util;

/**
 * Stores a rolling average.
 *
 */
public class Average {
    /**
     * Both fields are volatile but are updated in separate steps, so concurrent submit calls are
     * not combined atomically.
     */
    private volatile double average;
    private volatile long records;

    public Average() {
        reset();
    }

    /**
     * Submit a value, which will be taken into account with all previous values to generate
     * a new rolling average
     * @param value The value to add to the rolling average
     */
    public void submit(double value) {
        // The pre-increment runs after the old product average*records is read, so the old sum is
        // divided by the new count. Example: average 4 over 2 records, submit 10, gives (8+10)/3 =
        // 6.
        average = (average * records + value) / ++records;
    }

    /**
     * Gets the rolling average since initialization or reset
     * @return The rolling average
     */
    public double getAverage() {
        return average;
    }

    /**
     * Gets the number of records used to calculate the rolling average. Useful for accounting
     * and other metrics
     * @return The number of records used to calculate the avg
     */
    public long getRecordCount() {
        return records;
    }

    /**
     * Resets the rolling average to 0 and clears the record count.
     */
    public void reset() {
        average = 0;
        records = 0l;
    }
}
