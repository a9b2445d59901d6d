package com.pelreren.jss.objects.privilege;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A named bundle of privileges that is granted and revoked as a whole, such as "Use Casper Admin".
 * An account or group holds the set only when it holds every member.
 */
public class PrivilegeSet {

	private final String name;
	private final Privilege[] members;

	/**
	 * A set made of the create, read, update and delete privileges of each object; empty
	 * privilege names are left out.
	 */
	public PrivilegeSet(String name, CRUDObject... objects) {
		this.name = name;
		Set<Privilege> privileges = new LinkedHashSet<Privilege>();
		for (CRUDObject object : objects) {
			for (String privilege : Arrays.asList(object.getPrivilegeCreate(), object.getPrivilegeRead(), object.getPrivilegeUpdate(), object.getPrivilegeDelete())) {
				if (privilege != null && !privilege.isEmpty()) {
					privileges.add(new Privilege(privilege));
				}
			}
		}
		this.members = privileges.toArray(new Privilege[privileges.size()]);
	}

	/**
	 * A set made of the named privileges.
	 */
	public PrivilegeSet(String name, String... privileges) {
		this.name = name;
		Set<Privilege> set = new LinkedHashSet<Privilege>();
		for (String privilege : privileges) {
			set.add(new Privilege(privilege));
		}
		this.members = set.toArray(new Privilege[set.size()]);
	}

	public String getName() {
		return name;
	}

	public Privilege[] getMembers() {
		return members.clone();
	}

	public List<Privilege> getMembersList() {
		return new ArrayList<Privilege>(Arrays.asList(members));
	}

	public boolean hasPrivilegeSet(Account account) {
		return account.isPrivileged(getMembersList());
	}

	public boolean hasPrivilegeSet(AccountGroup group) {
		return group.isPrivileged(getMembersList());
	}

	/**
	 * Grants every member the group does not hold yet.
	 */
	public void setPrivilegeSet(AccountGroup group) {
		for (Privilege privilege : members) {
			if (!group.isPrivileged(privilege)) {
				group.addPrivilege(new Privilege(privilege.getPrivilege()));
			}
		}
	}

	/**
	 * Takes every member away from the group.
	 */
	public void revokePrivilegeSet(AccountGroup group) {
		for (Privilege privilege : members) {
			while (group.getPrivileges().contains(privilege)) {
				group.removePrivilege(privilege);
			}
		}
	}
}
