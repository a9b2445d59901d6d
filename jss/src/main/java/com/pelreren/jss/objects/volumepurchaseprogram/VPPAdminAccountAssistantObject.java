/*
 * Holds the asset assistant's state between wizard requests: the store entity, the search text,
 * the store code and the last result list. Every field has a non-null default, so reading it
 * before the matching step has run gives empty values instead of null. Permission checks are taken
 * from a fresh VPPAdminAccount instead of a set of its own.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.UICRUDObject;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.List;

public class VPPAdminAccountAssistantObject extends UICRUDObject
{
    /**
     * Unknown is the default until the type step sets an entity. In the assistant's search switch
     * it falls to the Mac app branch.
     */
    StoreSearchEntity searchEntity = StoreSearchEntity.Unknown;
    String searchString = "";
    String searchStore = "";
    /**
     * Replaced as a whole by setSearchResults at the search step. The results step then indexes
     * into it by position.
     */
    List<AppStoreSearchResult> searchResults = new ArrayList<AppStoreSearchResult>();

    public VPPAdminAccountAssistantObject()
    {
        init();
    }

    @Override
    protected void init()
    {
        setInheritPrivilegesFromObject(new VPPAdminAccount());
        humanReadableName = "VPP Admin Account";
        humanReadableNamePlural = "VPP Admin Account";
    }

    public StoreSearchEntity getSearchEntity()
    {
        return searchEntity;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public String getSearchStore()
    {
        return searchStore;
    }

    public List<AppStoreSearchResult> getSearchResults()
    {
        return searchResults;
    }

    public void setSearchEntity(StoreSearchEntity searchEntity)
    {
        this.searchEntity = searchEntity;
    }

    public void setSearchString(String searchString)
    {
        this.searchString = searchString;
    }

    public void setSearchStore(String searchStore)
    {
        this.searchStore = searchStore;
    }

    public void setSearchResults(List<AppStoreSearchResult> searchResults)
    {
        this.searchResults = searchResults;
    }
}
