/*
 * Immutable value over three ints, with equality and hashing over all three, so instances can
 * serve as set members or map keys.
 */
package com.pelreren.jss.database.schema.changeactions._9_3_3;

/**
 * One site_objects row: a site and the object (type and id) assigned to it. Equal when all three
 * values are equal.
 */
public class SiteObjectDomain
{
    private final int siteId;
    private final int objectType;
    private final int objectId;

    public SiteObjectDomain(int siteId, int objectType, int objectId)
    {
        this.siteId = siteId;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    public int getSiteId()
    {
        return siteId;
    }

    public int getObjectType()
    {
        return objectType;
    }

    public int getObjectId()
    {
        return objectId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof SiteObjectDomain))
            return false;
        SiteObjectDomain other = (SiteObjectDomain) obj;
        return siteId == other.siteId && objectType == other.objectType && objectId == other.objectId;
    }

    @Override
    public int hashCode()
    {
        // Mixes the three values in field order, for example site 1, type 2, object 3 gives 31 *
        // (31 * 1 + 2) + 3 = 1026. Overflow wraps silently, which is harmless for a hash.
        return 31 * (31 * siteId + objectType) + objectId;
    }
}
