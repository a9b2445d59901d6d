package com.pelreren.jss.appmaintenance.updater;

import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;

import java.util.List;

import javax.naming.NamingException;

/**
 * Proxy class allowing callers to work with just Apps to update
 * @param <T> App type which is the type that holds the info needed to update the app
 * @param <U> Target type which is the type that actually needs to be updated
 */
public abstract class AppProxy<T extends App, U extends ManagementShell> {
	/**
     * The app to be updated
     */
    private final T appCatalogApp;

    /**
     * AppProxy that combines App objects with other fields/methods needed to be updated
     * @param appCatalogApp App model to hold data needed for update
     */

    public AppProxy(T appCatalogApp) {
        this.appCatalogApp = appCatalogApp;
    }

    public T getAppCatalogApp() {
        return appCatalogApp;
    }

    public abstract String getVersion();
    public abstract String getBundleID();

    /**
     * The setters change the wrapped app object. Saving those changes is left to the caller.
     */
    public abstract void setDescription(String description);
    public abstract void setVersion(String latestVersion);

    /**
     * This tells whether updates should be pushed as managed apps; each subclass decides what it
     * returns.
     */
    public abstract boolean isDeployedAsManagedApp();
    /**
     * This returns the devices or computers that the app update targets. It may throw
     * NamingException while looking up targets.
     */
    public abstract List<U> calculateTargetDevices() throws NamingException;

    /**
     * The shared getters below read from the wrapped catalog app, which subclasses hold through
     * getAppCatalogApp().
     */
    public String getiTunesID() {
        return getAppCatalogApp().getiTunesID();
    }
	public void setIcon(Icon icon) {
        getAppCatalogApp().setIcon(icon);
    }

	public String getName() {
        return getAppCatalogApp().getName();
    }

    public boolean keepDescriptionAndIconUpToDate() {
        return getAppCatalogApp().keepDescriptionAndIconUpToDate();
    }

	public App.AppType getType() {
        return getAppCatalogApp().getType();
    }

	public int getITunesSyncTime() {
        return getAppCatalogApp().getITunesSyncTime();
    }

	public String getITunesRegion(){
        return getAppCatalogApp().getITunesRegion();
    }

}
