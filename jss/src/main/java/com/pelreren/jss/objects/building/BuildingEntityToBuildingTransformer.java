/*
 * Maps a BuildingEntity to a Building as a Guava Function; Spring can inject it as a component,
 * and it copies the id when present plus the name and address fields.
 */
package com.pelreren.jss.objects.building;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BuildingEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BuildingEntityToBuildingTransformer implements Function<BuildingEntity, Building> {
    @Nullable
    @Override
    public Building apply(@Nullable BuildingEntity buildingEntity) {
        // A null entity yields null rather than an empty Building.
        if (buildingEntity == null) {
            return null;
        }

        Integer id = buildingEntity.getId();
        String name = buildingEntity.getName();
        Building building;
        // A null id would throw on unboxing, so the name-only constructor is used instead, leaving
        // the id at -1.
        if (id != null) {
            building = new Building(id, name);
        } else {
            building = new Building(name);
        }

        building.setStreetAddress1(buildingEntity.getStreetAddress1());
        building.setStreetAddress2(buildingEntity.getStreetAddress2());
        building.setCity(buildingEntity.getCity());
        building.setStateProvince(buildingEntity.getStateProvince());
        building.setZipPostalCode(buildingEntity.getZipPostalCode());
        building.setCountry(buildingEntity.getCountry());
        return building;
    }
}
