/*
 * Spring component that converts a GSX connection database entity into a GSXConnection for use
 * with Guava's Function API, returning null for a null entity. Every field is copied straight from
 * the entity onto a freshly built object.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.GSXConnectionEntity;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GSXConnectionEntityToGSXConnectionTransformer implements Function<GSXConnectionEntity, GSXConnection> {

	@Autowired
	private GSXConnectionTransformerHelper gsxConnectionTransformerHelper;

	@Nullable
	@Override
	public GSXConnection apply(GSXConnectionEntity gsxConnectionEntity) {

		if (gsxConnectionEntity == null) {
			return null;
		}

		// Unlike the result set constructor, blank values are copied as they are, with no
		// language, time zone or region defaults and no URI chosen from the region.
		GSXConnection gsxConnection = new GSXConnection();
		gsxConnection.setEnableGSX(gsxConnectionEntity.getEnabled());
		gsxConnection.setTimeZone(gsxConnectionEntity.getTimeZone());
		gsxConnection.setShipToNo(gsxConnectionEntity.getShipToNo());
		gsxConnection.setUri(gsxConnectionEntity.getUri());
		gsxConnection.setRegion(gsxConnectionEntity.getRegion());
		gsxConnection.setLanguageCode(gsxConnectionEntity.getLanguage());
		gsxConnection.setUserName(gsxConnectionEntity.getUsername());
		// The password comes only from decrypting the encrypted field through the helper; there is
		// no fallback to a plain password.
		gsxConnection.setPassword(gsxConnectionTransformerHelper.decryptPassword(gsxConnectionEntity.getEncryptedPassword()));
		gsxConnection.setServiceAccountNo(gsxConnectionEntity.getAccountNumber());
		// Requires the exact lowercase constant name; a null or unknown auth type throws instead
		// of returning an object.
		gsxConnection.setAuthType(GSXAuthType.valueOf(gsxConnectionEntity.getAuthType()));
		return gsxConnection;
	}


}
