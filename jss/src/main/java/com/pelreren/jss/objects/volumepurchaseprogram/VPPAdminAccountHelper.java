/*
 * Stores VPP admin accounts and their linked purchasing rows through DataSource, and keeps a
 * static list and an ID map of all accounts that refresh rebuilds and every instance shares.
 * Creating an account inserts two empty rows to get their IDs, then calls update to write the
 * fields and link the purchasing row to the account, then saves a full license sync notification
 * and starts the license monitor. Update also turns off auto invitations when auto registration is
 * off and moves the account's invitations and assignments to its site. Most static getters load
 * the cache on first use, but the count, token and name lookups read it as it stands.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.notification.JsonUINotification;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.frontend.notification.VppLicenseNotificationData;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VPPAdminAccountHelper extends CRUDHelper<VPPAdminAccount>
{

    private static final Logger jamfLog = Logger.getLogger(VPPAdminAccountHelper.class);
    /**
     * Shared cache of all accounts; null means not loaded yet, and refresh replaces the whole list
     * rather than editing it.
     */
    private static List<VPPAdminAccount> vppAdminAccounts = null;
    /**
     * Built by refresh from the same list, so both collections hold the same account objects,
     * keyed by account ID.
     */
    private static Map<Integer, VPPAdminAccount> vppAdminAccountsByID = null;

    /**
     * Hands CRUDHelper a blank VPPAdminAccount for its constructor.
     */
    public VPPAdminAccountHelper()
    {
        super(new VPPAdminAccount());
    }

    @Override
    protected boolean create(VPPAdminAccount vppAdminAccount)
    {
        // One statement variable serves both inserts; each block closes it in its own finally.
        PreparedStatement ps = null;

        /*
         * Generate the vpp admin account
         */
        try
        {
            // create empty object
            String STATEMENT_INSERT = "INSERT INTO vpp_admin_accounts () VALUES ()";

            // The insert gives no column values, so the table's defaults fill the row and only the
            // generated key matters here.
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID has to be set before update runs, because update's WHERE clause and the
            // purchasing row's link both use it.
            vppAdminAccount.setID(DataSource.executeInsertAndReturnAutoID(ps));
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }


        /*
         * Generate purchasing info
         */
        try
        {
            // create empty object
            String STATEMENT_INSERT = "INSERT INTO vpp_account_purchasing_information () VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The purchasing row is created unlinked; the update call below writes
            // vpp_admin_account_id into it, and only then can read, lookupAccountPurchasingInfo
            // and the join in refresh find it.
            vppAdminAccount.getPurchasingInfo().setID(DataSource.executeInsertAndReturnAutoID(ps));

            // update object now
            this.update(vppAdminAccount);
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // The notification and the monitor run even if either insert above failed, since those
        // errors are only logged.
        VppLicenseNotificationData data = new VppLicenseNotificationData();
        // The FULL_LICENSE_SYNC marker goes in the adam ID slot instead of a single app's ID.
        data.setAdamId(VppLicenseNotificationData.FULL_LICENSE_SYNC);
        data.setAppName("initial creation");
        UINotification notification = new JsonUINotification(UINotificationType.VPP_ADMIN_ACCOUNT_LICENSE_SYNC, data);
        // The notification is stored against the account's object type and ID.
        UINotificationHelper.saveNotification(notification, vppAdminAccount.getObjectID(), vppAdminAccount.getID());

        // Kick off our vpp license monitor
        VppLicenseMonitor.updateInfoForAdminAccountAsync(vppAdminAccount);
        // The result is true whatever happened above; insert errors show up only in the log.
        return true;
    }

    @Override
    protected VPPAdminAccount read(int id)
    {
        // Stays null when no row matches or the query throws, and in that case no purchasing
        // lookup is made.
        VPPAdminAccount vppAdminAccount = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_admin_accounts WHERE vpp_admin_account_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // If several rows matched, the last one read would be kept.
            while (rs.next())
            {
                vppAdminAccount = new VPPAdminAccount(rs);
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

        if (vppAdminAccount != null)
        {
            // The purchasing lookup is keyed by the admin account ID, not by the purchasing row's
            // own ID.
            vppAdminAccount.setPurchasingInfo(lookupAccountPurchasingInfo(id));
        }

        return vppAdminAccount;
    }

    @Override
    protected boolean update(VPPAdminAccount vppAdminAccount)
    {
        boolean output = false;

        // A running placeholder index, so the set calls must follow the column order in the SQL
        // exactly; it is reset to 1 before the purchasing statement.
        int i = 1;
        PreparedStatement ps = null;
        try
        {
            // Fourteen SET columns plus the ID in WHERE make fifteen placeholders, the same number
            // as the set calls below.
            String SQL_STRING = "UPDATE vpp_admin_accounts SET name=?, " + "email=?, " +
                    "service_token=?, " + "licenses_since_modified_token=?, " + "users_since_modified_token=?, " + "client_context=?, " + "itunes_store_region=?, " + "licenses_last_batch_token=?, " + "last_full_license_update_epoch=?, " +
                    "local_client_context=?, " + "populate_catalog_from_vpp_content=?, " + "notify_disassociation=?, " + "auto_register_managed_users=?, " +
                    "token_revoked=? " + "WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setString(i++, vppAdminAccount.getName());
            ps.setString(i++, vppAdminAccount.getEmail());
            // The service token is written in the form PasswordService.encrypt returns, not as
            // plain text.
            ps.setString(i++, PasswordService.encrypt(vppAdminAccount.getServiceToken()));
            ps.setString(i++, vppAdminAccount.getLicensesSinceLastModificationToken());
            ps.setString(i++, vppAdminAccount.getUsersSinceLastModificationToken());
            ps.setString(i++, vppAdminAccount.getClientContext());
            ps.setString(i++, vppAdminAccount.getItunesStoreRegion());
            ps.setString(i++, vppAdminAccount.getLicensesLastBatchToken());
            ps.setLong(i++, vppAdminAccount.getLastFullLicenseUpdateEpoch());
            ps.setString(i++, vppAdminAccount.getLocalClientContext());
            // The four flags are stored as 1 or 0 integers.
            ps.setInt(i++, vppAdminAccount.isPopulateCatalogFromVppContent() ? 1 : 0);
            ps.setInt(i++, vppAdminAccount.isNotifyDisassociation() ? 1 : 0);
            ps.setInt(i++, vppAdminAccount.isAutoRegisterManagedUsersToVPP() ? 1 : 0);
            ps.setInt(i++, vppAdminAccount.isTokenRevoked() ? 1 : 0);
            // conditions need to be numbered too!
            ps.setInt(i++, vppAdminAccount.getID());

            DataSource.execute(ps);

            // The result covers only the account row; the purchasing update and the site steps
            // below never change it.
            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error updating VPP admin account", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Disable auto invitations for this account
        if (!vppAdminAccount.isAutoRegisterManagedUsersToVPP())
        {
            VPPInvitationHelper.disableAutoInviteByAdminAccount(vppAdminAccount);
        }

        i = 1;
        // With no purchasing object the second statement is skipped.
        if (vppAdminAccount.getPurchasingInfo() != null)
        {
            VPPAdminAccountPurchasing vppPurchasingInfo = vppAdminAccount.getPurchasingInfo();

            try
            {
                String SQL_STRING = "UPDATE vpp_account_purchasing_information SET purchasing_contact=?, org_apple_id=?, vpp_admin_account_id=? WHERE vpp_account_purchasing_information_id=?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);

                ps.setString(i++, vppPurchasingInfo.getContact());
                ps.setString(i++, vppPurchasingInfo.getOrgAppleID());
                // Writing the account ID here is what links a purchasing row that create inserted
                // empty.
                ps.setInt(i++, vppAdminAccount.getID());
                // conditions need to be numbered too!
                ps.setInt(i++, vppPurchasingInfo.getID());

                DataSource.execute(ps);
            }
            catch (Exception t)
            {
                jamfLog.error(t, t);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
        // Both the global site setting and the account itself must be site aware.
        if (SiteHelper.isSiteAware() && vppAdminAccount.isSiteAware())
        {
            boolean shouldRefreshSite = false;
            // Scans every invitation and keeps only those with this account's ID.
            for (VPPInvitation invitation : VPPInvitationHelper.getAllInvitations())
            {
                if (invitation.getVppAdminAccountID() == vppAdminAccount.getID())
                {
                    // The results are ORed, so one changed object is enough, and triggerRefresh
                    // runs at most once, after both loops.
                    shouldRefreshSite |= SiteHelper.updateSiteForObject(invitation, false, new Site[]{vppAdminAccount.getSite()});
                }
            }
            for (VppAssignment assignment : VppAssignmentHelper.getAllVppAssignments())
            {
                if (assignment.getVppAdminAccountId() == vppAdminAccount.getID())
                {
                    shouldRefreshSite |= SiteHelper.updateSiteForObject(assignment, false, new Site[]{vppAdminAccount.getSite()});

                }
            }
            if (shouldRefreshSite)
            {
                SiteHelper.triggerRefresh();
            }
        }

        return output;
    }

    @Override
    protected boolean delete(VPPAdminAccount vppAdminAccount)
    {
        // The account row is deleted first, then purchasing rows by account ID; output ends true
        // whenever the second delete succeeds, whatever the first did.
        boolean output = false;

        PreparedStatement ps = null;
        try
        {
            String SQL_STRING = "DELETE FROM vpp_admin_accounts WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppAdminAccount.getID());
            DataSource.execute(ps);
            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from VPP admin accounts", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        try
        {
            String SQL_STRING = "DELETE FROM vpp_account_purchasing_information WHERE vpp_admin_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, vppAdminAccount.getID());

            DataSource.execute(ps);

            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error("Error deleting from VPP admin accounts", t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }

        // Licenses, invitations, assignments, user accounts and emails tied to the account are
        // removed next, whether or not the SQL deletes succeeded.
        VPPProgramLicenseHelper.deleteByAccount(vppAdminAccount);
        VPPInvitationHelper.deleteByAccount(vppAdminAccount);
        VppAssignmentHelper.deleteByAccount(vppAdminAccount);
        VPPUserAccountHelper.deleteByAccount(vppAdminAccount);
        VppEmailHelper vppEmailHelper = new VppEmailHelper();
        vppEmailHelper.deleteFromVppEmails(vppAdminAccount.getID());

        return output;
    }

    public VPPAdminAccountPurchasing lookupAccountPurchasingInfo(int adminAccountID)
    {
        // Null when no row matches or the query fails; if several rows match, the last one read
        // wins.
        VPPAdminAccountPurchasing purchasing = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_account_purchasing_information WHERE vpp_admin_account_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, adminAccountID);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                purchasing = new VPPAdminAccountPurchasing(rs);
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

        return purchasing;
    }

    public static boolean isAdminAccountConfigured()
    {
        // Reads the cache without loading it, so this is false until some refresh has run.
        return (getVPPAdminAccountsConfigured() > 0);
    }

    public static int getVPPAdminAccountsConfigured()
    {
        // A cache that was never loaded counts as zero accounts.
        return (vppAdminAccounts == null) ? 0 : vppAdminAccounts.size();
    }

    @Override
    public void refresh()
    {
        // The new list and map are built in locals and assigned to the static fields only at the
        // end, so neither cached collection is ever seen half filled.
        List<VPPAdminAccount> adminAccountTmp = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // clear the master copies
            adminAccountTmp = new ArrayList();

            // get the accounts
            String STATEMENT_SELECT_ALL = "SELECT * FROM vpp_admin_accounts INNER JOIN vpp_account_purchasing_information USING (vpp_admin_account_id) ";

            // The INNER JOIN leaves out any account that has no linked purchasing row, such as one
            // whose linking update failed.
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                VPPAdminAccount account = new VPPAdminAccount(rs);
                // The account and its purchasing info are both built from the same joined row.
                account.setPurchasingInfo(new VPPAdminAccountPurchasing(rs));
                adminAccountTmp.add(account);
            }

            DataSource.closeResultSet(ps, rs);

        }
        catch (Exception e)
        {
            // If the query fails partway, the rows read so far are still published as the new
            // cache.
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // empty id map
        Map<Integer, VPPAdminAccount> byIDtmp = new HashMap<Integer, VPPAdminAccount>();

        // If two rows shared an ID, the later one would replace the earlier one in the map.
        for (VPPAdminAccount license : adminAccountTmp)
        {
            // add to id map
            byIDtmp.put(license.getID(), license);
        }

        vppAdminAccounts = adminAccountTmp;
        vppAdminAccountsByID = byIDtmp;

        // The base refresh runs only after both static fields have been replaced.
        super.refresh();
    }

    public static List<VPPAdminAccount> getVppAdminAccounts()
    {
        // Each getter checks only its own field, but one refresh fills both.
        if (vppAdminAccounts == null)
        {
            new VPPAdminAccountHelper().refresh();
        }

        return vppAdminAccounts;
    }

    /**
     * Another name for getVppAdminAccounts.
     */
    public static List<VPPAdminAccount> getVPPAccounts()
    {
        return getVppAdminAccounts();
    }

    public static Map<Integer, VPPAdminAccount> getVppAdminAccountsByID()
    {
        if (vppAdminAccountsByID == null)
        {
            new VPPAdminAccountHelper().refresh();
        }

        return vppAdminAccountsByID;
    }

    public static VPPAdminAccount getVppAdminAccount(int id)
    {
        // Null for an ID that is not in the cache.
        return getVppAdminAccountsByID().get(id);
    }

    /**
     * An exact, case-sensitive match against the cached accounts' service tokens; this does not
     * load the cache.
     */
    public static VPPAdminAccount getVppAdminAccountByToken(String token)
    {
        for (VPPAdminAccount account : vppAdminAccounts)
        {
            if (token.equals(account.getServiceToken()))
            {
                return account;
            }
        }

        // When nothing matches it returns a new blank account, not null, and the resource's
        // duplicate checks tell it apart by an ID of -1.
        return new VPPAdminAccount();

    }

    /**
     * The first account whose name matches ignoring case is returned, or null; like the token
     * lookup, it does not load the cache.
     */
    public static VPPAdminAccount getVppAdminAccountByName(String name)
    {
        for (VPPAdminAccount account : vppAdminAccounts)
        {
            if (name.equalsIgnoreCase(account.getName()))
            {
                return account;
            }
        }

        return null;
    }

    public static InputField.SelectOptions getVppAdminAccountsAsSelectOptions(Site site, boolean includeNoAccount)
    {
        InputField.SelectOptions options = new InputField.SelectOptions();

        // The "None" choice uses -1 as its value and comes before the accounts.
        if (includeNoAccount)
        {
            options.addOption(-1, "None");
        }

        for (VPPAdminAccount a : getVppAdminAccountsBySite(site))
        {
            options.addOption(a.getID(), a.getName());
        }

        return options;
    }

    public static List<VPPAdminAccount> getVppAdminAccountsBySite(Site site)
    {
        List<VPPAdminAccount> accounts = new ArrayList<VPPAdminAccount>();

        for (VPPAdminAccount a : getVppAdminAccounts())
        {
            // A null site or NO_SITE returns every account; any other site keeps only accounts
            // whose site equals it.
            if (site == null || site.equals(Site.NO_SITE)
                    || site.equals(a.getSite()))
            {
                accounts.add(a);
            }
        }

        return accounts;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // overriding default metric to have zero type
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM vpp_admin_accounts");
    }

    /**
     * Removes any of the accounts whose tokens have been revoked
     *
     * @param adminAccountsToCheck
     */
    public static Collection<VPPAdminAccount> removeRovokedTokens(Collection<VPPAdminAccount> adminAccountsToCheck)
    {
        // Builds a new collection in the input's order and leaves the input unchanged.
        Collection<VPPAdminAccount> results = new ArrayList<VPPAdminAccount>();

        for (VPPAdminAccount vaa : adminAccountsToCheck)
        {

            if (vaa.isTokenRevoked() == false)
            {
                results.add(vaa);
            }
        }

        return results;
    }

    /**
     * Verifies if an VPP account to auto register and ASM has to be in alignment, so
     * have to belong to the same site
     *
     * @param siteToCompare
     */
    public static boolean isAbleToAutoRegisterUsers(Site siteToCompare)
    {
        // Only the first ASM instance's site is compared.
        List<AppleSchoolManagerInstance> appleSchoolManagerInstances = AppleSchoolManagerInstanceHelper.getInstance().getASMInstances();

        // With no ASM instances the answer is false; with instances and site awareness off it is
        // true.
        if (!appleSchoolManagerInstances.isEmpty())
        {
            if (SiteHelper.isSiteAware())
            {
                Site asmSite = appleSchoolManagerInstances.get(0).getSite();

                // For example, an ASM site of NO_SITE passes any site, while a real ASM site
                // passes only that same site.
                return (asmSite.equals(Site.NO_SITE) || asmSite.equals(siteToCompare));
            }

            return true;
        }

        return false;
    }

    /**
     * Determines if any account is flagged to have auto registration
     *
     * @return True if any VPP account is flagged to auto register users
     */
    public static boolean anyAccountIsConfiguredToAutoRegisterUsers()
    {
        // This getter loads the cache if needed and stops at the first flagged account.
        for (VPPAdminAccount vppAdminAccount : getVPPAccounts())
        {
            if (vppAdminAccount.isAutoRegisterManagedUsersToVPP())
                return true;
        }

        return false;
    }
}
