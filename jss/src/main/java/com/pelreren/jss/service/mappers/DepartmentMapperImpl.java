/*
 * Copies ID and name between the two Department types, returning null for null input. The list
 * form maps each element through toDepartment into a new ArrayList.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.objects.department.Department;

import java.util.ArrayList;
import java.util.List;

public class DepartmentMapperImpl implements DepartmentMapper {

    @Override
    public Department toDepartmentCrudObject(com.pelreren.jss.core.objects.Department dep) {
        if ( dep == null ) {
            return null;
        }

        // The objects-package Department gets ID and name only, the same pair toDepartment copies
        // the other way.
        Department department1 = new Department();

        department1.setID( dep.getID() );
        department1.setName( dep.getName() );

        return department1;
    }

    @Override
    public com.pelreren.jss.core.objects.Department toDepartment(Department dep) {
        if ( dep == null ) {
            return null;
        }

        com.pelreren.jss.core.objects.Department department1 = new com.pelreren.jss.core.objects.Department();

        department1.setID( dep.getID() );
        department1.setName( dep.getName() );

        return department1;
    }

    @Override
    public List<com.pelreren.jss.core.objects.Department> toDepartment(List<Department> dep) {
        // A null list maps to null, while an empty list yields a new empty list.
        if ( dep == null ) {
            return null;
        }

        List<com.pelreren.jss.core.objects.Department> list = new ArrayList<com.pelreren.jss.core.objects.Department>();
        for ( Department department : dep ) {
            // A null element becomes a null entry, because toDepartment returns null for it, so
            // size and order are kept.
            list.add( toDepartment( department ) );
        }

        return list;
    }
}
