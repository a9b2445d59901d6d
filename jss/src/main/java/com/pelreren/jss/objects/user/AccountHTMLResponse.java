/*
 * Serves the accounts page of the settings area: the list view shows every account together with
 * the user groups, and the object view shows one account. readObjectChangesFromRequest copies the
 * posted form into the account. It adds a field error to the request for each problem found and
 * returns false if there was any. Group-based accounts take their group memberships from the form
 * and stop there. Other accounts get a site and a privilege level, and with the custom level also
 * the posted privileges and admin privilege sets.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.PasswordValidator;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.privilege.PrivilegeSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The JSS user accounts page: the list of accounts and groups, and the page of one account.
 */
public class AccountHTMLResponse extends HTMLResponse<Account> {

    private Account account;

    public static final String TAB_ACCOUNT = "Account";
    public static final String TAB_PRIVILEGES = "Privileges";
    public static final String TAB_GROUPS = "Groups";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REALNAME = "FIELD_REALNAME";
    public static final String FIELD_EMAIL = "FIELD_EMAIL";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_PASSWORD = "FIELD_PASSWORD";
    public static final String FIELD_ACCOUNT_STATUS = "FIELD_ACCOUNT_STATUS";
    public static final String FIELD_CHANGE_PASSWORD_AT_NEXT_LOGIN = "FIELD_CHANGE_PASSWORD_AT_NEXT_LOGIN";
    public static final String FIELD_ACCESS_LEVEL = "FIELD_ACCESS_LEVEL";
    public static final String FIELD_PRIVILEGE_LEVEL = "FIELD_PRIVILEGE_LEVEL";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_GROUP_ID = "FIELD_GROUP_ID";

    public AccountHTMLResponse() {
        this.respondToURI = "accounts.html";
        this.redirectParentURI = "accounts.html";
        this.includePageListObjects = "accounts.jsp";
        this.includePageCRUDForObject = "account.jsp";
        this.targetObject = new Account();
        this.parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        // This gives the base class's targetObject as an Account for the methods below.
        account = (Account) targetObject;
    }

