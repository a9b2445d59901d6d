/*
 * Holds the configuration of one LDAP server: connection settings, bind credentials and, for
 * either users or computers, the attribute mappings used to find directory objects and their group
 * memberships. An instance is filled in one of three ways: from a database row by the ResultSet
 * constructor, from nested field pairs by the set_* parsers, or with server-type defaults by
 * populateDefaults; LDAPServerHelper persists it. Callers get a JNDI environment from
 * getEnvironment, and search filters and SearchControls from the inner LDAPObject classes, whose
 * methods read the enclosing server's serverType, wildcard flag and user mapping. SearchControls
 * are cached on first use, so scope changes made later on the same instance do not reach them.
 * getObjectDescription renders the settings for display, including LDAP proxy settings looked up
 * through a Spring bean.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.keystores.JSSKeystore;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.objects.lpsserversettings.LpsConnectionSettings;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.LDAPUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extends CRUDObject so the generic create, read, update and delete flow and the privilege names
 * set in init apply; implementing Cloneable lets getCopy call clone().
 */
public class LDAPServer extends CRUDObject implements Cloneable {

    /**
     * Used only by getCopy, to log a refused clone.
     */
    private static Logger jamfLog = Logger.getLogger(LDAPServer.class);

    public static final String NO_SERVER_ASSIGNED = "None";

    /**
     * Short codes held in serverType. They drive populateDefaults, the UUID fallback in
     * LDAPObject.getMapUUIDTo, isBindableUUID and the DN format in getDefaultSearchBase. Any other
     * value, SERVER_TYPE_CUSTOM included, gets the generic UUID attribute and no defaults.
     */
    public static final String SERVER_TYPE_ACTIVE_DIRECTORY = "ad";
    public static final String SERVER_TYPE_OPEN_DIRECTORY = "od";
    public static final String SERVER_TYPE_EDIRECTORY = "ed";
    public static final String SERVER_TYPE_CUSTOM = "cust";

    /**
     * Codes for userGroupMemembershipIsStoredIn, read from the user_group_membership_stored_in
     * column. Membership is kept as an attribute on the user, as an attribute on the group, or in
     * a separate lookup object searched through userGroupLookupObject. getObjectDescription treats
     * any code other than 0 or 1 as the lookup-object case.
     */
    public static final int GROUP_MEMBERSHIP_STORED_IN_USERS = 0;
    public static final int GROUP_MEMBERSHIP_STORED_IN_GROUPS = 1;
    public static final int GROUP_MEMBERSHIP_STORED_IN_LOOKUP_OJBECT = 2;

    /**
     * Codes for computerGroupMembershipIsStoredIn: membership is kept on the computer or on the
     * group. Computers have no lookup-object mode.
     */
    public static final int COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS = 0;
    public static final int COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS = 1;

    /**
     * Values for connectionIsUsedFor. A connection serves users or computers, and this decides
     * which mapping set populateDefaults fills and which section getObjectDescription writes.
     */
    public static final String CONNECTION_IS_USED_FOR_USERS = "users";
    public static final String CONNECTION_IS_USED_FOR_COMPUTERS = "computers";
    
    /**
     * Put unchanged into Context.SECURITY_AUTHENTICATION by getEnvironment. set_connection accepts
     * the first four case-insensitively; any other value, GSSAPI included, makes it return an
     * error.
     */
    public static final String AUTHENTICATION_TYPE_NONE = "none";
    public static final String AUTHENTICATION_TYPE_SIMPLE = "simple";
    public static final String AUTHENTICATION_TYPE_CRAM_MD5 = "CRAM-MD5";
    public static final String AUTHENTICATION_TYPE_DIGEST_MD5 = "DIGEST-MD5";
    public static final String AUTHENTICATION_TYPE_GSSAPI = "GSSAPI";

    /**
     * Values for Context.REFERRAL. The empty default makes getEnvironment leave the referral
     * property out, so the JNDI provider's own default applies.
     */
    public static final String REFERRALS_DEFAULT_FROM_PROVIDER = "";
    public static final String REFERRALS_FOLLOW = "follow";
    public static final String REFERRALS_IGNORE = "ignore";

    /**
     * Labels returned by getMapToAllObjectClassValuesString, also accepted as input by the mapping
     * parsers. 'all' joins several object classes with & in a filter, 'any' joins them with |.
     */
    public static final String MAP_OBJECT_CLASS_TO_ANY = "any";
    public static final String MAP_OBJECT_CLASS_TO_ALL = "all";

    /**
     * Scope labels returned by getAllSubtreesValueString. The parsers accept them lower-cased, or
     * the short forms 'all' and 'first'.
     */
    public static final String SEARCH_IN_ALL_SUBTREES = "All Subtrees";
    public static final String SEARCH_IN_FIRST_LEVEL_ONLY = "First Level Only";

    /**
     * Fallback UUID attribute per server type, used by LDAPObject.getMapUUIDTo. DEFAULT_AD_UUID is
     * also in every list that getLDAPBinaryEncodings builds, so that attribute is always returned
     * as bytes.
     */
    public static final String DEFAULT_AD_UUID = "objectGUID";
    public static final String DEFAULT_OD_UUID = "apple-generateduid";
    public static final String DEFAULT_ED_UUID = "GUID";
    public static final String DEFAULT_UUID = "entryUUID";

    /**
     * Labels under which addLpsAttributes writes the proxy settings into the object description.
     */
    public static final String LDAP_PROXY_SERVER_DESCRIPTION	= "LDAP Proxy Server";
    public static final String PROXY_BINDING_ADDRESS_DESCRIPTION	= "Proxy Binding Address";
    public static final String PROXY_BINDING_PORT_DESCRIPTION	  = "Proxy Binding Port";

    /**
     * Sentinel for lpsConnectionSettingsId. Any other value makes isLpsConnectionEnabled true and
     * sends getUrl to the proxy bind address and port instead of hostname and port.
     */
    public static final int LPS_UNASSIGNED_ID = -1;

    // all required format specifiers: hostname, port
    public static final String LDAP_PROVIDER_URL_FORMAT = "ldap://%s:%d";

    /**
     * -1 marks an object not yet loaded from or saved to the database. set_connection skips the
     * 'id' field, so the parsers never change it.
     */
    private int id = -1;
    private String name = "";
    private String connectionIsUsedFor = "users";
    private String hostname = "";
    /**
     * Starts at the shared LDAP default port. set_connection falls back to the same constant when
     * the port text does not parse.
     */
    private int port = ServerAddressRequestProcessor.LDAP_DEFAULT_PORT;
    private boolean ssl = false;
    /**
     * In seconds. getEnvironment multiplies by 1000 for the JNDI connect timeout, so the default
     * 15 becomes "15000" milliseconds.
     */
    private int connectionOpenTimeout = 15;
    /**
     * In seconds. The no-argument getEnvironment turns it into the JNDI read timeout, so 60
     * becomes "60000".
     */
    private int connectionTimeout = 60;
    /**
     * Directory context handed in through setContext. Nothing in this class opens, uses or closes
     * it.
     */
    private DirContext context;
    private boolean allowWildcardSearches = true;
    /**
     * Empty for the provider default, or REFERRALS_FOLLOW or REFERRALS_IGNORE when set through
     * set_referrals. Copied into Context.REFERRAL only when non-empty.
     */
    private String referrals = "";
    /**
     * Loaded from enable_connection_pooling and exposed through isPooling. getEnvironment adds no
     * pooling entry from it.
     */
    private boolean pooling = true;
    private int maxPageSize = 500; // values <= 0 fall back to 500
    /**
     * Compared with LPS_UNASSIGNED_ID to decide whether connections go through the LDAP proxy.
     */
    private int lpsConnectionSettingsId = LPS_UNASSIGNED_ID;
    /**
     * Proxy address and port read from the row by applyLpsConnectionSettingsFromResultSet. getUrl
     * uses them in place of hostname and port once a proxy id is assigned.
     */
    private String lpsBindAddress;
    private int lpsBindPort;

    /**
     * Bind DN and cleartext password of the service account. The ResultSet constructor decrypts
     * the stored password first, and the no-argument getEnvironment passes both as principal and
     * credentials.
     */
    private String distinguishedUsername = "";
    private String password = "";
    private String authenticationType = AUTHENTICATION_TYPE_NONE;
    /**
     * Dotted domain that getDefaultSearchBase turns into a DN. The ResultSet constructor does not
     * load it, so it stays empty unless set through setDefaultDomain.
     */
    private String defaultDomain = "";
    private String serverType = SERVER_TYPE_ACTIVE_DIRECTORY;
    private String domain = "";

    /**
     * Mapping sets for each kind of object searched. The fields are final, so the constructor, the
     * parsers and populateDefaults all change these same instances rather than replacing them.
     */
    private final LDAPUserObject userObject = new LDAPUserObject();
    private final LDAPObject userGroupObject = new LDAPObject();
    private final LDAPObject userGroupLookupObject = new LDAPObject();

    private final LDAPComputerObject computerObject = new LDAPComputerObject();
    private final LDAPObject computerGroupObject = new LDAPObject();

    /**
     * Each SearchControls field starts null and is built on the first call to its getter, then
     * reused. It captures the mapping's allSubtrees flag at that moment.
     */
    private SearchControls userSearchControls = null;

    private SearchControls userGroupSearchControls = null;

    private SearchControls userGroupLookupObjectSearchControls = null;

    private SearchControls computerSearchControls = null;

    private SearchControls computerGroupSearchControls = null;

    /**
     * One of the GROUP_MEMBERSHIP_STORED_IN_* codes. It decides which of the membership mapping
     * fields below are used and shown.
     */
    private int userGroupMemembershipIsStoredIn = GROUP_MEMBERSHIP_STORED_IN_GROUPS;
    /**
     * Group attribute that lists the group's members, used when membership is stored in groups.
     * When includeMappingInReturnAttr is set, getUserGroupMembershipSearchControls asks for this
     * attribute only.
     */
    private String userGroupMemembershipMapUserMembershipToFieldInGroup = "";
    /**
     * Whether the member attribute holds member DNs rather than plain names.
     */
    private boolean userGroupMemembershipMapUserMembershipToFieldInGroupUseDN = false;

    /**
     * User attribute that lists the user's groups, used when membership is stored in users,
     * together with the suffix, DN and recursive-search options that follow.
     */
    private String userGroupMemembershipMapGroupMembershipToFieldInUser = "";
    private String userGroupMemembershipLookupAppendToUsername = "";
    private boolean userGroupMemembershipMapGroupMembershipToFieldInUserUseDN = false;
    private boolean userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups = false;

    /**
     * One of the COMPUTER_GROUP_MEMBERSHIP_STORED_IN_* codes. Computer memberships default to DN
     * values on both sides.
     */
    private int computerGroupMembershipIsStoredIn = COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS;
    private String computerGroupMemembershipMapComputerMembershipToFieldInGroup = "";
    private boolean computerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN = true;
    private String computerGroupMemembershipMapGroupMembershipToFieldInComputer = "";
    private boolean computerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN = true;

    /**
     * In the lookup-object mode, the lookup object's attributes that hold the username and the
     * group ID.
     */
    private String userGroupLookupObjectMapUsernameTo = "";
    private String userGroupLookupObjectMapGroupIDTo = "";

    private String assistantUser1 = "";
    private String assistantUser2 = "";
    private String assistantGroup1 = "";
    private String assistantGroup2 = "";
    /**
     * When true, group-membership searches return only the group's member attribute. Loaded from
     * is_mapping_in_return_attr.
     */
    private boolean includeMappingInReturnAttr = false;

