package com.pelreren.jss.core.objects.enrollment;

import com.pelreren.jss.core.objects.Site;

import java.util.UUID;

public class EnrollmentAccessGroup
{

    public static enum AccessGroupType {
        UNDEFINED(-1),
        ALL_JSS_USERS(1),
        ALL_LDAP_USERS(2),
        LDAP_GROUP(3);

        private int type;

        private AccessGroupType(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return this.type;
        }

        /**
         * Gets the AccessGroupType for the type value passed in.
         *
         * @param type
         * @return The {@link AccessGroupType} or {@link AccessGroupType#UNDEFINED}
         * if the type does not map to a defined {@link AccessGroupType}
         */
        public static AccessGroupType get(int type)
        {
            // Unknown codes fall back to UNDEFINED rather than null, unlike the lookups in
            // Enrollment.
            AccessGroupType retAccessGroup = AccessGroupType.UNDEFINED;
            for (AccessGroupType acType : AccessGroupType.values())
            {
                if (type == acType.type)
                {
                    retAccessGroup = acType;
                    break;
                }
            }
            return retAccessGroup;
        }
    }

    /**
     * Each new instance gets a fresh random UUID; copies that must keep the same identity need
     * setUniqueID.
     */
    private String uniqueID = UUID.randomUUID().toString();
    private AccessGroupType type = AccessGroupType.UNDEFINED;
    private String name = "";
    private String id = "";
    /**
     * -1 stands for no LDAP server assigned.
     */
    private int ldapServerID = -1;
    private boolean enableEnterpriseEnrollment = false;
    private boolean enableBYOEnrollment = false;
    private boolean requireEULA = true;
    private Site site = new Site();
    private boolean anySite = false;
    /**
     * Never read; getSiteID derives its result from anySite and the site object instead.
     */
    private int siteID;

    public EnrollmentAccessGroup()
    {
    }

    public EnrollmentAccessGroup(int type, String name, String id, int ldapServerID, boolean enableEnterpriseEnrollment, boolean enableBYOEnrollment, boolean requireEULA)
    {
        // Only -1, 1, 2 and 3 are mapped; any other code keeps the UNDEFINED default.
        switch (type)
        {
            case -1:
                this.type = AccessGroupType.UNDEFINED;
                break;
            case 1:
                this.type = AccessGroupType.ALL_JSS_USERS;
                break;
            case 2:
                this.type = AccessGroupType.ALL_LDAP_USERS;
                break;
            case 3:
                this.type = AccessGroupType.LDAP_GROUP;
                break;
            default:
                // other values leave the type unchanged
                break;
        }

        this.name = name;
        this.id = id;
        this.ldapServerID = ldapServerID;
        this.enableEnterpriseEnrollment = enableEnterpriseEnrollment;
        this.enableBYOEnrollment = enableBYOEnrollment;
        this.requireEULA = requireEULA;
    }

    /**
     * Gets the {@link AccessGroupType}
     *
     * @return value
     */
    public AccessGroupType getType()
    {
        return this.type;
    }

    /**
     * Sets the {@link AccessGroupType}
     *
     * @param type
     */
    public void setType(AccessGroupType type)
    {
        this.type = type;
    }

    /**
     * Gets the unique id of this {@link EnrollmentAccessGroup}
     *
     * @return value
     */
    public String getUniqueID()
    {
        return this.uniqueID;
    }

    /**
     * Sets the unique id of this {@link EnrollmentAccessGroup}
     *
     * @param uniqueID
     */
    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    /**
     * Gets the name of the group.
     * For jss user and all ldap user groups, this returns a friendly name
     * indicating what group it represents.
     * 
     * @return The group name
     */
    public String getName()
    {
        // Both "all users" types show a fixed label, so a name set for them is stored but never
        // returned.
        if(type == AccessGroupType.ALL_JSS_USERS)
        {
            return "JSS Users";
        }
        
        if(type == AccessGroupType.ALL_LDAP_USERS)
        {
            return "All LDAP Users";
        }
            
        return name;
    }

