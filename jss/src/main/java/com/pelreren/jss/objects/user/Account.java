/*
 * Holds one console account: identity and contact fields, stored password data, login state,
 * display and search preferences, cached search results, and the privileges that decide what the
 * account may do. Privileges sit in two layers. privilegesBySiteID and privilegeStringsBySiteID
 * hold everything granted per site and are filled by addPrivilegesFromGroups or
 * addPrivilegesForSite. privileges and privilegesByName hold the active set, which
 * setCurrentSiteID copies in from the per-site layer and which isPrivileged reads.
 * setPrivilegeLevel can instead rebuild the active set from a fixed template. The set_ methods
 * apply field/value pairs parsed from a user XML element, each returning "" on success or a short
 * message that stops further processing.
 */
package com.pelreren.jss.objects.user;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.core.objects.IAccount;
import com.pelreren.jss.database.schema.changeactions._9_0.UpdateUserAndGroupPrivilegeHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch.AdvancedSearchType;
import com.pelreren.jss.objects.advancedsearch.SearchResult;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.AccountPreferences.SearchType;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserContentHTMLResponse.QueryType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.DateUtils.DateFormats;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.TimeZoneUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementing Cloneable lets getCopy call clone(); create, read, update and delete all hand the
 * work to a new AccountHelper.
 */
public class Account extends CRUDObject implements Cloneable, IAccount {

    private static Logger jamfLog = Logger.getLogger(Account.class);
    /**
     * Aliases for enum constants, so code here and callers can compare with == against
     * Account.FULL_ACCESS, Account.CUSTOM and so on.
     */
    public static final AccessLevelType FULL_ACCESS = AccessLevelType.FullAccess;
    public static final AccessLevelType SITE_ACCESS = AccessLevelType.SiteAccess;
    public static final AccessLevelType GROUP_BASED_ACCESS = AccessLevelType.GroupBasedAccess;
    public static final PrivilegeLevelType ADMINISTRATOR = PrivilegeLevelType.Administrator;
    public static final PrivilegeLevelType AUDITOR = PrivilegeLevelType.Auditor;
    public static final PrivilegeLevelType ENROLLMENT = PrivilegeLevelType.Enrollment;
    public static final PrivilegeLevelType CUSTOM = PrivilegeLevelType.Custom;

    /**
     * Account state stored as an integer code: 1 is Enabled and 2 is Disabled, read from the
     * account_status column in the ResultSet constructor.
     */
    public static enum AccountStatus {
        Enabled(1), Disabled(2);

        private AccountStatus(int statusCode) {
            code = statusCode;
        }

        /**
         * Maps a stored code back to a status; any code other than 1 or 2, for example 0 or 7,
         * yields Disabled rather than throwing.
         */
        public static AccountStatus fromValue(int c) {
            AccountStatus converted;
            switch (c) {
                case 1:
                    converted = AccountStatus.Enabled;
                    break;
                case 2:
                    converted = AccountStatus.Disabled;
                    break;

                default:
                    converted = Disabled;
                    break;
            }
            return converted;
        }

        private int code;

        public int getCode() {
            return code;
        }

    }

    /**
     * How far an account reaches: code 1 is full access, 2 is one site, 3 is group based; codes
     * come from access_level_type and from the access_level text handled in set_user.
     */
    public static enum AccessLevelType {
        FullAccess(1), SiteAccess(2), GroupBasedAccess(3);

        private AccessLevelType(int c) {
            code = c;
        }
        private int code;

        public int getCode() {
            return code;
        }

        /**
         * Any code outside 1 to 3, for example 0, falls back to FullAccess.
         */
        public static AccessLevelType fromValue(int c) {
            AccessLevelType converted;
            switch (c) {
                case 1:
                    converted = FullAccess;
                    break;
                case 2:
                    converted = SiteAccess;
                    break;
                case 3:
                    converted = GroupBasedAccess;
                    break;

                default:
                    converted = FullAccess;
                    break;
            }
            return converted;
        }
    }

    /**
     * Privilege template chosen for an account; applyPrivilegesForPrivilegeLevel builds the active
     * privilege set from it for every value except Custom.
     */
    public static enum PrivilegeLevelType {
        Administrator(1), Auditor(2), Enrollment(3), Custom(4);

        private PrivilegeLevelType(int c) {
            code = c;
        }
        private int code;

        public int getCode() {
            return code;
        }

        /**
         * Any code outside 1 to 4 falls back to Administrator, so setPrivilegeLevel(0) applies the
         * administrator template.
         */
        public static PrivilegeLevelType fromValue(int c) {
            PrivilegeLevelType converted;
            switch (c) {
                case 1:
                    converted = Administrator;
                    break;
                case 2:
                    converted = Auditor;
                    break;
                case 3:
                    converted = Enrollment;
                    break;
                case 4:
                    converted = Custom;
                    break;

                default:
                    converted = Administrator;
                    break;
            }
            return converted;
        }
    }
    /**
     * Database id of the account; -1 until set, and read() looks the account up by this value.
     */
    private int userID = -1;
    private String username = "";
    private String realname = "";
    private String phone = "";
    private String email = "";
    private String position = "";
    private int buildingID = -1;
    private int departmentID = -1;
    private String room = "";
    /**
     * Kept as a string with default "-1"; toLocationInformation does not use it and sends the
     * numeric userID instead.
     */
    private String uid = "-1";
    private String uuid = "";
    private int locationID = -1;
    /**
     * A value above 0 marks a directory account (see isDirectoryUser); set_ldap_server writes -1
     * to mean no server.
     */
    private int ldapServerID = -1;
    private String dn = "";
    /**
     * password and salt are copied from the database row as stored; newPassword holds a separately
     * supplied value; clearPassword blanks all three together.
     */
    private String password = "";
    private String salt = "";
    private String newPassword = "";
    private boolean changePasswordAtNextLogin;
    /**
     * Null until the ResultSet constructor or setLastPasswordChange fills it; isPasswordExpired
     * dereferences it whenever the policy sets a positive maximum age, so it must be set by then.
     */
    private GregorianCalendar lastPasswordChange;
    /**
     * Copied from failed_login_attempts; this class only stores it and never increments it.
     */
    private int failedLoginAttempts = 0;
    private AccountStatus accountStatus = AccountStatus.Enabled;
    private String sessionToken = "";
    private String metadata = "";
    /**
     * Active privilege set for the current site. The list keeps insertion order and duplicates;
     * the map keys the same objects by privilege name for the constant-time lookups in
     * isPrivileged. addPrivilege, removePrivilege and clearPrivileges keep the two in step.
     */
    private final List<Privilege> privileges = new ArrayList<Privilege>();
    private final Map<String, Privilege> privilegesByName = new HashMap<String, Privilege>();
    /**
     * Per-site grants keyed by site id, with -1 holding the unrestricted set of full-access
     * groups. Not final, because addPrivilegesFromGroups replaces it with a new map; any reference
     * taken earlier through getPrivilegesBySiteID then goes stale.
     */
    private Map<Integer, List<Privilege>> privilegesBySiteID = new HashMap<Integer, List<Privilege>>();
    /**
     * Same per-site grants reduced to privilege names; the isPrivilegedInSite and IgnoreSites
     * checks and getSitesWithPrivileges read this map. It is cleared in place rather than
     * replaced.
     */
    private final Map<Integer, List<String>> privilegeStringsBySiteID = new HashMap<Integer, List<String>>();
    /**
     * Ids of groups the account belongs to; set_groups clears it and set_group adds each id at
     * most once.
     */
    private final List<Integer> groupMembershipIDs = new ArrayList<Integer>();
    /**
     * Site the active privileges were taken from; -1 means no particular site, and
     * setCurrentSiteID turns 0 into -1.
     */
    private int currentSiteID = -1;
    private AccessLevelType accessLevel = FULL_ACCESS;
    private PrivilegeLevelType privilegeLevel = CUSTOM;
    private List<ReconField> defaultComputerHeadings = new ArrayList<ReconField>();
    private List<ReconField> defaultMobileDeviceHeadings = new ArrayList<ReconField>();
    /**
     * Rows per results page; setResultsPerPage ignores 0, so the value stays 100 until a non-zero
     * value arrives.
     */
    private int resultsPerPage = 100;
    private String searchTypeComputers = "Computers";
    private String searchTypeMobileDevices = "Mobile Devices";
    private String searchTypeUserContent = "User Content";
    /**
     * Search results cached for this account and keyed by each result's UUID; adding a result with
     * an existing UUID replaces the older one, and nothing here ever removes entries.
     */
    private final Map<String, ComputerSearchResult> computerSearchResults = new HashMap<String, ComputerSearchResult>();
    private final Map<String, MobileDeviceSearchResult> mobileDeviceSearchResults = new HashMap<String, MobileDeviceSearchResult>();
    private final Map<String, SearchResult<User>> userSearchResults = new HashMap<String, SearchResult<User>>();
    /**
     * One inner map per AdvancedSearchType, created in the constructor, so addSearchResult and
     * getSearchResult never meet a missing inner map.
     */
    private final Map<AdvancedSearchType, Map<String, SearchResult<? extends CRUDObject>>> searchResults;
    /**
     * Both stay null until setLocale, setLanguageLocale or setDateFormat fills them; setLocale
     * only fills them while they are still unset.
     */
    private Locale languageLocale = null;
    private DateFormats dateFormat = null;
    private TimeZoneUtils.TimezoneRegions timezoneRegion = TimeZoneUtils.TimezoneRegions.America;
    private String localTimezoneID = null;
    private SearchType computerSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerApplicationsSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerFontsSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerPluginsSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerAccountsSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerApplicationUsageSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerPackageReceiptsSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerSoftwareUpdateSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerPrintersSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType computerServicesSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType peripheralSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType mobileDeviceSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType mobileDeviceAppSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType userSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType userContentSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType userContentMobileAppSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType userContentOSXAppSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    private SearchType userContentEbookSearchMethod = SearchType.SEARCH_TYPE_MATCHES;
    /**
     * Flags stored for the login flow; this class only holds them and both start false.
     */
    private boolean authorizedToEnroll = false;
    private boolean loginChecksCompleted = false;

