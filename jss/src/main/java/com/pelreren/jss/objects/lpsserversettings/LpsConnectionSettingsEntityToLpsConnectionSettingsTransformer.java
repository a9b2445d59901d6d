/*
 * Copies a persisted connection-settings entity into an LpsConnectionSettings, field by field; the
 * server-settings transformer calls it once for each connection entry.
 */
package com.pelreren.jss.objects.lpsserversettings;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LpsConnectionSettingsEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Function that maps the {@link LpsConnectionSettingsEntity} object to {@link LpsConnectionSettings}.
 */
@Component
public class LpsConnectionSettingsEntityToLpsConnectionSettingsTransformer
        implements Function<LpsConnectionSettingsEntity, LpsConnectionSettings> {

    @Override
    @Nullable
    public LpsConnectionSettings apply(LpsConnectionSettingsEntity lpsConnectionSettingsEntity) {
        // A null entity maps to null instead of throwing, as the @Nullable return allows.
        if (lpsConnectionSettingsEntity == null) {
            return null;
        }
        // The id constructor and every setter run checkNotNull, so a null id, address, port or
        // LDAPS flag in the entity throws NullPointerException at that step.
        LpsConnectionSettings lpsConnectionSettings = new LpsConnectionSettings(lpsConnectionSettingsEntity.getId());
        lpsConnectionSettings.setLpsBindAddress(lpsConnectionSettingsEntity.getLpsBindAddress());
        lpsConnectionSettings.setLpsBindPort(lpsConnectionSettingsEntity.getLpsBindPort());
        lpsConnectionSettings.setLdapServerAddress(lpsConnectionSettingsEntity.getLdapServerAddress());
        lpsConnectionSettings.setLdapServerPort(lpsConnectionSettingsEntity.getLdapServerPort());
        lpsConnectionSettings.setLdaps(lpsConnectionSettingsEntity.isLdaps());
        return lpsConnectionSettings;
    }
}
