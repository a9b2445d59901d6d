/*
 * Holds one completed record of a self-service object's action on a computer: record, object,
 * computer and log ids, the username, and the completion time. Subclasses bind T and supply
 * getUID, getIdDescription and getSelfServiceObjectById, which the base class uses in
 * getObjectDescription and getName. The ResultSet constructor reads the id, computer, username,
 * log and completed_epoch columns but not the object id or name, so those must come from setters.
 * compareTo orders records by completion date, so sorting a list puts the earliest first.
 */
package com.pelreren.jss.objects.history;

import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public abstract class History<T extends SelfServiceObject> implements Comparable<History<T>>
{
    /**
     * Used when a computer name is blank, and also as the fallback in getName when no object is
     * found.
     */
    public final static String NO_COMPUTER_NAME = "No Name";
    
    private int id;
    private int selfServiceObjectId;
    /**
     * Null means the name has not been looked up yet; getName fills it on first use.
     */
    private String name = null;
    private int computerId;
    private String computerName;
    private String username;
    private int logId;
    private Log log = new Log();
    /**
     * Both constructors start it at DateUtils.getGCFromEpoch(0), so getObjectDescription and
     * compareTo have a date even before setDateCompleted is called.
     */
    private GregorianCalendar dateCompleted;

    public History()
    {
        dateCompleted = DateUtils.getGCFromEpoch(0);
        username = "";
    }
    
    public History(ResultSet rs) throws SQLException
    {
        dateCompleted = DateUtils.getGCFromEpoch(0);
        
        setID(rs.getInt("id"));
        setComputerId(rs.getInt("computer_id"));
        // Routed through setComputerName so that a null or whitespace-only column becomes
        // NO_COMPUTER_NAME.
        setComputerName(rs.getString("computer_name"));
        setUsername(rs.getString("username"));
        setLogId(rs.getInt("log_id"));
        setDateCompleted(DateUtils.getGCFromEpoch(rs.getLong("completed_epoch")));
    }
    
    public int getID()
    {
        return id;
    }

    public abstract String getUID();
    
    public void setID(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setComputerName(String computerName)
    {
        // StringUtils.isBlank is true for null, "" and "   ", and all three map to the
        // placeholder.
        if (StringUtils.isBlank(computerName))
            this.computerName = NO_COMPUTER_NAME;
        else
            this.computerName = computerName;
    }

    public String getComputerName()
    {
        return computerName;
    }
    
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        
        description.addAttribute("ID", id);
        // The label comes from the subclass, while the value is the shared object id.
        description.addAttribute(getIdDescription(), selfServiceObjectId);
        description.addAttribute("Computer ID", computerId);
        description.addAttribute("Username", username, false);
        description.addAttribute("Log ID", logId);
        // getTime().getTime() gives the calendar's instant as milliseconds since the Java epoch.
        description.addAttribute("Completed Epoch", dateCompleted.getTime().getTime());

        return description.toString();
    }
    
    public abstract String getIdDescription();

    public int getSelfServiceObjectId()
    {
        return selfServiceObjectId;
    }

    public void setSelfServiceObjectId(int setSelfServiceObjectId)
    {
        this.selfServiceObjectId = setSelfServiceObjectId;
    }

    public int getComputerId()
    {
        return computerId;
    }
    
    public String getName()
    {
        // Caches the lookup: the first call asks the subclass for its object, and later calls
        // return the stored name, including the fallback. Calling setName(null) forces a fresh
        // lookup.
        if (name == null)
        {
            T sso = getSelfServiceObjectById();
            if (sso != null)
                name = sso.getName();
            else
                name = NO_COMPUTER_NAME;
        }
        
        return name;
    }
    
    public abstract T getSelfServiceObjectById();
    
    public void setComputerId(int computerId)
    {
        this.computerId = computerId;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
    
    public int getLogId()
    {
        return logId;
    }

    public void setLogId(int logId)
    {
        this.logId = logId;
    }

    public GregorianCalendar getDateCompleted()
    {
        return dateCompleted;
    }

    public void setDateCompleted(GregorianCalendar dateCompleted)
    {
        this.dateCompleted = dateCompleted;
    }

    public void setDateCompleted(Date date)
    {
        // Builds a new calendar in the default time zone and locale instead of changing the
        // existing one, so a calendar passed to the other setter is not modified.
        this.dateCompleted = new GregorianCalendar();
        this.dateCompleted.setTime(date);
    }

    public Log getLog()
    {
        return log;
    }

    public void setLog(Log log)
    {
        this.log = log;
    }

    public int compareTo(History<T> o)
    {
        // Compares the two instants in milliseconds, giving ascending order by completion. A null
        // date on either side throws NullPointerException.
        return this.getDateCompleted().compareTo(o.getDateCompleted());
    }
}
