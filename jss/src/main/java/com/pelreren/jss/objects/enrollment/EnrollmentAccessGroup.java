/*
 * Describes one group of users allowed to enroll: its kind, display name, directory group ID, LDAP
 * server, enrollment switches, EULA requirement and site. Database rows map in through the
 * ResultSet constructor, and Enrollment collects instances through addEnrollmentAccessGroup. The
 * site is held either as a Site object or as the any-site marker -2, and the two setSite
 * overloads, getSite and getSiteID keep those forms consistent.
 */
package com.pelreren.jss.objects.enrollment;

import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class EnrollmentAccessGroup
{
    /**
     * Codes match the group_type column; get returns UNDEFINED for any code without a constant,
     * such as 0 or 4, so it never returns null.
     */
    public enum AccessGroupType
    {
        UNDEFINED(-1),
        ALL_JSS_USERS(1),
        ALL_LDAP_USERS(2),
        LDAP_GROUP(3);

        private int type;

        AccessGroupType(int value)
        {
            this.type = value;
        }

        public int getType()
        {
            return type;
        }

        public static AccessGroupType get(int value)
        {
            AccessGroupType groupType = UNDEFINED;

            for (AccessGroupType t : AccessGroupType.values())
            {
                if (value == t.type)
                {
                    groupType = t;
                    break;
                }
            }

            return groupType;
        }
    }
    
    public EnrollmentAccessGroup()
    {}
    
    public EnrollmentAccessGroup(ResultSet rs) throws SQLException
    {
        // Field initializers run before this body even though they appear below it, so these
        // column values replace the defaults; uniqueID is not read from the row and keeps a fresh
        // random UUID.
        type = AccessGroupType.get(rs.getInt("group_type"));
        name = rs.getString("group_name");
        id = rs.getString("group_id");
        ldapServerID = rs.getInt("ldap_server_id");
        enableEnterpriseEnrollment = rs.getInt("enable_enterprise_enrollment") == 1;
        enableBYOEnrollment = rs.getInt("enable_byo_enrollment") == 1;
        requireEULA = rs.getInt("require_eula") == 1;
        setSite(rs.getInt("site_id"));
    }

    /**
     * Generated per object, so two objects built from the same row carry different values.
     */
    private String uniqueID = UUID.randomUUID().toString();
    private AccessGroupType type = AccessGroupType.UNDEFINED;
    private String name = "";
    private String id = "";
    /**
     * -1 marks that no LDAP server has been assigned yet.
     */
    private int ldapServerID = -1;
    private boolean enableEnterpriseEnrollment = false;
    private boolean enableBYOEnrollment = false;
    /**
     * Defaults to true only for objects built with the no-argument constructor; loaded rows take
     * the column value.
     */
    private boolean requireEULA = true;
    private Site site = new Site();
    private boolean anySite = false;

    public AccessGroupType getType()
    {
        return type;
    }

    public void setType(AccessGroupType type)
    {
        this.type = type;
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    /**
     * The two all-users kinds return fixed labels and ignore the stored name; LDAP_GROUP and
     * UNDEFINED return the stored name.
     */
    public String getName()
    {
        if (type == AccessGroupType.ALL_JSS_USERS)
        {
            return "JSS Users";
        }
        else if (type == AccessGroupType.ALL_LDAP_USERS)
        {
            return "All LDAP Users";
        }
        else
        {
            return name;
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getLdapServerID()
    {
        return ldapServerID;
    }

    public void setLdapServerID(int ldapServerID)
    {
        this.ldapServerID = ldapServerID;
    }

    public boolean isEnableEnterpriseEnrollment()
    {
        return enableEnterpriseEnrollment;
    }

    public void setEnableEnterpriseEnrollment(boolean enableEnterpriseEnrollment)
    {
        this.enableEnterpriseEnrollment = enableEnterpriseEnrollment;
    }

    public boolean isEnableBYOEnrollment()
    {
        return enableBYOEnrollment;
    }

    public void setEnableBYOEnrollment(boolean enableBYOEnrollment)
    {
        this.enableBYOEnrollment = enableBYOEnrollment;
    }

    public boolean isRequireEULA()
    {
        return requireEULA;
    }

    public void setRequireEULA(boolean requireEULA)
    {
        this.requireEULA = requireEULA;
    }

    public boolean isAnySite()
    {
        return anySite;
    }
    
    /**
     * Returns the -2 marker for any site; otherwise the ID comes from getSite, which never returns
     * null.
     */
    public int getSiteID()
    {
        if (anySite)
        {
            return -2;
        }
        else
        {
            return getSite().getID();
        }
    }
    
    /**
     * A null stored through setSite(Site) is replaced here by a new Site object, so callers always
     * receive a Site.
     */
    public Site getSite()
    {
        if (site == null)
        {
            site = new Site();
        }
        
        return site;
    }

    /**
     * For -2 only the flag changes and the previously held Site object is kept; any other ID is
     * looked up through SiteHelper and stored through setSite(Site), which clears the flag.
     */
    public void setSite(int siteID)
    {
        if (siteID == -2)
        {
            anySite = true;
        }
        else
        {
            anySite = false;
            this.setSite(SiteHelper.getSiteByID(siteID));
        }
    }

    public void setSite(Site site)
    {
        anySite = false;
        this.site = site;
    }

    public String getId() {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