    /**
     * Set only by a successful uploadFile. getCertificateSubject reads it.
     */
    private X509Certificate ldapsCertificate;

    /**
     * Matching-rule token wrapped in colons, the form an LDAP extensible-match filter expects
     * between an attribute name and '='. It is typed as Object and assigned in the static block
     * below.
     */
    public static final Object RECURRISIVE_LOOKUP_RULE;
    static {
        RECURRISIVE_LOOKUP_RULE = ":1.2.840.113556.1.4.1941:";
    }

    /**
     * Sets the privilege names and display names used by the CRUDObject base. Both constructors
     * call it before anything else.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create LDAP Servers";
        privilegeRead = "Read LDAP Servers";
        privilegeUpdate = "Update LDAP Servers";
        privilegeDelete = "Delete LDAP Servers";
        humanReadableName = "LDAP Server";
        humanReadableNamePlural = "LDAP Servers";
    }

    /**
     * Keeps every field initializer, which gives a user connection of Active Directory type with
     * empty mappings and no proxy.
     */
    public LDAPServer() {
        init();
    }

    /**
     * Builds the object from one row of LDAP server columns. Integer flag columns become booleans
     * by comparing with 1, so 0 or any other number means false. Values go through the setters, so
     * setMaxPageSize turns a stored 0 into 500. defaultDomain, domain, the assistant fields and
     * the certificate are not read from the row and keep their initial values.
     */
    public LDAPServer(ResultSet rs) throws SQLException {
        init();

        setID(rs.getInt("ldap_server_id"));
        setName(rs.getString("display_name"));
        setConnectionIsUsedFor(rs.getString("connection_is_used_for"));
        setHostname(rs.getString("hostname"));
        setPooling(rs.getInt("enable_connection_pooling") == 1);

        // Proxy columns are read in a protected method, so subclasses can read them differently.
        applyLpsConnectionSettingsFromResultSet(rs);

        setConnectionOpenTimeout(rs.getInt("open_close_timeout"));
        setConnectionTimeout(rs.getInt("connection_timeout"));
        setAuthenticationType(rs.getString("authentication_type"));
        setDistinguishedUsername(rs.getString("distinguished_username"));
        // The column holds the encrypted form. Only the decrypted text is stored in the password
        // field, which is the form getEnvironment sends.
        setPassword(PasswordService.decrypt(rs.getString("password_encrypted")));

        setSsl(rs.getInt("is_secure") == 1);
        setPort(rs.getInt("server_port"));
        setMaxPageSize(rs.getInt("max_page_size"));
        setAllowWildcardSearches(rs.getInt("allow_wildcard_searches") == 1);
        setReferrals(rs.getString("referrals"));

        // The user mapping fields come from user_object_* columns. The UUID column may be blank,
        // in which case getMapUUIDTo later falls back by server type.
        userObject.setMapToAllObjectClassValues(rs.getInt("user_object_map_to_all_class_values") == 1);
        userObject.setAllSubtrees(rs.getInt("user_object_all_subtrees") == 1);
        userObject.setObjectClassValues(rs.getString("user_object_class_values"));
        userObject.setSearchBase(rs.getString("user_object_search_base"));
        userObject.setMapNameTo(rs.getString("user_object_map_username_to"));
        userObject.setMapIDTo(rs.getString("user_object_map_id_to"));
        userObject.setMapUUIDTo(rs.getString("user_object_map_uuid_to"));
        userObject.setMapEmailTo(rs.getString("user_object_map_email_to"));
        userObject.setAppendToEmail(rs.getString("user_object_append_to_email"));
        userObject.setMapFullNameTo(rs.getString("user_object_map_real_name_to"));
        userObject.setMapDepartmentTo(rs.getString("user_object_map_department_to"));
        userObject.setMapBuildingTo(rs.getString("user_object_map_building_to"));
        userObject.setMapRoomTo(rs.getString("user_object_map_room_to"));
        userObject.setMapPhoneTo(rs.getString("user_object_map_phone_to"));
        userObject.setMapPositionTo(rs.getString("user_object_map_position_to"));

        userGroupObject.setMapToAllObjectClassValues(rs.getInt("user_group_object_map_to_all_class_values") == 1);
        userGroupObject.setAllSubtrees(rs.getInt("user_group_object_all_subtrees") == 1);
        userGroupObject.setObjectClassValues(rs.getString("user_group_object_class_values"));
        userGroupObject.setSearchBase(rs.getString("user_group_object_search_base"));
        userGroupObject.setMapNameTo(rs.getString("user_group_object_map_group_name_to"));
        userGroupObject.setMapIDTo(rs.getString("user_group_object_map_id_to"));
        userGroupObject.setMapUUIDTo(rs.getString("user_group_object_map_uuid_to"));

        setIncludeMappingInReturnAttr(rs.getInt("is_mapping_in_return_attr") == 1);
        // The stored code goes in without a range check. getObjectDescription shows any code other
        // than 0 or 1 as the lookup-object mode.
        setUserGroupMemembershipIsStoredIn(rs.getInt("user_group_membership_stored_in"));
        setUserGroupMemembershipMapGroupMembershipToFieldInUser(rs.getString("user_group_membership_map_group_to_field_in_user"));
        setUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN(rs.getInt("user_group_membership_map_group_to_field_in_user_use_dn") == 1);
        setUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups(rs.getInt("user_group_membership_map_group_to_field_in_user_rcrsv_lkups") == 1);
        setUserGroupMemembershipLookupAppendToUsername(rs.getString("user_group_membership_append_to_username"));
        setUserGroupMemembershipMapUserMembershipToFieldInGroup(rs.getString("user_group_membership_map_user_to_field_in_group"));
        setUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN(rs.getInt("user_group_membership_map_user_to_field_in_group_use_dn") == 1);

        userGroupLookupObject.setMapToAllObjectClassValues(rs.getInt("user_group_lookup_object_map_to_all_class_values") == 1);
        userGroupLookupObject.setSearchBase(rs.getString("user_group_lookup_object_search_base"));
        userGroupLookupObject.setObjectClassValues(rs.getString("user_group_lookup_object_class_values"));
        userGroupLookupObject.setAllSubtrees(rs.getInt("user_group_lookup_object_all_subtrees") == 1);
        setUserGroupLookupObjectMapGroupIDTo(rs.getString("user_group_lookup_object_map_group_id_to"));
        setUserGroupLookupObjectMapUsernameTo(rs.getString("user_group_lookup_object_map_username_to"));

        computerObject.setMapToAllObjectClassValues(rs.getInt("computer_object_map_to_all_class_values") == 1);
        computerObject.setSearchBase(rs.getString("computer_object_search_base"));
        computerObject.setAllSubtrees(rs.getInt("computer_object_all_subtrees") == 1);
        computerObject.setObjectClassValues(rs.getString("computer_object_class_values"));
        computerObject.setMapNameTo(rs.getString("computer_object_map_computer_name_to"));
        computerObject.setMapMACAddressTo(rs.getString("computer_object_map_mac_address_to"));

        computerGroupObject.setMapToAllObjectClassValues(rs.getInt("computer_group_object_map_to_all_class_values") == 1);
        computerGroupObject.setSearchBase(rs.getString("computer_group_object_search_base"));
        computerGroupObject.setAllSubtrees(rs.getInt("computer_group_object_all_subtrees") == 1);
        computerGroupObject.setObjectClassValues(rs.getString("computer_group_object_class_values"));
        computerGroupObject.setMapNameTo(rs.getString("computer_group_object_map_name_to"));

        setComputerGroupMembershipIsStoredIn(rs.getInt("computer_group_membership_stored_in"));
        setComputerGroupMemembershipMapGroupMembershipToFieldInComputer(rs.getString("computer_group_membership_map_group_to_field_in_computer"));
        setComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN(rs.getInt("computer_group_membership_map_group_to_field_in_computer_use_dn") == 1);
        setComputerGroupMemembershipMapComputerMembershipToFieldInGroup(rs.getString("computer_group_membership_map_computer_to_field_in_group"));
        setComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN(rs.getInt("computer_group_membership_map_computer_to_field_in_group_use_dn") == 1);

        // Server type is set last. The UUID fallback and isBindableUUID in the mapping objects
        // read serverType when they are called, so this order does not change their results.
        setServerType(rs.getString("server_type"));
    }

    /**
     * Reads lps_connection_settings_id, lps_bind_address and lps_bind_port into the proxy fields
     * that getUrl and isLpsConnectionEnabled use.
     */
    protected void applyLpsConnectionSettingsFromResultSet(ResultSet rs) throws SQLException {
        setLpsConnectionSettingsId(rs.getInt("lps_connection_settings_id"));
        setLpsBindAddress(rs.getString("lps_bind_address"));
        setLpsBindPort(rs.getInt("lps_bind_port"));
    }

    /**
     * The hash depends only on the name. Two servers with equal names, or both with null names,
     * hash the same. Example: a null name gives 31 * 1 + 0 = 31, and the name "AD" gives 31 +
     * "AD".hashCode().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * Each CRUD method creates a new LDAPServerHelper and passes it this object, or its id, with
     * the acting account. The helper's result is returned unchanged.
     */
    @Override
    public boolean create(Account user) {
        return new LDAPServerHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Reads by the current id, so an object never saved asks the helper for id -1.
        return new LDAPServerHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new LDAPServerHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new LDAPServerHelper().delete(this, user);
    }

    @Override
    public int getID() {
        return id;
    }

