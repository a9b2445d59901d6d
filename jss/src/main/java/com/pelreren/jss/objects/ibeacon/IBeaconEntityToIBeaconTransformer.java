package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.dal.entity.IBeaconEntity;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Responsible for converting a {@link IBeaconEntity} to a
 * {@link IBeacon}
 */
@Component
public class IBeaconEntityToIBeaconTransformer
{
    /**
     *
     * @param entity the entity we wish to copy the data from
     * @return the {@link IBeacon} with the data from the
     *   entity
     */
    public IBeacon apply(final IBeaconEntity entity)
    {
        // Null in, null out, so callers can pass an optional lookup result straight through.
        if (entity == null)
        {
            return null;
        }

        final IBeacon iBeacon = new IBeacon();

        Integer id = entity.getId();
        // A missing ID keeps the default -1.
        if (id != null)
        {
            iBeacon.setID(id);
        }
        iBeacon.setName(entity.getName());
        // The entity's UUID must be a valid string; null or malformed input throws from
        // UUID.fromString.
        iBeacon.setUuid(UUID.fromString(entity.getUuid()));
        iBeacon.setMajorValue(entity.getMajorValue());
        iBeacon.setMinorValue(entity.getMinorValue());
        return iBeacon;
    }
}
