/*
 * MapStruct contract for converting between the objects-package Building and the core Building:
 * one object in each direction, plus a list form toward core.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.objects.building.Building;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BuildingMapper {
    /**
     * Mappers.getMapper loads the class named BuildingMapperImpl in this package, so that class
     * must exist and be instantiable with no arguments.
     */
    static BuildingMapper INSTANCE = Mappers.getMapper(BuildingMapper.class);

    @Mappings({
        @Mapping(source = "ID", target = "ID"),
    })
    Building toBuildingCrudObject(com.pelreren.jss.core.objects.Building crudObj);

    @Mappings({
        @Mapping(source = "ID", target = "ID"),
    })
    com.pelreren.jss.core.objects.Building toBuilding(Building building);

    List<com.pelreren.jss.core.objects.Building> toBuilding(List<Building> building);

}
