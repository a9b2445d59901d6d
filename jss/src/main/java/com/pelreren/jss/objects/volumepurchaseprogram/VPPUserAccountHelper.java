/*
 * Stores VPP user account rows in the vpp_user_accounts table and serves them both from a static
 * in-memory cache and through direct queries. refresh reads every row and then publishes a list,
 * an ID map and a map keyed by user object ID plus admin account ID. These static fields are
 * shared by every instance, and the static getters run refresh lazily while their field is still
 * null. create inserts an empty row to get the generated key and then fills its columns through
 * update. The other lookups skip the cache and return null or an empty list when nothing matches
 * or a query fails.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.users.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each static wrapper builds a new helper per call so it can reach the protected create and update
 * methods.
 */
public class VPPUserAccountHelper extends CRUDHelper<VPPUserAccount> {

    private static Logger jamfLog = Logger.getLogger(VPPUserAccountHelper.class);
    /**
     * Holds the rows from the last refresh. It stays null until the first refresh, and the static
     * getters treat null as the signal to load.
     */
    private static List<VPPUserAccount> userAccounts = null;
    /**
     * Holds the same rows keyed by vpp_user_account_id.
     */
    private static Map<Integer, VPPUserAccount> userAccountByID = null;
    /**
     * Holds the same rows keyed by the user object ID and admin account ID pair. When several rows
     * share a pair, the last one read replaces the earlier ones.
     */
    private static Map<UserAccountKey, VPPUserAccount> userAccountsByUserAndAdminAccount = null;

    public VPPUserAccountHelper() {
        super(new VPPUserAccount());
    }

    @Override
    protected boolean create(VPPUserAccount vppUserAccount) {
        PreparedStatement ps = null;
        try {
            // The row is inserted with default column values only, so after this step the
            // generated key is the only thing known about it.
            String STATEMENT_INSERT = "INSERT INTO vpp_user_accounts () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The ID must be set before update runs, because update finds its row by
            // vpp_user_account_id.
            vppUserAccount.setID(DataSource.executeInsertAndReturnAutoID(ps));
            // update signals failure through its return value, and that value is not checked here.
            // The result of create therefore reflects only the insert and key steps.
            update(vppUserAccount);
        } catch (Exception e) {
            jamfLog.error(e, e);
            // Returns false when the insert fails.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * The account passed in gets its new ID set on it as a side effect.
     */
    public static boolean createNewUser(VPPUserAccount vppUserAccount) {
        return new VPPUserAccountHelper().create(vppUserAccount);
    }

    @Override
    protected VPPUserAccount read(int ID)
    {
        VPPUserAccount userAccount = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try 
        {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_user_accounts WHERE vpp_user_account_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, ID);
            rs = DataSource.executeQuery(ps);
            // If several rows match, the last one read is kept. If none match, null is returned.
            // The static caches are not consulted or changed.
            while (rs.next()) {
                userAccount = new VPPUserAccount(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return userAccount;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return userAccount;
    }

    @Override
    protected boolean update(VPPUserAccount vppUserAccount) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "UPDATE vpp_user_accounts SET vpp_admin_account_id=?, status=?, itunes_store_account_hash=?, email=?, account_guid=?, "
                + "apple_generated_id=?, user_object_id=? , itunes_store_invite_url=? WHERE vpp_user_account_id=?";


            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppUserAccount.getAdminAccountID());
            // A null status throws here, the catch logs it, and update returns false.
            ps.setInt(2, vppUserAccount.getStatus().getValue());
            // Null hash and email values are stored as empty strings, while the GUID and invite
            // URL are bound exactly as given.
            ps.setString(3, vppUserAccount.getItunesAccountHash() == null ? "" : vppUserAccount.getItunesAccountHash());
            ps.setString(4, vppUserAccount.getEmail() == null ? "" : vppUserAccount.getEmail());
            ps.setString(5, vppUserAccount.getAccountGuid());
            ps.setLong(6, vppUserAccount.getAppleUserID());
            ps.setInt(7, vppUserAccount.getUserObjectId());
            ps.setString(8, vppUserAccount.getItunesInviteURL());
            // The row ID is bound last to fill the WHERE placeholder.
            ps.setInt(9, vppUserAccount.getID());

            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error updating VPP user account", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    public static boolean updateUser(VPPUserAccount vppUserAccount) {
        return new VPPUserAccountHelper().update(vppUserAccount);
    }

    /**
     * Runs the superclass epoch update first and then rebuilds the static caches from the table.
     */
    public void triggerRefresh() {
        updateClustersLastUpdateEpoch();
        refresh();    //rebuild all the accounts from the database
    }

    /**
     * Removes only the row. The static caches keep the account until the next refresh.
     */
    @Override
    protected boolean delete(VPPUserAccount vppUserAccount) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM vpp_user_accounts WHERE vpp_user_account_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, vppUserAccount.getID());

            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error("Error deleting from VPP user accounts", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;
    }

    /**
     * Removes every user account row under the admin account in a single statement. Like delete,
     * it leaves the caches untouched.
     */
    public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount) {
        boolean output = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING = "DELETE FROM vpp_user_accounts WHERE vpp_admin_account_id=?";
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

    /**
     * Builds everything in local variables and assigns the three static fields only at the end, so
     * readers never see a half-filled collection.
     */
    @Override
    public void refresh() {
        List<VPPUserAccount> userAccountsTmp = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            userAccountsTmp = new ArrayList<>();
            String STATEMENT_SELECT_ALL = "SELECT * FROM vpp_user_accounts ";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                userAccountsTmp.add(new VPPUserAccount(rs));
            }

            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // A failure during the read still reaches this point, so whatever rows were read before it
        // are published as the whole cache.
        Map<Integer, VPPUserAccount> userAccountByIDTmp = new HashMap<Integer, VPPUserAccount>();
        Map<UserAccountKey, VPPUserAccount> userAccountsByUserAndAdminAccountTmp
            = new HashMap<UserAccountKey, VPPUserAccount>();
        for (VPPUserAccount vua : userAccountsTmp) {
            userAccountByIDTmp.put(vua.getID(), vua);
            userAccountsByUserAndAdminAccountTmp.put(new UserAccountKey(vua.getUserObjectId(), vua.getAdminAccountID()), vua);
        }

        userAccounts = userAccountsTmp;
        userAccountByID = userAccountByIDTmp;
        userAccountsByUserAndAdminAccount = userAccountsByUserAndAdminAccountTmp;
        super.refresh();
    }

