/*
 * Builds a core Enrollment from the objects-package Enrollment by copying the two BYO enrollment
 * flags, and returns null for null input.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Enrollment;

public class EnrollmentMapperImpl implements EnrollmentMapper {

    @Override
    public Enrollment toCoreObject(com.pelreren.jss.objects.enrollment.Enrollment enrollment) {
        if ( enrollment == null ) {
            return null;
        }

        Enrollment enrollment1 = new Enrollment();

        // No other field is set on the new core object.
        enrollment1.setIsIosEnableBYOEnrollment( enrollment.isIosEnableBYOEnrollment() );
        enrollment1.setIsAndroidEnableBYOEnrollment( enrollment.isAndroidEnableBYOEnrollment() );

        return enrollment1;
    }
}
