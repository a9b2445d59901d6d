/*
 * Models a computer group, either static or smart, whose membership is stored as rows in
 * computer_group_memberships rather than in the object, so membership reads and writes go straight
 * to the database through DataSource. The create factory turns a row into the right subclass, and
 * persistence goes to the helper returned by ComputerGroupHelper.get. The API XML parsers gather
 * member ids into a temporary in-memory set. Membership changes go from setObjectIDs or the add
 * and remove methods into batched SQL, then to ComputerGroupScopeCalculator or to
 * smartGroupRecalculatedMinimal, which recomputes dependent groups, raises a membership-change
 * event and emails a notice when notifyOnChange is set. Smart criteria are an ordered ReconField
 * list, and the SQL built from them is cached in sqlText until invalidate clears it.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.SmartGroupComputerMembershipChange;
import com.pelreren.eventnotifications.shellobjects.GroupEventShell;
import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A computer group.
 *
 * Static and smart computer groups are told apart by is_smart_group. Member
 * computer ids are stored in computer_group_memberships.
 *
 */
public abstract class ComputerGroup extends CRUDObject implements
        DashboardWidget, Cloneable, CriteriaBasedObject,
        EventNotificationSubject<GroupEventShell> {

    private static Logger jamfLog = Logger.getLogger(ComputerGroup.class);
    /**
     * Temporary member ids gathered by the XML parsers, or stored by setObjectIDs when the group
     * has no id yet. It starts as null and stays null until a temporary-list method or
     * setObjectIDs fills it. It is separate from the stored membership that getObjectIDs reads.
     */
    private Set<Integer> computerIds = null;
    /**
     * A negative id means the group has not been saved; getObjectIDs returns nothing and
     * setObjectIDs writes no rows while it stays negative.
     */
    private int id = -1;
    private String name = "";
    private boolean smart = false;
    private boolean notifyOnChange = false;
    /**
     * Cached SQL built from the criteria. A blank value makes getSqlText rebuild it on the next
     * call.
     */
    private String sqlText = "";
    /**
     * Ordered criteria; the first entry is the leading condition and each later one carries its
     * own and/or joiner, as getObjectDescription shows.
     */
    private List<ReconField> criteria = new ArrayList<ReconField>();

    @Override
    protected void init() {
        // Fills the privilege and display-name fields inherited from CRUDObject and marks the type
        // as site aware.
        this.privilegeCreate = "Create Computer Groups";
        this.privilegeRead = "Read Computer Groups";
        this.privilegeUpdate = "Update Computer Groups";
        this.privilegeDelete = "Delete Computer Groups";
        this.humanReadableName = "Computer Group";
        this.humanReadableNamePlural = "Computer Groups";
        this.siteAware = true;
    }

    /**
     * Returns a blank group, which is always the static subclass.
     */
    public static ComputerGroup get() {
        return new StaticComputerGroup();

    }

    /**
     * Picks the subclass from is_smart_group: only the value 1 gives a SmartComputerGroup, and 0
     * or any other integer gives a StaticComputerGroup. Only the id, name, smart flag and notify
     * flag are read from the row; site and criteria are left at their defaults.
     */
    public static ComputerGroup create(ResultSet rs) throws SQLException {
        ComputerGroup group = null;
        if (rs.getInt("is_smart_group") == 1) {
            group = new SmartComputerGroup();
        } else {
            group = new StaticComputerGroup();
        }
        group.init();
        group.id = rs.getInt("computer_group_id");
        group.name = rs.getString("computer_group_name");
        group.smart = (rs.getInt("is_smart_group") == 1);
        group.notifyOnChange = (rs.getInt("notify_on_change") == 1);
        // Only smart groups are offered to the dashboard; static groups keep the inherited
        // availableToDashboard value.
        if (group.smart) {
            group.availableToDashboard = true;
        }
        return group;
    }

    @Override
    public int hashCode() {
        // Uses the name alone, which matches equals. Renaming a group changes its hash, so rename
        // it only while it is not held in a hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two groups are equal when they have the same concrete class and the same name, with null
        // equal to null. Ids are ignored, so two copies with ids 4 and 9 and name "Labs" are
        // equal, but a static and a smart group named "Labs" are not.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ComputerGroup other = (ComputerGroup) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean create(Account user) {
       // Each CRUD call goes to the helper that ComputerGroupHelper.get picks for this instance;
       // read passes only the id.
       return ComputerGroupHelper.get(this).create(this, user);


    }

    @Override
    public CRUDObject read(Account user) {
         return ComputerGroupHelper.get(this).read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
         return ComputerGroupHelper.get(this).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
         return ComputerGroupHelper.get(this).delete(this, user);
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_COMPUTER_GROUP;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setID(int i) {
        this.id = i;
    }

    @Override
    public void setName(String s) {
        this.name = s;
    }

    public boolean isNotifyOnChange() {
        return notifyOnChange;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public String getSqlText() {
        // Builds the SQL lazily from the criteria and site. setCriteria, addCriteria and
        // clearCriteria do not clear the cache, so call invalidate after editing criteria or the
        // old SQL is returned.
        if (StringUtils.isBlank(this.sqlText)) {
            this.sqlText = AdvancedComputerSearchHelper.buildSQL(this.getCriteria(), true, this.getSite(), 0);
        }
        return this.sqlText;
    }

    public void invalidate() {
        this.sqlText = "";
    }

    /**
     * returns the device ids that are in this group.
     *
     * @return the list containing the device ids of the devices
     * that are in the group
     */
    public List<Integer> getObjectIDs() {
        // A set drops duplicate membership rows, and the result is converted to a list, so the
        // order is not preserved. For example, rows 5, 5, 0 and 7 give a list holding 5 and 7.
        Set<Integer> result = new HashSet<Integer>();
        // An unsaved group has no rows, so an empty list is returned without running a query.
        if (this.getID() < 0) {
            return new ArrayList<Integer>();
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT computer_id FROM computer_group_memberships WHERE computer_group_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, this.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int computerID = rs.getInt("computer_id");
                // Rows with computer id 0 are not counted as members.
                if (computerID != 0) {
                    result.add(computerID);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return new ArrayList<Integer>(result);
    }

    /**
     * returns the size of this group as an int.
     *
     * @return the computer count as an int
     */
    public int size() {
        // Counts rows with SQL COUNT, so duplicate rows and zero ids are included, unlike in
        // getObjectIDs. For example, rows 5, 5 and 0 give a size of 3, while getObjectIDs returns
        // only 5. The method returns 0 on any error.
        int result = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(computer_id) FROM computer_group_memberships WHERE computer_group_id=?");
            ps.setInt(1, this.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }

    public void setObjectIDs(List<Integer> incComputerIDs) {
        // Uses synchronous recalculation.
        setObjectIDs(incComputerIDs, false);
    }

    /**
     * Sets the object ids.
     *
     * @param incComputerIDs the new object ids
     */
    public void setObjectIDs(List<Integer> incComputerIDs, boolean recalcAsynchronously) {
        // A null list changes nothing. An empty list deletes all stored rows and reports every
        // former member as removed.
        if (incComputerIDs == null) {
            return;
        } else if (incComputerIDs.isEmpty()) {
            clearComputerIDs(true);
            return;
        } else {
            // An unsaved group has no id to write rows against, so the ids are kept unfiltered in
            // the temporary set.
            if (this.getID() < 0) {
                this.computerIds = new HashSet<Integer>(incComputerIDs);
                return;
            }
            //only managed computers are set
            this.setComputers(ComputerHelper.getManagedComputers(incComputerIDs), recalcAsynchronously);
        }
    }

    /**
     * Sets the computers.
     *
     * @param computerShells the list of computers to set
     */
    public void setComputers(List<ComputerShell> computerShells, boolean recalcAsynchronously) {
        // Compares the stored ids with the incoming shells to find what was added and removed. For
        // example, stored ids 1 and 2 with incoming shells 2 and 3 give added [3] and removed [1].
        // When neither list has entries, no SQL runs and nothing is recalculated.
        List<Integer> deviceIDs = this.getObjectIDs();
        List<ComputerShell> devicesAdded = new LinkedList<ComputerShell>();
        List<ComputerShell> devicesRemoved = new LinkedList<ComputerShell>();
        Map<Integer, ComputerShell> shellIDMap = new HashMap<Integer, ComputerShell>();
        for (ComputerShell shell : computerShells) {
            shellIDMap.put(shell.getID(), shell);
        }
        //find the removed ids
        List<Integer> removeDeviceIDs = new ArrayList<Integer>();
        for (Integer deviceID : deviceIDs) {
            if (!shellIDMap.containsKey(deviceID)) {
                removeDeviceIDs.add(deviceID);
            }
        }
        Map<Integer, ComputerShell> removeShellIDMap = new HashMap<Integer, ComputerShell>();
        // Shells for all removed ids are loaded in one call. An id with no returned shell adds
        // null to devicesRemoved, and the email code skips null entries.
        for (ComputerShell shell : ComputerHelper.getComputers(removeDeviceIDs)) {
            removeShellIDMap.put(shell.getID(), shell);
        }
        for (ComputerShell newShell : computerShells) {
            if (!deviceIDs.contains(newShell.getID())) {
                devicesAdded.add(newShell);
            }
        }
        for (Integer oldID : deviceIDs) {
            if (!shellIDMap.containsKey(oldID)) {
                devicesRemoved.add(removeShellIDMap.get(oldID));
            }
        }

        if (!devicesAdded.isEmpty() || !devicesRemoved.isEmpty()) {
            // The whole membership is rewritten instead of just the difference: every row is
            // deleted, then every incoming shell is inserted. Passing false stops the empty state
            // in between from being reported as removals.
            this.clearComputerIDs(false); //Clear the ids without recalculating
            PreparedStatement ps = null;
            String sql = "INSERT INTO computer_group_memberships (computer_group_id, computer_id) VALUES(?, ?)";
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setInt(1, this.getID());
                for (ComputerShell shell : computerShells) {
                    ps.setInt(2, shell.getID());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeStatement(ps);
            }
            // The calculation goes to the thread pool only when the caller asks for it and the
            // deferred-scope setting is true, which is the default when the setting is missing.
            // Otherwise it runs on the calling thread before this method returns.
            if (recalcAsynchronously && Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true)) {
                ThreadPool.submit(new ComputerGroupScopeCalculator(this, devicesAdded, devicesRemoved));
            } else {
                new ComputerGroupScopeCalculator(this, devicesAdded, devicesRemoved).smartGroupRecalculated();
            }
        }
    }

    /**
     * Skips the scope calculator. It recomputes dependent groups first, then raises the event,
     * then sends the email, and does nothing when both lists are empty.
     */
    private void smartGroupRecalculatedMinimal(List<? extends ComputerShell> devicesAdded,
            List<? extends ComputerShell> devicesRemoved) {
        if (!devicesAdded.isEmpty() || !devicesRemoved.isEmpty()) {
            this.recalculateChildrenGroups(devicesAdded, devicesRemoved);
            this.notifyMembershipChanged(devicesAdded, devicesRemoved);
            this.sendEmailNotification(devicesAdded, devicesRemoved);
        }
    }

    public void sendDeviceRemovedEmailNotification(ComputerShell c) {
        this.sendEmailNotification(new LinkedList<ComputerShell>(), CollectionUtils.linkedListWithObjects(c));
    }

    /**
     * Does nothing unless notifyOnChange is set. The callback builds the subject and body from the
     * two lists captured here, so the lists must not be changed afterwards.
     */
    void sendEmailNotification(final List<? extends ComputerShell> devicesAdded, final List<? extends ComputerShell> devicesRemoved) {
        if (!notifyOnChange) {
            return;
        }
        UserNotificationService.notify(
                UserNotifications.UserNotificationEvent.SMART_COMPUTER_GROUP_CHANGE, this, new UserNotificationService.UserNotificationCallback() {
                    public String getSubject() {
                        // The subject mentions additions whenever there are any. For example, 3
                        // added and 2 removed in group G gives "3 computers added to G". A single
                        // removal whose shell is null falls back to the count form, "1 computers
                        // removed from G".
                        if (!devicesAdded.isEmpty()) {
                            if (devicesAdded.size() == 1) {
                                return devicesAdded.get(0).getName() + " added to " + ComputerGroup.this.getName();
                            } else {
                                return devicesAdded.size() + " computers added to " + ComputerGroup.this.getName();
                            }
                        } else {
                            if (devicesRemoved.size() == 1 && devicesRemoved.get(0) != null) {
                                return devicesRemoved.get(0).getName() + " removed from " + ComputerGroup.this.getName();
                            } else {
                                return devicesRemoved.size() + " computers removed from " + ComputerGroup.this.getName();
                            }

                        }
                    }

                    public String getMessage() {
                        // Writes an added section and a removed section, with a blank line between
                        // them only when both are present. Each shell is written as a
                        // tab-separated name and link, and null shells are skipped.
                        StringBuffer sb = new StringBuffer();
                        if (!devicesAdded.isEmpty()) {
                            sb.append("The following computers were added to the group \"" + ComputerGroup.this.getName() + "\":\r\n\r\n");
                            for (ComputerShell cs : devicesAdded) {
                                if (cs != null) {
                                    sb.append("\t" + cs.getName() + " \t " + getComputerURI(cs) + "\r\n");
                                }
                            }
                        }

                        if (!devicesAdded.isEmpty() && !devicesRemoved.isEmpty()) {
                            sb.append("\r\n");
                        }

                        if (!devicesRemoved.isEmpty()) {
                            sb.append("The following computers were removed from the group \"" + ComputerGroup.this.getName() + "\":\r\n\r\n");
                            for (ComputerShell cs : devicesRemoved) {
                                if (cs != null) {
                                    sb.append("\t" + cs.getName() + " \t " + getComputerURI(cs) + "\r\n");
                                }
                            }
                        }

                        return sb.toString();
                    }
                });

    }

    private String getComputerURI(ComputerShell shell) {
        // Adds a slash to the server's HTTPS base URL when it lacks one, so that base "B" and "B/"
        // both give "B/" followed by the computer page path and "?id=" with the computer id.
        String jssUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        if (!jssUrl.endsWith("/")) {
            jssUrl = jssUrl + "/";
        }
        return jssUrl + new ComputerHTMLResponse().getRespondToURI() + "?id=" + shell.getID();
    }

    private void clearComputerIDs(boolean recalculate) {
        List<ComputerShell> currentMembership = new ArrayList<ComputerShell>();
        // Current members are read before the delete so that they can be reported as removed.
        // Taking this snapshot after the delete would give an empty list. Each member is loaded
        // one at a time by id.
        if (recalculate) {
            for (Integer memberID : this.getObjectIDs()) {
                currentMembership.add(ComputerHelper.getComputerByID(memberID));
            }
        }

        PreparedStatement ps = null;
        String sql = "DELETE FROM computer_group_memberships WHERE computer_group_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, this.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        if (recalculate) {
            new ComputerGroupScopeCalculator(this, new LinkedList<ComputerShell>(), currentMembership).smartGroupRecalculated();
        }
    }

    public void addComputer(final ComputerShell computerShell, boolean recalculateDevice) {
        addComputers(CollectionUtils.arrayListWithObjects(computerShell), recalculateDevice);
    }

    /**
     * Null or empty input is ignored. Shells are loaded one id at a time, and recalculation always
     * runs through the scope calculator.
     */
    public void addComputerIDs(List<Integer> computerIDs) {
        if (computerIDs == null || computerIDs.isEmpty()) {
            return;
        }
        List<ComputerShell> computerShells = new ArrayList<ComputerShell>();
        for (Integer computerID : computerIDs) {
            computerShells.add(ComputerHelper.getComputerByID(computerID));
        }
        this.addComputers(computerShells, true);
    }

    /**
     * Inserts one row per shell in a single batch, without checking for rows already stored. Only
     * smart groups go on to recalculation: with recalculateDevices set they use the scope
     * calculator, and otherwise they use the minimal path. Static groups raise no event and send
     * no email here.
     */
    public void addComputers(List<? extends ComputerShell> computerShells, boolean recalculateDevices) {
        if (computerShells == null || computerShells.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        String sql = "INSERT INTO computer_group_memberships (computer_group_id, computer_id) VALUES(?, ?)";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (ComputerShell computerShell : computerShells) {
                ps.setInt(1, this.getID());
                ps.setInt(2, computerShell.getID());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        if (this.isSmart() && recalculateDevices) {
            new ComputerGroupScopeCalculator(this, computerShells, new LinkedList<ComputerShell>()).smartGroupRecalculated();
        } else if (this.isSmart()) {
            this.smartGroupRecalculatedMinimal(computerShells, new LinkedList<ComputerShell>());
        }
    }

    public void removeComputer(final ComputerShell computerShell, boolean recalculateDevice) {
       removeComputers(CollectionUtils.arrayListWithObjects(computerShell), recalculateDevice);
    }

    /**
     * Null or empty input is ignored. Shells are loaded one id at a time, and removal always
     * recalculates through the scope calculator.
     */
    public void removeComputerIDs(List<Integer> computerIDs) {
        if (computerIDs == null || computerIDs.isEmpty()) {
            return;
        }
        List<ComputerShell> computerShells = new ArrayList<ComputerShell>();
        for (Integer computerID : computerIDs) {
            computerShells.add(ComputerHelper.getComputerByID(computerID));
        }
        this.removeComputers(computerShells, true);
    }

    /**
     * Deletes each computer's row in one batch; a computer that is not a member is a no-op in SQL.
     * As with addComputers, only smart groups recalculate, using either the scope calculator or
     * the minimal path.
     */
    public void removeComputers(List<? extends ComputerShell> computerShells, boolean recalculateDevices) {
        if (computerShells == null || computerShells.isEmpty()) {
            return;
        }
        PreparedStatement ps = null;
        String sql = "DELETE FROM computer_group_memberships WHERE computer_group_id=? AND computer_id=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            for (ComputerShell computerShell : computerShells) {
                ps.setInt(1, this.getID());
                ps.setInt(2, computerShell.getID());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        if (this.isSmart() && recalculateDevices) {
            new ComputerGroupScopeCalculator(this, new LinkedList<ComputerShell>(), computerShells).smartGroupRecalculated();
        } else if (this.isSmart()) {
            this.smartGroupRecalculatedMinimal(new LinkedList<ComputerShell>(), computerShells);
        }
    }

    public ReconField getReconFieldInstance(String name) {
        return ReconField.getComputerInstance(name);
    }

    public List<ReconField> getCriteria() {
        return this.criteria;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change this group's criteria.
     */
    public void setCriteria(List<ReconField> criteria) {
        this.criteria = criteria;
    }

    public void clearCriteria() {
        this.criteria.clear();
    }

    /**
     * Inserts at the field's own index and shifts later entries. For example, with two criteria
     * and an index of 1, the new field becomes the second entry. The index must be between 0 and
     * the current size, or List.add throws IndexOutOfBoundsException.
     */
    public void addCriteria(ReconField reconField) {
        this.criteria.add(reconField.getIndex(), reconField);
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", this.id);
        description.addAttribute("Name", this.name, false);
        description.addAttribute("Site", this.getSite());
        if (this.isSmart()) {
            description.addAttribute("Type", "Smart Group", false);
            // The first criterion is labeled "Membership Criteria", and each later one is labeled
            // with its and/or joiner, for example "    - and - " followed by 'Name' like 'lab'.
            if (!this.criteria.isEmpty()) {
                ReconField rf = this.criteria.get(0);
                description.addAttribute("Membership Criteria", "'" + rf.getName() + "' " + rf.getSearchType() + " '" + rf.getDeviceCriteriaValue() + "'", false);
            }
            for (int i = 1; i < this.criteria.size(); i++) {
                ReconField rf = this.criteria.get(i);
                description.addAttribute("    - " + rf.getAndOr() + " - ", "'" + rf.getName() + "' " + rf.getSearchType() + " '" + rf.getDeviceCriteriaValue() + "'", false);
            }
        } else {
            description.addAttribute("Type", "Static Group", false);
        }
        return description.toString();
    }

    public boolean isMember(ComputerShell computer) throws AdvancedSearchException {
        // Evaluates the criteria and site against this single computer id without reading the
        // stored membership, so the answer can differ from getObjectIDs until membership is
        // recalculated.
        return AdvancedComputerSearchHelper.isMember(this.getCriteria(), true, this.getSite(), computer.getID());
    }

    public boolean isStaticSiteMatch(final Computer computer) {
        // Always true when site awareness is off. With sites on, a group that has no site or an
        // unassigned site matches any computer. Otherwise the computer needs a site with the same
        // id, so group site 3 and a computer with no site gives false.
        if (SiteHelper.isSiteAware()) {
            boolean isMatch = false;
            Site computerSite = SiteHelper.getSiteForObject(computer);
            Site groupSite = SiteHelper.getSiteForObject(this);
            jamfLog.debug("computerSite:" + computerSite);
            jamfLog.debug("groupSite:" + groupSite);
            //a group without an assigned site matches any computer, otherwise the site ids must be equal
            if (groupSite != null && groupSite.isAssigned()) {
                if (computerSite != null && groupSite != null) {
                    if (computerSite.getID() == groupSite.getID()) {
                        isMatch = true;
                    }
                }
            } else {
                isMatch = true;
            }


            return isMatch;

        } else {
            return true;
        }
    }

    /**
     * Gets a clone copy of the ComputerGroup object.
     *
     * @return a copy of the ComputerGroup object
     */
    @Override
    public ComputerGroup getCopy() {
        // Returns null after logging when cloning throws CloneNotSupportedException.
        try {
            return (ComputerGroup) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("Computer Group CloneNotSupportedException " + cnse);
        }
        return null;
    }

    /**
     * Parses out the <computer_group> fields and sets the values into the
     * object.
     *
     * @param fields The XMLObjectPairs broken out of the <computer_group> XML
     * structure
     */
    public String set_computer_group(List<XMLObjectPair> fields) {
        // Handles the fields in document order and ignores id and any unknown names. is_smart is
        // true only for a case-insensitive "true". A non-blank result is an error message, and
        // parsing stops as soon as a handler returns one.
        String worked = "";
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    //NOP
                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("is_smart".equals(fieldName)) {
                    this.setSmart("true".equalsIgnoreCase((String) fieldValue));
                } else if ("site".equals(fieldName)) {
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.set_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_additions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.add_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_deletions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.delete_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("computers".equals(fieldName)) {
                    worked = set_computers((List<XMLObjectPair>) fieldValue);
                } else if ("computer_additions".equals(fieldName)) {
                    worked = add_computers((List<XMLObjectPair>) fieldValue);
                } else if ("computer_deletions".equals(fieldName)) {
                    worked = delete_computers((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with computer_group";
                continue;
            }
        }
        return worked;
    }

    /**
     * Parses out the <computers> fields and sets the values into the object.
     *
     * @param fields The XMLObjectPair broken out of the <computers> XML
     * structure
     */
    public String set_computers(List<XMLObjectPair> fields) {
        String worked = "";
        // The temporary set is emptied first, so a <computers> list replaces any earlier ids;
        // <computer_additions> in add_computers does not empty it.
        resetTemporaryComputerIdList();
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("size".equals(fieldName)) {
                    //NOP
                } else if ("computer".equals(fieldName)) {
                    worked = set_computer((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with computers";
            }
        }
        return worked;
    }

    /**
     * Parses out the <computer_additions> fields and sets the values into the
     * object.
     *
     * @param fields The XMLObjectPair broken out of the <computer_additions> XML
     * structure
     */
    public String add_computers(List<XMLObjectPair> fields) {
        // Appends to the existing temporary set, which must already be non-null, for example after
        // resetTemporaryComputerIdList or setTemporaryComputerIdList; set_computer calls contains
        // on it.
        String worked = "";
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("size".equals(fieldName)) {
                    //NOP
                } else if ("computer".equals(fieldName)) {
                    worked = set_computer((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with computer additions";
            }
        }
        return worked;
    }

    /**
     * Parses out the <computer> fields and gets the computer object to return
     * into the object. The computer id is stored in the temporary id list.
     *
     * @param fields The XMLObjectPair broken out of the <computer> XML structure
     */
    public String set_computer(List<XMLObjectPair> fields) {
        // Only the first recognized identifier field is used; unknown fields are skipped. For
        // example, fields foo, name=X and id=5 resolve by name, and the id is never read.
        // mac_address and alt_mac_address use the same lookup. If a lookup throws, the next field
        // is tried.
        String worked = "";
        ComputerShell c = null;
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerHelper.getComputerByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerHelper.getComputerByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("alt_mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    c = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    c = ComputerHelper.getComputerByUDID((String) fieldValue);
                } else {
                    continue; //NOP
                }
                break;
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem during computer search " + e;
            }
        }
        // When no computer is found, this message replaces any earlier search error. A computer
        // already in the set is not added again, so a duplicate is not an error.
        if (c == null) {
            worked = "Unable to match computer ";
        } else if (!getTemporaryComputerIdList().contains(c.getID())) {
            getTemporaryComputerIdList().add(c.getID());
        }
        return worked;
    }

    /**
     * Parses out the <computer_deletions> fields and sets the values into the
     * object.
     *
     * @param fields The XMLObjectPair broken out of the <computer_deletions> XML
     * structure
     */
    public String delete_computers(List<XMLObjectPair> fields) {
        // Removes each <computer> entry from the temporary set and stops at the first error
        // message, for example when an entry is not in the set.
        String worked = "";
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("size".equals(fieldName)) {
                    //NOP
                } else if ("computer".equals(fieldName)) {
                    worked = delete_computer((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with computer additions";
            }
        }
        return worked;
    }

    /**
     * Parses out the <computer> fields and gets the computer object to delete
     * out of the object. The computer id is removed from the temporary id list.
     *
     * @param fields The XMLObjectPair broken out of the <computer> XML structure
     */
    public String delete_computer(List<XMLObjectPair> fields) {
        // Resolves the computer the same way set_computer does. The temporary set must already
        // contain its id, or the result is an error naming that id. Because the list is a Set,
        // remove works by value and not by position.
        String worked = "";
        ComputerShell c = null;
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            XMLObjectPair field = (XMLObjectPair) i.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerHelper.getComputerByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerHelper.getComputerByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("alt_mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    c = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    c = ComputerHelper.getComputerByUDID((String) fieldValue);
                } else {
                    continue; //NOP
                }
                break;
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem during computer search " + e;
            }
        }
        if (c == null) {
            worked = "Unable to match computer ";
        } else {
            boolean contains = this.getTemporaryComputerIdList().contains(c.getID());
            if (contains) {
                this.getTemporaryComputerIdList().remove(c.getID());
            } else {
                worked = "Unable to match computer in deletions list id= " + c.getID();
            }
        }
        return worked;
    }

    /**
     * True when any criterion uses one of the six relative-day or date-bound search types; the
     * loop stops at the first match.
     */
    public boolean isTimeBased() {
        boolean isTimeBased = false;
        for (ReconField rf : this.getCriteria()) {
            isTimeBased = ("more than x days ago".equals(rf.getSearchType())
                    || "in more than x days".equals(rf.getSearchType())
                    || "less than x days ago".equals(rf.getSearchType())
                    || "in less than x days".equals(rf.getSearchType())
                    || "before (yyyy-mm-dd)".equals(rf.getSearchType())
                    || "after (yyyy-mm-dd)".equals(rf.getSearchType()));
            if (isTimeBased) {
                break;
            }
        }
        return isTimeBased;
    }

    public boolean hasLicensedSoftwareCriteria(LicensedSoftware ls) {
        for (ReconField rf : this.criteria) {
            // Matches on the licensed-software usage table and an exact, case-sensitive equality
            // between the software name and the criterion value.
            if ("licensed_software_usage".equals(rf.getDatabaseTable()) && ls.getName().equals(rf.getCriteria())) {
                return true;
            }
        }
        return false;
    }

    public void recalculateMembership() {
        //do search here
        String cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInGroup(this.getName(), this.getCriteria());
        if ("".equals(cycleCheck)) {
            // Builds fresh SQL instead of using the cached sqlText, so stale cached text cannot
            // affect the result.
            String sqlText = AdvancedComputerSearchHelper.buildSQL(this.getCriteria(), true, this.getSite(), 0);
            try {
                // Writes the looked-up ids synchronously through setObjectIDs. An empty lookup
                // result therefore clears every row, and a search error is logged and leaves
                // membership as it was.
                this.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(sqlText));
            } catch (AdvancedSearchException e) {
                jamfLog.error(e, e);
            }
        }
    }

    public void recalculateChildrenGroups(List<? extends ComputerShell> computersAdded,
            List<? extends ComputerShell> computerRemoved) {
        // Each changed computer is checked against every dependent group. A computer that the
        // child stores but that no longer matches the child's criteria is marked for removal, and
        // one that now matches but is not stored is marked for addition. For example, a child
        // storing 4 where computer 4 now fails its criteria gets 4 removed.
        List<ComputerShell> computers = new LinkedList<ComputerShell>(computersAdded);
        computers.addAll(computerRemoved);
        Map<ComputerGroup, Delta<Integer>> deltas = new HashMap<ComputerGroup, Delta<Integer>>();
        for (ComputerGroup child : this.getGroupCriteria()) {
            List<Integer> ids = child.getObjectIDs();
            deltas.put(child, new Delta<Integer>(ids));
            for (ComputerShell computer : computers) {
                try {
                    if (null != computer) {
                        if (ids.contains(computer.getID()) && !child.isMember(computer)) {
                            deltas.get(child).remove(computer.getID());
                        } else if (!ids.contains(computer.getID()) && child.isMember(computer)) {
                            deltas.get(child).add(computer.getID());
                        }
                    }
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                }
            }
        }
        // Removals are applied before additions. For smart children, removeComputerIDs and
        // addComputerIDs run their own scope calculation, so changes can cascade to groups further
        // down. The map keys use name-based equality.
        for (ComputerGroup child : deltas.keySet()) {
            if (deltas.get(child).isChanged()) {
                List<Integer> toRemove = new ArrayList<Integer>(deltas.get(child).getRemoved());
                List<Integer> toAdd = new ArrayList<Integer>(deltas.get(child).getAdded());
                child.removeComputerIDs(toRemove);
                child.addComputerIDs(toAdd);
            }
        }
    }

    private Set<ComputerGroup> getGroupCriteria() {
        // Finds the groups that a "Computer Group" criterion lookup returns for this group's name.
        return ComputerGroupHelper.getComputerGroupsWithCriteria("Computer Group", this.getName());
    }

    /**
     * Recomputes each dependent group's whole membership from its criteria, with no computer-level
     * delta.
     */
    public void recalculateChildrenGroups() {
        for (ComputerGroup cg : this.getGroupCriteria()) {
            cg.recalculateMembership();
        }
    }

    public GroupEventShell getEventObject() {
        // The computer flag is always set, which marks the event as coming from a computer group.
        GroupEventShell ges = new GroupEventShell();
        ges.setJSSID(this.getID());
        ges.setName(this.getName());
        ges.setSmartGroup(this.isSmart());
        ges.setComputer(true);
        return ges;
    }

    public void notifyDeviceAdded(ComputerShell c) {
        this.notifyMembershipChanged(CollectionUtils.linkedListWithObjects(c), new LinkedList<ComputerShell>());
    }

    public void notifyDeviceRemoved(ComputerShell c) {
        this.notifyMembershipChanged(new LinkedList<ComputerShell>(), CollectionUtils.linkedListWithObjects(c));
    }

    public void notifyMembershipChanged(List<? extends ComputerShell> devicesAdded,
            List<? extends ComputerShell> devicesRemoved) {
        // Builds an event only when monitors are registered for smart-group computer membership
        // changes and at least one list has entries. Both lists go into the info map, even when
        // one of them is empty.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.SmartGroupComputerMembershipChange)) {
            if (!devicesAdded.isEmpty() || !devicesRemoved.isEmpty()) {
                JAMFEventNotificationParameter params = new JAMFEventNotificationParameter(new SmartGroupComputerMembershipChange(this.getEventObject()));
                params.getInfoMap().put(JAMFEventNotificationParameter.InfoMapKeys.GroupAddedDevices, JAMFEventNotificationCenter.toEventShells(devicesAdded));
                params.getInfoMap().put(JAMFEventNotificationParameter.InfoMapKeys.GroupRemovedDevices, JAMFEventNotificationCenter.toEventShells(devicesRemoved));
                JAMFEventNotificationCenter.getInstance().eventOccurred(params);
            }
        }
    }

    /**
     * Returns the live set, not a copy, and it can be null.
     */
    public Set<Integer> getTemporaryComputerIdList() {
        return this.computerIds;
    }

    public void setTemporaryComputerIdList(List<Integer> computerIds) {
        // Copies the ids into a new set, which drops duplicates; a null list throws.
        this.computerIds = new HashSet<Integer>(computerIds);
    }

    public void clearTemporaryComputerIdList() {
        // null marks the temporary list as unused. resetTemporaryComputerIdList gives an empty set
        // instead, which add_computers and the per-computer parsers need.
        this.computerIds = null;
    }

    public void resetTemporaryComputerIdList() {
        this.computerIds = new HashSet<Integer>();
    }

    @Override
    public Map<DashboardMetric, DashboardMetricData> getDashboardData(DashboardContext context) {
        Map<DashboardMetric, DashboardMetricData> data = new LinkedHashMap<DashboardMetric, DashboardMetricData>();
        // The computer count comes from size(), and the link opens the smart group page for this
        // id with o=v.
        data.put(
                DashboardMetric.COMPUTERS,
                new DashboardMetricData(size(), null, new SmartComputerGroupHTMLResponse().getRespondToURI() + "?id=" + this.id + "&o=v"));
        return data;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public List<? extends CRUDObject> getDependencies() {
        // Collects the dependent smart groups and advanced computer searches that a "Computer
        // Group" criterion lookup returns for this group's name.
        String groupName = this.getName();
        List<CRUDObject> dependsOn = new ArrayList<CRUDObject>();
        for (ComputerGroup cg : ComputerGroupHelper.getComputerGroupsWithCriteria("Computer Group", groupName)) {
            dependsOn.add((SmartComputerGroup) cg);
        }
        for (AdvancedComputerSearch acs : AdvancedComputerSearchHelper.getAdvancedComputerSearchesWithCriteria("Computer Group", groupName)) {
            dependsOn.add(acs);
        }
        return dependsOn;
    }
}