    /**
     * Sets the name of this group
     *
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the ID of the {@link LDAPServer} that the group belongs
     *
     * @return value
     */
    public int getLdapServerID()
    {
        return this.ldapServerID;
    }

    /**
     * Sets the ID of the {@link LDAPServer} that the group belongs
     *
     * @param ldapServerID
     */
    public void setLdapServerID(int ldapServerID)
    {
        this.ldapServerID = ldapServerID;
    }

    /**
     * Gets whether or not to enable enterprise enrollment for the group
     *
     * @return value
     */
    public boolean isEnableEnterpriseEnrollment()
    {
        return this.enableEnterpriseEnrollment;
    }

    /**
     * Sets whether or not to enable enterprise enrollment for the group
     *
     * @param enableEnterpriseEnrollment
     */
    public void setEnableEnterpriseEnrollment(boolean enableEnterpriseEnrollment)
    {
        this.enableEnterpriseEnrollment = enableEnterpriseEnrollment;
    }

    /**
     * Whether or not Enrollment of BYODs is enabled for the group
     *
     * @return the enableBYOEnrollment
     */
    public boolean isEnableBYOEnrollment()
    {
        return enableBYOEnrollment;
    }

    /**
     * Sets whether or not to enable BYOD enrollment for this group
     *
     * @param enableBYOEnrollment the enableBYOEnrollment to set
     */
    public void setEnableBYOEnrollment(boolean enableBYOEnrollment)
    {
        this.enableBYOEnrollment = enableBYOEnrollment;
    }

    /**
     * Gets whether or not users of this group will be required to agree to the
     * MDM Provider's EULA
     *
     * @return value
     */
    public boolean isRequireEULA()
    {
        return this.requireEULA;
    }

    /**
     * Sets whether or not users of this group will be required to agree to the
     * MDM Provider's EULA
     *
     * @param requireEULA
     */
    public void setRequireEULA(boolean requireEULA)
    {
        this.requireEULA = requireEULA;
    }

    /**
     * Determines whether or not this {@link EnrollmentAccessGroup} applies to
     * any site in the JSS.
     *
     * @return anySite
     */
    public boolean isAnySite()
    {
        return this.anySite;
    }

    /**
     * Sets whether or not this {@link EnrollmentAccessGroup} applies to any site
     * in the JSS.
     *
     * @param anySite
     */
    public void setAnySite(boolean anySite)
    {
        this.anySite = anySite;
    }

    /**
     * Gets the {@link Site} ID for the {@link EnrollmentAccessGroup}. There is
     * currently no way to directly modify this value. Changing the
     * {@link EnrollmentAccessGroup}'s Site automatically sets the SiteID.
     *
     * @return -2 if the group applies to any site, otherwise the ID of its site
     */
    public int getSiteID()
    {
        // -2 marks "any site" and takes precedence over whatever site object is held.
        if (this.anySite)
        {
            return -2;
        }
        return getSite().getID();
    }

    /**
     * Gets the SiteObject that this {@link EnrollmentAccessGroup} should belong
     * to.<br>
     * If no site is set, a new empty {@link Site} is created and returned.
     *
     * @return the site
     */
    public Site getSite()
    {
        // Creates the site lazily so getSiteID never hits null after setSite(null).
        if (this.site == null)
        {
            this.site = new Site();
        }
        return site;
    }

    /**
     * Sets the SiteObject that this {@link EnrollmentAccessGroup} should belong
     * to<br>
     * Some objects do not actually need a site, so it is possible to set site to
     * null.
     *
     * @param site
     */
    public void setSite(Site site)
    {
        // Setting a concrete site always clears the any-site flag, so call setAnySite(true)
        // afterwards to restore it.
        this.anySite = false;
        this.site = site;
    }

    /**
     * Gets the ID of the group. This is typically only set when the type of the
     * group is {@link AccessGroupType#LDAP_GROUP LDAP Group}
     *
     * @return value
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Sets the ID of the group
     *
     * @param id
     */
    public void setId(String id)
    {
        this.id = id;
    }
    
}
