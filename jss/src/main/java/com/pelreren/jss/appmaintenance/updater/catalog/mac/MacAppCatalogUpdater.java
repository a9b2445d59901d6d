/*
 * Binds the generic AppCatalogUpdater to MacAppProxy and adds no behaviour of its own: every
 * collaborator given to the constructor, namely the catalog updatable, settings helper, store
 * proxy and icon helper, goes straight to the superclass.
 */
package com.pelreren.jss.appmaintenance.updater.catalog.mac;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdatable;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdater;
import com.pelreren.jss.appmaintenance.updater.catalog.ITunesStoreProxy;
import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettingsHelper;
import com.pelreren.jss.objects.attachment.IconHelper;

public class MacAppCatalogUpdater extends AppCatalogUpdater<MacAppProxy> {
	public MacAppCatalogUpdater(AppCatalogUpdatable<MacAppProxy> updatable, AppUpdateSettingsHelper settingsHelper, ITunesStoreProxy iTunesStoreProxy, IconHelper iconHelper) {
		super(updatable, settingsHelper, iTunesStoreProxy, iconHelper);
	}
}
