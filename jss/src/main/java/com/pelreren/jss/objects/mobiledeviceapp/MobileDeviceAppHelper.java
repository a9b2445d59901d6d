/*
 * Stores mobile device app records, their volume purchase (VPP) redemption codes and uploaded IPA
 * bytes in SQL tables, and runs the side effects that follow saves and deletions. create inserts a
 * placeholder row to get an auto ID and then hands off to update, which writes every column,
 * rewrites VPP codes under a table write lock, stores or drops IPA bytes according to the app's
 * IPA state, redeploys provisioning profiles and starts a scope calculation. Query helpers build
 * MobileDeviceApp objects from result sets and pass them through fillDetails, which uses per-app
 * lookups for a single app and batched lookups for several. Static helpers hand out, free and
 * confirm redemption codes per device, unpack IPA archives for name, bundle ID, version and icon,
 * and build unsaved apps from app store search results.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyInventoryFile;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.PerAppVpnSelectOption;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.itunes.ITunesStoreHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.selfservice.SelfServiceObjectHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteChangeAction;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.vpp.CodeReturnType;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ITunesStoreUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Tuple;
import com.pelreren.pngj.CgbiPngConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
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

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * CRUD entry points are overridden from SelfServiceObjectHelper, while nearly everything else is
 * static; the only mutable static state is the lazily built confirmedStatuses list.
 */
@DependsOn({LDAPServerHelper.class, SelfServiceNotificationHelper.class})
public class MobileDeviceAppHelper extends SelfServiceObjectHelper<MobileDeviceApp> implements ITunesStoreHelper<MobileDeviceApp>  {

	private static Logger jamfLog = Logger.getLogger(MobileDeviceAppHelper.class);

	public MobileDeviceAppHelper()
	{
		// The base helper receives an empty MobileDeviceApp; getMobileDeviceAppsByLDAPServer
		// likewise builds an empty app only to ask it for its deployment table name.
		super(new MobileDeviceApp());
	}

    // Stays null until the first getConfirmedStatuses call fills it, then the same list is reused
    // for every later call.
    private static List<String> confirmedStatuses = null;

	@Override
	protected boolean create(MobileDeviceApp mobileDeviceApp)
	{
		boolean success = true;
		PreparedStatement ps = null;
		try
		{
			// The empty column list and VALUES () make the database fill every column with its
			// default; the values are only written at the update call below.
			String STATEMENT_INSERT = "INSERT INTO mobile_device_apps () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			mobileDeviceApp.setID(DataSource.executeInsertAndReturnAutoID(ps));
			super.create(mobileDeviceApp);
            success = update(mobileDeviceApp);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		if (!success)
		{
			delete(mobileDeviceApp);
		}
		return success;
	}

	@Override
	protected MobileDeviceApp read(int id)
	{
		MobileDeviceApp mobileDeviceApp = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

        int iconId = -1;
        try
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_apps WHERE mobile_device_app_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				mobileDeviceApp = new MobileDeviceApp(rs);
                // The icon attachment ID is kept apart from the object so it can be passed to
                // readSelfServiceDependencies after the result set is closed.
                iconId = rs.getInt("icon_attachment_id");
			}

		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up MD App: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// Details are only filled for a found app: stored VPP codes, the IPA state, and the
		// managed app configuration.
		if (mobileDeviceApp != null) {
			lookupVPPCodes(mobileDeviceApp);
            mobileDeviceApp.calculateIpaState();
            // An app with no stored configuration gets a new empty ManagedAppConfiguration, so
            // apps returned by read carry a non-null configuration; getMobileDeviceApps instead
            // stores whatever the lookup returns, including null.
            if (ManagedAppConfigurationHelper.getManagedAppConfigurationByAppID(id) == null) {
                mobileDeviceApp.setManagedAppConfiguration(new ManagedAppConfiguration());
            } else {
                mobileDeviceApp.setManagedAppConfiguration(ManagedAppConfigurationHelper.getManagedAppConfigurationByAppID(id));
            }
		}
        readSelfServiceDependencies(mobileDeviceApp, iconId);
        return mobileDeviceApp;
	}

