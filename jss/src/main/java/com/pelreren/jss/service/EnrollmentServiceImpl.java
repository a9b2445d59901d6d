/*
 * Exposes the enrollment from EnrollmentHelper as a core Enrollment, mapped through
 * EnrollmentMapper's toCoreObject on every call with nothing cached.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Enrollment;
import com.pelreren.jss.core.service.EnrollmentService;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.service.mappers.EnrollmentMapper;

import org.springframework.stereotype.Service;

@Service
public class EnrollmentServiceImpl implements EnrollmentService {

    public Enrollment getEnrollment() {
        return EnrollmentMapper.INSTANCE.toCoreObject(EnrollmentHelper.getEnrollment());
    }
}
