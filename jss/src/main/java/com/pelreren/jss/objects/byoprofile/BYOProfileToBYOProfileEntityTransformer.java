/*
 * Converts a BYO profile into its persistence entity field by field, or returns null for a null
 * input.
 */
package com.pelreren.jss.objects.byoprofile;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.BYOProfileEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class BYOProfileToBYOProfileEntityTransformer implements Function<BYOProfile, BYOProfileEntity> {

    @Override
    @Nullable
    public BYOProfileEntity apply(BYOProfile byoProfile) {
        if (byoProfile == null) {
            return null;
        }

        Integer id = byoProfile.getID();
        // An ID of -1 is written to the entity as null; any other ID passes through unchanged. The
        // getter names do not always match the entity fields: getName feeds displayName, and
        // getExchangeConfigurationId feeds mailProfileId.
        id = id == -1 ? null : id;
        BYOProfileEntity entity = new BYOProfileEntity();

        entity.setId(id);
        entity.setDisplayName(byoProfile.getName());
        entity.setEnabled(byoProfile.isEnabled());
        entity.setEncryptionEnabled(byoProfile.isEncryptionEnabled());
        entity.setDescription(byoProfile.getDescription());
        entity.setPasscodeProfileId(byoProfile.getPasscodeConfigurationId());
        entity.setWifiProfileId(byoProfile.getWifiConfigurationId());
        entity.setVpnProfileId(byoProfile.getVpnConfigurationId());
        entity.setMailProfileId(byoProfile.getExchangeConfigurationId());
        entity.setOpenInProfileId(byoProfile.getOpenInConfigurationId());
        entity.setCertificateProfileId(byoProfile.getCertificateConfigurationId());
        entity.setEmailProfileId(byoProfile.getEmailConfigurationId());
        entity.setContactsProfileId(byoProfile.getContactsConfigurationId());
        entity.setCalendarsProfileId(byoProfile.getCalendarConfigurationId());
        entity.setSubscribedCalendarsProfileId(byoProfile.getSubscribedCalendarsConfigurationId());
        return entity;
    }
}
