package com.pelreren.jss.objects.networksegment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is responsible for controlling NetworkSegment objects in the database and providing
 * access those objects to the rest of the application through cached metadata.
 *
 */
public class NetworkSegmentHelper extends CRUDHelper<NetworkSegment> {

    private static Logger jamfLog = Logger.getLogger(NetworkSegmentHelper.class);

    public NetworkSegmentHelper() {
        super(new NetworkSegment());
    }


    /*
    * Database Methods:
    */

    /**
     * Saves a new NetworkSegment that doesn't yet exist in the database.
     *
     * @param networkSegment NetworkSegment object to store in the database.
     */
    @Override
    protected boolean create(NetworkSegment networkSegment) {
        PreparedStatement ps = null;
        try {

            // The empty insert only reserves a row and its auto ID. Every field is written
            // afterwards by update, which needs that ID for its WHERE clause.
            final String STATEMENT_INSERT = "INSERT INTO network_segments () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            networkSegment.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // A false result from update makes create report failure, but the reserved row has
            // already been inserted.
            if (!this.update(networkSegment)) {
                return (false);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return (false);
        } finally {
            DataSource.closeStatement(ps);
        }
        return (true);
    }


    /**
     * Reads an existing NetworkSegment from the database based on an ID.
     *
     * @param id The ID of the NetworkSegment to read.
     * @return Network segment in question
     */
    @Override
    protected NetworkSegment read(int id) {
        NetworkSegment networkSegment = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM network_segments WHERE network_segment_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // The ID is matched exactly, so at most one row is expected. When no row matches, or
            // the query throws, null is returned.
            while (rs.next()) {
                networkSegment = new NetworkSegment(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return (networkSegment);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return (networkSegment);
    }


    /**
     * Updates an existing NetworkSegment in the database.
     *
     * @param networkSegment NetworkSegment object to store in the database.
     */
    @Override
    protected boolean update(NetworkSegment networkSegment) {
        PreparedStatement ps = null;
        try {
            // Parameter indices below must follow this column order. Index 12 is the WHERE ID, and
            // the two override flags are stored as 1 or 0.
            final String STATEMENT_UPDATE = "UPDATE network_segments "
                    + " SET display_name=?, starting_address=?, ending_address=?, distribution_point_id=?, net_boot_server_id=?,  " +
                    "software_update_server_id=?, building_id=?, department_id=?, override_buildings=?, override_departments=?, " +
                    "distribution_server_id=?  "
                    + " WHERE network_segment_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            ps.setString(1, networkSegment.getName());
            ps.setString(2, networkSegment.getStartingAddress());
            ps.setString(3, networkSegment.getEndingAddress());
            ps.setInt(4, networkSegment.getDistributionPointID());
            ps.setInt(5, networkSegment.getNetbootServerID());
            ps.setInt(6, networkSegment.getSoftwareUpdateServerID());
            ps.setInt(7, networkSegment.getBuildingID());
            ps.setInt(8, networkSegment.getDepartmentID());
            ps.setInt(9, networkSegment.isOverrideBuildings() ? 1 : 0);
            ps.setInt(10, networkSegment.isOverrideDepartments() ? 1 : 0);
            ps.setInt(11, networkSegment.getDistributionServerID());
            ps.setInt(12, networkSegment.getID());
            DataSource.execute(ps);

            // Write to the log that the network segment has been saved.
            jamfLog.debug("Network Segment Server Update:" + networkSegment.toString());
        } catch (Exception e) {
            jamfLog.error(e, e);
            return (false);
        } finally {
            DataSource.closeStatement(ps);
        }
        return (true);
    }

    /**
     * Deletes a NetworkSegment.
     *
     * @return Boolean indicating success of deletion operation.
     */
    @Override
    protected boolean delete(NetworkSegment networkSegment) {
        PreparedStatement ps = null;
        try {
            final String STATEMENT_DELETE = "DELETE FROM network_segments WHERE network_segment_id=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, networkSegment.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return (false);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Scope cleanup runs only after the row delete succeeded, because a failed delete returns
        // before reaching it.
        DeployableObject.deleteObjectFromScope(networkSegment);

        return (true);
    }


    /*
    * Object Caching:
    */
   
    private static List<NetworkSegment> sortedNetworkSegments = null;
    private static List<NetworkSegment> networkSegments = null;
    private static Map<Integer, NetworkSegment> networkSegmentsByID = null;
    private static Map<String, NetworkSegment> networkSegmentsByName = null;

    /**
     * This method will refresh the NetworkSegment objects from the database. It will keep local data structures
     * in sync with what is in the database.
     */
    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // New structures are filled off to the side so that readers keep seeing the previous,
            // complete caches until the swap.
            List<NetworkSegment> networkSegmentsTmp = new ArrayList<NetworkSegment>();
            Map<Integer, NetworkSegment> networkSegmentsByIDTmp = new HashMap<Integer, NetworkSegment>();
            Map<String, NetworkSegment> networkSegmentsByNameTmp = new HashMap<String, NetworkSegment>();

            final String STATEMENT_SELECT_ALL = "SELECT * FROM network_segments";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                NetworkSegment d = new NetworkSegment(rs);
                networkSegmentsTmp.add(d);
                networkSegmentsByIDTmp.put(d.getID(), d);
                // Name keys are lower-cased, so name lookups ignore case. Two segments whose names
                // differ only by case share one key, and the later row wins.
                networkSegmentsByNameTmp.put(d.getName().toLowerCase(), d);
            }

            // Swap in new caches in one move
            networkSegments = networkSegmentsTmp;
            // The sort runs on a copy, so networkSegments keeps database order while IP lookups
            // use the sorted list.
            sortedNetworkSegments = NetworkSegment.sortByIPs(new ArrayList<NetworkSegment>(networkSegmentsTmp)); 
            networkSegmentsByID = networkSegmentsByIDTmp;
            networkSegmentsByName = networkSegmentsByNameTmp;

            // The base refresh runs only after all four caches are replaced. If anything above
            // throws, it is skipped and the old caches stay.
            super.refresh();

        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }


    
    // Cache accessors

    /**
     * Returns all NetworkSegment objects.
     */
    public synchronized static List<NetworkSegment> getNetworkSegments() {
        // This returns the cached list itself, not a copy, so callers see the list that refresh
        // assigned.
        return (networkSegments);
    }

    /**
     * Returns all NetworkSegment objects that exist in the provided IDs.
     */
    public synchronized static List<NetworkSegment> getNetworkSegments(List<Integer> networkSegmentIDs) {
        // IDs with no cached segment are dropped silently. The result is sorted by name, not by
        // input order.
        List<NetworkSegment> networkSegments = new ArrayList<NetworkSegment>();

        for (Integer id : networkSegmentIDs) {
            NetworkSegment ns = getNetworkSegmentByID(id);
            if (ns != null) {
                networkSegments.add(ns);
            }
        }

        return (NetworkSegment.sortByName(networkSegments));
    }

    private static Map<Integer, NetworkSegment> getNetworkSegmentsByID() {
        return (networkSegmentsByID);
    }

    private static Map<String, NetworkSegment> getNetworkSegmentsByName() {
        return (networkSegmentsByName);
    }

    public static NetworkSegment getNetworkSegmentByID(int id) {
        return getNetworkSegmentsByID().get(id);
    }

    public static NetworkSegment getNetworkSegmentByID(String StringID) {
        // A non-numeric string falls back to -1, and -1 is then looked up like any other ID.
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {

        }
        return getNetworkSegmentsByID().get(id);
    }

    public static NetworkSegment getNetworkSegmentByName(String name) {
        // The name is lower-cased to match the keys built in refresh. A null name throws.
        return getNetworkSegmentsByName().get(name.toLowerCase());
    }

    /**
     * Any time the user enters a new name, we must check it for uniqueness. This method
     * must be capable of distinguishing new NetworkSegments and existing ones (that may
     * be changing their name). We can determine that by checking for a matching ID.
     */
    public static boolean nameExists(NetworkSegment networkSegment) {
        NetworkSegment existing = getNetworkSegmentByName(networkSegment.getName());

        // A match carrying the same ID is the segment's own name, so keeping the name or changing
        // only its case is not a clash.
        if (existing == null || existing.getID() == networkSegment.getID()) {
            return (false);
        }

        return (true);
    }

    /**
     * Returns a list of zero or more Network Segment options.
     */
    public static InputField.SelectOptions getNetworkSegmentOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Options follow the unsorted cache, so they appear in database order.
        for (NetworkSegment o : networkSegments) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    /*
    * Helper Methods:
    */

    /**
     * Attempts to find the NetworkSegment object that contains the given IP address.
     *
     * @param addressable
     * @return NetworkSegment that contains the address
     */
    public static NetworkSegment getNetworkSegmentFor(IpAddressable addressable) {

        // iterate through all networkSegments
        for (NetworkSegment ns : sortedNetworkSegments) {
            // Segments are tried in IP-sorted order, so when ranges overlap the first one in that
            // order wins. Null is returned when no range contains the address.
            if (ns.contains(addressable)) {
                return (ns);
            }
        }
        return (null);
    }

    /**
     * Updates related settings for the given device
     *
     * @param comp to validate
     * @return boolean to indicate whether a change was made
     */
    public static boolean updateComputerNetworkSegment(ComputerShell comp) {
        // Only the first containing segment in IP order is applied, because the loop returns at
        // the first match. The result is true whenever a setting was written, even if the written
        // value equals the old one.
        boolean updated = false;

        // iterate through all networkSegments
        for (NetworkSegment ns : sortedNetworkSegments) {
            if (!ns.contains(comp)) {
                continue;
            }

            // A department is applied only when the segment names one (ID above zero) and the
            // override flag is set. Building uses the same rule below.
            if (ns.getDepartmentID() > 0 && ns.isOverrideDepartments()) {
                DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
                comp.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(ns.getDepartmentID()));
                updated = true;
            }

            if (ns.getBuildingID() > 0 && ns.isOverrideBuildings()) {
                BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
                comp.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(ns.getBuildingID()));
                updated = true;
            }

            boolean foundNetboot = false;
            boolean foundSus = false;

            // If the linked distribution server acts as netboot or software update server, that
            // default is set to -1. The segment's own server ID for that role is then skipped
            // below.
            if (ns.getDistributionServerID() > 0) {
                int id = ns.getDistributionServerID();
                DistributionServer ds = DistributionServerHelper.getDistributionServerByID(id);
                if (ds != null) {
                    if (ds.isNetbootServer()) {
                        comp.setDefaultNetBootServerID(-1);
                        foundNetboot = true;
                        updated = true;
                    }

                    if (ds.isSoftwareUpdateServer()) {
                        comp.setDefaultSoftwareUpdateServerID(-1);
                        foundSus = true;
                        updated = true;
                    }
                }
            }

            // This is reached only when the distribution server did not claim the netboot role.
            if (!foundNetboot && ns.getNetbootServerID() > 0) {
                comp.setDefaultNetBootServerID(ns.getNetbootServerID());
                updated = true;
            }

            if (!foundSus && ns.getSoftwareUpdateServerID() > 0) {
                comp.setDefaultSoftwareUpdateServerID(ns.getSoftwareUpdateServerID());
                updated = true;
            }

            return (updated);
        }
        return (updated);
    }