    /**
     * Lists the accounts, and the groups in the "groups" attribute.
     */
    @Override
    protected int prepareListView() {
        listObjects.addAll(AccountHelper.getUsers());
        request.setAttribute("groups", AccountGroupHelper.getUserGroups());
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        // A preset level's privileges are rebuilt from the level before the page is shown; custom
        // privileges are shown as stored.
        if (account.getPrivilegeLevel() != Account.CUSTOM) {
            account.applyPrivilegesForPrivilegeLevel();
        }
        request.setAttribute("groups", AccountGroupHelper.getUserGroups());
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;

        // A missing parameter becomes an empty name and fails the check below; nameExists catches
        // a name another account already uses.
        account.setName(StringUtils.trimToEmpty(request.getParameter(FIELD_USERNAME)));
        if (account.getName().equals("")) {
            addErrorToRequest(FIELD_USERNAME, "", TAB_ACCOUNT, null, null, null);
            ok = false;
        } else if (AccountHelper.nameExists(account)) {
            addErrorToRequest(FIELD_USERNAME, "Duplicate", TAB_ACCOUNT, null, null, null);
            ok = false;
        }
        account.setRealname(StringUtils.trimToEmpty(request.getParameter(FIELD_REALNAME)));
        account.setEmail(StringUtils.trimToEmpty(request.getParameter(FIELD_EMAIL)));
        account.setPhone(StringUtils.trimToEmpty(request.getParameter(FIELD_PHONE)));

        // Directory accounts authenticate against their LDAP server and have no password here
        if (!account.isDirectoryUser()) {
            // a new account must be given a password; an existing one keeps its password when the
            // placeholder is posted back
            VerifyPassword password = new VerifyPassword(FIELD_PASSWORD, account.getID() == -1);
            if (password.isInvalid()) {
                ok = false;
            } else if (!password.isPlaceholder() && StringUtils.isNotEmpty(password.getPassword())) {
                PasswordValidator<Account> validator = new PasswordValidator<Account>(request, account, userAction);
                if (validator.validatePassword(password.getPassword(), FIELD_PASSWORD, TAB_ACCOUNT, null)) {
                    account.setNewPassword(password.getPassword());
                } else {
                    ok = false;
                }
            }
            // An unchecked box posts no parameter, so leaving it unchecked turns the flag off.
            account.setChangePasswordAtNextLogin(request.getParameter(FIELD_CHANGE_PASSWORD_AT_NEXT_LOGIN) != null);
        }

        if (request.getParameter(FIELD_ACCOUNT_STATUS) != null) {
            // The posted value must be numeric; otherwise Integer.parseInt throws
            // NumberFormatException, which this method does not catch.
            Account.AccountStatus status = Account.AccountStatus.fromValue(Integer.parseInt(request.getParameter(FIELD_ACCOUNT_STATUS)));
            account.setAccountStatus(status);
            // Enabling an account also resets its failed login count.
            if (status == Account.AccountStatus.Enabled) {
                account.setFailedLoginAttempts(0);
            }
        }

        // When no access level is posted the account keeps the one it had.
        if (request.getParameter(FIELD_ACCESS_LEVEL) != null) {
            account.setAccessLevel(Integer.parseInt(request.getParameter(FIELD_ACCESS_LEVEL)));
        }

        // This branch returns early, so the site, privilege level and privilege fields are not
        // read for group-based access.
        if (account.getAccessLevel() == Account.GROUP_BASED_ACCESS) {
            // privileges come from the groups the account is a member of
            account.getGroupMembershipIDs().clear();
            for (AccountGroup group : AccountGroupHelper.getUserGroups()) {
                // Each group's checkbox is named after its ID, e.g. group 7 posts
                // FIELD_GROUP_ID_7; the list is cleared first so unchecked groups are dropped.
                if (request.getParameter(FIELD_GROUP_ID + "_" + group.getID()) != null) {
                    account.getGroupMembershipIDs().add(group.getID());
                }
            }
            if (account.getGroupMembershipIDs().isEmpty()) {
                addErrorToRequest(FIELD_GROUP_ID, "", TAB_GROUPS, null, null, null);
                ok = false;
            }
            return ok;
        }

        // A site access account needs a site; full access is site -1
        int siteID = -1;
        if (account.getAccessLevel() == Account.SITE_ACCESS) {
            // Without a posted site, or with -1 posted, siteID stays -1 and the site error is
            // added; ok becomes false, but the account is still switched to site -1 below.
            if (request.getParameter(FIELD_SITE) != null) {
                siteID = Integer.parseInt(request.getParameter(FIELD_SITE));
            }
            if (siteID == -1) {
                addErrorToRequest(FIELD_SITE, "", TAB_ACCOUNT, null, null, null);
                ok = false;
            }
        }
        // the site gets an entry of its own first, so the switch does not fall back to the
        // account's former site
        account.addPrivilegesForSite(siteID, account.getPrivileges());
        account.setCurrentSiteID(siteID, false);

        // Privileges are cleared after the site switch and rebuilt from the form; for any level
        // other than CUSTOM they stay empty here.
        account.clearPrivileges();
        // The privilege level must be posted: a missing or non-numeric value makes
        // Integer.parseInt throw.
        account.setPrivilegeLevel(Integer.parseInt(request.getParameter(FIELD_PRIVILEGE_LEVEL)));
        if (account.getPrivilegeLevel() == Account.CUSTOM) {
            String[] crud = new String[]{"objectsCreate", "objectsRead", "objectsUpdate", "objectsDelete", "settingsRead", "settingsUpdate", "jssPrivilege", "reconPrivilege", "remotePrivilege", "imagingPrivilege"};
            for (String parameterName : crud) {
                if (request.getParameter(parameterName) != null) {
                    // Every value of each listed parameter is added as one privilege name.
                    for (String privilege : request.getParameterValues(parameterName)) {
                        account.addPrivilege(new Privilege(privilege));
                    }
                }
            }
            // Casper Admin privileges are granted as whole sets
            List<String> privilegeSetsChecked = new ArrayList<String>();
            if (request.getParameter("adminPrivilege") != null) {
                for (String privilegeSet : request.getParameterValues("adminPrivilege")) {
                    privilegeSetsChecked.add(privilegeSet);
                }
            }
            for (PrivilegeSet ps : PrivilegeHelper.getCasperAdminPrivilegeSets()) {
                // Only sets that PrivilegeHelper knows are granted, so a posted name matching none
                // is ignored; isPrivileged skips privileges already added by the boxes above or by
                // another set.
                if (privilegeSetsChecked.contains(ps.getName())) {
                    for (Privilege p : ps.getMembers()) {
                        if (!account.isPrivileged(p)) {
                            account.addPrivilege(new Privilege(p.getPrivilege()));
                        }
                    }
                }
            }
        }

        // The account keeps every posted change even when ok is false.
        return ok;
    }
}
