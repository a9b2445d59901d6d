/*
 * Represents an iBeacon definition (name, proximity UUID, and major and minor values) as a
 * CRUDObject. Both constructors call init for the privilege names and labels; the ResultSet
 * constructor then maps the ibeacon_id, name, uuid, major_value and minor_value columns. Create,
 * read, update and delete delegate to an IBeaconHelper fetched from SpringBridge on first use.
 * set_beacon applies name/value pairs from API XML input, and getObjectDescription renders the
 * same fields through ObjectDescriptionWriter.
 */
package com.pelreren.jss.objects.ibeacon;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class IBeacon extends CRUDObject implements Cloneable
{
    private static final Logger jamfLog = Logger.getLogger(IBeacon.class);

    /**
     * Stays -1 until setID or a loaded row supplies a real id.
     */
    private int id = -1;
    private String name = "";
    private IBeaconHelper iBeaconHelper;
    /**
     * Null until set; getUuidString turns null into an empty string for display.
     */
    private UUID uuid;

    // use -1 for major or minor to mean "all values"
    private int majorValue = -1;
    private int minorValue = -1;

    public IBeacon()
    {
        init();
    }

    public IBeacon(ResultSet rs) throws SQLException
    {
        init();
        setID(rs.getInt("ibeacon_id"));
        setName(rs.getString("name"));
        // The private setUuid parses with UUID.fromString, so a malformed column throws
        // IllegalArgumentException and a null one throws NullPointerException out of this
        // constructor.
        setUuid(rs.getString("uuid"));
        setMajorValue(rs.getInt("major_value"));
        setMinorValue(rs.getInt("minor_value"));
    }

    /**
     * Fills in the privilege and label fields inherited from CRUDObject; every constructor runs it
     * before anything else.
     */
    @Override
    protected void init()
    {
        privilegeCreate = "Create iBeacon";
        privilegeRead = "Read iBeacon";
        privilegeUpdate = "Update iBeacon";
        privilegeDelete = "Delete iBeacon";
        humanReadableName = "iBeacon";
        humanReadableNamePlural = "iBeacons";
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean create(Account user)
    {
        return getIBeaconHelper().create(this, user);
    }

    @Override
    public IBeacon read(Account user)
    {
        // Looks up by the current id and returns the helper's result; this object itself is not
        // changed.
        return getIBeaconHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return getIBeaconHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return getIBeaconHelper().delete(this, user);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_IBEACON;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public String getUuidString()
    {
        if (this.getUuid() == null)
        {
            return "";
        }
        return this.getUuid().toString();
    }

    /**
     * Private, so only the ResultSet constructor and set_beacon parse UUID text; parse failures
     * propagate to them.
     */
    private void setUuid(String uuid)
    {
        this.setUuid(UUID.fromString(uuid));
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public int getMajorValue()
    {
        return majorValue;
    }

    public void setMajorValue(int majorValue)
    {
        this.majorValue = majorValue;
    }

    public int getMinorValue()
    {
        return minorValue;
    }

    public void setMinorValue(int minorValue)
    {
        this.minorValue = minorValue;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("UUID", getUuidString(), false);
        description.addAttribute("Major Value", getMajorValue(), false);
        description.addAttribute("Minor Value", getMinorValue(), false);
        return description.toString();
    }

    private IBeaconHelper getIBeaconHelper()
    {
        // Resolved lazily so that constructing an IBeacon does not touch Spring; the helper is
        // fetched once per instance and then reused.
        if (iBeaconHelper == null)
            iBeaconHelper = SpringBridge.beans().getIBeaconHelper();
        return iBeaconHelper;
    }

    @Override
    public IBeacon getCopy()
    {
        IBeacon o = null;

        try
        {
            // Object.clone makes a shallow copy, so the copy shares the UUID and the cached helper
            // reference. If cloning fails, the error is logged and null is returned.
            o = (IBeacon) clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("IBeacon CloneNotSupportedException " + cnse);
        }

        return o;
    }

    /**
     * Applies each pair in order. Unknown names are ignored, and "id" is skipped so that input
     * cannot change identity. A bad cast, bad UUID or non-numeric major or minor sets the message,
     * but the loop goes on with the remaining fields. For example, major="12", minor="x" stores
     * 12, leaves minor unchanged and returns "Problem in assignment to beacon"; a fully successful
     * run returns "".
     */
    public String set_beacon(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("id".equals(fieldName))
                {
                    continue;
                }
                else if ("name".equals(fieldName))
                {
                    setName((String)fieldValue);
                }
                else if ("uuid".equals(fieldName))
                {
                    setUuid((String)fieldValue);
                }
                else if ("major".equals(fieldName))
                {
                    setMajorValue(Integer.parseInt((String)fieldValue));
                }
                else if ("minor".equals(fieldName))
                {
                    setMinorValue(Integer.parseInt((String)fieldValue));
                }
            }
            catch(Exception e)
            {
                worked = "Problem in assignment to beacon";
            }
        }
        return worked;
    }
}
