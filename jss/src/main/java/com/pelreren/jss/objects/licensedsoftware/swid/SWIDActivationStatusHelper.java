/*
 * Keeps one process-wide list of known activation statuses and writes single statuses to
 * licensed_software_activation_status. The list starts with a null entry and five fixed names.
 * Each call to getActivationStatues adds any distinct values from two tables that are not already
 * present, using SWIDActivationStatus.equals so that case and spacing variants collapse into one
 * entry. This class only ever adds entries, and the list itself is returned, so all callers share
 * the same object.
 */
package com.pelreren.jss.objects.licensedsoftware.swid;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SWIDActivationStatusHelper
{
	private static Logger jamfLog = Logger.getLogger(SWIDActivationStatusHelper.class);
	private static List<SWIDActivationStatus> activationStatues = new ArrayList<>();
	static
	{
	    // This is the "no status" entry, and a blank value read from either table matches it
	    // instead of adding a second one.
	    activationStatues.add(new SWIDActivationStatus(null));
	    activationStatues.add(new SWIDActivationStatus("Trial"));
	    activationStatues.add(new SWIDActivationStatus("Serialized"));
	    activationStatues.add(new SWIDActivationStatus("Fully Licensed"));
	    activationStatues.add(new SWIDActivationStatus("Activated"));
	    activationStatues.add(new SWIDActivationStatus("Unlicensed"));
    }
    
    public static List<SWIDActivationStatus> getActivationStatues()
    {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
		    String SQL_STRING = "SELECT DISTINCT(license_linkage_activation_status)"
		    		+ " FROM software_id_license_linkage_activation_statuses";
		    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
		    rs = DataSource.executeQuery(ps);
		    while (rs.next())
			    addActivationStatus(rs.getString("license_linkage_activation_status"));
		}
		catch (Exception t)
		{
			jamfLog.error("Unable to lookup unique license_linkage_activation_status", t);
		}
		finally
		{
			// The first statement and result set are closed before the same variables are reused
			// for the second query.
			DataSource.closeResultSet(ps, rs);
		}
		
		// Runs even if the first query failed, so one table's error still leaves the other table's
		// values and the seeded entries in the result.
		try
		{
		    String SQL_STRING = "SELECT DISTINCT(activation_status)"
				    + " FROM licensed_software_activation_status";
		    ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
		    rs = DataSource.executeQuery(ps);
		    while (rs.next())
			    addActivationStatus(rs.getString("activation_status"));
		}
		catch (Exception t)
		{
			jamfLog.error("Unable to lookup unique activation_status", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	
		return activationStatues;
    }
    
    public static void addActivationStatus(SWIDActivationStatus s)
    {
	    // contains compares the new status against each entry with its equals, so "fully licensed"
	    // is skipped when "Fully Licensed" is already listed.
	    if (!activationStatues.contains(s))
		    activationStatues.add(s);
    }
    
    public static void addActivationStatus(String s)
    {
    	SWIDActivationStatus status = new SWIDActivationStatus(s);
    	addActivationStatus(status);
    }
    
    public static void create(SWIDActivationStatus status)
    {
	    PreparedStatement ps = null;
	    try
	    {
		    String SQL_STRING = "INSERT INTO licensed_software_activation_status"
				    + "(licensed_software_id, activation_status)"
				    + " VALUES(?,?)";
		
		    ps = DataSource.prepareStatementForAutoID(SQL_STRING);
		    ps.setInt(1, status.getLicensedSoftwareID());
		    // A null status is stored as an empty string, and on a later read it matches the
		    // seeded null entry because both are blank.
		    ps.setString(2,  (status.getStatus() == null ? "" : status.getStatus()));
		    
		    status.setId(DataSource.executeInsertAndReturnAutoID(ps));
	    }
	    catch (Exception t)
	    {
		    jamfLog.error("Unable to create licensed_software_activation_status", t);
	    }
	    finally
	    {
		    DataSource.closeStatement(ps);
	    }
    }
    
    public static void update(SWIDActivationStatus status)
    {
	    PreparedStatement ps = null;
	    try
	    {
		    String SQL_STRING = "UPDATE licensed_software_activation_status"
				    + " SET licensed_software_id = ?,"
				    + " activation_status = ?"
				    + " WHERE licensed_software_activation_status_id = ?";
		
		    ps = DataSource.prepareStatementForExecute(SQL_STRING);
		    ps.setInt(1, status.getLicensedSoftwareID());
		    // Unlike create, this passes a null status through unchanged.
		    ps.setString(2, status.getStatus());
		    ps.setInt(3, status.getId());
		    
		    DataSource.execute(ps);
	    }
	    catch (Exception t)
	    {
		    jamfLog.error("Unable to update licensed_software_activation_status", t);
	    }
	    finally
	    {
		    DataSource.closeStatement(ps);
	    }
    }
}