    /**
     * Names the privileges that guard creating, reading, updating and deleting accounts, plus
     * display names; isPrivilegedCreate and similar checks read these through the CRUDObject
     * getters. The constructor calls it first.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Accounts";
        privilegeRead = "Read Accounts";
        privilegeUpdate = "Update Accounts";
        privilegeDelete = "Delete Accounts";

        humanReadableName = "Account";
        humanReadableNamePlural = "Accounts and Groups";
    }

    /**
     * searchResults is final, so it can only be assigned here; every enum type gets an empty map
     * before any result is cached. The timezone region and id start from the server's default
     * timezone.
     */
    public Account() {
        init();
        this.searchResults = new HashMap<AdvancedSearchType, Map<String, SearchResult<? extends CRUDObject>>>();
        for (AdvancedSearchType type : AdvancedSearchType.values()) {
            searchResults.put(type, new HashMap<String, SearchResult<? extends CRUDObject>>());
        }
        setTimezoneRegion(TimeZoneUtils.TimezoneRegions.fromTimezone(TimeZoneUtils.getDefaultTimezone()));
        setLocalTimezoneID(TimeZoneUtils.getDefaultTimezone().getID());
    }

    /**
     * Calls this() first so the maps and defaults exist before columns are copied. Order matters:
     * the site id and access level are set before setPrivilegeLevel, because that call runs
     * applyPrivilegesForPrivilegeLevel, which reads accessLevel and currentSiteID to choose and
     * build the template.
     */
    public Account(ResultSet rs) throws SQLException {
        this();
        userID = rs.getInt("user_id");
        username = rs.getString("username");
        realname = rs.getString("realname");
        email = rs.getString("email");
        phone = rs.getString("phone");
        ldapServerID = rs.getInt("ldap_server_id");
        dn = rs.getString("distinguished_name");
        password = rs.getString("password");
        salt = rs.getString("salt");
        currentSiteID = rs.getInt("site_id");
        setAccessLevel(rs.getInt("access_level_type"));
        setPrivilegeLevel(rs.getInt("privilege_level_type"));
        // The column holds an epoch value that DateUtils turns into a calendar.
        lastPasswordChange = DateUtils.getGCFromEpoch(rs.getLong("last_password_change"));
        // Stored as an int flag: only 1 means true, any other value means false.
        changePasswordAtNextLogin = (rs.getInt("change_password_on_next_login") == 1);
        failedLoginAttempts = rs.getInt("failed_login_attempts");
        accountStatus = AccountStatus.fromValue(rs.getInt("account_status"));
    }

    @Override
    public boolean create(Account loggedInUser) {
        return new AccountHelper().create(this, loggedInUser);
    }

    @Override
    public CRUDObject read(Account loggedInUser) {
        // Returns whatever AccountHelper loads for userID; this instance is not passed to it, so
        // its fields are not refreshed by the call.
        return new AccountHelper().read(userID, loggedInUser);
    }

    @Override
    public boolean update(Account loggedInUser) {
        return new AccountHelper().update(this, loggedInUser);
    }

    @Override
    public boolean delete(Account loggedInUser) {
        return new AccountHelper().delete(this, loggedInUser);
    }

    @Override
    public int getID() {
        return userID;
    }

