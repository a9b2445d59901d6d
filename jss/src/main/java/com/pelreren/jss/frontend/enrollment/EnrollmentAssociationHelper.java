/*
 * Keeps the enrollment_associations table, which links an enrolled object, identified by type code
 * and id, to the enrollment object it came through or to URL enrollment. Writing replaces any
 * earlier row for the object. readAssociation turns a row back into a profile, invitation,
 * prestage or the URL marker. disassociateEnrollmentObject sets the id in rows pointing at an
 * enrollment object to -1 but keeps their type, so counts by type still include them. SQL errors
 * are only logged, and readers then fall back to -1 or null.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EnrollmentAssociationHelper
{
	public static final Logger jamfLog = Logger.getLogger(EnrollmentAssociationHelper.class);
	
	/**
	 * Marker for URL enrollment. It is stored as enrollment type -1 with id -1, and
	 * readAssociation returns it for such rows.
	 */
	public static final String URL_ENROLLMENT = "URL";
	
	public static void createAssociation(CRUDObject object, Object enrollment)
	{
		// A null enrollment returns without deleting, so any existing association is kept.
		if (enrollment == null)
		{
			return;
		}
		// The marker is matched by toString, so any object whose string form is URL counts as URL
		// enrollment. An object that is neither this nor a CRUDObject is ignored, and the old row
		// stays.
		if(enrollment.toString().equals(URL_ENROLLMENT))
		{
			writeAssociation(object, -1, -1);
		}
		else if (enrollment instanceof CRUDObject)
		{
			CRUDObject crudEnrollment = (CRUDObject)enrollment;
			// getObjectID supplies the enrollment type code and getID its row id, the same pair
			// that readAssociation switches on.
			writeAssociation(object, crudEnrollment.getObjectID(), crudEnrollment.getID());
		}
	}
	
	/**
	 * Deleting first keeps one row per object for rows written here. The delete runs outside the
	 * try, and it logs its own SQL errors, so the insert still runs after a failed delete.
	 */
	private static void writeAssociation(CRUDObject object, int enrollment_object_type, int enrollment_object_id)
	{
		PreparedStatement ps = null;
		
		//always delete any old assocation
		deleteAssociation(object);
		
		try
		{
			final String SQL_STRING = "INSERT INTO enrollment_associations (object_type, object_id, enrollment_object_type, enrollment_object_id, enrollment_date_epoch) VALUES (?, ?, ?, ?, ?)";
			
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, object.getObjectID());
			ps.setInt(2, object.getID());
			ps.setInt(3, enrollment_object_type);
			ps.setInt(4, enrollment_object_id);
			// The time is taken at write time, so re-enrolling resets the date returned by
			// getEnrollmentAssociationEpochTime.
			ps.setLong(5, DateUtils.now());
			
			DataSource.execute(ps);
			
		}
		catch (SQLException e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	public static void deleteAssociation(CRUDObject object)
	{
		PreparedStatement ps = null;
		
		try
		{
			final String SQL_STRING = "DELETE FROM enrollment_associations WHERE object_type = ? AND object_id = ?";
			
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, object.getObjectID());
			ps.setInt(2, object.getID());
			
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
	
	/**
	 * Matching rows keep their enrollment type. readAssociation then yields a blank instance of
	 * that type, and countEnrollment still counts them. countAssociations for the same object no
	 * longer finds them.
	 */
	public static void disassociateEnrollmentObject(CRUDObject enrollmentObject)
	{
		PreparedStatement ps = null;
		try
		{
			//Mark all associations to this enrollmentObject with an enrollment object id of -1
			final String SQL_STRING = "UPDATE enrollment_associations SET enrollment_object_id = -1 WHERE enrollment_object_type = ? AND enrollment_object_id = ?";

			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, enrollmentObject.getObjectID());
			ps.setInt(2, enrollmentObject.getID());

			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}
	
	public static long getEnrollmentAssociationEpochTime(CRUDObject object)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays -1 when the object has no row or the query fails; if several rows match, only the
		// first is read.
		long enrollEpochTime = -1;
		
		try
		{
			final String SQL_STRING = "SELECT enrollment_date_epoch FROM enrollment_associations WHERE object_type = ? AND object_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, object.getObjectID());
			ps.setInt(2, object.getID());
			
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				enrollEpochTime = rs.getLong(1);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return enrollEpochTime;
	}

	public static Object readAssociation(CRUDObject object)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Object result = null;
		// Type and id stay 0 when no row is found or the query fails. A type that matches none of
		// the cases below leaves the result null.
		int enrollmentObjectType = 0;
		int enrollmentObjectID = 0;
		
		try
		{
			final String SQL_STRING = "SELECT enrollment_object_type, enrollment_object_id FROM enrollment_associations WHERE object_type = ? AND object_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, object.getObjectID());
			ps.setInt(2, object.getID());
			
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				enrollmentObjectType = rs.getInt(1);
				enrollmentObjectID = rs.getInt(2);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(e,e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		switch (enrollmentObjectType)
		{
			// Type -1 is URL enrollment, so a URL association written by createAssociation reads
			// back as the URL string.
			case -1:
			{
				result = URL_ENROLLMENT;
			}
			break;
			case ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE:
			{
				// Id -1 marks a disassociated enrollment object, and a blank instance of the right
				// type is returned in its place instead of a read. For example, a row with the
				// invitation type and id -1 yields new MobileDeviceInvitation().
				result = enrollmentObjectID == -1 ? new MobileDeviceEnrollmentProfile() : MobileDeviceEnrollmentProfileHelper.getInstance().read(enrollmentObjectID, null);
			}
			break;
			case ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION:
			{
				result = enrollmentObjectID == -1 ? new MobileDeviceInvitation() : new MobileDeviceInvitationHelper().read(enrollmentObjectID,null);
			}
			break;
			case ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE:
			{
				result = enrollmentObjectID == -1 ? new MobileDevicePrestage() : MobileDevicePrestageHelper.getPrestageById(enrollmentObjectID);
			}
			break;
			case ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE:
			{
				result = enrollmentObjectID == -1 ? new ComputerPrestage() : ComputerPrestageHelper.getPrestageById(enrollmentObjectID);
			}
			break;
		}
		
		return result;
	}
	
	public static int countAssociations(CRUDObject enrollmentObject)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Counts rows still pointing at this exact enrollment object and returns -1 on SQL error.
		// Rows set to id -1 by disassociateEnrollmentObject are not counted.
		int count = -1;
		try
		{
			final String SQL_STRING = "SELECT COUNT(object_id) FROM enrollment_associations WHERE enrollment_object_type = ? AND enrollment_object_id = ?";

			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, enrollmentObject.getObjectID());
			ps.setInt(2, enrollmentObject.getID());

			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return count;
	}

	public static int countComputerDEPEnrollment()
	{
		return countEnrollment(ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE, ObjectConstants.TYPE_COMPUTER);
	}
	
	public static int countMobileDeviceDEPEnrollment()
	{
		return countEnrollment(ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE, ObjectConstants.TYPE_MOBILE_DEVICE);
	}
	
	public static int countMobileDeviceProfileEnrollment()
	{
		return countEnrollment(ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE, ObjectConstants.TYPE_MOBILE_DEVICE);
	}
	
	public static int countMobileDeviceInvitationEnrollment()
	{
		return countEnrollment(ObjectConstants.TYPE_MOBILE_DEVICE_INVITATION, ObjectConstants.TYPE_MOBILE_DEVICE);
	}
	
	public static int countMobileDeviceURLEnrollment()
	{
		// -1 is the enrollment type that writeAssociation stores for URL enrollment.
		return countEnrollment(-1, ObjectConstants.TYPE_MOBILE_DEVICE);
	}
	
	private static int countEnrollment(int enrollmentObjectType, int objectType)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = -1;
		try
		{
			// Filters on enrollment type and object type only, not on id, so rows whose enrollment
			// object was disassociated are still counted.
			final String SQL_STRING = "SELECT COUNT(object_id) FROM enrollment_associations WHERE enrollment_object_type = ? AND object_type = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, enrollmentObjectType);
			ps.setInt(2, objectType);
			
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error(e, e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return count;
	}
}
