/*
 * Reads sites through SiteHelper and converts them into core Site objects with CoreJssMapper,
 * either one site by id, read with the caller's account, or the fixed NO_SITE value.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.core.service.SiteService;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.service.mappers.CoreJssMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SiteServiceImpl extends CoreServiceImpl implements SiteService {
    @Autowired
    private SiteHelper siteHelper;

    @Override
    public Site getById(int id, Account account) {
        return CoreJssMapper.INSTANCE.toSite(siteHelper.read(id, getAccount(account)));
    }

    @Override
    public Site getNoSite() {
        return CoreJssMapper.INSTANCE.toSite(com.pelreren.jss.objects.site.Site.NO_SITE);
    }
}
