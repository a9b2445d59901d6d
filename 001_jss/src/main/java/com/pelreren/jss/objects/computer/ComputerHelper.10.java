package com.pelreren.jss.objects.computer;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ComputerHelper extends CRUDHelper<Computer> {
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    private static Map<String, String> modelNamesByCode = null;

    /**
     * Any query error is logged and yields the rows read so far, possibly none, rather than
     * throwing. The other lookups here follow the same rule.
     */
    public static List<ComputerShell> getComputers() {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up computers", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return shells;
    }

    public static List<ComputerShell> getManagedComputers(Collection<Integer> ids) {
        // The ids are split into batches that replace %batch%. Ids with no managed computer are
        // simply absent from the result.
        List<ComputerShell> shells = DataSource.batchSelect(
                getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.computer_id IN %batch%",
                ids, new DataSource.BatchSelector<ComputerShell>() {
                    public ComputerShell process(ResultSet rs) throws SQLException {
                        ComputerShell shell = new ComputerShell(rs);
                        shell.addDetails(rs);
                        return shell;
                    }
                });

        return ManagementShell.sortByName(shells);
    }

    /**
     * This returns managed computers that have at least one report, as required by last_report_id
     * > 0. Unlike getManagedComputers, the result is left in query order rather than sorted.
     */
    public static List<ComputerShell> getManagedComputersForScope(Collection<Integer> ids) {
        List<ComputerShell> shells = DataSource.batchSelect(
                getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.last_report_id > 0 AND computers_denormalized.computer_id IN %batch%",
                ids, new DataSource.BatchSelector<ComputerShell>() {
                    public ComputerShell process(ResultSet rs) throws SQLException {
                        ComputerShell shell = new ComputerShell(rs);
                        shell.addDetails(rs);
                        return shell;
                    }
                });

        return shells;
    }

    public static Set<Integer> getManagedComputerIds() {
        Set<Integer> computerIDs = new HashSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT computer_id FROM computers_denormalized ";
            // The test last_report_id > -1 also includes computers whose last_report_id is 0.
            // getManagedComputersForScope uses > 0 instead, which excludes them.
            sql += "WHERE is_managed = 1 AND last_report_id > -1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // Each update is queued against the logged-in user's push token, separately from the
            // device-level commands above. It runs even when the device itself is not MDM capable,
            // as long as a user token exists.
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                computerIDs.add(rs.getInt("computer_id"));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer ids: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return computerIDs;
    }

    public static List<ComputerShell> getManagedComputerShells() {
        List<ComputerShell> computers = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                computers.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer shells: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return Computer.sortByName(computers);
    }

    public static enum ExtensionAttrOptions {INCLUDE, EXCLUDE}

    public static enum ComputerOptions {INCLUDE_ALL, EXCLUDE_MDM_INCAPABLE}

    /**
     * Extension attributes load according to extensionAttrOpts. With EXCLUDE_MDM_INCAPABLE, rows
     * that are not MDM capable are dropped after they have been loaded.
     */
    public static List<Computer> getManagedComputers(ExtensionAttrOptions extensionAttrOpts, ComputerOptions computerOpts) {
        List<Computer> computers = new ArrayList<Computer>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Computer computer = new Computer(rs, extensionAttrOpts);
                computer.addDetails(rs);
                if (computerOpts == ComputerOptions.INCLUDE_ALL ||
                        computer.isMDMCapable()) {
                    computers.add(computer);
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return Computer.sortByName(computers);
    }

    public static List<ComputerShell> getManagedComputersForBuilding(Building building) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.building_id=?");
            ps.setInt(1, building.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for building: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    public static List<ComputerShell> getManagedComputersForDepartment(Department department) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.is_managed=1 AND computers_denormalized.department_id=?");
            ps.setInt(1, department.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for department: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    public static List<ComputerShell> getComputersForUsername(String username) {
        List<ComputerShell> shells = new ArrayList<ComputerShell>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(getComputerJoinedQuery() + " WHERE computers_denormalized.username=?");
            ps.setString(1, username);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computers for username: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ManagementShell.sortByName(shells);
    }

    /**
     * This matches on name only and ignores the computer's own id, so an existing computer always
     * finds itself. A query error returns false.
     */
    public static boolean nameExists(Computer computer) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean foundName = false;

        try {
            String sqlQuery = "SELECT computer_id FROM computers WHERE computers.computer_name = ? LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
            ps.setString(1, computer.getName());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                foundName = true;
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up computer with name \"" + computer.getName() + "\"", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return foundName;
    }

    public static int getManagedComputerCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) as cnt FROM computers_denormalized WHERE is_managed=1");

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up managed computer count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    public static int getUnmanagedComputerCount() {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) as cnt FROM computers_denormalized WHERE is_managed=0");

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("cnt");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up unmanaged computer count", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    /**
     * This comparator sorts interfaces with an empty BSD name last. Names starting with "en" come
     * before all others, and within each bucket names sort lexically. For example, en0, en1, fw0,
     * empty.
     */
    public static Comparator<MacAddress> MacAddressComparator = new Comparator<MacAddress>() {
        public int compare(MacAddress element1, MacAddress element2) {
            String bsd1 = element1.getBsdName();
            String bsd2 = element2.getBsdName();

            if (StringUtils.isEmpty(bsd1)) {
                return StringUtils.isEmpty(bsd2) ? 0 : 1;
            } else if (StringUtils.isEmpty(bsd2)) {
                return -1;
            } else {
                if (bsd1.startsWith("en") && bsd2.startsWith("en")) {
                    return bsd1.compareTo(bsd2);
                } else {
                    if (bsd1.startsWith("en")) {
                        return -1;
                    } else if (bsd2.startsWith("en")) {
                        return 1;
                    } else {
                        return bsd1.compareTo(bsd2);
                    }
                }
            }
        }
    };

    public static List<Integer> getReportIDs(List<Computer> computers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Computer o : computers) {
            ids.add(o.getReportID());
        }
        return ids;
    }

    public static List<Integer> getIDs(List<? extends ComputerShell> computers) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ComputerShell o : computers) {
            ids.add(o.getID());
        }
        return ids;
    }

    /**
     * When two computers share a report ID or ID, the later one in the list wins.
     */
    public static Map<Integer, Computer> getComputersByReportID(List<Computer> computers) {
        Map<Integer, Computer> computersByReportID = new HashMap<Integer, Computer>();
        for (Computer c : computers) {
            computersByReportID.put(c.getReportID(), c);
        }
        return computersByReportID;
    }

    public static Map<Integer, Computer> getComputersByID(List<Computer> computers) {
        Map<Integer, Computer> computersByID = new HashMap<Integer, Computer>();
        for (Computer c : computers) {
            computersByID.put(c.getID(), c);
        }
        return computersByID;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getModelNamesByCode() {
        // This is lazily built on first call. The field is unsynchronized, so concurrent first
        // calls may parse the file more than once. A parse failure leaves a partially filled or
        // empty map cached for the rest of the process, and the file is not retried.
        if (modelNamesByCode == null) {
            modelNamesByCode = new HashMap<String, String>();
            try {
                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/computerModels.xml"));
                SAXBuilder builder = new SAXBuilder();
                // Do not resolve external entities while parsing
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Parameter entities are disabled alongside general entities, so both kinds of
                // external entity are left unresolved.
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(new FileInputStream(f));

                Element defs = doc.getRootElement();
                List<Element> nodes = defs.getChildren("computer_model");
                for (Element def : nodes) {
                    List<Element> nodeDefs = def.getChildren();
                    // When a computer_model element lacks model_name or display_name, the missing
                    // value defaults to an empty string. Duplicate model names keep the last
                    // entry.
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs) {
                        if (nodeDef.getName().equals("model_name")) {
                            modelName = nodeDef.getValue();
                        } else if (nodeDef.getName().equals("display_name")) {
                            displayName = nodeDef.getValue();
                        }
                    }

                    modelNamesByCode.put(modelName, displayName);
                }
            } catch (Exception e) {
                jamfLog.error("Error reading computer models: " + e, e);
                jamfLog.debug("Exception", e);
            }
        }

        return modelNamesByCode;
    }

    public static void requestMDMInventoryUpdate(Account user, Computer device) {
        if (device.isMDMCapable()) {
            ComputerHelper.requestMDMInventoryUpdate(user, device.getID(), MDMCapableType.Computer);
        }

        UserPushToken token = device.getLoggedInUserPushToken();
        if (token != null) {
            List<MDMCommandRequest> commands = new LinkedList<MDMCommandRequest>();

            // The inventory command is added only when the device's OS version meets the first
            // argument's threshold, read with VersionUtils' argument order. The same check follows
            // for 10.10.0.
            if (VersionUtils.isVersionGreaterThanOrEqual("10.9.0", device.getOperatingSystemVersion())) {
                commands.add(new MDMCommandRequest(MDMCommand.DeviceInfoITunesActive));
            }
            if (VersionUtils.isVersionGreaterThanOrEqual("10.10.0", device.getOperatingSystemVersion())) {
                commands.add(new MDMCommandRequest(MDMCommand.DeviceInfoAccountHash));
            }

            // ProfileList is always added, so the queue is never empty here. The isEmpty check
            // below therefore always passes, and a check-in notification is sent whenever a token
            // exists.
            commands.add(new MDMCommandRequest(MDMCommand.ProfileList));

            if (!commands.isEmpty()) {
                MDMHelper.addToQueue(token, commands.toArray(new MDMCommandRequest[0]));
                // The notification is sent only after the commands are queued, so the device finds
                // them when it checks in.
                MdmApnsConnectionHelper.sendCheckInNotification(token);
            }
        }
    }

    public static void requestMDMInventoryUpdate(Account user, int id, MDMCapableType type) {
        CommandFactory.insertCommand(CommandFactory.createCommand(type, MDMCommand.CertificateList, id), user);
        CommandFactory.insertCommand(CommandFactory.createCommand(type, MDMCommand.ProfileList, id), user);
    }

    public static void updateGroupMembership(Computer c) {
        updateGroupMembership(c, true, false);
    }

    public static void updateGroupMembership(Computer c, boolean recalculateDevice, boolean updateOnlyPatchGroups) {
        // An unmanaged computer loses every membership, static groups included, instead of having
        // its groups re-evaluated.
        if (!c.isManaged()) {
            deleteGroupMembership(c, true);
        } else {
            Set<Integer> groupMemberships = ComputerGroupHelper.getComputerGroupsByComputerID(c.getID());
            boolean isMemberOfGroup = false;

            List<ComputerGroup> smartGroups;
            // With updateOnlyPatchGroups set, only the smart groups returned by
            // getSmartComputerGroupsWithPatchRecons are re-evaluated. Memberships in other smart
            // groups are left untouched.
            if (!updateOnlyPatchGroups) {
                smartGroups = ComputerGroupHelper.getSmartComputerGroups();
            } else {
                smartGroups = ComputerGroupHelper.getSmartComputerGroupsWithPatchRecons();
            }


            List<ComputerGroup> groupsWithComputer = c.getComputerGroups();
            List<ComputerGroup> existing = new ArrayList<ComputerGroup>(groupsWithComputer.size());
            for (ComputerGroup cg : groupsWithComputer) {
                if (cg.isSmart()) {
                    existing.add(cg);
                }
            }

            // The delta starts from the smart groups the computer object already lists. The add
            // and remove decisions below, however, are based on the stored membership ids.
            Delta<ComputerGroup> delta = new Delta<ComputerGroup>(existing);
            for (ComputerGroup group : smartGroups) {
                try {
                    // Stored membership comes from computer_group_memberships, while isMember
                    // evaluates the group's criteria live. A change is recorded only where the two
                    // disagree, so groups that already agree cause no writes or notifications.
                    isMemberOfGroup = groupMemberships.contains(group.getID());
                    if (isMemberOfGroup && !group.isMember(c)) {
                        delta.remove(group);
                    } else if (!isMemberOfGroup && group.isMember(c)) {
                        delta.add(group);
                    }
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                }
            }

            // Removals are applied before additions. Each change is written with addComputer or
            // removeComputer and then announced with a notify call.
            for (ComputerGroup group : delta.getRemoved()) {
                group.removeComputer(c, recalculateDevice);
                group.notifyDeviceRemoved(c);
            }

            for (ComputerGroup group : delta.getAdded()) {
                group.addComputer(c, recalculateDevice);
                group.notifyDeviceAdded(c);
            }

            // Static groups are never added to here. The computer is only dropped from a static
            // group it belongs to when it no longer matches that group's site.
            for (ComputerGroup group : ComputerGroupHelper.getStaticComputerGroups()) {
                isMemberOfGroup = groupMemberships.contains(group.getID());
                if (isMemberOfGroup && !group.isStaticSiteMatch(c)) {
                    group.removeComputer(c, recalculateDevice);
                    group.notifyDeviceRemoved(c);
                }
            }
        }
    }

    public static void updateGroupMembership(Computer c, Set<String> changedCriteria, boolean recalculateDevice) {
        if (!c.isManaged()) {
            deleteGroupMembership(c, true);
        } else {
            Set<Integer> groupMemberships = ComputerGroupHelper.getComputerGroupsByComputerID(c.getID());

            boolean isMemberOfGroup = false;
            List<ComputerGroup> smartGroups = ComputerGroupHelper.getSmartComputerGroups();

            List<ComputerGroup> groupsWithComputer = c.getComputerGroups();
            List<ComputerGroup> existing = new ArrayList<ComputerGroup>(groupsWithComputer.size());
            for (ComputerGroup cg : groupsWithComputer) {
                if (cg.isSmart()) {
                    existing.add(cg);
                }
            }
            Delta<ComputerGroup> delta = new Delta<ComputerGroup>(existing);
            for (ComputerGroup group : smartGroups) {
                try {
                    // A smart group is re-evaluated only when it is time based or one of its
                    // criteria names is in changedCriteria. Other groups keep their stored
                    // membership. An empty changedCriteria set re-evaluates time-based groups
                    // only.
                    boolean proceed = group.isTimeBased();
                    for (ReconField rf : group.getCriteria()) {
                        if (changedCriteria.contains(rf.getName())) {
                            proceed = true;
                            break;
                        }
                    }

                    if (proceed) {
                        isMemberOfGroup = groupMemberships.contains(group.getID());
                        if (isMemberOfGroup && !group.isMember(c)) {
                            delta.remove(group);
                        } else if (!isMemberOfGroup && group.isMember(c)) {
                            delta.add(group);
                        }
                    }
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                }
            }

            for (ComputerGroup group : delta.getRemoved()) {
                group.removeComputer(c, recalculateDevice);
                group.notifyDeviceRemoved(c);
            }

            for (ComputerGroup group : delta.getAdded()) {
                group.addComputer(c, recalculateDevice);
                group.notifyDeviceAdded(c);
            }

            for (ComputerGroup group : ComputerGroupHelper.getStaticComputerGroups()) {
                isMemberOfGroup = groupMemberships.contains(group.getID());
                if (isMemberOfGroup && !group.isStaticSiteMatch(c)) {
                    group.removeComputer(c, recalculateDevice);
                    group.notifyDeviceRemoved(c);
                }
            }
        }
    }

    public static void deleteGroupMembership(Computer c, boolean includeStatic) {
        List<ComputerGroup> tempGroups = new ArrayList<ComputerGroup>();
        for (ComputerGroup group : ComputerGroupHelper.getComputerGroups()) {
            // Without includeStatic only smart groups are collected here. The DELETE below,
            // however, removes every row for this computer_id, static rows included.
            if (!includeStatic && !group.isSmart()) continue;

            List<Integer> ids = group.getObjectIDs();
            if (ids.contains(c.getID())) {
                tempGroups.add(group);
            }
        }

        PreparedStatement ps = null;
        String sql = "DELETE FROM computer_group_memberships WHERE computer_id=?";
        // The DELETE runs only when at least one group listed the computer. Notifications and
        // emails are sent only after the DELETE succeeds, and an SQLException skips them.
        if (!tempGroups.isEmpty()) {
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, c.getID());
                DataSource.execute(ps);
                for (ComputerGroup group : tempGroups) {
                    group.notifyDeviceRemoved(c);
                    group.sendDeviceRemovedEmailNotification(c);
                }
            } catch (SQLException e) {
                jamfLog.error("Error deleting computer_id=" + c.getID() + " from computer_group_memberships: ", e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }

    public static void updateLicensedSoftwareMembership(Computer c) {
        // The computed list is the target state. Each licensed software entry is brought in line
        // with it, and oldMembership is a copy taken before the change so the update can compare
        // old and new sets.
        List<LicensedSoftware> licensedSoftwareObjects = ComputerHelper.calculateLicensedSoftwareMembership(c);
        for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {
            if (ls.getComputerIDs().contains(c.getID()) && !licensedSoftwareObjects.contains(ls)) {
                Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
                ls.removeComputer(c.getID());
                new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
            } else {
                if (!ls.getComputerIDs().contains(c.getID()) && licensedSoftwareObjects.contains(ls)) {
                    Set<Integer> oldMembership = new HashSet<Integer>(ls.getComputerIDs());
                    ls.addComputer(c.getID());
                    new LicensedSoftwareHelper().updateComptuerMembership(ls, oldMembership);
                }
            }
        }
        // The computer's own list is replaced in place with the computed membership, so it matches
        // what was written above.
        c.getLicensedSoftware().clear();
        c.getLicensedSoftware().addAll(licensedSoftwareObjects);
    }
}
