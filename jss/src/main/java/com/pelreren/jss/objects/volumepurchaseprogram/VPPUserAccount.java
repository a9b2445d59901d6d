/*
 * Holds one user account linked to an admin account, loaded from a ResultSet row or built empty
 * with -1, NotSetup and empty-string defaults. Each CRUD call creates a new VPPUserAccountHelper
 * and hands it this object, or only its id in the case of read. The nested status enum maps stored
 * int codes and service status strings to constants through two lookup maps built once.
 * updateWithNewDetailsFromApple overwrites the account fields from a service User bean.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.vppservice.beans.User;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VPPUserAccount extends CRUDObject {

    private int id = -1;
    private int adminAccountID = -1;
    private VPPAccountStatus status = VPPAccountStatus.NotSetup;
    private String itunesAccountHash = "";
    private String itunesInviteURL = "";
    private String email = "";
    private String accountGuid = "";
    private long appleUserID = -1;
    private int userObjectId = -1;

    public VPPUserAccount() {
        init();
    }

    /**
     * init runs first so the privilege fields and display names are set before the columns are
     * read.
     */
    public VPPUserAccount(ResultSet rs) throws SQLException {
        init();
        this.id = rs.getInt("vpp_user_account_id");
        this.adminAccountID = rs.getInt("vpp_admin_account_id");
        // A stored code outside the five defined ones, such as 7, leaves status null, because
        // fromValue has no fallback.
        this.status = VPPAccountStatus.fromValue(rs.getInt("status"));
        this.itunesAccountHash = rs.getString("itunes_store_account_hash");
        this.itunesInviteURL = rs.getString("itunes_store_invite_url");
        this.email = rs.getString("email");
        this.accountGuid = rs.getString("account_guid");
        this.appleUserID = rs.getLong("apple_generated_id");
        this.userObjectId = rs.getInt("user_object_id");
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "VPP User Account";
        humanReadableNamePlural = "VPP User Accounts";
    }

    public int getID() {
        return this.id;
    }

    /**
     * The name is the email. setName below ignores its argument, so the name changes only through
     * setEmail.
     */
    public String getName() {
        return this.getEmail();
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        //do nothing
    }

    public boolean create(Account user) {
        return new VPPUserAccountHelper().create(this, user);
    }

    /**
     * Returns the helper's result for this id and leaves this instance unchanged.
     */
    public VPPUserAccount read(Account user) {
        return new VPPUserAccountHelper().read(this.id, user);
    }

    public boolean update(Account user) {
        return new VPPUserAccountHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return new VPPUserAccountHelper().delete(this, user);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_VPP_USER_ACCOUNT;
    }

    public int getAdminAccountID() {
        return adminAccountID;
    }

    public void setAdminAccountID(int admintAccountID) {
        this.adminAccountID = admintAccountID;
    }

    public VPPAccountStatus getStatus() {
        return status;
    }

    public void setStatus(VPPAccountStatus status) {
        this.status = status;
    }

    public String getItunesAccountHash() {
        return itunesAccountHash;
    }

    public void setItunesAccountHash(String itunesAccountHash) {
        this.itunesAccountHash = itunesAccountHash;
    }

    public String getItunesInviteURL() {
        return itunesInviteURL;
    }

    public void setItunesInviteURL(String itunesInviteURL) {
        this.itunesInviteURL = itunesInviteURL;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public long getAppleUserID() {
        return appleUserID;
    }

    public void setAppleUserID(long appleUserID) {
        this.appleUserID = appleUserID;
    }

    public int getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(final int userObjectId) {
        this.userObjectId = userObjectId;
    }

    /**
     * The description holds only the ID and the status.
     */
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", this.id);
        description.addAttribute("Status", this.status.toString(), false);
        return description.toString();
    }

    /**
     * Each constant pairs a stored int code with a status string. NotSetup uses -1.
     */
    public static enum VPPAccountStatus {
        Registered(0, "Registered"),
        Associated(1, "Associated"),
        Retired(2, "Retired"),
        Deleted(3, "Deleted"),
        NotSetup(-1, "");


        /**
         * Built at class initialisation, after every constant exists, so EnumSet.allOf sees all
         * five.
         */
        private static final Map<Integer, VPPAccountStatus> lookupValueMap = getValueLookupMap();
        private static final Map<String, VPPAccountStatus> lookupStringMap = getStringLookupMap();
        private Integer value;
        private String string;

        private static Map<Integer, VPPAccountStatus> getValueLookupMap() {
            Map<Integer, VPPAccountStatus> tempLookup = new HashMap<Integer, VPPAccountStatus>();
            for (VPPAccountStatus enumVal : EnumSet.allOf(VPPAccountStatus.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }

            return tempLookup;
        }


        private static Map<String, VPPAccountStatus> getStringLookupMap() {
            Map<String, VPPAccountStatus> tempLookup = new HashMap<String, VPPAccountStatus>();
            for (VPPAccountStatus enumVal : EnumSet.allOf(VPPAccountStatus.class)) {
                tempLookup.put(enumVal.getString(), enumVal);
            }

            return tempLookup;
        }

        VPPAccountStatus(Integer c, String s1) {
            value = c;
            string = s1;

        }

        /**
         * Returns the key set view backed by the lookup map.
         */
        public static Set<Integer> getValues() {
            return lookupValueMap.keySet();
        }

        public static Collection<VPPAccountStatus> getTypes() {
            return lookupValueMap.values();
        }

        public Integer getValue() {
            return value;
        }

        public String getString() {
            return string;
        }

        /**
         * An unknown code gives null, for example 5. The code -1 gives NotSetup.
         */
        public static VPPAccountStatus fromValue(Integer value) {
            return lookupValueMap.get(value);
        }

        /**
         * Unlike fromValue, an unknown or null string falls back to NotSetup. Matching is
         * case-sensitive, so "registered" also gives NotSetup.
         */
        public static VPPAccountStatus fromString(String status) {
            final VPPAccountStatus v = lookupStringMap.get(status);
            return v != null ? v : NotSetup;
        }
    }

    /**
     * Copies the fields that the User bean reports onto this account. Absent strings become ""
     * through defaultString, and the status string is mapped with fromString.
     */
    public void updateWithNewDetailsFromApple(final User u) {
        // The service leaves out fields a user lacks; the columns take no null.
        setItunesAccountHash(StringUtils.defaultString(u.getItsIdHash()));
        setEmail(StringUtils.defaultString(u.getEmail()));
        setStatus(VPPAccountStatus.fromString(u.getStatus()));

        // A retired account loses its user object link, which is reset to -1. The id and admin
        // link are left as they were.
        if (getStatus() == VPPAccountStatus.Retired) {
            setUserObjectId(-1);
        }

        setItunesInviteURL(StringUtils.defaultString(u.getInviteUrl()));
        setAccountGuid(StringUtils.defaultString(u.getClientUserIdStr()));
        // The user id is copied as given, with no default applied.
        setAppleUserID(u.getUserId());
    }
}
