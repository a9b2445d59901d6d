/*
 * Supplies the current AppUpdateSettings to code that reads them.
 */
package com.pelreren.jss.appmaintenance.updater.settings;

public interface AppUpdateSettingsHelper {
	AppUpdateSettings getSettings();
}
