/*
 * Management interface for string-keyed custom settings. It covers reloading, reading and writing
 * single values, and listing every defined key, the keys in use, or a key-to-value map.
 */
package com.pelreren.jss.knobs.management;

import com.pelreren.jss.managementextensions.mbeantypes.JamfMBean;

import java.util.Map;
import java.util.Set;

public interface JssCustomSettingMBean extends JamfMBean {
	public abstract void reloadSettings();
	public abstract String getValue(String key);
	public abstract void setValue(String key, String value);
	public abstract Set<String> getAvailableKeys();
	public abstract Set<String> getUsedKeys();
	public abstract Map<String, String> getMap();
}
