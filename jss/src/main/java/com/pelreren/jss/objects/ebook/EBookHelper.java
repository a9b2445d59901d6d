/*
 * Stores eBook records in the ibooks table and their volume-purchase codes in
 * ibook_volume_purchase_codes. It also keeps static in-memory lists and maps of eBooks that
 * refresh rebuilds, and queues install-media or remove-media commands for mobile devices when a
 * managed eBook is saved. create inserts an empty row to get an ID and then hands off to update.
 * update writes every column, rewrites the codes under a table write lock, runs redeploy and
 * finally lets the superclass update dependants. The static lookups read only what refresh has
 * stored, so they rely on refresh having run at least once, since the fields start as null.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.communication.beans.FileType;
import com.pelreren.jss.client.communication.actions.policy.FileDistributionSource;
import com.pelreren.jss.client.communication.actions.policy.FileSourceHelper;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyType;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.itunes.ITunesStoreHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.InstalledEBook;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.selfservice.SelfServiceObjectHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ITunesStoreUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.util.IOUtils;

/**
 * getDependsOn below resolves which eBooks refer to a given LDAP server or Site; the annotation
 * lists the LDAP server and self-service notification helpers.
 */
@DependsOn(value = {LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class EBookHelper extends SelfServiceObjectHelper<EBook> implements ITunesStoreHelper<EBook> {

    private static Logger jamfLog = Logger.getLogger(EBookHelper.class);

    // Hands the superclass a new, empty EBook.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EBookHelper() {
        super(new EBook());
    }

    // Cached non-deleted eBooks in ibook_name order; refresh replaces the whole list and never
    // fills it in place.
    private static List<EBook> eBooks = null;
    // Every cached eBook, deleted ones included, in the same name order as eBooks.
    private static List<EBook> allEBooks = null;

    // subset of eBooks that are deployed as managed
    private static List<EBook> managedEBooks = null;
    // Non-deleted eBooks keyed by ID; the getEBookByID overloads read only this map, so deleted
    // eBooks are not found through them.
    private static Map<Integer, EBook> eBooksByID = null;
    // Keys are lower-cased names, so names that differ only in case share one key, and the row
    // read last in name order wins.
    private static Map<String, EBook> eBooksByName = null;

    // Including deleted -- used for users restoring deleted objects
    private static Map<Integer, EBook> allEBooksByID = null;

    // The superclass create runs after the row exists, so dependants see the new ID. The columns
    // are then filled through update, so create and update share one write path. Any failure,
    // including update returning false, runs delete, which marks the row deleted rather than
    // removing it.
    @Override
    protected boolean create(EBook eBook) {
        // create DB record
        boolean success = true;
        PreparedStatement ps = null;
        try {
            // An insert with no columns yields a row holding only column defaults, and its
            // generated key becomes the eBook's ID.
            String STATEMENT_INSERT = "INSERT INTO ibooks () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            eBook.setID(DataSource.executeInsertAndReturnAutoID(ps));
            super.create(eBook); // creates dependants

            // update writes all columns, the VPP codes and the deployment state, so its result
            // decides whether the new eBook is kept.
            success = update(eBook);
        } catch (Exception e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        if (!success) {
            delete(eBook);
        }
        return success;
    }

    // Returns null when no row has the ID or the query fails. The icon attachment ID is read from
    // the same row and stays -1 when no row matched. It is passed to readSelfServiceDependencies
    // together with the eBook, which may be null.
    @Override
    protected EBook read(int id) {
        EBook eBook = null;
        int iconId = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM ibooks WHERE ibook_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                eBook = new EBook(rs);
                iconId = rs.getInt("icon_attachment_id");
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (eBook != null) {
            // VPP codes are looked up only for a row that was found; lookupVPPCodes appends to the
            // eBook's list, and here that list belongs to a freshly built object.
            lookupVPPCodes(eBook);
        }
        readSelfServiceDependencies(eBook, iconId);
        return eBook;
    }

    // Returns false before touching ibooks when the self-service icon cannot be saved. Otherwise
    // it writes the row, optionally clears the VPP codes, merges uploaded codes under a write
    // lock, redeploys and updates dependants. A failure at any database step returns false and
    // skips all later steps, including redeploy.
    @Override
    protected boolean update(EBook eBook) {
        if (!updateSelfServiceIcon(eBook)) {
            return false;
        }
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "UPDATE ibooks SET " +
                    "ibook_name=?, " +
                    "is_free=?, " +
                    "icon_attachment_id=?, " +
                    "itunes_store_url=?, " +
                    "self_service_description=?, " +
                    "md5=?, " +
                    "filename=?, " +
                    "type=?, " +
                    "itunes_id=?, " +
                    "purchase_method=?, " +
                    "install_button_text=?, " +
                    "force_users_to_view_description=?, " +
                    "featured=?, " +
                    "version=?, " +
                    "author=?, " +
                    "kind=?, " +
                    "installed_automatically=?, " +
                    "deploy_as_managed_ebook=?, " +
                    "assign_vpp_device_based_licenses=?, " +
                    "vpp_admin_account_id=? " +
                    "WHERE ibook_id=?";
            // Parameter positions 1 to 21 must follow the column order in the statement above.
            // Booleans are stored as 1 or 0 and enums as their getValue() integers.
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, eBook.getName());
            ps.setInt(2, eBook.isFree() ? 1 : 0);
            // With no icon, -1 is stored in icon_attachment_id, the same column read and refresh
            // take the icon ID from.
            ps.setInt(3, eBook.getIcon() != null ? eBook.getIcon().getID() : -1);
            ps.setString(4, eBook.getUrl());
            ps.setString(5, eBook.getSelfServiceDescription());
            ps.setString(6, eBook.getMD5());
            ps.setString(7, eBook.getFileName());
            ps.setInt(8, eBook.getType().getValue());
            ps.setString(9, eBook.getITunesID());
            ps.setInt(10, eBook.getPurchaseMethod().getValue());
            ps.setString(11, eBook.getInstallButtonText());
            ps.setInt(12, eBook.isForceUsersToViewDescription() ? 1 : 0);
            ps.setInt(13, eBook.isFeatureOnMainPage() ? 1 : 0);
            ps.setString(14, eBook.getVersion());
            ps.setString(15, eBook.getAuthor());
            ps.setInt(16, eBook.getKind().getValue());
            ps.setInt(17, eBook.isInstalledAutomatically() ? 1 : 0);
            ps.setInt(18, eBook.isDeployAsManagedEbook() ? 1 : 0);
            ps.setInt(19, eBook.isAssignVppDeviceBasedLicenses() ? 1 : 0);
            ps.setInt(20, eBook.getVppAdminAccountId());
            // The WHERE parameter comes last, after the twenty SET values.
            ps.setInt(21, eBook.getID());
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // VPP Codes
        // clear first, if needed
        if (eBook.isVppCodesWereCleared()) {
            try {
                String STATEMENT_DELETE_SCOPE = "DELETE FROM ibook_volume_purchase_codes WHERE ibook_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_SCOPE);
                ps.setInt(1, eBook.getID());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error clearing VPP Codes: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // if there are uploaded codes to merge
        if (!eBook.getUploadedVPPCodes().isEmpty()) {
            Connection c = null;
            try {
                // try locking the table
                c = DataSource.lockTable("ibook_volume_purchase_codes", DataSource.MySQLLockType.WRITE);

                // clear existing codes
                eBook.getVppCodes().clear();
                eBook.getVppCodesMap().clear();

                // read the current codes from the database
                String STATEMENT_SELECT_BY_ID = "SELECT * FROM ibook_volume_purchase_codes WHERE ibook_id=?";
                ps = c.prepareStatement(STATEMENT_SELECT_BY_ID);
                ps.setInt(1, eBook.getID());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    eBook.addVPPCode(new VolumePurchaseCode(rs, true, true, true));
                }
                rs.close();
                ps.close();

                // merge codes together
                eBook.mergeUploadedCodes();

                // clear all from db to replace with merged list
                String STATEMENT_DELETE_BY_ID = "DELETE FROM ibook_volume_purchase_codes WHERE ibook_id=?";
                ps = c.prepareStatement(STATEMENT_DELETE_BY_ID);
                ps.setInt(1, eBook.getID());
                ps.execute();
                ps.close();

                // add merged codes
                String SQL_STRING = "INSERT INTO ibook_volume_purchase_codes (ibook_id, code, url, date_redeemed_epoch, redeemed, mobile_device_id, computer_id, username) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                ps = c.prepareStatement(SQL_STRING);
                // Set once before the loop; JDBC keeps a parameter's value across addBatch calls,
                // so every batched row gets this eBook ID.
                ps.setInt(1, eBook.getID());
                for (VolumePurchaseCode vpp : eBook.getVppCodes()) {
                    ps.setString(2, vpp.getCode());
                    ps.setString(3, vpp.getUrl());
                    // The redeemed date is stored as a long in date_redeemed_epoch.
                    ps.setLong(4, vpp.getDateRedeemed().getTime().getTime());
                    // For an unredeemed code, -1 is written for both device columns whatever the
                    // code object holds, while the username is written in both cases.
                    if (vpp.isRedeemed()) {
                        ps.setInt(5, 1);
                        ps.setInt(6, vpp.getUsedByMobileDeviceID());
                        ps.setInt(7, vpp.getUsedByComputerID());
                    } else {
                        ps.setInt(5, 0);
                        ps.setInt(6, -1);
                        ps.setInt(7, -1);
                    }
                    ps.setString(8, vpp.getUsedByUser());
                    ps.addBatch();
                }
                ps.executeBatch();
                ps.close();

            } catch (SQLException e) {
                jamfLog.error("Error Updating VPP Codes: ", e);
                return false;
            } finally {
                // Unlocking happens in finally so the write lock is released even when a statement
                // fails part way through.
                try {
                    DataSource.unlockTables(c);
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } catch (SQLException e) {
                    jamfLog.debug("Error unlocking table: ", e);
                }
            }
        }

        // Redeploy runs after the row and codes are saved, so scope and flags are read from the
        // values just written.
        redeploy(eBook);

        super.update(eBook); // updates dependants

        return true;
    }

    // Does nothing unless the eBook is deployed as managed. Example: scope {1,2}, installed on
    // {2,3}, marked uninstalled on {4}, pending install on {5}. RemoveMedia goes to 3 and 4, and
    // the pending command for 5 is deleted. With automatic install, InstallMedia goes to 1, and to
    // 2 only if 2 reports a different version. Each target must also pass canInstallAsManaged.
    private void redeploy(EBook eBook) {
        if (eBook.isDeployAsManagedEbook()) {
            try {
                // Get a list of devices that need the eBook media removed, if any:
                // devices that currently have the eBook media but are no longer in the eBook scope.
                List<MobileDeviceShell> devicesWithEBookInstalled = getDevicesWithEBookInstalled(eBook);
                // Devices whose latest report lists the eBook as uninstalled are removal
                // candidates too, so they are sent RemoveMedia once they leave scope.
                List<MobileDeviceShell> devicesWithEBookUninstalled = getDevicesWithEBooKUninstalled(eBook);
                List<MobileDeviceShell> potentialRemovals = new ArrayList<MobileDeviceShell>(devicesWithEBookInstalled);
                potentialRemovals.addAll(devicesWithEBookUninstalled);
                // Scope calculation can throw NamingException, which skips the rest of redeploy
                // and is caught at the end.
                List<MobileDeviceShell> allDevicesInScope = eBook.calculateTargetMobileDevices();

                // Indexing the scope by device ID lets each removal candidate and pending ID be
                // checked with one map lookup.
                Map<Integer, MobileDeviceShell> allDevicesInScopeByID = new HashMap<Integer, MobileDeviceShell>();
                for (MobileDeviceShell shell : allDevicesInScope) {
                    allDevicesInScopeByID.put(shell.getID(), shell);
                }

                // Collect the devices to remove from
                List<MobileDeviceShell> devicesToRemoveFrom = new ArrayList<MobileDeviceShell>();
                for (MobileDeviceShell shell : potentialRemovals) {
                    if (!allDevicesInScopeByID.containsKey(shell.getID())) {
                        devicesToRemoveFrom.add(shell);
                    }
                }
                if (!devicesToRemoveFrom.isEmpty()) {

                    // Build the commandShell, set the media ID and send it over push
                    MobileDeviceManagementCommand removeMedia = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                    removeMedia.setCommand(MDMCommand.RemoveMedia);
                    // The command's profile ID carries the eBook ID, so the queued command refers
                    // to this eBook.
                    removeMedia.setProfileID(eBook.getID());

                    try {
                        // The command is queued first and the check-in push is sent afterwards, so
                        // a device that checks in finds the command waiting. A failure is only
                        // logged, and the cleanup of pending installs below still runs.
                        MDMHelper.addToQueue(removeMedia, devicesToRemoveFrom, -1);
                        PushNotificationUtility.sendCheckInNotifications(devicesToRemoveFrom, true);
                    } catch (Exception e) {
                        jamfLog.error("Exception removing eBook: ", e);
                    }
                }

                // Remove any pending eBook install command if the device ID isn't included in the new scope.
                List<Integer> pendingIds = new ArrayList<Integer>(EBookDeployment.getDevicesWithEBookPending(eBook.getID()));
                List<Integer> toDelete = new ArrayList<Integer>();
                for (Integer id : pendingIds) {
                    if (!allDevicesInScopeByID.containsKey(id)) {
                        toDelete.add(id);
                    }
                }
                // Called even when toDelete is empty.
                EBookDeployment.deleteEBookInstallCommand(toDelete, eBook.getID());
                // If installing automatically, determine which scoped devices still need the eBook installed or updated,
                // filter out devices that can't install it as managed, then queue the install command and send a push.
                if (eBook.isInstalledAutomatically()) {

                    List<MobileDeviceShell> devicesToDeployTo = new ArrayList<MobileDeviceShell>();
                    List<MobileDeviceShell> devicesWithOldEbookInstalled = getDevicesWithOldVersionInstalled(eBook);
                    Map<Integer, MobileDeviceShell> devicesWithOldEbookInstalledByID = new HashMap<Integer, MobileDeviceShell>();
                    for (MobileDeviceShell shell : devicesWithOldEbookInstalled) {
                        devicesWithOldEbookInstalledByID.put(shell.getID(), shell);
                    }
                    Map<Integer, MobileDeviceShell> devicesWithEbookInstalledByID = new HashMap<Integer, MobileDeviceShell>();
                    for (MobileDeviceShell shell : devicesWithEBookInstalled) {
                        devicesWithEbookInstalledByID.put(shell.getID(), shell);
                    }

                    // Resolve the devices requiring an install (or update) of the eBook, excluding
                    // scoped devices that already have the same ebook version installed
                    for (MobileDeviceShell shell : allDevicesInScope) {

                        // device does not already have eBook installed, or has a pending uninstall
                        if (!devicesWithEbookInstalledByID.containsKey(shell.getID())) {
                            jamfLog.debug("Deploying ebook to device ID: " + shell.getID());
                            devicesToDeployTo.add(shell);
                        } // device has eBook installed, but an old version
                        else if (devicesWithOldEbookInstalledByID.containsKey(shell.getID())) {
                            jamfLog.debug("Updating ebook on device ID: " + shell.getID());
                            devicesToDeployTo.add(shell);
                        }
                    }

                    // only send based on MDM compatibility
                    List<MobileDeviceShell> capableDevices = new ArrayList<MobileDeviceShell>();
                    for (MobileDeviceShell md : devicesToDeployTo) {
                        // Devices that cannot take the eBook as managed are dropped here, so they
                        // get no InstallMedia command and no push.
                        if (eBook.canInstallAsManaged(md)) {
                            capableDevices.add(md);
                        }
                    }
                    if (!capableDevices.isEmpty()) {
                        // Build the commandShell, set the media ID and send it over push
                        MobileDeviceManagementCommand installMedia = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
                        installMedia.setCommand(MDMCommand.InstallMedia);
                        installMedia.setProfileID(eBook.getID());

                        try {
                            MDMHelper.addToQueue(installMedia, capableDevices, -1);
                            PushNotificationUtility.sendCheckInNotifications(capableDevices, true);
                        } catch (Exception e) {
                            jamfLog.error("Exception installing ebook: ", e);
                        }
                    }
                }
            } catch (NamingException e) {
                jamfLog.warn("Unable to determine scope of mobile device app: " + eBook.getName(), e);
            }
        }
    }

    /**
     * Finds devices that report the specified eBook as managed or installed.
     */
    private static List<MobileDeviceShell> getDevicesWithEBookInstalled(EBook ebook) {
        // load all devices with the iBook installed.  "Installed" here is either in the process of being
        // installed, or reported as installed
        List<Integer> deviceIDs = new LinkedList<Integer>();

        // Store eBooks are matched by their numeric store ID and uploaded eBooks by persistent ID,
        // so the first parameter's type depends on the same isIBookstore test below.
        String WHERE;
        // where
        if (ebook.isIBookstore()) {
            WHERE = "WHERE ibooks_installed.itunes_id = ?";
        } else {
            WHERE = "WHERE ibooks_installed.persistent_id = ?";
        }
        WHERE += " AND (ibooks_installed.management_status = ? OR ibooks_installed.management_status = ?)";

        // Joining on last_report_id counts only each device's latest inventory report, so older
        // reports that listed the eBook are ignored.
        String SQL_STRING = "SELECT mobile_devices_denormalized.mobile_device_id" +
                " FROM mobile_devices_denormalized" +
                " JOIN ibooks_installed ON " +
                "mobile_devices_denormalized.last_report_id = " +
                "ibooks_installed.report_id " +
                WHERE;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            // Long.parseLong throws NumberFormatException on a non-numeric store ID; the catch
            // below logs it, and an empty device list is returned.
            if (ebook.isIBookstore())
                ps.setLong(1, Long.parseLong(ebook.getITunesID()));
            else
                ps.setString(1, ebook.getPersistentId());
            ps.setInt(2, InstalledEBook.ManagementState.MANAGED.getId());
            ps.setInt(3, InstalledEBook.ManagementState.INSTALLED.getId());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceIDs.add(rs.getInt("mobile_devices_denormalized.mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error(SQL_STRING, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // IDs collected before any failure are still turned into device shells and returned.
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
    }


    // Runs the same query as getDevicesWithEBookInstalled but matches only the UNINSTALLED
    // management status; redeploy treats these devices as removal candidates.
    private static List<MobileDeviceShell> getDevicesWithEBooKUninstalled(EBook ebook) {
        // load all devices with the iBook in an "uninstalled" state
        List<Integer> deviceIDs = new LinkedList<Integer>();

        String WHERE;
        // where
        if (ebook.isIBookstore()) {
            WHERE = "WHERE ibooks_installed.itunes_id = ?";
        } else {
            WHERE = "WHERE ibooks_installed.persistent_id = ?";
        }
        WHERE += " AND ibooks_installed.management_status = ?";

        String SQL_STRING = "SELECT mobile_devices_denormalized.mobile_device_id" +
                " FROM mobile_devices_denormalized" +
                " JOIN ibooks_installed ON " +
                "mobile_devices_denormalized.last_report_id = " +
                "ibooks_installed.report_id " +
                WHERE;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            if (ebook.isIBookstore())
                ps.setLong(1, Long.parseLong(ebook.getITunesID()));
            else
                ps.setString(1, ebook.getPersistentId());
            ps.setInt(2, InstalledEBook.ManagementState.UNINSTALLED.getId());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceIDs.add(rs.getInt("mobile_devices_denormalized.mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error(SQL_STRING, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
    }

    /**
     * Finds devices that report a version of the specified eBook other than the current one.
     * Will return an empty list for iBook Store eBooks
     * Will not include devices that have acknowledged the eBook as "uninstalled"
     */
    private static List<MobileDeviceShell> getDevicesWithOldVersionInstalled(EBook ebook) {
        // load all devices with the iBook installed.  "Installed" here is either in the process of being
        // installed, or reported as installed
        List<Integer> deviceIds = new LinkedList<Integer>();

        // The version query below matches on persistent_id only, so store eBooks return an empty
        // list before any query runs.
        if (ebook.isIBookstore()) {
            return new LinkedList<MobileDeviceShell>();
        }
        // SQL's != is never true against NULL, so rows with no reported version, or an eBook whose
        // version is null, match nothing and are never treated as old.
        String SQL_STRING = "SELECT mobile_devices_denormalized.mobile_device_id" +
                " FROM mobile_devices_denormalized" +
                " JOIN ibooks_installed ON " +
                "mobile_devices_denormalized.last_report_id = " +
                "ibooks_installed.report_id " +
                "WHERE ibooks_installed.persistent_id = ? AND (" +
                "ibooks_installed.management_status = ? OR " +
                "ibooks_installed.management_status = ?) AND " +
                "ibooks_installed.version != ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, ebook.getPersistentId());
            ps.setInt(2, InstalledEBook.ManagementState.MANAGED.getId());
            ps.setInt(3, InstalledEBook.ManagementState.INSTALLED.getId());
            ps.setString(4, ebook.getVersion());

            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // Read by index 1, the only selected column.
                deviceIds.add(rs.getInt(1));
            }
        } catch (Exception t) {
            jamfLog.error(SQL_STRING, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIds);
    }

    // Marks the row deleted, removes its VPP codes and deployment queue rows, and clears its MDM
    // queue entries. It then removes the downloadable file, server commands, distribution-server
    // copies and the cloud copy. The downloadable-file and server-command steps catch their own
    // errors. An error in any other step returns false without undoing earlier steps and skips the
    // superclass delete.
    @Override
    protected boolean delete(EBook eBook) {
        PreparedStatement ps = null;
        int eBookID = eBook.getID();
        try {
            // The ibooks row is kept with deleted set to 1, which is how refresh separates
            // allEBooks from eBooks and how deleted eBooks can still be found by ID.
            String STATEMENT_DELETE = "UPDATE ibooks SET deleted = 1 WHERE ibook_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, eBookID);
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM ibook_volume_purchase_codes WHERE ibook_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, eBookID);
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM ibook_deployment_queue WHERE ibook_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, eBookID);
            DataSource.execute(ps);

            MDMHelper.clearQueueForEBook(eBookID, false);

            // delete the matching downloadable file, if any
            int downloadableFileID = -1;
            String STATEMENT_SELECT = "SELECT downloadable_file_id FROM downloadable_files WHERE type = ? AND file_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            try {
                ps.setInt(1, DistributionServerFileType.EBOOK.getValue());
                ps.setInt(2, eBookID);
                ResultSet rs = DataSource.executeQuery(ps);
                if (rs.next()) {
                    downloadableFileID = rs.getInt("downloadable_file_id");
                }
                DataSource.closeResultSet(ps, rs);
                if (downloadableFileID != -1) {
                    DownloadableFile.deleteFile(downloadableFileID);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
            } finally {
                DataSource.closeStatement(ps);
            }

            // delete any server management commands for this ebook
            try {
                STATEMENT_DELETE = "DELETE FROM distribution_server_management_commands WHERE resource_id = ? AND file_type = ?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, eBookID);
                ps.setInt(2, DistributionServerFileType.EBOOK.getValue());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error deleting ebook from distribution_server_management_commands", e);
            } finally {
                DataSource.closeStatement(ps);
            }

            DistributionServerHelper.removeFromAllServers(eBook);

            // A cloud failure propagates to the outer catch, which returns false after the row has
            // already been marked deleted.
            deleteFromCloud(eBook);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        super.delete(eBook);
        return true;
    }

    // Appends every stored code for the eBook, ordered by code, to the eBook's own list without
    // clearing it first. A query error is logged and leaves whatever codes were added before it.
    public static void lookupVPPCodes(EBook ebook) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM ibook_volume_purchase_codes WHERE ibook_id=? ORDER BY code";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, ebook.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ebook.addVPPCode(new VolumePurchaseCode(rs, true, true));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up VPP Codes: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Returns the URL of a code this device already redeemed for the eBook. Otherwise it reserves
    // one unredeemed code for the device and returns that code's URL. Example: mobile device 12
    // with no earlier code gets the first unredeemed row the database returns. That row is set to
    // redeemed=1 and mobile_device_id=12, with the username and the current epoch time. Returns an
    // empty string when neither step finds a code or both fail.
    public static String getNextVppUrl(int ebookId, ManagementShell device, String username) {
        String code = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        String deviceColumn = "";
        // The device type chooses which column records the redeeming device, and both queries
        // below splice this column name into their SQL.
        if (device instanceof MobileDevice) {
            deviceColumn = "mobile_device_id";
        } else if (device instanceof Computer) {
            deviceColumn = "computer_id";
        }

        // The timestamp is taken once, before the table is locked, and stored as the redemption
        // time.
        long now = DateUtils.now();

        try {  // first check to see if this device has previously consumed a valid code for this eBook.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT url FROM ibook_volume_purchase_codes WHERE ibook_id=? AND " + deviceColumn + "=? AND redeemed=1");
            ps.setInt(1, ebookId);
            ps.setInt(2, device.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                code = rs.getString("url");
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up previously used code", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // The reservation runs only when the device has no earlier redeemed code, so repeated
        // calls for one device keep returning the same URL.
        if (code.isEmpty()) {
            // then try to select an unused code and mark the device and reservation time.
            try {
                // The write lock spans the SELECT and the UPDATE, so two devices cannot both pick
                // the same unredeemed code in between.
                conn = DataSource.lockTable("ibook_volume_purchase_codes", DataSource.MySQLLockType.WRITE);
                String vppCode = "";
                String vppUrl = "";

                // select 1 unredeemed code
                ps = conn.prepareStatement("SELECT code, url FROM ibook_volume_purchase_codes WHERE ibook_id=? AND redeemed=0 LIMIT 1");
                ps.setInt(1, ebookId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    vppCode = rs.getString("code");
                    vppUrl = rs.getString("url");
                }
                ps.close();

                // update the code with the device
                ps = conn.prepareStatement("UPDATE ibook_volume_purchase_codes SET redeemed=?, " + deviceColumn + "=?, username=?, date_redeemed_epoch=? WHERE ibook_id=? AND redeemed=0 AND code=?");
                ps.setInt(1, 1);
                ps.setInt(2, device.getID());
                ps.setString(3, username);
                ps.setLong(4, now);
                ps.setInt(5, ebookId);
                ps.setString(6, vppCode);
                ps.executeUpdate();
                ps.close();

                // vppUrl stays empty when the SELECT found no unredeemed code, so the caller then
                // gets an empty string.
                code = vppUrl;
            } catch (Exception t) {
                jamfLog.error("Error selecting unused code", t);
            } finally {
                // The lock is released in finally so a failed reservation does not leave the table
                // locked.
                try {
                    DataSource.unlockTables(conn);
                } catch (SQLException e) {
                    jamfLog.error("Error unlocking ibook_volume_purchase_codes", e);
                }
                DataSource.closeResultSet(ps, rs);
            }
        }
        return code;
    }

    // The downloadable file is matched by type and eBook name, not by ID, and only the first match
    // is read. Returns 0 when no file matches or the query fails.
    public static int lookupPercentStreamed(EBook ebook) {
        int percentStreamed = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT = "SELECT percent_streamed" +
                    " FROM downloadable_files" +
                    " WHERE type=? AND name=?" +
                    " LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, DistributionServerFileType.EBOOK.getValue());
            ps.setString(2, ebook.getName());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                percentStreamed = rs.getInt("percent_streamed");
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return percentStreamed;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return percentStreamed;
    }

    // Builds every list and map in local variables, then assigns each static field a fully built
    // collection, so readers never see a half-filled one. Scopes, VPP codes and self-service data
    // are loaded only for non-deleted eBooks. Deleted eBooks appear only in allEBooks and
    // allEBooksByID.
    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<EBook, Integer> iconIds = new HashMap<EBook, Integer>();
        List<EBook> eBooksTmp = new ArrayList<EBook>();
        List<EBook> allEBooksTmp = new ArrayList<EBook>();
        List<EBook> managedEBooksTmp = new ArrayList<EBook>();
        Map<Integer, EBook> eBooksByIDTmp = new HashMap<Integer, EBook>();
        Map<String, EBook> eBooksByNameTmp = new HashMap<String, EBook>();
        Map<Integer, EBook> alleBooksByIDTmp = new HashMap<Integer, EBook>();
        try {
            // Sorting by name in SQL makes eBooks, allEBooks and managedEBooks all come out
            // name-ordered.
            String STATEMENT_SELECT_ALL = "SELECT * FROM ibooks ORDER BY ibook_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                EBook b = new EBook(rs);
                allEBooksTmp.add(b);
                if (!b.isDeleted()) {
                    eBooksTmp.add(b);

                    eBooksByIDTmp.put(b.getID(), b);
                    // Lower-casing the key here matches the lower-casing in getEBookByName.
                    eBooksByNameTmp.put(b.getName().toLowerCase(), b);

                    if (b.isDeployAsManagedEbook()) {
                        managedEBooksTmp.add(b);
                    }

                    // Icon IDs are read while the cursor is on this row, because the self-service
                    // data loaded after the loop needs them.
                    iconIds.put(b, rs.getInt("icon_attachment_id"));
                }
                alleBooksByIDTmp.put(b.getID(), b);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // load scopes
        DeployableObject.lookupScope(eBooksTmp);

        for (EBook ebook : eBooksTmp) {
            // vpp codes
            EBookHelper.lookupVPPCodes(ebook);

            refreshSelfServiceDependencies(ebook, iconIds);
        }

        eBooks = eBooksTmp;
        allEBooks = allEBooksTmp;
        managedEBooks = managedEBooksTmp;
        eBooksByID = eBooksByIDTmp;
        eBooksByName = eBooksByNameTmp;
        allEBooksByID = alleBooksByIDTmp;

        // The superclass refresh runs only after all static fields hold the new data.
        super.refresh();
    }

    // Non-deleted eBooks only.
    public static synchronized List<EBook> getEBooks() {
        return getEBooks(false);
    }

    // Returns the cached list itself, not a copy, so a caller that changes it changes what every
    // other caller sees.
    public static synchronized List<EBook> getEBooks(boolean includeDeleted) {
        if (includeDeleted) {
            return allEBooks;
        } else {
            return eBooks;
        }
    }

    // Includes deleted eBooks, unlike getEBookByID.
    public static synchronized EBook getAnyEBookByID(int id) {
        return allEBooksByID.get(id);
    }

    // Builds a new list each call by filtering allEBooks on isDeleted.
    public static List<EBook> getDeletedEbooks() {
        List<EBook> deleted = new ArrayList<EBook>();

        for (EBook ebook : allEBooks) {
            if (ebook.isDeleted()) {
                deleted.add(ebook);
            }
        }
        return deleted;
    }

    // Holds only non-deleted eBooks that had deploy-as-managed set at the last refresh.
    public static synchronized List<EBook> getManagedEBooks() {
        return managedEBooks;
    }

    // IDs with no non-deleted eBook, including deleted ones, are skipped, and the result is sorted
    // by name.
    public static synchronized List<EBook> getEBooks(List<Integer> eBookIDs) {
        List<EBook> eBooks = new ArrayList<EBook>();
        for (Integer id : eBookIDs) {
            EBook e = getEBookByID(id);
            if (e != null)
                eBooks.add(e);
        }
        return sortByName(eBooks);
    }

    private static Map<Integer, EBook> getEBooksByID() {
        return eBooksByID;
    }

    private static Map<String, EBook> getEBooksByName() {
        return eBooksByName;
    }

    /**
     * Used to return a list of EBooks which includes their ID and name.
     *
     * @return A Map of ID & name
     */
    public static Map<Integer, String> getEBooksNameAndID() {
        // Built fresh from the non-deleted map on each call, so deleted eBooks are left out.
        Map<Integer, String> ebooksNameAndId = new HashMap<Integer, String>();
        for (Map.Entry<Integer, EBook> entry : eBooksByID.entrySet()) {
            ebooksNameAndId.put(entry.getKey(), entry.getValue().getName());
        }
        return ebooksNameAndId;
    }

    public static EBook getEBookByID(int id) {
        return getEBooksByID().get(id);
    }

    // A string that does not parse as an int is looked up as -1 instead of raising an error.
    public static EBook getEBookByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }
        return getEBooksByID().get(id);
    }

    // Lower-cases the name to match the keys refresh stores, so the lookup ignores case.
    public static EBook getEBookByName(String name) {
        return getEBooksByName().get(name.toLowerCase());
    }

    // The raw hash bytes are hex-encoded and then compared as text with the stored MD5.
    public static EBook getEBookByHashAndFileName(byte[] hash, String name) {
        String hashString = EncodingUtils.hexEncode(hash);
        return getEBookByHashAndFileName(hashString, name);
    }

    // The eBook is found by file name first, and a blank stored MD5 accepts any hash. Example: an
    // eBook with file name book.pdf and an empty MD5 is returned for any hash. With a stored MD5
    // that differs from the given hash, null is returned.
    public static EBook getEBookByHashAndFileName(String hash, String name) {
        jamfLog.debug("Looking up ebook for filename \"" + name + "\" and hash \"" + hash + "\"");

        EBook ebook = getEBookByFileName(name);
        if (ebook != null && (StringUtils.isBlank(ebook.getMD5()) || ebook.getMD5().equals(hash))) {
            return ebook;
        }
        return null; // either no ebook found or hash didn't match ebook
    }

    // Scans non-deleted eBooks in name order and returns the first whose file name matches,
    // ignoring case.
    public static EBook getEBookByFileName(String name) {
        EBook output = null;
        for (EBook b : getEBooks()) {
            if (b.getFileName().equalsIgnoreCase(name)) {
                output = b;
                break;
            }
        }
        return output;
    }

    // Keeps only non-deleted eBooks whose hosting location is the distribution-server constant.
    public static List<EBook> getEbooksToHostOnDistributionServer() {
        List<EBook> output = new ArrayList<EBook>();
        for (EBook e : getEBooks()) {
            if (e.getHostingLocation() == EBook.HOSTED_IN_DISTRIBUTION_SERVER) {
                output.add(e);
            }
        }
        return output;
    }

    // True only when a different eBook already has the name, ignoring case. An eBook that matches
    // itself by ID is not a clash, so saving an existing eBook under its own name passes.
    public static boolean nameExists(EBook ebook) {
        EBook existing = getEBookByName(ebook.getName());
        return existing != null && existing.getID() != ebook.getID();
    }

    // With includeNoEBook, a "None" option with value -1 is listed first, ahead of the
    // name-ordered eBooks.
    public static InputField.SelectOptions getEBooksAsSelectOptions(boolean includeNoEBook) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (includeNoEBook) {
            options.addOption(-1, "None");
        }
        for (EBook o : getEBooks()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    // Does nothing unless a cloud distribution point is enabled. The file is deleted first, so a
    // delete error skips the inventory change. The inventory list is copied, one matching entry is
    // removed, and the result is saved back before a fresh inventory is requested.
    private void deleteFromCloud(EBook ebook) {
        if (CloudDistributionPointHelper.isCloudDistributionPointEnabled()) {
            CloudDistributionPointHelper.getCloudDistributionPoint().deleteFile(ebook.getFileName());
            // update the cached inventory if no exception thrown
            CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
            List<DistributionTechnologyInventoryFile> list = new ArrayList<DistributionTechnologyInventoryFile>(cdp.getInventoryFiles());
            int idx = -1;
            for (int i = 0; i < list.size(); i++) {
                DistributionTechnologyInventoryFile f = list.get(i);
                // The loop keeps going after a match, so idx ends at the last entry of type EBOOK
                // with this eBook's ID, and only that one entry is removed.
                if (f.getType() == DistributionServerFileType.EBOOK && f.getFileObjectId() == ebook.getID()) {
                    idx = i;
                }
            }
            if (idx >= 0) {
                list.remove(idx);
            }
            cdp.setInventoryFiles(list);
            cdp.update(null);

            cdp.requestInventoryUpdate();
        }
    }

    // Reads the table directly, not the cache, so deleted rows can be returned. With several
    // matching rows the last one read wins. VPP codes, scope and icon are not loaded.
    public static EBook getEBookByITunesID(String iTunesID) {
        EBook eBook = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM ibooks WHERE itunes_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, iTunesID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                eBook = new EBook(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return eBook;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return eBook;
    }

    // Counts every code row for the eBook, redeemed or not; -1 means the query failed.
    public static int getTotalCodeCountForEbook(EBook ebook) {
        int count = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT COUNT(code) FROM ibook_volume_purchase_codes WHERE ibook_id = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, ebook.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(code)");
            }
        } catch (Exception t) {
            jamfLog.error("Error getting VPP count for ebook", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // Counts rows with redeemed = 0, the same state getNextVppUrl reserves from; -1 means the
    // query failed.
    public static int getFreeCodeCountForEbook(EBook ebook) {
        int count = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = "SELECT COUNT(code) FROM ibook_volume_purchase_codes WHERE ibook_id = ? AND redeemed = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, ebook.getID());
            ps.setInt(2, 0);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(code)");
            }
        } catch (Exception t) {
            jamfLog.error("Error getting free VPP count for ebook", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // For an LDAP server, eBooks come straight from the database through the deployment table. For
    // a Site, they come from the site's eBook IDs looked up in the non-deleted cache. Any other
    // dependency yields an empty list.
    @Override
    public List<EBook> getDependsOn(CRUDObject dependency) {
        List<EBook> books = new ArrayList<EBook>();
        if (dependency instanceof LDAPServer) {
            books.addAll(getEBooksByLDAPServer(dependency.getID()));
        } else if (dependency instanceof Site) {
            Site site = (Site) dependency;
            // 24 is the site object type for eBooks
            for (Integer eBookID : site.getIDsForType(ObjectConstants.TYPE_EBOOK)) {
                books.add(getEBooksByID().get(eBookID));
            }
        }
        return books;
    }

    // Joins ibooks to the deployment table named by EBook, so one eBook row is returned for each
    // of its deployment rows that targets the server. Deleted eBooks are not filtered out, and
    // errors return whatever was read so far.
    private static List<EBook> getEBooksByLDAPServer(int serverID) {
        List<EBook> books = new ArrayList<EBook>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String sql = "SELECT a.* FROM ibooks" +
                    " a  JOIN " + new EBook().getDeploymentTable() + " b on a.ibook_id = b.ibook_id " +
                    " WHERE b.target_ldap_server_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                books.add(new EBook(rs));
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return books;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return books;
    }

    // Runs four grouped counts, one per Kind value compared with the type column, each split by
    // is_free. The metric type is built by concatenation, so is_free 1 gives the label "Free:1".
    // Deleted rows are counted as well.
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.ePub, "SELECT COUNT(*) AS cnt, CONCAT('Free:', is_free) AS metricType FROM ibooks WHERE type= " + EBook.Kind.EPUB.getValue() + " GROUP BY is_free"));
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.iBook, "SELECT COUNT(*) AS cnt, CONCAT('Free:', is_free) AS metricType FROM ibooks WHERE type= " + EBook.Kind.IBOOKS.getValue() + " GROUP BY is_free"));
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.PDF, "SELECT COUNT(*) AS cnt, CONCAT('Free:', is_free) AS metricType FROM ibooks WHERE type= " + EBook.Kind.PDF.getValue() + " GROUP BY is_free"));
        metrics.addAll(buildFrequencyDistributionList(CRUDHelper.MetricTypeQualifier.Unknown, "SELECT COUNT(*) AS cnt, CONCAT('Free:', is_free) AS metricType FROM ibooks WHERE type= " + EBook.Kind.UNKNOWN.getValue() + " GROUP BY is_free"));
        return metrics;
    }

    // Returns a new list with every book made available in Self Service, so callers may change it
    // without touching the cache.
    public static List<EBook> getSelfServiceEBooks() {
        // Leaves out eBooks marked for automatic install.
        List<EBook> ssBooks = new ArrayList<EBook>();
        for (EBook book : getEBooks()) {
            if (!book.isInstalledAutomatically()) {
                ssBooks.add(book);
            }
        }
        return ssBooks;
    }

    // An eBook with its own URL always uses it. Otherwise only the device's first distribution
    // source is tried, and its URL is returned only if that server is confirmed to hold the file.
    // Example: a cloud source whose file-ID set lacks this eBook's ID yields an empty string, as
    // does a server of any other type.
    public static String getUrl(EBook eBook, AppleMDMCapable device) {
        String url = "";
        if ((eBook.getUrl() != null) && (!eBook.getUrl().isEmpty()))
            url = eBook.getUrl();
        else {
            List<FileDistributionSource.FileSource> sources = null;
            // Devices that are neither computer shells nor mobile device shells get no sources and
            // therefore an empty URL.
            if (device instanceof ComputerShell) {
                sources = FileSourceHelper.createDistributionSourcesList((ComputerShell) device, eBook);
            } else if (device instanceof MobileDeviceShell) {
                sources = FileSourceHelper.createDistributionSourcesList((MobileDeviceShell) device, eBook);
            }
            if ((sources != null) && (!sources.isEmpty())) {
                FileDistributionSource.FileSource source = sources.get(0);
                boolean avail = true;
                if (source.serverSettings.getType() == DistributionTechnologyType.CloudDistributionPoint) {
                    avail &= CloudDistributionPointHelper.getCloudDistributionPointObject().getFileIdsOnServer(DistributionServerFileType.EBOOK).contains(Integer.valueOf(eBook.getID()));
                } else if (source.serverSettings.getType() == DistributionTechnologyType.JamfDistributionServer) {
                    avail &= DistributionServerHelper.getDistributionServerByID(source.serverSettings.getId()).hasFile(eBook.getFileName(), FileType.E_BOOK);
                } else {
                    avail = false;
                }
                if (avail)
                    url = sources.get(0).fullUrl;
            }
        }
        return url;
    }

    // Store eBooks are found through the store ID in the database. Any other eBook is found
    // through the text after the last underscore of its persistent ID, which must be numeric. For
    // example, a persistent ID ending in "_42" looks up eBook 42 in the cache that includes
    // deleted eBooks. An empty persistent ID gives null.
    public static EBook getEBookByInstalledEBook(InstalledEBook installedEBook) {
        EBook book = null;
        if (installedEBook.isBookstore()) {
            book = getEBookByITunesID(String.valueOf(installedEBook.getiTunesStoreID()));
        } else {
            if (!StringUtils.isEmpty(installedEBook.getPersistantId())) {
                String id = installedEBook.getPersistantId().substring(installedEBook.getPersistantId().lastIndexOf("_") + 1);
                book = EBookHelper.getAnyEBookByID(Integer.parseInt(id));
            }
        }
        return book;
    }

    // Only the first store lookup result is used; null is returned when there are none.
    @Override
    public EBook findFromAppStore(String country, String adamId) {
        EBook eBook = null;

        List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(country, adamId, StoreSearchEntity.EBook);
        if (results.size() > 0) {
            eBook = buildFromAppStoreSearchResult(results.get(0));
        }
        return eBook;
    }

    // Builds an unsaved store-type eBook of kind IBOOKS from the search result. The icon is the
    // only part created here, and it is left null if both download attempts fail.
    @Override
    public EBook buildFromAppStoreSearchResult(AppStoreSearchResult result) {
        EBook eBook = new EBook();
        eBook.setType(EBook.Type.IBOOKSTORE);
        eBook.setName(result.getName());
        eBook.setSelfServiceDescription(result.getDescription());
        eBook.setUrl(result.getUrl());

        // Try first to grab an image that is 600x600 px instead of 100x100 px.
        String iconUrl = result.getIcon();
        Icon icon = this.iconForUrl(result.getIcon(), true);

        // If a larger icon was not retrieved try again with the original.
        if (icon == null) {
            icon = this.iconForUrl(iconUrl, false);
        }

        eBook.setIcon(icon);
        eBook.setFree(result.getPrice());
        eBook.setITunesID(result.getItunesID());
        eBook.setAuthor(result.getCompany());
        eBook.setKind(EBook.Kind.IBOOKS);

        return eBook;
    }

    // When tryDownloadingLargerImage is set, "100x100" in the URL is replaced with "600x600", so
    // ".../100x100bb.jpg" becomes ".../600x600bb.jpg". A URL without that text is fetched
    // unchanged. The icon's file name is the text after the last '/'. The icon is created only
    // after the download succeeds; failures return null, logged at debug for the larger attempt
    // and at error otherwise.
    private Icon iconForUrl(String iconUrlFromSearchResults, boolean tryDownloadingLargerImage) {
        Icon icon = null;
        String iconUrl = iconUrlFromSearchResults;

        if (tryDownloadingLargerImage) {
            iconUrl = iconUrlFromSearchResults.replace("100x100", "600x600");
        }

        try {
            // The whole stream is read into a byte array before the Icon is built, and any
            // IOException, including a malformed URL, falls to the catch below.
            icon = new Icon(iconUrl.substring(iconUrl.lastIndexOf('/') + 1), IOUtils.toByteArray(new URL(iconUrl).openStream()));
            icon.create(null);
        } catch (UnsupportedImageExtension e) {
            if (tryDownloadingLargerImage) {
                jamfLog.debug("Icon file from the modified app store URL (" + iconUrl + ") was in the wrong format. Will retry with unmodified URL.");
            } else {
                jamfLog.error("Somehow the icon file from the app store was in the wrong format: ", e);
            }
        } catch (IOException e) {
            if (tryDownloadingLargerImage) {
                jamfLog.debug("Error grabbing icon from modified URL " + iconUrl + " - Will retry with unmodified URL.");
            } else {
                jamfLog.error("Error grabbing icon from app store", e);
            }
        }
        return icon;
    }
}
