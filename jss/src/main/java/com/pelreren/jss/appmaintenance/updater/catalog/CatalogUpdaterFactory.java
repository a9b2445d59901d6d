/*
 * Builds a ready-to-use catalog updater for either Mac apps or mobile device apps, chosen by the
 * exact class passed in. Each call creates its own store proxy, icon helper, app helper, updatable
 * and settings helper. The result is returned as a raw AppCatalogUpdater for the caller to start.
 */
package com.pelreren.jss.appmaintenance.updater.catalog;

import com.pelreren.jss.appmaintenance.updater.catalog.ios.IOSAppCatalogUpdatable;
import com.pelreren.jss.appmaintenance.updater.catalog.ios.IOSAppCatalogUpdater;
import com.pelreren.jss.appmaintenance.updater.catalog.mac.MacAppCatalogUpdatable;
import com.pelreren.jss.appmaintenance.updater.catalog.mac.MacAppCatalogUpdater;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettingsHelper;
import com.pelreren.jss.appmaintenance.updater.settings.mac.MacAppUpdateSettingsHelper;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;

public class CatalogUpdaterFactory
{
    public static <T extends App> AppCatalogUpdater buildCatalogUpdaterFor(Class<T> clazz)
    {
        AppCatalogUpdater updater;

        ITunesStoreProxy iTunesStoreProxy = new ITunesStoreProxy();
        IconHelper iconHelper = new IconHelper();

        // Uses equals rather than isAssignableFrom, so a subclass of MacApp or MobileDeviceApp
        // falls through to the exception.
        if (MacApp.class.equals(clazz))
        {
            MacAppHelper appHelper = new MacAppHelper();
            MacAppCatalogUpdatable updatable = new MacAppCatalogUpdatable(appHelper);
            MacAppUpdateSettingsHelper settingsHelper = new MacAppUpdateSettingsHelper();
            updater = new MacAppCatalogUpdater(updatable, settingsHelper, iTunesStoreProxy, iconHelper);
        }
        else if (MobileDeviceApp.class.equals(clazz))
        {
            MobileDeviceAppHelper appHelper = new MobileDeviceAppHelper();
            IOSAppCatalogUpdatable updatable = new IOSAppCatalogUpdatable(appHelper);
            IOSAppUpdateSettingsHelper settingsHelper = new IOSAppUpdateSettingsHelper();
            updater = new IOSAppCatalogUpdater(updatable, settingsHelper, iTunesStoreProxy, iconHelper);
        }
        else
        {
            // A null clazz matches neither branch and fails here with a NullPointerException from
            // getName() instead.
            throw new IllegalArgumentException("Class " + clazz.getName() + " is not supported.");
        }
        return updater;
    }
}
