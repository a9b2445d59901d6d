package com.pelreren.jss.managementextensions.util;

/**
 * All time maximum double value
 */
public class Maximum {
    private volatile double maximum;

    public Maximum() {
        reset();
    }

    /**
     * Submit a potential new maximum to be added
     * @param value The value to submit a potential maximum
     */
    public void submit(double value) {
        // A strict comparison, so an equal value changes nothing, and negative values never
        // replace the starting 0.0.
        if (this.maximum < value) {
            this.maximum = value;
        }
    }

    /**
     * Get the maximum since initialization or reset
     * @return The all time max value submitted since initialization or reset
     */
    public double getMaximum() {
        return maximum;
    }

    /**
     * Sets the all time maximum to 0
     */
    public void reset() {
        // Reset uses 0.0 rather than negative infinity, so after a reset only positive submissions
        // are recorded.
        maximum = 0.0;
    }

}
