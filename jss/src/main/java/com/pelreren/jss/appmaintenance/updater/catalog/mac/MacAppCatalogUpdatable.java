/*
 * Adapts Mac apps to the catalog updater contract: it wraps each Mac app in a MacAppProxy, writes
 * an updated app back through the injected helper, and limits store searches to the MacApp search
 * entity.
 */
package com.pelreren.jss.appmaintenance.updater.catalog.mac;

import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.catalog.AppCatalogUpdatable;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MacAppCatalogUpdatable implements AppCatalogUpdatable<MacAppProxy> {

	private final MacAppHelper appHelper;

	public MacAppCatalogUpdatable(MacAppHelper appHelper) {
		this.appHelper = appHelper;
	}

	@Override
	public List<MacAppProxy> getAppList() {
		List<MacAppProxy> proxyList = new ArrayList<>();

		// The apps come from a static call rather than the injected appHelper, and a new list is
		// built on every call.
		for (MacApp app : MacAppHelper.getMacApps()) {
			proxyList.add(new MacAppProxy(app));
		}

		return proxyList;
	}

	@Override
	public void update(MacAppProxy app) {
		appHelper.update(app.getAppCatalogApp(), null);
	}

	@Override
	public List<StoreSearchEntity> getStoreSearchEntities() {
		return Collections.singletonList(StoreSearchEntity.MacApp);
	}
}
