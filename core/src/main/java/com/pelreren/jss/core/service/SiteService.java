/*
 * Looks up a site by id for an account, or returns the no-site value.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;

public interface SiteService {
    Site getById(int id, Account account);
    Site getNoSite();
}