    /**
     * Type constant that identifies LDAP servers among CRUD objects.
     */
    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_LDAP_SERVER;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses the uploaded bytes as one X.509 certificate with CertificateUtils.byteToCert. A null
     * result or any exception puts the same format message on fileUploadStats and leaves
     * ldapsCertificate unchanged. fileIdentifier and parameters are not read.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem,
            FileUploadListener.FileUploadStats fileUploadStats, Map<String, String> parameters) {
        String errorMessage = "Certificate must be in DER/PEM format";

        try  {
            // FileItem.get() returns the whole upload as a byte array in memory.
            X509Certificate x509Certificate = CertificateUtils.byteToCert(fileItem.get());
            if (x509Certificate != null) {
                this.ldapsCertificate = x509Certificate;
            } else {
                fileUploadStats.setErrorMessage(errorMessage);
            }
        } catch (Exception e) {
            fileUploadStats.setErrorMessage(errorMessage);
        }
    }

    public String getConnectionIsUsedFor() {
        return connectionIsUsedFor;
    }

    public void setConnectionIsUsedFor(String connectionIsUsedFor) {
        this.connectionIsUsedFor = connectionIsUsedFor;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public int getConnectionOpenTimeout() {
        return connectionOpenTimeout;
    }

    public void setConnectionOpenTimeout(int connectionOpenTimeout) {
        this.connectionOpenTimeout = connectionOpenTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public DirContext getContext() {
        return context;
    }

    public void setContext(DirContext context) {
        this.context = context;
    }

    public boolean isAllowWildcardSearches() {
        return allowWildcardSearches;
    }

    public void setAllowWildcardSearches(boolean allowWildcardSearches) {
        this.allowWildcardSearches = allowWildcardSearches;
    }

    public String getReferrals() {
        return referrals;
    }

    public void setReferrals(String referrals) {
        this.referrals = referrals;
    }

    public boolean isPooling() {
        return pooling;
    }

    public void setPooling(boolean pooling) {
        this.pooling = pooling;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     * Values of zero or less are replaced. Example: 0 or -5 stores 500, while 1000 stores 1000
     * unchanged.
     */
    public void setMaxPageSize(int maxPageSize) {
        if (maxPageSize <= 0)
            this.maxPageSize = 500;
        else
            this.maxPageSize = maxPageSize;
    }

    public String getUrl() {
        if (!isLpsConnectionEnabled()) {
            return String.format(LDAP_PROVIDER_URL_FORMAT, getHostname(), getPort());
        } else {
            return String.format(LDAP_PROVIDER_URL_FORMAT, getLpsBindAddress(), getLpsBindPort());
        }
    }

    /**
     * A proxy counts as enabled whenever the settings id differs from LPS_UNASSIGNED_ID. This
     * method does not check that settings with that id exist.
     */
    protected boolean isLpsConnectionEnabled() {
        return getLpsConnectionSettingsId() != LPS_UNASSIGNED_ID;
    }

    /**
     * The proxy socket factory is used only when a proxy is assigned and SSL is off. With SSL on,
     * getEnvironment keeps the LDAPS socket factory.
     */
    protected boolean useLpsSslSocketFactory() {
        return isLpsConnectionEnabled() && !isSsl();
    }

    public String getDistinguishedUsername() {
        return distinguishedUsername;
    }

    public void setDistinguishedUsername(String distinguishedUsername) {
        this.distinguishedUsername = distinguishedUsername;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Expects cleartext. The ResultSet constructor decrypts before calling it, and set_account
     * passes the given text unchanged.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public int getLpsConnectionSettingsId() {
        return lpsConnectionSettingsId;
    }

    public void setLpsConnectionSettingsId(int lpsConnectionSettingsId) {
        this.lpsConnectionSettingsId = lpsConnectionSettingsId;
    }

    public String getLpsBindAddress() {
        return lpsBindAddress;
    }

    public void setLpsBindAddress(String lpsBindAddress) {
        this.lpsBindAddress = lpsBindAddress;
    }

    public int getLpsBindPort() {
        return lpsBindPort;
    }

    public void setLpsBindPort(int lpsBindPort) {
        this.lpsBindPort = lpsBindPort;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public LDAPUserObject getUserObject() {
        return userObject;
    }

    public LDAPObject getUserGroupObject() {
        return userGroupObject;
    }

    public LDAPObject getUserGroupLookupObject() {
        return userGroupLookupObject;
    }

    public LDAPComputerObject getComputerObject() {
        return computerObject;
    }

    public LDAPObject getComputerGroupObject() {
        return computerGroupObject;
    }

    public String getUserGroupMemembershipMapUserMembershipToFieldInGroup() {
        return userGroupMemembershipMapUserMembershipToFieldInGroup;
    }

    public void setUserGroupMemembershipMapUserMembershipToFieldInGroup(
            String userGroupMemembershipMapUserMembershipToFieldInGroup) {
        this.userGroupMemembershipMapUserMembershipToFieldInGroup = userGroupMemembershipMapUserMembershipToFieldInGroup;
    }

    public String getUserGroupMemembershipMapGroupMembershipToFieldInUser() {
        return userGroupMemembershipMapGroupMembershipToFieldInUser;
    }

    public void setUserGroupMemembershipMapGroupMembershipToFieldInUser(
            String userGroupMemembershipMapGroupMembershipToFieldInUser) {
        this.userGroupMemembershipMapGroupMembershipToFieldInUser = userGroupMemembershipMapGroupMembershipToFieldInUser;
    }

    public String getUserGroupMemembershipLookupAppendToUsername() {
        return userGroupMemembershipLookupAppendToUsername;
    }

    public void setUserGroupMemembershipLookupAppendToUsername(
            String userGroupMemembershipLookupAppendToUsername) {
        this.userGroupMemembershipLookupAppendToUsername = userGroupMemembershipLookupAppendToUsername;
    }

    public boolean isUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups() {
        return userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups;
    }

    public void setUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups(
            boolean userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups) {
        this.userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups = userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups;
    }

    public void setUserGroupMemembershipIsStoredIn(int userGroupMemembershipIsStoredIn) {
        this.userGroupMemembershipIsStoredIn = userGroupMemembershipIsStoredIn;
    }

    public int getUserGroupMemembershipIsStoredIn() {
        return userGroupMemembershipIsStoredIn;
    }

    public boolean isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN() {
        return userGroupMemembershipMapUserMembershipToFieldInGroupUseDN;
    }

    public void setUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN(
            boolean userGroupMemembershipMapUserMembershipToFieldInGroupUseDN) {
        this.userGroupMemembershipMapUserMembershipToFieldInGroupUseDN = userGroupMemembershipMapUserMembershipToFieldInGroupUseDN;
    }

    public boolean isUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN() {
        return userGroupMemembershipMapGroupMembershipToFieldInUserUseDN;
    }

    public void setUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN(
            boolean userGroupMemembershipMapGroupMembershipToFieldInUserUseDN) {
        this.userGroupMemembershipMapGroupMembershipToFieldInUserUseDN = userGroupMemembershipMapGroupMembershipToFieldInUserUseDN;
    }

    public int getComputerGroupMembershipIsStoredIn() {
        return computerGroupMembershipIsStoredIn;
    }

    public void setComputerGroupMembershipIsStoredIn(
            int computerGroupMembershipIsStoredIn) {
        this.computerGroupMembershipIsStoredIn = computerGroupMembershipIsStoredIn;
    }

    public String getComputerGroupMemembershipMapComputerMembershipToFieldInGroup() {
        return computerGroupMemembershipMapComputerMembershipToFieldInGroup;
    }

    public void setComputerGroupMemembershipMapComputerMembershipToFieldInGroup(
            String computerGroupMemembershipMapComputerMembershipToFieldInGroup) {
        this.computerGroupMemembershipMapComputerMembershipToFieldInGroup = computerGroupMemembershipMapComputerMembershipToFieldInGroup;
    }

    public String getComputerGroupMemembershipMapGroupMembershipToFieldInComputer() {
        return computerGroupMemembershipMapGroupMembershipToFieldInComputer;
    }

    public void setComputerGroupMemembershipMapGroupMembershipToFieldInComputer(
            String computerGroupMemembershipMapGroupMembershipToFieldInComputer) {
        this.computerGroupMemembershipMapGroupMembershipToFieldInComputer = computerGroupMemembershipMapGroupMembershipToFieldInComputer;
    }

    public boolean isComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN() {
        return computerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN;
    }

    public void setComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN(boolean computerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN) {
        this.computerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN = computerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN;
    }

    public boolean isComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN() {
        return computerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN;
    }

    public void setComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN(boolean computerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN) {
        this.computerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN = computerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN;
    }

    public String getUserGroupLookupObjectMapUsernameTo() {
        return userGroupLookupObjectMapUsernameTo;
    }

    public void setUserGroupLookupObjectMapUsernameTo(String userGroupLookupObjectMapUsernameTo) {
        this.userGroupLookupObjectMapUsernameTo = userGroupLookupObjectMapUsernameTo;
    }

    public String getUserGroupLookupObjectMapGroupIDTo() {
        return userGroupLookupObjectMapGroupIDTo;
    }

    public void setUserGroupLookupObjectMapGroupIDTo(String userGroupLookupObjectMapGroupIDTo) {
        this.userGroupLookupObjectMapGroupIDTo = userGroupLookupObjectMapGroupIDTo;
    }

    public String getAssistantUser1() {
        return assistantUser1;
    }

    public void setAssistantUser1(String assistantUser1) {
        this.assistantUser1 = assistantUser1;
    }

    public String getAssistantUser2() {
        return assistantUser2;
    }

    public void setAssistantUser2(String assistantUser2) {
        this.assistantUser2 = assistantUser2;
    }

    public String getAssistantGroup1() {
        return assistantGroup1;
    }

    public void setAssistantGroup1(String assistantGroup1) {
        this.assistantGroup1 = assistantGroup1;
    }

    public String getAssistantGroup2() {
        return assistantGroup2;
    }

    public void setAssistantGroup2(String assistantGroup2) {
        this.assistantGroup2 = assistantGroup2;
    }

    public X509Certificate getLdapsCertificate() {
        return ldapsCertificate;
    }

    /**
     * Suggests a search base from defaultDomain. An empty domain returns a fixed placeholder
     * chosen by server type. A domain with no dot returns an empty string, because the loops below
     * never run.
     */
    public String getDefaultSearchBase() {

        if (defaultDomain.equals("")) {
            if (serverType.equals(SERVER_TYPE_EDIRECTORY)) return "OU=company,O=com";
            else return "DC=server,DC=com";
        } else {
            String result = "";

            if (serverType.equals(SERVER_TYPE_EDIRECTORY)) {

                // eDirectory form: every label except the last becomes "ou=label,", and the last
                // becomes "o=label". Example: "corp.example.com" gives "ou=corp,ou=example,o=com".
                int currentIndex = 0;

                // The try is what ends the loop. After the last label currentIndex is -1, indexOf
                // treats a negative start as 0 and finds a dot again, and substring is then called
                // with start -1 and throws. The empty catch swallows that, and the text built so
                // far is returned.
                try {
                    while(defaultDomain.indexOf('.', currentIndex) != -1) {
                        int lastIndex = currentIndex;
                        // Moves to the dot after the one just found. -1 means the piece from
                        // lastIndex to the end of the string is the final label.
                        currentIndex = defaultDomain.indexOf('.', currentIndex + 1);

                        String thisDC;

                        // Each piece runs from lastIndex to the next dot. Every piece after the
                        // first begins with the dot at lastIndex, which the next check removes.
                        if(currentIndex != -1)
                            thisDC = defaultDomain.substring(lastIndex, defaultDomain.indexOf('.', lastIndex + 1));
                        else
                            thisDC = defaultDomain.substring(lastIndex, defaultDomain.length());

                        // Strips the dot carried over from the previous boundary. The first label
                        // starts at index 0 and has none.
                        if(thisDC.substring(0, 1).equals("."))
                            thisDC = thisDC.substring(1, thisDC.length());

                        if(currentIndex != -1) {
                            result += "ou=" + thisDC;
                            result += ",";
                        } else {
                            result += "o=" + thisDC;
                        }
                    }
                } catch(Exception e) {

                }
            } else {
                // Form for every server type other than eDirectory: each label becomes "DC=label",
                // and labels are joined by commas. The loop ends through the catch below in the
                // same way as the eDirectory branch.
                int currentIndex = 0;

                try {
                    // Trace for "corp.example.com": the first pass takes "corp", the second takes
                    // ".example" and strips it to "example", and the third takes ".com" and strips
                    // it to "com". The result is "DC=corp,DC=example,DC=com", with no comma after
                    // the last label because currentIndex is -1 there.
                    while(defaultDomain.indexOf('.', currentIndex) != -1) {
                        int lastIndex = currentIndex;
                        currentIndex = defaultDomain.indexOf('.', currentIndex + 1);

                        String thisDC;

                        if(currentIndex != -1) {
                            thisDC = defaultDomain.substring(lastIndex, defaultDomain.indexOf('.', lastIndex + 1));
                        } else {
                            thisDC = defaultDomain.substring(lastIndex, defaultDomain.length());
                        }

                        if(thisDC.substring(0, 1).equals("."))
                            thisDC = thisDC.substring(1, thisDC.length());

                        result += "DC=" + thisDC;

                        if(currentIndex != -1) {
                            result += ",";
                        }
                    }
                } catch(Exception e) {

                }
            }

            // Holds whatever was appended before the loop ended. It is empty for a dotless domain.
            return result;
        }
    }

    /**
     * Builds a new JNDI environment for binding as the configured service account through the Sun
     * LDAP context factory. Each call returns a new Hashtable, so callers may change it freely.
     * Each call also runs getLDAPBinaryEncodings, which asks LDAPServerHelper for every LDAP
     * server.
     */
    public Hashtable<String, String> getEnvironment() {
        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, getAuthenticationType());

        // Hashtable refuses null values, so a null bind DN or password here would make put throw
        // NullPointerException. Both fields start as empty strings.
        env.put(Context.SECURITY_PRINCIPAL, distinguishedUsername);
        env.put(Context.SECURITY_CREDENTIALS, password);

        // An empty referrals value leaves the property out so the provider default applies.
        // "follow" or "ignore" is passed through.
        if (!"".equals(referrals)) {
            env.put(Context.REFERRAL, referrals);
        }

        if (ssl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactory.class.getName());
        }

        // Placed after the SSL branch so that it would take precedence. useLpsSslSocketFactory
        // requires SSL off, so this and the SSL branch never both apply.
        if (useLpsSslSocketFactory()) {
            env.put("java.naming.ldap.factory.socket", LpsSslSocketFactory.class.getName());
        }

        // Seconds are turned into the millisecond strings the Sun provider expects. Example: an
        // open timeout of 15 becomes "15000", and a read timeout of 60 becomes "60000".
        env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(connectionOpenTimeout*1000));
        env.put("com.sun.jndi.ldap.read.timeout", Integer.toString(connectionTimeout*1000));

        // The JNDI LDAP provider returns the attributes named in this space-separated list as byte
        // arrays instead of strings, which keeps GUID and SID values as raw bytes.
        env.put("java.naming.ldap.attributes.binary", getLDAPBinaryEncodings());

        return env;
    }

    /**
     * Same environment as getEnvironment(), but binding with the given principal and credentials
     * instead of the service account. u and p go in unchanged, and a null for either makes
     * Hashtable.put throw NullPointerException.
     */
    public Hashtable<String, String> getEnvironment(String u, String p) {
        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getUrl());
        env.put(Context.SECURITY_AUTHENTICATION, getAuthenticationType());

        env.put(Context.SECURITY_PRINCIPAL, u);
        env.put(Context.SECURITY_CREDENTIALS, p);

        if (!"".equals(referrals)) {
            env.put(Context.REFERRAL, referrals);
        }

        if (ssl) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactory.class.getName());
        }

        if (useLpsSslSocketFactory()) {
            env.put("java.naming.ldap.factory.socket", LpsSslSocketFactory.class.getName());
        }

        env.put("com.sun.jndi.ldap.connect.timeout", Integer.toString(connectionOpenTimeout * 1000));

        env.put("java.naming.ldap.attributes.binary", getLDAPBinaryEncodings());

        return env;
    }


    /**
     * Built once and cached. A new SearchControls defaults to one-level scope, so subtree scope is
     * set only when the user mapping asks for all subtrees. A later setAllSubtrees call does not
     * update an instance already cached, and every caller gets the same instance.
     */
    public SearchControls getUserSearchControls() {

        if (userSearchControls == null) {

            userSearchControls = new SearchControls();
            if (getUserObject().isAllSubtrees())
                userSearchControls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        }
        return userSearchControls;
    }

    /**
     * Same lazy caching, based on the user group mapping's scope.
     * getUserGroupMembershipSearchControls also returns this instance when the member-attribute
     * restriction is off.
     */
    public SearchControls getUserGroupSearchControls() {

        if (userGroupSearchControls == null) {

            userGroupSearchControls = new SearchControls();
            if (getUserGroupObject().isAllSubtrees())
                userGroupSearchControls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        }
        return userGroupSearchControls;
    }

    /**
     * Returns the subject DN of the uploaded certificate, or an empty string when none has been
     * uploaded on this instance.
     */
    public String getCertificateSubject() {

        if (ldapsCertificate != null && ldapsCertificate.getSubjectDN() != null)
            return ldapsCertificate.getSubjectDN().getName();
        return "";
    }

    public boolean isMappingIncludedInReturnAttr() {
        return includeMappingInReturnAttr;
    }

    public void setIncludeMappingInReturnAttr(boolean includeMappingInReturnAttr) {
        this.includeMappingInReturnAttr = includeMappingInReturnAttr;
    }

    /**
     * With includeMappingInReturnAttr set, each call builds new, uncached controls that request
     * only the group's member attribute, for example {"member"}, with scope taken from the group
     * mapping. Otherwise the shared cached group controls are returned, and they request all
     * attributes.
     */
    public SearchControls getUserGroupMembershipSearchControls() {

        if (isMappingIncludedInReturnAttr()) {
            // only the user membership attribute of the group is returned
            SearchControls sc = new SearchControls();
            if (getUserGroupObject().isAllSubtrees())
                sc.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[]{this.getUserGroupMemembershipMapUserMembershipToFieldInGroup()});
            return sc;
        } else {
            return getUserGroupSearchControls();
        }
    }

    /**
     * Same lazy caching as the other getters, based on the lookup object's scope.
     */
    public SearchControls getUserGroupLookupObjectSearchControls() {

        if (userGroupLookupObjectSearchControls == null) {

            userGroupLookupObjectSearchControls = new SearchControls();
            if (getUserGroupLookupObject().isAllSubtrees())
                userGroupLookupObjectSearchControls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        }
        return userGroupLookupObjectSearchControls;
    }

    /**
     * Cached computer controls. Subtree scope only when the computer mapping asks for all
     * subtrees; otherwise the one-level default.
     */
    public SearchControls getComputerSearchControls() {

        if (computerSearchControls == null) {

            computerSearchControls = new SearchControls();
            if (getComputerObject().isAllSubtrees())
                computerSearchControls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        }
        return computerSearchControls;
    }

    /**
     * Cached computer group controls, built the same way from the computer group mapping.
     */
    public SearchControls getComputerGroupSearchControls() {

        if (computerGroupSearchControls == null) {

            computerGroupSearchControls = new SearchControls();
            if (getComputerGroupObject().isAllSubtrees())
                computerGroupSearchControls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        }
        return computerGroupSearchControls;
    }

    /**
     * Overwrites mappings with standard attribute names for the current serverType and connection
     * purpose, so set both of those first. Only the fields named in the chosen branch change;
     * every other mapping keeps its value. A custom type, and any computer connection that is not
     * Open Directory, changes nothing.
     */
    public void populateDefaults() {
        // Compared case-insensitively, so "Users" also takes the user branch. Any other value,
        // including "computers", takes the computer branch.
        if (connectionIsUsedFor.equalsIgnoreCase(CONNECTION_IS_USED_FOR_USERS)) {
            if (serverType.equals(SERVER_TYPE_EDIRECTORY)) {
                userObject.setMapNameTo("cn");
                userObject.setMapIDTo("uid");
                userObject.setObjectClassValues("ndsLoginProperties, Top, organizationalPerson, inetOrgPerson, Person");

                // eDirectory stores member DNs in the group's member attribute, so DN use is
                // switched on before the group mappings are set.
                setUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN(true);

                userObject.setMapFullNameTo("fullname");
                userObject.setMapEmailTo("mail");

                // Written to the field directly. This has the same effect as the setter, which
                // only assigns.
                userGroupMemembershipIsStoredIn = GROUP_MEMBERSHIP_STORED_IN_GROUPS;

                userGroupObject.setMapNameTo("cn");
                userGroupObject.setMapIDTo("cn");
                // For eDirectory the object classes go onto the lookup-object mapping, while the
                // group object keeps its current classes.
                userGroupLookupObject.setObjectClassValues("groupOfNames, Top");

                userGroupMemembershipMapUserMembershipToFieldInGroup = "member";
            } else if (serverType.equals(SERVER_TYPE_OPEN_DIRECTORY)) {
                userObject.setMapNameTo("uid");
                userObject.setMapIDTo("uidNumber");
                userObject.setObjectClassValues("inetOrgPerson, posixAccount, shadowAccount, apple-user, extensibleObject");
                userObject.setMapFullNameTo("cn");
                userObject.setMapEmailTo("mail");

                // Open Directory groups list members by uid in memberUid, so membership is stored
                // in groups and DN use is left as it was.
                userGroupMemembershipIsStoredIn = GROUP_MEMBERSHIP_STORED_IN_GROUPS;

                userGroupObject.setMapNameTo("cn");
                userGroupObject.setMapIDTo("gidNumber");
                userGroupLookupObject.setObjectClassValues("posixGroup, apple-group, extensibleObject");

                userGroupMemembershipMapUserMembershipToFieldInGroup = "memberUid";

            } else if (serverType.equals(SERVER_TYPE_ACTIVE_DIRECTORY)) {
                // Active Directory defaults. Building and room both map to streetAddress, and the
                // email comes from userPrincipalName.
                userObject.setMapNameTo("sAMAccountName");
                userObject.setMapIDTo("uSNCreated");
                userObject.setObjectClassValues("organizationalPerson, user");
                userObject.setMapEmailTo("userPrincipalName");
                userObject.setMapFullNameTo("displayName");
                userObject.setMapDepartmentTo("department");
                userObject.setMapBuildingTo("streetAddress");
                userObject.setMapRoomTo("streetAddress");
                userObject.setMapPhoneTo("telephoneNumber");
                userObject.setMapPositionTo("title");

                // Active Directory keeps membership on the user through memberOf, which holds
                // group DNs, hence the DN flag set next.
                userGroupMemembershipIsStoredIn = GROUP_MEMBERSHIP_STORED_IN_USERS;
                setUserGroupMemembershipMapGroupMembershipToFieldInUser("memberOf");
                setUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN(true);
                userGroupObject.setMapNameTo("name");
                userGroupObject.setMapIDTo("uSNCreated");
                userGroupObject.setObjectClassValues("group");
            }
        } else {
            // Open Directory computers: membership is listed on the computer-list group in
            // apple-computers.
            if (serverType.equals(SERVER_TYPE_OPEN_DIRECTORY)) {
                computerObject.setObjectClassValues("apple-computer");
                computerObject.setMapNameTo("cn");
                computerObject.setMapMACAddressTo("macAddress");

                computerGroupObject.setObjectClassValues("apple-computer-list");
                computerGroupObject.setMapNameTo("cn");

                setComputerGroupMembershipIsStoredIn(COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS);
                setComputerGroupMemembershipMapComputerMembershipToFieldInGroup("apple-computers");
            } else if (serverType.equals(SERVER_TYPE_ACTIVE_DIRECTORY)) {
                // no computer defaults for Active Directory
            }
        }
    }

    /**
     * Renders the configuration with ObjectDescriptionWriter, as HTML or as plain text. Connection
     * fields come first, then the proxy and bind settings, then the user or the computer mappings
     * according to connectionIsUsedFor. The password is never written.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);

        description.addAttribute("Connection used for", connectionIsUsedFor, false);
        description.addAttribute("Hostname", hostname, false);
        description.addAttribute("Port", port);

        // Proxy details go right after host and port, so the effective endpoint appears together.
        addLpsAttributes(description);

        description.addAttribute("SSL", ssl);
        description.addAttribute("Open Timeout", connectionOpenTimeout);
        description.addAttribute("Connection Timeout", connectionTimeout);
        description.addAttribute("Wildcard Searches", allowWildcardSearches);
        description.addAttribute("Referrals", referrals, true);

        description.addSectionBreak();

        description.addAttribute("Authentication", getAuthenticationType(), false);
        description.addAttribute("Distingushed Name", distinguishedUsername, true);

        description.addSectionBreak();

        // Exact, case-sensitive match, unlike populateDefaults. Any value other than "users" shows
        // the computer section.
        if (connectionIsUsedFor.equals(CONNECTION_IS_USED_FOR_USERS)) {
            description.addAttribute("User Object Class Limitation", userObject.getMapToAllObjectClassValuesString(), true);
            description.addAttribute("User Object Class(es)", userObject.getObjectClassValues(), true);
            description.addAttribute("User Search Base", userObject.getSearchBase(), true);
            description.addAttribute("User Search Scope", userObject.getAllSubtreesValueString(), true);
            description.addAttribute("Map User ID to", userObject.getMapIDTo(), true);
            description.addAttribute("Map Username to", userObject.getMapNameTo(), true);
            description.addAttribute("Map Real Name to", userObject.getMapFullNameTo(), true);
            description.addAttribute("Map Email Address to", userObject.getMapEmailTo(), true);
            description.addAttribute("Append to Email Address", userObject.getAppendToEmail(), true);
            description.addAttribute("Map Department to", userObject.getMapDepartmentTo(), true);
            description.addAttribute("Map Building to", userObject.getMapBuildingTo(), true);
            description.addAttribute("Map Room to", userObject.getMapRoomTo(), true);
            description.addAttribute("Map Phone to", userObject.getMapPhoneTo(), true);
            description.addAttribute("Map Position to", userObject.getMapPositionTo(), true);
            description.addAttribute("Map User UUID to", userObject.getMapUUIDTo(), true);

            description.addSectionBreak();

            description.addAttribute("User Group Object Class Limitation", userGroupObject.getMapToAllObjectClassValuesString(), true);
            description.addAttribute("User Group Object Class(es)", userGroupObject.getObjectClassValues(), true);
            description.addAttribute("User Group Search Base", userGroupObject.getSearchBase(), true);
            description.addAttribute("User Group Search Scope", userGroupObject.getAllSubtreesValueString(), true);
            description.addAttribute("Map Group ID to", userGroupObject.getMapIDTo(), true);
            description.addAttribute("Map Group Name to", userGroupObject.getMapNameTo(), true);
            description.addAttribute("Map Group UUID to", userGroupObject.getMapUUIDTo(), true);

            description.addSectionBreak();

            // Shows only the fields used by the current membership mode: the group's member
            // attribute, the user's groups attribute with its options, or the lookup-object
            // mapping.
            if (userGroupMemembershipIsStoredIn == GROUP_MEMBERSHIP_STORED_IN_GROUPS) {
                description.addAttribute("Membership Location", "Group Object", true);
                description.addAttribute("Member User Mapping", userGroupMemembershipMapUserMembershipToFieldInGroup, true);
                description.addAttribute("Use distinguished name", userGroupMemembershipMapUserMembershipToFieldInGroupUseDN);
            } else if (userGroupMemembershipIsStoredIn == GROUP_MEMBERSHIP_STORED_IN_USERS) {
                description.addAttribute("Membership Location", "User Object", true);
                description.addAttribute("Group Membership Mapping", userGroupMemembershipMapGroupMembershipToFieldInUser, true);
                description.addAttribute("Append to name", userGroupMemembershipLookupAppendToUsername, true);
                description.addAttribute("Use distinguished name", userGroupMemembershipMapGroupMembershipToFieldInUserUseDN);
                description.addAttribute("Use recursive group searches", userGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups);
            } else {
                description.addAttribute("Membership Location", "Lookup Object", true);
                description.addAttribute("Group Lookup Object Class Limitation", userGroupLookupObject.getMapToAllObjectClassValuesString(), true);
                description.addAttribute("Group Lookup Object Class(es)", userGroupLookupObject.getObjectClassValues(), true);
                description.addAttribute("Group Lookup Search Base", userGroupLookupObject.getSearchBase(), true);
                description.addAttribute("Group Lookup Search Scope", userGroupLookupObject.getAllSubtreesValueString(), true);
                description.addAttribute("Username Mapping", userGroupLookupObjectMapUsernameTo, true);
                description.addAttribute("Group ID Mapping", userGroupLookupObjectMapGroupIDTo, true);
            }
        } else {
            // The computer section lists the class filter, search base, scope and MAC mapping. The
            // computer name mapping is not shown here.
            description.addAttribute("Computer Object Class Limitation", computerObject.getMapToAllObjectClassValuesString(), true);
            description.addAttribute("Computer Object Class(es)", computerObject.getObjectClassValues(), true);
            description.addAttribute("Computer Search Base", computerObject.getSearchBase(), true);
            description.addAttribute("Computer Search Scope", computerObject.getAllSubtreesValueString(), true);
            description.addAttribute("Map MAC Address to", computerObject.getMapMACAddressTo(), true);

            description.addSectionBreak();

            description.addAttribute("Computer Group Object Class Limitation", computerGroupObject.getMapToAllObjectClassValuesString(), true);
            description.addAttribute("Computer Group Object Class(es)", computerGroupObject.getObjectClassValues(), true);
            description.addAttribute("Computer Group Search Base", computerGroupObject.getSearchBase(), true);
            description.addAttribute("Computer Group Search Scope", computerGroupObject.getAllSubtreesValueString(), true);
            description.addAttribute("Map Computer Group Name to", computerGroupObject.getMapNameTo(), true);
        }
        return description.toString();
    }

    /**
     * Always writes whether a proxy is assigned. When one is, it writes the address and port of
     * the stored proxy settings for that id.
     */
    public void addLpsAttributes(ObjectDescriptionWriter description) {
        description.addAttribute(LDAP_PROXY_SERVER_DESCRIPTION, isLpsConnectionEnabled());
        if (isLpsConnectionEnabled()) {
            // Looks up the settings by id through the Spring-provided helper. The address and port
            // shown come from those settings, not from this object's lpsBindAddress and
            // lpsBindPort. If no settings are found, only the enabled flag is written.
            LpsConnectionSettings lpsConnectionSetting = getLpsServerSettingsHelper().findLpsConnectionSettings(getLpsConnectionSettingsId());
            if(lpsConnectionSetting != null) {
                description.addAttribute(PROXY_BINDING_ADDRESS_DESCRIPTION, lpsConnectionSetting.getLpsBindAddress(), true);
                description.addAttribute(PROXY_BINDING_PORT_DESCRIPTION, lpsConnectionSetting.getLpsBindPort().intValue());
            }
        }
    }


    /**
     * Returns the space-separated names of attributes the LDAP provider should return as binary:
     * objectGUID and objectSid every time, plus the user and user-group UUID attribute of every
     * server returned by LDAPServerHelper.getLDAPServers(). The map works as a set, so duplicates
     * appear once.
     */
    private static String getLDAPBinaryEncodings() {
        String encodings = "";
        List<LDAPServer> ldapServers = LDAPServerHelper.getLDAPServers();
        Map<String, String> objectUuids = new HashMap<String, String>();
        objectUuids.put(DEFAULT_AD_UUID, DEFAULT_AD_UUID);
        objectUuids.put("objectSid", "objectSid");
        // getMapUUIDTo falls back to a default attribute when a mapping is blank, so each server
        // adds its effective UUID attributes. Example: an Open Directory server with blank
        // mappings adds apple-generateduid.
        for (LDAPServer ldapServer : ldapServers) {
            String uuid = ldapServer.getUserObject().getMapUUIDTo();
            if (StringUtils.isNotBlank(uuid)) {
                objectUuids.put(uuid, uuid);
            }

            uuid = ldapServer.getUserGroupObject().getMapUUIDTo();
            if (StringUtils.isNotBlank(uuid)) {
                objectUuids.put(uuid, uuid);
            }
        }

        // HashMap iteration order is not specified, so the order of names may vary. The provider
        // treats the list as a set. Example: only default AD servers give "objectGUID objectSid"
        // in some order.
        for(String uuid : objectUuids.keySet()) {
            encodings += " " + uuid;
        }
        // Drops the leading space added before the first name. The two fixed entries make sure
        // there is one.
        return encodings.substring(1);
    }

    /**
     * Reads certificates from the LDAPS keystore through the JSSKeystoreHelper singleton. Returns
     * an empty map rather than null when no such keystore exists. Keystore failures reach the
     * caller as GeneralSecurityException or IOException.
     */
    public Map<String, X509Certificate> getLdapsCertificates() throws GeneralSecurityException, IOException {
        JSSKeystore keystore = JSSKeystoreHelper.getInstance().getKeystoreForType(KeystoreType.LDAPS);
        return keystore != null ? keystore.getCertificates() : new HashMap<String, X509Certificate>();
    }


    /**
     * Mapping for one kind of directory object: where to search, which object classes to require
     * and which attributes hold name, ID and UUID. It is an inner, non-static class, so its
     * filters and UUID fallback read the enclosing server's serverType, allowWildcardSearches and
     * userObject at call time.
     */
    public class LDAPObject {
        private String searchBase = "";
        /**
         * True requires every listed object class (&); false accepts any of them (|). It matters
         * only when objectClassValues contains a comma.
         */
        private boolean mapToAllObjectClassValues = true;
        private String objectClassValues = "";
        /**
         * True gives subtree scope in the search controls; false leaves one-level scope.
         */
        private boolean allSubtrees = true;
        private String mapNameTo = "";
        private String mapIDTo = "";
        private String mapUUIDTo = ""; // blank falls back to the server type's default UUID attribute

        public String getSearchBase() {
            return searchBase;
        }

        public void setSearchBase(String searchBase) {
            this.searchBase = searchBase;
        }

        public boolean isMapToAllObjectClassValues() {
            return mapToAllObjectClassValues;
        }

        public String getMapToAllObjectClassValuesString() {
            if (mapToAllObjectClassValues) {
                return MAP_OBJECT_CLASS_TO_ALL;
            } else {
                return MAP_OBJECT_CLASS_TO_ANY;
            }
        }

        public void setMapToAllObjectClassValues(boolean mapToAllObjectClassValues) {
            this.mapToAllObjectClassValues = mapToAllObjectClassValues;
        }

        public String getObjectClassValues() {
            return objectClassValues;
        }

        public void setObjectClassValues(String objectClassValues) {
            this.objectClassValues = objectClassValues;
        }

        public boolean isAllSubtrees() {
            return allSubtrees;
        }

        public String getAllSubtreesValueString() {
            if (allSubtrees) {
                return SEARCH_IN_ALL_SUBTREES;
            } else {
                return SEARCH_IN_FIRST_LEVEL_ONLY;
            }
        }

        public void setAllSubtrees(boolean allSubtrees) {
            this.allSubtrees = allSubtrees;
        }

        /**
         * True only when the enclosing server is Active Directory, decided by serverType at call
         * time.
         */
        public boolean isBindableUUID() {
            if (SERVER_TYPE_ACTIVE_DIRECTORY.equals(serverType)) {
                return true;
            } else {
                return false;
            }
        }

        public String getMapNameTo() {
            return mapNameTo;
        }

        public void setMapNameTo(String mapNameTo) {
            this.mapNameTo = mapNameTo;
        }

        public String getMapIDTo() {
            return mapIDTo;
        }

        public void setMapIDTo(String mapIDTo) {
            this.mapIDTo = mapIDTo;
        }
        /**
         * The fallback follows the enclosing server's serverType when called. Example: a blank
         * mapping on an "od" server returns "apple-generateduid", on "ed" it returns "GUID", and
         * on "cust" it returns "entryUUID".
         */
        public String getMapUUIDTo() {
            String uuid = mapUUIDTo;
            if (StringUtils.isBlank(uuid)) {
                if (SERVER_TYPE_ACTIVE_DIRECTORY.equals(serverType)) {
                    uuid = DEFAULT_AD_UUID;
                } else if (SERVER_TYPE_OPEN_DIRECTORY.equals(serverType)) {
                    uuid = DEFAULT_OD_UUID;
                } else if (SERVER_TYPE_EDIRECTORY.equals(serverType)) {
                    uuid = DEFAULT_ED_UUID;
                } else {
                    uuid = DEFAULT_UUID;
                }
            }
            return uuid;
        }

        public void setMapUUIDTo(String mapUUIDTo) {
            this.mapUUIDTo = mapUUIDTo;
        }

        /**
         * One name gives a single equality term. Several names give an OR group. Example:
         * mapNameTo "cn" and ["a","b"] give "(|(cn=a)(cn=b))" before the class filter is added. An
         * empty list falls into the else branch and yields the empty group "(|)".
         */
        public String getFilterForNames(List<String> names) {
            if (names.size() == 1) {
                return generateFilter("(" + mapNameTo + "=" + LDAPUtils.escapeLDAPSearchFilter(names.get(0)) + ")");
            } else {
                StringBuffer namesFilter = new StringBuffer();
                namesFilter.append("(|");
                for (String name : names) {
                    // Each value is passed through LDAPUtils.escapeLDAPSearchFilter. The attribute
                    // name from mapNameTo is inserted as stored.
                    namesFilter.append("(" + mapNameTo + "=" + LDAPUtils.escapeLDAPSearchFilter(name) + ")");
                }
                namesFilter.append(")");
                return generateFilter(namesFilter.toString());
            }
        }

        /**
         * The value is wrapped in asterisks only when the caller asks for a wildcard and the
         * server allows wildcard searches. Example: "jo" with both gives "(cn=*jo*)". With either
         * one false it gives "(cn=jo)". The escaped value is used in both cases.
         */
        public String getFilterForName(String value, boolean wildcard) {

            if (wildcard && allowWildcardSearches)
                return generateFilter("(" + mapNameTo + "=*" + LDAPUtils.escapeLDAPSearchFilter(value) + "*)");
            else
                return generateFilter("(" + mapNameTo + "=" + LDAPUtils.escapeLDAPSearchFilter(value) + ")");
        }

        /**
         * Always filters on the enclosing server's user email attribute, whichever mapping it is
         * called on, but uses this mapping's object classes. The wildcard rule is the same as in
         * getFilterForName.
         */
        public String getFilterForEmail(String value, boolean wildcard) {

            if (wildcard && allowWildcardSearches)
                return generateFilter("(" + userObject.getMapEmailTo() + "=*" + LDAPUtils.escapeLDAPSearchFilter(value) + "*)");
            else
                return generateFilter("(" + userObject.getMapEmailTo() + "=" + LDAPUtils.escapeLDAPSearchFilter(value) + ")");
        }

        /**
         * Exact match on this mapping's ID attribute, with no wildcard option.
         */
        public String getFilterForID(String value) {
            return generateFilter("(" + mapIDTo + "=" + LDAPUtils.escapeLDAPSearchFilter(value) + ")");
        }

        /**
         * Builds only the object-class part. No classes give an empty string. No comma gives a
         * single term. Otherwise it builds an & or | group of the trimmed comma-separated classes,
         * skipping empty entries. Example: "organizationalPerson, user" with all gives
         * "(&(objectClass=organizationalPerson)(objectClass=user))".
         */
        public String getFilter() {

            StringBuffer sb = new StringBuffer();

            if (objectClassValues.trim().equals("")) {
                // no object class restriction
            } else {
                // A single class is used exactly as stored, without trimming.
                if (objectClassValues.indexOf(',') == -1) {
                    sb.append("(objectClass=" + objectClassValues + ")");
                } else {
                    if (isMapToAllObjectClassValues()) {
                        sb.append("(&");
                    } else {
                        sb.append("(|");
                    }

                    StringTokenizer st = new StringTokenizer(objectClassValues, ",");

                    while (st.hasMoreTokens()) {
                        String objectClass = st.nextToken().trim();
                        if (!objectClass.equals("")) {
                            sb.append("(objectClass=" + objectClass + ")");
                        }
                    }

                    sb.append(")");
                }
            }
            return sb.toString();
        }

        /**
         * Combines the object-class restriction with the given attribute filter under an AND. With
         * no classes the attribute filter is returned as is. Example: class "group" and
         * "(name=Staff)" give "(&(objectClass=group)(name=Staff))".
         */
        protected String generateFilter(String attributeFilter) {

            StringBuffer sb = new StringBuffer();

            if (objectClassValues.trim().equals("")) {
                sb.append(attributeFilter);
            } else {
                if (objectClassValues.indexOf(',') == -1) {
                    sb.append("(&");
                    sb.append("(objectClass=" + objectClassValues + ")");
                    sb.append(attributeFilter);
                    sb.append(")");
                } else {
                    // Several classes are nested as a group inside the outer AND. Example:
                    // "organizationalPerson, user" with all, and "(sAMAccountName=jdoe)", give
                    // "(&(&(objectClass=organizationalPerson)(objectClass=user))(sAMAccountName=jdoe))".
                    // With any, the inner group starts with "(|".
                    sb.append("(&");

                    if (isMapToAllObjectClassValues()) {
                        sb.append("(&");
                    } else {
                        sb.append("(|");
                    }

                    StringTokenizer st = new StringTokenizer(objectClassValues, ",");

                    while (st.hasMoreTokens()) {
                        String objectClass = st.nextToken().trim();
                        if (!objectClass.equals("")) {
                            sb.append("(objectClass=" + objectClass + ")");
                        }
                    }

                    sb.append(")");

                    sb.append(attributeFilter);
                    sb.append(")");
                }
            }

            return sb.toString();
        }
    }

    /**
     * User mapping with extra attributes for real name, email, department, building, room, phone
     * and position. The ResultSet constructor, set_user_mappings and populateDefaults fill them.
     */
    public class LDAPUserObject extends LDAPObject {
        private String mapFullNameTo = "";
        private String mapEmailTo = "";
        /**
         * Loaded, parsed and shown in the description. No method in this class applies it to email
         * values.
         */
        private String appendToEmail = "";
        private String mapDepartmentTo = "";
        private String mapBuildingTo = "";
        private String mapRoomTo = "";
        private String mapPositionTo = "";
        private String mapPhoneTo = "";
        /**
         * Not read from the row, the parsers or populateDefaults. Only its own setter changes it.
         */
        private String appendToObjectNameWhenPerformingGroupLookups = "";

        public String getMapFullNameTo() {
            return mapFullNameTo;
        }

        public void setMapFullNameTo(String mapFullNameTo) {

            this.mapFullNameTo = mapFullNameTo;
        }

        public String getMapEmailTo() {
            return mapEmailTo;
        }

        public void setMapEmailTo(String mapEmailTo) {
            this.mapEmailTo = mapEmailTo;
        }

        public String getAppendToEmail() {
            return appendToEmail;
        }

        public void setAppendToEmail(String appendToEmail) {
            this.appendToEmail = appendToEmail;
        }

        public String getMapDepartmentTo() {
            return mapDepartmentTo;
        }

        public void setMapDepartmentTo(String mapDepartmentTo) {
            this.mapDepartmentTo = mapDepartmentTo;
        }

        public String getMapBuildingTo() {
            return mapBuildingTo;
        }

        public void setMapBuildingTo(String mapBuildingTo) {
            this.mapBuildingTo = mapBuildingTo;
        }

        public String getMapRoomTo() {
            return mapRoomTo;
        }

        public void setMapRoomTo(String mapRoomTo) {
            this.mapRoomTo = mapRoomTo;
        }

        public String getMapPositionTo() {
            return mapPositionTo;
        }

        public void setMapPositionTo(String mapPositionTo) {
            this.mapPositionTo = mapPositionTo;
        }

        public String getMapPhoneTo() {
            return mapPhoneTo;
        }

        public void setMapPhoneTo(String mapPhoneTo) {
            this.mapPhoneTo = mapPhoneTo;
        }

        public String getAppendToObjectNameWhenPerformingGroupLookups() {
            return appendToObjectNameWhenPerformingGroupLookups;
        }

        public void setAppendToObjectNameWhenPerformingGroupLookups(String appendToObjectNameWhenPerformingGroupLookups) {
            this.appendToObjectNameWhenPerformingGroupLookups = appendToObjectNameWhenPerformingGroupLookups;
        }
    }

    /**
     * Records one query for reporting: its filter, any exception it raised and the time since the
     * record was created.
     */
    public class LDAPQueryInformation {

        private String filter = "";
        /**
         * Captured when the object is built, so create it just before running the query for
         * getTime to measure that query.
         */
        private final Date start = new Date();
        private Exception exception = null;

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        /**
         * Elapsed time since construction, formatted by DateUtils.getElapsedTime.
         */
        public String getTime() {
            return DateUtils.getElapsedTime(start);
        }

    }

    /**
     * Computer mapping, which adds the attribute that holds the MAC address.
     */
    public class LDAPComputerObject extends LDAPObject {
        private String mapMACAddressTo = "";

        public String getMapMACAddressTo() {
            return mapMACAddressTo;
        }

        public void setMapMACAddressTo(String mapMACAddressTo) {
            this.mapMACAddressTo = mapMACAddressTo;
        }

        /**
         * Exact match on the MAC attribute, with the value escaped and then combined with the
         * computer object classes.
         */
        public String getFilterForMACAddress(String value) {
            return generateFilter("(" + mapMACAddressTo + "=" + LDAPUtils.escapeLDAPSearchFilter(value) + ")");
        }
    }

    /**
     * Maps an exception from a connection or search to a hint for the user. The first matching
     * instanceof test wins, and subclasses of the listed types match as well. Anything else gets
     * the generic message. The communication hint includes getUrl(), so it names the proxy
     * endpoint when a proxy is assigned.
     */
    public String getSuggestedFix(Exception e) {
        if (e instanceof CommunicationException)
            return "Ensure you can connect to " + getUrl();
        else if (e instanceof PartialResultException)
            return "Switching the \"Referral\" setting for this server to another value may resolve this issue.";
        else if (e instanceof SSLHandshakeException)
            return "The certificate used by the remote LDAP Server is not trusted by this server. Ensure that Java trusts this certificate.";
        else if (e instanceof SSLHandshakeException)
            return "Ensure that SSL is enabled on the LDAP server.";
        else if (e instanceof AuthenticationException)
            return "Ensure that the username and password provided are valid.";
        else if (e instanceof NameNotFoundException)
            return "Ensure that the search base is valid.";
        else
            return "No suggestion available";
    }


    /**
     * Returns the result of clone(). If CloneNotSupportedException is thrown, the failure is
     * logged and null is returned, so callers must handle null.
     */
    @Override
    public LDAPServer getCopy() {
        LDAPServer o = null;
        try {
            o = (LDAPServer) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("LDAPServer CloneNotSupportedException " + cnse);
        }
        return o;
    }

    /**
     * Applies nested field pairs to this object. Each section parser returns an empty string on
     * success or an error message. A non-blank result stops the loop and is returned. Unknown
     * field names are skipped. A value of the wrong type throws ClassCastException, which is
     * caught and replaced with a generic message; the loop then goes on.
     */
    public String set_ldap_server(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // worked is replaced by each section's result, so the break below is what keeps an
                // error message from being cleared by a later section.
                if ("connection".equals(fieldName)) {
                    worked = set_connection((List<XMLObjectPair>) fieldValue);
                } else if ("mappings_for_users".equals(fieldName)) {
                    worked = set_mappings_for_users((List<XMLObjectPair>) fieldValue);
                } else if ("mappings_for_computers".equals(fieldName)) {
                    worked = set_mappings_for_computers((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with ldap_server";
            }
        }
        return worked;
    }


    /**
     * Parses connection settings. The 'id' field is accepted but ignored. Server type is picked by
     * keyword. Authentication type, referrals and connection purpose are checked against fixed
     * lists, and numbers fall back on bad input. The loop stops at the first non-blank result, as
     * in set_ldap_server.
     */
    public String set_connection(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    // the id is not changed from here
                } else if ("name".equals(fieldName)) {
                    setName((String) fieldValue);
                } else if ("hostname".equals(fieldName)) {
                    setHostname((String) fieldValue);
                } else if ("server_type".equals(fieldName)) {
                    // Matched by case-insensitive substring, in the order custom, open, active,
                    // eDirectory, so the first keyword found wins. Example: "Novell eDirectory"
                    // matches only "ed" and "edirectory", so it becomes "ed"; "Active Directory"
                    // becomes "ad". A value with no keyword leaves the type unchanged and reports
                    // nothing.
                    String serverType = (String) fieldValue;
                    if (StringUtils.containsIgnoreCase(serverType, SERVER_TYPE_CUSTOM) ||
                            StringUtils.containsIgnoreCase(serverType, "custom")) {
                        setServerType(SERVER_TYPE_CUSTOM);
                    } else if (StringUtils.containsIgnoreCase(serverType, SERVER_TYPE_OPEN_DIRECTORY) ||
                            StringUtils.containsIgnoreCase(serverType, "open")) {
                        setServerType(SERVER_TYPE_OPEN_DIRECTORY);
                    } else if (StringUtils.containsIgnoreCase(serverType, SERVER_TYPE_ACTIVE_DIRECTORY) ||
                            StringUtils.containsIgnoreCase(serverType, "active")) {
                        setServerType(SERVER_TYPE_ACTIVE_DIRECTORY);
                    } else if (StringUtils.containsIgnoreCase(serverType, SERVER_TYPE_EDIRECTORY) ||
                            StringUtils.containsIgnoreCase(serverType, "edirectory")) {
                        setServerType(SERVER_TYPE_EDIRECTORY);
                    }
                } else if ("port".equals(fieldName)) {
                    // Text that does not parse, such as "abc", is swallowed, and the default LDAP
                    // port is stored instead.
                    int port = ServerAddressRequestProcessor.LDAP_DEFAULT_PORT;
                    try {
                        port = Integer.parseInt((String) fieldValue);
                    } catch (Exception e2) {
                    }
                    setPort(port);
                } else if ("use_ssl".equals(fieldName)) {
                    // Only the exact string "true" turns SSL on. "TRUE", "yes" or a non-string
                    // value turn it off.
                    setSsl("true".equals(fieldValue));
                } else if ("authentication_type".equals(fieldName)) {
                    // Lower-cased before comparison, so "Simple" becomes "simple" and "cram-md5"
                    // becomes "CRAM-MD5". A null value throws NullPointerException, which the
                    // catch turns into "Problem with connection".
                    String type = ((String) fieldValue).toLowerCase();
                    if (AUTHENTICATION_TYPE_NONE.equals(type) || "".equals(type)) {
                        setAuthenticationType(AUTHENTICATION_TYPE_NONE);
                    } else if (AUTHENTICATION_TYPE_SIMPLE.equals(type)) {
                        setAuthenticationType(AUTHENTICATION_TYPE_SIMPLE);
                    } else if (AUTHENTICATION_TYPE_CRAM_MD5.toLowerCase().equals(type)) {
                        setAuthenticationType(AUTHENTICATION_TYPE_CRAM_MD5);
                    } else if (AUTHENTICATION_TYPE_DIGEST_MD5.toLowerCase().equals(type)) {
                        setAuthenticationType(AUTHENTICATION_TYPE_DIGEST_MD5);
                    } else {
                        // The error message stops the loop. authenticationType keeps its previous
                        // value.
                        worked = "Problem with authentication type";
                    }
                } else if ("account".equals(fieldName)) {
                    // Nested account section. Its message, empty on success, becomes this method's
                    // result.
                    worked = set_account((List<XMLObjectPair>) fieldValue);
                } else if ("open_close_timeout".equals(fieldName)) {
                    // Text that does not parse stores 15 seconds as the open timeout.
                    int timeout = 15;
                    try {
                        timeout = Integer.parseInt((String) fieldValue);
                    } catch (Exception e2) {
                    }
                    setConnectionOpenTimeout(timeout);
                } else if ("search_timeout".equals(fieldName)) {
                    // Text that does not parse stores 15 seconds here too, whatever value the
                    // field held before.
                    int timeout = 15;
                    try {
                        timeout = Integer.parseInt((String) fieldValue);
                    } catch (Exception e2) {
                    }
                    setConnectionTimeout(timeout);
                } else if ("referral_response".equals(fieldName)) {
                    worked = set_referrals((String) fieldValue);
                } else if ("use_wildcards".equals(fieldName)) {
                    setAllowWildcardSearches("true".equals(fieldValue));
                } else if ("connection_is_used_for".equals(fieldName)) {
                    // Trimmed and lower-cased. Blank means users, and a value other than users or
                    // computers is reported as an error.
                    String connectionUsedFor = ((String) fieldValue).toLowerCase().trim();
                    if (CONNECTION_IS_USED_FOR_USERS.toLowerCase().equals(connectionUsedFor) || "".equals(connectionUsedFor)) {
                        setConnectionIsUsedFor(CONNECTION_IS_USED_FOR_USERS);
                    } else if (CONNECTION_IS_USED_FOR_COMPUTERS.toLowerCase().equals(connectionUsedFor)) {
                        setConnectionIsUsedFor(CONNECTION_IS_USED_FOR_COMPUTERS);
                    } else {
                        worked = "Problem with connection used for in connection";
                    }
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with connection";
            }
        }
        return worked;
    }

    /**
     * Stores the bind DN and password exactly as given. The password is expected in cleartext.
     * worked changes only through a failed cast caught below.
     */
    public String set_account(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("distinguished_username".equals(fieldName)) {
                    setDistinguishedUsername((String) fieldValue);
                } else if ("password".equals(fieldName)) {
                    setPassword((String) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with distinguished_username or password in account";
            }
        }
        return worked;
    }

    /**
     * Trims and lower-cases the value, and maps blank to the provider default. Example: " Follow "
     * stores "follow"; "chase" returns an error and leaves referrals unchanged. A null argument
     * throws NullPointerException, which set_connection catches.
     */
    public String set_referrals(String referrals) {
        String worked = "";
        referrals = referrals.toLowerCase().trim();
        if (REFERRALS_DEFAULT_FROM_PROVIDER.toLowerCase().equals(referrals) || "".equals(referrals)) {
            setReferrals(REFERRALS_DEFAULT_FROM_PROVIDER);
        } else if (REFERRALS_FOLLOW.toLowerCase().equals(referrals)) {
            setReferrals(REFERRALS_FOLLOW);
        } else if (REFERRALS_IGNORE.toLowerCase().equals(referrals)) {
            setReferrals(REFERRALS_IGNORE);
        } else {
            worked = "Problem with referral response";
        }

        return worked;
    }

    /**
     * Dispatches to the three user sections. The first non-blank result stops the loop and is
     * returned.
     */
    public String set_mappings_for_users(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("user_mappings".equals(fieldName)) {
                    worked = set_user_mappings((List<XMLObjectPair>) fieldValue);
                } else if ("user_group_mappings".equals(fieldName)) {
                    worked = set_user_group_mappings((List<XMLObjectPair>) fieldValue);
                } else if ("user_group_membership_mappings".equals(fieldName)) {
                    worked = set_user_group_membership_mappings((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mappings_for_users";
            }
        }
        return worked;
    }

    /**
     * Parses the user object mapping. Class any/all and scope accept long or short labels,
     * case-insensitively. Example: " All Subtrees " and "first" set scope true and false, and
     * blank means all. Other text returns an error. Attribute names are stored as given.
     */
    public String set_user_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // Long labels such as "Any objectClass values" and the short forms "any" and "all"
                // are accepted. Blank means all.
                if ("map_object_class_to_any_or_all".equals(fieldName)) {
                    String anyOrAll = ((String) fieldValue).toLowerCase().trim();
                    if ("any objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ANY.equals(anyOrAll)) {
                        getUserObject().setMapToAllObjectClassValues(false);
                    } else if ("all objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ALL.equals(anyOrAll) || "".equals(anyOrAll)) {
                        getUserObject().setMapToAllObjectClassValues(true);
                    } else {
                        worked = "Problem with map_object_class_to_any_or_all in user mappings";
                    }
                } else if ("object_classes".equals(fieldName)) {
                    getUserObject().setObjectClassValues((String) fieldValue);
                } else if ("search_base".equals(fieldName)) {
                    getUserObject().setSearchBase((String) fieldValue);
                } else if ("search_scope".equals(fieldName)) {
                    String scope = ((String) fieldValue).toLowerCase().trim();
                    if ("first level only".equals(scope) || "first".equals(scope)) {
                        getUserObject().setAllSubtrees(false);
                    } else if ("all subtrees".equals(scope) || "all".equals(scope) || "".equals(scope)) {
                        getUserObject().setAllSubtrees(true);
                    } else {
                        worked = "Problem with search_scope in user mappings";
                    }
                } else if ("map_user_id".equals(fieldName)) {
                    getUserObject().setMapIDTo((String) fieldValue);
                } else if ("map_username".equals(fieldName)) {
                    getUserObject().setMapNameTo((String) fieldValue);
                } else if ("map_realname".equals(fieldName)) {
                    getUserObject().setMapFullNameTo((String) fieldValue);
                } else if ("map_email_address".equals(fieldName)) {
                    getUserObject().setMapEmailTo((String) fieldValue);
                } else if ("append_to_email_results".equals(fieldName)) {
                    getUserObject().setAppendToEmail((String) fieldValue);
                } else if ("map_department".equals(fieldName)) {
                    getUserObject().setMapDepartmentTo((String) fieldValue);
                } else if ("map_building".equals(fieldName)) {
                    getUserObject().setMapBuildingTo((String) fieldValue);
                } else if ("map_room".equals(fieldName)) {
                    getUserObject().setMapRoomTo((String) fieldValue);
                } else if ("map_phone".equals(fieldName)) {
                    getUserObject().setMapPhoneTo((String) fieldValue);
                } else if ("map_position".equals(fieldName)) {
                    getUserObject().setMapPositionTo((String) fieldValue);
                } else if ("map_user_uuid".equals(fieldName)) {
                    // Blank is allowed here. getMapUUIDTo then falls back to the default for the
                    // server type.
                    getUserObject().setMapUUIDTo((String) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with user_mappings";
            }
        }
        return worked;
    }

    /**
     * Same parsing rules as set_user_mappings, applied to the user group mapping with its ID, name
     * and UUID fields.
     */
    public String set_user_group_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("map_object_class_to_any_or_all".equals(fieldName)) {
                    String anyOrAll = ((String) fieldValue).toLowerCase().trim();
                    if ("any objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ANY.equals(anyOrAll)) {
                        getUserGroupObject().setMapToAllObjectClassValues(false);
                    } else if ("all objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ALL.equals(anyOrAll) || "".equals(anyOrAll)) {
                        getUserGroupObject().setMapToAllObjectClassValues(true);
                    } else {
                        worked = "Problem with map_object_class_to_any_or_all in user group mappings";
                    }
                } else if ("object_classes".equals(fieldName)) {
                    getUserGroupObject().setObjectClassValues((String) fieldValue);
                } else if ("search_base".equals(fieldName)) {
                    getUserGroupObject().setSearchBase((String) fieldValue);
                } else if ("search_scope".equals(fieldName)) {
                    String scope = ((String) fieldValue).toLowerCase().trim();
                    if ("first level only".equals(scope) || "first".equals(scope)) {
                        getUserGroupObject().setAllSubtrees(false);
                    } else if ("all subtrees".equals(scope) || "all".equals(scope) || "".equals(scope)) {
                        getUserGroupObject().setAllSubtrees(true);
                    } else {
                        worked = "Problem with search_scope in user group mappings";
                    }
                } else if ("map_group_id".equals(fieldName)) {
                    getUserGroupObject().setMapIDTo((String) fieldValue);
                } else if ("map_group_name".equals(fieldName)) {
                    getUserGroupObject().setMapNameTo((String) fieldValue);
                } else if ("map_group_uuid".equals(fieldName)) {
                    getUserGroupObject().setMapUUIDTo((String) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with user_group_mappings";
            }
        }
        return worked;
    }

    /**
     * Parses membership settings. A blank stored_in means user object and "other" means lookup
     * object. The use_dn and recursive flags are set only by the exact string "true".
     */
    public String set_user_group_membership_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // Trimmed and lower-cased. Example: "Group Object" and "group" both select
                // GROUP_MEMBERSHIP_STORED_IN_GROUPS.
                if ("user_group_membership_stored_in".equals(fieldName)) {
                    String storedIn = ((String) fieldValue).toLowerCase().trim();
                    if ("user object".equals(storedIn) || "user".equals(storedIn) || "".equals(storedIn)) {
                        setUserGroupMemembershipIsStoredIn(GROUP_MEMBERSHIP_STORED_IN_USERS);
                    } else if ("group object".equals(storedIn) || "group".equals(storedIn)) {
                        setUserGroupMemembershipIsStoredIn(GROUP_MEMBERSHIP_STORED_IN_GROUPS);
                    } else if ("other".equals(storedIn)) {
                        setUserGroupMemembershipIsStoredIn(GROUP_MEMBERSHIP_STORED_IN_LOOKUP_OJBECT);
                    } else {
                        worked = "Problem with user_group_membership_stored_in in user group membership mappings";
                    }

                } else if ("map_group_membership_to_user_field".equals(fieldName)) {
                    setUserGroupMemembershipMapGroupMembershipToFieldInUser((String) fieldValue);
                } else if ("append_to_username".equals(fieldName)) {
                    setUserGroupMemembershipLookupAppendToUsername((String) fieldValue);
                } else if ("use_dn".equals(fieldName)) {
                    setUserGroupMemembershipMapGroupMembershipToFieldInUserUseDN("true".equals(fieldValue));
                } else if ("recursive_lookups".equals(fieldName)) {
                    setUserGroupMemembershipMapGroupMembershipToFieldInUserRecursiveLookups("true".equals(fieldValue));
                } else if ("map_user_membership_to_group_field".equals(fieldName)) {
                    setUserGroupMemembershipMapUserMembershipToFieldInGroup((String) fieldValue);
                } else if ("map_user_membership_use_dn".equals(fieldName)) {
                    setUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN("true".equals(fieldValue));
                } else if ("map_object_class_to_any_or_all".equals(fieldName)) {
                    String anyOrAll = ((String) fieldValue).toLowerCase().trim();
                    if ("any objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ANY.equals(anyOrAll)) {
                        getUserGroupLookupObject().setMapToAllObjectClassValues(false);
                    } else if ("all objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ALL.equals(anyOrAll) || "".equals(anyOrAll)) {
                        getUserGroupLookupObject().setMapToAllObjectClassValues(true);
                    } else {
                        worked = "Problem with map_object_class_to_any_or_all in user group memberships";
                    }
                } else if ("object_classes".equals(fieldName)) {
                    getUserGroupLookupObject().setObjectClassValues((String) fieldValue);
                } else if ("search_base".equals(fieldName)) {
                    getUserGroupLookupObject().setSearchBase((String) fieldValue);
                } else if ("search_scope".equals(fieldName)) {
                    String scope = ((String) fieldValue).toLowerCase().trim();
                    if ("first level only".equals(scope) || "first".equals(scope)) {
                        getUserGroupLookupObject().setAllSubtrees(false);
                    } else if ("all subtrees".equals(scope) || "all".equals(scope) || "".equals(scope)) {
                        getUserGroupLookupObject().setAllSubtrees(true);
                    } else {
                        worked = "Problem with search_scope in user group membership mappings";
                    }
                } else if ("username".equals(fieldName)) {
                    setUserGroupLookupObjectMapUsernameTo((String) fieldValue);
                } else if ("group_id".equals(fieldName)) {
                    setUserGroupLookupObjectMapGroupIDTo((String) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with user_group_membership_mappings";

            }
        }
        return worked;
    }

    /**
     * Dispatches to the three computer sections. The first non-blank result stops the loop and is
     * returned.
     */
    public String set_mappings_for_computers(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("computer_mappings".equals(fieldName)) {
                    worked = set_computer_mappings((List<XMLObjectPair>) fieldValue);
                } else if ("computer_group_mappings".equals(fieldName)) {
                    worked = set_computer_group_mappings((List<XMLObjectPair>) fieldValue);
                } else if ("computer_group_membership_mappings".equals(fieldName)) {
                    worked = set_computer_group_membership_mappings((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mappings_for_computers";
            }
        }
        return worked;
    }

    /**
     * Same any/all and scope parsing as the user mappings, applied to the computer mapping with
     * its name and MAC attributes.
     */
    public String set_computer_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("map_object_class_to_any_or_all".equals(fieldName)) {
                    String anyOrAll = ((String) fieldValue).toLowerCase().trim();
                    if ("any objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ANY.equals(anyOrAll)) {
                        getComputerObject().setMapToAllObjectClassValues(false);
                    } else if ("all objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ALL.equals(anyOrAll) || "".equals(anyOrAll)) {
                        getComputerObject().setMapToAllObjectClassValues(true);
                    } else {
                        worked = "Problem with map_object_class_to_any_or_all in computer mappings";
                    }
                } else if ("object_classes".equals(fieldName)) {
                    getComputerObject().setObjectClassValues((String) fieldValue);
                } else if ("search_base".equals(fieldName)) {
                    getComputerObject().setSearchBase((String) fieldValue);
                } else if ("search_scope".equals(fieldName)) {
                    String scope = ((String) fieldValue).toLowerCase().trim();
                    if ("first level only".equals(scope) || "first".equals(scope)) {
                        getComputerObject().setAllSubtrees(false);
                    } else if ("all subtrees".equals(scope) || "all".equals(scope) || "".equals(scope)) {
                        getComputerObject().setAllSubtrees(true);
                    } else {
                        worked = "Problem with search_scope in computer mappings";
                    }
                } else if ("computer_name".equals(fieldName)) {
                    getComputerObject().setMapNameTo((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    getComputerObject().setMapMACAddressTo((String) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with computer_mappings";

            }
        }
        return worked;
    }

    /**
     * Same parsing for the computer group mapping. Only the name attribute is set apart from the
     * class and scope fields.
     */
    public String set_computer_group_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("map_object_class_to_any_or_all".equals(fieldName)) {
                    String anyOrAll = ((String) fieldValue).toLowerCase().trim();
                    if ("any objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ANY.equals(anyOrAll)) {
                        getComputerGroupObject().setMapToAllObjectClassValues(false);
                    } else if ("all objectclass values".equals(anyOrAll) || MAP_OBJECT_CLASS_TO_ALL.equals(anyOrAll) || "".equals(anyOrAll)) {
                        getComputerGroupObject().setMapToAllObjectClassValues(true);
                    } else {
                        worked = "Problem with map_object_class_to_any_or_all in computer group mappings";
                    }
                } else if ("object_classes".equals(fieldName)) {
                    getComputerGroupObject().setObjectClassValues((String) fieldValue);
                } else if ("search_base".equals(fieldName)) {
                    getComputerGroupObject().setSearchBase((String) fieldValue);
                } else if ("search_scope".equals(fieldName)) {
                    String scope = ((String) fieldValue).toLowerCase().trim();
                    if ("first level only".equals(scope) || "first".equals(scope)) {
                        getComputerGroupObject().setAllSubtrees(false);
                    } else if ("all subtrees".equals(scope) || "all".equals(scope) || "".equals(scope)) {
                        getComputerGroupObject().setAllSubtrees(true);
                    } else {
                        worked = "Problem with search_scope in computer group mappings";
                    }
                } else if ("computer_group_name".equals(fieldName)) {
                    getComputerGroupObject().setMapNameTo((String) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with computer_group_mappings";
            }
        }
        return worked;
    }

    /**
     * Parses computer membership settings. The two DN flags are set only by the exact string
     * "true".
     */
    public String set_computer_group_membership_mappings(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("computer_group_membership_stored_in".equals(fieldName)) {
                    // Lower-cased but neither trimmed nor defaulted, unlike the user variant. "
                    // group" or an empty string returns an error.
                    String storedIn = ((String) fieldValue).toLowerCase();
                    if ("computer object".equals(storedIn) || "computer".equals(storedIn)) {
                        setComputerGroupMembershipIsStoredIn(COMPUTER_GROUP_MEMBERSHIP_STORED_IN_COMPUTERS);
                    } else if ("group object".equals(storedIn) || "group".equals(storedIn)) {
                        setComputerGroupMembershipIsStoredIn(COMPUTER_GROUP_MEMBERSHIP_STORED_IN_GROUPS);
                    } else {
                        worked = "Problem with computer_group_membership_stored_in in computer group membership mappings";
                    }
                } else if ("in_computer_map_computer_memberships_to".equals(fieldName)) {
                    setComputerGroupMemembershipMapGroupMembershipToFieldInComputer((String) fieldValue);
                } else if ("in_computer_use_dn".equals(fieldName)) {
                    setComputerGroupMemembershipMapGroupMembershipToFieldInComputerUseDN("true".equals(fieldValue));
                } else if ("in_group_map_computer_memberships_to".equals(fieldName)) {
                    setComputerGroupMemembershipMapComputerMembershipToFieldInGroup((String) fieldValue);
                } else if ("in_group_use_dn".equals(fieldName)) {
                    setComputerGroupMemembershipMapComputerMembershipToFieldInGroupUseDN("true".equals(fieldValue));
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with computer_group_membership_mappings";
            }
        }
        return worked;
    }    


    /**
     * Use this method to acquire the LDAP proxy connection settings helper.
     * @return LpsServerSettingsHelper
     */
    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        // Fetched from SpringBridge on each call rather than kept in a field. addLpsAttributes
        // calls it only when a proxy is assigned.
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }
}
