/*
 * Shared base class that turns core account and site objects into crud ones for its subclasses.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

public abstract class CoreServiceImpl {

    /**
     * Null stays null. Otherwise the account is looked up by name, built from the name and group
     * IDs if not found, and given the core current site ID either way.
     */
    protected Account getAccount(com.pelreren.jss.core.objects.Account account) {
        if (account == null) {
            return null;
        }

        Account acct = AccountHelper.getUserByName(account.getName());

        if (acct == null) {
            acct = AccountHelper.buildAccount(account.getName(), account.getGroupMembershipIDs());
        }

        acct.setCurrentSiteID(account.getCurrentSiteID(), false);

        return acct;
    }

    protected Site getSite(com.pelreren.jss.core.objects.Site site) {
        return CoreJssMapper.INSTANCE.toSiteCrudObject(site);
    }
}
