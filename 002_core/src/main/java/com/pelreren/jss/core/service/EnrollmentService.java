package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.enrollment.Enrollment;

/**
 * Reads and updates enrollment settings.
 */
public interface EnrollmentService {
    Enrollment getEnrollment();
    Enrollment update(Enrollment enrollment, Account account);
}
