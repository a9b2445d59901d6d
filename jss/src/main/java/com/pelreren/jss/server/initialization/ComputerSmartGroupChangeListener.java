/*
 * Records which computer smart-group inventory fields a bean reports as changed through
 * PropertyChangeEvents. Property names are looked up in a lazily built static map shared by all
 * instances. A hit sets the changed flag and adds the field to a set that callers read and then
 * clear with reset.
 */
package com.pelreren.jss.server.initialization;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ComputerSmartGroupChangeListener implements PropertyChangeListener {

	private static final Logger jamfLog = Logger.getLogger(ComputerSmartGroupChangeListener.class);

	private boolean changed = false;

	private Set<ReconField> changedFields = new HashSet<ReconField>();

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		ReconField rf = getReconField(evt.getPropertyName());
		if (rf != null) {
			changed = true;
			changedFields.add(rf);
		}
	}

	
	private ReconField getReconField(String propertyName) {
		return getFieldMap().get(propertyName);
	}


	private static Map<String, ReconField> fieldMap = null;
	
	private static Map<String, ReconField> getFieldMap() {
		if (fieldMap == null) {
			fieldMap = new HashMap<String, ReconField>();
			fillMap(fieldMap);
		}
		return fieldMap;
	}
	
	/**
	 * Only the property ipAddress is mapped, to the field named "IP Address"; if no such field
	 * exists the entry is null and its events are ignored. If uniqueIndex throws on duplicate
	 * names, the error is logged and the map stays empty and is not rebuilt.
	 */
	private static void fillMap(Map<String, ReconField> map) {
		try {
			Map<String, ReconField> byName = Maps.uniqueIndex(ReconFieldHelper.getReconFieldsForComputerSmartGroups(),
					new Function<ReconField, String>() {
						@Override
						public String apply(ReconField input) {
							return input.getName();
						}
					});
			map.put("ipAddress", byName.get("IP Address"));
		} catch (Exception e) {
			jamfLog.error(e, e);
		}
	}


	public void reset() {
		changed = false;
		// A new set replaces the old one rather than clearing it, so a set previously returned by
		// getChangedFields keeps its contents.
		changedFields = new HashSet<ReconField>();
	}

	public boolean isChanged() {
		return changed;
	}

	public Set<ReconField> getChangedFields() {
		return changedFields;
	}

}
