/*
 * Base for stored reports. It carries report, device and user identifiers, a duration and the
 * entry date. Create, read, update and delete each go through a new ReportHelper. Sorting is by
 * date, newest first, which the subclasses' calculateDiff methods rely on to compare each report
 * with the next older one.
 */
package com.pelreren.jss.objects.report;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public abstract class Report extends CRUDObject implements Comparable<Report>
{
    private int reportId;
    private int computerId;
    private int mobileDeviceId;
    private int userObjectId;
    private int totalSeconds;

    private GregorianCalendar date;

    protected Report()
    {

    }

    /**
     * Reads the shared columns by name; the date comes from an epoch value that DateUtils converts
     * to a calendar.
     */
    protected Report(final ResultSet rs) throws SQLException
    {
        this.setReportId(rs.getInt("report_id"));
        this.setComputerId(rs.getInt("computer_id"));
        this.setMobileDeviceId(rs.getInt("mobile_device_id"));
        this.setUserObjectId(rs.getInt("user_object_id"));
        this.setTotalSeconds(rs.getInt("total_seconds"));
        this.setDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
    }

    public int getReportId()
    {
        return reportId;
    }

    public void setReportId(final int reportId)
    {
        this.reportId = reportId;
    }

    public int getComputerId()
    {
        return computerId;
    }

    public void setComputerId(final int computerId)
    {
        this.computerId = computerId;
    }

    public int getMobileDeviceId()
    {
        return mobileDeviceId;
    }

    public void setMobileDeviceId(final int mobileDeviceId)
    {
        this.mobileDeviceId = mobileDeviceId;
    }

    public int getUserObjectId()
    {
        return userObjectId;
    }

    public void setUserObjectId(final int userObjectId)
    {
        this.userObjectId = userObjectId;
    }

    public int getTotalSeconds()
    {
        return totalSeconds;
    }

    public void setTotalSeconds(final int totalSeconds)
    {
        this.totalSeconds = totalSeconds;
    }

    public GregorianCalendar getDate()
    {
        return date;
    }

    public void setDate(final GregorianCalendar date)
    {
        this.date = date;
    }

    /**
     * Reverses the natural date order so newer reports sort first; a null date on either side
     * throws NullPointerException.
     */
    public int compareTo(final Report o)
    {
        return o.getDate().compareTo(getDate());
    }

    protected void init()
    {

    }

    public boolean create(final Account user)
    {
        return (new ReportHelper()).create(this, user);
    }

    /**
     * Reads by getID, which is the same value as reportId.
     */
    public CRUDObject read(final Account user)
    {
        return (new ReportHelper()).read(getID(), user);
    }

    public boolean update(final Account user)
    {
        return (new ReportHelper()).update(this, user);
    }

    public boolean delete(final Account user)
    {
        return (new ReportHelper()).delete(this, user);
    }

    public int getObjectID()
    {
        return ObjectConstants.TYPE_REPORT;
    }

    /**
     * getID and setID alias reportId, so setID and setReportId change the same value.
     */
    public int getID()
    {
        return reportId;
    }

    public void setID(final int id)
    {
        this.reportId = id;
    }

    /**
     * No name or description is kept: getName and getObjectDescription return null, and setName
     * does nothing.
     */
    public String getName()
    {
        return null;
    }

    public void setName(final String name)
    {
    }

    public String getObjectDescription(final boolean html)
    {
        return null;
    }
}
