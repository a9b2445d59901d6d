/*
 * Converts a stored BYO profile entity into a BYOProfile object by copying its basic fields and
 * the IDs of each linked configuration profile. It is a Spring component and a Guava Function, so
 * it can be injected and passed wherever such a Function is accepted.
 */
package com.pelreren.jss.objects.byoprofile;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BYOProfileEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BYOProfileEntityToBYOProfileTransformer implements Function<BYOProfileEntity, BYOProfile>
{

	@Override
	@Nullable
	public BYOProfile apply(final BYOProfileEntity byoProfileEntity)
	{
		// A null entity gives a null result rather than an exception, so callers mapping lists
		// must expect nulls.
		if (null == byoProfileEntity)
		{
			return null;
		}

		final BYOProfile byoProfile = new BYOProfile();

		final Integer id = byoProfileEntity.getId();
		// The ID is copied only when present, so an entity without one leaves BYOProfile's default
		// ID untouched.
		if (null != id)
		{
			byoProfile.setID(id);
		}

		// The entity's display name becomes the profile's name.
		byoProfile.setName(byoProfileEntity.getDisplayName());
		byoProfile.setEnabled(byoProfileEntity.isEnabled());
		byoProfile.setEncryptionEnabled(byoProfileEntity.isEncryptionEnabled());
		byoProfile.setDescription(byoProfileEntity.getDescription());

		// Profile IDs are passed through unchecked under different names; for example, the mail
		// profile ID becomes the Exchange configuration ID.
		byoProfile.setPasscodeConfigurationId(byoProfileEntity.getPasscodeProfileId());
		byoProfile.setWifiConfigurationId(byoProfileEntity.getWifiProfileId());
		byoProfile.setVpnConfigurationId(byoProfileEntity.getVpnProfileId());
		byoProfile.setExchangeConfigurationId(byoProfileEntity.getMailProfileId());
		byoProfile.setOpenInConfigurationId(byoProfileEntity.getOpenInProfileId());
		byoProfile.setCertificateConfigurationId(byoProfileEntity.getCertificateProfileId());
		byoProfile.setEmailConfigurationId(byoProfileEntity.getEmailProfileId());
		byoProfile.setContactsConfigurationId(byoProfileEntity.getContactsProfileId());
		byoProfile.setCalendarConfigurationId(byoProfileEntity.getCalendarsProfileId());
		byoProfile.setSubscribedCalendarsConfigurationId(byoProfileEntity.getSubscribedCalendarsProfileId());

		return byoProfile;
	}
}
