package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Enrollment;

/**
 * Reads the enrollment settings.
 */
public interface EnrollmentService {
    Enrollment getEnrollment();
}
