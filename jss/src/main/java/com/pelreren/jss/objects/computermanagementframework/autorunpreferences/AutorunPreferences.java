/*
 * Holds the single set of autorun imaging settings: a delay, an extra random delay, a free-space
 * figure, a load-balancing flag, and how cached files are compared. It acts as one fixed object
 * with ID 0 and no name. So create and delete do nothing and return false, and setID and setName
 * ignore their input. read and update hand off to AutorunPreferencesHelper, and the ResultSet
 * constructor turns a database row into an object.
 */
package com.pelreren.jss.objects.computermanagementframework.autorunpreferences;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AutorunPreferences extends CRUDObject
{
    /**
     * Values stored in compare_cached_files, one per way of comparing cached files; SIZE is the
     * default.
     */
    public static final String SIZE = "size";
    public static final String DATE = "date";
    public static final String CHECKSUM = "checksum";

    /**
     * Defaults used when no row has been loaded.
     */
    private int delay = 60;
    private int delayRandom = 60;
    private boolean enableLoadBalancing = false;
    private int freeSpace = 2048;
    private String compareCachedFiles = SIZE;

	@Override
	protected void init()
	{
        	this.privilegeCreate = "";
        	this.privilegeRead = "Read Autorun Imaging";
        	this.privilegeUpdate = "Update Autorun Imaging";
        	this.privilegeDelete = "";
		this.humanReadableName = "Autorun Imaging";
		this.humanReadableNamePlural = "Autorun Imaging";
	}

	public AutorunPreferences()
	{
		init();
	}

	/**
	 * Reads four columns from the row the caller has positioned the cursor on; the load-balancing
	 * flag has no column here and stays false.
	 */
	public AutorunPreferences(ResultSet rs) throws SQLException
	{
		init();

        delay   = rs.getInt("autorun_delay");
        delayRandom = rs.getInt("autorun_delay_random");
        freeSpace = rs.getInt("free_space");
        compareCachedFiles = rs.getString("compare_cached_files");
	}

	@Override
	public boolean create(Account account)
	{
        return false;
	}

	@Override
	public CRUDObject read(Account account)
	{
		// Always asks the helper for ID 0, matching getID.
		return new AutorunPreferencesHelper().read(0, account);
	}

	@Override
	public boolean update(Account account)
	{
		return new AutorunPreferencesHelper().update(this, account);
	}

	@Override
	public boolean delete(Account account)
	{
		return false;
	}

	@Override
	public int getID()
	{
		return 0;
	}

	@Override
    public int getObjectID()
	{
		return ObjectConstants.TYPE_AUTORUN_PREFERENCES;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void setID(int ID)
	{
	}
	
	@Override
	public void setName(String name)
	{
	}

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelayRandom() {
        return delayRandom;
    }

    public void setDelayRandom(int delayRandom) {
        this.delayRandom = delayRandom;
    }

    public boolean isEnableLoadBalancing() {
        return enableLoadBalancing;
    }

    public void setEnableLoadBalancing(boolean enableLoadBalancing) {
        this.enableLoadBalancing = enableLoadBalancing;
    }

    public int getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(int freeSpace) {
        this.freeSpace = freeSpace;
    }

    public String getCompareCachedFiles() {
        return compareCachedFiles;
    }

    public void setCompareCachedFiles(String compareCachedFiles) {
        this.compareCachedFiles = compareCachedFiles;
    }

    /**
     * Lists the delay, random delay and free space; load balancing and the comparison mode are
     * left out of the description.
     */
    @Override
    public String getObjectDescription(boolean HTML) {
        ObjectDescriptionWriter writer = new ObjectDescriptionWriter(HTML);
        // ADDING ATTRIBUTES

        writer.addAttribute("Delay", delay);
        writer.addAttribute("Additional Random Delay", delayRandom);
        writer.addAttribute("Free Space", freeSpace);

        return writer.toString();
    }
}
