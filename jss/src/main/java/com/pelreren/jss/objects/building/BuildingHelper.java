/*
 * Stores and fetches buildings by converting between Building objects and BuildingEntity rows,
 * using the two injected transformers and BuildingRepository. The CRUDHelper overrides create,
 * read, update and delete one building. Update and delete also rewrite the building name and id
 * copied onto computer and mobile-device rows in the denormalized repositories. Delete then
 * refreshes scope, locations and group membership for the devices that were in that building. The
 * public methods serve lookups by id, name or id list, paged and sorted listings, batch saves,
 * select options and a count metric, and an id of -1 stands for no building throughout.
 */
package com.pelreren.jss.objects.building;

import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.Sort;
import com.pelreren.jss.dal.entity.BuildingEntity;
import com.pelreren.jss.dal.repository.BuildingRepository;
import com.pelreren.jss.dal.repository.ComputersDenormalizedRepository;
import com.pelreren.jss.dal.repository.MobileDevicesDenormalizedRepository;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupScopeCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean; callers get it from the container, for example through SpringBridge, because the
 * constructor is private.
 */
@Component
public class BuildingHelper extends CRUDHelper<Building> {

    @Autowired
    private BuildingRepository buildingRepository;
    @Autowired
    private ComputersDenormalizedRepository computersDenormalizedRepository;
    @Autowired
    private MobileDevicesDenormalizedRepository mobileDevicesDenormalizedRepository;
    @Autowired
    private BuildingToBuildingEntityTransformer buildingToBuildingEntityTransformer;
    @Autowired
    private BuildingEntityToBuildingTransformer buildingEntityToBuildingTransformer;
    /**
     * Not injected: taken from MobileDeviceHelper's default instance when this bean is built, and
     * used only in delete to load the affected devices.
     */
    private MobileDeviceHelper<MobileDevice> mobileDeviceHelper = MobileDeviceHelper.getDefaultInstance();

    private static Logger jamfLog = Logger.getLogger(BuildingHelper.class);

    /**
     * Hands a new Building to the CRUDHelper superclass constructor.
     */
    private BuildingHelper() {
        super(new Building());
    }

    @Override
    protected boolean create(Building building) {

        // When the building's ID is -1, the transformer builds the entity without an id.
        BuildingEntity buildingEntity = convertToBuildingEntity(building);
        buildingRepository.save(buildingEntity);
        // Copies the entity's id after the save back onto the caller's Building, so an object that
        // went in with ID -1 comes out with the id the entity then holds.
        building.setID(buildingEntity.getId());

        jamfLog.trace("Building created: " + building);
        return true;
    }

    @Override
    protected Building read(int id) {

        BuildingEntity buildingEntity = buildingRepository.findOne(id);

        return convertToBuilding(buildingEntity);
    }

    @Override
    protected boolean update(Building building) {

        // Name and id are read up front because both are passed to the denormalized updates after
        // the save.
        String buildingName = building.getName();
        int buildingId = building.getID();

        BuildingEntity buildingEntity = convertToBuildingEntity(building);

        // evict the stored name from the cache before saving,
        // while the original can still be looked up by ID
        Building returnBuilding = buildingEntityToBuildingTransformer.apply(buildingRepository.findOne(buildingId));
        if (returnBuilding != null) {
            buildingRepository.evictCacheItem(returnBuilding.getName());
        }
        // The save comes after the eviction, and then the new name is copied to every computer and
        // device row with this id: renaming building 7 to North makes the building name on each of
        // their rows North.
        buildingRepository.save(buildingEntity);

        // need to update name on computers & devices from same ID
        computersDenormalizedRepository.updateBuildingNameById(buildingName, buildingId);
        mobileDevicesDenormalizedRepository.updateBuildingNameById(buildingName, buildingId);

        return true;
    }

