/*
 * MapStruct contract for converting departments between the objects-package and core Department
 * types: one object in each direction, and a list form toward core.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.objects.department.Department;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DepartmentMapper {
    /**
     * Mappers.getMapper resolves DepartmentMapperImpl in this package by its naming convention.
     */
    static DepartmentMapper INSTANCE = Mappers.getMapper(DepartmentMapper.class);

    @Mappings({
        @Mapping(source = "ID", target = "ID"),
    })
    Department toDepartmentCrudObject(com.pelreren.jss.core.objects.Department dep);

    @Mappings({
        @Mapping(source = "ID", target = "ID"),
    })
    com.pelreren.jss.core.objects.Department toDepartment (Department dep);

    List<com.pelreren.jss.core.objects.Department> toDepartment (List<Department> dep);
}