	/**
	 * Looks up VPP codes from the database and adds them to the mobileDeviceApp.
	 *
	 * @param mobileDeviceApp  The mobileDeviceApp to assign discovered VPP Codes to
	 */
	public static void lookupVPPCodes(MobileDeviceApp mobileDeviceApp)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// ORDER BY code makes the codes get added to the app in ascending code order; each row
			// is added to what the app already holds.
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=? ORDER BY code";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, mobileDeviceApp.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				mobileDeviceApp.addVPPCode(new VolumePurchaseCode(rs, true, false));
			}

		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up VPP Codes: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Looks up VPP codes from the database and adds them to the appropriate mobileDeviceApp.
	 *
	 * @param mobileDeviceApps  The mobileDeviceApp list to assign discovered VPP Codes to
	 */
	public static void lookupVPPCodes(List<MobileDeviceApp> mobileDeviceApps) {
        // The batch form runs one query for all apps instead of one per app. Apps are indexed by
        // ID so each code row can be routed to its owner; if the list holds two objects with the
        // same ID, only the last one put in the map receives codes.
        Map<Integer, MobileDeviceApp> map = new HashMap<>();
        // Returning early on an empty list avoids building an IN clause with nothing in it.
        if (mobileDeviceApps.size() == 0) {
            return;
        }
        for (MobileDeviceApp app: mobileDeviceApps){
            map.put(app.getID(), app);
        }
        PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// The IN list is produced by SQLUtils.generateInClauseID from the apps themselves, so
			// no parameters are bound on this statement.
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id IN " + SQLUtils.generateInClauseID(mobileDeviceApps) + " ORDER BY code";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);

			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
			    // Rows whose app ID is not in the map are skipped rather than failing the whole
			    // lookup.
			    MobileDeviceApp app = map.get(rs.getInt("mobile_device_app_id"));
			    if (app != null) {
                    app.addVPPCode(new VolumePurchaseCode(rs, true, false));
                }
            }

		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up VPP Codes: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	// Returns the redemption code text, while getNextVppUrl returns the URL of the same kind of
	// code; both go through getNextVPPCode with a different CodeReturnType.
	public static String getNextVppCode(int mobileDeviceAppId, int mobileDeviceId, String username)
	{
		return getNextVPPCode(mobileDeviceAppId, mobileDeviceId, username, CodeReturnType.CODE);
	}

	public static String getNextVppUrl(int mobileDeviceAppId, int mobileDeviceId, String username)
	{
		return getNextVPPCode(mobileDeviceAppId, mobileDeviceId, username, CodeReturnType.URL);
	}

	// Works in two phases. If this device already holds a redeemed code for the app, that code is
	// returned again, so repeated requests from one device do not use up new codes. Otherwise one
	// unredeemed code is claimed for the device, user and current time under a table write lock.
	// The result is "" when no code exists or a step fails, since errors are only logged.
	private static String getNextVPPCode(int mobileDeviceAppId, int mobileDeviceId, String username, CodeReturnType field)
	{
		String code = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

        long now = DateUtils.now();

        // First look for a previously used code for this mobile device
        try {
            // field.getValue() is concatenated in as the column name, so the same query returns
            // either the code or the url column depending on the caller.
            String sql = "SELECT " + field.getValue() + " FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=? AND mobile_device_id=? AND redeemed=1";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mobileDeviceAppId);
            ps.setInt(2, mobileDeviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                code = rs.getString(field.getValue());
            }
        }catch (Exception t) {
            jamfLog.error("Error looking up previously used code", t);
        }finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // If we didn't find one for this device, find a "new" one
		if (code.isEmpty()) {
            try {
                // The write lock on a dedicated connection keeps another caller from selecting the
                // same free row between this SELECT and the UPDATE; the finally block unlocks on
                // every path.
                conn = DataSource.lockTable("mobile_app_volume_purchase_codes", DataSource.MySQLLockType.WRITE);
                String vppCode = "";
                String vppUrl = "";
                // LIMIT 1 takes whichever free row the database returns first; no ordering is
                // requested.
                String sql = "SELECT code, url FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=? AND redeemed=0 LIMIT 1";
                ps = conn.prepareStatement(sql);
                ps.setInt(1, mobileDeviceAppId);

                rs = ps.executeQuery();
                if (rs.next())
                {
                    vppCode = rs.getString("code");
                    vppUrl = rs.getString("url");
                }
                ps.close();

                // The WHERE repeats redeemed=0 and the exact code, so only the row just selected
                // is claimed. When no free row was found, vppCode is still the empty string here.
                sql = "UPDATE mobile_app_volume_purchase_codes SET redeemed=?, mobile_device_id=?, username=?, date_redeemed_epoch=? WHERE mobile_device_app_id=? AND redeemed=0 AND code=?";
                ps = conn.prepareStatement(sql);
                ps.setInt(1, 1);
                ps.setInt(2, mobileDeviceId);
                ps.setString(3, username);
                ps.setLong(4, now);
                ps.setInt(5, mobileDeviceAppId);
                ps.setString(6, vppCode);
                ps.executeUpdate();
                ps.close();
                // Both columns were read from the claimed row, so either return type is answered
                // from that one row without a second query.
                if (field == CodeReturnType.CODE) {
                    code = vppCode;
                }
                else if (field == CodeReturnType.URL)
                {
                    code = vppUrl;
                }
                rs.close();
            }
            catch (Exception t)
            {
                jamfLog.error("Error selecting unused code", t);
            }
            finally
            {
                try
                {
                    DataSource.unlockTables(conn);
                }
                catch (SQLException e)
                {
                    jamfLog.error("Error unlocking mobile_app_volume_purchase_codes", e);
                }
                DataSource.closeResultSet(ps, rs);
            }
        }
		return code;
	}

	// Reverses a claim made by getNextVPPCode, but only when the inventory collection settings
	// allow accepting unused codes reported by MDM; otherwise the report is only logged. The reset
	// writes redeemed 0, epoch 0, device -1 and username "", and matches only while
	// redemption_confirmed is 0, so a code already confirmed through updateVPPCodes stays
	// assigned.
	public static void freeUpUnusedRedemptionCode(int mobileDeviceId, String code){
	    if (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isAcceptUnusedRedemptionCodesFromMdm()) {
            String sql = "UPDATE mobile_app_volume_purchase_codes SET date_redeemed_epoch=?, redeemed=?, mobile_device_id=?, username=? WHERE code = ? AND mobile_device_id=? AND redemption_confirmed = 0";
            PreparedStatement ps = null;
            jamfLog.debug("Freeing up unused VPP code for MDID " + mobileDeviceId + ": " + code);
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                ps.setLong(1, 0);
                ps.setInt(2, 0);
                ps.setInt(3, -1);
                ps.setString(4, "");
                ps.setString(5, code);
                ps.setInt(6, mobileDeviceId);
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error freeing up VPP code : " + code, t);
            } finally {
                DataSource.closeStatement(ps);
            }
        } else {
            jamfLog.debug("MDM reported an unused VPP code for MDID " + mobileDeviceId + ": " + code + ". This will not be freed up by the JSS.");
        }
    }

	// Returns the management statuses that count as the device having taken up its code; the list
	// is built on the first call and shared afterwards.
	private static List<String> getConfirmedStatuses()
	{
		if (confirmedStatuses == null) {
			String[] statuses = {"ManagedButUninstalled", "Managed", "Failed", "Installing"};
			confirmedStatuses = new ArrayList<>();
			for (String s : statuses) {
				confirmedStatuses.add(s);
			}
		}
		return confirmedStatuses;
	}

	// Keeps the bundle IDs whose reported status is in the confirmed list and marks their codes
	// confirmed for this device. For example {"a.b": "Managed", "c.d": "Prompting"} yields
	// ["a.b"], since "Prompting" is not in the list.
	public static void updateVPPCodes(Map<String, String> appStatus, int mobileDeviceId) {
		List<String> bundleIds = new ArrayList<>();
		for (String bundleId: appStatus.keySet()) {
			if (getConfirmedStatuses().contains(appStatus.get(bundleId))) {
				bundleIds.add(bundleId);
			}
		}
		setConfirmed(bundleIds, mobileDeviceId);
	}

	private static void setConfirmed(List<String> bundleIds, int mobileDeviceId)
	{
		// A null or empty list, or device ID -1, ends the call before any SQL is built, so the IN
		// clause is never empty.
		if (bundleIds == null || bundleIds.isEmpty() || mobileDeviceId == -1) {
			return;
		}
		PreparedStatement ps = null;
		String sql = getSetConfirmedString(bundleIds);
		try {
			ps = DataSource.prepareStatementForExecute(sql);
			// Parameters are bound in the order getSetConfirmedString lays out its placeholders:
			// the confirmed flag 1, then the device ID, then one placeholder per bundle ID.
			int idx = 1;
			ps.setInt(idx++, 1);
			ps.setInt(idx++, mobileDeviceId);
			for (int i = 0; i < bundleIds.size(); i++) {
				ps.setString(idx++, bundleIds.get(i));
			}
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("Error setting VPP confirmed status", t);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	// Builds one placeholder per bundle ID; for three IDs the string ends "bundle_id IN (?,?,?))",
	// the second parenthesis closing the subquery. The subquery maps bundle IDs to app IDs of apps
	// that are not deleted, so codes owned by soft-deleted apps with the same bundle ID are left
	// unconfirmed.
	private static String getSetConfirmedString(List<String> bundleIds) {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE mobile_app_volume_purchase_codes SET redemption_confirmed=? WHERE mobile_device_id=? AND mobile_device_app_id IN (");
		builder.append("SELECT mobile_device_app_id FROM mobile_device_apps WHERE deleted = 0 AND bundle_id IN (");
		for (int i = 0; i < bundleIds.size(); i++) {
			builder.append("?");
			if (i < bundleIds.size() - 1) {
				builder.append(",");
			}
		}
		builder.append("))");
		return builder.toString();
	}

	@Override
	protected boolean update(MobileDeviceApp mobileDeviceApp)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
            int iconID = mobileDeviceApp.getIconID();
            if (mobileDeviceApp.isIconChanged()) {
                 // replaceIcon takes the current icon ID and returns the ID to store; -1 signals
                 // failure and aborts the update.
                 iconID = IconHelper.replaceIcon(iconID, mobileDeviceApp.getIconName(), mobileDeviceApp.getIconContents());
                if (iconID == -1){
                    return false;
                }
            }

			String STATEMENT_UPDATE = "UPDATE mobile_device_apps SET app_name=?, description=?, current_version=?, category_id=?, ipa_name=?, icon_attachment_id=?, provisioning_profile_id=?, itunes_store_url=?,  hosting_location=?, bundle_id=?, deployed_via_self_service=?, remove_app_when_mdm_profile_removed=?, prevent_backup_of_app_data=?, keep_description_and_icon_up_to_date=?, take_over_management=?, itunes_region=?, itunes_sync_time=?, is_free=?, deploy_as_managed_app=?, external_url=?, itunes_id=?, md5=?, per_app_vpn_name=?, per_app_vpn_uuid=?, purchase_method=?, featured=?, assign_vpp_device_based_licenses=?, vpp_admin_account_id=?, available_after_install=? WHERE mobile_device_app_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			// The placeholders run in column order: 29 SET columns and then the app ID in position
			// 30, which is why i is not incremented on the last bind. Adding a column means adding
			// its setter at the same position.
			int i = 1;
			ps.setString(i++, mobileDeviceApp.getName());
			ps.setString(i++, mobileDeviceApp.getDescription());
			ps.setString(i++, mobileDeviceApp.getVersion());
			ps.setInt(i++, mobileDeviceApp.getCategoryID());
			ps.setString(i++, mobileDeviceApp.getIpaName());
            ps.setInt(i++, iconID);
            ps.setInt(i++, mobileDeviceApp.getProvisioningProfileID());
			ps.setString(i++, mobileDeviceApp.getiTunesStoreURL());
			ps.setInt(i++, mobileDeviceApp.getHostingLocation());
			ps.setString(i++, mobileDeviceApp.getBundleID());
			ps.setInt(i++, mobileDeviceApp.isDeployedViaSelfService() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.isRemoveAppWhenMDMProfileIsRemoved() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.isPreventBackupOfAppData() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.keepDescriptionAndIconUpToDate() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.doTakeOverManagement() ? 1 : 0);
			ps.setString(i++, mobileDeviceApp.getITunesRegion());
			ps.setInt(i++, mobileDeviceApp.getITunesSyncTime());
			ps.setInt(i++, mobileDeviceApp.isFree() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.isDeployAsManagedApp() ? 1 : 0);
			ps.setString(i++, mobileDeviceApp.getExternalURL());
			ps.setString(i++, mobileDeviceApp.getiTunesID());
			ps.setString(i++, mobileDeviceApp.getMD5());
			ps.setString(i++, mobileDeviceApp.getPerAppVpnName());
			ps.setString(i++, mobileDeviceApp.getPerAppVpnUUID());
			ps.setInt(i++, mobileDeviceApp.getPurchaseMethod().getValue());
			ps.setInt(i++, mobileDeviceApp.isFeatureOnMainPage() ? 1 : 0);
			ps.setInt(i++, mobileDeviceApp.isAssignVppDeviceBasedLicenses() ? 1 : 0);
            ps.setInt(i++, mobileDeviceApp.getVppAdminAccountId());
            ps.setBoolean(i++, mobileDeviceApp.isMakeAvailableAfterInstall());
			ps.setInt(i, mobileDeviceApp.getID());
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		// Delete any VPP codes for this app if they have been cleared
		if (mobileDeviceApp.isVppCodesWereCleared())
		{
			try
			{
				// Runs only when the app reports its codes were cleared, and removes every stored
				// code for the app, redeemed or not.
				String STATEMENT_DELETE_SCOPE = "DELETE FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE_SCOPE);
				ps.setInt(1, mobileDeviceApp.getID());
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error("Error clearing VPP Codes: ", e);
				return false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
		// Add any uploaded codes to the mobileDeviceApp
		if (!mobileDeviceApp.getUploadedVPPCodes().isEmpty())
		{
			Connection c = null;
			try
			{
				// Uploaded codes are merged under the same table write lock that getNextVPPCode
				// takes, so no device can claim a code while the set is being rewritten. The
				// in-memory lists are cleared, every stored code is read back, mergeUploadedCodes
				// combines them with the uploads, all stored rows are deleted, and the merged list
				// is batch-inserted.
				c = DataSource.lockTable("mobile_app_volume_purchase_codes", DataSource.MySQLLockType.WRITE);

				// Clearing first means the in-memory codes afterwards are exactly the stored rows
				// plus the merged uploads, with nothing left over from an earlier lookup.
				mobileDeviceApp.getVppCodes().clear();
				mobileDeviceApp.getVppCodesMap().clear();

				// lookup previously uploaded codes
				String STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=?";
				ps = c.prepareStatement(STATEMENT_SELECT_BY_ID);
				ps.setInt(1, mobileDeviceApp.getID());
				rs = ps.executeQuery();
				while (rs.next())
				{
					mobileDeviceApp.addVPPCode(new VolumePurchaseCode(rs, true, true, false));
				}
				DataSource.closeResultSet(ps, rs, false);

				// merge in the newly uploaded codes
				mobileDeviceApp.mergeUploadedCodes();
				// delete the old codes
				String STATEMENT_DELETE_BY_ID = "DELETE FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=?";
				ps = c.prepareStatement(STATEMENT_DELETE_BY_ID);
				ps.setInt(1, mobileDeviceApp.getID());
				ps.execute();
				DataSource.closeStatement(ps, false);

				String SQL_STRING = "INSERT INTO mobile_app_volume_purchase_codes (mobile_device_app_id, code, url, date_redeemed_epoch, redeemed, mobile_device_id, redemption_confirmed, username) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
				ps = c.prepareStatement(SQL_STRING);
				ps.setInt(1, mobileDeviceApp.getID());
				// The app ID is bound once before the loop because it is the same for every row in
				// the batch.
				for (VolumePurchaseCode vpp : mobileDeviceApp.getVppCodes())
				{
					ps.setString(2, vpp.getCode());
					ps.setString(3, vpp.getUrl());
					ps.setLong(4, vpp.getDateRedeemed().getTime().getTime());
					// Unredeemed codes are always written with device -1 whatever the object
					// holds, which is the same marker freeUpUnusedRedemptionCode writes when it
					// frees a code.
					if (vpp.isRedeemed()) {
						ps.setInt(5, 1);
						ps.setInt(6, vpp.getUsedByMobileDeviceID());
					} else {
						ps.setInt(5, 0);
						ps.setInt(6, -1);
					}
					ps.setInt(7, vpp.isRedemptionConfirmed() ? 1 : 0);
					ps.setString(8, vpp.getUsedByUser());
					ps.addBatch();
				}
				ps.executeBatch();
				DataSource.closeStatement(ps, false);
			}
			catch (SQLException e)
			{
				jamfLog.error("Error Updating VPP Codes: ", e);
				return false;
			}
			finally
			{
				try {
					DataSource.unlockTables(c);
				} catch (SQLException e) {
					jamfLog.debug("Error unlocking table: ", e);
				}
				DataSource.closeResultSet(ps, rs);
			}

		}

		// If NEEDS_DELETE, delete the contents
		if (mobileDeviceApp.getIpaState() == MobileDeviceApp.IpaState.NEEDS_DELETE) {
			deleteIpaContentsForApp(mobileDeviceApp.getID());
			mobileDeviceApp.setIpaState(MobileDeviceApp.IpaState.NONE);
		}
		// If NEEDS_INSERT, delete any existing contents & insert them
		else if (mobileDeviceApp.getIpaState() == MobileDeviceApp.IpaState.NEEDS_INSERT) {
			insertIpaContentsForApp(mobileDeviceApp.getID(), mobileDeviceApp.getIpaContents());
			// insertIpaContentsForApp logs and swallows its own errors, so this existence check is
			// how a failed insert is detected; returning false here skips the redeploy, the scope
			// calculation and the base update.
			if (!ipaExistsForApp(mobileDeviceApp.getID())) {
				return false;
			}
			// The byte array is dropped from the object once it is in the table;
			// lookupIpaContentsForApp reads it back when needed.
			mobileDeviceApp.setIpaContents(null);
			mobileDeviceApp.setIpaState(MobileDeviceApp.IpaState.IN_DB);
		}

		refresh();

		// Re-publish the profile
        if (mobileDeviceApp.getProvisioningProfileID() > 0)
        {
            ProvisioningProfileHelper.redeployProfileToFullScope(ProvisioningProfileHelper.getProvisioningProfileByID(mobileDeviceApp.getProvisioningProfileID()), mobileDeviceApp);
        }

		// When the app moved from one profile to another, the previous profile is redeployed as
		// well as the new one; when it is unchanged, only the first redeploy above runs.
		if (mobileDeviceApp.getLastProvisionginProfileID() > 0  && mobileDeviceApp.getProvisioningProfileID() != mobileDeviceApp.getLastProvisionginProfileID()) {
			ProvisioningProfileHelper.redeployProfileToFullScope(ProvisioningProfileHelper.getProvisioningProfileByID(mobileDeviceApp.getLastProvisionginProfileID()), mobileDeviceApp);
		}

        // install / remove apps from targeted devices
        if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true))
        {
            ThreadPool.submit(new MobileDeviceAppScopeCalculator(mobileDeviceApp, new SiteChangeAction(mobileDeviceApp)));
        }
        else
        {
            // calculate on the current thread
            MobileDeviceAppScopeCalculator scopeCalculator = new MobileDeviceAppScopeCalculator(mobileDeviceApp, new SiteChangeAction(mobileDeviceApp));
            scopeCalculator.calculateRemovalsAndInstalls();
        }
        if (mobileDeviceApp.getManagedAppConfiguration() != null){
            // The app ID is set on the configuration before saving because on a create the ID was
            // only just assigned and the configuration may not carry it yet.
            mobileDeviceApp.getManagedAppConfiguration().setMobileDeviceAppID(mobileDeviceApp.getID());
            mobileDeviceApp.getManagedAppConfiguration().save(null);
        }
        super.update(mobileDeviceApp);
		return true;
	}

	// Queues one InstallApplication MDM command whose profile ID is the app's ID for all given
	// devices, then sends check-in push notifications to those devices. Failures are logged and
	// not passed to the caller.
	public static void sendInstallCommands(MobileDeviceApp mobileDeviceApp, List<MobileDeviceShell> devicesToDeployTo)
	{
		MobileDeviceManagementCommand updateProfile = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
		updateProfile.setCommand(MDMCommand.InstallApplication);
		updateProfile.setProfileID(mobileDeviceApp.getID());


		try
		{
			MDMHelper.addToQueue(updateProfile, devicesToDeployTo, -1);
			PushNotificationUtility.sendCheckInNotifications(devicesToDeployTo, true);
		}
		catch (Exception e)
		{
			jamfLog.error("Exception installing app: ", e);
		}
	}

	public static boolean isAppExcludedFromRemoval(MobileDeviceApp mobileDeviceApp) {
		// True only when the app has the same bundle ID as the configured self service app and
		// self service is set to the SelfServiceApp type; any other combination returns false.
		if (mobileDeviceApp.getBundleID().equals(MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID()) && MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().getSelfServiceType() == MobileDeviceSelfService.MobileDeviceSelfServiceType.SelfServiceApp)
		{
			return true;
		}
		return false;
	}

	@Override
	protected boolean delete(MobileDeviceApp mobileDeviceApp)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The app row is only marked as deleted, not physically removed
		try
		{
			String STATEMENT_DELETE = "UPDATE mobile_device_apps SET deleted=1 WHERE mobile_device_app_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, mobileDeviceApp.getID());
			DataSource.execute(ps);

			// delete the VPP codes
			STATEMENT_DELETE = "DELETE FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, mobileDeviceApp.getID());
			DataSource.execute(ps);

			STATEMENT_DELETE = "DELETE FROM mobile_device_app_deployment_queue WHERE mobile_device_app_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, mobileDeviceApp.getID());
			DataSource.execute(ps);

			MDMHelper.clearQueueForMobileDeviceApp(mobileDeviceApp.getID(), false);

			// remove the downloadable file record for this app
			int downloadableFileID = -1;

			// Finds the downloadable file entry by file type and app ID; the ID stays -1 when none
			// exists, and then no file is deleted.
			String STATEMENT_SELECT = "SELECT downloadable_file_id FROM " +
					"downloadable_files WHERE type = ? AND file_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

			try
			{
				ps.setInt(1, DistributionServerFileType.MOBILE_DEVICE_APP.getValue());
				ps.setInt(2, mobileDeviceApp.getID());
				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					downloadableFileID = rs.getInt("downloadable_file_id");
				}

				DataSource.closeResultSet(ps, rs);
				if (downloadableFileID != -1)
				{
					DownloadableFile.deleteFile(downloadableFileID);
				}
			}
			catch (Exception e)
			{
				jamfLog.error("Error deleting app from downloadable_files", e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}

			try
			{
				STATEMENT_DELETE = "DELETE FROM distribution_server_management_commands WHERE " +
						"resource_id = ? AND file_type = ?";

				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, mobileDeviceApp.getID());
				ps.setInt(2, DistributionServerFileType.MOBILE_DEVICE_APP.getValue());
				DataSource.execute(ps);
			}
			catch (Exception e)
			{
				jamfLog.error("Error deleting app from distribution_server_management_commands", e);
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
			DistributionServerHelper.removeFromAllServers(mobileDeviceApp);

			deleteFromCloud(mobileDeviceApp);

			// The base delete runs last inside the block, after all table cleanup has gone
			// through.
			super.delete(mobileDeviceApp);

		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
			return false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		//clean up after itself
		ps = null;
		try
		{
			// The distribution server command cleanup and removeFromAllServers run again here,
			// outside the outer try, after the base delete has returned.
			String STATEMENT_DELETE = "DELETE FROM distribution_server_management_commands WHERE " +
					"resource_id = ? AND file_type = ?";

			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, mobileDeviceApp.getID());
			ps.setInt(2, DistributionServerFileType.MOBILE_DEVICE_APP.getValue());
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting package from distribution_server_management_commands", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		DistributionServerHelper.removeFromAllServers(mobileDeviceApp);

        deleteIpaContentsForApp(mobileDeviceApp.getID());
		// IPA bytes are removed and the object is marked deleted before it is handed to the scope
		// calculator, which is built with a third argument of true, unlike the one in update.
		mobileDeviceApp.setDeleted(true);

		// remove application from handed devices
		if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true))
		{
			ThreadPool.submit(new MobileDeviceAppScopeCalculator(mobileDeviceApp, new SiteChangeAction(mobileDeviceApp), true));
		}
		else
		{
			// calculate on the current thread
			MobileDeviceAppScopeCalculator scopeCalculator = new MobileDeviceAppScopeCalculator(mobileDeviceApp, new SiteChangeAction(mobileDeviceApp), true);
			scopeCalculator.calculateRemovalsAndInstalls();
		}
		return true;
	}

	/**
	 * Gets a list of all mobile devices that have the specified application installed on them
	 * and are considered to be managed using the management status reported by the device
	 * upon check in.
	 *
	 * @param mobileDeviceApp  the mobile device app to check against
	 * @return a list of device shells
	 */
	static List<MobileDeviceShell> getDevicesWithAppInstalledAndManaged(MobileDeviceApp mobileDeviceApp) {
		List<Integer> deviceIDs = new LinkedList<Integer>();
		// Joining on last_report_id counts only each device's most recent inventory report, so a
		// device that reported the app in an older report but not in its latest one is left out.
		String SQL_STRING = "SELECT mdd.mobile_device_id " +
				"FROM mobile_devices_denormalized AS mdd " +
				"JOIN mobile_device_installed_applications AS mdia " +
				"ON mdd.last_report_id = mdia.report_id " +
				"WHERE mdia.identifier = ? AND mdia.management_status = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, mobileDeviceApp.getBundleID());
			ps.setString(2, "Managed");
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				// The IDs are turned into device shells by MobileDeviceHelper in a single call
				// after the query; on a query error the shell lookup still runs with whatever IDs
				// were read before the failure.
				deviceIDs.add(rs.getInt("mdd.mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error(SQL_STRING, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
	}

	/**
	 * Gets a list of all mobile devices that have the specified application installed on them
	 * and are considered to be managed using the management status reported by the device
	 * upon check in. Only looks at devices in a site.
	 *
	 * @param mobileDeviceApp  the mobile device app to check against
	 * @return a list of device shells
	 */
	static List<MobileDeviceShell> getDevicesWithAppInstalledAndManagedForSite(MobileDeviceApp mobileDeviceApp) {
		List<Integer> deviceIDs = new LinkedList<>();
		// Same query as the unscoped version plus a join on site_objects limited to the mobile
		// device object type, so only devices assigned to the app's site are returned; devices
		// with no site_objects row are left out.
		String SQL_STRING = "SELECT mdd.mobile_device_id " +
				"FROM mobile_devices_denormalized AS mdd " +
				"JOIN mobile_device_installed_applications AS mdia " +
				"ON mdd.last_report_id = mdia.report_id " +
				"JOIN site_objects AS so " +
				"ON mdd.mobile_device_id = so.object_id " +
				"WHERE so.site_id = ? AND so.object_type = ? AND mdia.identifier = ? AND mdia.management_status = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, mobileDeviceApp.getSite().getID());
			ps.setInt(2, ObjectConstants.TYPE_MOBILE_DEVICE);
			ps.setString(3, mobileDeviceApp.getBundleID());
			ps.setString(4, "Managed");
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				deviceIDs.add(rs.getInt("mdd.mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(deviceIDs);
	}

	// Groups the devices whose latest report lists the app by the management status they reported,
	// for example {"Managed": [3, 7], "Unmanaged": [9]}. The HashMultimap keeps a given device
	// once per status even if the join returns it twice.
	public static Multimap<String, Integer> getIdsForDevicesWithAppInstalled(MobileDeviceApp mobileDeviceApp) {
        Multimap<String, Integer> deviceIDs = HashMultimap.create();
		String SQL_STRING = "SELECT mdd.mobile_device_id, mdia.management_status " +
				"FROM mobile_devices_denormalized AS mdd " +
				"JOIN mobile_device_installed_applications AS mdia " +
				"ON mdd.last_report_id = mdia.report_id " +
				"WHERE mdia.identifier = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, mobileDeviceApp.getBundleID());
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
			    deviceIDs.put(rs.getString("mdia.management_status"),rs.getInt("mdd.mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error(SQL_STRING, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return deviceIDs;
	}

	// Reads the zip stream once, copying the shallowest Info.plist and every .png entry into a new
	// temporary directory, then reads name, bundle ID, version and icon from the plist. Any
	// exception is logged and the app keeps whatever fields were set before the failure.
	public static void unpackIPA(InputStream is, MobileDeviceApp app)
	{
		// Read through the IPA to find Info.plist and icon.png, then parse those for data
        ZipInputStream zis = null;
		try
		{

            File tmpDir = Files.createTempDirectory("ipa").toFile();
            File infoPlistFile = new File(tmpDir, "Info.plist");
            List<File> imageFiles = new LinkedList<>();

            zis = new ZipInputStream(is);

			ZipEntry entry;

            // Multiple Info.plist files can live in the zip, get the one closest to the root (by length of path)
            int infoPlistNameLength = 9999;
			while ((entry = zis.getNextEntry()) != null)
			{
				String currentEntry = entry.getName();
                jamfLog.trace("Found file in archive: " + currentEntry);
                if (currentEntry.endsWith("/Info.plist") && currentEntry.length() < infoPlistNameLength)
				{
                    infoPlistNameLength = currentEntry.length(); // save length to variable for comparison later

                    jamfLog.debug("Writing " + infoPlistFile);
					// Every accepted Info.plist is written to the same file, so the copy left on
					// disk is always the shortest path seen.
					FileOutputStream fileoutputstream = new FileOutputStream(infoPlistFile);
					IOUtils.copy(zis, fileoutputstream);
					fileoutputstream.close();

				}
				else if (currentEntry.endsWith(".png"))
				{
                    // PNG entries are flattened to their base name, so two images with the same
                    // name in different folders end up in one file, the last written, and that
                    // file is listed twice in imageFiles.
                    String[] splitName = currentEntry.split("/");
                    String name = splitName[splitName.length - 1];
                    File iconFile = new File(tmpDir, name);
                    FileOutputStream fileoutputstream = new FileOutputStream(iconFile);
                    IOUtils.copy(zis, fileoutputstream);
                    fileoutputstream.close();
                    imageFiles.add(iconFile);
				}

				// Entries that were not copied are simply skipped when the stream moves to the
				// next entry.
				zis.closeEntry();
			}


            if (infoPlistFile.exists())
			{
				jamfLog.debug("Reading " + infoPlistFile.getName());
				// The plist is parsed from binary data with DefaultData.initWithBinaryData.
				DefaultData data = DefaultData.initWithBinaryData(org.apache.poi.util.IOUtils.toByteArray(new FileInputStream(infoPlistFile)));

				if (data.get("CFBundleDisplayName") != null)
				{
					app.setName(data.get("CFBundleDisplayName").toString());
				}
				if (data.get("CFBundleIdentifier") != null)
				{
					app.setBundleID(data.get("CFBundleIdentifier").toString());
				}

				boolean versionSet = false;

				// CFBundleShortVersionString takes priority; CFBundleVersion is used only when the
				// short version is missing, and if both are absent the app keeps its earlier
				// version.
				if (data.get("CFBundleShortVersionString") != null)
				{
					app.setVersion(data.get("CFBundleShortVersionString").toString());
					versionSet = true;
				}

				if (!versionSet)
				{
					if (data.get("CFBundleVersion") != null)
					{
						app.setVersion(data.get("CFBundleVersion").toString());
					}
				}

                // Icon handling has its own try so that a bad image only loses the icon; name,
                // bundle ID and version set above stay on the app.
                try {
                    File iconFile = getIconFile(data, imageFiles);
                    if (iconFile != null) {
                        Icon icon = new Icon();
                        icon.setName(iconFile.getName());
                        byte[] contents = convertImage(IOUtils.toByteArray(new FileInputStream(iconFile)), icon.getName());
                        icon.setContents(contents);
                        // The icon is saved at once and only its ID is placed on the app, so the
                        // icon row exists even if the app itself is never saved.
                        icon.save(null);
                        app.setIconID(icon.getID());
                    }

                } catch (Exception e) {
                    jamfLog.error("Error parsing icon from ipa", e);
                }
                // The directory delete at the end removes it only if it is empty, which is why the
                // plist and the image files are deleted first.
                infoPlistFile.delete();
            }

            // delete the rest of the icon files
            for (File f : imageFiles) {
                f.delete();
            }
            tmpDir.delete();

		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
    }

    // Uses ImageIO.read only as a probe: if it throws, the bytes are taken to be a non-standard
    // PNG and converted with CgbiPngConverter. The original bytes are returned when the probe does
    // not throw, when the converter reports failure, or when conversion throws.
    private static byte[] convertImage(byte[] contents, String name) {
        byte[] result = contents;
        ByteArrayInputStream bais = new ByteArrayInputStream(contents);
        try {
            ImageIO.read(bais);
        } catch (Exception e) {

            // Need to convert the icon from ipa to "normal" png
            jamfLog.debug("Image is not a standard PNG format, attempting to convert");
            // reset moves a ByteArrayInputStream back to its start, so the converter reads all of
            // the bytes the probe consumed.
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

    // Looks for candidate names under CFBundleIcons, then CFBundlePrimaryIcon, then
    // CFBundleIconFiles, and returns the first extracted file whose name equals a candidate
    // ignoring case. If no candidate matches, or the plist lacks those keys, it falls back to a
    // file named icon.png in any case, and otherwise returns null.
    private static File getIconFile(DefaultData infoPlist, List<File> potentialIcons) {
        File iconFile = null;
        DefaultData CFBundleIcons = (DefaultData) infoPlist.get("CFBundleIcons");
        if (CFBundleIcons != null) {
            DefaultData CFBundlePrimaryIcon = (DefaultData) CFBundleIcons.get("CFBundlePrimaryIcon");
            if (CFBundlePrimaryIcon != null) {
                List<String> CFBundleIconFiles = (List) CFBundlePrimaryIcon.get("CFBundleIconFiles");
                if (CFBundleIconFiles != null) {
                    // Names containing "Default" or "default" are removed from the parsed plist
                    // list itself before matching. For ["Icon-60.png", "Default.png"] only
                    // "Icon-60.png" remains, and it matches an extracted "icon-60.png".
                    CollectionUtils.remove(CFBundleIconFiles, new Selector<String>() {
                        @Override public boolean matches(String s) {
                            return s.contains("Default") || s.contains("default");
                        }
                    });
                    int i = 0;
                    // Candidates are tried in plist order and the loop stops at the first hit, so
                    // an earlier listed name wins over a later one.
                    while (i < CFBundleIconFiles.size() && iconFile == null) {
                        final String fileName = CFBundleIconFiles.get(i);
                        iconFile = CollectionUtils.get(potentialIcons, new Selector<File>() {
                            @Override public boolean matches(File f) {
                                return f.getName().equalsIgnoreCase(fileName);
                            }
                        });
                        i++;
                    }
                }
            }
        }
        if (iconFile == null) {
            iconFile = CollectionUtils.get(potentialIcons, new Selector<File>() {
                @Override public boolean matches(File f) {
                    return f.getName().equalsIgnoreCase("icon.png");
                }
            });
        }
        return iconFile;
    }

    public static List<MobileDeviceApp> getInHouseApps()
	{
		// Selects non-deleted apps whose itunes_id is the empty string and fills details without
		// VPP codes.
		List<MobileDeviceApp> apps = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE itunes_id = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, "");
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(apps, false);

		return apps;
	}

	// Searches case-insensitively for the text anywhere in the app name or bundle ID: "Mail"
	// becomes the pattern "%mail%". Results carry only name and bundle ID and skip fillDetails;
	// any % or _ in the input act as LIKE wildcards.
	public static List<MobileDeviceApp> getInHouseApps(String nameOrBundleId, int limit) {
        List<MobileDeviceApp> apps = Lists.newArrayList();

        PreparedStatement ps = null;
        ResultSet rs = null;
        String nameOrBundleIdLike = "%" + nameOrBundleId.toLowerCase() + "%";
        try
        {
            String SQL_STRING = "SELECT app_name, bundle_id FROM mobile_device_apps WHERE itunes_id = ? AND deleted = 0 AND (LOWER(app_name) LIKE ? OR LOWER(bundle_id) LIKE ?) LIMIT ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, "");
            ps.setString(2, nameOrBundleIdLike);
            ps.setString(3, nameOrBundleIdLike);
            ps.setInt(4, limit);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                MobileDeviceApp app = new MobileDeviceApp();
                app.setName(rs.getString("app_name"));
                app.setBundleID(rs.getString("bundle_id"));
                apps.add(app);
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up mobile device apps", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return apps;
    }

	public static List<MobileDeviceApp> getMobileDeviceApps()
	{
		// Defaults to no VPP codes, and the next overload adds category loading.
		return getMobileDeviceApps(false);
	}

	public static List<MobileDeviceApp> getMobileDeviceApps(boolean lookupVppCodes)
	{
		return getMobileDeviceApps(lookupVppCodes, true);
	}

	public static List<MobileDeviceApp> getMobileDeviceApps(boolean lookupVppCodes, boolean fillCategories)
    {
		// Returns all non-deleted apps sorted by app_name, with scope, IPA state and optionally
		// VPP codes and categories filled in.
		List<MobileDeviceApp> apps = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE deleted = 0 ORDER BY app_name";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(apps, lookupVppCodes, fillCategories);
		
		// Load the managed app configuration for each app
		for(MobileDeviceApp mobileDeviceApp : apps) {
			// One configuration query per app; the result is stored as returned, so an app without
			// a stored configuration gets null here.
			mobileDeviceApp.setManagedAppConfiguration(ManagedAppConfigurationHelper.getManagedAppConfigurationByAppID(mobileDeviceApp.getID()));
		}

		return apps;
	}

	public static List<MobileDeviceApp> getMobileDeviceApps(List<Integer> appIDs)
	{
		return getMobileDeviceApps(appIDs, false);
	}

	/**
	 * Looks up and returns the MDA Objects from the database that correspond the provided list of IDs.  Deleted MDAs are only returned when returnAllMatching is true.
	 *
	 * @param appIDs  The list of MDA IDs to lookup
	 * @param returnAllMatching  whether deleted MDAs are included
	 * @return  A list of the matching MDA objects.
	 */
	public static List<MobileDeviceApp> getMobileDeviceApps(List<Integer> appIDs, boolean returnAllMatching)
	{
		List<MobileDeviceApp> apps = new LinkedList<>();

		// An empty ID list returns an empty list without building an empty IN clause.
		if (appIDs.size() == 0)
		{
			return apps;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// returnAllMatching drops the deleted filter, so soft-deleted apps are loaded as well.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE " + (returnAllMatching ? "" : "deleted = 0 AND ")
					+ "mobile_device_app_id IN " + SQLUtils.generateInClause(appIDs);
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// This overload always loads VPP codes and categories, whatever the caller needs.
		fillDetails(apps, true);
		for (MobileDeviceApp mobileDeviceApp : apps) {
			mobileDeviceApp.setManagedAppConfiguration(ManagedAppConfigurationHelper.getManagedAppConfigurationByAppID(mobileDeviceApp.getID()));
		}
		return apps;
	}

	/**
	 * Returns a list of apps that have been marked as deleted.
	 */
	public static List<MobileDeviceApp> getDeletedMobileDeviceApps()
	{
		// Deleted apps are built straight from their rows with no fillDetails, so scope, VPP
		// codes, IPA state and categories are not loaded.
		List<MobileDeviceApp> deleted = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = "SELECT * FROM mobile_device_apps WHERE deleted=1";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				deleted.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up deleted mobile device apps", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return deleted;
	}

	public static List<Tuple<String, String>> getMobileDeviceAppNamesAndBundleIDs()
	{
		List<Tuple<String, String>> output = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String SQL_STRING = "SELECT app_name, bundle_id FROM mobile_device_apps WHERE deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				output.add(new Tuple<>(rs.getString("app_name"), rs.getString("bundle_id")));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device app names and bundle ids", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return output;
	}

	public static List<MobileDeviceApp> getSelfServiceApps()
	{
		List<MobileDeviceApp> apps = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Selects non-deleted apps with deployed_via_self_service set to 1.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE deployed_via_self_service = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, 1);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(apps, true);

		return apps;
	}

	public static MobileDeviceApp getMobileDeviceAppByID(int id)
	{
		// ID -5 returns the self service app from MobileDeviceSelfServiceHelper without any query;
		// other IDs return the first non-deleted match or null.
		if (id == -5) {
			return MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp();
		}

		List<MobileDeviceApp> apps = getMobileDeviceApps(CollectionUtils.linkedListWithObjects(id));
		if (apps.size() > 0)
		{
			return apps.get(0);
		}
		return null;
	}

	public static MobileDeviceApp getMobileDeviceAppForRemovalByID(int id)
	{
		// Same as getMobileDeviceAppByID but through returnAllMatching, so a soft-deleted app is
		// still returned.
		if (id == -5) {
			return MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp();
		}
		List<MobileDeviceApp> apps = getMobileDeviceApps(CollectionUtils.linkedListWithObjects(id), true);
		if (apps.size() > 0)
		{
			return apps.get(0);
		}
		return null;
	}

	public static MobileDeviceApp getMobileDeviceAppByID(String StringID)
	{
		// A non-numeric string leaves id at -1 and returns null, as does the string "-1"; "-5"
		// returns the self service app and "42" defers to getMobileDeviceAppByID(42).
		int id = -1;
		try{
			id = Integer.parseInt(StringID);
		}catch (NumberFormatException e) {
		}

		if (id == -5) {
			return MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp();
		} else if (id != -1) {
			return getMobileDeviceAppByID(id);
		}

		return null;
	}

	public static MobileDeviceApp getMobileDeviceAppByName(String name)
	{
		MobileDeviceApp app = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Takes the first non-deleted row with exactly this name; fillDetails handles the null
			// left when nothing matched, because it drops null entries.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE app_name = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, name);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				app = new MobileDeviceApp(rs);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(app, true);

		return app;
	}

	/**
	 * Looks up the apps with the given bundle ID, including their categories.
	 * @param bundleID
	 */
	public static List<MobileDeviceApp> getMobileDeviceAppsByBundleID(String bundleID)
	{
		return getMobileDeviceAppsByBundleID(bundleID, true);
	}

	/**
	 * @param bundleID
	 * @param fillCategories whether categories are read for each app; only set to true when that data is needed
	 */
	public static List<MobileDeviceApp> getMobileDeviceAppsByBundleID(String bundleID, boolean fillCategories)
	{
		List<MobileDeviceApp> apps = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// All non-deleted apps sharing the bundle ID are returned, since versions and sites
			// can repeat a bundle ID; VPP codes are not loaded.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE bundle_id = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, bundleID);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(apps, false, fillCategories);

		return apps;
	}

	public static MobileDeviceApp getMobileDeviceAppByIpaName(String ipaName)
	{
		MobileDeviceApp app = null;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Only the first non-deleted row with this IPA name is used, and it is filled
			// including VPP codes.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE ipa_name = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setString(1, ipaName);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				app = new MobileDeviceApp(rs);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(app, true);

		return app;
	}

	public static boolean nameExists(MobileDeviceApp app)
	{
		// True when a non-deleted app with a different ID has the name; the name passed to the
		// query is lowercased first, so case handling comes from the database comparison.
		MobileDeviceApp existing = getMobileDeviceAppByName(app.getName().toLowerCase());

		return existing != null && existing.getID() != app.getID();
	}

	public static boolean bundleIDAndVersionExistsInSite(MobileDeviceApp app1)
    {
        // Loads every app with full details and compares in memory: a different ID, the same site
        // ID, bundle ID and version all have to match.
        for (MobileDeviceApp app2 : getMobileDeviceApps()) {
            if (app1.getID() != app2.getID() && app1.getSite().getID() == app2.getSite().getID() && app1.getBundleID().equals(app2.getBundleID()) && app1.getVersion().equals(app2.getVersion())) {
                return true;
            }
        }
        return false;
    }

	public static InputField.SelectOptions getProvisioningProfileChoices()
	{
		InputField.SelectOptions options = new InputField.SelectOptions();
		// The -1 option fits update, which redeploys a provisioning profile only for IDs above 0.
		options.addOption(-1, "Bundled in IPA");
		for (ProvisioningProfile o : ProvisioningProfileHelper.getProvisioningProfiles())
		{
			options.addOption(o.getID(), o.getName());
		}
		return options;
	}

	// Option values have the form "<uuid>_<name>", starting with "-1_None". With a null app every
	// per-app VPN option is listed; for an existing app only its current choice is offered next to
	// None.
	public static InputField.SelectOptions getPerAppVpnChoices(MobileDeviceApp app) {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("-1_None", "None");
		if (app == null) {
			for (PerAppVpnSelectOption o : IOSConfigurationProfileHelper.getPerAppVpnOptions()) {
				options.addOption(o.VpnUuid + "_" + o.payloadName, o.payloadName);
			}
		} else {
			options.addOption(app.getPerAppVpnUUID() + "_" + app.getPerAppVpnName(), app.getPerAppVpnName());
		}
		return options;
	}

	public static int lookupPercentStreamed(MobileDeviceApp mobileDeviceApp)
	{
		int percentStreamed = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Matches the downloadable file by type and IPA name and takes the first row; 0 is
			// returned when none exists or the query fails.
			String STATEMENT_SELECT = "SELECT percent_streamed FROM downloadable_files WHERE type=? AND name=? LIMIT 1";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			ps.setInt(1, DistributionServerFileType.MOBILE_DEVICE_APP.getValue());
			ps.setString(2, mobileDeviceApp.getIpaName());
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				percentStreamed = rs.getInt("percent_streamed");
			}
		}
		catch (Exception e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return percentStreamed;
	}

	public static byte[] lookupIpaContentsForApp(int id)
	{
		// Returns null when no stored IPA exists for the app or the query fails.
		byte[] contents = null;
		String sql = "SELECT * FROM mobile_device_app_contents WHERE mobile_device_app_id=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				contents = rs.getBytes("ipa_contents");
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up IPA file", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return contents;
	}

	private static void insertIpaContentsForApp(int id, byte[] contents)
	{
		// delete the previous contents
		deleteIpaContentsForApp(id);
		// insert the new contents
		String sql = "INSERT INTO mobile_device_app_contents (mobile_device_app_id, ipa_contents) VALUES(?,?)";
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, id);
			ps.setBytes(2, contents);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error inserting IPA file", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	private static void deleteIpaContentsForApp(int id)
	{
		String sql = "DELETE FROM mobile_device_app_contents WHERE mobile_device_app_id=?";
		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, id);
			DataSource.execute(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error deleting IPA file", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Checks if the IPA exists in the database table.
	 * @param id
	 */
	public static boolean ipaExistsForApp(int id)
	{
		boolean exists = false;
		String sql = "SELECT mobile_device_app_id FROM mobile_device_app_contents WHERE mobile_device_app_id=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				exists = true;
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up existance of IPA", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return exists;
	}

	/**
	 * Looks up whether the IPA files are in the database for the given list of apps and sets the associated state value.
	 * @param apps
	 */
	public static void lookupIpaStates(List<MobileDeviceApp> apps) {
		// Reads every app ID that has stored IPA contents in one query and marks matching apps
		// IN_DB; apps without contents keep the state they already had.
		List<Integer> ids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery("SELECT mobile_device_app_id FROM mobile_device_app_contents");
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		} catch (Exception t) {
			jamfLog.error("Error looking up existence of IPA", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		for (MobileDeviceApp app : apps) {
			if (ids.contains(app.getID())) {
				app.setIpaState(MobileDeviceApp.IpaState.IN_DB);
			}
		}
	}

	public static List<MobileDeviceApp> getAppsToHostOnDistributionServer()
	{
		List<MobileDeviceApp> apps = new LinkedList<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Selects non-deleted apps whose hosting_location is 2 and fills their details
			// including VPP codes.
			String SQL_STRING = "SELECT * FROM mobile_device_apps WHERE hosting_location = ? AND deleted = 0";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, 2);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				apps.add(new MobileDeviceApp(rs));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error looking up mobile device apps", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		fillDetails(apps, true);

		return apps;
	}

	public static MobileDeviceApp getMobileDeviceAppByHashAndIPAName(byte[] hash, String ipaName)
	{
		// Hex-encodes the raw hash bytes and compares them as text through the String overload.
		String hashString = EncodingUtils.hexEncode(hash);
		return getMobileDeviceAppByHashAndIPAName(hashString, ipaName);
	}

	/**
	 * Looks up the app by IPA name and returns it if its MD5 is blank or matches the given hex encoded hash.
	 * @param hash
	 * @param ipaName
	 */
	public static MobileDeviceApp getMobileDeviceAppByHashAndIPAName(String hash, String ipaName)
	{
		jamfLog.debug("Looking up mobile device app for ipa name \"" + ipaName + "\" and hash \"" + hash + "\"");
        MobileDeviceApp app = getMobileDeviceAppByIpaName(ipaName);
        // String equality is case-sensitive, so the hex produced by EncodingUtils must use the
        // same letter case as the stored md5 value.
        if (app != null && (StringUtils.isBlank(app.getMD5()) || app.getMD5().equals(hash)))
		{
			return app;
		}
		return null;
	}

	private void deleteFromCloud(MobileDeviceApp mda)
	{
		// Does nothing unless a cloud distribution point is enabled. Otherwise it deletes the file
		// by IPA name, removes this app's entry from a copy of the inventory list, saves the point
		// and asks for an inventory update.
		if (CloudDistributionPointHelper.isCloudDistributionPointEnabled())
		{
			CloudDistributionPointHelper.getCloudDistributionPoint().deleteFile(mda.getIpaName());

			CloudDistributionPoint cdp = CloudDistributionPointHelper.getCloudDistributionPointObject();
			List<DistributionTechnologyInventoryFile> list = new ArrayList<>(cdp.getInventoryFiles());
            int idx = -1;
			for (int i = 0; i < list.size(); i++)
			{
                DistributionTechnologyInventoryFile file = list.get(i);
                // The loop keeps the last matching index, so one inventory entry is removed even
                // if several match this app.
                if (file.getType() == DistributionServerFileType.MOBILE_DEVICE_APP && file.getFileObjectId() == mda.getID())
                {
                    idx = i;
                }
			}
			if (idx >= 0)
			{
				list.remove(idx);
			}
			cdp.setInventoryFiles(list);
			cdp.update(null);
			cdp.requestInventoryUpdate();
		}
	}

	public static int getTotalCodeCountForApp(MobileDeviceApp mda) {
		// Counts every code for the app; -1 means the query failed, distinct from 0 codes.
		int count = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT COUNT(code) FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id = ?";
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, mda.getID());
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt("COUNT(code)");
			}
		}catch (Exception t) {
			jamfLog.error("Error getting VPP count for app", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return count;
	}

	public static int getFreeCodeCountForApp(MobileDeviceApp mda) {
		// Counts only unredeemed codes; -1 means the query failed.
		int count = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT COUNT(code) FROM mobile_app_volume_purchase_codes WHERE mobile_device_app_id = ? AND redeemed = ?";
		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, mda.getID());
			ps.setInt(2, 0);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				count = rs.getInt("COUNT(code)");
			}
		}catch (Exception t) {
			jamfLog.error("Error getting free VPP count for app", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return count;
	}

    public static Map<Integer, String> getAppsNameVersionAndID()
    {
        HashMap<Integer, String> output = new HashMap<Integer, String>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT mobile_device_app_id, app_name, current_version FROM mobile_device_apps WHERE deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                // The value joins name and version with a space, for example "Maps 2.1".
                output.put(rs.getInt("mobile_device_app_id"), rs.getString("app_name") + " " + rs.getString("current_version"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Unable to get mobile device app names and ids", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        // The -5 entry is put after the query, so it always appears and would replace any row with
        // that ID.
        output.put(-5, "Self Service");
        return output;
    }

    public static Map<Integer, String> getAppsNameAndID()
    {
        HashMap<Integer, String> output = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT mobile_device_app_id, app_name FROM mobile_device_apps WHERE deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                output.put(rs.getInt("mobile_device_app_id"), rs.getString("app_name"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Unable to get mobile device app names and ids", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        output.put(-5, "Self Service");
        return output;
    }

    public static InstalledApplication getApplicationInformationForID(int id)
    {
        // Returns null when the ID is missing or the app is deleted; only ID, name, version and
        // bundle ID are set.
        InstalledApplication output = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT mobile_device_app_id, app_name, current_version, bundle_id FROM mobile_device_apps WHERE mobile_device_app_id = ? AND deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                output = new InstalledApplication();
                output.setId(rs.getInt("mobile_device_app_id"));
                output.setApplicationName(rs.getString("app_name"));
                output.setApplicationVersion(rs.getString("current_version"));
                output.setIdentifier(rs.getString("bundle_id"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Unable to get application information for mobile device app id " + id, t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    private static void fillDetails(final MobileDeviceApp app, boolean lookupVppCodes) {
        // The app is wrapped in a one-element list; a null app becomes a list holding null, which
        // the three-argument overload removes.
        fillDetails(new ArrayList<MobileDeviceApp>(){{add(app);}}, lookupVppCodes);

	}

	private static void fillDetails(List<MobileDeviceApp> applications, boolean lookupVppCodes) {
	    fillDetails(applications, lookupVppCodes, true);
    }

	private static void fillDetails(List<MobileDeviceApp> applications, boolean lookupVppCodes, boolean fillCategories)
	{
		// The input is copied so removing nulls does not change the caller's list. One remaining
		// app uses per-app lookups; several use one batched query each for IPA state, scope and
		// VPP codes; an empty list skips all of them. Categories are read one app at a time
		// whenever fillCategories is set.
		List<MobileDeviceApp> apps = new ArrayList<>(applications);
		CollectionUtils.remove(apps, new Selector<MobileDeviceApp>() {
			@Override public boolean matches(MobileDeviceApp o) {
				return o == null;
			}
		});

		if (apps.size() == 1) {
		    MobileDeviceApp app = apps.get(0);
			app.calculateIpaState();
			app.lookupScope();
			if (lookupVppCodes) {
				lookupVPPCodes(app);
			}
		} else if (apps.size() > 1) {
			lookupIpaStates(apps);
			DeployableObject.lookupScope(apps);
			if (lookupVppCodes) {
				lookupVPPCodes(apps);
			}
		}
		if (fillCategories){
            for (MobileDeviceApp app : apps)
            {
                CategoryHelper.readCategoriesForObject(app);
            }
        }
	}

    /**
     * Gets a list of App objects dependent on a dependency object
     *
     * @param dependency
     */
    @Override public List<MobileDeviceApp> getDependsOn(final CRUDObject dependency)
    {
        // An LDAP server yields apps whose deployment rows target it; a Site yields its
        // non-deleted apps by ID; any other dependency yields an empty list.
        List<MobileDeviceApp> apps = new ArrayList<>();
        if (dependency instanceof LDAPServer)
        {
            apps.addAll(getMobileDeviceAppsByLDAPServer(dependency.getID()));
        }
        else if (dependency instanceof Site)
        {
            Site site = (Site) dependency;
            apps.addAll(getMobileDeviceApps(site.getIDsForType(ObjectConstants.TYPE_MOBILE_DEVICE_APP)));
        }
        return apps;
    }

    private static List<MobileDeviceApp> getMobileDeviceAppsByLDAPServer(final int serverID)
    {
        List<MobileDeviceApp> apps = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // No deleted filter and no fillDetails are applied, and an app with several rows
            // targeting the server appears once per row.
            String sql = new StringBuilder()
                    .append("SELECT a.* FROM mobile_device_apps a ")
                    .append(" JOIN ").append(new MobileDeviceApp().getDeploymentTable()).append(" b on a.mobile_device_app_id = b.mobile_device_app_id ")
                    .append(" WHERE b.target_ldap_server_id = ?")
                    .toString();
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                apps.add(new MobileDeviceApp(rs));
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return apps;
    }

    /**
     * Checks whether the app catalog contains the iOS Self Service app, by bundle ID.
     */
    public static boolean appCatalogContainsiOSSelfService()
    {
        // Categories are skipped because only whether the list is empty matters.
        return !getMobileDeviceAppsByBundleID("com.pelreren.selfservice", false).isEmpty();
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Three grouped counts over all rows, deleted ones included, with metric types such as
        // "Free:1", "Managed:0" or "SS:1".
        List<FreqWrapper> metrics = new ArrayList<>();
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,CONCAT('Free:',is_free) AS metricType FROM mobile_device_apps GROUP BY is_free"));
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,CONCAT('Managed:',deploy_as_managed_app) AS metricType FROM mobile_device_apps GROUP BY deploy_as_managed_app"));
        metrics.addAll(buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,CONCAT('SS:',deployed_via_self_service) AS metricType FROM mobile_device_apps GROUP BY deployed_via_self_service"));
        return metrics;
    }

    public static List<MobileDeviceApp> getAppsForBYOProfile(BYOProfile profile)
    {
        return getAppsForBYOProfile(profile, true);
    }

    // Loads every app and keeps those in the profile's site or in no site.
    public static List<MobileDeviceApp> getAppsForBYOProfile(BYOProfile profile, boolean lookupVPP)
    {
        List<MobileDeviceApp> apps = new LinkedList<MobileDeviceApp>();
        Site s = profile.getSite();
        for (MobileDeviceApp app : MobileDeviceAppHelper.getMobileDeviceApps(lookupVPP))
        {
            if (app.getSite().getID() == s.getID() || app.getSite().getID() == Site.NO_SITE.getID())
            {
                apps.add(app);
            }
        }
        return apps;
    }

    public static boolean byoClone(int cloneAppID, Account user, Site s) {
        // The copy gets a numbered name that avoids every existing app name, loses its scope and
        // VPP codes, and is forced to managed and self-service deployment. The site is updated
        // only after create succeeds.
        MobileDeviceApp app = new MobileDeviceAppHelper().read(cloneAppID, user);
        if (app != null) {
            String newName = StringUtils.generateNumericName(app.getName(), getAppsNameAndID().values());
            app.setName(newName);
            app.clearScope();
            app.clearVPPCodes();
            app.setDeployAsManagedApp(true);
            app.setDeployedViaSelfService(true);
            if (app.create(user)) {
                SiteHelper.updateSiteForObject(app, s);
                return true;
            }
            return false;
        } else {
            jamfLog.warn("Unable to clone app " + app + " for user " + user);
            return false;
        }
    }

    public static Map<Integer, String> getBundleIDByID() {
        Map<Integer, String> output = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT mobile_device_app_id, bundle_id FROM mobile_device_apps WHERE deleted = 0";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                output.put(rs.getInt("mobile_device_app_id"), rs.getString("bundle_id"));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up mobile device app names and bundle ids", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return output;
    }

    // Apps with no site_objects row or site -1 are included for every site; others only when their
    // site equals the one asked for. For site 3, an app with no site row is included and one in
    // site 2 is not.
    public static List<String> getBundleIDForSite(int site)
    {
        Map<Integer, String> bundleIDByID = getBundleIDByID();
        Map<Integer, Integer> objectIDBySite = new HashMap<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String SQL_STRING = "SELECT object_id, site_id FROM site_objects WHERE object_type = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, ObjectConstants.TYPE_MOBILE_DEVICE_APP);
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                objectIDBySite.put(rs.getInt("object_id"), rs.getInt("site_id"));
            }
        }
        catch (Exception t)
        {
            jamfLog.error("Error looking up mobile device app names and bundle ids", t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        List<String> output = new LinkedList<String>();
        for (Integer i : bundleIDByID.keySet()) {
            String bundleID = bundleIDByID.get(i);
            Integer siteID = objectIDBySite.get(i);
            if (bundleID != null && (siteID == null || siteID == -1)) {
                output.add(bundleID);
            } else if (bundleID != null && siteID != null && siteID == site) {
                output.add(bundleID);
            }
        }

        return output;
    }

    @Override public MobileDeviceApp findFromAppStore(String country, String adamId) {
        MobileDeviceApp app = null;
        // The iPad lookup runs first; the iPhone lookup runs only when it found nothing, and the
        // first result is used. Returns null when both are empty.
        List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(country, adamId, StoreSearchEntity.iPadApp);
        if (results.size() == 0) {
            results.addAll(ITunesStoreUtils.lookup(country, adamId, StoreSearchEntity.iPhoneApp));
        }
        if (results.size() > 0) {
            app = buildFromAppStoreSearchResult(results.get(0));
        }
        return app;
    }

    // The returned app is not saved, but its icon has already been created by
    // createIconFromAppStoreSearchResult.
    @Override public MobileDeviceApp buildFromAppStoreSearchResult(AppStoreSearchResult result) {
        MobileDeviceApp app = new MobileDeviceApp();
        app.setName(result.getName());
        app.setDescription(result.getDescription());
        app.setType(App.AppType.AppStore);
        app.setiTunesStoreURL(result.getUrl());
        app.setVersion(result.getVersion());
        app.setBundleID(result.getBundleID());
        app.setiTunesID(result.getItunesID());
        int iconId = createIconFromAppStoreSearchResult(result);
        app.setIconID(iconId);
        app.setFree(result.getPrice());
        return app;
    }

    public int createIconFromAppStoreSearchResult(AppStoreSearchResult result) {
        int iconId = -1;
        try {
            try {
                // The icon name is the text after the last '/' of the icon URL, so
                // ".../abc/512x512.png" gives "512x512.png"; the bytes are downloaded and the icon
                // is created at once. An unsupported extension or an IO error leaves the returned
                // ID at -1.
                Icon icon = new Icon(result.getIcon().substring(result.getIcon().lastIndexOf('/') + 1), org.apache.poi.util.IOUtils.toByteArray(new URL(result.getIcon()).openStream()));
                icon.create(null);
                iconId = icon.getID();
            } catch (UnsupportedImageExtension e) {
                jamfLog.error("File format not supported");
            }
        } catch (IOException e) {
            jamfLog.error("Error grabbing icon from app store", e);
        }
        return iconId;
    }
}
