/*
 * Stores VPP assignments in the database: each has a name, an admin account and the adam IDs it
 * licenses. A static list and ID map of every assignment are rebuilt by refresh. Recalculation
 * works one admin account at a time. It keeps users with a non-retired VPP user account, finds the
 * assignments that scope each user, and compares the user-license pairs they need with the pairs
 * they hold. The differences are filtered for shared iTunes account hashes, free license counts
 * and revokability, then revoked and assigned in batches through VppServiceHelper. Pending
 * mobile-device install commands are then reactivated, and insufficient-license notifications are
 * rewritten on each run.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppAssignmentLicenseDisplayBean;
import com.pelreren.jss.objects.vppservice.IBatchAssignmentProgress;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@DependsOn(LDAPServerHelper.class)
public class VppAssignmentHelper extends CRUDHelper<VppAssignment> {

    private final static Logger jamfLog = Logger.getLogger(VppAssignmentHelper.class);

    /**
     * Sorted by name as loaded by refresh, and shared by every instance and static method. It is
     * replaced as a whole on each refresh rather than edited in place, so readers see either the
     * old list or the new one.
     */
    private static List<VppAssignment> vppAssignments = null;
    /**
     * The same assignments keyed by ID. Both static fields start null and are set only in refresh,
     * so the static readers need refresh to have run first.
     */
    private static Map<Integer, VppAssignment> vppAssignmentsMap = null;

    public VppAssignmentHelper() {
        super(new VppAssignment());
    }

    @Override
    protected boolean create(VppAssignment object) {
        // Insert an empty row to get an ID, then fill it in; the row is removed again if that fails.
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "INSERT INTO vpp_assignment () VALUES()";
            ps = DataSource.prepareStatementForAutoID(sql);
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            // The ID must be set before update, because update writes by vpp_assignment_id and
            // stores the license rows under it.
            object.setID(id);
        } catch (Exception t) {
            jamfLog.error("", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (success) {
            // Besides the row, update replaces the stored license rows and posts the
            // recalculation-pending notification for the new ID.
            success = update(object);

            if (!success) {
                // Removes the reserved row so a half-created assignment does not stay behind. The
                // method still returns false.
                delete(object);
            }
        }

        return success;
    }

    /**
     * Loads one assignment by ID and fills its three adam ID lists. It returns null when no row
     * matches or the query fails; the error is only logged.
     */
    @Override
    protected VppAssignment read(int id) {
        VppAssignment result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_assignment WHERE vpp_assignment_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                result = new VppAssignment(rs);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // License lists are filled only when a row was found, and only after the statement is
        // closed, since the lookup runs its own queries.
        if (result != null) {
            lookupLicenseLists(result);
        }

        return result;
    }

    /**
     * Writes the name and admin account. On success it replaces the stored license rows and saves
     * a recalc-pending notification keyed by this assignment's object type and ID. Only the row
     * update decides the return value; errors while writing license rows are logged and do not
     * change it.
     */
    @Override
    protected boolean update(VppAssignment object) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            String sql = "UPDATE vpp_assignment SET name=?, vpp_admin_account_id=? WHERE vpp_assignment_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, object.getName());
            ps.setInt(2, object.getVppAdminAccountId());
            ps.setInt(3, object.getID());
            DataSource.execute(ps);

        } catch (Exception t) {
            jamfLog.error("", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        if (success) {
            // Runs only after the row update worked, so a failed update leaves the old license
            // rows in place.
            updateLicenseLists(object);
            // Flag that a recalculation is pending for this assignment
            UINotification notification = new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, "Recalculation pending");
            UINotificationHelper.saveNotification(notification, object.getObjectID(), object.getID());
        }

        return success;
    }

    /**
     * Finds the assignments deployed to an object by matching its object type and ID in
     * vpp_assignment_deployment. Each ID is resolved through the static cache, so the cache must
     * be loaded, and an ID missing from it adds a null element. On a query error, whatever was
     * collected so far is returned.
     */
    public List<VppAssignment> getAssignmentsForTarget(CRUDObject crudObject) {
        List<VppAssignment> assignments = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT returns each assignment once, even when several deployment rows link it to
            // the same target.
            String sql = "SELECT DISTINCT vpp_assignment_id FROM vpp_assignment_deployment WHERE target_type=? AND target_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, crudObject.getObjectID());
            ps.setInt(2, crudObject.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                assignments.add(VppAssignmentHelper.getVppAssignmentById(rs.getInt("vpp_assignment_id")));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return assignments;
    }

    /**
     * Reads the stored adam IDs of one assignment. The list is empty when there are none or when
     * the query fails.
     */
    private List<Long> getAdamIdsForAssignment(VppAssignment assignment) {
        List<Long> results = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_assignment_licenses WHERE vpp_assignment_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, assignment.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                long adamId = rs.getLong("adam_id");
                results.add(adamId);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return results;
    }

    /**
     * Replaces the stored license rows. The three in-memory lists are merged, all old rows for the
     * assignment are deleted, and the merged IDs are inserted in one batch. The split by type is
     * not stored; lookupLicenseLists rebuilds it from the program licenses.
     */
    private void updateLicenseLists(VppAssignment assignment) {

        List<Long> adamIds = new LinkedList<>();
        adamIds.addAll(assignment.getMobileDeviceAppAdamIds());
        adamIds.addAll(assignment.getOsxAppAdamIds());
        adamIds.addAll(assignment.getEbookAdamIds());

        // dump existing IDs
        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM vpp_assignment_licenses WHERE vpp_assignment_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, assignment.getID());
            DataSource.execute(ps);

            // The delete statement is closed here because the variable is reused for the insert,
            // and the finally block closes only the statement the variable holds at the end.
            DataSource.closeStatement(ps);

            sql = "INSERT INTO vpp_assignment_licenses (vpp_assignment_id, adam_id) VALUES(?,?)";
            ps = DataSource.prepareStatementForExecute(sql);

            // With all three lists empty the batch holds no rows, so the assignment is left with
            // no license rows. An error after the delete is only logged and also leaves none.
            for (long adamId : adamIds) {
                ps.setInt(1, assignment.getID());
                ps.setLong(2, adamId);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Splits the stored adam IDs into mobile, macOS and ebook lists using the product type of the
     * matching program license under the assignment's admin account. IDs with no such license, or
     * with any other product type, land in none of the lists. The three new lists replace the
     * assignment's in-memory ones.
     */
    private void lookupLicenseLists(VppAssignment assignment) {
        List<Long> adamIds = getAdamIdsForAssignment(assignment);

        List<Long> mobileDeviceAppIds = new LinkedList<>();
        List<Long> osxAppIds = new LinkedList<>();
        List<Long> ebookIds = new LinkedList<>();
        for (long adamId : adamIds) {
            // Find the license and determine what type of item this is
            VPPProgramLicense vpl = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(adamId, assignment.getVppAdminAccountId());

            if (vpl != null) {
                String productType = vpl.getProductType();
                // iPhone and iPad apps both count as mobile-device apps.
                if (productType.equals(StoreSearchEntity.iPhoneApp.getKind()) || productType.equals(StoreSearchEntity.iPadApp.getKind())) {
                    mobileDeviceAppIds.add(adamId);
                } else if (productType.equals(StoreSearchEntity.MacApp.getKind())) {
                    osxAppIds.add(adamId);
                } else if (productType.equals(StoreSearchEntity.EBook.getKind())) {
                    ebookIds.add(adamId);
                }
            }
        }
        assignment.setMobileDeviceAppAdamIds(mobileDeviceAppIds);
        assignment.setOsxAppAdamIds(osxAppIds);
        assignment.setEbookAdamIds(ebookIds);
    }

    /**
     * Recalculates every user for every admin account. Listeners are looked up by admin account
     * ID.
     */
    public static void recalculate(Map<Integer, VppAssignmentRecalcProgressListener> progressListeners) {
        recalculateForUsersAndAdminAccounts(null, null, null, progressListeners);
    }

    /**
     * Recalculates only the given users, across every admin account.
     */
    public static void recalculateForUsers(Collection<User> users) {
        recalculateForUsersAndAdminAccounts(users, null, null, null);
    }

    /**
     * Recalculates every user, but only for the given admin accounts.
     */
    public static void recalculateForAdminAccounts(Collection<VPPAdminAccount> adminAccounts) {
        recalculateForUsersAndAdminAccounts(null, adminAccounts, null, null);
    }

    /**
     * Limits the run to the assignment's own admin account. The given object replaces the cached
     * assignment with the same ID, so its in-memory scope and license lists are what get applied.
     */
    public static void recalculateForAssignment(VppAssignment assignment) {
        VPPAdminAccount adminAccount = VPPAdminAccountHelper.getVppAdminAccount(assignment.getVppAdminAccountId());
        recalculateForUsersAndAdminAccounts(null, Collections.singleton(adminAccount), assignment, null);
    }

    // users: only these users are looked at; null means all users.
    // adminAccounts: only assignments of these VPP admin accounts are looked at; null means all accounts.
    // assignment: if not null, it replaces the cached assignment with the same ID (or is added as a new one),
    // so its in-memory scope is used.
    public static void recalculateForUsersAndAdminAccounts(Collection<User> users, Collection<VPPAdminAccount> adminAccounts, VppAssignment assignment, Map<Integer, VppAssignmentRecalcProgressListener> recalcProgressListeners) {
        /*
            For each admin account:
                work out the licenses each user needs from the assignments in scope,
                compare them with the licenses the users hold now,
                revoke what is no longer needed and assign what is missing.
        */

        // if they gave us the list we use it, if not we look up all VPP admin accounts
        Collection<VPPAdminAccount> adminAccountsToCheck = adminAccounts;
        // Null means every admin account. An empty collection means none, so nothing is
        // recalculated.
        if (adminAccountsToCheck == null) {
            adminAccountsToCheck = VPPAdminAccountHelper.getVppAdminAccounts();
        }

        // Accounts with revoked tokens are skipped, so nothing is revoked because of them.
        adminAccountsToCheck = VPPAdminAccountHelper.removeRovokedTokens(adminAccountsToCheck);

        // An empty map stands in for missing listeners, so the per-account lookup below needs no
        // null check. Accounts without a listener get a new one built with a null argument.
        Map<Integer, VppAssignmentRecalcProgressListener> progressListeners = recalcProgressListeners;
        if (progressListeners == null) {
            progressListeners = new HashMap<>();
        }

        // Reads the static cache, so refresh must have run before any recalculation.
        List<VppAssignment> allAssignments = getAllVppAssignments();

        // Set when the given assignment matched a cached ID. The step after the loop uses it to
        // tell whether that assignment is new.
        boolean replacedAssignment = false;
        // Group the assignments by VPP admin account
        Map<Integer, List<VppAssignment>> assignmentsByAdminAccount = new HashMap<>();
        for (VppAssignment va : allAssignments) {
            VppAssignment actual = va; // by default va is the actual one, so use it

            // If a single assignment with a new scope was given, use that in-memory version instead of the cached one.
            if (assignment != null && va.getID() == assignment.getID()) {
                // Grouping uses the given object's own admin account ID, so an account change on
                // that object already takes effect in this run.
                actual = assignment;
                replacedAssignment = true;
            }

            // Each account key gets its list on first use. Accounts with no assignments have no
            // key, and their lookups later return null.
            if (assignmentsByAdminAccount.get(actual.getVppAdminAccountId()) == null) {
                assignmentsByAdminAccount.put(actual.getVppAdminAccountId(), new LinkedList<VppAssignment>());
            }
            assignmentsByAdminAccount.get(actual.getVppAdminAccountId()).add(actual);
        }

        // A new assignment is being added
        if (assignment != null && !replacedAssignment) {
            // A given assignment whose ID is not in the cache is appended to its account's group.
            // Example: with ID 7 given and no cached ID 7, the loop above never matches, so ID 7
            // is added here.
            if (assignmentsByAdminAccount.get(assignment.getVppAdminAccountId()) == null) {
                assignmentsByAdminAccount.put(assignment.getVppAdminAccountId(), new LinkedList<VppAssignment>());
            }
            assignmentsByAdminAccount.get(assignment.getVppAdminAccountId()).add(assignment);
        }

        // if they gave us the list we use it, if not we look up all users
        Collection<User> usersToCalculate = users;
        // Null means every user. The same collection is filtered again for each admin account
        // below.
        if (usersToCalculate == null) {
            usersToCalculate = UserHelper.getAllUsers();
        }

        // Created once and passed to every scope call for every admin account in this run.
        DeployableObject.UserScopeCalculationCache cache = new DeployableObject.UserScopeCalculationCache();

        // Defaults to false. When the batch scope lookup throws NamingException, the account is
        // skipped unless this setting allows falling back to per-user lookups.
        boolean failoverOnBatchFailEnabled = Knobs.getBooleanValue(SettingsKeys.VPP_Assignment_Batch_Lookup_Failover_Enabled, false);

        for (VPPAdminAccount adminAccount : adminAccountsToCheck) {
            // Listeners are keyed by admin account ID.
            VppAssignmentRecalcProgressListener progressListener = progressListeners.get(adminAccount.getID());
            if (progressListener == null) {
                progressListener = new VppAssignmentRecalcProgressListener(null);
            }

            // Keeps only users who have a VPP user account under this admin account that is not
            // Retired. The per-user loop below checks the same thing again while it fetches that
            // account.
            List<User> usersToCalculateForAccount = new ArrayList<>();
            for (User u : usersToCalculate) {
                VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(u.getID(), adminAccount.getID());
                if (vua == null || vua.getStatus() == VPPUserAccount.VPPAccountStatus.Retired) {
                    continue;
                }
                usersToCalculateForAccount.add(u);
            }

            // Keep track of all the license-user pairs that are in scopes.
            Set<LicenseAssignment> neededLicenseAssignments = new HashSet<>();
            // Needed pairs come from scope and current pairs from the licenses users hold now.
            // Repeated pairs collapse according to LicenseAssignment's equals and hashCode.
            Set<LicenseAssignment> currentLicenseAssignments = new HashSet<>();

            // Records which assignments asked for each pair, so a shortage is reported on those
            // assignments.
            OOLHandler outOfLicenses = new OOLHandler();

            // Stays true unless the batch lookup threw NamingException. When false, every user
            // falls through to the per-user lookup.
            boolean groupLookupSucceed = true;
            Map<User, List<VppAssignment>> usersWithScope = new HashMap<>();
            // Null when the account has no assignments. The batch lookup is then skipped and each
            // user ends with an empty scope, so all their revokable licenses become candidates for
            // revocation.
            List<VppAssignment> assignmentsForAccount = assignmentsByAdminAccount.get(adminAccount.getID());
            if (assignmentsForAccount != null) {
                try {
                    usersWithScope = DeployableObject.getUsersInScope(usersToCalculateForAccount, assignmentsForAccount, cache);
                } catch (NamingException e) {
                    jamfLog.error("Error calculating group scope", e);
                    groupLookupSucceed = false;
                    // Without failover, the rest of this admin account is skipped, so none of its
                    // licenses change in this run.
                    if (!failoverOnBatchFailEnabled) {
                        // Without failover enabled, skip the per-user lookup for this account
                        continue;
                    }
                } catch (Exception e) {
                    // Any other error skips the account whatever the failover setting is.
                    jamfLog.error("Error calculating VPP Assignment", e);
                    continue;
                }
            }


            for (User user : usersToCalculateForAccount) {
                VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), adminAccount.getID());
                if (vua == null || vua.getStatus() == VPPUserAccount.VPPAccountStatus.Retired) {
                    continue;
                }

                List<VppAssignment> inScope = null;
                // Uses the batch result when it succeeded and contains this user. A user missing
                // from that map gets a lookup of their own.
                if (groupLookupSucceed && usersWithScope != null && usersWithScope.containsKey(user)) {
                    inScope = usersWithScope.get(user);
                } else {
                    try {
                        List<VppAssignment> assignments = assignmentsByAdminAccount.get(adminAccount.getID());
                        if (assignments != null) {
                            inScope = DeployableObject.getInScope(user, assignmentsByAdminAccount.get(adminAccount.getID()), cache);
                        } else {
                            inScope = new ArrayList<>();
                        }
                    } catch (NamingException ne) {
                        // log that we were unable to calculate scope for that user
                        jamfLog.error("Error calculating scope for user " + user.getID(), ne);
                        // The skip happens before this user's current licenses are read, so the
                        // user enters neither set and nothing is assigned or revoked for them.
                        continue;
                    }
                }
                for (VppAssignment va : inScope) {
                    // Build the set of user-license pairs the assignments in scope need.
                    for (long adamId : va.getMobileDeviceAppAdamIds()) {
                        // Built with -1 as the third argument, while the current pairs below carry
                        // the license's own ID.
                        LicenseAssignment la = new LicenseAssignment(adamId, vua, -1);
                        // Called for every scoped assignment, so a pair wanted by two assignments
                        // is linked to both for shortage messages.
                        outOfLicenses.addAssignmentObject(la, va);
                        neededLicenseAssignments.add(la);
                    }
                    for (long adamId : va.getOsxAppAdamIds()) {
                        LicenseAssignment la = new LicenseAssignment(adamId, vua, -1);
                        outOfLicenses.addAssignmentObject(la, va);
                        neededLicenseAssignments.add(la);
                    }
                    for (long adamId : va.getEbookAdamIds()) {
                        LicenseAssignment la = new LicenseAssignment(adamId, vua, -1);
                        outOfLicenses.addAssignmentObject(la, va);
                        neededLicenseAssignments.add(la);
                    }
                }

                List<VPPAssociatedLicense> licenses = VPPLicenseHelper.getLicensesForUser(vua);
                for (VPPAssociatedLicense val : licenses) {
                    // Keeps the revokable flag, which the later revoke and license-count filters
                    // read.
                    currentLicenseAssignments.add(new LicenseAssignment(val.getAdamID(), vua, val.getAppleLicenseID(), val.isRevokable()));
                }

            }

            // Sets.difference gives views over the two sets, which are not changed afterwards.
            // Example: needed {(A,u1),(B,u1)} and current {(B,u1),(C,u1)} give toAssign {(A,u1)}
            // and toRevoke {(C,u1)}.
            Set<LicenseAssignment> toAssign = Sets.difference(neededLicenseAssignments, currentLicenseAssignments);
            Set<LicenseAssignment> toRevoke = Sets.difference(currentLicenseAssignments, neededLicenseAssignments);

            // Drops new pairs that would give the same content twice to one iTunes account hash.
            toAssign = filterAssignmentsOnDuplicateUsers(toAssign, toRevoke, currentLicenseAssignments);

            // Filter out licenses we don't have.
            // Clear earlier out-of-license notifications for this account's assignments first.
            outOfLicenses.clearNotifications(assignmentsByAdminAccount.get(adminAccount.getID()));
            // Uses the counts of all this account's program licenses. Pending revocations count as
            // freed licenses, and any shortages found are saved as notifications inside this call.
            toAssign = filterAssignmentsOnLicenseCount(toAssign, toRevoke, VPPProgramLicenseHelper.getAllLicenses(adminAccount.getID()), outOfLicenses);

            // Filtered after the count step, which already ignores non-revokable pairs on its own.
            toRevoke = filterRevocationsOnRevocable(toRevoke);

            // Sized from the final filtered sets, so progress percentages match the work that is
            // actually sent.
            AssignmentUtils.AssignmentProgressCounters progressCounters = new AssignmentUtils.AssignmentProgressCounters(toRevoke.size(), toAssign.size());

            boolean changesMade = false;

            // Revokes run before assigns because the license count above already treated
            // revocations as freed licenses.
            changesMade |= batchRevokeLicenses(toRevoke, adminAccount, progressListener, progressCounters);

            // Filled by batchAssignLicenses with the adam IDs each user actually received.
            Map<VPPUserAccount, List<Long>> assignedAdamIds = new HashMap<>();
            changesMade |= batchAssignLicenses(toAssign, adminAccount, assignedAdamIds, progressListener, progressCounters);

            // Also true when only revocations happened. assignedAdamIds is then empty and no
            // installs are resumed.
            if (changesMade) {
                // changes were made, we must update the VPP counts
                VPPProgramLicenseHelper.updateLicenseCountsForVPPUserAccoun(adminAccount);

                // Resume the pending install commands on the devices of users that got new licenses
                int usersDone = 0;
                // The loop runs only when this is above zero, so the division below never divides
                // by zero. Example: 3 users report 33, 66, then 100.
                int totalUsers = assignedAdamIds.entrySet().size();
                for (Map.Entry<VPPUserAccount, List<Long>> e : assignedAdamIds.entrySet()) {
                    usersDone += 1;
                    progressListener.setStatus((int) (0d + 100d * usersDone / totalUsers), "Resuming installs for user (" + usersDone + " of " + totalUsers + ")", false);
                    resumeInstall(e.getKey(), e.getValue());
                }
            }

            // give this a value in case they're waiting for it
            progressListener.setStatus(100, "Complete", true);

        }
    }

    // Only licenses that can be revoked are kept.
    protected static Set<LicenseAssignment> filterRevocationsOnRevocable(Set<LicenseAssignment> toRevoke) {
        // An empty input is returned as it is. Otherwise a new set holds only the revokable pairs,
        // and the input, which may be a Sets view, is left unchanged.
        if (toRevoke.isEmpty()) {
            return toRevoke;
        }

        final Set<LicenseAssignment> toRevokeTmp = new HashSet<>();

        for (LicenseAssignment la : toRevoke) {
            if (la.isRevokable()) {
                toRevokeTmp.add(la);
            }
        }

        return toRevokeTmp;
    }

    /**
     * Drops pairs that would give the same content twice to one iTunes account hash, for user
     * accounts where shouldConsiderItsIdHash is true. It starts from what each hash holds now,
     * frees pairs that are about to be revoked, then admits a new pair only if its hash lacks that
     * adam ID, recording it as it goes. Example: u1 and u2 share hash H, both need adam 5, and H
     * holds nothing: the first one iterated is kept and the other is dropped, depending on set
     * order. Accounts whose hash is not considered always pass.
     */
    protected static Set<LicenseAssignment> filterAssignmentsOnDuplicateUsers(Set<LicenseAssignment> toAssign, Set<LicenseAssignment> toRevoke, Set<LicenseAssignment> currentLicenseAssignments) {
        if (toAssign.isEmpty()) {
            return toAssign;
        }

        Set<LicenseAssignment> toAssignTmp = new HashSet<>();
        // A HashMultimap keeps each hash and adam ID pair once, however many user accounts share
        // the hash.
        Multimap<String, Long> alreadyAssigned = HashMultimap.create();

        for (LicenseAssignment la : currentLicenseAssignments) {
            VPPUserAccount vua = la.getUser();
            if (VppServiceHelper.shouldConsiderItsIdHash(vua)) {
                alreadyAssigned.put(vua.getItunesAccountHash(), la.getAdamId());
            }
        }
        for (LicenseAssignment la : toRevoke) {
            VPPUserAccount vua = la.getUser();
            if (VppServiceHelper.shouldConsiderItsIdHash(vua) && la.isRevokable()) {
                // Since each pair is stored once, a revokable revocation for any user sharing the
                // hash frees that content for all of them.
                alreadyAssigned.remove(vua.getItunesAccountHash(), la.getAdamId());
            }
        }
        for (LicenseAssignment la : toAssign) {
            VPPUserAccount vua = la.getUser();
            if (VppServiceHelper.shouldConsiderItsIdHash(vua)) {
                if (!alreadyAssigned.containsEntry(vua.getItunesAccountHash(), la.getAdamId())) {
                    alreadyAssigned.put(vua.getItunesAccountHash(), la.getAdamId());
                    toAssignTmp.add(la);
                } else {
                    jamfLog.debug("Excluding duplicate assignment of " + la.getAdamId() + " to " + vua.getItunesAccountHash());
                }
            } else {
                toAssignTmp.add(la);
            }
        }

        return toAssignTmp;

    }

    /**
     * Tracks one admin account's run. It records which assignments requested each license pair and
     * which content names ran out for each assignment, then clears old insufficient-license
     * notifications and saves new ones. The caller uses this order: addAssignmentObject while
     * building scope, clearNotifications, addNotification while counting, then insertNotifications
     * once.
     */
    protected static class OOLHandler {

        /**
         * Maps a license pair to every assignment that requested it.
         */
        private Multimap<LicenseAssignment, VppAssignment> assignmentObjForLicenseAssignment = HashMultimap.create();
        /**
         * Set semantics mean a content name appears once per assignment, even when many users
         * lacked it.
         */
        private Multimap<VppAssignment, String> notificationsForAssignmentObject = HashMultimap.create();
        private static final String MSG_PREFIX = "All of the following purchased content is in use: ";

        public OOLHandler() {

        }

        public void addAssignmentObject(LicenseAssignment la, VppAssignment va) {
            assignmentObjForLicenseAssignment.put(la, va);
        }

        /**
         * A pair that was never registered adds nothing.
         */
        public void addNotification(LicenseAssignment la, String licenseName) {
            for (VppAssignment va : assignmentObjForLicenseAssignment.get(la)) {
                notificationsForAssignmentObject.put(va, licenseName);
            }
        }

        /**
         * Null is accepted for accounts that have no assignments. Clearing is per assignment, so
         * only this account's assignments lose their old errors.
         */
        public void clearNotifications(List<VppAssignment> assignments) {
            if (assignments != null) {
                for (VppAssignment va : assignments) {
                    UINotificationHelper.clearErrors(UINotificationType.VPP_INSUFFICIENT_LICENSES, va.getObjectID(), va.getID());
                }
            }
        }

        /**
         * Saves one notification per assignment, listing every short content name after the
         * prefix, joined by comma and space. Example: names A and B give the prefix followed by
         * "A, B", in set order.
         */
        public void insertNotifications() {
            for (VppAssignment va : notificationsForAssignmentObject.keySet()) {
                StringBuilder msg = new StringBuilder();
                msg.append(MSG_PREFIX);
                boolean first = true;
                for (String name : notificationsForAssignmentObject.get(va)) {
                    if (!first) {
                        msg.append(", ");
                    }
                    msg.append(name);
                    first = false;
                }

                UINotification notification = new UINotification(UINotificationType.VPP_INSUFFICIENT_LICENSES, msg.toString());
                UINotificationHelper.saveNotification(notification, va.getObjectID(), va.getID());

            }
        }
    }

    /**
     * Groups revocations by adam ID and makes one batch call per ID through a VppServiceHelper for
     * the admin account. It returns true if any call reported revoked users. An exception stops
     * the remaining IDs and is logged, and the helper is shut down in every case.
     */
    private static boolean batchRevokeLicenses(Set<LicenseAssignment> toRevoke, VPPAdminAccount adminAccount, VppAssignmentRecalcProgressListener progressListener, AssignmentUtils.AssignmentProgressCounters progressCounters) {
        boolean changesMade = false;
        Date assignsStart = new Date();
        jamfLog.trace("Starting VPP revokes");

        // group licenses by adam id
        Map<Long, List<LicenseAssignment>> byAdamId = new HashMap<>();
        for (LicenseAssignment la : toRevoke) {
            if (!byAdamId.containsKey(la.getAdamId())) {
                byAdamId.put(la.getAdamId(), new ArrayList<LicenseAssignment>());
            }
            byAdamId.get(la.getAdamId()).add(la);
        }

        VppServiceHelper vsh = null;
        try {

            vsh = new VppServiceHelper(adminAccount);

            for (Map.Entry<Long, List<LicenseAssignment>> e : byAdamId.entrySet()) {
                // Each call gets a new progress object, but all of them share the same counters,
                // so progress keeps adding up across adam IDs.
                List<VPPUserAccount> revokedUsers = vsh.batchRevokeLicensesFromUsers(e.getKey(), e.getValue(), new BatchRevokeProgress(progressListener, progressCounters));

                if (!revokedUsers.isEmpty()) {
                    changesMade = true;
                }
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            if (vsh != null) {
                vsh.shutdown();
            }
        }

        jamfLog.trace("Ending VPP revokes after " + DateUtils.getElapsedTime(assignsStart));

        return changesMade;
    }

    /**
     * Receives reports for revoke batches. It adds the batch size to the revoke count and reports
     * revokes plus assigns done as a percentage of all changes.
     */
    private static class BatchRevokeProgress implements IBatchAssignmentProgress {
        private VppAssignmentRecalcProgressListener progressListener;
        private AssignmentUtils.AssignmentProgressCounters progressCounters;

        public BatchRevokeProgress(VppAssignmentRecalcProgressListener progressListener, AssignmentUtils.AssignmentProgressCounters progressCounters) {
            this.progressListener = progressListener;
            this.progressCounters = progressCounters;
        }

        @Override
        public void batchAssigned(List<String> usersAssigned) {
            progressCounters.incrementRevokesDone(usersAssigned.size());
            // Example: with 5 changes to make and 2 done so far, the status is 100*2/5 = 40.
            progressListener.setStatus((int) (0d + 100d * (progressCounters.getRevokesDone() + progressCounters.getAssignsDone()) / progressCounters.getChangesToBeMade()), "Revoking Apps (" + progressCounters.getRevokesDone() + " of " + progressCounters.getRevokesToDo() + ")", false);
        }
    }

    /**
     * Same as the revoke reporter, but it counts assigns and reports them in the label.
     */
    private static class BatchAssignmentProgress implements IBatchAssignmentProgress {
        private VppAssignmentRecalcProgressListener progressListener;
        private AssignmentUtils.AssignmentProgressCounters progressCounters;

        public BatchAssignmentProgress(VppAssignmentRecalcProgressListener progressListener, AssignmentUtils.AssignmentProgressCounters progressCounters) {
            this.progressListener = progressListener;
            this.progressCounters = progressCounters;
        }

        @Override
        public void batchAssigned(List<String> usersAssigned) {
            progressCounters.incrementAssignsDone(usersAssigned.size());
            progressListener.setStatus((int) (0d + 100d * (progressCounters.getRevokesDone() + progressCounters.getAssignsDone()) / progressCounters.getChangesToBeMade()), "Assigning Apps (" + progressCounters.getAssignsDone() + " of " + progressCounters.getAssignsToDo() + ")", false);
        }
    }

    /**
     * Groups user accounts by adam ID and makes one batch call per ID. For each user the service
     * reports as assigned, it records the adam IDs they got, which are used for resuming installs.
     * An exception stops the remaining IDs, and users assigned before it stay recorded and count
     * as changes.
     */
    private static boolean batchAssignLicenses(Set<LicenseAssignment> toAssign, VPPAdminAccount adminAccount, Map<VPPUserAccount, List<Long>> assignedAdamIds, VppAssignmentRecalcProgressListener progressListener, AssignmentUtils.AssignmentProgressCounters progressCounters) {
        boolean changesMade = false;
        Date assignsStart = new Date();
        jamfLog.trace("Starting VPP assigns");

        // group licenses by adam id
        Map<Long, List<VPPUserAccount>> byAdamId = new HashMap<>();
        for (LicenseAssignment la : toAssign) {
            if (!byAdamId.containsKey(la.getAdamId())) {
                byAdamId.put(la.getAdamId(), new ArrayList<VPPUserAccount>());
            }
            byAdamId.get(la.getAdamId()).add(la.getUser());
        }

        VppServiceHelper vsh = null;
        try {
            vsh = new VppServiceHelper(adminAccount);

            for (Map.Entry<Long, List<VPPUserAccount>> e : byAdamId.entrySet()) {
                List<VPPUserAccount> assignedUsers = vsh.batchAssignLicensesToUsers(e.getKey(), e.getValue(), new BatchAssignmentProgress(progressListener, progressCounters));
                // Only users the service reports as assigned are recorded. An empty result leaves
                // changesMade as it was.
                for (VPPUserAccount vua : assignedUsers) {
                    changesMade = true;
                    if (!assignedAdamIds.containsKey(vua)) {
                        assignedAdamIds.put(vua, new ArrayList<Long>());
                    }
                    assignedAdamIds.get(vua).add(e.getKey());
                }
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            if (vsh != null) {
                vsh.shutdown();
            }
        }

        jamfLog.trace("Ending VPP assignments after " + DateUtils.getElapsedTime(assignsStart));

        return changesMade;
    }

    // Filter the "to assign" licenses down to those with free licenses left, and record a
    // notification for the assignments whose content has run out of licenses.
    protected static Set<LicenseAssignment> filterAssignmentsOnLicenseCount(Set<LicenseAssignment> toAssign, Set<LicenseAssignment> toRevoke, List<VPPProgramLicense> licenseInfos, OOLHandler outOfLicenses) {
        // An empty input returns right away, so no out-of-license notifications are saved. The
        // ones cleared earlier stay cleared.
        if (toAssign.isEmpty()) {
            return toAssign;
        }

        // Seeded from the unused count of each program license. If an adam ID appears twice in the
        // list, the later entry wins.
        Map<Long, Integer> freeByAdamId = new HashMap<>();
        Map<Long, String> nameByAdamId = new HashMap<>();
        for (VPPProgramLicense licenseInfo : licenseInfos) {
            freeByAdamId.put(licenseInfo.getAdamID(), licenseInfo.getUnusedLicenseCount());
            nameByAdamId.put(licenseInfo.getAdamID(), licenseInfo.getName());
        }

        // Count pending revocations as freed licenses.
        for (LicenseAssignment la : toRevoke) {
            // Only revokable pairs for known content count as freed, which matches what
            // filterRevocationsOnRevocable keeps.
            if (freeByAdamId.containsKey(la.getAdamId()) && la.isRevokable()) {
                freeByAdamId.put(la.getAdamId(), freeByAdamId.get(la.getAdamId()) + 1);
            }
        }

        final Set<LicenseAssignment> toAssignTmp = new HashSet<>();

        // Example: adam 9 has 1 unused license and one revokable pending revoke, and three users
        // need it. The free count becomes 2, the first two pairs iterated are kept, and the third
        // is reported as out of licenses.
        for (LicenseAssignment la : toAssign) {
            if (freeByAdamId.containsKey(la.getAdamId())) {
                if (freeByAdamId.get(la.getAdamId()) > 0) {
                    toAssignTmp.add(la);
                    freeByAdamId.put(la.getAdamId(), freeByAdamId.get(la.getAdamId()) - 1);
                } else {
                    outOfLicenses.addNotification(la, nameByAdamId.get(la.getAdamId()));
                }
            } else {
                // Content with no count on record is still attempted, and it is never reported as
                // out of licenses.
                jamfLog.error("Assign queued for adam ID " + la.getAdamId() + " but no license count found. Attempting assignment anyway.");
                toAssignTmp.add(la);
            }
        }

        // Saves every collected shortage once, after all pairs are checked.
        outOfLicenses.insertNotifications();

        jamfLog.debug("Filtered " + toAssign.size() + " licenses down to " + toAssignTmp.size() + " licenses");
        return toAssignTmp;
    }

    /**
     * Returns the first VPP user account of this user, in getVPPAccounts order, that holds a
     * license for the adam ID. It returns null when none does or when the user is null.
     */
    public static VPPUserAccount isUserAssignedItem(com.pelreren.jss.objects.users.User user, long adamId) {
        if (user == null) {
            return null;
        }

        for (VPPAdminAccount vaa : VPPAdminAccountHelper.getVPPAccounts()) {
            VPPUserAccount vua = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), vaa.getID());
            if (vua != null && VPPLicenseHelper.getLicenseForUser(vua, adamId) != null) {
                return vua;
            }
        }

        return null;

    }

    /**
     * Text that will not parse returns null. Parsing "-1" also returns null, because -1 doubles as
     * the failure marker.
     */
    public static VPPUserAccount isUserAssignedItem(com.pelreren.jss.objects.users.User user, String adamId) {
        long parseAdamId = -1l;
        try {
            parseAdamId = Long.valueOf(adamId);
        } catch (Exception e) {

        }

        if (parseAdamId == -1l) {
            return null;
        }

        return isUserAssignedItem(user, parseAdamId);
    }

    @Override
    protected boolean delete(VppAssignment object) {
        boolean success = true;

        object.setMobileDeviceAppAdamIds(new ArrayList<Long>());
        object.setOsxAppAdamIds(new ArrayList<Long>());
        object.setEbookAdamIds(new ArrayList<Long>());
        object.update(null);

        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM vpp_assignment WHERE vpp_assignment_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, object.getID());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("", t);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    /**
     * Removes the account's deployments, then its license rows, then its assignments. The first
     * two steps find assignment IDs through vpp_assignment, so they must run while those rows
     * still exist. Each step runs even if an earlier one failed, and the result is true if any
     * step succeeded. The static cache is not changed here.
     */
    public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount) {
        boolean output = false;
        PreparedStatement ps = null;

        try {
            final String STATEMENT_DELETE = "DELETE FROM vpp_assignment_deployment " +
                    "WHERE vpp_assignment_deployment.vpp_assignment_id in  (SELECT vpp_assignment_id FROM vpp_assignment WHERE vpp_assignment.vpp_admin_account_id = ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            output = true;

        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP admin accounts", t);

        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            final String STATEMENT_DELETE = "DELETE FROM vpp_assignment_licenses " +
                    "WHERE vpp_assignment_licenses.vpp_assignment_id in  (SELECT vpp_assignment_id FROM vpp_assignment WHERE vpp_assignment.vpp_admin_account_id = ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            output = true;

        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP admin accounts", t);

        } finally {
            DataSource.closeStatement(ps);
        }

        try {
            final String SQL_STRING = "DELETE FROM vpp_assignment WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            output = true;

        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP admin accounts", t);

        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    @Override
    public void refresh() {
        List<VppAssignment> vppAssignmentsTmp = new ArrayList<>();
        Map<Integer, VppAssignment> vppAssignmentsMapTmp = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_assignment ORDER BY name";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                VppAssignment va = new VppAssignment(rs);
                vppAssignmentsTmp.add(va);
                vppAssignmentsMapTmp.put(va.getID(), va);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        DeployableObject.lookupScope(vppAssignmentsTmp);

        for (VppAssignment va : vppAssignmentsTmp) {
            lookupLicenseLists(va);
        }

        // Both fields are set only after the new data is complete, so readers never see a partly
        // built cache.
        vppAssignments = vppAssignmentsTmp;
        vppAssignmentsMap = vppAssignmentsMapTmp;
        super.refresh();
    }

    public static List<VppAssignment> getAllVppAssignments() {
        // Returns the shared cached list itself, so changes made by a caller alter the cache.
        return vppAssignments;
    }

    public static VppAssignment getVppAssignmentById(int id) {
        // Returns null for an ID that is not cached.
        return vppAssignmentsMap.get(id);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Queries the table directly instead of the cache. Scopes are filled, but license lists are
     * not looked up, unlike in read and refresh. On error the rows read so far are returned.
     */
    public static List<VppAssignment> getVppAssignmentsByAdminId(int adminId) {
        List<VppAssignment> vppAssignments = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_assignment WHERE vpp_admin_account_id = ? ORDER BY name";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                vppAssignments.add(new VppAssignment(rs));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        DeployableObject.lookupScope(vppAssignments);

        return vppAssignments;
    }

    /**
     * Builds one bean per license of each requested type, in the order given. Types with no entry
     * in the map are skipped. The boolean marks whether the license's adam ID is in
     * siteFilteredAdamIds.
     */
    public static List<VppAssignmentLicenseDisplayBean> displayBeansForType(VppAssignment vppAssignment, Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType, Set<Long> siteFilteredAdamIds, StoreSearchEntity... entites) {
        List<VppAssignmentLicenseDisplayBean> displayModels = new ArrayList<>();

        for (StoreSearchEntity entity : entites) {
            if (licensesByType.get(entity) != null) {
                for (VPPProgramLicense license : licensesByType.get(entity)) {
                    displayModels.add(new VppAssignmentLicenseDisplayBean(license, vppAssignment, siteFilteredAdamIds.contains(license.getAdamID())));
                }
            }
        }

        return displayModels;
    }

    /**
     * Runs for a user who just got licenses. It finds their mobile devices through the user tables
     * by Apple user ID, then each device's pending InstallApplication commands for the given adam
     * IDs, then reactivates all those commands in one update. Each stage is skipped when the stage
     * before it found nothing.
     */
    private static void resumeInstall(VPPUserAccount vppUser, List<Long> adamIds) {
        if (Knobs.getBooleanValue(SettingsKeys.VPP_Assignment_Skip_Resume_Installs)) {
            // Resuming installs is turned off by setting
            return;
        }
        // dig up the devices
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<Integer> mobileDeviceIds = new ArrayList<>();
        try {
            String deviceSql = "SELECT user_objects.object_type, user_objects.object_id " +
                    "FROM user_objects " +
                    "JOIN user_object ON user_objects.user_object_id = user_object.user_object_id " +
                    "JOIN vpp_user_accounts ON user_object.user_object_id = vpp_user_accounts.user_object_id " +
                    "WHERE vpp_user_accounts.apple_generated_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(deviceSql);
            // Devices are found by the VPP user's Apple user ID, not by the JSS user ID.
            ps.setLong(1, vppUser.getAppleUserID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // only mobile devices (object type 21) are collected
                switch (rs.getInt("object_type")) {
                    case ObjectConstants.TYPE_MOBILE_DEVICE:
                        mobileDeviceIds.add(rs.getInt("object_id"));
                        break;
                }
            }

        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        List<Integer> commandIds = new ArrayList<>();
        // look up the commands for each device
        if (!mobileDeviceIds.isEmpty()) {
            StringBuilder commandSql = new StringBuilder("SELECT mobile_device_management_command_id ");
            commandSql.append("FROM mobile_device_management_commands ");
            commandSql.append("JOIN mobile_device_apps ON mobile_device_apps.mobile_device_app_id = mobile_device_management_commands.profile_id ");
            commandSql.append("WHERE command = 'InstallApplication' AND apns_result_status = '' AND inactive = 0 ");
            commandSql.append(" AND mobile_device_apps.itunes_id IN ");
            // The adam ID list is never empty here, since each recorded user got at least one ID.
            commandSql.append(SQLUtils.generateInClause(adamIds));


            String sql = commandSql.toString();
            // Queries one device at a time. An error on one device is logged and skips only that
            // device.
            for (int id : mobileDeviceIds) {
                try {
                    ps = DataSource.prepareStatementForExecuteQuery(sql + " AND device_id = ?");
                    ps.setInt(1, id);
                    rs = DataSource.executeQuery(ps);
                    while (rs.next()) {
                        commandIds.add(rs.getInt("mobile_device_management_command_id"));
                    }
                    DataSource.closeResultSet(ps, rs);
                } catch (Exception t) {
                    jamfLog.error("", t);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        }

        // update the commands
        if (!commandIds.isEmpty()) {
            try {
                // Sets every matched command active again and valid from the current time in
                // milliseconds.
                String sqlString = "UPDATE mobile_device_management_commands SET inactive = ?, command_valid_after_epoch = ?, push_sent_epoch = ? WHERE mobile_device_management_command_id IN ";
                sqlString += SQLUtils.generateInClause(commandIds);
                ps = DataSource.prepareStatementForExecute(sqlString);
                ps.setInt(1, 0);
                ps.setLong(2, System.currentTimeMillis());
                // reset the push sent time
                ps.setLong(3, 0);
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Friday FREAKOUT" + t.toString(), t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
    }

    @Override
    public List<VppAssignment> getDependsOn(CRUDObject dependency) {
        List<VppAssignment> assignments = new ArrayList<>();
        if (dependency instanceof Site) {
            Site site = (Site) dependency;
            for (Integer assignmentID : site.getIDsForType(ObjectConstants.TYPE_VPP_ASSIGNMENT)) {
                assignments.add(read(assignmentID));
            }
        }
        return assignments;
    }
}
