/*
 * Records one beacon sighting: the beacon id, the managed device's id and object type taken from a
 * ManagementShell, the reported Proximity and a timestamp. The live constructors take the
 * proximity either as a raw reported string, mapped by Proximity.getProximityForValue, or as an
 * enum value. The ResultSet constructor restores a stored row and reads the proximity by enum
 * constant name. toString lists every field for logging.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.objects.ManagementShell;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.builder.ToStringBuilder;

public class IBeaconDeviceProximity
{
    /**
     * All three ids start at -1; each constructor overwrites them from its arguments or columns.
     */
    private int iBeaconId = -1;
    private int objectId = -1;
    private int objectType = -1;
    private Proximity proximity;
    private long timestamp;

    
    public IBeaconDeviceProximity(IBeacon iBeacon, ManagementShell managementShell, String proximityValue, long timestamp)
    {
        iBeaconId = iBeacon.getID();
        objectId = managementShell.getID();
        objectType = managementShell.getObjectID();
        
        // Reported text is mapped through getProximityForValue rather than valueOf, so it follows
        // that method's value-to-constant rules.
        proximity = Proximity.getProximityForValue(proximityValue);
        
        this.timestamp = timestamp;
    }
    
    public IBeaconDeviceProximity(IBeacon iBeacon, ManagementShell managementShell, Proximity proximity, long timestamp)
    {
        iBeaconId = iBeacon.getID();
        objectId = managementShell.getID();
        objectType = managementShell.getObjectID();
        
        this.proximity = proximity;
        
        this.timestamp = timestamp;
    }
    
    public IBeaconDeviceProximity(ResultSet rs) throws SQLException
    {
        setiBeaconId(rs.getInt("ibeacon_id"));
        setObjectId(rs.getInt("object_id"));
        setObjectType(rs.getInt("object_type"));
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and a null column throws NullPointerException.
        setProximity(Proximity.valueOf(rs.getString("proximity")));
        setTimestamp(rs.getLong("timestamp_epoch"));
    }

    public int getiBeaconId()
    {
        return iBeaconId;
    }

    public void setiBeaconId(int iBeaconId)
    {
        this.iBeaconId = iBeaconId;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
    }

    public int getObjectType()
    {
        return objectType;
    }

    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }

    public Proximity getProximity()
    {
        return proximity;
    }

    public void setProximity(Proximity proximity)
    {
        this.proximity = proximity;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public String toString()
    {
        // Uses ToStringBuilder's default style, with field names as labels.
        return new ToStringBuilder(this)
            .append("iBeaconId", iBeaconId)
            .append("objectId", objectId)
            .append("objectType", objectType)
            .append("proximity", proximity)
            .append("timestamp", timestamp)
        .toString();
    }
}
