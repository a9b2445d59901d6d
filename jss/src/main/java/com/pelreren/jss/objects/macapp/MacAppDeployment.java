/*
 * Supplies the shared app-deployment logic with the Mac queue table and app ID column names,
 * through one lazily created instance.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.objects.app.AppDeployment;

public class MacAppDeployment extends AppDeployment {

	private MacAppDeployment() {}

	/**
	 * Class initialisation creates INSTANCE once, on the first call to getInstance.
	 */
	private static class SingletonHolder {

		private static final MacAppDeployment INSTANCE = new MacAppDeployment();
	}

	public static MacAppDeployment getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * @see AppDeployment#getTableName()
	 */
	@Override
	protected String getTableName() {
		return "mac_app_deployment_queue";
	}
	
	/**
	 * @see AppDeployment#getAppIdColumnName()
	 */
	@Override
	protected String getAppIdColumnName() {
		return "mac_app_id";
	}
}
