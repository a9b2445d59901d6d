/*
 * JMX attributes of a connection pool: current active and idle counts, lifetime totals and size
 * limits.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

public interface ConnectionsPoolMBean extends JamfMBean {

    int getActiveCount();
    int getIdleCount();
    long getCreatedCount();
    long getBorrowedCount();
    long getDestroyedCount();
    int getMaxSize();
    int getMaxSizePerKey();

}
