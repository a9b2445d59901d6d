/*
 * Holds the change-log settings: whether changes go to a log file (location, size, format) and to
 * syslog (facility, host, port, format, secure flag). It is a single-row settings object. create
 * and delete return false, getID is 0, and read and update pass the work to
 * ChangeManagementHelper, which loads and rewrites that one row. The ResultSet constructor maps
 * the table columns, and an integer flag counts as true only when it equals 1.
 */
package com.pelreren.jss.objects.system.changemanagement;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ChangeManagement extends CRUDObject
{

    private boolean enableFileCM = false;
    private String directory = "";
    /**
     * Default until a stored row or a form value replaces it; the form handler also falls back to
     * 10 when the entry is not an integer.
     */
    private int fileSize = 10;
    /**
     * log4j pattern: the message followed by a line separator.
     */
    private String fileFormat = "%m%n";
    private boolean enableSyslogCM = false;
    private String syslogFacility = "";
    private String syslogHost = "";
    private String syslogFormat = "%m%n";
    /**
     * The usual syslog port; the form handler falls back to it when the entry is not an integer.
     */
    private int syslogPort = 514;
    private boolean syslogSecure = false;

    @Override
    protected void init()
    {
        // The empty create and delete privileges match create and delete below, which return
        // false.
        privilegeCreate = "";
        privilegeRead = "Read Change Management";
        privilegeUpdate = "Update Change Management";
        privilegeDelete = "";

        humanReadableName = "Change Management";
        humanReadableNamePlural = "Change Management";
    }

    public ChangeManagement()
    {
        init();
    }

    public ChangeManagement(ResultSet rs) throws SQLException
    {
        init();
        this.setEnableFileCM(rs.getInt("enable_file_cm") == 1);

        this.setDirectory(rs.getString("cm_file"));
        this.setFileSize(rs.getInt("cm_file_size"));
        this.setFileFormat(rs.getString("cm_file_format"));

        this.setEnableSyslogCM(rs.getInt("enable_syslog_cm") == 1);

        this.setSyslogFacility(rs.getString("syslog_facility_name"));
        this.setSyslogHost(rs.getString("syslog_host_name"));
        this.setSyslogPort(rs.getInt("syslog_port"));
        this.setSyslogFormat(rs.getString("syslog_format"));
        this.setSyslogSecure(rs.getInt("syslog_is_secure") == 1);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((directory == null) ? 0 : directory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ChangeManagement other = (ChangeManagement) obj;
        if (directory == null)
        {
            if (other.directory != null)
            {
                return false;
            }
        }
        else if (!directory.equals(other.directory))
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean create(Account user)
    {
        return false;
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Ignores this instance's fields and returns a new object loaded by the helper; the id 0
        // is not used for a lookup.
        return new ChangeManagementHelper().read(0, user);
    }

    @Override
    public boolean update(Account user)
    {
        // The helper replaces the table contents with this object's values.
        return new ChangeManagementHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return false;
    }

    @Override
    public int getID()
    {
        // Fixed at 0 because there is only one settings row; getName returns null, and setID and
        // setName do nothing, for the same reason.
        return 0;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_CHANGE_MANAGEMENT;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }

    public boolean isEnableFileCM()
    {
        return enableFileCM;
    }

    public String getDirectory()
    {
        return directory;
    }

    public int getFileSize()
    {
        return fileSize;
    }

    public boolean isEnableSyslogCM()
    {
        return enableSyslogCM;
    }

    public String getSyslogFacility()
    {
        return syslogFacility;
    }

    public String getSyslogHost()
    {
        return syslogHost;
    }

    public int getSyslogPort()
    {
        return syslogPort;
    }

    public boolean isSyslogSecure()
    {
        return syslogSecure;
    }

    public String getFileFormat()
    {
        return fileFormat;
    }

    public String getSyslogFormat()
    {
        return syslogFormat;
    }

    public void setFileFormat(String fileFormat)
    {
        this.fileFormat = fileFormat;
    }

    public void setSyslogFormat(String syslogFormat)
    {
        this.syslogFormat = syslogFormat;
    }

    public void setEnableFileCM(boolean enableGSX)
    {
        this.enableFileCM = enableGSX;
    }

    public void setEnableSyslogCM(boolean enableSyslogCM)
    {
        this.enableSyslogCM = enableSyslogCM;
    }

    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

    public void setFileSize(int fileSize)
    {
        this.fileSize = fileSize;
    }

    public void setSyslogFacility(String syslogFacility)
    {
        this.syslogFacility = syslogFacility;
    }

    public void setSyslogHost(String syslogHost)
    {
        this.syslogHost = syslogHost;
    }

    public void setSyslogPort(int syslogPort)
    {
        this.syslogPort = syslogPort;
    }

    public void setSyslogSecure(boolean syslogSecure)
    {
        this.syslogSecure = syslogSecure;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Lists the enable flags, location, size and syslog target; the two format strings and the
        // secure flag are not included.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Use Log File", enableFileCM);
        description.addAttribute("Location of Log File", getDirectory(), false);
        description.addAttribute("Maximum Log File Size", getFileSize());
        description.addAttribute("Use Syslog", enableSyslogCM);
        description.addAttribute("Syslog Facility", getSyslogFacility(), false);
        description.addAttribute("Syslog Host", getSyslogHost(), false);
        description.addAttribute("Syslog Port", getSyslogPort());
        return description.toString();
    }
}
