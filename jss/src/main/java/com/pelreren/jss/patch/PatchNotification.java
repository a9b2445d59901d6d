/*
 * Holds one patch notification row: its key, the software title it belongs to, the latest version
 * string and when it was published. Three constructors fill it from explicit values, from the
 * current row of a JDBC result set, or from a software title's summary. A shared formatter is
 * offered for rendering the published instant.
 */
package com.pelreren.jss.patch;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PatchNotification
{
    /**
     * Joda formatters are immutable and thread-safe, so one static instance is shared; hh is the
     * 12-hour clock, so the a marker is what tells morning from afternoon.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm a");
    private int id;
    private int softwareTitleId;
    private String latestVersion;
    private Instant publishedDate;

    public PatchNotification(int id, int softwareTitleId, String latestVersion, Instant publishedDate)
    {
        this.id = id;
        this.softwareTitleId = softwareTitleId;
        this.latestVersion = latestVersion;
        this.publishedDate = publishedDate;
    }

    public PatchNotification(ResultSet resultSet) throws SQLException
    {
        this.id = resultSet.getInt("id");
        this.softwareTitleId = resultSet.getInt("patch_software_title_id");
        this.latestVersion = resultSet.getString("latest_version");
        // The column holds epoch milliseconds; a SQL NULL comes back from getLong as 0, giving the
        // epoch instant itself rather than null.
        this.publishedDate = new Instant(resultSet.getLong("published_date_epoch"));
    }

    /**
     * id is not set here and stays at the int default 0; callers that need the stored key must set
     * it with setId.
     */
    public PatchNotification(SoftwareTitle softwareTitle)
    {
        this.softwareTitleId = softwareTitle.getID();
        this.latestVersion = softwareTitle.getSoftwareTitleSummary().getLatestVersion();
        this.publishedDate = softwareTitle.getSoftwareTitleSummary().getLastUpdated();
    }

    public static DateTimeFormatter getDateFormat()
    {
        return dateFormat;
    }

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setLatestVersion(String latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    public Instant getPublishedDate()
    {
        return this.publishedDate;
    }

    public void setPublishedDate(Instant publishedDate)
    {
        this.publishedDate = publishedDate;
    }

    public int getSoftwareTitleId()
    {
        return this.softwareTitleId;
    }

    public void setSoftwareTitleId(int softwareTitleId)
    {
        this.softwareTitleId = softwareTitleId;
    }

    public String getLatestVersion()
    {
        return this.latestVersion;
    }
}
