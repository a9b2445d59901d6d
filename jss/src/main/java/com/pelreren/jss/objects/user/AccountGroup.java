/*
 * Models a user group with its name, access level, privilege level, directory server link, site,
 * member user IDs and set of named privileges, and fills it either from a database row or from
 * parsed XML field pairs. Privileges live in a list and in a name-keyed map that addPrivilege,
 * removePrivilege and clearPrivileges change together, and the isPrivileged checks read the map.
 * setPrivilegeLevel rebuilds the whole privilege set from the privilege level and the current
 * access level, so the access level has to be set first. set_group walks XML pairs and hands
 * nested sections to set_site, set_ldap_server, set_privileges and set_members; each returns an
 * empty string on success or an error message, and the first non-blank message stops the walk.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Create, update and delete pass this object to a new AccountGroupHelper on every call. getCopy
 * relies on Object.clone, so implementing Cloneable is what lets it return a copy instead of null.
 */
public class AccountGroup extends CRUDObject implements Cloneable
{
	/**
	 * The logger, which is used to print logger messages.
	 */
	private static Logger jamfLog = Logger.getLogger(AccountGroup.class);

	public static enum AccessLevelType
	{

		FullAccess(1),
		SiteAccess(2);
		private int code;

		AccessLevelType(int c)
		{
			code = c;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Maps the stored access_level_type code back to a constant: 1 gives FullAccess, 2 gives
		 * SiteAccess, and any other value, such as 0 or 7, falls back to FullAccess.
		 */
		public static AccessLevelType fromValue(int c)
		{
			AccessLevelType converted;
			switch (c)
			{
			case 1:
				converted = FullAccess;
				break;
			case 2:
				converted = SiteAccess;
				break;
			default:
				converted = FullAccess;
				break;
			}
			return converted;
		}
	}

	public static enum PrivilegeLevelType
	{

		Administrator(1),
		Auditor(2),
		Enrollment(3),
		Custom(4);
		private int code;

