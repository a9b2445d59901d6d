package com.pelreren.jss.appmaintenance.updater.catalog.ios;

import com.pelreren.jss.appmaintenance.updater.IOSAppProxy;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdatable;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Supplies mobile device apps to the generic updater: it wraps each app from the helper in an
 * IOSAppProxy and saves changes through the helper. It asks for both iPhone and iPad results.
 */
public class IOSAppCatalogUpdatable implements AppCatalogUpdatable<IOSAppProxy>
{
    private final MobileDeviceAppHelper appHelper;

    public IOSAppCatalogUpdatable(MobileDeviceAppHelper appHelper)
    {
        this.appHelper = appHelper;
    }

    @Override
    public List<IOSAppProxy> getAppList()
    {
        List<IOSAppProxy> proxyList = new ArrayList<>();
        // Each call builds a new proxy list, so the updater works on fresh wrappers each run.
        for (MobileDeviceApp app : MobileDeviceAppHelper.getMobileDeviceApps(false, true))
        {
            proxyList.add(new IOSAppProxy(app));
        }
        return proxyList;
    }

    @Override
    public void update(IOSAppProxy app)
    {
        // Saves the wrapped catalog app, not the proxy, so the proxy's setters must write through
        // to it.
        appHelper.update(app.getAppCatalogApp(), null);
    }

    @Override
    public List<StoreSearchEntity> getStoreSearchEntities()
    {
        // Two entity types, so the updater makes two store lookups per region.
        return Arrays.asList(StoreSearchEntity.iPhoneApp, StoreSearchEntity.iPadApp);
    }
}
