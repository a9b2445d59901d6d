/*
 * Persists Mac apps in mac_apps and their volume purchase codes in mac_app_volume_purchase_codes.
 * create inserts an empty row to obtain an ID and then calls update, which writes every column,
 * rewrites the codes and queues install commands for PROMPT apps; delete sets deleted=1 and
 * removes the codes and deployment queue rows. refresh rebuilds the static macApps list that
 * getMacApps returns, while the other finders query the database on each call and use fillDetails
 * for scope and codes. Further helpers hand a computer an unused code under a table lock, mark
 * codes confirmed from reported statuses, read an uploaded archive and build apps from App Store
 * lookups.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.itunes.ITunesStoreHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.selfservice.SelfServiceObjectHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.objects.vpp.CodeReturnType;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ITunesStoreUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.Tuple;
import com.pelreren.pngj.CgbiPngConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The overrides below run this class's own SQL first and then call the matching
 * SelfServiceObjectHelper method, so anything the superclass does sees the row already written;
 * the App Store methods at the end build unsaved MacApp objects from lookup results.
 */
@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
@SuppressWarnings("serial")
public class MacAppHelper extends SelfServiceObjectHelper<MacApp> implements ITunesStoreHelper<MacApp> {

    // Null until the first refresh, so getMacApps returns null and getMacAppsByDepoymentMethod
    // cannot iterate before then; refresh replaces the whole reference rather than editing the
    // list, so a caller holding an earlier list keeps a stable snapshot.
    private static List<MacApp> macApps = null;
    private static Logger jamfLog = Logger.getLogger(MacAppHelper.class);

    public MacAppHelper() {
        super(new MacApp());
    }

    @Override
    protected boolean create(MacApp macApp) {
        boolean success = true;
        PreparedStatement ps = null;
        try {
            // Inserting no columns gives a row of column defaults; its only purpose is to produce
            // mac_app_id so update has a row to target.
            final String STATEMENT_INSERT = "INSERT INTO mac_apps () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            macApp.setID(DataSource.executeInsertAndReturnAutoID(ps));
            super.create(macApp);
            // The overall result is whatever update returns, so a failure in its icon, column,
            // code or deployment steps makes create fail too.
            success = update(macApp);
        } catch (Exception e) {
            jamfLog.error(e, e);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // On any failure the row is soft-deleted through delete, so it is left with deleted=1 and
        // drops out of every finder that filters on deleted = 0.
        if (!success) {
            delete(macApp);
        }
        return success;
    }

    // Returns null when no row has the ID or the query throws; the codes lookup is skipped in that
    // case, but readSelfServiceDependencies is still called with the null app and an icon id of
    // -1.
    @Override
    protected MacApp read(int id) {
        MacApp macApp = null;
        int iconId = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mac_apps WHERE mac_app_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                macApp = new MacApp(rs);
                // The attachment id is kept apart from the MacApp because
                // readSelfServiceDependencies takes the raw id rather than an Icon object.
                iconId = rs.getInt("icon_attachment_id");
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up MD App: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        if (macApp != null) {
            lookupVPPCodes(macApp);
        }

        readSelfServiceDependencies(macApp, iconId);

        return macApp;
    }

    // Everything is loaded into local collections first, then scope, codes and self-service
    // dependencies are filled in, and only after that does the static list switch over, so
    // getMacApps never returns a half-built list. If the query fails midway, the rows read so far
    // still become the new cache.
    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Maps each loaded app to the icon_attachment_id of its row, which
        // refreshSelfServiceDependencies receives along with the app.
        Map<MacApp, Integer> iconIds = new HashMap<MacApp, Integer>();
        List<MacApp> macAppsTmp = new ArrayList<MacApp>();

        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mac_apps WHERE deleted = 0 ORDER BY app_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MacApp app = new MacApp(rs);
                macAppsTmp.add(app);
                iconIds.put(app, rs.getInt("icon_attachment_id"));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Scope is looked up in one batched call for all loaded apps instead of once per app.
        DeployableObject.lookupScope(macAppsTmp);

        for (MacApp app : macAppsTmp) {
            // Codes are loaded with the single-app lookup, so this costs one query per app.
            lookupVPPCodes(app);
            refreshSelfServiceDependencies(app, iconIds);
        }
        macApps = macAppsTmp;

        // The superclass refresh runs only after the new list is in place.
        super.refresh();
    }

