package com.pelreren.jss.sso.saml;

import com.pelreren.jss.objects.system.sso.NameIdMappings;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountGroup;
import com.pelreren.jss.objects.user.AccountGroupHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.sso.saml.group.SamlUserGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;

public class SamlHelper {

    public static SamlUser getSamlUser(Authentication authentication) {
        return new SamlUser(authentication);
    }

    /**
     * Check if the IDP user matches a user we have in the JSS by their names
     * or find IDP user groups that match JSS groups and build a JSS user.
     * <p>
     * e.g. Match the SAML user logging in to a JSS user or find SAML user
     * groups that match JSS groups.  If groups found, create and return a
     * temporary user object.
     *
     * @return A user's role in the JSS as a privilege or group membership
     */
    public static Account matchSamlUserWithJSS(SamlUser samlUser) {
        // A name ID match takes priority; group matching is tried only when no account has that
        // name or email.
        Account jssUser = matchAccountByNameId(samlUser);
        if (jssUser == null) {
            jssUser = matchAccountByUserGroups(samlUser);
        }
        return jssUser;
    }

    private static Account matchAccountByNameId(SamlUser samlUser) {
        Account account = null;
        // Unknown mapping values fall back to matching by user name.
        switch (NameIdMappings.fromIndex(SSOSettingsHelper.getSsoSettings().getNameIdMapping())) {
            case NAMEID_USERNAME:
                account = AccountHelper.getUserByName(samlUser.getNameId());
                break;
            case NAMEID_EMAIL:
                account = AccountHelper.getUserByEmail(samlUser.getNameId());
                break;
            default:
                account = AccountHelper.getUserByName(samlUser.getNameId());
                break;
        }
        if (account != null) {
            // Only name-matched accounts are marked as having completed login checks; the
            // temporary group account is not.
            account.setLoginChecksCompleted(true);
        }
        return account;
    }

    private static Account matchAccountByUserGroups(SamlUser samlUser) {
        List<AccountGroup> jssGroups = findJssMatchedGroups(samlUser.getUserGroups());
        // Always returns an account, even with no matching groups; it then has no privileges and
        // the success handler denies it.
        return createTempJssUser(samlUser, jssGroups);
    }

    private static List<AccountGroup> findJssMatchedGroups(List<SamlUserGroup> samlUserGroups) {
        List<AccountGroup> jssGroups = new ArrayList<>();
        // The group list must not be null; null entries are skipped.
        for (SamlUserGroup userGroup : samlUserGroups) {
            if (userGroup != null) {
                AccountGroup jssGroup = AccountGroupHelper.getUserGroupByName(userGroup.getGroupName());
                if (jssGroup != null) {
                    jssGroups.add(jssGroup);
                }
            }
        }
        return jssGroups;
    }

    private static Account createTempJssUser(SamlUser samlUser, List<AccountGroup> jssGroups) {
        Account tempJssAccount = new Account();

        // SSO users matched this way only get their roles from user groups.
        tempJssAccount.setAccessLevel(Account.GROUP_BASED_ACCESS);

        for (AccountGroup group : jssGroups) {
            // Skips groups already added, so duplicate SAML group names do not add the same
            // membership twice.
            if (!tempJssAccount.getGroupMembershipIDs().contains(group.getID())) {
                tempJssAccount.getGroupMembershipIDs().add(group.getID());
            }
        }

        // The temporary account never gets an ID here; the success handler treats it as the
        // group-matched placeholder -1 when comparing sessions.
        tempJssAccount.setName(samlUser.getNameId());
        tempJssAccount.addPrivilegesFromGroups(jssGroups);
        AccountHelper.readPreferences(tempJssAccount);

        /*
            The temporary account is not from a directory, so an invalid LDAP server ID is set.
         */
        tempJssAccount.setLdapServerID(Integer.MAX_VALUE);
        return tempJssAccount;
    }
}
