/*
 * Tells callers whether the device enrollment program is configured by delegating to the static
 * helper check. The service keeps no state of its own.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.service.DeviceEnrollmentProgramInstanceService;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;

import org.springframework.stereotype.Service;

@Service
public class DeviceEnrollmentProgramInstanceServiceImpl implements DeviceEnrollmentProgramInstanceService {
    public boolean isProgramConfigured() {
        return DeviceEnrollmentProgramInstanceHelper.isProgramConfigured();
    }
}
