/*
 * Represents a directory user: username, real name, phone, email, position, an LDAP server ID,
 * custom photo settings, extension attribute values, an optional roster user, and lists of related
 * computers, peripherals, mobile devices, licenses, VPP codes and eBooks. A User is built from a
 * database row, from a roster user, or empty, and its create, read, update and delete calls each
 * go to a new UserHelper along with the acting Account. API input arrives as lists of
 * XMLObjectPair name/value fields. set_user dispatches those fields to set_extension_attributes,
 * set_sites and set_ldap_server, each of which returns an empty string on success or a message on
 * failure. The class also copies contact data to and from LocationInformation, defines the work
 * done when the user's sites change, and fills user placeholders in text.
 */
package com.pelreren.jss.objects.users;

import com.google.common.collect.ImmutableMap;
import com.pelreren.eventnotifications.shellobjects.UserEventShell;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.roster.RosterPasscodeType;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class User extends CRUDObject implements Cloneable
{

    /**
     * Logger for this class; set_user logs the incoming name, full name, email and phone values at
     * debug level.
     */
    protected static final Logger jamfLog = Logger.getLogger(User.class);

    /**
     * Stays -1 until the database constructor or setID assigns it; read() looks the user up by
     * this value.
     */
    private int id = -1;

    /**
     * A single shared placeholder instance whose getName returns fixed text instead of the
     * username, which is empty on a new User; any setter called on it changes the one shared
     * object.
     */
    public static final User NO_USER = new User()
    {
        @Override
        public String getName()
        {
            String noname = "No Name";
            return noname;
        }
    };

    /**
     * Serves as the object's name as well: getName and setName read and write this field.
     */
    private String username = "";

    private String realname = "";
    private String phone = "";
    private String email = "";
    private String position = "";
    /**
     * Loaded from the last_report_id column; -1 when the user was not built from a database row.
     */
    private int reportId = -1;

    private boolean enableCustomPhotoUrl;
    private String customPhotoUrl = "";

    /**
     * Every new User starts with the list returned by
     * UserExtensionAttributeHelper.getCloneOfUserExtensionAttributes, and the value setters later
     * fill values into its entries by ID.
     */
    private List<UserExtensionAttribute> extensionAttributes = UserExtensionAttributeHelper.getCloneOfUserExtensionAttributes();

    /**
     * Null when no roster user is assigned; getCopy, equals and hashCode all handle the null case.
     */
    private RosterUser rosterUser;

    /**
     * -1 means no LDAP server; set_ldap_server writes -1 for an ID of "-1" or the name "None", and
     * mergeLocation treats any value below 1 as unset.
     */
    private int ldapServerId = -1;

    /**
     * The ResultSet must be positioned on a row that has all of the named columns. init runs first
     * so the privilege and display names are set whichever constructor is used. JDBC getInt
     * returns 0 for SQL NULL, so a null ldap_server_id or last_report_id is stored as 0 here, not
     * -1.
     */
    public User(ResultSet rs) throws SQLException
    {
        init();
        setID(rs.getInt("user_object_id"));
        setUsername(rs.getString("username"));
        setRealname(rs.getString("realname"));
        setPhone(rs.getString("phone"));
        setEmail(rs.getString("email"));
        setPosition(rs.getString("position"));
        setLdapServerId(rs.getInt("ldap_server_id"));
        setReportId(rs.getInt("last_report_id"));

        // The flag is stored as an integer; only 1 enables it, and any other value, including 0,
        // disables it.
        setEnableCustomPhotoUrl(rs.getInt("enable_custom_photo_url") == 1);
        setCustomPhotoUrl(rs.getString("custom_photo_url"));

        // Set roster user if one has been assigned
        if (rs.getObject("roster_user_id") != null)
        {
            // The RosterUser is read from the same row, so a row that has a roster_user_id must
            // also carry the columns RosterUser needs.
            setRosterUser(new RosterUser(rs));
        }
    }

    /**
     * The username is taken from the roster user's name; every other field keeps its default, so
     * the ID stays -1 and the contact fields stay empty.
     */
    public User(RosterUser rosterUser)
    {
        init();
        setName(rosterUser.getName());
        setRosterUser(rosterUser);
    }

    /**
     * A new User always has a non-null location; findAndReplaceOn reads its room.
     */
    private LocationInformation location = new LocationInformation();
    /**
     * Filled in by other code; the getters hand out these lists themselves, so callers that add to
     * them change this user, and resetLists swaps them for new empty lists.
     */
    private List<Computer> computers = new ArrayList<>();
    private List<Peripheral> peripherals = new ArrayList<>();
    private List<MobileDevice> mobileDevices = new ArrayList<>();
    private List<VPPAssociatedLicense> vppLicneses = new ArrayList<>();

    /**
     * These lists are final and resetLists leaves them alone, so their contents survive a reset.
     */
    private final List<Integer> vppUserAccountIDs = new ArrayList<>();
    private final List<VolumePurchaseCode> vppCodesForEBooks = new ArrayList<>();
    private final List<VolumePurchaseCode> vppCodesForApps = new ArrayList<>();
    private final List<EBook> eBooks = new ArrayList<>();

    /**
     * The counts are stored separately from the lists and are only changed through their setters
     * and increase methods; getTotalVPPCodeCount counts the VPP code lists instead of reading
     * vppCodeCount.
     */
    private int vppCodeCount = 0;
    private int mobileDeviceCount = 0;
    private int vppLicenseCount = 0;
    private int computerCount = 0;
    private int peripheralCount = 0;

    public User()
    {
        init();
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create User";
        privilegeRead = "Read User";
        privilegeUpdate = "Update User";
        privilegeDelete = "Delete User";
        siteAware = true;
        humanReadableName = "User";
        humanReadableNamePlural = "Users";

    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return username;
    }

    @Override
    public void setName(String name)
    {
        this.username = name;
    }

    public LocationInformation getLocation()
    {
        return location;
    }

    public void setLocation(LocationInformation location)
    {
        this.location = location;
    }

    public List<Computer> getComputers()
    {
        return computers;
    }

    public List<MobileDevice> getMobileDevices()
    {
        return mobileDevices;
    }

    public List<Peripheral> getPeripherals()
    {
        return peripherals;
    }

    public List<VPPAssociatedLicense> getVppLicenses()
    {
        return vppLicneses;
    }

    public List<Integer> getVppUserAccountIDs()
    {
        return vppUserAccountIDs;
    }

    public List<EBook> geteBooks()
    {
        return eBooks;
    }

    /**
     * Replaces the computer, peripheral, mobile device and license lists with new empty ones.
     * Callers that still hold one of the old lists keep the old contents, and the final VPP code,
     * account and eBook lists are not touched.
     */
    protected void resetLists()
    {
        computers = new ArrayList<>();
        peripherals = new ArrayList<>();
        mobileDevices = new ArrayList<>();
        vppLicneses = new ArrayList<>();
    }

    /**
     * Example: two eBook codes and three app codes give 5, whatever value vppCodeCount holds.
     */
    public int getTotalVPPCodeCount()
    {
        return vppCodesForEBooks.size() + vppCodesForApps.size();
    }

    public List<VolumePurchaseCode> getVppCodesForEBooks()
    {
        return vppCodesForEBooks;
    }

    public List<VolumePurchaseCode> getVppCodesForApps()
    {
        return vppCodesForApps;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public boolean create(Account user)
    {
        return new UserHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Only the ID is passed, so the helper returns a separate object and this instance is not
        // refreshed in place.
        return new UserHelper().read(this.id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new UserHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new UserHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_USER;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        return null;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getRealname()
    {
        return realname;
    }

    public void setRealname(String realname)
    {
        this.realname = realname;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public boolean isEnableCustomPhotoUrl()
    {
        return enableCustomPhotoUrl;
    }

    public void setEnableCustomPhotoUrl(boolean enableCustomPhotoUrl)
    {
        this.enableCustomPhotoUrl = enableCustomPhotoUrl;
    }

    public String getCustomPhotoUrl()
    {
        return customPhotoUrl;
    }

    public void setCustomPhotoUrl(String customPhotoUrl)
    {
        this.customPhotoUrl = customPhotoUrl;
    }

    public int getMobileDeviceCount()
    {
        return mobileDeviceCount;
    }

    public void setMobileDeviceCount(int mobileDeviceCount)
    {
        this.mobileDeviceCount = mobileDeviceCount;
    }

    public int getVppCodeCount()
    {
        return vppCodeCount;
    }

    public void setVppCodeCount(int vppCodeCount)
    {
        this.vppCodeCount = vppCodeCount;
    }

    /**
     * Adds to the stored count instead of replacing it; a count of 2 followed by
     * increaseVppCodeCount(3) gives 5.
     */
    public void increaseVppCodeCount(int count)
    {
        this.vppCodeCount += count;
    }

    public int getVppLicenseCount()
    {
        return vppLicenseCount;
    }

    public void setVppLicenseCount(int vppLicenseCount)
    {
        this.vppLicenseCount = vppLicenseCount;
    }

    /**
     * Adds to the stored count in the same way as increaseVppCodeCount.
     */
    public void increaseVppLicenseCount(int count)
    {
        this.vppLicenseCount += count;
    }

    public int getLdapServerId()
    {
        return ldapServerId;
    }

    public void setLdapServerId(int ldapServerId)
    {
        this.ldapServerId = ldapServerId;
    }

    public int getComputerCount()
    {
        return computerCount;
    }

    public void setComputerCount(int computerCount)
    {
        this.computerCount = computerCount;
    }

    public int getPeripheralCount()
    {
        return peripheralCount;
    }

    public void setPeripheralCount(int peripheralCount)
    {
        this.peripheralCount = peripheralCount;
    }

    public int getReportId()
    {
        return reportId;
    }

    public void setReportId(int reportId)
    {
        this.reportId = reportId;
    }

    public List<UserExtensionAttribute> getExtensionAttributes()
    {
        return extensionAttributes;
    }

    public void setExtensionAttributes(List<UserExtensionAttribute> extensionAttributes)
    {
        this.extensionAttributes = extensionAttributes;
    }

    public RosterUser getRosterUser()
    {
        return rosterUser;
    }

    public void setRosterUser(RosterUser rosterUser)
    {
        this.rosterUser = rosterUser;
    }

    /**
     * Returns the value of the first attribute whose name matches eaName ignoring case. It returns
     * null when the list is null and a single space when nothing matches. Example: with "Dept" set
     * to "IT", looking up "dept" gives "IT" and looking up "Building" gives " ". equals uses this
     * lookup to compare attribute values.
     */
    public String getExtensionAttributeLookup(String eaName)
    {
        String s = " ";
        if (extensionAttributes == null)
        {
            return null;
        }
        for (UserExtensionAttribute ea : extensionAttributes)
        {
            if (ea.getName().equalsIgnoreCase(eaName))
            {
                s = ea.getValueOnClient();
                break;
            }
        }
        return s;
    }

    /**
     * Builds a new list on each call, with matches kept in list order and the section compared
     * ignoring case; returns an empty list when nothing matches. The extension attribute list must
     * not be null here.
     */
    public List<UserExtensionAttribute> getExtensionAttributesForSection(String section)
    {
        List<UserExtensionAttribute> extensionAttributesForSection = new ArrayList<>();
        for (UserExtensionAttribute ea : extensionAttributes)
        {
            if (ea.getDisplayInSection().equalsIgnoreCase(section))
            {
                extensionAttributesForSection.add(ea);
            }
        }
        return extensionAttributesForSection;
    }

    /**
     * Every entry with a matching ID gets the value, not just the first; an unknown ID changes
     * nothing.
     */
    public void setExtensionAttributeValueOnClient(int extensionAttributeID, String value)
    {
        for (UserExtensionAttribute ea : this.extensionAttributes)
        {
            if (ea.getID() == extensionAttributeID)
            {
                ea.setValueOnClient(value);
            }
        }
    }

    /**
     * Reads the attribute ID and value from the current row and applies them the same way as the
     * ID-based overload.
     */
    public void setExtensionAttributeValueOnClient(ResultSet rs) throws SQLException
    {
        int extensionAttributeID = rs.getInt("user_object_extension_attribute_id");
        String value = rs.getString("value_on_client");
        for (UserExtensionAttribute ea : this.extensionAttributes)
        {
            if (ea.getID() == extensionAttributeID)
            {
                ea.setValueOnClient(value);
            }
        }
    }

    /**
     * Only the username, compared case-sensitively, and the LDAP server ID decide the match, so
     * two users with different contact details can still count as the same LDAP user. u must not
     * be null.
     */
    public boolean equalsLDAPUser(User u)
    {
        return this != null && getUsername().equals(u.getUsername()) && getLdapServerId() == u.getLdapServerId();
    }

    /**
     * Utility method to populate location information from the user for flattened
     * user information on computers/mobile devices
     * 
     * @param li
     */
    public void updateLocationInfoFromUser(LocationInformation li)
    {
        // Overwrites every copied field on the location, so empty values on the user also clear
        // the matching location fields.
        li.setUsername(this.username);
        li.setRealname(this.realname);
        li.setEmail(this.email);
        li.setPhone(this.phone);
        li.setPosition(this.position);
        li.setLDAPServerID(getLdapServerId());
    }

    /**
     *
     * Sets the user fields from the given location information object.
     *
     * @param li - the location object to retrieve data from.
     * @return true if any fields were set on the user from the location
     */
    public boolean updateUserFromLocationInfo(LocationInformation li)
    {
        // Only update the user when the location refers to this user (same username).
        if (!username.equals(li.getUsername()))
        {
            return false;
        }

        boolean changed = false;

        // Empty values in the location never clear the user's fields; only non-empty ones
        // overwrite them, and changed becomes true even if the new value equals the old one.
        // Example: if the location and the user both have real name "Ann", the method still
        // returns true.
        if (!li.getRealname().isEmpty())
        {
            changed = true;
            setRealname(li.getRealname());
        }
        if (!li.getEmail().isEmpty())
        {
            changed = true;
            setEmail(li.getEmail());
        }
        if (!li.getPhone().isEmpty())
        {
            changed = true;
            setPhone(li.getPhone());
        }
        if (!li.getPosition().isEmpty())
        {
            changed = true;
            setPosition(li.getPosition());
        }
        // Only a positive LDAP server ID is copied, so 0 or -1 in the location leaves the user's
        // server unchanged.
        if (li.getLDAPServerID() > 0)
        {
            changed = true;
            setLdapServerId(li.getLDAPServerID());
        }
        return changed;
    }

    /**
     * Fills the user's empty fields from the given location information.
     */
    public void mergeLocation(LocationInformation li)
    {
        // Gives the opposite precedence to updateUserFromLocationInfo: the user's non-empty values
        // win and only empty ones are filled, with no username check. Example: ldapServerId -1 or
        // 0 with a location ID of 3 becomes 3, while an existing 2 stays 2.
        this.setRealname(StringUtils.isEmpty(getRealname()) ? li.getRealname() : getRealname());
        this.setEmail(StringUtils.isEmpty(getEmail()) ? li.getEmail() : getEmail());
        this.setPhone(StringUtils.isEmpty(getPhone()) ? li.getPhone() : getPhone());
        this.setPosition(StringUtils.isEmpty(getPosition()) ? li.getPosition() : getPosition());
        this.setLdapServerId(getLdapServerId() < 1 ? li.getLDAPServerID() : getLdapServerId());
    }

    public UserEventShell getEventObject()
    {
        // Copies only the username and the four contact fields; the ID, LDAP server, photo
        // settings and extension attributes are not part of the event object.
        UserEventShell ues = new UserEventShell();
        ues.setUsername(this.getUsername());
        ues.setRealname(this.getRealname());
        ues.setPhone(this.getPhone());
        ues.setEmail(this.getEmail());
        ues.setPosition(this.getPosition());
        return ues;
    }

    /**
     * Creates a copy of the User with copied extension attributes and roster user
     */
    @Override
    public User getCopy()
    {
        // Only the extension attributes and the roster user are replaced with per-item copies
        // afterwards. The location and the device, license and code lists keep whatever clone()
        // produced. If clone throws, o stays null and null is returned.
        User o = null;
        try
        {
            o = (User) clone();
            List<UserExtensionAttribute> ea = new ArrayList<>();
            for (UserExtensionAttribute uae : getExtensionAttributes())
            {
                ea.add(uae.getCopy());
            }
            o.setExtensionAttributes(ea);
            o.setRosterUser(rosterUser == null ? null : rosterUser.getCopy());
        }
        catch (CloneNotSupportedException e)
        {
        }
        return o;
    }

    public String set_user(List<XMLObjectPair> fields)
    {
        // Holds the first error message from a sub-setter or a failed field; an empty string means
        // every processed field was accepted.
        String worked = "";

        // The roster user is set only once, after the loop, to avoid setting a
        // blank one (and then changing its values), or overwriting the one that
        // got set if fields are sent in an unexpected order.
        boolean setRosterUser = false;
        // Roster fields are gathered here and applied only after the loop. roster_user_id alone
        // does not set the flag: sending only roster_user_id=5 leaves the existing roster user in
        // place, while roster_user_id=5 together with roster_name="A" replaces it with a roster
        // user that has ID 5 and name A.
        RosterUser newRosterUser = new RosterUser();

        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // The ID sent in the body is ignored, so it cannot change the user's identity;
                // field names that match no branch are ignored too.
                if ("id".equals(fieldName))
                {
                }
                else if ("name".equals(fieldName))
                {
                    this.setName((String) fieldValue);
                    jamfLog.debug("Name: " + fieldValue);
                }
                else if ("full_name".equals(fieldName))
                {
                    this.setRealname((String) fieldValue);
                    jamfLog.debug("Full name: " + fieldValue);
                }
                else if ("email".equals(fieldName))
                {
                    this.setEmail((String) fieldValue);
                    jamfLog.debug("Email: " + fieldValue);
                }
                else if ("phone_number".equals(fieldName))
                {
                    this.setPhone((String) fieldValue);
                    jamfLog.debug("Phone: " + fieldValue);
                }
                else if ("position".equals(fieldName))
                {
                    this.setPosition((String) fieldValue);
                }
                else if ("site".equals(fieldName))
                {
                    // A single "site" goes through APIScopeSiteUtils and does not set worked,
                    // unlike "sites", which is handled by set_sites in this class and reports
                    // problems.
                    new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ("extension_attributes".equals(fieldName))
                {
                    worked = set_extension_attributes((List<XMLObjectPair>) fieldValue);
                }
                else if ("sites".equals(fieldName))
                {
                    worked = set_sites((List<XMLObjectPair>) fieldValue);
                }
                else if ("ldap_server".equals(fieldName))
                {
                    worked = set_ldap_server((List<XMLObjectPair>) fieldValue);
                }
                else if ("roster_user_id".equals(fieldName))
                {
                    // Integer.parseInt throws on a non-numeric value; the catch below turns that,
                    // and any failed cast, into "Problem with user".
                    newRosterUser.setId(Integer.parseInt((String) fieldValue));
                }
                else if ("roster_managed_apple_id".equals(fieldName))
                {
                    newRosterUser.setManagedAppleId((String) fieldValue);
                    setRosterUser = true;
                }
                else if ("roster_name".equals(fieldName))
                {
                    newRosterUser.setName((String) fieldValue);
                    setRosterUser = true;
                }
                else if ("roster_passcode_type".equals(fieldName))
                {
                    // Whatever RosterPasscodeType.from throws for an unrecognised value is caught
                    // below and reported as a user problem.
                    RosterPasscodeType rosterPasscodeType = RosterPasscodeType.from((String) fieldValue);
                    newRosterUser.setPasscodeType(rosterPasscodeType);
                    setRosterUser = true;
                }
                // A non-empty message from a sub-setter stops processing, so fields after it are
                // not applied. A message set by the catch block takes effect when the next field's
                // check runs, after that field has been processed.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with user";
            }
        }

        // Set the roster if it was updated from API
        if (setRosterUser)
        {
            // The whole roster user is replaced, so roster fields absent from the request take the
            // defaults of a new RosterUser instead of keeping their previous values.
            setRosterUser(newRosterUser);
        }

        return worked;
    }

    /**
     * Every field is processed even after an error, since nothing breaks the loop; the message is
     * whatever the last failure set.
     */
    public String set_custom_photo(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("enable_custom_photo_url".equals(fieldName))
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; "1",
                    // "yes" or an empty value turn the flag off.
                    setEnableCustomPhotoUrl(Boolean.parseBoolean((String) fieldValue));
                }
                else if ("custom_photo_url".equals(fieldName))
                {
                    setCustomPhotoUrl((String) fieldValue);
                }
            }
            catch (Exception e)
            {
                worked = "Problem with setting custom photo settings";
            }
        }
        return worked;
    }

    public String set_extension_attributes(List<XMLObjectPair> fields)
    {
        String worked = "";
        // An empty list removes every extension attribute entry from this user, not just their
        // values.
        if (fields.isEmpty())
        {
            this.extensionAttributes.clear();
            return worked;
        }
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // Each "extension_attribute" or "attribute" child is parsed into a temporary
                // holder first; a known definition is then cloned, given the parsed value, and
                // used to replace the matching entry or appended when there is none.
                if ("extension_attribute".equals(fieldName) || "attribute".equals(fieldName))
                {
                    UserExtensionAttribute valueHolder = new UserExtensionAttribute();
                    // Starting from an empty name makes the isNotBlank check below fall through to
                    // the ID when no name was sent, so a sent name always takes precedence over a
                    // sent ID.
                    valueHolder.setName("");
                    worked = set_extension_attribute(valueHolder, (List<XMLObjectPair>) fieldValue);
                    if (StringUtils.isBlank(worked))
                    {
                        UserExtensionAttribute a = null;
                        if (StringUtils.isNotBlank(valueHolder.getName()))
                        {
                            a = UserExtensionAttributeHelper.getUserExtensionAttributeByName(valueHolder.getName());
                        }
                        else if (valueHolder.getID() != -1)
                        {
                            a = UserExtensionAttributeHelper.getUserExtensionAttributeByID(valueHolder.getID());
                        }

                        // An attribute matching no definition, by name or by ID, is skipped
                        // without any message.
                        if (a != null)
                        {
                            UserExtensionAttribute attribute = a.getClone();
                            attribute.setValueOnClient(valueHolder.getValueOnClient());
                            // indexOf relies on UserExtensionAttribute.equals to find the existing
                            // entry; set keeps the entry's position in the list.
                            int pos = this.extensionAttributes.indexOf(attribute);
                            if (pos > -1)
                            {
                                this.extensionAttributes.set(pos, attribute);
                            }
                            else
                            {
                                this.extensionAttributes.add(attribute);
                            }
                        }
                    }
                }
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with extension attributes";
            }
        }

        return worked;
    }

    /**
     * Copies id, name and value fields from the XML pairs into the given attribute; other field
     * names are ignored. A non-numeric id makes Integer.parseInt throw, which is reported as
     * "Problem with extension attribute".
     */
    public String set_extension_attribute(UserExtensionAttribute attribute, List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("id".equals(fieldName))
                {
                    attribute.setID(Integer.parseInt((String) fieldValue));
                }
                if ("name".equals(fieldName))
                {
                    attribute.setName((String) fieldValue);
                }
                else if ("value".equals(fieldName))
                {
                    attribute.setValueOnClient((String) fieldValue);
                }
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                worked = "Problem with extension attribute";
            }
        }

        return worked;
    }

    public String set_sites(List<XMLObjectPair> fields)
    {
        String worked = "";

        // The sites are collected into a new Sites object that replaces the user's sites at the
        // end, so any site not listed in the request is dropped.
        Sites sites = new Sites();

        // An empty list assigns an empty Sites object, which removes every site from the user.
        if (fields.isEmpty())
        {
            this.setSitesForEdit(sites);
            return worked;
        }

        for (XMLObjectPair field : fields)
        {
            Site site = null;
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try
            {
                if ("site".equals(fieldName))
                {
                    site = set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                // A field not named "site", or a site that cannot be resolved, leaves site null
                // and sets the message, but the loop goes on. Resolved sites are still saved: with
                // one valid ID and one unknown name, the user ends up with one site and the
                // message "Problem assigning a site".
                if ((site) == null)
                {
                    // no site could be resolved from this field
                    worked = "Problem assigning a site";
                }
                else if (!sites.contains(site))
                {
                    // Sites already collected are skipped, so a site listed twice is added only
                    // once.
                    sites.add(site);
                }
            }
            catch (Exception e)
            {
                worked = "Problem with sites";
            }

        }

        this.setSitesForEdit(sites);

        return worked;
    }

    public Site set_site(CRUDObject o, List<XMLObjectPair> fields)
    {
        String id = "";
        String name = "";
        Site site = null; // stays null if no site can be resolved
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName))
            {
                id = (String) fieldValue;
            }
            else if ("name".equals(fieldName))
            {
                name = (String) fieldValue;
            }
        }
        // the name takes precedence over the id
        if (StringUtils.isNotBlank(name))
        {
            // we've been passed a name, investigate
            if ("none".equalsIgnoreCase(name) || "no site assigned".equalsIgnoreCase(name))
            {
                site = Site.NO_SITE;
            }
            else
            {
                Site s = SiteHelper.getSiteByName(name);
                if (s != null)
                {
                    site = s;
                }
            }
        }
        else if (StringUtils.isNotBlank(id))
        {
            // we've been passed an id, investigate
            if ("-1".equals(id))
            {
                site = Site.NO_SITE;
            }
            else
            {
                Site s = SiteHelper.getSiteByID(id);
                if (s != null)
                {
                    site = s;
                }
            }
        }
        return site;
    }

    /**
     * Here the id takes precedence over the name, the opposite of set_site. When neither is sent,
     * the LDAP server ID stays unchanged and the result is an empty string.
     */
    public String set_ldap_server(List<XMLObjectPair> fields)
    {
        String worked = "";

        String id = "";
        String name = "";

        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName))
            {
                id = (String) fieldValue;
            }
            else if ("name".equals(fieldName))
            {
                name = (String) fieldValue;
            }
        }

        if (StringUtils.isNotBlank(id))
        {
            if ("-1".equals(id))
            {
                this.setLdapServerId(-1);
            }
            else
            {
                // An unknown ID leaves ldapServerId unchanged and returns an error message instead
                // of clearing it.
                LDAPServer server = LDAPServerHelper.getLDAPServerByID(id);
                if (server == null)
                {
                    worked = "Problem with LDAP Server ID";
                }
                else
                {
                    this.setLdapServerId(server.getID());
                }
            }
        }
        else if (StringUtils.isNotBlank(name))
        {
            if ("None".equalsIgnoreCase(name) || "None".equalsIgnoreCase(name))
            {
                // Setting id to -1 to indicate none
                this.setLdapServerId(-1);
            }
            else
            {
                // A name lookup that finds no server leaves ldapServerId unchanged and returns a
                // message; a match stores that server's numeric ID.
                LDAPServer server = LDAPServerHelper.getLDAPServerByName(name);
                if (server == null)
                {
                    worked = "Problem with LDAP Server name";
                }
                else
                {
                    this.setLdapServerId(server.getID());
                }
            }
        }

        return worked;
    }

    /**
     * super.equals must pass before any User fields are compared. The device lists, counts,
     * reportId and location are not compared.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (!(obj instanceof User))
        {
            return false;
        }
        final User other = (User) obj;
        if (this.email == null)
        {
            if (other.email != null)
            {
                return false;
            }
        }
        else if (!this.email.equals(other.email))
        {
            return false;
        }
        if (this.id != other.id)
        {
            return false;
        }
        if (this.ldapServerId != other.ldapServerId)
        {
            return false;
        }
        if (this.phone == null)
        {
            if (other.phone != null)
            {
                return false;
            }
        }
        else if (!this.phone.equals(other.phone))
        {
            return false;
        }
        if (this.position == null)
        {
            if (other.position != null)
            {
                return false;
            }
        }
        else if (!this.position.equals(other.position))
        {
            return false;
        }
        if (this.realname == null)
        {
            if (other.realname != null)
            {
                return false;
            }
        }
        else if (!this.realname.equals(other.realname))
        {
            return false;
        }
        if (this.username == null)
        {
            if (other.username != null)
            {
                return false;
            }
        }
        else if (!this.username.equals(other.username))
        {
            return false;
        }
        if (this.enableCustomPhotoUrl != other.enableCustomPhotoUrl)
        {
            return false;
        }
        if (this.customPhotoUrl == null)
        {
            if (other.customPhotoUrl != null)
            {
                return false;
            }
        }
        else if (!this.customPhotoUrl.equals(other.customPhotoUrl))
        {
            return false;
        }

        if (this.extensionAttributes == null)
        {
            if (other.extensionAttributes != null)
            {
                return false;
            }
        }
        else
        {
            // Extension attributes are compared by value: each of this user's attribute values
            // must equal the value stored under the same name, ignoring case, on the other user.
            for (UserExtensionAttribute uea : this.extensionAttributes)
            {
                if (!uea.getValueOnClient().equals(other.getExtensionAttributeLookup(uea.getName())))
                {
                    return false;
                }
            }
        }

        if (this.rosterUser == null)
        {
            if (other.rosterUser != null)
            {
                return false;
            }
        }
        else
        {
            if (other.rosterUser == null)
            {
                return false;
            }
            else
            {
                if (!this.rosterUser.equals(other.rosterUser))
                {
                    return false;
                }
            }
        }

        // Sites are compared by size and by ID, so the order of sites does not matter.
        Sites sites = this.getSites();
        Sites otherSites = other.getSites();

        if (sites == null)
        {
            if (otherSites != null)
            {
                return false;
            }
        }
        else
        {
            if (sites.size() != otherSites.size())
            {
                return false;
            }
            for (Site site : sites)
            {
                if (!otherSites.containsSite(site.getID()))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((this.email == null) ? 0 : this.email.hashCode());
        result = prime * result + ((this.extensionAttributes == null) ? 0 : this.extensionAttributes.hashCode());
        result = prime * result + this.id;
        result = prime * result + this.ldapServerId;
        result = prime * result + ((this.phone == null) ? 0 : this.phone.hashCode());
        result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
        result = prime * result + ((this.realname == null) ? 0 : this.realname.hashCode());
        result = prime * result + ((this.username == null) ? 0 : this.username.hashCode());
        result = prime * result + (this.enableCustomPhotoUrl ? 1 : 0);
        result = prime * result + ((this.customPhotoUrl == null) ? 0 : this.customPhotoUrl.hashCode());
        result = prime * result + ((this.rosterUser == null) ? 0 : this.rosterUser.hashCode());
        return result;
    }

    @Override
    public SiteDependencies getSiteDependencies()
    {
        SiteDependencies sd = new SiteDependencies();

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRemoved, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // For each VPP assignment that targets this user and whose site is among the
                // removed sites, the user is removed from its individual scope and the assignment
                // is recalculated. The helper is refreshed once at the end, and only if something
                // changed.
                if (sites != null && sites.size() > 0)
                {
                    VppAssignmentHelper vppAssignmentHelper = new VppAssignmentHelper();
                    boolean didUpdate = false;
                    for (VppAssignment assignment : vppAssignmentHelper.getAssignmentsForTarget(user))
                    {
                        if (sites.containsSite(assignment.getSite().getID()))
                        {
                            assignment.deleteIndividualObjectScope(user.getObjectID(), user.getID());
                            VppAssignmentHelper.recalculateForAssignment(assignment);
                            didUpdate = true;
                        }
                    }
                    if (didUpdate)
                    {
                        vppAssignmentHelper.refresh();
                    }
                }
            }

        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRemoved, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // Works like the assignment handler for VPP invitations, except that invitations
                // are not recalculated; only the removal and the single refresh happen.
                if (sites != null && sites.size() > 0)
                {
                    VPPInvitationHelper vppInvitationHelper = new VPPInvitationHelper();
                    boolean didUpdate = false;
                    for (VPPInvitation vppInvitation : vppInvitationHelper.getInvitationsForTarget(user))
                    {
                        if (sites.containsSite(vppInvitation.getSite().getID()))
                        {
                            vppInvitation.deleteIndividualObjectScope(user.getObjectID(), user.getID());
                            didUpdate = true;
                        }
                    }
                    if (didUpdate)
                    {
                        vppInvitationHelper.refresh();
                    }
                }
            }

        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRemoved, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // Acts only on devices already loaded into the user's computer and mobile device
                // lists; when those lists are empty, nothing is changed.
                if (sites != null && sites.size() > 0)
                {
                    // if site is removed and computer and mobile device are still assigned to sites
                    // being removed, unset user info
                    for (Computer computer : user.getComputers())
                    {
                        if (computer.getSite() != null && sites.containsSite(computer.getSite().getID()))
                        {
                            // Passing null as the user, together with a location that keeps only
                            // the non-user information, detaches the device from this user while
                            // keeping its other location details.
                            ComputerHelper.updateUser(computer,
                                                      null,
                                                      new LocationInformation().copyNonUserInfo(computer.getLocationInformation()));
                        }
                    }

                    for (MobileDevice mobileDevice : user.getMobileDevices())
                    {
                        if (mobileDevice.getSite() != null && sites.containsSite(mobileDevice.getSite().getID()))
                        {
                            MobileDeviceHelper.getDefaultInstance()
                                              .updateUser(mobileDevice,
                                                          null,
                                                          new LocationInformation().copyNonUserInfo(mobileDevice.getLocationInformation()));
                        }
                    }
                }
            }

        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRemoved, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // Smart user group membership is recomputed for this user after sites are removed,
                // since it can depend on which sites the user has.
                if (sites != null && sites.size() > 0)
                {
                    // update smart group membership for assigned group
                    UserGroupHelper.get(new SmartUserGroup()).updateGroupMembership(user);
                }
            }

        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteAdded, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // Membership is recomputed in the same way when sites are added.
                if (sites != null && sites.size() > 0)
                {
                    // update smart group membership for assigned group
                    UserGroupHelper.get(new SmartUserGroup()).updateGroupMembership(user);
                }
            }

        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteAdded, new SiteDependency()
        {

            @Override
            public void processDependency(User user, Sites sites)
            {
                // The user is wrapped in a one-element list because recalculateForUsers takes a
                // list of users.
                if (sites != null && sites.size() > 0)
                {
                    List<User> users = new ArrayList<>();
                    users.add(user);
                    VppAssignmentHelper.recalculateForUsers(users);
                }
            }

        });

        return sd;
    }

    /**
     * The uid parameter has the form type_id, and only the site type is handled; any other type, a
     * missing uid or a uid without an underscore returns false. For a site, ADD_TARGET adds it to
     * the user's sites and REMOVE_TARGET removes it; any other action changes nothing, but the
     * site is still echoed into the XML.
     */
    public boolean respondToAJAXRequest(HttpServletRequest request,
                                        Document xmldoc,
                                        Element root,
                                        String action,
                                        Account user)
    {
        String uid = request.getParameter("uid");

        if (uid == null || uid.indexOf("_") == -1)
        {
            return false;
        }

        // uid has the form "<object type>_<object id>"
        int targetType = Integer.parseInt(uid.substring(0, uid.indexOf("_")));
        // The ID is everything after the first underscore, so it may itself contain underscores. A
        // non-numeric type prefix makes Integer.parseInt throw, and nothing here catches it.
        String targetObjectID = uid.substring(uid.indexOf("_") + 1);
        CRUDObject targetObject = null;

        switch (targetType)
        {
            case ObjectConstants.TYPE_SITE:
                targetObject = SiteHelper.getSiteByID(targetObjectID);
                if (action.equals("ADD_TARGET"))
                {
                    this.getSites().add((Site) targetObject);
                }
                else if (action.equals("REMOVE_TARGET"))
                {
                    this.getSites().remove(targetObject);
                }
                // The response elements are added to the given root, so the caller owns the
                // document and sends it back.
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", targetObject.getHumanReadableName());
                XMLUtils.addElementToDocument(xmldoc, root, "name", targetObject.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", targetObject.getUID());
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Used to convert placeholder values in a string with values from a user.
     *
     * @param s The string to perform the find and replace on.
     * @param urlEncode Should the values be url encoded for inclusion in a url.
     * @return The new string
     */
    public String findAndReplaceOn(String s, boolean urlEncode)
    {
        // Each key is a placeholder with its dollar sign escaped. $FULLNAME and $REALNAME both map
        // to the real name, and $ROOM comes from the location, not the user fields. ImmutableMap
        // rejects null values, so every field used here must be non-null when this runs.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
                                                                  .put("\\$USERNAME",
                                                                       urlEncode ? EncodingUtils.urlEncode(getUsername()) : getUsername())
                                                                  .put("\\$FULLNAME",
                                                                       urlEncode ? EncodingUtils.urlEncode(getRealname()) : getRealname())
                                                                  .put("\\$REALNAME",
                                                                       urlEncode ? EncodingUtils.urlEncode(getRealname()) : getRealname())
                                                                  .put("\\$EMAIL",
                                                                       urlEncode ? EncodingUtils.urlEncode(getEmail()) : getEmail())
                                                                  .put("\\$PHONE",
                                                                       urlEncode ? EncodingUtils.urlEncode(getPhone()) : getPhone())
                                                                  .put("\\$ROOM",
                                                                       urlEncode ? EncodingUtils.urlEncode(getLocation().getRoom()) : getLocation().getRoom())
                                                                  .put("\\$POSITION",
                                                                       urlEncode ? EncodingUtils.urlEncode(getPosition()) : getPosition());

        // Adds one placeholder per attribute, keyed by its numeric ID; for example, an attribute
        // with ID 7 is matched by $EXTENSIONATTRIBUTE_7. ImmutableMap.Builder.build throws if two
        // attributes share an ID, because that would produce duplicate keys.
        for (UserExtensionAttribute extensionAttribute : getExtensionAttributes())
        {
            builder.put("\\$EXTENSIONATTRIBUTE_" + extensionAttribute.getID(),
                        urlEncode ? EncodingUtils.urlEncode(extensionAttribute.getValueOnClient()) : extensionAttribute.getValueOnClient());
        }
        Map<String, String> findAndReplaceMap = builder.build();
        // The replacement itself is done by StringUtils.findAndReplaceAll, using the map built
        // above.
        return StringUtils.findAndReplaceAll(s, findAndReplaceMap);
    }

}
