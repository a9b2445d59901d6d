/*
 * Abstract user group model that passes create, read, update and delete to a helper chosen by the
 * group's concrete type, applies API field lists to the group, and reacts when a smart group's
 * membership changes. The API setters walk lists of name/value pairs and build the chosen members
 * in the temporary ID list; each returns an empty string on success or a message, and the first
 * message stops the walk. On a membership change, smartGroupRecalculated recalculates the devices
 * and computers tied to the affected users, resends matching VPP invitations, recalculates VPP
 * assignments and may send an email summary. The member count is read from the membership table.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.group.Group;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHTMLResponse;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.CRUDObjectUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class UserGroup extends Group<User> implements Cloneable, CriteriaBasedObject, DashboardWidget {

    private static Logger jamfLog = Logger.getLogger(UserGroup.class);

    public UserGroup() {
    }

    public UserGroup(ResultSet rs) throws SQLException {
        super(rs);
    }

    /**
     * Fills in the privilege names and display names the base class uses, and marks user groups as
     * tied to sites.
     */
    @Override
    protected void init() {
        this.privilegeCreate = "Create User Groups";
        this.privilegeRead = "Read User Groups";
        this.privilegeUpdate = "Update User Groups";
        this.privilegeDelete = "Delete User Groups";
        this.humanReadableName = "User Group";
        this.humanReadableNamePlural = "User Groups";
        this.siteAware = true;
    }

    /**
     * Each CRUD call builds a new helper through UserGroupHelper.get, so the group must be a
     * SmartUserGroup or a StaticUserGroup.
     */
    @Override
    public boolean create(Account user) {
        return UserGroupHelper.get(this).create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Reloads by ID and returns the object the helper reads, not this instance.
        return UserGroupHelper.get(this).read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return UserGroupHelper.get(this).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return UserGroupHelper.get(this).delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_USER_GROUP;
    }

    /**
     * Returns the result of clone(), or logs and returns null if cloning is refused.
     */
    @Override
    public UserGroup getCopy() {
        try {
            return (UserGroup) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("User Group CloneNotSupportedException " + cnse);
            return null;
        }
    }

    /**
     * Applies each pair in list order and skips id; names it does not know are ignored. users,
     * user_additions and user_deletions apply only while the group is not smart, so order matters:
     * with is_smart=true earlier in the list, a later users entry is ignored. String values are
     * cast directly, so a value of the wrong type throws ClassCastException. Returns the first
     * non-blank message from a site, criteria or member step, or an empty string when every field
     * applied.
     */
    public String set_user_group(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if (!"id".equals(fieldName)) {
                if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("is_smart".equals(fieldName)) {
                    this.setSmart("true".equalsIgnoreCase((String) fieldValue));
                } else if ("is_notify_on_change".equals(fieldName)) {
                    this.setNotifyOnChange("true".equalsIgnoreCase((String) fieldValue));
                } else if ("site".equals(fieldName)) {
                    worked = (new APIScopeSiteUtils()).set_site(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.set_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_additions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.add_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_deletions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.delete_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("users".equals(fieldName) && !this.isSmart()) {
                    worked = this.set_users((List<XMLObjectPair>) fieldValue);
                } else if ("user_additions".equals(fieldName) && !this.isSmart()) {
                    worked = this.add_users((List<XMLObjectPair>) fieldValue);
                } else if ("user_deletions".equals(fieldName) && !this.isSmart()) {
                    worked = this.delete_users((List<XMLObjectPair>) fieldValue);
                }
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Replaces the membership: the temporary ID list is cleared first, then each user entry goes
     * through set_user. An exception is logged and sets "Problem with users", but continue skips
     * the stop check. A later user entry overwrites that message, so the message survives only if
     * no later user entry follows it.
     */
    public String set_users(List<XMLObjectPair> fields) {
        String worked = "";
        this.resetTemporaryIdList();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if (!"size".equals(fieldName) && "user".equals(fieldName)) {
                    worked = this.set_user((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with users";
                continue;
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Resolves one user from its id or username sub-fields. The last recognised field decides, and
     * a non-numeric id is ignored. An id made of digits that is beyond int range makes parseInt
     * throw; set_users catches this and add_users does not. If no user is found it returns "Unable
     * to match user " with a trailing space. A found user is added once, so duplicates are
     * dropped.
     */
    public String set_user(List<XMLObjectPair> fields) {
        String worked = "";
        User u = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName) && StringUtils.isNumeric((String) fieldValue)) {
                u = UserHelper.getUserById(Integer.parseInt((String) fieldValue));
            } else if ("username".equals(fieldName)) {
                u = UserHelper.getUserByUsername((String) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        if (u == null) {
            worked = "Unable to match user ";
        } else if (!this.getTemporaryIdList().contains(u.getID())) {
            this.getTemporaryIdList().add(u.getID());
        }
        return worked;
    }

    /**
     * Unlike set_users, keeps the current temporary list and appends to it. It stops at the first
     * entry that fails, and additions already made in the same call stay in the list.
     */
    public String add_users(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if (!"size".equals(fieldName) && "user".equals(fieldName)) {
                worked = this.set_user((List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Removes each listed user from the temporary list and stops at the first failure; removals
     * already done are not undone.
     */
    public String delete_users(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if (!"size".equals(fieldName) && "user".equals(fieldName)) {
                worked = this.delete_user((List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Resolves the user the same way as set_user. A found user who is not in the temporary list
     * fails with a message that includes the user's ID.
     */
    public String delete_user(List<XMLObjectPair> fields) {
        String worked = "";
        User u = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName) && StringUtils.isNumeric((String) fieldValue)) {
                u = UserHelper.getUserById(Integer.parseInt((String) fieldValue));
            } else if ("username".equals(fieldName)) {
                u = UserHelper.getUserByUsername((String) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        if (u == null) {
            worked = "Unable to match user ";
        } else if (this.getTemporaryIdList().contains(u.getID())) {
            this.getTemporaryIdList().remove(u.getID());
        } else {
            worked = "Unable to match user in deletions list id= " + u.getID();
        }
        return worked;
    }

    /**
     * Raises the smart-group-change notification, and the callback builds the text from the two
     * lists. The subject names additions only: one added user gives "<user name> added to <group
     * name>", and three give "3 users added to <group name>". Removals appear in the subject only
     * when nothing was added.
     */
    @Override
    public void sendEmailNotification(final List<User> add, final List<User> remove) {
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.SMART_USER_GROUP_CHANGE, this, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {
                if (!add.isEmpty()) {
                    if (add.size() == 1) {

                        return add.get(0).getName() + " added to " + UserGroup.this.getName();
                    } else {
                        return add.size() + " users added to " + UserGroup.this.getName();
                    }
                } else {
                    if (remove.size() == 1) {
                        return remove.get(0).getName() + " removed from " + UserGroup.this.getName();
                    } else {
                        return remove.size() + " users removed from " + UserGroup.this.getName();
                    }
                }
            }

            @Override
            public String getMessage() {
                // The body lists added users, then removed users, one per line as a tab, the name
                // and a link to the user page, with CRLF line endings. A blank line separates the
                // two sections only when both are present, and null entries are skipped.
                StringBuffer sb = new StringBuffer();
                if (!add.isEmpty()) {
                    sb.append("The following users were added to the group \"" + UserGroup.this.getName() + "\":\r\n\r\n");
                    for (User user : add) {
                        if (user != null) {
                            sb.append("\t" + user.getName() + " \t " + UserGroup.this.getUserURI(user) + "\r\n");
                        }
                    }
                }
                if (!add.isEmpty() && !remove.isEmpty()) {
                    sb.append("\r\n");
                }
                if (!remove.isEmpty()) {
                    sb.append("The following users were removed from the group \"" + UserGroup.this.getName() + "\":\r\n\r\n");
                    for (User user : remove) {
                        if (user != null) {
                            sb.append("\t" + user.getName() + " \t" + UserGroup.this.getUserURI(user) + "\r\n");
                        }
                    }
                }
                return sb.toString();
            }
        });
    }

    /**
     * Builds an absolute link from the server's HTTPS base URL plus the user page path and ?id=. A
     * slash is appended to a base that lacks one, so the path is not joined straight onto the
     * host.
     */
    private String getUserURI(User user) {
        String jssUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        if (!jssUrl.endsWith("/")) {
            jssUrl += "/";
        }
        return jssUrl + new UserHTMLResponse().getRespondToURI() + "?id=" + user.getID();
    }

    /**
     * Returns at once when nothing changed, so no device work or empty notification takes place.
     * Otherwise the added and removed user IDs are merged into one list. That list selects the
     * linked mobile devices, Apple TVs and computers, and each managed one is recalculated in
     * turn.
     */
    @Override
    public void smartGroupRecalculated(List<User> objectsAdded, List<User> objectsRemoved) {
        if (objectsAdded.isEmpty() && objectsRemoved.isEmpty()) {
            return;
        }
        List<Integer> userIds = new ArrayList<>();
        userIds.addAll(CRUDObjectUtils.getIDs(objectsAdded));
        userIds.addAll(CRUDObjectUtils.getIDs(objectsRemoved));
        jamfLog.debug("Recalculating user group changed users: " + userIds.size());
        List<Integer> mobileDeviceIds = UserHelper.getObjectsForUserIds(userIds, ObjectConstants.TYPE_MOBILE_DEVICE);
        jamfLog.debug("Recalculating user group mobile devices: " + mobileDeviceIds.size());
        List<MobileIOSDevice> devices = MobileDeviceHelper.getInstance(MobileIOSDeviceHelper.class).getManagedDevices(mobileDeviceIds);
        for (MobileIOSDevice device : devices) {
            MobileDeviceHelper.getInstance(MobileIOSDeviceHelper.class).recalculate(device);
        }
        List<Integer> appleTvIds = UserHelper.getObjectsForUserIds(userIds, ObjectConstants.TYPE_APPLE_TV);
        List<AppleTV> tvs = MobileDeviceHelper.getInstance(AppleTVHelper.class).getManagedDevices(appleTvIds);
        for (AppleTV tv : tvs) {
            MobileDeviceHelper.getInstance(AppleTVHelper.class).recalculate(tv);
        }
        List<Integer> computerIds = UserHelper.getObjectsForUserIds(userIds, ObjectConstants.TYPE_COMPUTER);
        jamfLog.debug("Recalculating user group computers: " + computerIds.size());
        List<ComputerShell> computers = ComputerHelper.getManagedComputers(computerIds);
        for (ComputerShell computer : computers) {
            ComputerHelper.recalculate(computer);
        }
        jamfLog.debug("Recalculating user group invitations");
        // Every VPP invitation whose user groups include this group is sent again, and only to the
        // added users.
        List<VPPInvitation> invitations = VPPInvitationHelper.getAllInvitations();
        for (VPPInvitation invitation : invitations) {
            if (invitation.getUserGroupIDs().contains(this.getID())) {
                VPPInvitationHelper.sendInvitations(invitation, objectsAdded, false);
            }
        }
        jamfLog.debug("Recalculating user group assignments");
        // Assignments are recalculated for removed users before added users.
        VppAssignmentHelper.recalculateForUsers(objectsRemoved);
        VppAssignmentHelper.recalculateForUsers(objectsAdded);
        if (this.isNotifyOnChange()) {
            sendEmailNotification(objectsAdded, objectsRemoved);
        }
        jamfLog.debug("Recalculating user group finished");
    }

    /**
     * Turns the ID lists into users and handles them the same way as the user-list form.
     */
    @Override
    public void smartGroupRecalculatedIds(List<Integer> added, List<Integer> removed) {
        smartGroupRecalculated(UserHelper.getUsers(added), UserHelper.getUsers(removed));
    }

    @Override
    public ReconField getReconFieldInstance(String name) {
        return ReconFieldHelper.getField(name, ReconFieldHelper.ReconFieldType.USER);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns a single USERS metric: the member count from size() and a link to this group's smart
     * group page with o=v.
     */
    @Override
    public Map<DashboardWidget.DashboardMetric, DashboardMetricData> getDashboardData(DashboardContext context) {
        Map<DashboardWidget.DashboardMetric, DashboardMetricData> data = new LinkedHashMap<>();
        data.put(DashboardMetric.USERS, new DashboardMetricData(size(), null,
                new SmartUserGroupHTMLResponse().getRespondToURI() + "?id=" + this.getID() + "&o=v"));
        return data;
    }

    /**
     * Counts rows in the membership table, so the result reflects saved membership rather than the
     * temporary list. Any error is logged and gives 0.
     */
    @Override
    public int size() {
        int result = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(user_id)" +
                    " FROM user_object_group_memberships" +
                    " WHERE user_group_id=?");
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

    @Override
    public GenericAdvancedSearchHelper.SearchType getSearchType() {
        return GenericAdvancedSearchHelper.SearchType.USER;
    }
}
