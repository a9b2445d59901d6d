/*
 * Holds one LDAP directory entry and converts it into the application's location, user, account,
 * group and computer objects. The entry carries a name, id, distinguished name, UUID, server id,
 * objectClass values and a map of mapped attribute values. Each converter copies the basic fields,
 * then copies only the attributes whose key is present, so absent keys leave the target's defaults
 * in place. Identity is the string from getUID, which both equals and hashCode use.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;
import com.pelreren.jss.objects.user.AccountGroupHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LDAPObject {

	/**
	 * These are keys into the attributes map, and each converter reads only the keys it needs.
	 */
	public static final String USER_ATTRIBUTE_FULLNAME = "USER_ATTRIBUTE_FULLNAME";
	public static final String USER_ATTRIBUTE_EMAIL = "USER_ATTRIBUTE_EMAIL";
	public static final String USER_ATTRIBUTE_PHONE = "USER_ATTRIBUTE_PHONE";
	public static final String USER_ATTRIBUTE_ROOM = "USER_ATTRIBUTE_ROOM";
	public static final String USER_ATTRIBUTE_POSITION = "USER_ATTRIBUTE_POSITION";
	public static final String USER_ATTRIBUTE_BUILDING_ID = "USER_ATTRIBUTE_BUILDING_ID"; // stored as string
	public static final String USER_ATTRIBUTE_DEPARTMENT_ID = "USER_ATTRIBUTE_DEPARTMENT_ID"; // stored as string

	public static final String COMPUTER_ATTRIBUTE_MAC_ADDRESS = "COMPUTER_ATTRIBUTE_MAC_ADDRESS";

	private String name = "";
	private String id = "";
	private String distinguishedName = "";
	private String uuid = "";
	/**
	 * Stays -1 until setLDAPServerID is called. It is part of the UID, so entries from different
	 * servers with the same id and name stay distinct.
	 */
	private int ldapServerID = -1;

	// objectClass values of the directory entry
	private final Set<String> objectClassValues;
	/**
	 * Holds attribute values keyed by the constants above. getAttributes returns this live map
	 * rather than a copy, so callers fill it through that getter and later conversions see their
	 * changes.
	 */
	private final Map<String, String> attributes;

	public LDAPObject() {
		objectClassValues = new HashSet<String>();
		attributes = new HashMap<String, String>();
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public int getLDAPServerID() {
		return ldapServerID;
	}

	/**
	 * Joins a fixed prefix, the server id and the encoded bytes of id and name with underscores.
	 * getBytes uses the platform default charset. Because name, id and server id are mutable,
	 * changing them after the object is placed in a hash-based collection changes its hash, and
	 * lookups then miss it.
	 */
	public String getUID() {
		return "52_" + ldapServerID + "_" + EncodingUtils.hexEncode(getID().getBytes()) + "_" + EncodingUtils.hexEncode(getName().getBytes());
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(final String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Set<String> getObjectClassValues() {
		return objectClassValues;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setID(final String id) {
		this.id = id;
	}

	public void setLDAPServerID(final int ldapServerID) {
		this.ldapServerID = ldapServerID;
	}

	public String getObjectDescription(final boolean html) {
		final ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id, false);
		description.addAttribute("Name", name, false);
		return description.toString();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Building and department ids are stored as strings and resolved to objects through helper
	 * beans obtained from SpringBridge, so this converter needs that bean context available. A
	 * lookup happens only when its key is present.
	 */
	public LocationInformation toLocationInformation() {
		LocationInformation user = new LocationInformation();

		user.setUsername(name);
		user.setUid(id);
		user.setLDAPServerID(ldapServerID);
		user.setDistinguishedName(distinguishedName);
		if (attributes.containsKey(USER_ATTRIBUTE_EMAIL)) {
			user.setEmail(attributes.get(USER_ATTRIBUTE_EMAIL));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_PHONE)) {
			user.setPhone(attributes.get(USER_ATTRIBUTE_PHONE));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_POSITION)) {
			user.setPosition(attributes.get(USER_ATTRIBUTE_POSITION));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_FULLNAME)) {
			user.setRealname(attributes.get(USER_ATTRIBUTE_FULLNAME));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_ROOM)) {
			user.setRoom(attributes.get(USER_ATTRIBUTE_ROOM));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_BUILDING_ID)) {
			BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
			user.setBuilding(buildingHelper.getBuildingByID(attributes.get(USER_ATTRIBUTE_BUILDING_ID)));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_DEPARTMENT_ID)) {
			DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
			user.setDepartment(departmentHelper.getDepartmentByID(attributes.get(USER_ATTRIBUTE_DEPARTMENT_ID)));
		}

		return user;
	}

	/**
	 * Copies fewer fields than the other user converters: no id, distinguished name, room,
	 * building or department.
	 */
	public User toUser() {
		User user = new User();

		user.setUsername(name);
		user.setLdapServerId(ldapServerID);
		if (attributes.containsKey(USER_ATTRIBUTE_EMAIL)) {
			user.setEmail(attributes.get(USER_ATTRIBUTE_EMAIL));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_PHONE)) {
			user.setPhone(attributes.get(USER_ATTRIBUTE_PHONE));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_POSITION)) {
			user.setPosition(attributes.get(USER_ATTRIBUTE_POSITION));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_FULLNAME)) {
			user.setRealname(attributes.get(USER_ATTRIBUTE_FULLNAME));
		}

		return user;
	}

	/**
	 * Same as toAccount(false, false), so no group or preference lookups are made.
	 */
	public Account toAccount() {
		return toAccount(false, false);
	}

	public Account toAccount(final boolean lookupGroups, final boolean lookupPreferences) {
		Account user = new Account();

		user.setName(name);
		user.setUid(id);
		user.setLdapServerID(ldapServerID);
		user.setDN(distinguishedName);
		if (attributes.containsKey(USER_ATTRIBUTE_EMAIL)) {
			user.setEmail(attributes.get(USER_ATTRIBUTE_EMAIL));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_PHONE)) {
			user.setPhone(attributes.get(USER_ATTRIBUTE_PHONE));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_POSITION)) {
			user.setPosition(attributes.get(USER_ATTRIBUTE_POSITION));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_FULLNAME)) {
			user.setRealname(attributes.get(USER_ATTRIBUTE_FULLNAME));
		}
		if (attributes.containsKey(USER_ATTRIBUTE_ROOM)) {
			user.setRoom(attributes.get(USER_ATTRIBUTE_ROOM));
		}
		// Building and department ids are parsed to int here. "12" gives 12, while a value such as
		// "B12", or a null stored under the key, makes parseInt throw and leaves -1.
		if (attributes.containsKey(USER_ATTRIBUTE_BUILDING_ID)) {
			int buildingID = -1;
			try {
				buildingID = Integer.parseInt(attributes.get(USER_ATTRIBUTE_BUILDING_ID));
			} catch (Exception ignored) {
			}
			user.setBuildingID(buildingID);
		}
		if (attributes.containsKey(USER_ATTRIBUTE_DEPARTMENT_ID)) {
			int departmentID = -1;
			try {
				departmentID = Integer.parseInt(attributes.get(USER_ATTRIBUTE_DEPARTMENT_ID));
			} catch (Exception ignored) {
			}
			user.setDepartmentID(departmentID);
		}
		// set groups
		if (lookupGroups) {
			// The group lookup uses the account built so far, so name, uid, server id and DN are
			// set before this step. Each returned group's privileges are merged into the account,
			// and its id is added to the membership ids.
			List<AccountGroup> accountGroups = AccountGroupHelper.getUserGroupsForUser(user);
			user.addPrivilegesFromGroups(accountGroups);
			for (AccountGroup group : accountGroups) {
				user.getGroupMembershipIDs().add(group.getID());
			}
		}
		// add preferences.
		if (lookupPreferences) {
			AccountHelper.readPreferences(user);
		}
		return user;
	}

	/**
	 * The group keeps only the name and server id. The id, DN and attributes are not copied.
	 */
	public AccountGroup toGroup() {
		final AccountGroup group = new AccountGroup();
		group.setName(name);
		group.setLdapServerID(ldapServerID);
		return group;
	}

	public Computer toComputer() {
		final Computer computer = new Computer();
		computer.setName(name);
		if (attributes.containsKey(COMPUTER_ATTRIBUTE_MAC_ADDRESS)) {
			computer.setMacAddress(attributes.get(COMPUTER_ATTRIBUTE_MAC_ADDRESS));
		}
		return computer;
	}

	/**
	 * Only UIDs are compared, so distinguished name, UUID, objectClass values and attributes play
	 * no part. Null or any object that is not an LDAPObject is unequal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof LDAPObject)) {
			return false;
		}

		LDAPObject l = (LDAPObject) o;
		return l.getUID().equals(getUID());
	}

	@Override
	public int hashCode() {
		return getUID().hashCode();
	}
}
