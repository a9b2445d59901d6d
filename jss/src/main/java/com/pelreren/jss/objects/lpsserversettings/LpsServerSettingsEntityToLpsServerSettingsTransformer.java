/*
 * Rebuilds an LpsServerSettings from its persisted entity. It copies the JSAM id, version and
 * timeouts, and converts each connection entity through the connection-settings transformer.
 */
package com.pelreren.jss.objects.lpsserversettings;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.LpsConnectionSettingsEntity;
import com.pelreren.jss.dal.entity.LpsServerSettingsEntity;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Function that maps the {@link LpsServerSettingsEntity} object to {@link LpsServerSettings}.
 */
@Component
public class LpsServerSettingsEntityToLpsServerSettingsTransformer
        implements Function<LpsServerSettingsEntity, LpsServerSettings> {

    @Autowired
    private LpsConnectionSettingsEntityToLpsConnectionSettingsTransformer connectionSettingsTransformer;

    @Override
    @Nullable
    public LpsServerSettings apply(LpsServerSettingsEntity lpsServerSettingsEntity) {
        // Null in, null out, as the @Nullable return allows.
        if (lpsServerSettingsEntity == null) {
            return null;
        }
        // The no-argument constructor lets a null JSAM id from the entity pass through setJsamId,
        // where the id constructor would throw.
        LpsServerSettings lpsServerSettings = new LpsServerSettings();
        lpsServerSettings.setJsamId(lpsServerSettingsEntity.getJsamId());
        lpsServerSettings.setVersion(lpsServerSettingsEntity.getVersion());
        lpsServerSettings.setServerStartTimeoutSeconds(lpsServerSettingsEntity.getServerStartTimeoutSeconds());
        lpsServerSettings.setServerShutdownTimeoutSeconds(lpsServerSettingsEntity.getServerShutdownTimeoutSeconds());
        lpsServerSettings.setTransferThreadStartTimeoutSeconds(lpsServerSettingsEntity.getTransferThreadStartTimeoutSeconds());
        lpsServerSettings.setTransferThreadShutdownTimeoutSeconds(lpsServerSettingsEntity.getTransferThreadShutdownTimeoutSeconds());

        // Entries are added in the entity's list order to the list returned by
        // getConnectionSettings. The connection transformer maps a null element to null, and it
        // throws NullPointerException for an entity with a null id, address, port or LDAPS flag.
        for (LpsConnectionSettingsEntity lpsConnectionSettingsEntity : lpsServerSettingsEntity.getConnectionSettings()) {
            lpsServerSettings.getConnectionSettings().add(connectionSettingsTransformer.apply(lpsConnectionSettingsEntity));
        }

        return lpsServerSettings;
    }
}
