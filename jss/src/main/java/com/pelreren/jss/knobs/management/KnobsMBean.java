/*
 * Bridges the JMX settings interface to the static Knobs store. It turns each incoming string key
 * into a SettingsKeys constant and each constant back into its key string, and holds no state of
 * its own.
 */
package com.pelreren.jss.knobs.management;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class KnobsMBean extends StandardMBean implements JssCustomSettingMBean {

	public KnobsMBean() throws NotCompliantMBeanException {
		super(JssCustomSettingMBean.class);		
	}

	@Override
	public void reloadSettings() {
		Knobs.reload();
	}

	@Override
	public String getValue(String key) {
		SettingsKeys keyEnum = SettingsKeys.getForKey(key);
		return Knobs.getValue(keyEnum);
	}

	@Override
	public void setValue(String key, String value) {
		SettingsKeys keyEnum = SettingsKeys.getForKey(key);
		Knobs.setValue(keyEnum, value);
	}

	/**
	 * Covers every SettingsKeys constant, including ones Knobs holds no value for.
	 */
	@Override
	public Set<String> getAvailableKeys() {
		Set<String> keyset = new HashSet<String>();
		for (SettingsKeys sk : SettingsKeys.values()) {
			keyset.add(sk.getKey());
		}
		return keyset;
	}

	/**
	 * A null key set from Knobs yields an empty set rather than an error.
	 */
	@Override
	public Set<String> getUsedKeys() {
		Set<String> keyset = new HashSet<String>();
		Set<SettingsKeys> set = Knobs.getKeySet();
		if (set != null) {
			for (SettingsKeys sk : set) {
				keyset.add(sk.getKey());
			}
		}
		return keyset;
	}

	/**
	 * Values are read from Knobs one key at a time into a new map.
	 */
	@Override
	public Map<String, String> getMap() {
		Map<String, String> map = new HashMap<String, String>();
		Set<SettingsKeys> set = Knobs.getKeySet();
		if (set != null) {
			for (SettingsKeys sk : set) {
				map.put(sk.getKey(), Knobs.getValue(sk));
			}
		}
		return map;
	}
}
