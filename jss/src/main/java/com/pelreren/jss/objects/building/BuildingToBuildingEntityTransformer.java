/*
 * Builds a BuildingEntity from a Building for saving, copying the name and address fields. A null
 * building gives null. ID -1, the no-building value, selects the name-only constructor, so the
 * entity carries no id, while any other ID is passed on so the entity refers to that stored
 * building.
 */
package com.pelreren.jss.objects.building;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BuildingEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BuildingToBuildingEntityTransformer implements Function<Building, BuildingEntity> {

    @Override
    @Nullable
    public BuildingEntity apply(Building building) {

        if(building == null){
            return null;
        }

        final Integer id = building.getID();
        final String name = building.getName();

        BuildingEntity buildingEntity;

        if (id != -1) {
            buildingEntity = new BuildingEntity(name, id);
        } else {
            buildingEntity = new BuildingEntity(name);
        }
        buildingEntity.setStreetAddress1(building.getStreetAddress1());
        buildingEntity.setStreetAddress2(building.getStreetAddress2());
        buildingEntity.setCity(building.getCity());
        buildingEntity.setStateProvince(building.getStateProvince());
        buildingEntity.setZipPostalCode(building.getZipPostalCode());
        buildingEntity.setCountry(building.getCountry());

        return buildingEntity;
    }
}
