package com.pelreren.jss.appmaintenance.updater.catalog.ios;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdatable;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdater;
import com.pelreren.jss.appmaintenance.updater.catalog.ITunesStoreProxy;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.objects.attachment.IconHelper;

/**
 * Fixes the generic updater to IOSAppProxy and adds no behavior of its own. Its simple class name
 * is what run() writes to the debug log.
 */
public class IOSAppCatalogUpdater extends AppCatalogUpdater<IOSAppProxy>
{
    public IOSAppCatalogUpdater(AppCatalogUpdatable<IOSAppProxy> updatable, AppUpdateSettingsHelper settingsHelper, ITunesStoreProxy iTunesStoreProxy, IconHelper iconHelper)
    {
        super(updatable, settingsHelper, iTunesStoreProxy, iconHelper);
    }
}
