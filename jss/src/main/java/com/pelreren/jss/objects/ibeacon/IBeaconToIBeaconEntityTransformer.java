/*
 * Converts an IBeacon into a repository entity, mapping a null beacon to null and ID -1 to a null
 * entity id, which the helper's create relies on to get a generated id from save.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.dal.entity.IBeaconEntity;

import org.springframework.stereotype.Component;

@Component
public class IBeaconToIBeaconEntityTransformer {

	public IBeaconEntity apply(IBeacon iBeacon) {
		if (iBeacon == null) {
			return null;
		}

		IBeaconEntity entity = new IBeaconEntity();

		Integer id = iBeacon.getID();
		entity.setId(id.intValue() == -1 ? null : id);
		entity.setName(iBeacon.getName());
		entity.setUuid(iBeacon.getUuid().toString());
		entity.setMajorValue(iBeacon.getMajorValue());
		entity.setMinorValue(iBeacon.getMinorValue());

		return entity;
	}
}
