/*
 * Converts a domain LpsServerSettings into a new LpsServerSettingsEntity for saving, keyed by the
 * JSAM id, and returns null for null input.
 */
package com.pelreren.jss.objects.lpsserversettings;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LpsServerSettingsEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class LpsServerSettingsToLpsServerSettingsEntityTransformer
        implements Function<LpsServerSettings, LpsServerSettingsEntity>
{
    @Nullable
    @Override
    public LpsServerSettingsEntity apply(LpsServerSettings lpsServerSettings)
    {
        if (lpsServerSettings == null)
            return null;

        // A fresh entity is built on each call. Only the JSAM id, the version and the four start
        // and shutdown timeouts are set here, so connection settings are not copied by this step.
        LpsServerSettingsEntity lpsServerSettingsEntity = new LpsServerSettingsEntity(lpsServerSettings.getJsamId());
        lpsServerSettingsEntity.setVersion(lpsServerSettings.getVersion());
        lpsServerSettingsEntity.setServerStartTimeoutSeconds(lpsServerSettings.getServerStartTimeoutSeconds());
        lpsServerSettingsEntity.setServerShutdownTimeoutSeconds(lpsServerSettings.getServerShutdownTimeoutSeconds());
        lpsServerSettingsEntity.setTransferThreadStartTimeoutSeconds(lpsServerSettings.getTransferThreadStartTimeoutSeconds());
        lpsServerSettingsEntity.setTransferThreadShutdownTimeoutSeconds(lpsServerSettings.getTransferThreadShutdownTimeoutSeconds());

        return lpsServerSettingsEntity;
    }
}