    /**
     * One Spring transaction wraps the entity delete, the denormalized resets and the follow-up
     * refreshes.
     */
    @Transactional
    @Override
    protected boolean delete(Building building) {

        // Device ids must be collected before the resets below, which set each row's building id
        // to -1 and would leave nothing left to find under this id.
        int buildingId = building.getID();
        // look up the devices in this building first
        List<Integer> computerIds = lookupComputerIdsForBuilding(buildingId);
        List<Integer> mobileDeviceIds = lookupMobileDeviceIdsForBuilding(buildingId);

        // Rereads the stored building by id instead of converting the argument, so the entity
        // passed to delete matches what is stored.
        BuildingEntity buildingEntity = convertToBuildingEntity(getBuildingByID(buildingId));

        // move them to "No Building"
        buildingRepository.delete(buildingEntity);
        // Each row of this building moves to the no-building state, an empty name and id -1, the
        // same -1 that getBuildingByID answers with null.
        computersDenormalizedRepository.updateBuildingNameAndIdById("", -1, buildingId);
        mobileDevicesDenormalizedRepository.updateBuildingNameAndIdById("", -1, buildingId);

        // remove building from scope
        DeployableObject.deleteObjectFromScope(building);
        // clean up locations tied to buildings
        LocationInformationHelper.deleteBuildingFromLocations(buildingId);

        // select computers by building
        for (Integer i : computerIds) {
            // Each computer is reloaded in full and its group membership recalculated, since its
            // building value has just changed.
            Computer comp = ComputerHelper.lookupDetailedComputer(i);
            ComputerHelper.updateGroupMembership(comp);
        }

        // select devices by building
        List<MobileDevice> mobileDevices = mobileDeviceHelper.getDevices(mobileDeviceIds);
        // Mobile devices are loaded together and their smart groups recalculated in one call
        // rather than one by one.
        MobileDeviceGroupScopeCalculator.recalculateSmartGroups(mobileDevices);

        jamfLog.trace("Building deleted: " + building);
        return true;
    }

    /**
     * Converts every building and hands the whole list to the repository in one call; an empty
     * collection yields an empty list.
     */
    public void batchSave(@Nonnull Collection<Building> buildings) {

        int numberOfBuildings = buildings.size();
        // The array is sized from size() and filled in iteration order, then wrapped by
        // Arrays.asList as a fixed-size list.
        BuildingEntity[] buildingEntityArray = new BuildingEntity[numberOfBuildings];

        int arrayLocation = 0;
        for (Building building : buildings) {
            buildingEntityArray[arrayLocation++] = convertToBuildingEntity(building);
        }

        List<BuildingEntity> buildingEntities = Arrays.asList(buildingEntityArray);
        buildingRepository.batchSave(buildingEntities);
    }

    /**
     * Returns -1, the no-building id, when no building has this name.
     */
    public int getIDFromName(String name) {
        Building building = getBuildingByName(name);
        return (building != null) ? building.getID() : -1;
    }

    /**
     * Every stored building, in the order findAll yields them; nothing is sorted here.
     */
    public List<Building> getBuildings() {

        List<Building> buildingsList = new ArrayList<Building>();
        for (BuildingEntity buildingEntity : buildingRepository.findAll()) {
            buildingsList.add(convertToBuilding(buildingEntity));
        }

        return buildingsList;
    }

    public PagedList<Building> getBuildings(int page, int pageSize, List<Sort> sortBys) {

        PagedList<Building> buildingsList = new PagedList();

        // Each Sort becomes a Spring Order on its field, DESC when isDesc is set and ASC
        // otherwise; with no sorts, sort stays null and the query is unsorted.
        List<org.springframework.data.domain.Sort.Order> orders = new ArrayList<>();
        org.springframework.data.domain.Sort sort = null;
        for (Sort sortBy : sortBys) {
            orders.add(new org.springframework.data.domain.Sort.Order(sortBy.isDesc() ? org.springframework.data.domain.Sort.Direction.DESC : org.springframework.data.domain.Sort.Direction.ASC, sortBy.getField()));
        }
        if (!orders.isEmpty()) {
            sort = new org.springframework.data.domain.Sort(orders);
        }

        List<BuildingEntity> buildingEntities = null;
        long totalCount = 0;

        // Pages only when page is 0 or more and pageSize is positive; PageRequest counts pages
        // from zero, so page 2 with pageSize 25 returns rows 50 to 74 and totalCount is the count
        // of all rows. Any other input, such as page -1, loads every row, and totalCount is then
        // the list size.
        if (page > -1 && pageSize > 0) {
            Page<BuildingEntity> pageBuildingEntities = buildingRepository.findAll(new PageRequest(page, pageSize, sort));
            buildingEntities = pageBuildingEntities.getContent();
            totalCount = pageBuildingEntities.getTotalElements();
        } else {
            buildingEntities = buildingRepository.findAll(sort);
            totalCount = buildingEntities.size();
        }

        for (BuildingEntity buildingEntity : buildingEntities) {
            buildingsList.add(convertToBuilding(buildingEntity));
        }
        buildingsList.setTotalElements(totalCount);

        return buildingsList;
    }

