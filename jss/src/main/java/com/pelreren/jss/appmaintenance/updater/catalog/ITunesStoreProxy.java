/*
 * Thin instance wrapper that passes store lookups straight to the static ITunesStoreUtils.lookup,
 * so callers hold an object that can be replaced.
 */
package com.pelreren.jss.appmaintenance.updater.catalog;

import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.Collection;
import java.util.List;

public class ITunesStoreProxy
{
    public ITunesStoreProxy()
    {
    }

    public List<AppStoreSearchResult> lookup(String iTunesStoreRegion, Collection<String> allItunesIds, StoreSearchEntity entityType)
    {
        return ITunesStoreUtils.lookup(iTunesStoreRegion, allItunesIds, entityType);
    }
}
