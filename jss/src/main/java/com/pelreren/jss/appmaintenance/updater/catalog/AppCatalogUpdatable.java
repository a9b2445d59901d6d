/*
 * Contract for a catalog updater's data source: it supplies the apps, saves one changed app, and
 * lists which store entity types to search.
 */
package com.pelreren.jss.appmaintenance.updater.catalog;

import com.pelreren.jss.appmaintenance.updater.AppProxy;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.List;

public interface AppCatalogUpdatable<T extends AppProxy>
{
    List<T> getAppList();
    void update(T app);
    List<StoreSearchEntity> getStoreSearchEntities();
}
