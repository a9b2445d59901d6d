/*
 * Models a provisioning profile kept as a CMS-signed blob whose embedded plist supplies the UUID,
 * creation and expiry dates, and a fallback name. The row constructor and the API setter both pass
 * the blob through readProfilePlist, which unwraps the signed content and parses it, and either
 * yields null on any failure. The updated flag turns true only when different contents arrive for
 * an already stored profile, that is, one whose id is not -1. Create, read, update and delete each
 * build a fresh ProvisioningProfileHelper and pass this object or its id.
 */
package com.pelreren.jss.objects.provisioningprofiles;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

/**
 * An iOS provisioning profile (.mobileprovision) that the server installs on devices for in-house
 * apps. Its name, UUID, creation and expiry dates are read from the signed plist it contains.
 */
public class ProvisioningProfile extends CRUDObject
{
    private static final Logger jamfLog = Logger.getLogger(ProvisioningProfile.class);

    /**
     * -1 means not yet stored; setProfileContents relies on this to decide whether a content
     * change counts as an update.
     */
    private int id = -1;
    private String name = "";
    private String uuid = "";
    private byte[] profileContents = null;
    private Date created = null;
    private Date expires = null;
    /**
     * Never persisted here and not carried over by getCopy, so it only describes changes made to
     * this instance.
     */
    private boolean updated = false;

    public ProvisioningProfile()
    {
        init();
    }

    /**
     * Name and UUID come from the columns, so only the dates are taken from the blob; readDates is
     * used rather than setProfileContents so that loading a row neither sets updated nor
     * overwrites the stored name and UUID.
     */
    public ProvisioningProfile(ResultSet rs) throws SQLException
    {
        init();
        id = rs.getInt("provisioning_profile_id");
        name = rs.getString("display_name");
        uuid = rs.getString("uuid");
        profileContents = rs.getBytes("profile_contents");
        readDates();
    }

    /**
     * Both constructors call this first; these privilege names are what a PrivilegeSet collects
     * from the object.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create Provisioning Profiles";
        privilegeRead = "Read Provisioning Profiles";
        privilegeUpdate = "Update Provisioning Profiles";
        privilegeDelete = "Delete Provisioning Profiles";
        humanReadableName = "Provisioning Profile";
        humanReadableNamePlural = "Provisioning Profiles";
    }

    /**
     * The plist inside the signed profile, or null when the contents are no signed plist.
     */
    private Dict readProfilePlist()
    {
        if (profileContents == null || profileContents.length == 0)
        {
            return null;
        }
        try
        {
            // Any failure lands in the catch and yields null: bytes that are not CMS, a signature
            // without embedded content, or content that is not a plist. Callers therefore need
            // only a null check.
            CMSSignedData signed = new CMSSignedData(profileContents);
            byte[] content = (byte[]) signed.getSignedContent().getContent();
            Plist plist = JAXBPlistParser.load(new ByteArrayInputStream(content));
            return plist.getDict();
        }
        catch (Exception e)
        {
            jamfLog.debug("Unable to read provisioning profile contents", e);
            return null;
        }
    }

    private void readDates()
    {
        // When the blob cannot be read, the dates keep their previous values, which are null for a
        // row just loaded.
        Dict dict = readProfilePlist();
        if (dict != null)
        {
            created = dict.getDate("CreationDate");
            expires = dict.getDate("ExpirationDate");
        }
    }

    /**
     * New contents mark the profile as updated (so devices that have it get it again) and set the
     * UUID and dates, and the name when none is set, from the profile itself.
     */
    private void setProfileContents(byte[] contents)
    {
        // Arrays.equals compares contents and treats two nulls as equal. For example, new bytes on
        // stored profile 7 set updated to true, the same bytes again leave it as it is, and a
        // profile still at id -1 gets false.
        if (!Arrays.equals(profileContents, contents))
        {
            updated = id != -1;
        }
        profileContents = contents;
        // If the new blob is unreadable, the UUID, name and dates keep their old values even
        // though the contents were replaced.
        Dict dict = readProfilePlist();
        if (dict != null)
        {
            uuid = dict.getString("UUID");
            // The name given through the API always wins: if it came earlier in the list it is not
            // blank here, and if it comes later it overwrites this value.
            if (StringUtils.isBlank(name))
            {
                name = dict.getString("Name");
            }
            created = dict.getDate("CreationDate");
            expires = dict.getDate("ExpirationDate");
        }
    }

    /**
     * Fills the profile from the API's mobile_device_provisioning_profile element; returns an
     * error message, or "" when it worked.
     */
    @SuppressWarnings("unchecked")
    public String set_mobile_device_provisioning_profile(List<XMLObjectPair> fields)
    {
        // Only "general" elements are read. Input with no general element or no data still returns
        // "", meaning success.
        for (XMLObjectPair field : fields)
        {
            if (!"general".equals(field.getName()))
            {
                continue;
            }
            for (XMLObjectPair general : (List<XMLObjectPair>) field.getValue())
            {
                String fieldName = general.getName();
                Object value = general.getValue();
                if ("name".equals(fieldName) || "display_name".equals(fieldName))
                {
                    name = (String) value;
                }
                else if ("uuid".equals(fieldName))
                {
                    uuid = (String) value;
                }
                else if ("profile".equals(fieldName) && value instanceof List)
                {
                    for (XMLObjectPair profile : (List<XMLObjectPair>) value)
                    {
                        // A blank data element keeps the existing contents.
                        if ("data".equals(profile.getName()) && StringUtils.isNotBlank((String) profile.getValue()))
                        {
                            setProfileContents(EncodingUtils.base64Decode((String) profile.getValue()));
                            // The early return leaves any later fields of the element unread.
                            if (readProfilePlist() == null)
                            {
                                return "Invalid profile data";
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    public ProvisioningProfile getCopy()
    {
        // The no-argument constructor runs init, so the copy keeps the privilege names. Its
        // updated flag starts false, and the contents array is shared with this object rather than
        // cloned.
        ProvisioningProfile copy = new ProvisioningProfile();
        copy.id = id;
        copy.name = name;
        copy.uuid = uuid;
        copy.profileContents = profileContents;
        copy.created = created;
        copy.expires = expires;
        return copy;
    }

    @Override
    public boolean create(Account user)
    {
        return new ProvisioningProfileHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new ProvisioningProfileHelper().read(id, user);
    }

    @Override
    public boolean update(Account user)
    {
        return new ProvisioningProfileHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new ProvisioningProfileHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_MOBILE_DEVICE_PROVISIONING_PROFILE;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Only the name and UUID are described; the dates and contents are left out.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Name", name, false);
        description.addAttribute("UUID", uuid, false);
        return description.toString();
    }

    public String getUUID()
    {
        return uuid;
    }

    public byte[] getProfileContents()
    {
        return profileContents;
    }

    /**
     * Creation time in epoch milliseconds, or 0 when unknown.
     */
    public long getCreated()
    {
        // A profile expiring at 1970-01-02T00:00Z gives 86400000 here.
        return created == null ? 0 : created.getTime();
    }

    /**
     * Expiry time in epoch milliseconds, or 0 when unknown.
     */
    public long getExpires()
    {
        return expires == null ? 0 : expires.getTime();
    }

    public boolean isUpdated()
    {
        return updated;
    }
}