    /**
     * Returns the object-type constant for accounts, not the row id; use getID for the row id.
     */
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_ACCOUNT;
    }

    @Override
    public void setID(int userID) {
        this.userID = userID;
    }

    /**
     * The account's name is its username; setName writes the same field.
     */
    @Override
    public String getName() {
        return username;
    }

    @Override
    public void setName(String username) {
        this.username = username;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * False for both null and the empty string.
     */
    public boolean isEmailSet() {
        return !StringUtils.isEmpty(email);
    }

    public int getLdapServerID() {
        return ldapServerID;
    }

    public void setLdapServerID(int ldapServerID) {
        this.ldapServerID = ldapServerID;
    }

    public String getDN() {
        return dn;
    }

    public void setDN(String dn) {
        this.dn = dn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * Only ids above 0 count; both 0 and the default -1 mean a local account.
     */
    public boolean isDirectoryUser() {
        return ldapServerID > 0;
    }

    /**
     * Clears only the active set; the per-site maps are left alone, so setCurrentSiteID can
     * rebuild the active set from them.
     */
    public void clearPrivileges() {
        privileges.clear();
        privilegesByName.clear();
    }

    /**
     * Returns the live list; changes made through it bypass privilegesByName, so use addPrivilege
     * and removePrivilege to keep the two in step.
     */
    public List<Privilege> getPrivileges() {
        return privileges;
    }

    /**
     * A privilege name added twice appears twice in the list but only once in the map, where the
     * later object replaces the earlier one.
     */
    public void addPrivilege(Privilege privilege) {
        privileges.add(privilege);
        privilegesByName.put(privilege.getPrivilege(), privilege);
    }

    /**
     * The list drops the first element equal to the argument, while the map drops the name
     * outright; if the list held a duplicate, the remaining copy is no longer found through
     * isPrivileged.
     */
    public void removePrivilege(Privilege privilege) {
        privileges.remove(privilege);
        privilegesByName.remove(privilege.getPrivilege());
    }

    public boolean isPrivilegedInSite(Collection<? extends Privilege> privilegeList, Site site) {
        return this.isPrivilegedInSite(privilegeList, site.getID());
    }

    /**
     * Every privilege must be granted in the given site; an empty collection returns true.
     */
    public boolean isPrivilegedInSite(Collection<? extends Privilege> privilegeList, int siteId) {
        for (Privilege privilege : privilegeList) {
            if (!this.isPrivilegedInSite(privilege.getPrivilege(), siteId)) {
                return false;
            }
        }
        return true;
    }

    public boolean isPrivilegedInSite(String privilege, Site site) {
        return this.isPrivilegedInSite(privilege, site.getID());
    }

    /**
     * Checks only the per-site names, not the active set. A site with no entry yields false, and
     * unlike isPrivileged the empty name gets no special pass.
     */
    public boolean isPrivilegedInSite(String privilege, int siteId) {
        List<String> privilegeStrings = privilegeStringsBySiteID.get(siteId);
        if (privilegeStrings != null) {
            return privilegeStrings.contains(privilege);
        }
        return false;
    }

    /**
     * Every privilege must be granted in some site, and each one may come from a different site;
     * an empty collection returns true.
     */
    public boolean isPrivilegedIgnoreSites(Collection<? extends Privilege> privilegeList) {
        for (Privilege privilege : privilegeList) {
            if (!this.isPrivilegedIgnoreSites(privilege.getPrivilege())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The empty name always passes. Otherwise the name counts if any site entry, including -1,
     * holds it.
     */
    public boolean isPrivilegedIgnoreSites(String privilege) {
        if (privilege.equals("")) {
            return true;
        }
        for (List<String> privileges : privilegeStringsBySiteID.values()) {
            if (privileges.contains(privilege)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the active set only, so the result depends on the current site; the empty name always
     * counts as granted.
     */
    public boolean isPrivileged(String privilege) {
        return privilegesByName.containsKey(privilege) || privilege.equals("");
    }

    /**
     * For objects that report isOneToOneObject, creating is checked against the update privilege
     * instead of the create privilege.
     */
    public boolean isPrivilegedCreate(CRUDObject o) {
        if (o.isOneToOneObject()) {
            return isPrivileged(o.getPrivilegeUpdate());
        }
        return isPrivileged(o.getPrivilegeCreate());
    }

    /**
     * A null privilege counts as granted.
     */
    public boolean isPrivileged(Privilege privilege) {
        return privilege == null || isPrivileged(privilege.getPrivilege());
    }

    public boolean isPrivileged(Collection<? extends Privilege> privilegeList) {
        for (Privilege privilege : privilegeList) {
            if (!isPrivileged(privilege)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the subset of the arguments that the active set grants, as a new set; order is not
     * kept.
     */
    public Collection<Privilege> hasPrivileges(Privilege... privilegeList) {
        Set<Privilege> privileges = Sets.newHashSet();
        for (Privilege privilege : privilegeList) {
            if (isPrivileged(privilege)) {
                privileges.add(privilege);
            }
        }
        return privileges;
    }

    /**
     * All names must be granted; called with no arguments it returns true.
     */
    public boolean isPrivileged(String... privileges) {
        return isPrivilegedStringList(Arrays.asList(privileges));
    }

    public boolean isPrivilegedStringList(Collection<? extends String> privilegeList) {
        for (String privilege : privilegeList) {
            if (!isPrivileged(privilege)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Live list; set_groups and set_group change it in place.
     */
    public List<Integer> getGroupMembershipIDs() {
        return groupMembershipIDs;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(final String resetPassword) {
        this.newPassword = resetPassword;
    }

    public void clearPassword() {
        this.password = "";
        this.newPassword = "";
        this.salt = "";
    }

    /**
     * Fills the language only while it is null or renders as the empty string, and fills the date
     * format only while it is null, so explicit settings win. A locale whose country is "US" in
     * any case gets MonthDayYear; any other country, including none, gets DayMonthYear, so en_GB
     * yields DayMonthYear. The locale must not be null while dateFormat is unset.
     */
    public void setLocale(Locale locale) {
        if (languageLocale == null || languageLocale.toString().equals("")) {
            languageLocale = locale;
        }
        if (dateFormat == null) {
            String country = locale.getCountry();
            if (country.equalsIgnoreCase("us")) {
                dateFormat = DateUtils.DateFormats.MonthDayYear;
            } else {
                dateFormat = DateUtils.DateFormats.DayMonthYear;
            }
        }
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getPosition() {
        return position;
    }

    public int getBuildingID() {
        return buildingID;
    }

    public int getDepartmentID() {
        return departmentID;
    }

    public String getRoom() {
        return room;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public int getLocationID() {
        return locationID;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setBuildingID(int buildingID) {
        this.buildingID = buildingID;
    }

    public void setDepartmentID(int departmentID) {
        this.departmentID = departmentID;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        return this.metadata;
    }

    /**
     * Looks up a cached result by UUID; null if none was added under that key.
     */
    public ComputerSearchResult getComputerSearchResult(String uuid) {
        return this.computerSearchResults.get(uuid);
    }

    public void addComputerSearchResult(ComputerSearchResult result) {
        this.computerSearchResults.put(result.getUUID(), result);
    }

    public MobileDeviceSearchResult getMobileDeviceSearchResult(String uuid) {
        return this.mobileDeviceSearchResults.get(uuid);
    }

    public void addMobileDeviceSearchResult(MobileDeviceSearchResult result) {
        mobileDeviceSearchResults.put(result.getUUID(), result);
    }

    public SearchResult<User> getUserSearchResult(String uuid) {
        return this.userSearchResults.get(uuid);
    }

    public void addUserSearchResult(SearchResult<User> result) {
        this.userSearchResults.put(result.getUuid(), result);
    }

    /**
     * The inner map always exists because the constructor creates one for every
     * AdvancedSearchType.
     */
    public void addSearchResult(AdvancedSearchType type, SearchResult<? extends CRUDObject> result) {
        this.searchResults.get(type).put(result.getUuid(), result);
    }

    public SearchResult<? extends CRUDObject> getSearchResult(AdvancedSearchType type, String uuid) {
        return searchResults.get(type).get(uuid);
    }

    /**
     * Rebuilds both per-site maps from scratch. A full-access group adds its privileges to -1 and
     * to every site SiteHelper knows; any other group adds them only to its own site, and only
     * when that site id is above 0. For example, group A (full, [R, U]) with sites 3 and 5, plus
     * group B (site 5, [D]), gives -1:[R, U], 3:[R, U] and 5:[R, U, D], assuming no name is
     * ignored for sites. The active set is not touched, so call setCurrentSiteID afterwards to
     * refresh it.
     */
    public void addPrivilegesFromGroups(List<AccountGroup> groups) {
        this.privilegesBySiteID = new HashMap<Integer, List<Privilege>>();
        this.privilegeStringsBySiteID.clear();
        for (AccountGroup group : groups) {
            jamfLog.debug("Adding group: " + group.getName());
            if (group.getAccessLevel() == AccountGroup.FULL_ACCESS) {
                addPrivilegesForSite(-1, group.getPrivileges());
                for (Site site : SiteHelper.getSites()) {
                    addPrivilegesForSite(site.getID(), group.getPrivileges());
                }
            } else {
                if (group.getSiteID() > 0) {
                    addPrivilegesForSite(group.getSiteID(), group.getPrivileges());
                }
            }
        }
    }

    /**
     * Site -1 keeps every privilege. Any other site drops names listed by
     * PrivilegeHelper.getAllPrivilegesIgnoredForSite. Results merge into an existing entry with
     * addAll, so duplicates from several groups accumulate. New lists are built here, so later
     * edits to the map's lists do not touch the caller's list, though the Privilege objects
     * themselves are shared.
     */
    public void addPrivilegesForSite(int siteID, List<Privilege> privileges) {
        List<Privilege> copiedPrivileges = new ArrayList<Privilege>();
        List<String> copiedStringPrivileges = new ArrayList<String>();
        if (siteID == -1) {
            for (Privilege priv : privileges) {
                copiedPrivileges.add(priv);
                copiedStringPrivileges.add(priv.getPrivilege());
            }
        } else {
            Set<String> siteIgnoredPrivs = PrivilegeHelper.getAllPrivilegesIgnoredForSite();
            for (Privilege priv : privileges) {
                if (!siteIgnoredPrivs.contains(priv.getPrivilege())) {
                    copiedPrivileges.add(priv);
                    copiedStringPrivileges.add(priv.getPrivilege());
                }
            }
        }

        if (privilegesBySiteID.containsKey(siteID)) {
            privilegesBySiteID.get(siteID).addAll(copiedPrivileges);
        } else {
            privilegesBySiteID.put(siteID, copiedPrivileges);
        }

        if (privilegeStringsBySiteID.containsKey(siteID)) {
            privilegeStringsBySiteID.get(siteID).addAll(copiedStringPrivileges);
        } else {
            privilegeStringsBySiteID.put(siteID, copiedStringPrivileges);
        }
    }

    public Map<Integer, List<Privilege>> getPrivilegesBySiteID() {
        return privilegesBySiteID;
    }

    public Map<Integer, List<String>> getPrivilegeStringsBySiteID() {
        return privilegeStringsBySiteID;
    }

    /**
     * Returns, in ascending order, every site id whose names include all the given privileges, so
     * -1 comes first when present; with no privileges given, every site id is returned.
     */
    public List<Integer> getSitesWithPrivileges(String... privileges) {
        return getSitesWithPrivileges(Arrays.asList(privileges));
    }

    public List<Integer> getSitesWithPrivileges(Collection<String> privileges) {
        List<Integer> sites = new ArrayList<Integer>();
        for (Entry<Integer, List<String>> entry : this.privilegeStringsBySiteID.entrySet()) {
            if (entry.getValue().containsAll(privileges)) {
                sites.add(entry.getKey());
            }
        }
        Collections.sort(sites);
        return sites;
    }

    /**
     * Wraps each name in a Privilege built from the string and delegates, so matching is by name
     * only.
     */
    public Map<Integer, List<String>> filterSitePrivilegeStrings(Collection<? extends String> privilegeStringsToFilterOn) {
        //convert string list to privilege list
        List<Privilege> privList = new ArrayList<Privilege>();
        for (String string : privilegeStringsToFilterOn) {
            privList.add(new Privilege(string));
        }
        return filterSitePrivileges(privList);
    }

    /**
     * Maps each site to the requested names it actually grants, listed in the order of the filter.
     * Sites with no match are left out, and a null or empty filter returns an empty map. Example:
     * site 4 holding [A, B, C] and a filter of [B, X] gives 4 -> [B]. The inner loop stops once
     * the collected count equals the filter size.
     */
    public Map<Integer, List<String>> filterSitePrivileges(Collection<? extends Privilege> privilegesToFilterOn) {
        Map<Integer, List<String>> returnMap = new HashMap<Integer, List<String>>();

        for (Integer siteID : privilegesBySiteID.keySet()) {
            List<Privilege> privList = privilegesBySiteID.get(siteID);
            List<String> returnPrivList = new ArrayList<String>();
            if (privList != null && !privList.isEmpty() && privilegesToFilterOn != null && !privilegesToFilterOn.isEmpty()) {
                for (Privilege privilege : privilegesToFilterOn) {
                    for (Privilege privilege2 : privList) {
                        if (privilege.getPrivilege().equals(privilege2.getPrivilege())) {
                            returnPrivList.add(privilege2.getPrivilege());
                        }
                        if (returnPrivList.size() == privilegesToFilterOn.size()) {
                            break; // don't test any more, we've found them all
                        }
                    }
                }
                if (returnPrivList.size() > 0) {
                    returnMap.put(siteID, returnPrivList);
                }
            }

        }
        return returnMap;
    }

    /**
     * True once at least one real site, with an id above 0 that SiteHelper still finds, is among
     * the per-site grants; the -1 entry alone does not count.
     */
    public boolean isMultiSiteAdmin() {
        return this.getAvailableSites().size() > 0;
    }

    public int getCurrentSiteID() {
        return currentSiteID;
    }

    /**
     * Saves the choice as the account's last site by default; use the two-argument form to switch
     * without saving.
     */
    public void setCurrentSiteID(int currentSiteId) {
        setCurrentSiteID(currentSiteId, true);
    }

    /**
     * Site 0 is treated as -1. If the account has grants for the site, the active set is replaced
     * with them, and the access level becomes FULL for -1 or SITE otherwise. If not, it retries
     * with the first key the HashMap yields, which has no fixed order; that key is present, so the
     * recursion ends after one step. With no grants at all, only the id is stored and privileges
     * and access level stay as they were. For example, grants {-1, 3} and a request for 7 end on
     * either -1 or 3.
     */
    public void setCurrentSiteID(int currentSiteID, boolean persistCurrentSiteId) {
        if (0 == currentSiteID) {
            currentSiteID = -1;
        }
        if (this.privilegesBySiteID.containsKey(currentSiteID)) {
            this.currentSiteID = currentSiteID;
            this.clearPrivileges();
            // A site that SiteHelper no longer finds leaves the active set empty, even though its
            // id stays current.
            if (currentSiteID == -1 || SiteHelper.getSiteByID(currentSiteID) != null) {
                for (Privilege p : this.privilegesBySiteID.get(currentSiteID)) {
                    this.addPrivilege(p);
                }
            }

            if (currentSiteID == -1) {
                setAccessLevel(FULL_ACCESS);
            } else {
                setAccessLevel(SITE_ACCESS);
            }
            if (persistCurrentSiteId) {
                // Saved under the key lastSiteID through DefaultsCommand, using the id after any
                // 0-to--1 change.
                DefaultsCommand.defaultsWrite(this, "lastSiteID", currentSiteID);
            }
        } else if (!this.privilegesBySiteID.isEmpty()) {
            setCurrentSiteID(this.privilegesBySiteID.keySet().iterator().next(), persistCurrentSiteId);
        } else {
            this.currentSiteID = currentSiteID;
        }
    }

    /**
     * Sets the site directly, with none of the checks in setCurrentSiteID, then has
     * AccountHelper.readPrivileges reload privileges for this account.
     */
    public void assignToSiteID(int siteID) {
        currentSiteID = siteID;
        AccountHelper.readPrivileges(this);
    }

    /**
     * Skips -1 and 0 and any id SiteHelper cannot resolve; the rest are returned sorted by name
     * through SiteHelper.sortByName.
     */
    public List<Site> getAvailableSites() {
        List<Site> sites = new ArrayList<Site>();
        for (Integer i : this.privilegesBySiteID.keySet()) {
            if (i > 0) {
                Site site = SiteHelper.getSiteByID(i);
                if (site != null && site.getID() > 0) {
                    sites.add(site);
                }
            }
        }
        return SiteHelper.sortByName(sites);
    }

    public AccessLevelType getAccessLevel() {
        return accessLevel;
    }

    /**
     * Unlike setPrivilegeLevel, this does not rebuild the active set, so a later setPrivilegeLevel
     * call is needed for the new level to change the Administrator or Auditor template.
     */
    public void setAccessLevel(AccessLevelType accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * Null-safe, so a null level gives null instead of throwing.
     */
    public String getAccessLevelName() {
        return (null == accessLevel) ? null : accessLevel.name();
    }

    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(AccountStatus accountStatus) {
        this.accountStatus = accountStatus;
    }

    public GregorianCalendar getLastPasswordChange() {
        return lastPasswordChange;
    }

    public void setLastPasswordChange(GregorianCalendar lastPasswordChange) {
        this.lastPasswordChange = lastPasswordChange;
    }

    public int getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(int failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    //convenience method for db
    public void setAccessLevel(int accessLevel) {
        setAccessLevel(AccessLevelType.fromValue(accessLevel));
    }

    public PrivilegeLevelType getPrivilegeLevel() {
        return privilegeLevel;
    }

    /**
     * Sets the level and immediately rebuilds the active set from its template, so set the access
     * level and site first; Custom leaves the current privileges in place.
     */
    public void setPrivilegeLevel(PrivilegeLevelType privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
        this.applyPrivilegesForPrivilegeLevel();
    }

    public String getPrivilegeLevelName() {
        return (null == getPrivilegeLevel()) ? null : privilegeLevel.name();
    }

    /**
     * Set only the privilege level attribute. This does not affect the
     * account's privileges. Use Account.setPrivilegeLevel (which does apply
     * the privileges for that level) when changing permissions.
     */
    public void setPrivilegeLevelOnly(PrivilegeLevelType privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    //convenience method for db
    public void setPrivilegeLevel(int privilegeLevel) {
        this.privilegeLevel = PrivilegeLevelType.fromValue(privilegeLevel);
        this.applyPrivilegesForPrivilegeLevel();
    }

    /**
     * Returns the live list that setDefaultComputerHeadings stored.
     */
    public List<ReconField> getDefaultComputerHeadings() {
        return defaultComputerHeadings;
    }
    /**
     * Heading names that the scope variant of the computer headings selects, together with
     * extension-attribute fields.
     */
    private static final List<String> ignoredReconFieldsForScope = ImmutableList.of("Service Pack");

    /**
     * Passes the stored headings, a selector and a fresh list to CollectionUtils.remove, and
     * returns that list as filled. The selector matches headings in the category "Extension
     * Attributes" or named in ignoredReconFieldsForScope.
     */
    public List<ReconField> getDefaultComputerHeadingsForScope() {
        List<ReconField> results = new LinkedList<ReconField>();
        CollectionUtils.remove(defaultComputerHeadings, new Selector<ReconField>() {

            @Override
            public boolean matches(ReconField o) {
                return o.getCategory().equals("Extension Attributes") || ignoredReconFieldsForScope.contains(o.getName());
            }
        }, results);
        return results;
    }

    public void setDefaultComputerHeadings(List<ReconField> defaultComputerHeadings) {
        this.defaultComputerHeadings = defaultComputerHeadings;
    }

    /**
     * Built on every call from two fixed field names looked up through ReconFieldHelper for the
     * user type; nothing is stored on the account.
     */
    public List<ReconField> getDefaultUserHeadings() {
        List<String> fields = new ArrayList<String>();
        fields.add("Full Name");
        fields.add("Email Address");
        return ReconFieldHelper.getFields(fields,
                ReconFieldHelper.ReconFieldType.USER);
    }

    public List<ReconField> getDefaultUserContentHeadings() {
        List<String> fields = new ArrayList<String>();
        fields.add("Name");
        return ReconFieldHelper.getFields(fields,
                ReconFieldHelper.ReconFieldType.USER_CONTENT);
    }

    public void setDefaultMobileDeviceHeadings(List<ReconField> defaultMobileDeviceHeadings) {
        this.defaultMobileDeviceHeadings = defaultMobileDeviceHeadings;
    }

    public List<ReconField> getDefaultMobileDeviceHeadings() {
        return defaultMobileDeviceHeadings;
    }

    /**
     * Same pattern as the computer variant, but the selector matches only the "Extension
     * Attributes" category.
     */
    public List<ReconField> getDefaultMobileDeviceHeadingsForScope() {
        List<ReconField> results = new LinkedList<ReconField>();
        CollectionUtils.remove(defaultMobileDeviceHeadings, new Selector<ReconField>() {

            @Override
            public boolean matches(ReconField o) {
                return o.getCategory().equals("Extension Attributes");
            }
        }, results);
        return results;
    }

    public int getResultsPerPage() {
        return resultsPerPage;
    }

    /**
     * Negative values are stored as given; only 0 is skipped.
     */
    public void setResultsPerPage(int resultsPerPage) {
        //A value of 0 is ignored and the current value is kept.
        if (resultsPerPage != 0) {
            this.resultsPerPage = resultsPerPage;
        }
    }

    public String getSearchTypeComputers() {
        return searchTypeComputers;
    }

    public void setSearchTypeComputers(String searchTypeComputers) {
        this.searchTypeComputers = searchTypeComputers;
    }

    public String getSearchTypeMobileDevices() {
        return searchTypeMobileDevices;
    }

    public void setSearchTypeMobileDevices(String searchTypeMobileDevices) {
        this.searchTypeMobileDevices = searchTypeMobileDevices;
    }

    public String getSearchTypeUserContent() {
        return searchTypeUserContent;
    }

    public void setSearchTypeUserContent(String searchTypeUserContent) {
        this.searchTypeUserContent = searchTypeUserContent;
    }

    public Locale getLanguageLocale() {
        return languageLocale;
    }

    public void setLanguageLocale(Locale locale) {
        languageLocale = locale;
    }

    public DateFormats getDateFormat() {
        return dateFormat;
    }

    /**
     * Null while no date format has been chosen, for example before setLocale runs.
     */
    public String getDateFormatPattern() {
        return (null == dateFormat) ? null : dateFormat.toPattern();
    }

    public void setDateFormat(DateFormats dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getLocalTimezoneID() {
        return localTimezoneID;
    }

    public void setLocalTimezoneID(String localTimezoneID) {
        this.localTimezoneID = localTimezoneID;
    }

    public SearchType getComputerSearchMethod() {
        return computerSearchMethod;
    }

    public void setComputerSearchMethod(SearchType computerSearchMethod) {
        this.computerSearchMethod = computerSearchMethod;
    }

    public SearchType getComputerApplicationsSearchMethod() {
        return computerApplicationsSearchMethod;
    }

    public void setComputerApplicationsSearchMethod(SearchType computerApplicationsSearchMethod) {
        this.computerApplicationsSearchMethod = computerApplicationsSearchMethod;
    }

    public SearchType getComputerFontsSearchMethod() {
        return computerFontsSearchMethod;
    }

    public void setComputerFontsSearchMethod(SearchType computerFontsSearchMethod) {
        this.computerFontsSearchMethod = computerFontsSearchMethod;
    }

    public SearchType getComputerPluginsSearchMethod() {
        return computerPluginsSearchMethod;
    }

    public void setComputerPluginsSearchMethod(SearchType computerPluginsSearchMethod) {
        this.computerPluginsSearchMethod = computerPluginsSearchMethod;
    }

    public SearchType getComputerAccountsSearchMethod() {
        return computerAccountsSearchMethod;
    }

    public void setComputerAccountsSearchMethod(SearchType computerAccountsSearchMethod) {
        this.computerAccountsSearchMethod = computerAccountsSearchMethod;
    }

    public SearchType getComputerApplicationUsageSearchMethod() {
        return computerApplicationUsageSearchMethod;
    }

    public void setComputerApplicationUsageSearchMethod(SearchType computerApplicationUsageSearchMethod) {
        this.computerApplicationUsageSearchMethod = computerApplicationUsageSearchMethod;
    }

    public SearchType getComputerPackageReceiptsSearchMethod() {
        return computerPackageReceiptsSearchMethod;
    }

    public void setComputerPackageReceiptsSearchMethod(SearchType computerPackageReceiptsSearchMethod) {
        this.computerPackageReceiptsSearchMethod = computerPackageReceiptsSearchMethod;
    }

    public SearchType getComputerSoftwareUpdateSearchMethod() {
        return computerSoftwareUpdateSearchMethod;
    }

    public void setComputerSoftwareUpdateSearchMethod(SearchType computerSoftwareUpdateSearchMethod) {
        this.computerSoftwareUpdateSearchMethod = computerSoftwareUpdateSearchMethod;
    }

    public SearchType getComputerPrintersSearchMethod() {
        return computerPrintersSearchMethod;
    }

    public void setComputerPrintersSearchMethod(SearchType computerPrintersSearchMethod) {
        this.computerPrintersSearchMethod = computerPrintersSearchMethod;
    }

    public SearchType getComputerServicesSearchMethod() {
        return computerServicesSearchMethod;
    }

    public void setComputerServicesSearchMethod(SearchType computerServicesSearchMethod) {
        this.computerServicesSearchMethod = computerServicesSearchMethod;
    }

    public SearchType getPeripheralSearchMethod() {
        return peripheralSearchMethod;
    }

    public void setPeripheralSearchMethod(SearchType peripheralSearchMethod) {
        this.peripheralSearchMethod = peripheralSearchMethod;
    }

    public SearchType getMobileDeviceSearchMethod() {
        return mobileDeviceSearchMethod;
    }

    public void setMobileDeviceSearchMethod(SearchType mobileDeviceSearchMethod) {
        this.mobileDeviceSearchMethod = mobileDeviceSearchMethod;
    }

    public SearchType getMobileDeviceAppSearchMethod() {
        return this.mobileDeviceAppSearchMethod;
    }

    public void setMobileDeviceAppSearchMethod(SearchType mobileDeviceAppSearchMethod) {
        this.mobileDeviceAppSearchMethod = mobileDeviceAppSearchMethod;
    }

    public SearchType getUserSearchMethod() {
        return userSearchMethod;
    }

    public void setUserSearchMethod(SearchType userSearchMethod) {
        this.userSearchMethod = userSearchMethod;
    }

    public SearchType getUserContentSearchMethod() {
        return userContentSearchMethod;
    }

    /**
     * Ebook, mobile app and OS X app queries each have their own setting; every other query type
     * shares userContentSearchMethod, the same field the no-argument getter returns. A null type
     * makes the switch throw NullPointerException.
     */
    public SearchType getUserContentSearchMethod(QueryType type) {
        switch (type) {
            case EBOOK:
                return this.userContentEbookSearchMethod;
            case MOBILE_APP:
                return this.userContentMobileAppSearchMethod;
            case OSX_APP:
                return this.userContentOSXAppSearchMethod;
            default:
                return this.userContentSearchMethod;
        }
    }

    public void setUserContentSearchMethod(SearchType userContentSearchMethod) {
        this.userContentSearchMethod = userContentSearchMethod;
    }

    /**
     * Mirrors the getter: the three named query types write their own field, and any other type
     * writes the shared one.
     */
    public void setUserContentSearchMethod(QueryType type, SearchType userContentSearchMethod) {
        switch (type) {
            case EBOOK:
                this.userContentEbookSearchMethod = userContentSearchMethod;
                break;
            case MOBILE_APP:
                this.userContentMobileAppSearchMethod = userContentSearchMethod;
                break;
            case OSX_APP:
                this.userContentOSXAppSearchMethod = userContentSearchMethod;
                break;
            default:
                this.userContentSearchMethod = userContentSearchMethod;
        }
    }

    /**
     * Returns the live cache map.
     */
    public Map<String, ComputerSearchResult> getComputerSearchResults() {
        return computerSearchResults;
    }

    /**
     * Converts an old-style privilege name into its current names, and every one must be granted
     * in the active set; if the conversion yields an empty set, the result is true.
     */
    public boolean isLegacyPrivileged(String legacyPrivilege) {
        Set<String> newPrivileges = UpdateUserAndGroupPrivilegeHelper.convertLegacyRolePrivilege(legacyPrivilege);
        for (String newPriv : newPrivileges) {
            if (!isPrivileged(newPriv)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same conversion, but each resulting name may be granted in a different site.
     */
    public boolean isLegacyPrivilegedIgnoreSites(String legacyPrivilege) {
        Set<String> newPrivileges = UpdateUserAndGroupPrivilegeHelper.convertLegacyRolePrivilege(legacyPrivilege);
        for (String newPriv : newPrivileges) {
            if (!isPrivilegedIgnoreSites(newPriv)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("Username", username, false);
        description.addAttribute("Site", SiteHelper.getSiteByID(currentSiteID));
        description.addAttribute("Real Name", realname, true);
        description.addAttribute("Email", email, true);
        description.addAttribute("Phone", phone, true);

        if (isDirectoryUser()) {
            description.addSectionBreak();

            description.addAttribute("LDAP Server ID", ldapServerID);
            description.addAttribute("Distinguished Name", dn, true);
        }

        return description.toString();
    }

    /**
     * Rebuilds only the active set; the per-site maps are untouched, so a later setCurrentSiteID
     * replaces whatever this builds. Any access level other than FULL, including group-based
     * access, uses the site-limited object list.
     */
    public void applyPrivilegesForPrivilegeLevel() {
        if (accessLevel == SITE_ACCESS && currentSiteID == -1) {
            //site access without a site: privileges are not applied yet
            return;
        }
        // Administrator adds every non-empty create, read, update and delete name of each object,
        // then the fixed lists from PrivilegeHelper. Auditor adds only read names plus
        // change-password and view-event-logs. Enrollment adds the fixed enrollment list. Custom
        // keeps whatever privileges are already present.
        switch (privilegeLevel) {
            case Administrator:
                clearPrivileges();
                List<CRUDObject> adminPrivs;

                if (accessLevel == FULL_ACCESS) {
                    adminPrivs = PrivilegeHelper.getPrivilegeMap();
                } else {
                    adminPrivs = PrivilegeHelper.getSiteLimitedPrivilegeMap();
                }

                // Empty names are skipped, so objects without a given operation add nothing for
                // it.
                for (CRUDObject object : adminPrivs) {
                    if (!object.getPrivilegeCreate().isEmpty()) {
                        addPrivilege(new Privilege(object.getPrivilegeCreate()));
                    }
                    if (!object.getPrivilegeRead().isEmpty()) {
                        addPrivilege(new Privilege(object.getPrivilegeRead()));
                    }
                    if (!object.getPrivilegeUpdate().isEmpty()) {
                        addPrivilege(new Privilege(object.getPrivilegeUpdate()));
                    }
                    if (!object.getPrivilegeDelete().isEmpty()) {
                        addPrivilege(new Privilege(object.getPrivilegeDelete()));
                    }
                }

                // Added through addPrivilege, so a name that arrives more than once keeps a single
                // map entry while the list holds every copy.
                for (Privilege p : PrivilegeHelper.getJSSPrivileges()) {
                    addPrivilege(p);
                }
                for (Privilege p : PrivilegeHelper.getCasperImagingPrivileges()) {
                    addPrivilege(p);
                }
                for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges()) {
                    addPrivilege(p);
                }
                for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges()) {
                    addPrivilege(p);
                }
                for (Privilege p : PrivilegeHelper.getReconPrivileges()) {
                    addPrivilege(p);
                }

                break;
            case Auditor:
                clearPrivileges();
                List<CRUDObject> auditPrivs;
                if (accessLevel == FULL_ACCESS) {
                    auditPrivs = PrivilegeHelper.getPrivilegeMap();
                } else {
                    auditPrivs = PrivilegeHelper.getSiteLimitedPrivilegeMap();
                }

                for (CRUDObject object : auditPrivs) {
                    if (!object.getPrivilegeRead().isEmpty()) {
                        addPrivilege(new Privilege(object.getPrivilegeRead()));
                    }
                }
                // Auditors get these two actions on top of read access; they are built from the
                // names of the PrivilegeHelper constants.
                addPrivilege(new Privilege(PrivilegeHelper.PRIVILEGE_JSS_CHANGE_PASSWORD.getPrivilege()));
                addPrivilege(new Privilege(PrivilegeHelper.PRIVILEGE_JSS_VIEW_EVENT_LOGS.getPrivilege()));
                break;
            case Enrollment:
                clearPrivileges();
                // The enrollment template is a list of names, each wrapped in a new Privilege.
                for (String priv : PrivilegeHelper.getEnrollmentUserPrivilegeMap()) {
                    addPrivilege(new Privilege(priv));
                }
                break;
            default:
                //do nothing for a custom privilege level
        }
    }

    /**
     * Simple key/value holder; as a non-static inner class, each instance needs an enclosing
     * Account.
     */
    public class Preference {

        private String key = "";
        private String value = "";

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    // returns a clone of the account
    @Override
    public Account getCopy() {
        // If clone() throws, the error is logged and null is returned, so callers must handle
        // null.
        Account o = null;
        try {
            o = (Account) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("User CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    /**
     * Applies the pairs in order, and the first non-blank message stops the loop. Fields applied
     * before the failure stay applied, so a failed call can leave a partly updated account. The id
     * and password fields are ignored here. Any exception, such as a value of the wrong type, is
     * logged and turned into "Problem with user".
     */
    public String set_user(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // <id>0</id>
                if ("id".equals(fieldName)) {
                    //the id is not set from here
                }//<name>string</name>
                else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                }//<full_name>string</full_name>
                else if ("full_name".equals(fieldName)) {
                    this.setRealname((String) fieldValue);
                }//<email>string</email>
                else if ("email".equals(fieldName)) {
                    this.setEmail((String) fieldValue);
                }//<password>string</password>
                else if ("password".equals(fieldName)) {
                    //the password is not set from here
                } //<access_level>Full Access || Site Access || Group Access</access_level>, case insensitive
                else if ("access_level".equals(fieldName)) {
                    // Compared without regard to case, so "SITE ACCESS" becomes code 2; "Group
                    // access" maps to group-based access, code 3.
                    if ("Full access".equalsIgnoreCase((String) fieldValue)) {
                        this.setAccessLevel(1);
                    } else if ("Site access".equalsIgnoreCase((String) fieldValue)) {
                        this.setAccessLevel(2);
                    } else if ("Group access".equalsIgnoreCase((String) fieldValue)) {
                        this.setAccessLevel(3);
                    } else {
                        worked = "Problem with account type";
                    }
                } //<privilege_set>Administrator || Auditor || Enrollment Only || Custom</privilege_set>
                else if ("privilege_set".equals(fieldName)) {
                    // Exact, case-sensitive match, so "administrator" is rejected. Only the level
                    // is stored; the privileges themselves come from the privileges element,
                    // because setPrivilegeLevelOnly does not apply a template.
                    if ("Administrator".equals(fieldValue)) {
                        this.setPrivilegeLevelOnly(PrivilegeLevelType.Administrator);
                    } else if ("Auditor".equals(fieldValue)) {
                        this.setPrivilegeLevelOnly(PrivilegeLevelType.Auditor);
                    } else if ("Custom".equals(fieldValue)) {
                        this.setPrivilegeLevelOnly(PrivilegeLevelType.Custom);
                    } else if ("Enrollment Only".equals(fieldValue)) {
                        this.setPrivilegeLevelOnly(PrivilegeLevelType.Enrollment);
                    } else {
                        worked = "Invalid privilege_set";
                    }
                }  // <privileges/>
                else if ("privileges".equals(fieldName)) {
                    // set_privileges clears the active set first, so only privileges listed in
                    // this element remain.
                    worked = set_privileges((List<XMLObjectPair>) fieldValue);
                } //<site/>
                else if ("site".equals(fieldName)) {
                    // set_site ends in setCurrentSiteID, which only honours the requested site if
                    // the per-site grants contain it.
                    worked = set_site((List<XMLObjectPair>) fieldValue);
                } //<ldap_server/>
                else if ("ldap_server".equals(fieldName)) {
                    worked = set_ldap_server((List<XMLObjectPair>) fieldValue);
                } //<groups/>
                else if ("groups".equals(fieldName)) {
                    worked = set_groups((List<XMLObjectPair>) fieldValue);
                }
                // A nested set_ method's message becomes this method's result and ends processing.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with user";
                break;
            }
        }
        return worked;
    }  //</user>

    /**
     * For each of id and name, the last value wins. A non-blank id takes precedence over the name.
     * An id of "-1", or the name "None" in any case, clears the server to -1; any other value must
     * resolve through LDAPServerHelper or an error is returned. If both are blank, nothing changes
     * and "" is returned.
     */
    public String set_ldap_server(List<XMLObjectPair> fields) {
        String worked = "";
        String id = "";
        String name = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("id".equals(fieldName)) {
                id = (String) fieldValue;
            } else if ("name".equals(fieldName)) {
                name = (String) fieldValue;
            }
        }
        if (StringUtils.isNotBlank(id)) {

            if ("-1".equals(id)) {
                this.setLdapServerID(-1);
            } else {
                LDAPServer server = LDAPServerHelper.getLDAPServerByID(id);
                if (server == null) {
                    worked = "Problem with LDAP Server ID";
                } else {
                    this.setLdapServerID(server.getID());
                }
            }
        } else if (StringUtils.isNotBlank(name)) {
            if ("None".equalsIgnoreCase(name) || "None".equalsIgnoreCase(name)) {
                this.setLdapServerID(-1);
            } else {
                LDAPServer server = LDAPServerHelper.getLDAPServerByName(name);
                if (server == null) {
                    worked = "Problem with LDAP Server name";
                } else {
                    this.setLdapServerID(server.getID());
                }
            }
        }
        return worked;
    } // </ldap_server>

    /**
     * Unlike set_ldap_server, a non-blank name takes precedence over the id. "None" or "No Site
     * Assigned" in any case, or an id of "-1", selects -1. A resolved site goes through
     * setCurrentSiteID, which also saves lastSiteID and may settle on another site if the account
     * has no grants for the requested one.
     */
    public String set_site(List<XMLObjectPair> fields) {
        String worked = "";
        String id = "";
        String name = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("id".equals(fieldName)) {
                id = (String) fieldValue;
            } else if ("name".equals(fieldName)) {
                name = (String) fieldValue;
            }
        }
        if (StringUtils.isNotBlank(name)) {
            if ("None".equalsIgnoreCase(name) || "No Site Assigned".equalsIgnoreCase(name)) {
                this.setCurrentSiteID(-1);
            } else {
                Site s = SiteHelper.getSiteByName(name);
                if (s == null) {
                    worked = "Problem with site name";
                } else {
                    this.setCurrentSiteID(s.getID());
                }
            }
        } else if (StringUtils.isNotBlank(id)) {


            if ("-1".equals(id)) {
                this.setCurrentSiteID(-1);
            } else {
                Site s = SiteHelper.getSiteByID(id);
                if (s == null) {
                    worked = "Problem with site ID";
                } else {
                    this.setCurrentSiteID(s.getID());
                }
            }
        }
        return worked;
    }

    /**
     * Clears the active set first, so anything a template or earlier call added is dropped. Bare
     * privilege entries and every grouped section all add to the same active set; none of them
     * touches the per-site maps. The first non-blank message from a section stops the loop.
     */
    public String set_privileges(List<XMLObjectPair> fields) {
        String worked = "";
        this.clearPrivileges();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                //<privilege>Read Advanced Computer Search</privilege>, a single value
                if ("privilege".equals(fieldName)) {
                    // The name is taken as given, with no check that it is a known privilege.
                    Privilege p = new Privilege();
                    p.setPrivilege((String) fieldValue);
                    this.addPrivilege(p);
                } else if ("jss_objects".equals(fieldName)) {
                    worked = set_jss_objects((List<XMLObjectPair>) fieldValue);
                } else if ("jss_settings".equals(fieldName)) {
                    worked = set_jss_settings((List<XMLObjectPair>) fieldValue);
                } else if ("jss_actions".equals(fieldName)) {
                    worked = set_jss_actions((List<XMLObjectPair>) fieldValue);
                } else if ("recon".equals(fieldName)) {
                    worked = set_recon((List<XMLObjectPair>) fieldValue);
                } else if ("casper_admin".equals(fieldName)) {
                    worked = set_casper_admin((List<XMLObjectPair>) fieldValue);
                } else if ("casper_remote".equals(fieldName)) {
                    worked = set_casper_remote((List<XMLObjectPair>) fieldValue);
                } else if ("casper_imaging".equals(fieldName)) {
                    worked = set_casper_imaging((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with privileges";
            }
        }
        return worked;
    }

    /**
     * Every child must be named privilege; any other child stops processing with this section's
     * message, and privileges added before it remain.
     */
    public String set_jss_objects(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with jss_objects";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rule as set_jss_objects: only privilege children are accepted, and the first other
     * child ends processing with an error.
     */
    public String set_jss_settings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with jss_settings";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rule as set_jss_objects, reported with this section's own message.
     */
    public String set_jss_actions(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with jss_actions";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rule as set_jss_objects, reported with this section's own message.
     */
    public String set_recon(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with recon privileges";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Expands two pseudo privilege names into real ones instead of storing them. Any other value
     * in a privilege child adds nothing and reports no error; only a child not named privilege
     * fails.
     */
    public String set_casper_admin(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("privilege".equals(fieldName)) {
                //interpret pseudo privileges to real set.
                String privilege = (String) fieldValue;
                // The read-only form adds each admin privilege from PrivilegeHelper whose name
                // starts with "Read", plus directory-binding read access.
                if ("Use Casper Admin".equals(privilege)) {
                    for (Privilege p : PrivilegeHelper.getCasperAdminPrivilegesAsPrivileges()) {
                        if (p.getPrivilege().startsWith("Read")) {
                            Privilege nu = new Privilege();
                            nu.setPrivilege(p.getPrivilege());
                            this.addPrivilege(nu);
                        }

                    }
                    Privilege nu = new Privilege();
                    nu.setPrivilege(new DirectoryBinding().getPrivilegeRead());
                    this.addPrivilege(nu);
                }
                // The full form adds every admin privilege from PrivilegeHelper plus all create,
                // read, update and delete privileges of DirectoryBinding.
                if ("Save With Casper Admin".equals(privilege)) {
                    for (Privilege p : PrivilegeHelper.getCasperAdminPrivilegesAsPrivileges()) {
                        Privilege nu = new Privilege();
                        nu.setPrivilege(p.getPrivilege());
                        this.addPrivilege(nu);
                    }
                    for (String p : new DirectoryBinding().getCRUDPrivileges()) {
                        Privilege nu = new Privilege();
                        nu.setPrivilege(p);
                        this.addPrivilege(nu);
                    }
                }
            } else {
                worked = "Problem with casper_admin";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rule as set_jss_objects: each privilege child is added by name, and any other child
     * fails.
     */
    public String set_casper_remote(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with casper_remote";
            }

            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Same rule as set_jss_objects, reported with this section's own message.
     */
    public String set_casper_imaging(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("privilege".equals(fieldName)) {
                Privilege p = new Privilege();
                p.setPrivilege((String) fieldValue);
                this.addPrivilege(p);
            } else {
                worked = "Problem with casper_imaging";
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Replaces the whole membership list. Children other than group are skipped without error,
     * unlike the privilege sections, and the first failing group stops processing.
     */
    public String set_groups(List<XMLObjectPair> fields) {
        String worked = "";
        groupMembershipIDs.clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("group".equals(fieldName)) {
                worked = set_group((List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * A non-blank id takes precedence over the name. A matched group's id is added only if it is
     * not already present. An unknown group, or blank id and name, returns "Cannot match group
     * name or id". An exception returns "Problem with group" and is not logged.
     */
    public String set_group(List<XMLObjectPair> fields) {
        String worked = "";
        String name = "";
        String id = "";
        AccountGroup group = null;
        try {
            for (XMLObjectPair field : fields) {
                String fieldName = field.getFirst();
                Object fieldValue = field.getSecond();

                if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                } else if ("id".equals(fieldName)) {
                    id = (String) fieldValue;
                }
            }

            if (StringUtils.isNotBlank(id)) {
                group = AccountGroupHelper.getUserGroupByID(id);
            } else if (StringUtils.isNotBlank(name)) {
                group = AccountGroupHelper.getUserGroupByName(name);
            }
            if (group != null) {
                if (!this.groupMembershipIDs.contains(group.getID())) {
                    this.groupMembershipIDs.add(group.getID());
                }
            } else {
                worked = "Cannot match group name or id";
            }
        } catch (Exception e) {
            worked = "Problem with group";
        }
        return worked;
    }

    public boolean isChangePasswordAtNextLogin() {
        return changePasswordAtNextLogin;
    }

    public void setChangePasswordAtNextLogin(boolean changePasswordAtNextLogin) {
        this.changePasswordAtNextLogin = changePasswordAtNextLogin;
    }

    public void setAuthorizedToEnroll(boolean authorizedToEnroll) {
        this.authorizedToEnroll = authorizedToEnroll;
    }

    public boolean isAuthorizedToEnroll() {
        return this.authorizedToEnroll;
    }

    public boolean isLoginChecksCompleted() {
        return loginChecksCompleted;
    }

    public void setLoginChecksCompleted(boolean loginChecksCompleted) {
        this.loginChecksCompleted = loginChecksCompleted;
    }

    public TimeZoneUtils.TimezoneRegions getTimezoneRegion() {
        return timezoneRegion;
    }

    public void setTimezoneRegion(TimeZoneUtils.TimezoneRegions timezoneRegion) {
        this.timezoneRegion = timezoneRegion;
    }

    /**
     * Null-safe name of the region, or null when none is set.
     */
    public String getTimezoneRegionName() {
        return (null == timezoneRegion) ? null : timezoneRegion.name();
    }

    /**
     * Converts this account to LocationInformation.
     */
    public LocationInformation toLocationInformation() {
        LocationInformation locationInformation = new LocationInformation();
        locationInformation.setUsername(getName());
        // The location uid comes from the numeric account id, not from the uid field.
        locationInformation.setUid(Integer.toString(getID()));
        locationInformation.setLDAPServerID(getLdapServerID());
        locationInformation.setDistinguishedName(getDN());
        locationInformation.setEmail(getEmail());
        locationInformation.setPhone(getPhone());
        locationInformation.setPosition(getPosition());
        locationInformation.setRealname(getRealname());
        locationInformation.setRoom(getRoom());
        // Building and department are resolved by id through beans obtained from SpringBridge, so
        // this needs the application context to be running.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        locationInformation.setBuilding(buildingHelper.getBuildingByID(getBuildingID()));
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        locationInformation.setDepartment(departmentHelper.getDepartmentByID(getDepartmentID()));
        return locationInformation;
    }

    /**
     * Directory accounts never expire here. With a positive maximum age in days, the cutoff is now
     * minus that many days, and the password has expired if the last change falls strictly before
     * it. For example, with a maximum of 90, a change 100 days ago returns true and one 80 days
     * ago returns false; a maximum of 0 or less never expires.
     */
    public boolean isPasswordExpired() {
        if (this.isDirectoryUser()) {
            return false;
        }

        if (PasswordPolicyHelper.getPasswordPolicy().getPasswordMaximumAge() > 0) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.add(Calendar.DAY_OF_MONTH, -PasswordPolicyHelper.getPasswordPolicy().getPasswordMaximumAge());
            if (lastPasswordChange.before(gc)) {
                return true;
            }
        }
        return false;
    }
}