    /**
     * Ids with no stored building are dropped, a repeated id gives a repeated building, and the
     * result goes through sortByName before it is returned.
     */
    public List<Building> getBuildings(List<Integer> buildingIDs) {

        List<Building> buildings = new ArrayList<Building>();
        for (Integer id : buildingIDs) {
            Building b = getBuildingByID(id);
            if (b != null) {
                buildings.add(b);
            }
        }
        return sortByName(buildings);

    }

    public Building getBuildingByID(int id) {

        // -1 is the no-building id and is answered with null without a repository call.
        if (id == -1) {
            return null;
        }
        return convertToBuilding(buildingRepository.findOne(id));
    }

    /**
     * A null string maps to -1 and so to null; text that is not an integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    public Building getBuildingByID(String StringID) {
        // handling no-building
        return getBuildingByID((StringID != null) ? Integer.parseInt(StringID) : -1);
    }

    public Building getBuildingByName(String name) {
        return convertToBuilding(buildingRepository.findByName(name));
    }

    /*
        Copies the data from the JPA specified BuildingEntity object and
        creates a copy Building object that can be used to pass to the api
        view layer.
     */
    private Building convertToBuilding(BuildingEntity buildingEntity) {
        return buildingEntityToBuildingTransformer.apply(buildingEntity);
    }

    /*
        Copies the data from the Building object into a JPA specified
        BuildingEntity object that can be persisted.
     */
    private BuildingEntity convertToBuildingEntity(Building building) {
        return buildingToBuildingEntityTransformer.apply(building);
    }

    /**
     * True only when a different building already uses the name: for building 5 named North,
     * finding building 5 under North gives false, so saving a building under its own name passes,
     * while finding building 9 gives true.
     */
    public boolean nameExists(Building building) {

        Building existing = getBuildingByName(building.getName());
        return (existing != null && existing.getID() != building.getID());
    }

    public InputField.SelectOptions getBuildingAsSelectOptions(boolean includeNoBuilding) {

        InputField.SelectOptions options = new InputField.SelectOptions();
        // The -1 None entry comes first, using the same id that deleted buildings leave on device
        // rows.
        if (includeNoBuilding) {
            options.addOption(-1, "None");
        }
        for (Building o : getBuildings()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    // for search by field, where "no change" is an option
    public InputField.SelectOptions getBuildingAsSelectOptionsNoChange() {

        InputField.SelectOptions options = new InputField.SelectOptions();
        // Uses the same -1 id as None in the method above, so the two option lists differ only in
        // this label.
        options.addOption(-1, "No Change");
        for (Building o : getBuildings()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    private List<Integer> lookupMobileDeviceIdsForBuilding(int id) {
        // Copies the repository's ids into a new ArrayList in the order the repository yields
        // them.
        List<Integer> results = new ArrayList<Integer>();

        for (Integer buildingInteger : mobileDevicesDenormalizedRepository.findMobileDeviceIdsByLocationEntitysBuildingId(id)) {
            results.add(buildingInteger);
        }

        return results;
    }

    private List<Integer> lookupComputerIdsForBuilding(int id) {
        // Copies the repository's ids into a new ArrayList in the order the repository yields
        // them.
        List<Integer> results = new ArrayList<Integer>();

        for (Integer buildingInteger : computersDenormalizedRepository.findComputerIdsByLocationEntitysBuildingId(id)) {
            results.add(buildingInteger);
        }

        return results;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {

        // there's only one building count
        List<FreqWrapper> countOfBuildings = new ArrayList<>();
        // A single entry named Building with an empty second value; the long count from the
        // repository is cast to int.
        countOfBuildings.add(new FreqWrapper(Building.class.getSimpleName(), "", (int)buildingRepository.count()));
        return countOfBuildings;
    }
}