    /**
     * The first caller triggers a full refresh. After that, the cached list object itself is
     * returned, so every caller shares that same instance.
     */
    public static List<VPPUserAccount> getUserAccounts() {
        if (userAccounts == null) {
            new VPPUserAccountHelper().refresh();
        }
        return userAccounts;
    }

    public static Map<Integer, VPPUserAccount> getUserAccountByID() {
        if (userAccountByID == null) {
            new VPPUserAccountHelper().refresh();
        }
        return userAccountByID;
    }

    /**
     * Reads from the cache, so an account created since the last refresh returns null.
     */
    public static VPPUserAccount getVPPUserAccountByID(int accountID) {
        return getUserAccountByID().get(accountID);
    }

    /**
     * Skips the cache. When several rows match, only the first one the database returns is used.
     * Null is returned when nothing matches or the query fails.
     */
    public static VPPUserAccount getVPPUserAccountByVPPUserId(long vppUserId) {
        VPPUserAccount account = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM vpp_user_accounts WHERE apple_generated_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setLong(1, vppUserId);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                account = new VPPUserAccount(rs);
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return account;
    }


    /**
     * Map key combining the user object ID and admin account ID. Both fields are set only in the
     * constructor, so the hash is computed once there.
     */
    private static class UserAccountKey {

        private int userObjectId = -1;
        private int vppAdminAccountID = -1;

        private int hash = -1;

        public UserAccountKey(int userObjectId, int vppAdminAccountID) {
            this.userObjectId = userObjectId;
            this.vppAdminAccountID = vppAdminAccountID;
            // Uses the XOR of the two IDs. For example, keys (3, 5) and (5, 3) both hash to 6, and
            // equals still tells them apart by comparing each field.
            hash = this.userObjectId ^ this.vppAdminAccountID;
        }