    // Appends every code row for the app, ordered by code, through addVPPCode; codes already held
    // by the object are not cleared, so the caller must start from an object with no codes loaded.
    // On a query error the app keeps whatever rows were added before it.
    public static void lookupVPPCodes(MacApp macApp) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mac_app_volume_purchase_codes WHERE mac_app_id=? ORDER BY code";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, macApp.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                macApp.addVPPCode(new VolumePurchaseCode(rs, false, true));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up VPP Codes: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    // Loads codes for many apps with one IN query and sends each row to its app by mac_app_id. For
    // apps with IDs 3 and 7, one query returns both apps' rows, and each row is appended to app 3
    // or 7; a row whose id is not in the map is skipped. If two list entries share an ID, only the
    // last one put in the map receives codes.
    public static void lookupVPPCodes(List<MacApp> macApps) {
        Map<Integer, MacApp> map = new HashMap<Integer, MacApp>();

        // Returning early on an empty list avoids building an IN clause with no IDs.
        if (macApps.size() == 0) {
            return;
        }

        for (MacApp app : macApps) {
            map.put(app.getID(), app);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The IN list is built as SQL text from the apps' IDs, so the statement has no bound
            // parameters.
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mac_app_volume_purchase_codes WHERE mac_app_id IN " + SQLUtils.generateInClauseID(macApps) + " ORDER BY code";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MacApp app = map.get(rs.getInt("mac_app_id"));
                if (app != null) {
                    app.addVPPCode(new VolumePurchaseCode(rs, false, true));
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up VPP Codes: ", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Returns the code string itself; getNextVppUrl returns the url column of the same row
    // instead.
    public static String getNextVppCode(int macAppId, int computerId, String username) {
        return getNextVPPCode(macAppId, computerId, username, CodeReturnType.CODE);
    }

    public static String getNextVppUrl(int macAppId, int computerId, String username) {
        return getNextVPPCode(macAppId, computerId, username, CodeReturnType.URL);
    }

    // Works in two phases. First it looks for a code this computer has already redeemed for the
    // app and returns it, so repeat calls for one computer reuse one code. Only if that gives
    // nothing does it lock the table, pick one unredeemed row, mark it redeemed for this computer,
    // user and current time, and return its code or url. Example: app 12, computer 40, unused
    // codes A and B: phase two marks one of them, say A, redeemed with computer_id 40; the next
    // call finds A in phase one. Returns an empty string when no code is available.
    private static String getNextVPPCode(int macAppId, int computerId, String username, CodeReturnType field) {
        String code = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        long now = DateUtils.now();

        /*
         * See if there is an existing code assigned to this device already
         */
        try {
            // The selected column name comes from field.getValue() and is read back under the same
            // name below; redeemed=1 limits the match to codes already handed out.
            String sql = "SELECT " + field.getValue() + " FROM mac_app_volume_purchase_codes WHERE mac_app_id=? AND computer_id=? AND redeemed=1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, macAppId);
            ps.setInt(2, computerId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                code = rs.getString(field.getValue());
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up previously used code", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // A failed first lookup also leaves the code empty, so the locked path runs in that case
        // as well.
        if (code.isEmpty()) {
            try {
                // Lock the table
                conn = DataSource.lockTable("mac_app_volume_purchase_codes", DataSource.MySQLLockType.WRITE);

                // Find an unused code
                String vppCode = "";
                String vppUrl = "";
                // With LIMIT 1 and no ORDER BY, which unused code is chosen is left to the
                // database.
                String sql = "SELECT code, url FROM mac_app_volume_purchase_codes WHERE mac_app_id=? AND redeemed=0 LIMIT 1";
                ps = conn.prepareStatement(sql);
                ps.setInt(1, macAppId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    vppCode = rs.getString("code");
                    vppUrl = rs.getString("url");
                }
                ps.close();

                // Record that we're using this code for this computer.
                sql = "UPDATE mac_app_volume_purchase_codes SET redeemed=?, computer_id=?, username=?, date_redeemed_epoch=? WHERE mac_app_id=? AND redeemed=0 AND code=?";
                // Repeating redeemed=0 alongside the chosen code restricts the update to the row
                // just selected while it is still unused; holding the write lock across the select
                // and this update keeps two callers from taking the same code.
                ps = conn.prepareStatement(sql);
                ps.setInt(1, 1);
                ps.setInt(2, computerId);
                ps.setString(3, username);
                ps.setLong(4, now);
                ps.setInt(5, macAppId);
                ps.setString(6, vppCode);
                ps.executeUpdate();
                ps.close();

                // Both columns were read under the lock, so the value returned matches the row
                // that was just marked.
                if (field == CodeReturnType.CODE) {
                    code = vppCode;
                } else if (field == CodeReturnType.URL) {
                    code = vppUrl;
                }

                rs.close();
            } catch (Exception t) {
                jamfLog.error("Error selecting unused code", t);
            } finally {
                try {
                    // Unlocking sits in finally so the table lock is released even when the select
                    // or update throws; an unlock failure is logged separately and the code found
                    // so far is still returned.
                    DataSource.unlockTables(conn);
                } catch (SQLException e) {
                    jamfLog.error("Error unlocking mac_app_volume_purchase_codes", e);
                }
                // Statements opened earlier in the locked block were closed explicitly, so this
                // releases the last statement and result set.
                DataSource.closeResultSet(ps, rs);
            }
        }

        return code;
    }

    // Built on first use and then reused; these four statuses count as proof that a code was
    // redeemed on the device, and any status outside them, or a bundle ID missing from the map, is
    // not confirmed.
    private static List<String> confirmedStatuses = null;
    private static List<String> getConfirmedStatuses() {
        if (confirmedStatuses == null) {
            final String[] statuses = {"ManagedButUninstalled", "Managed", "Failed", "Installing" };
            confirmedStatuses = new ArrayList<String>();
            for (String s : statuses) {
                confirmedStatuses.add(s);
            }
        }
        return confirmedStatuses;
    }

    // Filters the reported bundle ID to status map down to confirmed statuses and marks the
    // matching codes. For example, {"a.b": "Managed", "c.d": "Queued"} passes only "a.b" on. The
    // id given here is bound to the computer_id column.
    public static void updateVPPCodes(Map<String, String> appStatus, int mobileDeviceId) {
        List<String> bundleIds = new ArrayList<String>();
        for (String bundleId: appStatus.keySet()) {
            if (getConfirmedStatuses().contains(appStatus.get(bundleId))) {
                bundleIds.add(bundleId);
            }
        }
        setConfirmed(bundleIds, mobileDeviceId);
    }

    private static void setConfirmed(List<String> bundleIds, int mobileDeviceId) {
        // Nothing is written for an empty list or an id of -1, which also keeps the statement from
        // being built with an empty IN ().
        if (bundleIds == null || bundleIds.isEmpty() || mobileDeviceId == -1) {
            return;
        }
        PreparedStatement ps = null;
        String sql = getSetConfirmedString(bundleIds);
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // Parameters follow the order of getSetConfirmedString: redemption_confirmed first,
            // computer_id second, then one per bundle ID.
            int idx = 1;
            ps.setInt(idx++, 1);
            ps.setInt(idx++, mobileDeviceId);
            for (int i=0; i < bundleIds.size(); i++) {
                ps.setString(idx++, bundleIds.get(i));
            }
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error setting VPP confirmed status", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Makes one placeholder per bundle ID inside a subselect over non-deleted apps, joined with
    // commas except after the last; three IDs end the statement with "bundle_id IN (?,?,?))".
    private static String getSetConfirmedString(List<String> bundleIds) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE mac_app_volume_purchase_codes SET redemption_confirmed=? WHERE computer_id=? AND mac_app_id IN (");
        builder.append("SELECT mac_app_id FROM mac_apps WHERE deleted = 0 AND bundle_id IN (");
        for (int i = 0; i < bundleIds.size(); i++) {
            builder.append("?");
            if (i < bundleIds.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("))");
        return builder.toString();
    }

    // Steps run in a fixed order: icon, main columns, clearing codes if asked, merging uploaded
    // codes, queuing deployments, then the superclass update. The first step that fails returns
    // false, and the steps already written stay in the database.
    @Override
    protected boolean update(MacApp macApp) {
        // The icon is saved before the row so that its attachment id is available when
        // icon_attachment_id is written below.
        if (!updateSelfServiceIcon(macApp)) {
            return false;
        }

        PreparedStatement ps = null;
        try {
            final String STATEMENT_UPDATE = "UPDATE mac_apps SET app_name=?, description=?, current_version=?, category_id=?, icon_attachment_id=?, provisioning_profile_id=?, itunes_store_url=?,  bundle_id=?, is_free=?, itunes_id=?, purchase_method=?, install_button_text=?, self_service_description=?, force_users_to_view_description=?, featured=?, deployment_method=?, assign_vpp_device_based_licenses=?, vpp_admin_account_id=?, keep_description_and_icon_up_to_date=?, itunes_sync_time=?, itunes_default_region=? WHERE mac_app_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // The counter must follow the column order of the statement: 21 columns plus
            // mac_app_id for the WHERE clause, 22 parameters in all; a new column needs its setter
            // at the same position.
            int i = 1;
            ps.setString(i++, macApp.getName());
            ps.setString(i++, macApp.getDescription());
            ps.setString(i++, macApp.getVersion());
            ps.setInt(i++, macApp.getCategoryID());
            // An app with no icon is stored with icon_attachment_id -1, the value getMacAppByName
            // reads back as no icon.
            ps.setInt(i++, macApp.getIcon() != null ? macApp.getIcon().getID() : -1);
            ps.setInt(i++, macApp.getProvisioningProfileID());
            ps.setString(i++, macApp.getiTunesStoreURL());
            ps.setString(i++, macApp.getBundleID());
            // Booleans are stored as 1 or 0 in this and the other flag columns.
            ps.setInt(i++, macApp.isFree() ? 1 : 0);
            ps.setString(i++, macApp.getiTunesID());
            ps.setInt(i++, macApp.getPurchaseMethod().getValue());
            ps.setString(i++, macApp.getInstallButtonText());
            ps.setString(i++, macApp.getSelfServiceDescription());
            ps.setInt(i++, macApp.isForceUsersToViewDescription() ? 1 : 0);
            ps.setInt(i++, macApp.isFeatureOnMainPage() ? 1 : 0);
            ps.setInt(i++, macApp.getDeploymentMethod().getId());
            ps.setInt(i++, macApp.isAssignVppDeviceBasedLicenses() ? 1 : 0);
            ps.setInt(i++, macApp.getVppAdminAccountId());
            ps.setInt(i++, macApp.keepDescriptionAndIconUpToDate() ? 1 : 0);
            ps.setInt(i++, macApp.getITunesSyncTime());
            ps.setString(i++, macApp.getITunesRegion());
            ps.setInt(i++, macApp.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        /*
         * the codes were cleared, so remove them from the database too
         */
        if (macApp.isVppCodesWereCleared()) {
            // This delete runs before updateVppCodes, so when codes are cleared and new ones
            // uploaded in the same save, the merge reads back an empty table and keeps only the
            // uploaded codes.
            try {
                final String STATEMENT_DELETE_SCOPE = "DELETE FROM mac_app_volume_purchase_codes WHERE mac_app_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_SCOPE);
                ps.setInt(1, macApp.getID());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error clearing VPP Codes: ", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // A failed code update returns before deployments are queued or the superclass update
        // runs.
        if (!updateVppCodes(macApp)) {
            return false;
        }
        // Install commands are queued only after the row and codes have been saved without error.
        doDeployments(macApp);
        super.update(macApp);
        return true;
    }

    // Runs only when codes were uploaded. Under a write lock on the codes table it empties the
    // app's in-memory codes, reloads the stored rows with their redemption state, merges in the
    // uploads, deletes every stored row and reinserts the merged list in one batch. Reading under
    // the lock means a code redeemed by getNextVPPCode just before is reloaded as redeemed rather
    // than overwritten. Only SQLException yields false; any other exception still runs the finally
    // block that unlocks and then leaves this method.
    private boolean updateVppCodes(MacApp macApp) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (!macApp.getUploadedVPPCodes().isEmpty()) {
            Connection c = null;
            try {
                // Lock the table
                c = DataSource.lockTable("mac_app_volume_purchase_codes", DataSource.MySQLLockType.WRITE);

                // Both the list and the map are emptied because addVPPCode below refills them from
                // the stored rows.
                macApp.getVppCodes().clear();
                macApp.getVppCodesMap().clear();

                // Read in existing codes to preserve their status
                final String STATEMENT_SELECT_BY_ID = "SELECT * FROM mac_app_volume_purchase_codes WHERE mac_app_id=?";
                ps = c.prepareStatement(STATEMENT_SELECT_BY_ID);
                ps.setInt(1, macApp.getID());
                rs = ps.executeQuery();
                while (rs.next()) {
                    macApp.addVPPCode(new VolumePurchaseCode(rs, true, false, true));
                }
                DataSource.closeResultSet(ps, rs, false);

                // Add newly uploaded codes
                macApp.mergeUploadedCodes();

                // Clear all existing codes from DB
                final String STATEMENT_DELETE_BY_ID = "DELETE FROM mac_app_volume_purchase_codes WHERE mac_app_id=?";
                // Deleting all rows and reinserting makes the table match macApp.getVppCodes()
                // exactly, so any code the merge leaves out is removed from the database.
                ps = c.prepareStatement(STATEMENT_DELETE_BY_ID);
                ps.setInt(1, macApp.getID());
                ps.execute();
                DataSource.closeStatement(ps, false);

                // Insert new codes back into table
                final String SQL_STRING = "INSERT INTO mac_app_volume_purchase_codes (mac_app_id, code, url, date_redeemed_epoch, redeemed, redemption_confirmed, username) VALUES (?, ?, ?, ?, ?, ?, ?)";
                ps = c.prepareStatement(SQL_STRING);
                // The app ID is the same for every row, so it is bound once before the loop; the
                // other six parameters are reset for each code.
                ps.setInt(1, macApp.getID());
                for (VolumePurchaseCode vpp : macApp.getVppCodes()) {
                    ps.setString(2, vpp.getCode());
                    ps.setString(3, vpp.getUrl());
                    // The redeemed date is stored as epoch milliseconds, so getDateRedeemed() must
                    // return a value for every code, unredeemed ones included.
                    ps.setLong(4, vpp.getDateRedeemed().getTime().getTime());
                    if (vpp.isRedeemed()) {
                        ps.setInt(5, 1);
                    } else {
                        ps.setInt(5, 0);
                    }
                    ps.setInt(6, vpp.isRedemptionConfirmed() ? 1 : 0);
                    ps.setString(7, vpp.getUsedByUser());
                    ps.addBatch();
                }
                // All codes go to the database in one batch; an SQLException here returns false
                // after the old rows were already deleted.
                ps.executeBatch();
                DataSource.closeStatement(ps, false);
            } catch (SQLException e) {
                jamfLog.error("Error Updating VPP Codes: ", e);
                return false;
            } finally {
                try {
                    // The lock is released in finally whatever happened above.
                    DataSource.unlockTables(c);
                } catch (SQLException e) {
                    jamfLog.debug("Error unlocking table: ", e);
                }
                DataSource.closeResultSet(ps, rs);
            }
        }
        return true;
    }

    // Acts only for apps set to PROMPT. It passes every target computer to the app updater, then
    // for each target whose last report lacks the bundle ID it checks for a user-based or
    // device-based VPP license and skips unlicensed computers. Licensed ones get an
    // InstallApplication command queued for the logged-in user's push token when one exists,
    // otherwise for the computer itself. Every path returns false, and update does not use the
    // result.
    private boolean doDeployments(MacApp macApp) {
        if (macApp.getDeploymentMethod() == SelfServiceObject.DeploymentOptions.PROMPT) {
            List<ComputerShell> devicesToDeployTo = new ArrayList<ComputerShell>();
            List<UserPushToken> usersToDeployTo = new ArrayList<UserPushToken>();

            // Holds the computer IDs whose latest inventory report lists this bundle ID; those are
            // left out of the install loop.
            List<Integer> devicesWithApp = getDevicesWithAppInstalled(macApp);

            List<ComputerShell> targetComputers = null;
            try {
                targetComputers = macApp.calculateTargetComputers();
            } catch (NamingException e) {
                e.printStackTrace();
                return false;
            }

            MacAppProxy appProxy = new MacAppProxy(macApp);
            MacAppUpdater updater = (MacAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MacApp.class);
            // sendUpdates gets every target, including computers that already have the app, while
            // the loop below deals only with the ones that lack it.
            updater.sendUpdates(appProxy, targetComputers);

            for (ComputerShell computer : targetComputers) {
                if (!devicesWithApp.contains(computer.getID())) {
                    // don't install if no license
                    boolean hasUserLicense = VppAssignmentHelper.isUserAssignedItem(UserHelper.getUserForObject(computer), macApp.getiTunesID()) != null;
                    boolean hasDeviceLicense = VppDeviceAssignmentHelper.isEligibleForDeviceBasedAssignment(computer) &&
                            VPPLicenseHelper.hasLicenseAssigned(macApp.getAdamId(), computer.getSerialNumber());

                    if (!hasUserLicense && !hasDeviceLicense) {
                        jamfLog.debug("Not installing " + macApp + " to " + computer + " beacuse not VPP assigned");
                        continue;
                    } else {
                        UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername());
                        // A token ID above zero means a push token is stored for that user on that
                        // computer, so the command goes to the user channel; otherwise it is
                        // queued at computer level.
                        if (token.getID() > 0) {
                            jamfLog.debug("Deploying app to: " + token);
                            usersToDeployTo.add(UserPushToken.lookupUserTokensForDeviceAndUsername(computer, computer.getLoggedInUsername()));
                        } else {
                            jamfLog.debug("Deploying app to: " + computer);
                            devicesToDeployTo.add(computer);
                        }
                    }
                }
            }

            // User-level commands are queued and check-in notifications are then sent to those
            // users; the computer-level batch below is only queued.
            if (!usersToDeployTo.isEmpty()) {
                MobileDeviceManagementCommand install = new MobileDeviceManagementCommand(MDMCapableType.User);
                install.setCommand(MDMCommand.InstallApplication);
                install.setProfileID(macApp.getID());
                try {
                    MDMHelper.addToQueue(install, usersToDeployTo, -1);
                    PushNotificationUtility.sendCheckInNotifications(usersToDeployTo, true);
                } catch (Exception e) {
                    jamfLog.error("Exception installing app: ", e);
                }
            }

            if (!devicesToDeployTo.isEmpty()) {
                MobileDeviceManagementCommand install = new MobileDeviceManagementCommand(MDMCapableType.Computer);
                install.setCommand(MDMCommand.InstallApplication);
                install.setProfileID(macApp.getID());
                try {
                    MDMHelper.addToQueue(install, devicesToDeployTo, -1);
                } catch (Exception e) {
                    jamfLog.error("Exception installing app: ", e);
                }
            }
        }
        return false;
    }

    // Joins each computer's last_report_id to the applications table, so only the most recent
    // inventory report counts. A query error is logged and whatever IDs were read until then are
    // returned.
    private List<Integer> getDevicesWithAppInstalled(MacApp macApp) {
        List<Integer> deviceIds = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final String SQL_STRING = "SELECT c.computer_id FROM computers_denormalized AS c JOIN applications AS app ON c.last_report_id = app.report_id WHERE app.bundle_id= ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, macApp.getBundleID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                deviceIds.add(rs.getInt("c.computer_id"));
            }
        } catch (Exception t) {
            jamfLog.error(SQL_STRING, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deviceIds;
    }

    // The app row is soft-deleted by setting deleted=1, so getDeletedMacApps still finds it, while
    // its code rows and deployment queue rows are removed outright. The three statements run
    // separately, so a failure in a later one leaves the earlier ones applied, and the superclass
    // delete is then skipped and false returned.
    @Override
    protected boolean delete(MacApp macApp) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_DELETE = "UPDATE mac_apps SET deleted=1 WHERE mac_app_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, macApp.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM mac_app_volume_purchase_codes WHERE mac_app_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, macApp.getID());
            DataSource.execute(ps);

            STATEMENT_DELETE = "DELETE FROM mac_app_deployment_queue WHERE mac_app_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, macApp.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        super.delete(macApp);
        return true;
    }

    // Reads the uploaded archive entry by entry, writing the chosen Info.plist and every PNG to
    // the temp directory, then fills name, bundle ID, version and icon from the plist. Any
    // exception is logged and not thrown, so the app may come back only partly filled.
    public static void unpackIPA(InputStream is, MacApp macApp) {
        try {
            File infoPlistFile = new File(System.getProperty("java.io.tmpdir"), "Info.plist");
            List<File> imageFiles = new LinkedList<File>();
            ZipEntry entry;

            //open the compressed file
            ZipInputStream zis = new ZipInputStream(is);

            // Starts above any expected entry name length so the first matching Info.plist is
            // taken; a shorter match later replaces it. For example, "Payload/A.app/Info.plist"
            // wins over a longer path to a framework's Info.plist in either order.
            int infoPlistNameLength = 9999;

            while ((entry = zis.getNextEntry()) != null) {
                String currentEntry = entry.getName();
                jamfLog.debug("Found file in archive: " + currentEntry);

                if (currentEntry.endsWith("/Info.plist") && currentEntry.length() < infoPlistNameLength) {
                    infoPlistNameLength = currentEntry.length();
                    jamfLog.debug("Writing " + infoPlistFile);
                    FileOutputStream fileoutputstream = new FileOutputStream(infoPlistFile);
                    // Copying from the zip stream reads only the bytes of the current entry, and
                    // the temp file is overwritten on each better match.
                    IOUtils.copy(zis, fileoutputstream);
                    fileoutputstream.close();
                } else if ( currentEntry.endsWith(".png") ) {
                    // The PNG is saved under its base name only, so two entries with the same base
                    // name end up in one temp file, with the later entry's contents.
                    String splitName [] = currentEntry.split("/");
                    String name = splitName[splitName.length-1];
                    File iconFile = new File(System.getProperty("java.io.tmpdir"), name);

                    FileOutputStream fileoutputstream = new FileOutputStream(iconFile);
                    IOUtils.copy(zis, fileoutputstream);
                    fileoutputstream.close();
                    imageFiles.add(iconFile);
                }
                zis.closeEntry();
            }

            if (infoPlistFile.exists()) {
                jamfLog.debug("Reading " + infoPlistFile.getName());
                // The whole temp file is read into memory and handed to DefaultData, whose get
                // calls below look up plist keys.
                DefaultData data = DefaultData.initWithBinaryData(org.apache.poi.util.IOUtils.toByteArray(new FileInputStream(infoPlistFile)));
                if (data.get("CFBundleDisplayName") != null) {
                    // The display name is used only when present; otherwise the app keeps whatever
                    // name it already had.
                    macApp.setName(data.get("CFBundleDisplayName").toString());
                }
                // CFBundleIdentifier is required: if it is missing, toString on null throws and
                // the outer catch ends the method before the icon step and before the temp files
                // are deleted.
                macApp.setBundleID(data.get("CFBundleIdentifier").toString());
                // CFBundleShortVersionString wins; CFBundleVersion is used only when the short
                // version is missing.
                boolean versionSet = false;
                if (data.get("CFBundleShortVersionString") != null) {
                    macApp.setVersion(data.get("CFBundleShortVersionString").toString());
                    versionSet = true;
                }
                if (!versionSet && data.get("CFBundleVersion") != null) {
                    macApp.setVersion(data.get("CFBundleVersion").toString());
                }

                // Icon errors are caught here so a bad image does not undo the name, bundle ID and
                // version already set.
                try {
                    File iconFile = getIconFile(data, imageFiles);
                    if(iconFile != null) {
                        Icon icon = new Icon();
                        icon.setName(iconFile.getName());
                        // The bytes go through convertImage, so an image that ImageIO cannot read
                        // is converted before it is stored.
                        byte[] contents = convertImage(IOUtils.toByteArray(new FileInputStream(iconFile)), icon.getName());
                        icon.setContents(contents);
                        icon.save(null);
                        macApp.setIcon(icon);
                    }
                }
                catch(Exception e) {
                    jamfLog.error("Error parsing icon from ipa", e);
                }

                // Temp files are removed only when the method gets this far without an exception.
                infoPlistFile.delete();
            }

            for (File f: imageFiles) {
                f.delete();
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        }
    }

    // Returns the bytes unchanged when ImageIO.read succeeds. If it throws, the stream is reset to
    // its start and CgbiPngConverter writes a converted copy, which is returned only when the
    // converter reports success. ImageIO.read returns null rather than throwing for data it does
    // not recognize, and such data also keeps the original bytes.
    private static byte[] convertImage(byte[] contents, String name) {
        byte[] result = contents;
        ByteArrayInputStream bais = new ByteArrayInputStream(contents);
        try {
            ImageIO.read(bais);
        } catch (Exception e) {
            jamfLog.debug("Image is not a standard PNG format, attempting to convert");
            bais.reset();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                boolean success = CgbiPngConverter.convertToPng(name, bais, baos);
                if (success) {
                    result = baos.toByteArray();
                }
            } catch (Exception e1) {
                jamfLog.error("Could not convert icon", e1);
            }
        }
        return result;
    }

    // Follows CFBundleIcons, then CFBundlePrimaryIcon, then CFBundleIconFiles, removes names
    // containing "Default" or "default", and returns the first extracted PNG whose file name
    // equals a remaining name, ignoring case. With ["Default.png", "AppIcon.png"], Default.png is
    // removed and an extracted appicon.png matches. If nothing matches at any level, a file named
    // icon.png is tried, and null is returned if that is missing too.
    private static File getIconFile(DefaultData infoPlist, List<File> potentialIcons) {
        File iconFile = null;

        DefaultData CFBundleIcons = (DefaultData)infoPlist.get("CFBundleIcons");
        if(CFBundleIcons != null) {
            DefaultData CFBundlePrimaryIcon = (DefaultData)CFBundleIcons.get("CFBundlePrimaryIcon");
            if(CFBundlePrimaryIcon != null) {
                // The cast trusts that the plist stores this key as a list of strings; the removal
                // below edits that list inside the parsed plist data.
                List<String> CFBundleIconFiles = (List<String>)CFBundlePrimaryIcon.get("CFBundleIconFiles");
                if(CFBundleIconFiles != null) {

                    CollectionUtils.remove(CFBundleIconFiles, new Selector<String>() {
                        public boolean matches(String s) { return s.contains("Default") || s.contains("default"); }
                    });

                    // The loop stops at the first listed name that has an extracted file, so list
                    // order decides which icon wins.
                    for(int i = 0; i < CFBundleIconFiles.size() && iconFile == null; i++) {
                        final String fileName = CFBundleIconFiles.get(i);

                        iconFile = CollectionUtils.get(potentialIcons, new Selector<File>() {
                            public boolean matches(File f) { return f.getName().equalsIgnoreCase(fileName); }
                        });

                    }
                }
            }
        }

        if(iconFile == null){
            iconFile = CollectionUtils.get(potentialIcons, new Selector<File>() {
                public boolean matches(File f) { return f.getName().equalsIgnoreCase("icon.png"); }
            });
        }

        return iconFile;
    }

    // Treats rows whose itunes_id equals the bound empty string as in-house apps; scope is filled
    // in, but codes, icons and self-service data are not loaded.
    public static List<MacApp> getInHouseApps() {
        List<MacApp> apps = new LinkedList<MacApp>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE itunes_id = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, "");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                apps.add(new MacApp(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        fillDetails(apps, false);
        return apps;
    }

    // Returns the list built by the last refresh itself, not a copy, or null if refresh has not
    // run yet.
    public static List<MacApp> getMacApps() {
        return macApps;
    }

    // Returns only what the row constructor reads; no scope, codes or icons are loaded for deleted
    // apps.
    public static List<MacApp> getDeletedMacApps() {
        List<MacApp> deleted = new ArrayList<MacApp>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM mac_apps WHERE deleted=1";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            MacApp app;
            while (rs.next()) {
                app = new MacApp(rs);
                deleted.add(app);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up deleted mac apps", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return deleted;
    }

    // Filters the cached list, so its result reflects the last refresh rather than the current
    // database.
    public static List<MacApp> getMacAppsByDepoymentMethod(SelfServiceObject.DeploymentOptions deployment) {
        List<MacApp> apps = new ArrayList<MacApp>();
        for (MacApp app : getMacApps()) {
            if (app.getDeploymentMethod() == deployment) {
                apps.add(app);
            }
        }
        return apps;
    }

    // Loads non-deleted apps for the given IDs with their self-service data, scope and codes. An
    // empty list returns an empty result without a query; IDs that are missing or deleted are
    // simply absent.
    public static List<MacApp> getMacApps(List<Integer> macAppIds) {
        List<MacApp> apps = new LinkedList<MacApp>();
        if (macAppIds.size() == 0) {
            return apps;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE deleted = 0 AND mac_app_id IN " + SQLUtils.generateInClause(macAppIds);
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MacApp macApp = new MacApp(rs);
                // A placeholder Icon carries only the attachment id so it can be passed to
                // readSelfServiceDependencies after the result set is closed.
                macApp.setIcon(new Icon());
                macApp.getIcon().setID(rs.getInt("icon_attachment_id"));
                apps.add(macApp);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        for (MacApp macApp : apps) {
            // A new helper instance is created for each app because readSelfServiceDependencies is
            // an instance method and this method is static.
            new MacAppHelper().readSelfServiceDependencies(macApp, macApp.getIcon().getID());
        }
        fillDetails(apps, true);
        return apps;
    }

    // Pairs each non-deleted app's name with its bundle ID, in the order the database returns
    // them.
    public static List<Tuple<String, String>> getMacAppNamesAndBundleIDs() {
        List<Tuple<String, String>> output = new LinkedList<Tuple<String, String>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT app_name, bundle_id FROM mac_apps WHERE deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.add(new Tuple<String, String>(rs.getString("app_name"), rs.getString("bundle_id")));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device app names and bundle ids", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    // Selects non-deleted apps whose deployment_method is the SELFSERVICE id and fills in scope
    // and codes.
    public static List<MacApp> getSelfServiceApps() {
        List<MacApp> apps = new LinkedList<MacApp>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE deployment_method = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, SelfServiceObject.DeploymentOptions.SELFSERVICE.getId());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                apps.add(new MacApp(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        fillDetails(apps, true);
        return apps;
    }

    // Goes through the list lookup, so a deleted or unknown ID returns null.
    public static MacApp getMacAppByID(int id) {
        List<MacApp> apps = getMacApps(CollectionUtils.linkedListWithObjects(id));
        if (apps.size() > 0) {
            return apps.get(0);
        } else {
            return null;
        }
    }

    // Text that is not a number leaves the id at -1 and returns null; the text "-1" also returns
    // null.
    public static MacApp getMacAppByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }
        if (id != -1) {
            return getMacAppByID(id);
        }
        return null;
    }

    // Takes the first non-deleted row with this name. After scope and codes, the placeholder icon
    // is replaced by the full Icon read through IconHelper, or by null when the stored id is -1,
    // and categories and the notification are loaded.
    public static MacApp getMacAppByName(String name) {
        MacApp app = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE app_name = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, name);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                app = new MacApp(rs);
                app.setIcon(new Icon());
                app.getIcon().setID(rs.getInt("icon_attachment_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // fillDetails is called before the null check; it drops null entries, so an unmatched name
        // only skips the work.
        fillDetails(app, true);
        if (app != null) {
            int iconId = -1;
            if (app.getIcon() != null) {
                iconId = app.getIcon().getID();
            }
            CategoryHelper.readCategoriesForObject(app);
            app.setIcon(iconId == -1 ? null : new IconHelper().read(iconId, null));
            app.setNotification(SelfServiceNotificationHelper.getNotificationForObject(app));
        }
        return app;
    }

    // Several apps can share a bundle ID, so all non-deleted matches are returned with scope but
    // without codes.
    public static List<MacApp> getMacAppsByBundleID(String bundleID) {
        List<MacApp> apps = new LinkedList<MacApp>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE bundle_id = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, bundleID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                apps.add(new MacApp(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        fillDetails(apps, false);
        return apps;
    }

    // Only the first non-deleted row with this ipa_name is used, with scope and codes filled in.
    public static MacApp getMacAppByIpaName(String ipaName) {
        MacApp app = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT * FROM mac_apps WHERE ipa_name = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, ipaName);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                app = new MacApp(rs);
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device apps", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        fillDetails(app, true);
        return app;
    }

    // The name is lowercased before lookup, and a match with the same ID as the given app does not
    // count, so saving an existing app under its own name gives false.
    public static boolean nameExists(MacApp macApp) {
        MacApp existing = MacAppHelper.getMacAppByName(macApp.getName().toLowerCase());
        if (existing == null || existing.getID() == macApp.getID()) {
            return false;
        }
        return true;
    }

    // The option with value -1, labelled "Bundled in IPA", comes first, followed by one option per
    // provisioning profile.
    public static InputField.SelectOptions getProvisioningProfileChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(-1, "Bundled in IPA");
        for (ProvisioningProfile o : ProvisioningProfileHelper.getProvisioningProfiles()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    // Reads percent_streamed for the file registered under this app's ipa name and the
    // MOBILE_DEVICE_APP type; gives 0 when no row matches or the query fails.
    public static int lookupPercentStreamed(MacApp mobileDeviceApp) {
        int percentStreamed = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String STATEMENT_SELECT = "SELECT percent_streamed FROM downloadable_files WHERE type=? AND name=? LIMIT 1";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setInt(1, DistributionServerFileType.MOBILE_DEVICE_APP.getValue());
            ps.setString(2, mobileDeviceApp.getIpaName());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                percentStreamed = rs.getInt("percent_streamed");
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return percentStreamed;
    }

    // Returns the stored ipa_contents bytes for the app, or null when there is no row or the query
    // fails.
    public static byte[] lookupIpaContentsForApp(int id) {
        byte[] contents = null;
        final String sql = "SELECT * FROM mac_app_contents WHERE mac_app_id=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                contents = rs.getBytes("ipa_contents");
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up IPA file", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return contents;
    }

    // Counts all code rows for the app; -1 means the query failed. The column is read by the label
    // COUNT(code), which must match the select expression.
    public static int getTotalCodeCountForApp(MacApp mda) {
        int count = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        final String sql = "SELECT COUNT(code) FROM mac_app_volume_purchase_codes WHERE mac_app_id = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mda.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(code)");
            }
        } catch (Exception t) {
            jamfLog.error("Error getting VPP count for app", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    // Same as the total count but limited to rows with redeemed = 0, the rows getNextVPPCode can
    // still hand out.
    public static int getFreeCodeCountForApp(MacApp mda) {
        int count = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        final String sql = "SELECT COUNT(code) FROM mac_app_volume_purchase_codes WHERE mac_app_id = ? AND redeemed = ?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mda.getID());
            ps.setInt(2, 0);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                count = rs.getInt("COUNT(code)");
            }
        } catch (Exception t) {
            jamfLog.error("Error getting free VPP count for app", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return count;
    }

    // Builds an ID to name map of the non-deleted apps; a HashMap keeps no order.
    public static Map<Integer, String> getAppsNameAndID() {
        HashMap<Integer, String> output = new HashMap<Integer, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT mac_app_id, app_name FROM mac_apps WHERE deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.put(rs.getInt("mac_app_id"), rs.getString("app_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Unable to get mobile device app names and ids", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    // Joins the app with its deployment queue entry for one device and uses the first row; null
    // when the app is deleted, has no queue entry for that device, or the query fails.
    public static InstalledApplication getApplicationInformationForID(int appId, int deviceId) {
        InstalledApplication output = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING = "SELECT a.mac_app_id, a.app_name, a.current_version, a.bundle_id, q.current_state, q.date_deployed_epoch, q.last_update_epoch FROM mac_apps AS a JOIN mac_app_deployment_queue AS q ON a.mac_app_id = q.mac_app_id WHERE a.mac_app_id = ? and a.deleted = 0 and q.device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, appId);
            ps.setInt(2, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                output = new InstalledApplication();
                output.setId(rs.getInt("mac_app_id"));
                output.setApplicationName(rs.getString("app_name"));
                output.setApplicationVersion(rs.getString("current_version"));
                output.setIdentifier(rs.getString("bundle_id"));
                output.setStatus(rs.getString("current_state"));
                output.setDeployed(rs.getLong("date_deployed_epoch"));
                output.setLastUpdate(rs.getLong("last_update_epoch"));
            }
        } catch (Exception t) {
            jamfLog.error("Unable to get application information for mobile device app id " + appId, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    // Wraps a single app, possibly null, in a list so both callers share the list version, which
    // removes nulls.
    private static void fillDetails(MacApp app, boolean lookupVppCodes) {
        fillDetails(new ArrayList<MacApp>() {{
            add(app);
        }}, lookupVppCodes);
    }

    // Copies the list before removing nulls so the caller's list is left as it was. One app uses
    // its own scope lookup and the single-app code query; two or more use the batched versions; an
    // empty list does nothing.
    private static void fillDetails(List<MacApp> applications, boolean lookupVppCodes) {
        List<MacApp> apps = new ArrayList<MacApp>(applications);
        CollectionUtils.remove(apps, new Selector<MacApp>() {
            @Override
            public boolean matches(MacApp o) {
                return o == null;
            }
        });

        if (apps.size() == 1) {
            MacApp app = apps.get(0);
            app.lookupScope();
            if (lookupVppCodes) {
                MacAppHelper.lookupVPPCodes(app);
            }
        } else if (apps.size() > 1) {
            DeployableObject.lookupScope(apps);
            if (lookupVppCodes) {
                MacAppHelper.lookupVPPCodes(apps);
            }
        }
    }

    // For an LDAP server, returns apps whose deployment targets that server; for a site, the
    // non-deleted apps the site lists under TYPE_MAC_APP, with codes loaded. Any other dependency
    // type gives an empty list.
    @Override
    public List<MacApp> getDependsOn(CRUDObject dependency) {
        List<MacApp> apps = new ArrayList<MacApp>();

        if (dependency instanceof LDAPServer) {
            apps.addAll(getMacAppsByLDAPServer(dependency.getID()));
        } else if (dependency instanceof Site) {
            Site site = (Site) dependency;
            apps.addAll(getMacApps(site.getIDsForType(ObjectConstants.TYPE_MAC_APP)));
        }
        return apps;
    }

    // Has no deleted filter, so soft-deleted apps are included, and an app appears once for each
    // of its deployment rows that targets the server.
    private static List<MacApp> getMacAppsByLDAPServer(int serverID) {
        List<MacApp> apps = new ArrayList<MacApp>();
        String sql;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The deployment table name is taken from a new MacApp so the join uses the same table
            // the app's scope is kept in.
            sql = new StringBuilder()
                    .append("SELECT a.* FROM mac_apps a ")
                    .append(" JOIN ").append(new MacApp().getDeploymentTable()).append(" b on a.mac_app_id = b.mac_app_id ")
                    .append(" WHERE b.target_ldap_server_id = ?").toString();
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                apps.add(new MacApp(rs));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return apps;
    }

    // Runs two grouped counts over all rows, deleted ones included, labelled "Free:" plus is_free
    // and "SS:" plus deployment_method. With 3 free and 5 paid apps, the first query gives cnt 3
    // for "Free:1" and cnt 5 for "Free:0".
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt," + "CONCAT('Free:',is_free) AS metricType" + " FROM mac_apps GROUP BY is_free"));
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt," + "CONCAT('SS:',deployment_method) AS metricType" + " FROM mac_apps GROUP BY deployment_method"));

        return metrics;
    }

    // Only the first lookup result is used; no results gives null.
    public MacApp findFromAppStore(String country, String adamId) {
        MacApp app = null;
        List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(country, adamId, StoreSearchEntity.MacApp);
        if(results.size() > 0) {
            app = buildFromAppStoreSearchResult(results.get(0));
        }
        return app;
    }

    // Builds an unsaved App Store MacApp whose self-service description copies the store
    // description. The icon is downloaded and saved through IconHelper; if the format is
    // unsupported or the download fails, the app is returned without an icon.
    public MacApp buildFromAppStoreSearchResult(AppStoreSearchResult result) {
        MacApp macApp = new MacApp();
        macApp.setName(result.getName());
        macApp.setDescription(result.getDescription());
        macApp.setType(App.AppType.AppStore);
        macApp.setiTunesStoreURL(result.getUrl());
        macApp.setVersion(result.getVersion());
        macApp.setBundleID(result.getBundleID());
        macApp.setiTunesID(result.getItunesID());
        macApp.setSelfServiceDescription(result.getDescription());
        try {
            macApp.setIcon(new IconHelper().saveIconFromUrl(result.getIcon()));
        } catch(UnsupportedImageExtension e) {
            jamfLog.error("File format not supported");
        } catch(IOException e) {
            jamfLog.error("Error grabbing icon from app store", e);
        }
        macApp.setFree(result.getPrice());
        return macApp;
    }
}
