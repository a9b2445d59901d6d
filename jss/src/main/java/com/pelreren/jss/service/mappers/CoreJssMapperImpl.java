/*
 * Concrete CoreJssMapper that copies fields by hand. toAccount is the widest path. It copies the
 * scalar fields, maps the available sites through siteListToSiteList and toSite, and copies group
 * membership IDs into a new list. It converts privileges with the parent's toStringMap and
 * privilegeListToStringList. Each single-object and list method returns null for null input, and
 * the site conversions carry ID and name across.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.AccountGroup;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;

import java.util.ArrayList;
import java.util.List;

public class CoreJssMapperImpl extends CoreJssMapper {

    @Override
    public Account toAccount(com.pelreren.jss.objects.user.Account account) {
        // A null account gives null before any nested conversion runs.
        if (account == null) {
            return null;
        }

        Account account1 = new Account();

        account1.setIsMultiSiteAdmin(account.isMultiSiteAdmin());
        account1.setID(account.getID());
        account1.setName(account.getName());
        account1.setEmail(account.getEmail());
        // Each available site becomes a new core Site holding ID and name; a null list stays null.
        account1.setAvailableSites(siteListToSiteList(account.getAvailableSites()));
        // When the source has no membership IDs, the target's list is left unset. Otherwise a new
        // ArrayList is made, so later adds or removes on either list do not touch the other.
        if (account.getGroupMembershipIDs() != null) {
            account1.setGroupMembershipIDs(new ArrayList<Integer>(account.getGroupMembershipIDs()));
        }
        account1.setTimezoneRegionName(account.getTimezoneRegionName());
        account1.setLanguageLocale(account.getLanguageLocale());
        account1.setDateFormatPattern(account.getDateFormatPattern());
        account1.setCurrentSiteID(account.getCurrentSiteID());
        // The per-site privilege map must be non-null, because toStringMap iterates it with no
        // null check.
        account1.setPrivilegesBySiteID(toStringMap(account.getPrivilegesBySiteID()));
        // A null privilege list maps to null; otherwise each Privilege becomes its string through
        // the parent's toString.
        account1.setPrivileges(privilegeListToStringList(account.getPrivileges()));
        account1.setPrivilegeLevelName(account.getPrivilegeLevelName());
        account1.setAccessLevelName(account.getAccessLevelName());
        account1.setLocalTimezoneID(account.getLocalTimezoneID());

        return account1;
    }

    @Override
    public Site toSiteCrudObject(com.pelreren.jss.core.objects.Site s) {
        if (s == null) {
            return null;
        }

        Site site = new Site();

        // Only ID and name are set on the new Site, and toSite copies the same pair back the other
        // way.
        site.setID(s.getID());
        site.setName(s.getName());

        return site;
    }

    @Override
    public com.pelreren.jss.core.objects.Site toSite(Site s) {
        if (s == null) {
            return null;
        }

        com.pelreren.jss.core.objects.Site site = new com.pelreren.jss.core.objects.Site();

        site.setID(s.getID());
        site.setName(s.getName());

        return site;
    }

    @Override
    AccountGroup toAccountGroup(com.pelreren.jss.objects.user.AccountGroup accountGroup) {
        if (accountGroup == null) {
            return null;
        }

        AccountGroup accountGroup1 = new AccountGroup();

        accountGroup1.setID(accountGroup.getID());
        accountGroup1.setName(accountGroup.getName());
        accountGroup1.setAccessLevelName(accountGroup.getAccessLevelName());
        accountGroup1.setPrivilegeLevelName(accountGroup.getPrivilegeLevelName());
        // Privileges are flattened to strings the same way as in toAccount.
        accountGroup1.setPrivileges(privilegeListToStringList(accountGroup.getPrivileges()));
        accountGroup1.setSiteID(accountGroup.getSiteID());
        // Member IDs are copied into a new list only when present; otherwise the target's list is
        // left unset.
        if (accountGroup.getMemberUserIDs() != null) {
            accountGroup1.setMemberUserIDs(new ArrayList<Integer>(accountGroup.getMemberUserIDs()));
        }

        return accountGroup1;
    }

    @Override
    public List<AccountGroup> toAccountGroup(List<com.pelreren.jss.objects.user.AccountGroup> accountGroups) {
        if (accountGroups == null) {
            return null;
        }

        List<AccountGroup> list = new ArrayList<AccountGroup>();
        for (com.pelreren.jss.objects.user.AccountGroup accountGroup : accountGroups) {
            // A null group becomes a null entry, so the result keeps the input's size and order.
            list.add(toAccountGroup(accountGroup));
        }

        return list;
    }

    /**
     * Used by toAccount. A null list yields null, and an empty list yields a new empty list.
     */
    protected List<com.pelreren.jss.core.objects.Site> siteListToSiteList(List<Site> list) {
        if (list == null) {
            return null;
        }

        List<com.pelreren.jss.core.objects.Site> list1 = new ArrayList<com.pelreren.jss.core.objects.Site>();
        for (Site site : list) {
            list1.add(toSite(site));
        }

        return list1;
    }

    /**
     * Shared by toAccount and toAccountGroup. Each element goes through the parent's toString, so
     * a null element throws NullPointerException.
     */
    protected List<String> privilegeListToStringList(List<Privilege> list) {
        if (list == null) {
            return null;
        }

        List<String> list1 = new ArrayList<String>();
        for (Privilege privilege : list) {
            list1.add(toString(privilege));
        }

        return list1;
    }
}