        @Override
        public int hashCode() {
            //we have already computed the hashCode so just return it
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact class rather than instanceof, so only UserAccountKey instances
            // can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            UserAccountKey other = (UserAccountKey) obj;
            if (userObjectId != other.userObjectId) {
                return false;
            }
            if (vppAdminAccountID != other.vppAdminAccountID) {
                return false;
            }
            return true;
        }
    }


    /**
     * Checks only this map for null before refreshing. A miss returns null without querying the
     * database.
     */
    public static VPPUserAccount getVPPUserAccountForUserIdAndVPPAdminAccountID(int userObjectId, int vppAdminAccountID) {
        if (userAccountsByUserAndAdminAccount == null) {
            new VPPUserAccountHelper().refresh();
        }
        return userAccountsByUserAndAdminAccount.get(new UserAccountKey(userObjectId, vppAdminAccountID));
    }

    //just like getVPPUserAccountForUserIdAndVPPAdminAccountID but always from the db
    public static VPPUserAccount getVPPUserAccountForUserIdAndVPPAdminAccountIDLive(int userObjectId,
            int vppAdminAccountID) {
        // When several rows share the pair, this keeps the first row returned. The cache map
        // instead keeps the last row read.
        VPPUserAccount account = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM vpp_user_accounts WHERE user_object_id = ? AND vpp_admin_account_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, userObjectId);
            ps.setInt(2, vppAdminAccountID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                account = new VPPUserAccount(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return account;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> output;
        // Counts rows per admin account and labels each group with 'AdminAcct:' plus the admin ID.
        // For example, 12 rows under admin account 4 produce a count of 12 with the label
        // AdminAcct:4.
        String sql = "SELECT COUNT(*) AS cnt,CONCAT('AdminAcct:',vpp_admin_account_id) AS metricType FROM vpp_user_accounts GROUP BY vpp_admin_account_id";
        output = buildFrequencyDistributionList(sql);
        return output;
    }

    
    /**
     * Looks up the user under every admin account from VPPAdminAccountHelper using the cache. The
     * result holds at most one entry per admin account, in that helper's order, and is empty when
     * the user has no accounts.
     */
    public static List<VPPUserAccount> getVppUserAccountsForUser(User user){
        List<VPPUserAccount> vppUsers = new ArrayList<VPPUserAccount>();
        List<VPPAdminAccount> vppAccounts = VPPAdminAccountHelper.getVPPAccounts();
        for(VPPAdminAccount account : vppAccounts){
            VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(),account.getID());
            if(vppUser != null)
                vppUsers.add(vppUser);
        }
        
        return vppUsers;
    }

    public static VPPUserAccount getVPPUserAccountByClientUserIdStr(String clientUserIdStr) {
        VPPUserAccount vua = null;
        
        // Matches on account_guid, the column update fills from getAccountGuid. Returns the first
        // matching row, or null when there is none.
        String sql = "SELECT * FROM vpp_user_accounts WHERE account_guid=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, clientUserIdStr);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                vua = new VPPUserAccount(rs);
            }
        } catch (Exception e) {
            jamfLog.error("", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return vua;
    }

    public static List<VPPUserAccount> getVPPUserAccountForItsIdHashAndVPPAdminAccountId(String itsIdHash, VPPAdminAccount adminAccount) {
        List<VPPUserAccount> results = new ArrayList<VPPUserAccount>();

        // Returns only rows whose status holds the Associated value.
        String sql = "SELECT * FROM vpp_user_accounts WHERE itunes_store_account_hash=? AND vpp_admin_account_id=? AND status=?";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, itsIdHash);
            // A null adminAccount throws here inside the try, is logged, and produces an empty
            // list.
            ps.setInt(2, adminAccount.getID());
            ps.setInt(3, VPPUserAccount.VPPAccountStatus.Associated.getValue());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                results.add(new VPPUserAccount(rs));
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up VPP User Accounts by itsIdHash", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }
}
