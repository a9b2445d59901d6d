/*
 * Records self-service install events, each tied to a client id, a device UDID and an event time.
 */
package com.pelreren.jss.core.service;

/**
 * Service interface for writing metrics
 */

public interface MetricsService {
    void addSelfServiceVppMacAppInstallMetric(int clientId, String udid, long eventTime, int siteId);
    void addSelfServiceVppEbookInstallMetric(int clientId, String udid, long eventTime);
}
