/*
 * Stores VPP license records in the vpp_licenses table and finds them by row id, Apple license id,
 * user account, app adam id, device serial number or admin account. The CRUD overrides serve the
 * CRUDHelper base class, and the static helpers run their own prepared statements through
 * DataSource. Each method closes its statement in a finally block and logs failures instead of
 * throwing, so callers see a default result such as null, an empty list or false. Lookups by Apple
 * license id first fetch the row id and then hand it to read. revokeAll gathers revocable
 * licenses, revokes them through VppServiceHelper, and then refreshes the monitor.
 * markLicenseAvailable writes the "" serial and -1 user markers that other queries here filter on.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * CRUD helper for VPPAssociatedLicense, mixing instance overrides used by the base class with
 * static queries callable without an instance.
 */
public class VPPLicenseHelper extends CRUDHelper<VPPAssociatedLicense> {
    /**
     * Shared by every method. Errors are logged here and not rethrown.
     */
    private static Logger jamfLog = Logger.getLogger(VPPLicenseHelper.class);

    /**
     * Gives the superclass a fresh, empty license instance of the handled type.
     */
    public VPPLicenseHelper() {
        super(new VPPAssociatedLicense());
    }

    /**
     * Two-step create: an all-defaults row is inserted to obtain a generated id, then update
     * writes the real field values into that row.
     */
    @Override
    protected boolean create(VPPAssociatedLicense vppLicense) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO vpp_licenses () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            // The id must be set before update runs, because doUpdate targets the row through
            // getID in its WHERE clause.
            vppLicense.setID(id);
            // Insert an empty row first, then fill in the fields with an update
            update(vppLicense);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return true;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Selects by vpp_license_id and builds the license from the row. The result is null when
     * nothing matches or the query throws.
     */
    @Override
    protected VPPAssociatedLicense read(int id) {
        VPPAssociatedLicense vppLicense = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_licenses WHERE vpp_license_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // A loop rather than an if, so if several rows matched, the last one built would be
            // returned.
            while (rs.next()) {
                vppLicense = new VPPAssociatedLicense(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return vppLicense;
    }

    @Override
    protected boolean update(VPPAssociatedLicense vppLicense) {
        return doUpdate(vppLicense);
    }

    /**
     * Static so code without a helper instance can write a license. It overwrites all eleven data
     * columns of the row whose vpp_license_id equals getID. It returns true once execute completes
     * without an exception, which says nothing about how many rows changed.
     */
    public static boolean doUpdate(VPPAssociatedLicense vppLicense) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            String SQL_STRING = "UPDATE vpp_licenses SET vpp_user_account_id=?, adam_id=?, apple_license_id=?, product_type_id=?,"
                + " pricing_param=?, license_status=?, product_type_name = ?, can_revoke = ?, update_epoch = ?, serial_number=?,"
                + " vpp_admin_account_id=? WHERE vpp_license_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setLong(1, vppLicense.getVppUserAccountID());
            ps.setLong(2, vppLicense.getAdamID());
            ps.setLong(3, vppLicense.getAppleLicenseID());
            ps.setInt(4, vppLicense.getProductTypeID());
            ps.setString(5, vppLicense.getPriceParameter());
            // The status enum is stored as its integer value. revokeAll and markLicenseAvailable
            // compare against the same getValue numbers.
            ps.setInt(6, vppLicense.getStatus().getValue());
            ps.setString(7, vppLicense.getProductTypeName());
            // The boolean is stored as 1 or 0. revokeAll selects revocable rows with can_revoke=1,
            // so the two encodings must agree.
            ps.setInt(8, (vppLicense.isRevokable() ? 1 : 0));
            // Every update stamps the current wall-clock time in milliseconds since the epoch,
            // whatever the license object holds.
            ps.setLong(9, System.currentTimeMillis());
            ps.setString(10, vppLicense.getSerialNumber());
            ps.setInt(11, vppLicense.getAdminAccountID());
            // The row id binds last because it is the WHERE parameter after the eleven SET
            // columns.
            ps.setInt(12, vppLicense.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error updating VPP licenses", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Removes one row by its vpp_license_id. It returns true if the delete ran without an
     * exception, even when no row matched.
     */
    @Override
    protected boolean delete(VPPAssociatedLicense vppLicense) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            String SQL_STRING = "DELETE FROM vpp_licenses WHERE vpp_license_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppLicense.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP licenses", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * Deletes every license row owned by the admin account in one statement. It only touches the
     * local table and makes no call to the VPP service.
     */
    public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount) {
        boolean ok = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM vpp_licenses WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            ok = true;
        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP admin accounts", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return ok;
    }

    /**
     * Order matters: the matching licenses are read and the result set is closed, then each
     * license is revoked remotely, then the service helper is shut down, and only then is monitor
     * info refreshed. A failed query leaves the list with whatever rows were read before the
     * error, and revocation still proceeds.
     */
    public static boolean revokeAll(VPPAdminAccount vppAdminAccount) {
        // Clear everything from the client
        VppServiceHelper vsh = new VppServiceHelper(vppAdminAccount);
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Only rows of this admin account that are in Associated status and flagged revocable
        // (can_revoke=1) are selected.
        String sql = "SELECT * FROM vpp_licenses WHERE vpp_admin_account_id=? AND license_status=? AND can_revoke=?";
        // Rows are copied into memory first, so no database cursor stays open during the remote
        // revoke calls.
        List<VPPAssociatedLicense> results = new LinkedList<VPPAssociatedLicense>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccount.getID());
            ps.setInt(2, VPPAssociatedLicense.LicenseStatus.Associated.getValue());
            ps.setInt(3, 1);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(new VPPAssociatedLicense(rs));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // Licenses are revoked one at a time, and the result of revokeLicense is not inspected.
        for (VPPAssociatedLicense license : results) {
            vsh.revokeLicense(license);
        }
        // The helper is shut down only after the last revoke has been issued.
        vsh.shutdown();
        // Refreshes the stored information for the account so it reflects the revocations above.
        VppLicenseMonitor.updateInfoForAdminAccount(vppAdminAccount);
        return true;
    }

    /**
     * A license is new unless a row already has the same Apple license id, adam id and admin
     * account. For example, license 5 for app 123 stored under account 2 makes (5,123,2) not new,
     * but (5,123,3) is still new. The result stays true when the query throws.
     */
    public static boolean isNewLicense(long appleLicenseId, long adamID, int adminAccountID) {
        boolean isNew = true;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id = ? AND adam_id = ? AND vpp_admin_account_id = ? ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setLong(1, appleLicenseId);
            ps.setLong(2, adamID);
            ps.setInt(3, adminAccountID);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                isNew = false;
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return isNew;
    }


    /**
     * Unlike create, this inserts every column in a single statement and then copies the generated
     * row id into the license object.
     */
    public static boolean storeNewLicense(VPPAssociatedLicense license, VPPAdminAccount account) {
        PreparedStatement ps = null;
        try {
            String sql = "INSERT INTO vpp_licenses (vpp_user_account_id, vpp_admin_account_id, adam_id, "
                + "apple_license_id, product_type_id, pricing_param, license_status, product_type_name,"
                + " can_revoke, update_epoch, serial_number) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setLong(1, license.getVppUserAccountID());
            // The owning admin account comes from the account argument, not from the license's own
            // admin account id.
            ps.setInt(2, account.getID());
            ps.setLong(3, license.getAdamID());
            ps.setLong(4, license.getAppleLicenseID());
            ps.setInt(5, license.getProductTypeID());
            ps.setString(6, license.getPriceParameter());
            ps.setInt(7, license.getStatus().getValue());
            ps.setString(8, license.getProductTypeName());
            ps.setInt(9, (license.isRevokable() ? 1 : 0));
            ps.setLong(10, System.currentTimeMillis());
            ps.setString(11, license.getSerialNumber());
            int id = DataSource.executeInsertAndReturnAutoID(ps);
            // After this line the object can be passed to doUpdate, which needs the row id.
            license.setID(id);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return false;
    }

    /**
     * Gets the VPP license for a given Apple license ID
     *
     * @param apple_license_id The Apple ID of the license
     * @param account          The administrator account to which the license belongs
     * @return The corresponding VPP license
     */
    public static VPPAssociatedLicense getVppLicense(long apple_license_id, VPPAdminAccount account) {
        // The id stays -1 when no row matches or the query throws. In that case read is called
        // with -1.
        int id = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id = ? AND vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, apple_license_id);
            ps.setInt(2, account.getID());
            rs = DataSource.executeQuery(ps);
            // If several rows matched, only the first returned id is used.
            if (rs.next()) {
                id = rs.getInt("vpp_license_id");
            }
        } catch (Exception t) {
            jamfLog.error("Error updating VPP license counts", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // A throwaway helper instance is created because this method is static and read is an
        // instance method.
        return new VPPLicenseHelper().read(id);
    }

    /**
     * Get a list of licenses for the given user
     */
    public static List<VPPAssociatedLicense> getLicensesForUser(VPPUserAccount vppUser) {
        // An empty list is returned when the user has no licenses or the query fails.
        List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_licenses WHERE vpp_user_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // The column is matched against the user's Apple user id, not the user's database id.
            ps.setLong(1, vppUser.getAppleUserID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                VPPAssociatedLicense val = new VPPAssociatedLicense(rs);
                licenses.add(val);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licenses;
    }

    /**
     * Get a license for a given user and adam ID
     */
    public static VPPAssociatedLicense getLicenseForUser(VPPUserAccount vppUser, long adamId) {
        // Returns the first matching row, or null when none matches or the query fails.
        VPPAssociatedLicense license = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_licenses WHERE vpp_user_account_id = ? AND adam_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, vppUser.getAppleUserID());
            ps.setLong(2, adamId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                license = new VPPAssociatedLicense(rs);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return license;
    }

    /**
     * Returns a list of licenses for the given adam ID and admin account
     */
    public static List<VPPAssociatedLicense> getLicensesForAdamId(long adamId, int adminAccountId) {
        // Returns every license for the app under the account, whatever its status or assignment.
        // The list is empty when none match.
        List<VPPAssociatedLicense> licenses = new LinkedList<VPPAssociatedLicense>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, adamId);
            ps.setInt(2, adminAccountId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                VPPAssociatedLicense val = new VPPAssociatedLicense(rs);
                licenses.add(val);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licenses;
    }

    /**
     * For a User dependency, only that user's revocable licenses are returned, so non-revocable
     * ones are filtered out of the result. Every other dependency type falls back to the base
     * class.
     */
    @Override
    public List<VPPAssociatedLicense> getDependsOn(CRUDObject dependency) {
        if (dependency instanceof User) {
            List<VPPAssociatedLicense> licenses = ((User) dependency).getVppLicenses();
            List<VPPAssociatedLicense> revocableLicenses = new LinkedList<VPPAssociatedLicense>();
            for (VPPAssociatedLicense val : licenses) {
                if (val.isRevokable()) {
                    revocableLicenses.add(val);
                }
            }
            return revocableLicenses;
        } else {
            return super.getDependsOn(dependency);
        }
    }

    /**
     * Looks up the name of the associated app for the given license
     */
    public static String getName(VPPAssociatedLicense license) {
        // Reads the app name from the license-app table by the license's adam id and admin
        // account. It returns an empty string when no row matches or the query throws.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT name FROM vpp_mobile_device_app_license_app WHERE adam_id=? AND vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, license.getAdamID());
            ps.setInt(2, license.getAdminAccountID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                // The finally block still runs after this return, so the statement and result set
                // get closed.
                return rs.getString("name");
            } else {
                return "";
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return "";
    }

    /**
     * Gets the VPP license for a given Apple license ID
     *
     * @param appleLicenseId The Apple ID of the license
     * @return The corresponding VPP license
     */
    public static VPPAssociatedLicense getVppLicenseByAppleLicenseId(long appleLicenseId) {
        // Same two-step lookup as getVppLicense but without an admin account filter. If the Apple
        // license id exists under several accounts, the first row the database returns wins, since
        // there is no ORDER BY.
        int id = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT vpp_license_id FROM vpp_licenses WHERE apple_license_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, appleLicenseId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                id = rs.getInt("vpp_license_id");
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting license", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return new VPPLicenseHelper().read(id);
    }

    /**
     * Builds two metric sets from the same table. The first sums license_count per admin account,
     * labelled "AdminAcct:" plus the id (account 4 gives "AdminAcct:4"). The second is one
     * grand-total row with an empty label.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        metrics.addAll(buildFrequencyDistributionList("SELECT SUM(license_count) AS cnt,CONCAT('AdminAcct:',vpp_admin_account_id)"
            + " AS metricType FROM vpp_mobile_device_app_license_app GROUP BY vpp_admin_account_id"));
        metrics.addAll(buildFrequencyDistributionList("SELECT SUM(license_count) AS cnt,'' AS metricType FROM vpp_mobile_device_app_license_app"));
        return metrics;
    }

    /**
     * Returns a license for a mobile device that has an app associated with it
     *
     * @param device   The device to which the license is assigned
     * @param jssAppId The corresponding jssAppId of the app associated with the device
     * @return The VPPLicence to which the device is assigned
     */
    public static VPPAssociatedLicense getLicenseForMobileAppOnDevice(MobileDevice device, int jssAppId) {
        // The query joins from the device's user_objects link to that user's VPP accounts. It then
        // joins to licenses held by that Apple user in the same admin account, and to the app
        // whose itunes_id equals the license adam_id. The first match is returned, or null when
        // none is found.
        VPPAssociatedLicense license = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT vpp_licenses.* FROM user_objects JOIN vpp_user_accounts ON vpp_user_accounts.user_object_id "
                + "= user_objects.user_object_id JOIN vpp_licenses ON vpp_licenses.vpp_admin_account_id = "
                + "vpp_user_accounts.vpp_admin_account_id AND vpp_licenses.vpp_user_account_id = "
                + "vpp_user_accounts.apple_generated_id JOIN mobile_device_apps ON mobile_device_apps.itunes_id = "
                + "vpp_licenses.adam_id WHERE user_objects.object_type = ? AND user_objects.object_id = ? AND "
                + "mobile_device_apps.mobile_device_app_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // object type of a mobile device
            ps.setInt(1, ObjectConstants.TYPE_MOBILE_DEVICE);
            ps.setInt(2, device.getID());
            ps.setInt(3, jssAppId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                license = new VPPAssociatedLicense(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error selecting license for device's user", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        return license;
    }

    /**
     * Returns a license for a device that has been assigned the corresponding app
     *
     * @param device   The device to which the license is assigned
     * @param jssAppId The corresponding jssAppId of the app associated with the device
     * @return The VPPLicence to which the device is assigned
     */
    public static VPPAssociatedLicense getLicenseAssignedBySerialNumberAndAppId(MobileDevice device, int jssAppId) {
        // Device-assigned licenses are found by matching the license serial number directly, with
        // no user join. The first match is returned, or null.
        VPPAssociatedLicense license = null;
        String sql = "SELECT vpp_licenses.* FROM vpp_licenses JOIN mobile_device_apps ON mobile_device_apps.itunes_id = "
            + "vpp_licenses.adam_id WHERE vpp_licenses.serial_number=? AND mobile_device_apps.mobile_device_app_id = ?";

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, device.getSerialNumber());
            ps.setInt(2, jssAppId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                license = new VPPAssociatedLicense(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error selecting license for device", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return license;
    }

    /**
     * Returns a collection of VPP licences that have a serial number assigned to it, identified by the app's adam id
     *
     * @param adamId            The adam id of the app which has a license assigned
     * @param vppAdminAccountId The admin account of the server
     * @return A list of VPPAssociatedLicense object that have been assigned to a serial number
     */
    public static List<VPPAssociatedLicense> getSerialNumbersAssignedLicense(long adamId, int vppAdminAccountId) {
        List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();
        // serial_number<>'' skips rows carrying the empty serial that markLicenseAvailable writes.
        // Under SQL comparison rules it also skips rows whose serial is NULL.
        String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND vpp_admin_account_id=? AND serial_number<>?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, adamId);
            ps.setInt(2, vppAdminAccountId);
            ps.setString(3, "");

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                licenses.add(new VPPAssociatedLicense(rs));
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licenses;
    }

    /**
     * Determines whether a serial number has a license assigned to it
     *
     * @return True if the serial number has a license assigned, false if not
     */
    public static boolean hasLicenseAssigned(long adamId, String serialNumber) {
        // True when any row pairs the app with the serial, whatever the admin account or license
        // status.
        boolean hasLicenseAssigned = false;
        String sql = "SELECT * FROM vpp_licenses WHERE adam_id=? AND serial_number=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setLong(1, adamId);
            ps.setString(2, serialNumber);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                hasLicenseAssigned = true;
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return hasLicenseAssigned;
    }

    /**
     * Returns the ids of the users that hold a vpp license for the given app
     * on the given admin account
     *
     * @param vppAdminAccountId The admin account of the jss server
     * @param contentId         The content id of the app
     *
     * @return The distinct user object ids of the licensed users
     */
    public static List<Integer> getUserIdsForContentId(int vppAdminAccountId, int contentId) {
        // Walks from users to their VPP accounts, to licenses held under those Apple ids, to the
        // license-app row for the same account and adam id. contentId is matched against that
        // row's id column.
        List<Integer> userIds = new ArrayList<Integer>();
        String sql = "SELECT DISTINCT uo.user_object_id FROM user_objects uo INNER JOIN vpp_user_accounts vua ON vua.user_object_id "
            + "= uo.user_object_id INNER JOIN vpp_licenses vl ON vl.vpp_user_account_id = vua.apple_generated_id INNER JOIN"
            + " vpp_mobile_device_app_license_app vmdala ON vmdala.vpp_admin_account_id = vl.vpp_admin_account_id AND vmdala.adam_id "
            + "= vl.adam_id WHERE vmdala.vpp_admin_account_id = ? AND vmdala.id = ? AND vl.vpp_user_account_id <> -1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccountId);
            ps.setInt(2, contentId);

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                userIds.add(rs.getInt("user_object_id"));
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return userIds;
    }

    /**
     * Marks a license as available based on the given license id
     *
     * @param licenseIdStr The id of the license to mark
     */
    public static void markLicenseAvailable(String licenseIdStr) {
        // Parses the string, so "12345" becomes 12345. A non-numeric string is logged and nothing
        // is updated.
        long licenseId = -1;
        try {
            licenseId = Long.parseLong(licenseIdStr);
        } catch (NumberFormatException e) {
            jamfLog.error("Error parsing license ID", e);
            return;
        }
        markLicenseAvailable(licenseId);
    }

    /**
     * Marks a license as available based on the given license id
     *
     * @param licenseId The id of the license to mark
     */
    public static void markLicenseAvailable(long licenseId) {
        // The id is matched against apple_license_id, not vpp_license_id, so every row with that
        // Apple license id is reset, across admin accounts.
        String sql = "UPDATE vpp_licenses SET license_status=?, serial_number=?, vpp_user_account_id=? WHERE apple_license_id=?";
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // The Available status, the "" serial and the -1 user account are the values that
            // getSerialNumbersAssignedLicense and getUserIdsForContentId exclude.
            ps.setInt(1, VPPAssociatedLicense.LicenseStatus.Available.getValue());
            ps.setString(2, "");
            ps.setInt(3, -1);
            ps.setLong(4, licenseId);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error marking license available", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
