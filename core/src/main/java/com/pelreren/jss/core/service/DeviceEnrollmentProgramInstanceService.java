/*
 * Reports with one flag whether a device enrollment program is configured.
 */
package com.pelreren.jss.core.service;

public interface DeviceEnrollmentProgramInstanceService {
    boolean isProgramConfigured();
}