		PrivilegeLevelType(int c)
		{
			code = c;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Codes 1 to 4 map to their constants in declaration order, and any other code, such as 0
		 * or 9, becomes Administrator, which applyPrivilegesForPrivilegeLevel then expands into
		 * the administrator privilege set.
		 */
		public static PrivilegeLevelType fromValue(int c)
		{
			PrivilegeLevelType converted;
			switch (c)
			{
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
	 * Aliases of the enum constants; applyPrivilegesForPrivilegeLevel compares against them with
	 * ==, which is correct because each enum constant is a single instance.
	 */
	public static final AccessLevelType FULL_ACCESS = AccessLevelType.FullAccess;
	public static final AccessLevelType SITE_ACCESS = AccessLevelType.SiteAccess;
	public static final PrivilegeLevelType ADMINISTRATOR = PrivilegeLevelType.Administrator;
	public static final PrivilegeLevelType AUDITOR = PrivilegeLevelType.Auditor;
	public static final PrivilegeLevelType ENROLLMENT = PrivilegeLevelType.Enrollment;
	public static final PrivilegeLevelType CUSTOM = PrivilegeLevelType.Custom;
	/**
	 * The id, ldapServerID and siteID fields default to -1. set_site and set_ldap_server also
	 * write -1 when asked for "none", and isDirectoryGroup treats any ldapServerID of zero or
	 * below as no server.
	 */
	private int id = -1;
	private String name = "";
	private int ldapServerID = -1;
	/**
	 * The no-arg constructor does not call applyPrivilegesForPrivilegeLevel, so a new group starts
	 * as full access and Custom level with an empty privilege set.
	 */
	private AccessLevelType accessLevel = AccountGroup.FULL_ACCESS;
	private PrivilegeLevelType privilegeLevel = AccountGroup.CUSTOM;
	private int siteID = -1;
	private List<Integer> memberUserIDs = new ArrayList<Integer>();
	/**
	 * The privileges list and privilegesByName must mirror each other. getPrivileges hands out the
	 * live list, so adding to it directly skips the map and isPrivileged will not see the entry.
	 * If two privileges share a name, the list holds both and the map keeps the last one added.
	 */
	private final List<Privilege> privileges = new ArrayList<Privilege>();
	private final Map<String, Privilege> privilegesByName = new HashMap<String, Privilege>();

	/**
	 * Both constructors call this first, so the inherited privilege object and the display and API
	 * names are set before any field is filled.
	 */
	@Override
	protected void init()
	{
		setInheritPrivilegesFromObject(new Account());
		humanReadableName = "User Group";
		humanReadableNamePlural = "User Groups";
		apiResourceName = "Group";
	}

	public AccountGroup()
	{
		init();
	}

	/**
	 * The access level is read before the privilege level because setPrivilegeLevel(int) rebuilds
	 * the privileges from accessLevel. For example, a row with access code 2 and privilege code 1
	 * yields the site-limited administrator set. memberUserIDs stays empty here.
	 */
	public AccountGroup(
			ResultSet rs)
		throws SQLException
	{
		init();
		name = rs.getString("group_name");
		id = rs.getInt("group_id");
		// JDBC getInt returns 0 for SQL NULL, so a NULL server column gives 0 and isDirectoryGroup
		// reports false.
		ldapServerID = rs.getInt("ldap_server_id");
		setAccessLevel(rs.getInt("access_level_type"));
		setPrivilegeLevel(rs.getInt("privilege_level_type"));
		siteID = rs.getInt("site_id");
	}

	@Override
	public boolean create(
			Account user)
	{
		return new AccountGroupHelper().create(this, user);
	}

	@Override
	public CRUDObject read(
			Account user)
	{
		// Only this object's id is passed to the helper; its other fields play no part in the
		// lookup.
		return new AccountGroupHelper().read(id, user);
	}

	@Override
	public boolean update(
			Account user)
	{
		return new AccountGroupHelper().update(this, user);
	}

	@Override
	public boolean delete(
			Account user)
	{
		return new AccountGroupHelper().delete(this, user);
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_ACCOUNT_GROUP;
	}

	@Override
	public void setID(
			int id_)
	{
		id = id_;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(
			String name_)
	{
		name = name_;
	}

	public int getLdapServerID()
	{
		return ldapServerID;
	}

	public void setLdapServerID(
			int ldapServerID)
	{
		this.ldapServerID = ldapServerID;
	}

    /**
     * Both the -1 default and 0 count as "no directory server".
     */
    public boolean isDirectoryGroup()
    {
        return ldapServerID > 0;
    }

	public void clearPrivileges()
	{
		privileges.clear();
		privilegesByName.clear();
	}

	public List<Privilege> getPrivileges()
	{
		return privileges;
	}

	/**
	 * The map key is the privilege's name string, which is the value isPrivileged(String) looks
	 * up.
	 */
	public void addPrivilege(
			Privilege privilege)
	{
		privileges.add(privilege);
		privilegesByName.put(privilege.getPrivilege(), privilege);
	}

	/**
	 * The list removal uses Privilege.equals, while the map entry is dropped by name.
	 */
	public void removePrivilege(
			Privilege privilege)
	{
		privileges.remove(privilege);
		privilegesByName.remove(privilege.getPrivilege());
	}

	/**
	 * An empty name always counts as held, so isPrivileged("") is true even with no privileges. A
	 * null name is not in the map and then throws NullPointerException from the equals call.
	 */
	public boolean isPrivileged(
			String privilege)
	{
		return privilegesByName.containsKey(privilege) || privilege.equals("");
	}

	/**
	 * A null Privilege counts as held. Otherwise the check falls through to the name lookup.
	 */
	public boolean isPrivileged(
			Privilege privilege)
	{
		return privilege == null || isPrivileged(privilege.getPrivilege());
	}

	/**
	 * Every element must be held, so an empty collection returns true. The loop stops at the first
	 * missing privilege.
	 */
	public boolean isPrivileged(
			Collection<? extends Privilege> privilegeList)
	{
		for (Privilege privilege : privilegeList)
		{
			if (!isPrivileged(privilege))
			{
				return false;
			}
		}
		return true;
	}

	public AccessLevelType getAccessLevel()
	{
		return accessLevel;
	}

	public void setAccessLevel(
			AccessLevelType accessLevel)
	{
		this.accessLevel = accessLevel;
	}

	public void setAccessLevel(
			int accessLevel)
	{
		this.accessLevel = AccessLevelType.fromValue(accessLevel);
	}

	public String getAccessLevelName()
	{
		return accessLevel == null ? null : accessLevel.name();
	}

	public PrivilegeLevelType getPrivilegeLevel()
	{
		return privilegeLevel;
	}

	/**
	 * Changes the level without touching the privilege set. set_group uses this variant, so
	 * privileges parsed from a privileges element are kept whatever order the elements arrive in.
	 */
	public void setPrivilegeLevelOnly(
			PrivilegeLevelType privilegeLevel)
	{
		this.privilegeLevel = privilegeLevel;
	}

	public String getPrivilegeLevelName()
	{
		return privilegeLevel == null ? null : privilegeLevel.name();
	}

	/**
	 * Replaces every current privilege with the defaults for the new level, so call it after the
	 * access level is final.
	 */
	public void setPrivilegeLevel(
			PrivilegeLevelType privilegeLevel)
	{
		this.privilegeLevel = privilegeLevel;
		applyPrivilegesForPrivilegeLevel();
	}

	public void setPrivilegeLevel(
			int privilegeLevel)
	{
		this.privilegeLevel = PrivilegeLevelType.fromValue(privilegeLevel);
		applyPrivilegesForPrivilegeLevel();
	}

	public int getSiteID()
	{
		return siteID;
	}

	public void setSiteID(
			int siteID)
	{
		this.siteID = siteID;
	}

	public List<Integer> getMemberUserIDs()
	{
		return memberUserIDs;
	}

	/**
	 * Keeps the caller's list itself, and set_members later clears and fills that same list in
	 * place.
	 */
	public void setMemberUserIDs(
			List<Integer> memberUserIDs)
	{
		this.memberUserIDs = memberUserIDs;
	}

	/**
	 * The LDAP server ID is written only for directory groups, after a section break.
	 */
	@Override
	public String getObjectDescription(
			boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("Group name", name, false);
		if (isDirectoryGroup())
		{
			description.addSectionBreak();
			description.addAttribute("LDAP Server ID", ldapServerID);
		}
		return description.toString();
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing AccountGroup. Key and value
	 * both start as empty strings.
	 */
	public class Preference
	{

		private String key = "";
		private String value = "";

		public String getKey()
		{
			return key;
		}

		public void setKey(
				String key)
		{
			this.key = key;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(
				String value)
		{
			this.value = value;
		}
	}

	/**
	 * Returns null after logging if clone throws.
	 */
	@Override
	public AccountGroup getCopy()
	{
		AccountGroup o = null;
		try
		{
			o = (AccountGroup) clone();
		} catch (CloneNotSupportedException cnse)
		{
			jamfLog.error("User CloneNotSupportedException " + cnse, cnse);
		}
		return o;
	}

	/**
	 * Fields named "id" and any unrecognised names are ignored. The first non-blank result or any
	 * exception, such as a ClassCastException on an unexpected value type, ends the walk; an
	 * exception is logged and the method returns "Problem with user". Fields already applied
	 * before that point stay applied.
	 */
	public String set_group(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator e = fields.iterator();
		while (e.hasNext())
		{
			try
			{
				XMLObjectPair field = (XMLObjectPair) e.next();
				String fieldName = field.getFirst();
				Object fieldValue = field.getSecond();

				if (!"id".equals(fieldName))
				{
					if ("name".equals(fieldName))
					{
						setName((String) fieldValue);
					} else if ("access_level".equals(fieldName))
					{
						// Access level text is matched case-insensitively, so "site access" is
						// accepted, whereas privilege_set below is matched exactly, so "auditor"
						// gives "Invalid privilege_set".
						if ("Full access".equalsIgnoreCase((String) fieldValue))
						{
							setAccessLevel(FULL_ACCESS);
						} else if ("Site access".equalsIgnoreCase((String) fieldValue))
						{
							setAccessLevel(SITE_ACCESS);
						} else
						{
							worked = "Problem with access level";
						}
					} else if ("privilege_set".equals(fieldName))
					{
						if ("Administrator".equals(fieldValue))
						{
							setPrivilegeLevelOnly(AccountGroup.PrivilegeLevelType.Administrator);
						} else if ("Auditor".equals(fieldValue))
						{
							setPrivilegeLevelOnly(AccountGroup.PrivilegeLevelType.Auditor);
						} else if ("Custom".equals(fieldValue))
						{
							setPrivilegeLevelOnly(AccountGroup.PrivilegeLevelType.Custom);
						} else if ("Enrollment Only".equals(fieldValue))
						{
							setPrivilegeLevelOnly(AccountGroup.PrivilegeLevelType.Enrollment);
						} else
						{
							worked = "Invalid privilege_set";
						}
					} else if ("site".equals(fieldName))
					{
						worked = set_site((List<XMLObjectPair>) fieldValue);
					} else if ("ldap_server".equals(fieldName))
					{
						worked = set_ldap_server((List<XMLObjectPair>) fieldValue);
					} else if ("privileges".equals(fieldName))
					{
						worked = set_privileges((List<XMLObjectPair>) fieldValue);
					} else if ("members".equals(fieldName))
					{
						worked = set_members((List<XMLObjectPair>) fieldValue);
					}
				}
			} catch (Exception ex)
			{
				jamfLog.error(ex, ex);
				worked = "Problem with user";
				break;
			}

			// Checked after every field, so a nested section's error message stops processing of
			// the remaining fields.
			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Clears the set and then fills it by level. Administrator gets each non-empty create, read,
	 * update and delete name from the map chosen by access level, plus the helper's fixed lists.
	 * Auditor gets only the read names. Enrollment gets the enrollment names. Custom is left empty
	 * for explicit privileges to be added.
	 */
	public void applyPrivilegesForPrivilegeLevel()
	{
		clearPrivileges();
		if (privilegeLevel == ADMINISTRATOR)
		{
			final List<CRUDObject> privs;
			// Full access draws from the full privilege map; any other access level draws from the
			// site-limited map.
			if (accessLevel == FULL_ACCESS)
			{
				privs = PrivilegeHelper.getPrivilegeMap();
			} else
			{
				privs = PrivilegeHelper.getSiteLimitedPrivilegeMap();
			}
			for (CRUDObject object : privs)
			{
				// Empty names are skipped so that no privilege with an empty name enters the set.
				if (!object.getPrivilegeCreate().isEmpty())
				{
					addPrivilege(new Privilege(object.getPrivilegeCreate()));
				}
				if (!object.getPrivilegeRead().isEmpty())
				{
					addPrivilege(new Privilege(object.getPrivilegeRead()));
				}
				if (!object.getPrivilegeUpdate().isEmpty())
				{
					addPrivilege(new Privilege(object.getPrivilegeUpdate()));
				}
				if (!object.getPrivilegeDelete().isEmpty())
				{
					addPrivilege(new Privilege(object.getPrivilegeDelete()));
				}
			}
			// These helper lists are added as the same Privilege objects the helper returns, not
			// new instances.
			for (Privilege p : PrivilegeHelper.getJSSPrivileges())
			{
				addPrivilege(p);
			}
			for (Privilege p : PrivilegeHelper.getCasperImagingPrivileges())
			{
				addPrivilege(p);
			}
			for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges())
			{
				addPrivilege(p);
			}
			for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges())
			{
				addPrivilege(p);
			}
			for (Privilege p : PrivilegeHelper.getReconPrivileges())
			{
				addPrivilege(p);
			}
		} else if (privilegeLevel == AUDITOR)
		{
			final List<CRUDObject> privs;
			if (accessLevel == AccountGroup.FULL_ACCESS)
			{
				privs = PrivilegeHelper.getPrivilegeMap();
			} else
			{
				privs = PrivilegeHelper.getSiteLimitedPrivilegeMap();
			}
			for (CRUDObject object : privs)
			{
				if (!object.getPrivilegeRead().isEmpty())
				{
					addPrivilege(new Privilege(object.getPrivilegeRead()));
				}
			}
		} else if (privilegeLevel == ENROLLMENT)
		{
			for (String priv : PrivilegeHelper.getEnrollmentUserPrivilegeMap())
			{
				addPrivilege(new Privilege(priv));
			}
		}
	}

	/**
	 * A non-blank id takes priority over name. An id of "-1" or a name equal to "None", ignoring
	 * case, clears the link. Otherwise the server is looked up, and if it is not found a message
	 * is returned and ldapServerID is left unchanged. When both are blank nothing changes and ""
	 * is returned. For example, id "3" with any name looks up server 3 only.
	 */
	public String set_ldap_server(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		String id = "";
		String name = "";

		Iterator iter = fields.iterator();

		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("id".equals(fieldName))
			{
				id = (String) fieldValue;
			} else if ("name".equals(fieldName))
			{
				name = (String) fieldValue;
			}
		}

		if (StringUtils.isNotBlank(id))
		{
			if ("-1".equals(id))
			{
				setLdapServerID(-1);
			} else
			{
				LDAPServer server = LDAPServerHelper.getLDAPServerByID(id);
				if (server == null)
				{
					worked = "Problem with LDAP Server ID";
				} else
				{
					setLdapServerID(server.getID());
				}
			}
		} else if (StringUtils.isNotBlank(name))
		{
			if ("None".equalsIgnoreCase(name) || "None".equalsIgnoreCase(name))
			{
				setLdapServerID(-1);
			} else
			{
				LDAPServer server = LDAPServerHelper.getLDAPServerByName(name);
				if (server == null)
				{
					worked = "Problem with LDAP Server name";
				} else
				{
					setLdapServerID(server.getID());
				}
			}
		}

		return worked;
	}

	/**
	 * Unlike set_ldap_server, a non-blank name wins over id here. "None" or "No Site Assigned",
	 * ignoring case, and an id of "-1" all set siteID to -1. An unknown site returns a message and
	 * leaves siteID unchanged.
	 */
	public String set_site(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		String id = "";
		String name = "";

		Iterator iter = fields.iterator();

		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("id".equals(fieldName))
			{
				id = (String) fieldValue;
			} else if ("name".equals(fieldName))
			{
				name = (String) fieldValue;
			}
		}

		if (StringUtils.isNotBlank(name))
		{
			if ("None".equalsIgnoreCase(name) || "No Site Assigned".equalsIgnoreCase(name))
			{
				setSiteID(-1);
			} else
			{
				Site s = SiteHelper.getSiteByName(name);
				if (s == null)
				{
					worked = "Problem with site name";
				} else
				{
					setSiteID(s.getID());
				}
			}
		} else if (StringUtils.isNotBlank(id))
		{
			if ("-1".equals(id))
			{
				setSiteID(-1);
			} else
			{
				Site s = SiteHelper.getSiteByID(id);
				if (s == null)
				{
					worked = "Problem with site ID";
				} else
				{
					setSiteID(s.getID());
				}
			}
		}

		return worked;
	}

	/**
	 * Clears all privileges first, so the parsed sections replace the whole set rather than
	 * merging with it. Unrecognised section names are ignored.
	 */
	public String set_privileges(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		clearPrivileges();

		// get the underlying node set from the privileges node set
		Iterator e = fields.iterator();
		while (e.hasNext())
		{
			try
			{
				XMLObjectPair field = (XMLObjectPair) e.next();
				String fieldName = field.getFirst();
				Object fieldValue = field.getSecond();

				/* retrieve the privileges */
				if ("jss_objects".equals(fieldName))
				{
					worked = set_jss_objects((List<XMLObjectPair>) fieldValue);
				} else if ("jss_settings".equals(fieldName))
				{
					worked = set_jss_settings((List<XMLObjectPair>) fieldValue);
				} else if ("jss_actions".equals(fieldName))
				{
					worked = set_jss_actions((List<XMLObjectPair>) fieldValue);
				} else if ("recon".equals(fieldName))
				{
					worked = set_recon((List<XMLObjectPair>) fieldValue);
				} else if ("casper_admin".equals(fieldName))
				{
					worked = set_casper_admin((List<XMLObjectPair>) fieldValue);
				} else if ("casper_remote".equals(fieldName))
				{
					worked = set_casper_remote((List<XMLObjectPair>) fieldValue);
				} else if ("casper_imaging".equals(fieldName))
				{
					worked = set_casper_imaging((List<XMLObjectPair>) fieldValue);
				}
			} catch (Exception ex)
			{
				worked = "Problem with privileges";
				continue;
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Each child named "privilege" becomes a Privilege carrying its text. Any other child name
	 * returns an error at once, and the privileges added before it stay in the set.
	 */
	public String set_jss_objects(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with jss_objects";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Follows the same per-child pattern as set_jss_objects, with its own error message.
	 */
	public String set_jss_settings(
			List<XMLObjectPair> fields)
	{
		String worked = "";


		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with jss_settings";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Follows the same per-child pattern as set_jss_objects, with its own error message.
	 */
	public String set_jss_actions(
			List<XMLObjectPair> fields)
	{
		String worked = "";
 

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with jss_actions";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Follows the same per-child pattern as set_jss_objects, with its own error message.
	 */
	public String set_recon(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with recon privileges";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Privilege values here are expanded rather than stored as given. The "use" value adds only
	 * the helper's privileges whose names start with "Read", plus the directory binding read
	 * privilege. The "save" value adds every helper privilege plus all directory binding CRUD
	 * privileges. Any other value adds nothing and reports no error.
	 */
	public String set_casper_admin(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				final String privilege = (String) fieldValue;
				if ("Use Casper Admin".equals(privilege))
				{
					for (Privilege p : PrivilegeHelper.getCasperAdminPrivilegesAsPrivileges())
					{
						if (p.getPrivilege().startsWith("Read"))
						{
							final Privilege newPrivilege = new Privilege();
							newPrivilege.setPrivilege(p.getPrivilege());
							addPrivilege(newPrivilege);
						}
					}
					Privilege newPrivilege = new Privilege();
					newPrivilege.setPrivilege(new DirectoryBinding().getPrivilegeRead());
					addPrivilege(newPrivilege);
				}
				if ("Save With Casper Admin".equals(privilege))
				{
					for (Privilege p : PrivilegeHelper.getCasperAdminPrivilegesAsPrivileges())
					{
						final Privilege newPrivilege = new Privilege();
						newPrivilege.setPrivilege(p.getPrivilege());
						addPrivilege(newPrivilege);
					}
					for (String p : new DirectoryBinding().getCRUDPrivileges())
					{
						final Privilege newPrivilege = new Privilege();
						newPrivilege.setPrivilege(p);
						addPrivilege(newPrivilege);
					}
				}
			} else
			{
				worked = "Problem with casper_admin";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Follows the same per-child pattern as set_jss_objects, with its own error message.
	 */
	public String set_casper_remote(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with casper_remote";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Follows the same per-child pattern as set_jss_objects, with its own error message.
	 */
	public String set_casper_imaging(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("privilege".equals(fieldName))
			{
				Privilege p = new Privilege();
				p.setPrivilege((String) fieldValue);
				addPrivilege(p);
			} else
			{
				worked = "Problem with casper_imaging";
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * Clears the current member list in place, so the result is exactly the users listed. Only
	 * "user" children are processed, other names are skipped, and the first failing user stops the
	 * loop with the members added so far kept.
	 */
	public String set_members(
			List<XMLObjectPair> fields)
	{
		String worked = "";

		memberUserIDs.clear();

		Iterator iter = fields.iterator();
		while (iter.hasNext())
		{
			XMLObjectPair field = (XMLObjectPair) iter.next();
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			if ("user".equals(fieldName))
			{
				worked = set_member((List<XMLObjectPair>) fieldValue);
			}

			if (StringUtils.isNotBlank(worked))
			{
				break;
			}
		}

		return worked;
	}

	/**
	 * A non-blank id wins over name. A user already in the list is not added again, so duplicate
	 * entries in the XML are harmless. An unmatched user, or any exception during lookup, returns
	 * a message instead.
	 */
	public String set_member(
			List<XMLObjectPair> fields)
	{
		String worked = "";
		String name = "";
		String id = "";
		Account user = null;

		try
		{
			Iterator iter = fields.iterator();
			while (iter.hasNext())
			{
				XMLObjectPair field = (XMLObjectPair) iter.next();
				String fieldName = field.getFirst();
				Object fieldValue = field.getSecond();

				if ("name".equals(fieldName))
				{
					name = (String) fieldValue;
				} else if ("id".equals(fieldName))
				{
					id = (String) fieldValue;
				}
			}

			if (StringUtils.isNotBlank(id))
			{
				user = AccountHelper.getUserByID(id);
			} else if (StringUtils.isNotBlank(name))
			{
				user = AccountHelper.getUserByName(name);
			}

			if (user != null)
			{
				// The int is autoboxed to Integer, so contains compares by value, not by identity.
				if (!memberUserIDs.contains(user.getID()))
				{
					memberUserIDs.add(user.getID());
				}
			} else
			{
				worked = "Cannot match user name or id";
			}
		} catch (Exception ex)
		{
			worked = "Problem with setting a user";
		}

		return worked;
	}

	/**
	 * Names are compared ignoring case, so "admins" and "Admins" sort as equal. A group with a
	 * null name makes compare throw.
	 */
	public static Comparator<AccountGroup> getComparatorByGroupName()
	{
		return new Comparator<AccountGroup>()
		{
			@Override
			public int compare(
					AccountGroup o1,
					AccountGroup o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
	}
}
