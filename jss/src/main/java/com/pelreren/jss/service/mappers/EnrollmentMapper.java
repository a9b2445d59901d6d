/*
 * MapStruct contract that converts an objects-package Enrollment into a core Enrollment.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Enrollment;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface EnrollmentMapper {
    static EnrollmentMapper INSTANCE = Mappers.getMapper(EnrollmentMapper.class);

    @Mappings({
            // The source flags iosEnableBYOEnrollment and androidEnableBYOEnrollment map to target
            // properties with an is prefix, which are set through setIsIosEnableBYOEnrollment and
            // setIsAndroidEnableBYOEnrollment.
            @Mapping(source = "iosEnableBYOEnrollment", target = "isIosEnableBYOEnrollment"),
            @Mapping(source = "androidEnableBYOEnrollment", target = "isAndroidEnableBYOEnrollment")
    })
    Enrollment toCoreObject(com.pelreren.jss.objects.enrollment.Enrollment enrollment);
}
