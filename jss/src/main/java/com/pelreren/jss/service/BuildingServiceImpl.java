/*
 * Implements CRUD for buildings by translating between core Building objects and the crud
 * buildings handled by the injected BuildingHelper. Create, update, getById and delete first turn
 * the caller's Account into a crud account via the inherited getAccount. Both getAll variants call
 * the helper without any account.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Building;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.core.service.CrudService;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.service.mappers.BuildingMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("buildingService")
public class BuildingServiceImpl extends CoreServiceImpl implements CrudService<Building> {
    @Autowired
    private BuildingHelper buildingHelper;

    @Override
    public Building create(Building building, Account account) {
        // The same crud object is passed to the helper and then mapped back, so changes the helper
        // makes to it during create appear in the returned Building.
        com.pelreren.jss.objects.building.Building crudObject = BuildingMapper.INSTANCE.toBuildingCrudObject(building);
        buildingHelper.create(crudObject, getAccount(account));
        return BuildingMapper.INSTANCE.toBuilding(crudObject);
    }

    public PagedList<Building> getAll(int startIndex, int count, List<Sort> sortBy) {
        PagedList<com.pelreren.jss.objects.building.Building> crudBuildings = buildingHelper.getBuildings(startIndex, count, sortBy);
        // The total comes from the helper's page rather than the mapped list's size, so it can
        // exceed count, e.g. 10 mapped rows out of 250 total.
        return new PagedList<>(BuildingMapper.INSTANCE.toBuilding(crudBuildings), crudBuildings.getTotalElements());
    }

    public List<Building> getAll() {
        return BuildingMapper.INSTANCE.toBuilding(buildingHelper.getBuildings());
    }

    @Override
    public void update(Building building, Account account) {
        buildingHelper.update(BuildingMapper.INSTANCE.toBuildingCrudObject(building), getAccount(account));
    }

    @Override
    public Building getById(int id, Account account) {
        return BuildingMapper.INSTANCE.toBuilding(buildingHelper.read(id, getAccount(account)));
    }

    @Override
    public void delete(Building building, Account account) {
        buildingHelper.delete(BuildingMapper.INSTANCE.toBuildingCrudObject(building), getAccount(account));
    }
}
