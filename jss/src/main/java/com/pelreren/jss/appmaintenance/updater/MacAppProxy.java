/*
 * Adapts a Mac catalog app to the app updater proxy. It passes version, bundle ID and description
 * through to the wrapped app and takes its targets from the app's computer scope.
 */
package com.pelreren.jss.appmaintenance.updater;

import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.macapp.MacApp;

import java.util.List;

import javax.naming.NamingException;

public class MacAppProxy extends AppProxy<MacApp, ComputerShell> {

    public MacAppProxy(MacApp appCatalogApp) {
        super(appCatalogApp);
    }

    @Override
    public String getVersion() {
        return this.getAppCatalogApp().getVersion();
    }

    @Override
    public String getBundleID() {
        return this.getAppCatalogApp().getBundleID();
    }

    @Override
    public void setDescription(String description) {
        this.getAppCatalogApp().setDescription(description);
    }

    @Override
    public void setVersion(String version) {
        this.getAppCatalogApp().setVersion(version);
    }

    @Override
    public boolean isDeployedAsManagedApp() {
        // Returns true no matter what the app's settings hold, so every Mac app counts as deployed
        // as managed.
        return true;
    }

    @Override
    public List<ComputerShell> calculateTargetDevices() throws NamingException {
        return this.getAppCatalogApp().calculateTargetComputers();
    }
}