    /**
     * Updates related settings for the given device
     *
     * @param comp to validate
     * @return List of strings of any updated values expected to be used in a criteria update.
     */
    public static Set<String> updateComputerNetworkSegmentRetrieveCriteria(ComputerShell comp){

        // Only "Department" and "Building" can ever be added. Netboot and software update defaults
        // are still written but are never reported.
        Set<String> changed = new HashSet<String>();

        // iterate through all networkSegments
        for (NetworkSegment ns : sortedNetworkSegments) {
            if (!ns.contains(comp)) {
                continue;
            }

            if (ns.getDepartmentID() > 0 && ns.isOverrideDepartments()) {
                // The ID is read before the override so the two can be compared. This requires the
                // computer to already have a department, and the building check below has the same
                // need.
                int beforeDeptId = comp.getLocationInformation().getDepartment().getID();
                DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
                comp.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(ns.getDepartmentID()));
                // Changes are judged by ID, so reassigning the same department adds nothing.
                if (comp.getLocationInformation().getDepartment().getID() != beforeDeptId)
                    changed.add("Department");
            }

            if (ns.getBuildingID() > 0 && ns.isOverrideBuildings()) {
                int beforeBuildingId = comp.getLocationInformation().getBuilding().getID();
                BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
                comp.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(ns.getBuildingID()));
                if (comp.getLocationInformation().getBuilding().getID() != beforeBuildingId)
                    changed.add("Building");
            }

