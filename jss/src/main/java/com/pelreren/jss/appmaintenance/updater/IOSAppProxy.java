/*
 * Adapts a mobile device catalog app to the app updater proxy. Version, bundle ID, description and
 * the managed-app flag are read from or written to the wrapped app, and the target devices come
 * from the app's own mobile device scope.
 */
package com.pelreren.jss.appmaintenance.updater;

import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

import java.util.List;

import javax.naming.NamingException;

public class IOSAppProxy extends AppProxy<MobileDeviceApp, MobileDeviceShell> {

    public IOSAppProxy(MobileDeviceApp appCatalogApp) {
        super(appCatalogApp);
    }

    @Override
    public String getVersion() {
        return getAppCatalogApp().getVersion();
    }

    @Override
    public String getBundleID() {
        return getAppCatalogApp().getBundleID();
    }

    @Override
    public void setDescription(String description) {
        getAppCatalogApp().setDescription(description);
    }

    @Override
    public void setVersion(String latestVersion) {
        getAppCatalogApp().setVersion(latestVersion);
    }

    /**
     * A mobile device app keeps its catalog icon by ID; the icon is stored already.
     */
    @Override
    public void setIcon(Icon icon) {
        // A null icon throws NullPointerException here.
        getAppCatalogApp().setIconID(icon.getID());
    }

    @Override
    public boolean isDeployedAsManagedApp() {
        // Answers from the app's own deploy-as-managed setting, while the Mac proxy always answers
        // true.
        return getAppCatalogApp().isDeployAsManagedApp();
    }

    @Override
    public List<MobileDeviceShell> calculateTargetDevices() throws NamingException {
        return getAppCatalogApp().calculateTargetMobileDevices();
    }
}
