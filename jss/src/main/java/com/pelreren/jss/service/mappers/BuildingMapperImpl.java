/*
 * Copies building fields one by one between the objects-package and core Building types. Each
 * single-object method returns null for null input, and the list method maps each element in turn
 * through toBuilding.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.objects.building.Building;

import java.util.ArrayList;
import java.util.List;

public class BuildingMapperImpl implements BuildingMapper {

    @Override
    public Building toBuildingCrudObject(com.pelreren.jss.core.objects.Building crudObj) {
        // A null source gives a null result rather than an empty Building.
        if ( crudObj == null ) {
            return null;
        }

        // A new target is created on each call, and the source is only read.
        Building building = new Building();

        // ID, name, both street lines, city, state or province, zip or postal code and country are
        // the fields carried across, and toBuilding below copies the same set.
        building.setID( crudObj.getID() );
        building.setName( crudObj.getName() );
        building.setStreetAddress1( crudObj.getStreetAddress1() );
        building.setStreetAddress2( crudObj.getStreetAddress2() );
        building.setCity( crudObj.getCity() );
        building.setStateProvince( crudObj.getStateProvince() );
        building.setZipPostalCode( crudObj.getZipPostalCode() );
        building.setCountry( crudObj.getCountry() );

        return building;
    }

    @Override
    public com.pelreren.jss.core.objects.Building toBuilding(Building building) {
        if ( building == null ) {
            return null;
        }

        com.pelreren.jss.core.objects.Building building1 = new com.pelreren.jss.core.objects.Building();

        building1.setID( building.getID() );
        building1.setName( building.getName() );
        building1.setStreetAddress1( building.getStreetAddress1() );
        building1.setStreetAddress2( building.getStreetAddress2() );
        building1.setCity( building.getCity() );
        building1.setStateProvince( building.getStateProvince() );
        building1.setZipPostalCode( building.getZipPostalCode() );
        building1.setCountry( building.getCountry() );

        return building1;
    }

    @Override
    public List<com.pelreren.jss.core.objects.Building> toBuilding(List<Building> building) {
        // A null list maps to null, while an empty list maps to a new empty ArrayList.
        if ( building == null ) {
            return null;
        }

        List<com.pelreren.jss.core.objects.Building> list = new ArrayList<com.pelreren.jss.core.objects.Building>();
        for ( Building building1 : building ) {
            // A null element becomes a null entry, because toBuilding returns null for it, so the
            // result keeps the input's size and order.
            list.add( toBuilding( building1 ) );
        }

        return list;
    }
}