            boolean foundNetboot = false;
            boolean foundSus = false;

            if (ns.getDistributionServerID() > 0) {
                int id = ns.getDistributionServerID();
                DistributionServer ds = DistributionServerHelper.getDistributionServerByID(id);
                if (ds != null) {
                    if (ds.isNetbootServer()) {
                        comp.setDefaultNetBootServerID(-1);
                        foundNetboot = true;
                    }

                    if (ds.isSoftwareUpdateServer()) {
                        comp.setDefaultSoftwareUpdateServerID(-1);
                        foundSus = true;
                    }
                }
            }

            if (!foundNetboot && ns.getNetbootServerID() > 0) {
                comp.setDefaultNetBootServerID(ns.getNetbootServerID());
            }

            if (!foundSus && ns.getSoftwareUpdateServerID() > 0) {
                comp.setDefaultSoftwareUpdateServerID(ns.getSoftwareUpdateServerID());
            }

            return (changed);
        }
        return (changed);
    }

    /**
     * Updates related settings for the given device
     *
     * @param md to validate
     * @return boolean to indicate whether a change was made
     */
    public static boolean updateMobileDeviceNetworkSegment(MobileDevice md) {
        boolean updated = false;
        // The helpers are fetched once, before the loop. Mobile devices only receive department
        // and building, never server defaults.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

        // iterate through all networkSegments
        Iterator<NetworkSegment> it = sortedNetworkSegments.iterator();
        while (it.hasNext()) {
            NetworkSegment ns = it.next();
            if (ns.contains(md)) {

                if (ns.getDepartmentID() > 0 && ns.isOverrideDepartments()) {
                    md.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(ns.getDepartmentID()));
                    updated = true;
                }

                if (ns.getBuildingID() > 0 && ns.isOverrideBuildings()) {
                    md.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(ns.getBuildingID()));
                    updated = true;
                }
                // As with computers, only the first containing segment in IP order is applied.
                return (updated);
            }
        }
        return (updated);
    }

    /**
     * Provides metrics about Network Segments.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // The query returns a single total-count row with an empty metric type.
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM network_segments");
    }


}
