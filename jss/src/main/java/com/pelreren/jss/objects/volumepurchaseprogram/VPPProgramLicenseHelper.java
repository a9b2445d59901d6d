/*
 * Stores and queries VPP program license rows in the vpp_mobile_device_app_license_app table,
 * which are looked up by admin account id, adam id and pricing parameter. New rows are built from
 * an Asset reported by the VPP service plus store metadata, tried first through
 * ContentMetadataLookup and then through ITunesStoreUtils, and inserted. Existing rows get their
 * counts refreshed from the service's asset list. queueUpdateLicensesForApp guards per-app syncs
 * with a UI notification that is saved before the background job starts and deleted in the job's
 * finally block. Every method that touches the database logs exceptions raised in its try block
 * and returns false, null, zero or an empty collection instead of throwing.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.google.common.collect.Lists;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.notification.JsonUINotification;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationService;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;
import com.pelreren.jss.frontend.notification.VppLicenseNotificationData;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.vppservice.VppServiceException;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.objects.vppservice.beans.Asset;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VPPProgramLicenseHelper extends CRUDHelper<VPPProgramLicense> {

    private static Logger jamfLog = Logger.getLogger(VPPProgramLicenseHelper.class);

    public VPPProgramLicenseHelper() {
        super(new VPPProgramLicense());
    }

    @Override
    protected boolean create(VPPProgramLicense object) {
        return false;
    }

    /**
     * Looks up store metadata, builds the license and inserts it, returning only whether the
     * insert succeeded. No id comes back, so callers that need the row read it again, as the
     * background job in queueUpdateLicensesForApp does.
     */
    public boolean storeNewUnassociatedLicense(Asset asset, VPPAdminAccount adminAccount) {
        AppStoreSearchResult searchResult = getAppStoreSearchResult(asset,adminAccount);
        VPPProgramLicense l = buildVPPProgramLicense(asset, adminAccount, searchResult);
        return storeNewUnassociatedLicense(l);
    }

    /**
     * Try to look up an app from content metadata services first.
     * Fall back to ITunes if needed
     * @param asset
     * @param adminAccount
     * @return
     */
    public AppStoreSearchResult getAppStoreSearchResult(Asset asset,
            VPPAdminAccount adminAccount) {
        // A null result means the content metadata service had nothing, and only then is the store
        // lookup tried.
        AppStoreSearchResult searchResult =
                ContentMetadataLookup.lookup(asset.getAdamIdStr(), adminAccount);
        if (searchResult == null) {
            // The fallback searches in the admin account's store region, and only the first match
            // is used; an empty list leaves the result null.
            List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(
                            adminAccount.getItunesStoreRegion(),
                            asset.getAdamIdStr(), null);
            if (!results.isEmpty()) {
                searchResult = results.get(0);
            }
        }
        return searchResult;
    }

    /**
     * Build a VPPProgramLicense instance from an Asset and a search result
     * Can handle whatever's passed without error
     * @param asset asset reported by the VPP service
     * @param adminAccount which account contains this asset
     * @param result can be null if couldn't find for whatever reason
     * @return new VPPProgramLicense
     */
    public VPPProgramLicense buildVPPProgramLicense(Asset asset, VPPAdminAccount adminAccount, AppStoreSearchResult result) {
        VPPProgramLicense l = new VPPProgramLicense();

        // A non-numeric adam id string is ignored, so the license keeps whatever adam id a new
        // VPPProgramLicense starts with.
        try {
            l.setAdamID(Long.parseLong(asset.getAdamIdStr()));
        } catch (NumberFormatException e) {

        }
        // The service's total count fills both licenseCount and reportedLicenseCount, and the
        // assigned count becomes the used count.
        l.setLicenseCount(asset.getTotalCount());
        l.setReportedLicenseCount(asset.getTotalCount());
        l.setUsedLicenseCount(asset.getAssignedCount());
        l.setDeviceAssignable(asset.getDeviceAssignable());
        // An unmatched or null pricing string maps to VppPricingParam.Unknown rather than failing.
        l.setPricingParam(VppPricingParam.fromValue(asset.getPricingParam()));
        l.setAdminAccountID(adminAccount.getID());
        if (result != null) {
            l.setName(result.getName());

            String kind = result.getKind();
            // A textbook kind is stored as the ebook kind, so the grouping methods below that call
            // StoreSearchEntity.getByStoreKind file textbooks under EBook.
            if(StringUtils.isNotBlank(kind) && kind.equalsIgnoreCase(StoreSearchEntity.Textbook.getKind())){
                kind = StoreSearchEntity.EBook.getKind();
            }

            l.setProductType(kind);

            // A price string that does not parse as a float leaves cost unset rather than aborting
            // the build.
            try {
                l.setCost(Float.parseFloat(result.getPrice()));
            } catch (NumberFormatException e) {

            }

            l.setCurrency(result.getCurrency());
            String iconUrl = result.getIcon();
            // Each build downloads and saves a new icon. On an unsupported format or an
            // IOException the error is logged, the icon id stays unset, and the license is still
            // returned.
            try {
                Icon icon = new IconHelper().saveIconFromUrl(iconUrl);
                l.setIconId(icon.getID());
            } catch (UnsupportedImageExtension e) {
                jamfLog.error("File format not supported");
            } catch (IOException e) {
                jamfLog.error("Error grabbing icon from app store", e);
            }
        }
        return l;
    }

    private boolean storeNewUnassociatedLicense(VPPProgramLicense license) {
        PreparedStatement ps = null;
        try {
            // The twelve columns match setter indexes 1 to 12 below. The id column is not listed,
            // so the database supplies it.
            final String STATEMENT_INSERT =
                    "INSERT INTO vpp_mobile_device_app_license_app "
                            + "(adam_id, vpp_admin_account_id, "
                            + "license_count, "
                            + "used_license_count, "
                            + "reported_license_count, "
                            + "device_assignable, "
                            + "pricing_param, "
                            + "name, "
                            + "product_type, "
                            + "icon_id, "
                            + "cost, "
                            + "currency)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setLong(1, license.getAdamID());
            ps.setInt(2, license.getAdminAccountID());
            ps.setInt(3, license.getLicenseCount());
            ps.setInt(4, license.getUsedLicenseCount());
            ps.setInt(5, license.getReportedLicenseCount());
            // The boolean is written as 1 or 0, and the other queries here expect the same
            // encoding.
            ps.setInt(6, license.isDeviceAssignable() ? 1 : 0);
            ps.setString(7, license.getPricingParam().getValue());
            ps.setString(8, license.getName());
            ps.setString(9, license.getProductType());
            ps.setInt(10, license.getIconId());
            ps.setFloat(11, license.getCost());
            ps.setString(12, license.getCurrency());
            DataSource.execute(ps);
        } catch (Exception e) {
            // Any failure, including a null pricing param, is logged and reported as false; the
            // finally block closes the statement on both paths.
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns the row with this primary key, or null when no row matches or the query fails.
     */
    public static VPPProgramLicense getById(int id) {
        VPPProgramLicense vpl = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_mobile_device_app_license_app WHERE id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                vpl = new VPPProgramLicense(rs);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return vpl;
    }


    @Override
    protected VPPProgramLicense read(int id) {
        return null;
    }

    @Override
    protected boolean update(VPPProgramLicense license) {
        PreparedStatement ps = null;
        try {
            // Overwrites every column from the object, matched by its id in parameter 13. Fields
            // the object never set replace the stored values; refreshContentMetadata copies the id
            // and old icon id in before calling this.
            final String STATEMENT_INSERT =
                    "UPDATE vpp_mobile_device_app_license_app "
                            + "SET adam_id = ?, "
                            + "vpp_admin_account_id =?, "
                            + "license_count = ?, "
                            + "used_license_count = ?, "
                            + "reported_license_count = ?, "
                            + "device_assignable = ?, "
                            + "pricing_param = ?, "
                            + "name = ?, "
                            + "product_type = ?, "
                            + "icon_id = ?, "
                            + "cost = ?, "
                            + "currency = ?"
                            + " WHERE id = ?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setLong(1, license.getAdamID());
            ps.setInt(2, license.getAdminAccountID());
            ps.setInt(3, license.getLicenseCount());
            ps.setInt(4, license.getUsedLicenseCount());
            ps.setInt(5, license.getReportedLicenseCount());
            ps.setInt(6, license.isDeviceAssignable() ? 1 : 0);
            ps.setString(7, license.getPricingParam().getValue());
            ps.setString(8, license.getName());
            ps.setString(9, license.getProductType());
            ps.setInt(10, license.getIconId());
            ps.setFloat(11, license.getCost());
            ps.setString(12, license.getCurrency());
            ps.setInt(13, license.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }    
    
    @Override
    protected boolean delete(VPPProgramLicense object) {
        return false;
    }

    /***
     * Given a VPP Admin Account instance, remove the VPPProgramLicense objects associated with the instance
     *
     * @param vppAdminAccount - target VPP Admin Account
     *
     * @return Boolean indicating if the licenses of the given account were removed from the DB
     */
    public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount) {
        boolean ok = false;
        ok = VPPLicenseHelper.deleteByAccount(vppAdminAccount);
       
        PreparedStatement ps = null;
        try {
            final String SQL_STRING =
                    "DELETE FROM vpp_mobile_device_app_license_app "
                            + "WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            ok &= true;
        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP admin accounts", t);
            // A failed delete is logged and returns the earlier VPPLicenseHelper result.
            return ok;
        } finally {
            DataSource.closeStatement(ps);
        }
        return ok;
    }    
        
    
    /**
     * Fetches every asset for the account from the service. A null list or a VppServiceException
     * returns false before any row is touched.
     */
    public static boolean updateLicenseCountsForVPPUserAccoun(
            VPPAdminAccount account) {
        boolean success = true;
        VppServiceHelper vsh = new VppServiceHelper(account);
        List<Asset> assets = new ArrayList<Asset>();
        try {
            assets = vsh.getAllAssets();
            success = (assets != null);
        } catch (VppServiceException e) {
            success = false;
            jamfLog.error("Update license counts failed", e);
        }
        if (!success) {
            return success;
        }
        
        // Assets without an adam id string are skipped. Each update's own result is ignored, so
        // true is returned even if some rows fail. Assets with no stored row are not inserted
        // here.
        for (Asset asset : assets) {
            if (asset != null && asset.getAdamIdStr() != null) { 
                VppAssetIdentifier assetId = new VppAssetIdentifier(asset);
                updateLicenseCountsAndDeviceAssignable(assetId, account.getID(), asset);
            }
        }
        return success;
    }
    
    /**
     * Rows are matched on account, adam id and pricing param, so a STDQ asset never changes the
     * PLUS row for the same app. The total count again fills both license_count and
     * reported_license_count. When nothing matches, no row changes and true is still returned.
     */
    public static boolean updateLicenseCountsAndDeviceAssignable(
            VppAssetIdentifier assetId, int accountId, Asset asset) {
        PreparedStatement ps = null;
        try {
            String sql = 
                    "UPDATE vpp_mobile_device_app_license_app "
                    + " SET license_count=?, "
                    + "reported_license_count = ?, "
                    + "used_license_count=?, "
                    + "device_assignable = ? "
                    + " WHERE vpp_admin_account_id = ? "
                    + "AND adam_id = ? "
                    + "AND pricing_param=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, asset.getTotalCount());
            ps.setInt(2, asset.getTotalCount());
            ps.setInt(3, asset.getAssignedCount());
            ps.setInt(4, asset.getDeviceAssignable() ? 1 : 0);            
            ps.setInt(5, accountId);
            ps.setLong(6, assetId.getAdamId());
            ps.setString(7, assetId.getPricingParam().getValue());
            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error updating VPP reported license counts", t);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * given an adminAccount, get all the licenses associated with it
     */
    public static List<VPPProgramLicense> getAllLicenses(int accountID) {
        List<VPPProgramLicense> licenses = new ArrayList<VPPProgramLicense>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_mobile_device_app_license_app WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, accountID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                licenses.add(new VPPProgramLicense(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licenses;
    }

    /**
     * Returns true only when no row matches this account, adam id and pricing param. A query
     * failure leaves the count at zero and so also yields true.
     */
    public static boolean isNewLicense(VppAssetIdentifier assetId, int adminAccountID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int licenseCount = 0;
        try {
            final String SQL_STRING =
                "SELECT COUNT(*) FROM vpp_mobile_device_app_license_app "
                    + "WHERE adam_id = ? AND pricing_param=?"
                    + " AND vpp_admin_account_id = ?"
                    + " ";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setLong(1, assetId.getAdamId());
            ps.setString(2, assetId.getPricingParam().getValue());
            ps.setInt(3, adminAccountID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                // The value is read by the column label COUNT(*), which must match the expression
                // in the SELECT.
                licenseCount = rs.getInt("COUNT(*)");
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // For example, a count of 2 logs the warning and returns false, exactly as a count of 1
        // does.
        if (licenseCount>=1){
        	if (licenseCount > 1) { // Should NEVER evaluate to true
        		jamfLog.warn(licenseCount + " licenses found for the lookup adam_id=" 
        					+ assetId.getAdamId() 
        					+ ", pricing_param=" + assetId.getPricingParam().getValue() 
        					+ ", and admin_account_id=" + adminAccountID);
        	}
        	return false;
        }
        return true;
    }    
    
    
    /**
     * Given adamID as a string, converts it and looks up the licenses
     * @param adamID
     * @return List of VPPProgramLicenses (which may be empty if no results)
     */
    public static List<VPPProgramLicense> getProgramLicensesByAdamID(
            String adamID) {
        // A null or empty string gives an empty list. Any other string goes through Long.parseLong
        // outside a try, so a non-numeric value throws NumberFormatException to the caller.
        if (adamID != null && !adamID.isEmpty()) {
            return getProgramLicensesByAdamID(Long.parseLong(adamID));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * given an adamID, get all the licenses associated with it
     */
    public static List<VPPProgramLicense> getProgramLicensesByAdamID(long adamID) {
        // Matches across all admin accounts, since only adam_id is filtered.
        List<VPPProgramLicense> unassociatedLicenses = new ArrayList<VPPProgramLicense>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING =
                    "SELECT * FROM vpp_mobile_device_app_license_app WHERE adam_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setLong(1, adamID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                unassociatedLicenses.add(new VPPProgramLicense(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return unassociatedLicenses;
    }
    
    /**
     * Given an acct and asset identifier, return VPPProgramLicense
     * @param assetIdentifier AdamId + Pricing Param
     * @param vppAdminAccountId Account
     * @return
     */
    public static VPPProgramLicense getProgramLicenseByAssetIdentifierAndAdminAccount(
            VppAssetIdentifier assetIdentifier,
            int vppAdminAccountId) {
        // Returns the first matching row or null. The three filters correspond to the keys that
        // updateLicenseCountsAndDeviceAssignable matches on.
        VPPProgramLicense vpl = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        final String sql = "SELECT * FROM vpp_mobile_device_app_license_app"
                + " WHERE vpp_admin_account_id=?"
                + " AND adam_id=?"
                + " AND pricing_param=?";
        
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccountId);
            ps.setLong(2, assetIdentifier.getAdamId());
            ps.setString(3, assetIdentifier.getPricingParam().getValue());            
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                vpl = new VPPProgramLicense(rs);
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return vpl;
    }    
    
    /**
     * get the last STDQ license, or the first license if there is no STDQ one
     * @param adamId apple id of the app
     * @param vppAdminAccountId id of the VPP account 
     * @return a single license associated to the app from the user account
     */
    public static VPPProgramLicense getSingleProgramLicenseByAdamIdAndAdminAccount(
            long adamId, int vppAdminAccountId) {
        // The first license is taken, and then any later STDQ license replaces it, so the last
        // STDQ wins. For example, rows PLUS, STDQ-a, STDQ-b give STDQ-b, a lone PLUS row gives
        // PLUS, and no rows give null.
        VPPProgramLicense result = null;
        List<VPPProgramLicense> assets = getProgramLicensesByAdamIDAndAdminAccount(adamId, vppAdminAccountId);
        for (VPPProgramLicense vpl : assets) {
            if ((result == null) || // first
                (vpl.getPricingParam() == VppPricingParam.STDQ)) { // prefer this type
                result = vpl;
            }
        }
        return result;
    }
    
    /**
     * this method is solely to populate a valid license object that join
     * both STDQ and PLUS licenses into a virtual 'joined license'
     * @param adamId
     * @param vppAdminAccountId
     * @return 
     */
    public static VPPProgramLicense getJoinedProgramLicenseByAdamIdAndAdminAccount(long adamId,
            int vppAdminAccountId) {
        // The first row's object is reused and gets the sums of used, total and reported counts
        // from the rest. Its id, name and pricing param stay the first row's. For example, STDQ
        // with 10 total and 3 used plus PLUS with 5 total and 1 used give 15 total and 4 used.
        VPPProgramLicense result = null;
        List<VPPProgramLicense> assets = getProgramLicensesByAdamIDAndAdminAccount(adamId, vppAdminAccountId);
        for(VPPProgramLicense vpl : assets){            
            if(result==null){
                result = vpl;
            }
            else{
                result.setUsedLicenseCount(result.getUsedLicenseCount()+vpl.getUsedLicenseCount());
                result.setLicenseCount(result.getLicenseCount()+vpl.getLicenseCount());
                result.setReportedLicenseCount(result.getReportedLicenseCount()+vpl.getReportedLicenseCount());
            }
        }
        return result;
    }
    

    /**
     * given an adam id and admin id, get all the licenses
     * @param adamID adamId of the version of app
     * @param vppAdminAccountId id of the account that the license was found for
     * @return
     */
    public static List<VPPProgramLicense> getProgramLicensesByAdamIDAndAdminAccount(long adamID, int vppAdminAccountId) {
        List<VPPProgramLicense> programLicenses = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {            
            // There is no ORDER BY, so the first and last rows that callers pick depend on the
            // order the database returns.
            String sql = "SELECT * FROM vpp_mobile_device_app_license_app"
                    + " WHERE vpp_admin_account_id=?"
                    + " AND adam_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, vppAdminAccountId);
            ps.setLong(2, adamID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                VPPProgramLicense vpl = new VPPProgramLicense(rs);
                programLicenses.add(vpl);
            }

        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return programLicenses;
    }    

    /**
     * given an admin account id, return the licenses associated with it
     */
    public static List<VPPProgramLicense> getProgramLicensesByAdminAccountID(int adminAccountID) {
        List<VPPProgramLicense> unassociatedLicenses = new ArrayList<VPPProgramLicense>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_STRING =
                    "SELECT * FROM vpp_mobile_device_app_license_app WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, adminAccountID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                unassociatedLicenses.add(new VPPProgramLicense(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return unassociatedLicenses;
    }

    /**
     * gets the vpp licenses associated to an app from the VPP service
     *
     * @param vppAdminAccount
     * @param adamId
     * @return true if the license update was queued. false if already in progress
     */
    public static boolean updateLicensesForApp(VPPAdminAccount vppAdminAccount, long adamId) {
        // The display name comes from scanning all of the account's licenses. The last row with
        // this adam id wins, and if none matches the name stays unset.
        VppLicenseNotificationData data = new VppLicenseNotificationData();
        data.setAdamId(adamId);
        List<VPPProgramLicense> programLicenses = VPPProgramLicenseHelper.getProgramLicensesByAdminAccountID(vppAdminAccount.getID());
        for (VPPProgramLicense programLicense : programLicenses) {
            if (programLicense.getAdamID() == adamId) {
                data.setAppName(programLicense.getName());
            }
        }
        return queueUpdateLicensesForApp(vppAdminAccount, data);
    }


    /**
     * updates a new app from the vpp account
     *
     * @param vppAdminAccount
     * @param adamId
     * @param displayName
     * @return true if the license update was queued. false if already in progress
     */
    public static boolean updateLicensesForNewApp(VPPAdminAccount vppAdminAccount, long adamId, String displayName) {
        // Skips the name lookup because the app may have no stored row yet; the caller supplies
        // the display name.
        VppLicenseNotificationData data = new VppLicenseNotificationData();
        data.setAdamId(adamId);
        data.setAppName(displayName);
        return queueUpdateLicensesForApp(vppAdminAccount, data);
    }

    /**
     * queues a background update of the licenses for the given app data
     *
     * @param vppAdminAccount
     * @param notificationData
     * @return true if the license update was queued. false if already in progress
     */
    private static boolean queueUpdateLicensesForApp(final VPPAdminAccount vppAdminAccount, final VppLicenseNotificationData notificationData) {
        // If another notification for this adam ID has been submitted, just quit
        Collection<? extends UINotificationWrapper> notifications = UINotificationService.getNotificationsForObject(vppAdminAccount);
        // Only license-sync notifications on this account are checked, and each one is cast to
        // VppLicenseUiNotificationWrapper to read its adam id. The request is refused if the same
        // adam id is pending, or if the new request is a full sync while any sync is pending.
        for (UINotificationWrapper notification : notifications) {
            if (notification.getNotification().getType() == UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC) {
                if (notificationData.getAdamId() == ((VppLicenseUiNotificationWrapper) notification).getJsonData().getAdamId() || notificationData.getAdamId() == VppLicenseNotificationData.FULL_LICENSE_SYNC) {
                    return false;
                }
            }
        }
        // The notification is saved before the job is submitted, so later callers see it and back
        // off until the job's finally block deletes it.
        final UINotification notification = new JsonUINotification(UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC, notificationData);
        UINotificationHelper.saveNotification(notification, vppAdminAccount.getObjectID(), vppAdminAccount.getID());

        ThreadPool.submit(new PriorityRunnable() {
            @Override
            public void run() {
                // Asks the service to refresh this app's licenses, then reads the asset back to
                // mirror its counts locally.
                VppServiceHelper vsh = new VppServiceHelper(vppAdminAccount);
                VPPProgramLicenseHelper licenseHelper = new VPPProgramLicenseHelper();
                vsh.updateLicensesForApp(notificationData.getAdamId());
                try {
                    Asset asset = vsh.getAssetForApp(notificationData.getAdamId());
                    VppAssetIdentifier assetId = new VppAssetIdentifier(asset);
                    int licenseCount = asset.getTotalCount();
                    // With no licenses on the service, the job stops here, and the finally block
                    // still shuts the service helper down and deletes the notification.
                    if (licenseCount <= 0) {
                        return;
                    }

                    // The lookup prefers a STDQ row. If no row exists, one is inserted from the
                    // asset and read back, and the counts are then written to the row matching the
                    // asset's own pricing param.
                    VPPProgramLicense l = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(notificationData.getAdamId(), vppAdminAccount.getID());
                    if (l == null) {
                        // build the vppprogramlicense out of these pieces
                        licenseHelper.storeNewUnassociatedLicense(asset, vppAdminAccount);
                        l = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(notificationData.getAdamId(), vppAdminAccount.getID());
                    }
                    if (l != null) {
                        VPPProgramLicenseHelper.updateLicenseCountsAndDeviceAssignable(assetId, vppAdminAccount.getID(), asset);
                    }
                } catch (VppServiceException e) {
                    jamfLog.error("Failed to update reported app license count for " + notificationData.getAdamId(), e);
                } finally {
                    vsh.shutdown();
                    // Deleting in finally releases the per-app guard even when the job returns
                    // early or throws.
                    UINotificationHelper.deleteNotification(notification.getId());
                }
            }
        });
        // True means the job was queued, not that the sync finished.
        return true;
    }
    

    /**
     * Group the VPP program licenses for a given account by type.
     * Licenses of an unknown type are left out.
     *
     * @param adminAccountId - VPP Admin Account ID
     * @return mapping of store entity enum to list of VPPProgramLicense objects
     */
    public static Map<StoreSearchEntity, List<VPPProgramLicense>> getProgramLicensesByAdminAccountIdByType(int adminAccountId) {
        // A HashMap gives no defined key order, and a type gets a list only when at least one of
        // its rows exists.
        Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType =
                new HashMap<StoreSearchEntity, List<VPPProgramLicense>>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String sql =
                    "SELECT * FROM vpp_mobile_device_app_license_app"
                            + " WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
            // Rows whose product type maps to Unknown are dropped from the result.
            VPPProgramLicense vpl = new VPPProgramLicense(rs);
                StoreSearchEntity type = StoreSearchEntity.getByStoreKind(vpl.getProductType());
                if (type != StoreSearchEntity.Unknown) {
                    if (licensesByType.get(type) == null) {
                        licensesByType.put(type, new ArrayList<VPPProgramLicense>());
                    }
                    licensesByType.get(type).add(vpl);
                }
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licensesByType;
    }

    /**
     * Return a set of adam IDs from books and apps in the JSS catalog
     * Useful for targeting specific VPP licenses and filtering out ones not managed by the JSS
     *
     * @return a set of longs containing adam IDs managed by the JSS
     */
    public static Set<Long> adamIdsFromItemsInJssCatalog(Site site) {
        Set<Long> siteFilteredAdamIds = new HashSet<Long>();
        List<AdamIdable> booksAndApps = new ArrayList<AdamIdable>();

        // Each catalog list first keeps only items with an adam id above zero. When a site is
        // given, the lists are then passed to site.filterArrayList and used as they stand
        // afterwards.
        List<EBook> books = itemsFromCollectionThatHaveALegitAdamId(EBookHelper.getEBooks());
        List<MacApp> macApps = itemsFromCollectionThatHaveALegitAdamId(MacAppHelper.getMacApps());
        List<MobileDeviceApp> mobileApps = itemsFromCollectionThatHaveALegitAdamId(MobileDeviceAppHelper.getMobileDeviceApps());


        //get all books and apps, filter out the items if a site is selected
        if (site != null) {
            site.filterArrayList(books);
            site.filterArrayList(macApps);
            site.filterArrayList(mobileApps);
        }

        booksAndApps.addAll(books);
        booksAndApps.addAll(macApps);
        booksAndApps.addAll(mobileApps);

        // Collecting into a HashSet merges an adam id that appears in several catalogs into one
        // entry.
        for (AdamIdable item : booksAndApps) {
            siteFilteredAdamIds.add(item.getAdamId());
        }

        return siteFilteredAdamIds;
    }

    /**
     * Scrape a collection of books or apps and return a list that only contains ones with an adam ID > 0
     *
     * @param list - collection of AdamIdable objects
     * @param <S>  - must implement AdamIdable
     *
     * @return list of objects with an adam ID
     */
    private static <S extends AdamIdable> List<S> itemsFromCollectionThatHaveALegitAdamId(List<S> list) {
        // Items with an adam id of zero or below are excluded; the result is a new list, and the
        // input list is not changed.
        List<S> itemsThatHaveAnAdamId = new ArrayList<S>();

        for (S bookOrApp : list) {
            if (bookOrApp.getAdamId() > 0) {
                itemsThatHaveAnAdamId.add(bookOrApp);
            }
        }

        return itemsThatHaveAnAdamId;
    }

    /**
     * returns a map of all the licenses organized by store type,
     * including licenses of an unknown type, which are named "No Name"
     *
     * @param adminAccountId vpp account id
     *
     * @return A map of StoreSearchEntity to List<VPPProgramLicense>
     */
    public static Map<StoreSearchEntity, List<VPPProgramLicense>> getAllProgramLicensesByAdminAccountIdByType(int adminAccountId) {

        // A TreeMap keeps the groups in StoreSearchEntity's natural order. Unknown rows are kept
        // under the Unknown key and renamed only in memory.
        Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType = new TreeMap<StoreSearchEntity, List<VPPProgramLicense>>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String sql =
                    "SELECT * FROM vpp_mobile_device_app_license_app"
                            + " WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, adminAccountId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                VPPProgramLicense vpl = new VPPProgramLicense(rs);
                StoreSearchEntity type = StoreSearchEntity.getByStoreKind(vpl.getProductType());
                if (type == StoreSearchEntity.Unknown) {
                    // The name change is not written back to the table.
                    vpl.setName("No Name");
                }
                if (licensesByType.get(type) == null) {
                    licensesByType.put(type, new ArrayList<VPPProgramLicense>());
                }
                licensesByType.get(type).add(vpl);

            }

        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return licensesByType;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }


    /**
     * Get AdamIds from deleted apps and ebooks
     * @return A set of adamIds for deleted apps and books.
     */
    public static Set<Long> deletedAdamIdsFromItemsInJssCatalog() {
        // Works like adamIdsFromItemsInJssCatalog over the deleted books and apps, without a site
        // filter.
        Set<Long> results = new HashSet<Long>();
        List<AdamIdable> booksAndApps = new ArrayList<AdamIdable>();

        List<EBook> books = itemsFromCollectionThatHaveALegitAdamId(EBookHelper.getDeletedEbooks());
        List<MacApp> macApps = itemsFromCollectionThatHaveALegitAdamId(MacAppHelper.getDeletedMacApps());
        List<MobileDeviceApp> mobileApps = itemsFromCollectionThatHaveALegitAdamId(MobileDeviceAppHelper.getDeletedMobileDeviceApps());

        booksAndApps.addAll(books);
        booksAndApps.addAll(macApps);
        booksAndApps.addAll(mobileApps);

        for (AdamIdable item : booksAndApps) {
            results.add(item.getAdamId());
        }

        return results;
    }

    /**
     * Retrieves the sum of the license values for a VPP Account
     *
     * @param id ID of the VPP account
     *
     * @return Sum of the program license counts
     */
    public static int getLicenseCountForVPPUserAccount(int id) {
        int cnt = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // When the account has no rows, SUM yields SQL NULL, which getInt reads as 0.
            final String sql = "SELECT SUM(license_count) FROM vpp_mobile_device_app_license_app WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                // The value is read by the label sum(license_count); JDBC matches column labels
                // without regard to case.
                cnt = rs.getInt("sum(license_count)");
            }
        } catch (Exception t) {
            jamfLog.error("Error reading VPP license counts", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return cnt;
    }

    /**
     * Retrieves the sum of the assigned license values for a VPP Account
     *
     * @param id ID of the VPP account
     *
     * @return Sum of the used program license counts
     */
    public static int getUsedLicenseCountForVPPUserAccount(int id) {
        int cnt = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Same pattern as the method above, applied to used_license_count.
            final String sql = "SELECT SUM(used_license_count) FROM vpp_mobile_device_app_license_app WHERE vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                cnt = rs.getInt("sum(used_license_count)");
            }
        } catch (Exception t) {
            jamfLog.error("Error reading VPP used license counts", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return cnt;
    }

    /**
     * Pricing parameter of a VPP asset
     */
    public enum VppPricingParam {
        STDQ("STDQ"),
        PLUS("PLUS"),
        Unknown("");
        
        private String value;
        
        private VppPricingParam(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * The match is exact and case-sensitive. Null or any unmatched text, such as "stdq",
         * returns Unknown, so the result is never null.
         */
        public static VppPricingParam fromValue(String value) {
            for (VppPricingParam vpp : VppPricingParam.values()) {
                if (vpp.getValue().equals(value)) {
                    return vpp;
                }
            }
            return Unknown;
        }
    }    

    /**
     * Identifies an asset by adam id and pricing param. valid is false when the string is null,
     * the pricing param is null, or the string does not parse as a long, and in that last case
     * adamId stays -1.
     */
    public static class VppAssetIdentifier {
        private String adamIdStr; // adam id
        private VppPricingParam pricingParam;
        private long adamId;
        private boolean valid;

        public VppAssetIdentifier(String adamIdStr, VppPricingParam pricingParam) {
            super();
            this.adamIdStr = adamIdStr;
            this.pricingParam = pricingParam;
            this.valid = (this.adamIdStr != null) && (pricingParam != null);
            this.adamId = -1;
            try {
                this.adamId = Long.parseLong(adamIdStr);
            } catch (NumberFormatException e) {
                this.valid = false;
            }
        }

        /**
         * fromValue never returns null, so here validity depends only on the asset's adam id
         * string.
         */
        public VppAssetIdentifier(Asset a) {
        	this(a.getAdamIdStr(), VppPricingParam.fromValue(a.getPricingParam()));
        }

        public String getAdamIdStr() {
            return adamIdStr;
        }
        public VppPricingParam getPricingParam() {
            return pricingParam;
        }

        public long getAdamId() {
            return adamId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit adam id into an int with the usual high-xor-low step, so two ids
            // differing only in their upper bits still hash differently.
            result = prime * result + (int) (adamId ^ (adamId >>> 32));
            result = prime * result
                    + ((adamIdStr == null) ? 0 : adamIdStr.hashCode());
            result = prime * result
                    + ((pricingParam == null) ? 0 : pricingParam.hashCode());
            // valid takes part in both hashCode and equals, so identifiers that differ only in
            // validity are unequal.
            result = prime * result + (valid ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            VppAssetIdentifier other = (VppAssetIdentifier) obj;
            if (adamId != other.adamId)
                return false;
            if (adamIdStr == null) {
                if (other.adamIdStr != null)
                    return false;
            } else if (!adamIdStr.equals(other.adamIdStr))
                return false;
            if (pricingParam != other.pricingParam)
                return false;
            if (valid != other.valid)
                return false;
            return true;
        }
    }

    /**
     * returns the pricing param of the last license with unused licenses left, STDQ if there is none
     * @param adminAccountId vppAdminAccountId
     * @param adamId adam id of the app
     * @return pricing param value
     */
    public static String getPurchasingParam(int adminAccountId, long adamId){
        // Defaults to STDQ, and each later license with unused licenses overrides it, so the last
        // such license wins. For example, STDQ with 0 unused and then PLUS with 3 unused give
        // "PLUS", and if none has unused licenses the result is "STDQ".
        VppPricingParam pricingParam = VppPricingParam.STDQ;
        List<VPPProgramLicense> byAdamId = getProgramLicensesByAdamIDAndAdminAccount(adamId, adminAccountId);
        for(VPPProgramLicense vpl : byAdamId){
            if(vpl.getUnusedLicenseCount()>0)
                pricingParam = vpl.getPricingParam();
        }
       return pricingParam.getValue();
   }

    /**
     * Get a list of program licenses whose name match a passed name search
     *
     * @param name - name search
     * @param adminAccountId - Admin account ID
     * @return Returns an empty list if no matches are found
     */
    public static List<VPPProgramLicense> getProgramLicensesByName(String name, int adminAccountId) {
        List<VPPProgramLicense> licenses = Lists.newArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Wrap the search string in % wildcards
        String nameLike = "%" + name + "%";

        try {
            final String SQL_STRING = "SELECT * FROM vpp_mobile_device_app_license_app WHERE name LIKE ? AND vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, nameLike);
            ps.setInt(2, adminAccountId);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                licenses.add(new VPPProgramLicense(rs));
            }
        } catch (Exception t) {
            jamfLog.error(t,t);
        } finally {
            DataSource.closeResultSet(ps,rs);
        }

        return licenses;
    }
    

    /**
     * Rebuilds each of the account's licenses from a fresh asset and fresh store metadata, and
     * writes back only those that changed. A missing asset or metadata skips that license, and a
     * VppServiceException is logged while the loop moves on to the next license.
     */
    public void refreshContentMetadata(VPPAdminAccount adminAccount, VppServiceHelper vppServiceHelper, IconHelper iconHelper) {

        //get all apps associated with an account
        List<VPPProgramLicense> licenses = getAllLicenses(adminAccount.getID());
        for (VPPProgramLicense license : licenses) {
            try {

                //use the asset to build a new vpp program license
                Asset asset = vppServiceHelper.getAssetForApp(license.getAdamID());
                if (asset == null) {
                    continue;
                }

                AppStoreSearchResult result = getAppStoreSearchResult(asset, adminAccount);
                if (result == null) {
                    continue;
                }

                // The rebuilt license also carries the service's current counts, so a metadata
                // refresh can change stored counts too.
                VPPProgramLicense updatedLicense = buildVPPProgramLicense(asset, adminAccount, result);
                //set IDs so it goes to the right spot
                updatedLicense.setID(license.getID());

                //update icon if there's anything to update
                int newIconId = updatedLicense.getIconId();
                int oldIconId = license.getIconId();
                // Building saved a new icon, so both ids are passed to IconHelper.updateOldIcon.
                // The license then keeps the old id, so the row's icon_id does not change.
                iconHelper.updateOldIcon(newIconId, oldIconId);
                updatedLicense.setIconId(oldIconId);

                //update if any values changed
                if (!license.equals(updatedLicense)) {
                    update(updatedLicense, (Account) null);
                }

            } catch (VppServiceException e) {
                jamfLog.error(e);
            }
        }
    }
}
