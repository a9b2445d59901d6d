package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.mdm.ipcu.payloads.Directory;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.streamlinedenrollment.ConfigProfileType;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDeviceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageAccountSettingsHelper;
import com.pelreren.jss.objects.streamlinedenrollment.PrestageConfigProfileHelper;
import com.pelreren.jss.objects.streamlinedenrollment.SkipSetupItemEnum;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramConnection;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentURLHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DefineProfileResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.DefineProfileRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.RemoveProfileRequest;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Computer PreStage helper.
 **/
public class ComputerPrestageHelper extends CRUDHelper<ComputerPrestage>
{
	/**
	 * Shared by every helper instance. The two caches below are replaced together by refresh() and
	 * delete(), and stay null until the first load.
	 */
	private static Logger jamfLog = Logger.getLogger( ComputerPrestageHelper.class );

	// The list of prestage enrollments.
	private static List<ComputerPrestage> prestages = null;

	// A map of ID to prestage for quick access by ID.
	private static Map<Integer, ComputerPrestage> prestagesById = null;

	public ComputerPrestageHelper( ComputerPrestage object )
	{
		super( object );
	}


	public ComputerPrestageHelper()
	{
		super( new ComputerPrestage() );
	}


	/**
	 * Creates an empty computer prestage record and then saves the prestage's data.
	 * @param object The profile to create.
	 * @return True, unless the insert or update fails.
	 */
	@Override
	protected boolean create( ComputerPrestage object )
	{
		PreparedStatement ps = null;
		try
		{
			final String STATEMENT_INSERT = "INSERT INTO computer_dep_prestages () VALUES ()";
			ps = DataSource.prepareStatementForAutoID( STATEMENT_INSERT );
			object.setID( DataSource.executeInsertAndReturnAutoID( ps ) );
			if( !update( object ) )
			{
				return false;
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
			// The error is logged and false is returned when the insert or update throws.
			return false;
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
		
		return true;
	}


	/**
	 * Retrieves a prestage enrollment by ID.
	 * @param id ID of prestage enrollment object.
	 * @return The prestage enrollment object.
	 */
	@Override
	@SuppressWarnings( { "resource" } )
	protected ComputerPrestage read( int id )
	{
		ComputerPrestage prestage = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Captured while the row is still open, because fillPrestage needs the instance ID after
		// the result set is closed.
		int enrollmentInstanceID = -1;
		
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM computer_dep_prestages WHERE computer_dep_prestage_id=?";
			ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
			ps.setInt( 1, id );
			rs = DataSource.executeQuery( ps );
			if( rs.next() )
			{
				prestage = new ComputerPrestage( rs );
				enrollmentInstanceID = rs.getInt("device_enrollment_program_instance_id");
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		// No matching row, or the query failed. Null is returned without filling.
		if( prestage == null )
		{
			return prestage;
		}

		// Filling runs only after the result set is closed, since it issues many further queries
		// of its own.
		fillPrestage( prestage, enrollmentInstanceID );
		return prestage;
	}


	/**
	 * Fills the values of a prestage object.
	 * @param prestage The prestage object to be filled.
	 * @param enrollmentInstanceId The enrollment instance ID required.
	 */
	private void fillPrestage( ComputerPrestage prestage, int enrollmentInstanceId )
	{
		// Filling order does not matter. readDirectoryBindings and readPasscode rely on IDs
		// already loaded by the ComputerPrestage(ResultSet) constructor, not on the earlier steps
		// here.
		prestage.setDeviceEnrollmentProgramInstance( DeviceEnrollmentProgramInstanceHelper.getInstanceByID( enrollmentInstanceId ) );
		prestage.setSkipSetupItems( readSkipItemsForPrestage( prestage ) );
		prestage.setLocationInformation( readLocationInformation( prestage ) );
		prestage.setPurchasingInformation( readPurchasingInformation( prestage ) );
		prestage.setAccountSettings( PrestageAccountSettingsHelper.getInstance().read(prestage) );
		prestage.setPrestageConfigProfileIdsByType(PrestageConfigProfileHelper.getForPrestage( prestage.getID() ));
		prestage.setDirectoryBindings( readDirectoryBindings( prestage ) );
		prestage.setPasscode( readPasscode( prestage ) );
		setAttachments( prestage );
	}


	/**
	 * Reads the setup steps to skip for a prestage.
	 * @param profile The prestage enrollment profile.
	 * @return The set of enum items used as a step to skip.
	 */
	private Set<SkipSetupItemEnum> readSkipItemsForPrestage( ComputerPrestage profile )
	{
		Set<SkipSetupItemEnum> results = new HashSet<SkipSetupItemEnum>();
		String skipStepName = null;
		SkipSetupItemEnum skipStep = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT computer_dep_prestage_skip_step FROM computer_dep_prestage_skip_step_associations WHERE computer_dep_prestage_id=?";
			ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
			ps.setInt( 1, profile.getID() );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				skipStepName = rs.getString( "computer_dep_prestage_skip_step" );
				// Each stored string is mapped back to its enum. Because results is a set,
				// duplicate rows collapse into one entry.
				skipStep = SkipSetupItemEnum.stepForValue( skipStepName );
				results.add( skipStep );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return results;
	}


	/**
	 * Loads the devices from the database that are assigned to a given profile.
	 * @param profile The prestage enrollment profile.
	 * @return List of assigned devices. Empty or partial if there is an error.
	 */
	protected List<DeviceEnrollmentProgramDevice> readDevicesForPrestage( ComputerPrestage profile )
	{
		List<DeviceEnrollmentProgramDevice> results = new ArrayList<DeviceEnrollmentProgramDevice>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Joins the assignment table to the device table so each result row holds a full device
		// record for this prestage.
		String sql = "SELECT * FROM " +
				"device_enrollment_program_devices INNER JOIN computer_dep_prestage_device_assignments ON " +
				"device_enrollment_program_devices.device_enrollment_program_device_id = " +
				"computer_dep_prestage_device_assignments.device_enrollment_program_device_id " +
				"WHERE computer_dep_prestage_id=?";

		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			ps.setInt( 1, profile.getID() );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				DeviceEnrollmentProgramDevice device = new DeviceEnrollmentProgramDevice( rs );
				results.add( device );
			}
		}
		catch( Exception t )
		{
			jamfLog.error( "", t );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		
		return results;
	}


	/**
	 * Returns the purchasing info
	 * 
	 * @param prestage The prestage enrollment profile.
	 * @return The purchasing information, empty if none is stored.
	 */
	private PurchasingInformation readPurchasingInformation( ComputerPrestage prestage )
	{
		// Defaults to an empty object, so callers never get null when no row exists or the query
		// fails.
		PurchasingInformation p = new PurchasingInformation();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			final String SQL_STRING = "SELECT * FROM purchasing_information WHERE computer_dep_prestage_id=?";
			ps = DataSource.prepareStatementForExecuteQuery( SQL_STRING );
			ps.setInt( 1, prestage.getID() );
			rs = DataSource.executeQuery( ps );
			if( rs.next() )
			{
				p = new PurchasingInformation( rs );
			}

		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		
		return p;
	}

	private LocationInformation readLocationInformation( ComputerPrestage prestage )
	{
		LocationInformation li = new LocationInformation();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays 0 when no history row exists: SQL MAX over no rows yields NULL, and getInt reads
		// that as 0. A value of 0 skips the second lookup.
		int location_id = 0;
		
		try
		{
			// The highest location_id in this prestage's history is taken as its current location.
			final String SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE computer_dep_prestage_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery( SQL_STRING );
			ps.setInt( 1, prestage.getID() );
			rs = DataSource.executeQuery( ps );
			if( rs.next() )
			{
				location_id = rs.getInt( 1 );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		if( location_id != 0 )
		{
			try
			{
				final String SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
				// Reuses ps and rs, which the first finally block already closed.
				ps = DataSource.prepareStatementForExecuteQuery( SQL_STRING );
				ps.setInt( 1, location_id );
				rs = DataSource.executeQuery( ps );
				if( rs.next() )
				{
					li = new LocationInformation( rs );
				}
			}
			catch( Exception e )
			{
				jamfLog.error( e, e );
			}
			finally
			{
				DataSource.closeResultSet( ps, rs );
			}
		}

		return li;
	}


	private List<Directory> readDirectoryBindings( ComputerPrestage prestage )
	{
		// Returns an empty list, never null, when there is no profile ID (-1) or the profile is
		// missing.
		List<Directory> directoryBindings = new ArrayList<Directory>();

		int directoryBindingsID = prestage.getDirectoryBindingsID();

		if( directoryBindingsID > -1 )
		{
			OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID( directoryBindingsID );
			if( profile != null )
			{
				directoryBindings = profile.getPayloads().getPayloadContentForDirectory();
			}
		}

		return directoryBindings;
	}


	private Passcode readPasscode( ComputerPrestage prestage )
	{
		// Unlike the directory bindings, this returns null when there is no passcode profile.
		// updatePasscodeProfile treats null as meaning no passcode.
		Passcode passcode = null;

		int passcodeID = prestage.getPasscodeID();

		if( passcodeID > -1 )
		{
			OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID( passcodeID );
			if( profile != null )
			{
				passcode = profile.getPayloads().getPayloadContentForPasscode();
			}
		}

		return passcode;
	}


	private void setAttachments( ComputerPrestage prestage )
	{
		// Clears first so a reload does not duplicate attachments already held on the object.
		prestage.clearAttachments();

		AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(
				prestage.getID(), "313" );

		for( AttachmentAssignment attachmentAssignment : attachmentAssignments )
		{
			FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment( attachmentAssignment );
			prestage.addAttachment( fileAttachment );
		}
	}


	/**
	 * Runs a bunch of updates.
	 * @param profile The prestage enrollment profile.
	 * @return True, if successful update.
	 */
	@Override
	protected boolean update( ComputerPrestage profile )
	{
		// Only the main UPDATE decides the return value. Failures in the later steps are logged by
		// their own helpers and do not change it.
		boolean output = false;

		// Must run before saveForPrestage. It compares the profile IDs still stored for this
		// prestage with the new ones, and any ID dropped from the object is deleted. Once the new
		// map is saved, the old IDs can no longer be found.
		deleteRemovedProfilesForPrestage( profile );

		//Create Directories profile if not already existing
		this.updateDirectoryBindingsProfile( profile );

		//Create Passcode profile if not already existing
		this.updatePasscodeProfile( profile );

		// The two profile updates above can assign new directory-binding and passcode IDs on the
		// object. They run first so the later saves see those IDs.
		PreparedStatement ps = null;

		try
		{
			final String SQL_STRING = "UPDATE computer_dep_prestages SET profile_name=?, "
					+ "profile_uuid=?, url=?, "
					+ "is_mandatory=?, is_mdm_removable=?, "
					+ "support_phone_number=?, org_magic=?, department=?, "
					+ "device_enrollment_program_instance_id=?, require_authentication = ?, "
					+ "authentication_prompt = ?, "
					+ "anchor_certs = ?, " 
					+ "enrollment_site_id" + "=?, "
					+ "keep_existing_site_membership=?, "
					+ "keep_existing_location_information=?, "
					+ "default_prestage=? "
					+ "WHERE computer_dep_prestage_id=?";

			ps = DataSource.prepareStatementForExecute( SQL_STRING );
			ps.setString( 1, profile.getProfileName() );
			// A blank UUID is stored as an empty string rather than null.
			ps.setString( 2, StringUtils.isNotBlank( profile.getProfileUUID() ) ? profile.getProfileUUID() : "" );
			ps.setString( 3, profile.getUrlForMDMServer() );
			ps.setInt( 4, profile.isMandatory() ? 1 : 0 );
			ps.setInt( 5, profile.isMdmRemovable() ? 1 : 0 );
			ps.setString( 6, profile.getSupportPhoneNumber() );
			ps.setString( 7, profile.getOrgMagic() );
			ps.setString( 8, profile.getDepartment() );
			// -1 marks a prestage with no enrollment instance. getDefaultPrestage(int) checks for
			// the same value.
			ps.setInt( 9, profile.getDeviceEnrollmentProgramInstance() == null ? -1 : profile.getDeviceEnrollmentProgramInstance().getID() );
			ps.setInt( 10, profile.isRequireAuthentication() ? 1 : 0 );
			ps.setString( 11, profile.getAuthenticationPrompt() );
			ps.setBytes( 12, CertificateUtils.toPemEncodedCertificates( profile.getAnchorCertificates() ) );
			// getEnrollmentSite() must not be null here, or the update throws and is logged.
			ps.setInt(13, profile.getEnrollmentSite().getID());
			ps.setInt(14, profile.isKeepExistingSiteMembership()? 1: 0);
			ps.setInt(15, profile.isKeepExistingLocationInformation()? 1: 0);
			ps.setInt(16, profile.isDefaultPrestage()? 1: 0);
			ps.setInt(17, profile.getID());
			DataSource.execute( ps );
			output = true;
		}
		catch( Exception t )
		{
			jamfLog.error( "Error updating Computer Prestage", t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		//Changes in the skipped setup items
		updateSkipSetupItemsForProfile( profile );

		//Changes in devices assigned
		updateDevicesForProfile( profile );

		// Changes in purchasing
		PurchasingInformationHelper.enterPurchasingInformation( profile.getPurchasingInformation(), profile );

		// Changes in location
		LocationInformationHelper.enterLocation( profile.getLocationInformation(), profile );
		
		PrestageAccountSettingsHelper.getInstance().save( profile.getAccountSettings(), profile );

		PrestageConfigProfileHelper.saveForPrestage( profile.getID(), profile.getPrestageConfigProfileIdsByType() );
		
		return output;
	}


	/**
	 * Creates or updates the directory bindings configuration profile if the prestage has directory bindings.
	 * @param profile The prestage enrollment profile.
	 */
	public void updateDirectoryBindingsProfile( ComputerPrestage profile )
	{
		// Does nothing when there are no bindings; an existing profile is neither removed nor
		// changed here.
		if( !profile.getDirectoryBindings().isEmpty() )
		{
			OSXConfigurationProfile directoriesProfile = profile.getDirectoriesConfigurationProfile();

			// -1 means no profile exists yet. After create, the new ID is copied onto the prestage
			// so the next save updates that profile instead of creating another.
			if( profile.getDirectoryBindingsID() == -1 )
			{
				//create
				new OSXConfigurationProfileHelper().create( directoriesProfile, null );
				profile.setDirectoryBindingsID( directoriesProfile.getID() );
			}
			else
			{
				//update
				new OSXConfigurationProfileHelper().update( directoriesProfile, ( Account )null );
			}
		}
	}


	/**
	 * Creates or updates the passcode configuration profile if the prestage has a passcode.
	 * @param profile The prestage enrollment profile.
	 */
	public void updatePasscodeProfile( ComputerPrestage profile )
	{
		if( profile.getPasscode() != null )
		{
			OSXConfigurationProfile passcodeProfile = profile.getPasscodeConfigurationProfile();

			// Same create-or-update rule as the directory bindings: -1 means no profile exists
			// yet.
			if( profile.getPasscodeID() == -1 )
			{
				//create
				new OSXConfigurationProfileHelper().create( passcodeProfile, null );
				profile.setPasscodeID( passcodeProfile.getID() );
			}
			else
			{
				//update
				new OSXConfigurationProfileHelper().update( passcodeProfile, ( Account )null );
			}
		}
	}

    /**
     * Inserts a group of devices to be assigned to a given profile and
     * also removes a group of devices assigned to a given profile.
     * 
     * @param profile The profile in question.
     */
    private void updateDevicesForProfile(ComputerPrestage profile)
    {
        // Compares stored and in-memory assignments by serial number and writes only the
        // difference. For example, stored {A, B} and in memory {B, C} inserts C and deletes A, and
        // B is untouched.
        Collection<String> devicesInDatabase = CollectionUtils.getCollectionFromCollection(readDevicesForPrestage(profile), DeviceEnrollmentProgramDeviceHelper.serialNumberSelector);

        Collection<String> devicesInMemory = profile.getDevices();

        Delta<String> deltaCalculator = new Delta<String>(devicesInDatabase);
        deltaCalculator.replace(devicesInMemory);

        insertDeviceAssignmentRecords(profile, deltaCalculator.getAdded());
        deleteDeviceAssignmentRecords(profile, deltaCalculator.getRemoved());
    }

    /**
     * Inserts a group of devices to be assigned to a given profile.
     * @param profile The profile in question.
     * @param deviceSerialNumbers The serial numbers of the devices to assign.
     * @return True, if successful insert.
     */
    private boolean insertDeviceAssignmentRecords(ComputerPrestage profile, Collection<String> deviceSerialNumbers)
    {
        // Returns early so no empty batch is sent.
        if (deviceSerialNumbers.isEmpty())
        {
            return true;
        }
        // INSERT ... SELECT resolves each serial number to its device ID. A serial number with no
        // device row inserts nothing, and no error is raised.
        final String SQL_STRING = "INSERT INTO computer_dep_prestage_device_assignments" +
            "(computer_dep_prestage_id, device_enrollment_program_device_id) SELECT ?, " +
            "device_enrollment_program_device_id FROM device_enrollment_program_devices" +
            " WHERE serial_number=?";
        boolean output = false;
        PreparedStatement ps = null;
        try
        {
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            for (String serialNumber : deviceSerialNumbers)
            {
                // The prestage ID is rebound for every batch row because parameters are set per
                // added batch.
                ps.setInt(1, profile.getID());
                ps.setString(2, serialNumber);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
            output = true;
        }
        catch (Exception t)
        {
            jamfLog.error(t, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    private void deleteDeviceAssignmentRecords(final ComputerPrestage profile, Collection<String> serialNumbers)
    {
        if (serialNumbers.isEmpty())
        {
            return;
        }
        // Serial numbers with no matching device drop out here, so only known device IDs reach the
        // delete.
        Collection<DeviceEnrollmentProgramDevice> devices = DeviceEnrollmentProgramDeviceHelper.getDevicesBySerialNumber(serialNumbers).values();
        Collection<Integer> depDeviceIds = CollectionUtils.getCollectionFromCollection(devices, DeviceEnrollmentProgramDeviceHelper.idSelector);
        // %batch% is replaced by DataSource.batchExecute with an IN list built from depDeviceIds.
        // The prepare callback binds only the first parameter, the prestage ID.
        final String SQL_STRING = "DELETE FROM computer_dep_prestage_device_assignments WHERE computer_dep_prestage_id = ? AND device_enrollment_program_device_id IN %batch%";
        DataSource.batchExecute(SQL_STRING, depDeviceIds, new DataSource.BatchExecutor()
        {
            @Override
            public void prepare(PreparedStatement ps) throws SQLException
            {
                ps.setInt(1, profile.getID());
            }
        });
    }

	/**
	 * Deletes all device assignments of a given profile.
	 * @param profile The profile in question.
	 * @return True, if the assignments are deleted.
	 */
	private boolean deleteOldDevicesForProfile( ComputerPrestage profile )
	{
		boolean output = false;
		PreparedStatement ps = null;

		try
		{
			final String SQL_STRING = "DELETE FROM computer_dep_prestage_device_assignments WHERE computer_dep_prestage_id=?";

			ps = DataSource.prepareStatementForExecute( SQL_STRING );
			ps.setInt( 1, profile.getID() );
			DataSource.execute( ps );
			output = true;
		}
		catch( Exception t )
		{
			jamfLog.error( t, t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		return output;
	}

	/**
	 * Delete the old skipped setup items for the profile.
	 * @param profile The profile being updated.
	 * @return True, if Skip Items are deleted.
	 */
	private boolean deleteOldSkipItemsForProfile( ComputerPrestage profile )
	{
		boolean output = false;
		PreparedStatement ps = null;

		try
		{
			final String SQL_STRING = "DELETE FROM computer_dep_prestage_skip_step_associations WHERE computer_dep_prestage_id=?";

			ps = DataSource.prepareStatementForExecute( SQL_STRING );
			ps.setInt( 1, profile.getID() );
			DataSource.execute( ps );
			output = true;
		}
		catch( Exception t )
		{
			jamfLog.error( t, t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		return output;
	}


	/**
	 * Updates the records in the database to represent the changes to the skipped setup items for this profile.
	 * @param profile The profile in question.
	 */
	private void updateSkipSetupItemsForProfile( ComputerPrestage profile )
	{
		// The stored set is rewritten only when it differs from the object's set, so unchanged
		// saves issue no writes.
		if( !readSkipItemsForPrestage( profile ).equals( profile.getSkipSetupItems() ) )
		{
			// Delete then insert. This replaces the whole set, so order and removals need no
			// separate handling.
			deleteOldSkipItemsForProfile( profile );
			createNewSkipItemsForProfile( profile );
		}
	}


	/**
	 * A method to add new skipped setup items for a profile.
	 * @param profile The profile in question.
	 * @return True, if skip items are created.
	 */
	private boolean createNewSkipItemsForProfile( ComputerPrestage profile )
	{
		boolean output = false;

		// An empty set is a success with nothing to insert. The delete that ran before it has
		// already cleared the rows.
		if( profile.getSkipSetupItems().size() < 1 )
		{
			return true;
		}

		// Builds a multi-row VALUES list in one statement. For prestage 5 with two items, this
		// gives (5, 'a'),(5, 'b'), where each quoted value comes from toDbString().
		StringBuilder skipItemValueList = new StringBuilder();

		Iterator<SkipSetupItemEnum> iter = profile.getSkipSetupItems().iterator();

		while( iter.hasNext() )
		{
			SkipSetupItemEnum item = iter.next();

			skipItemValueList.append( "(" );
			skipItemValueList.append( profile.getID() );
			skipItemValueList.append( ", \'" );
			skipItemValueList.append( item.toDbString() );
			skipItemValueList.append( "\')" );

			// The comma is added only between tuples, so the list never ends with one.
			if( iter.hasNext() )
			{
				skipItemValueList.append( "," );
			}
		}

		PreparedStatement ps = null;

		try
		{
			final  String SQL_STRING = "INSERT INTO computer_dep_prestage_skip_step_associations (computer_dep_prestage_id, "
					+ "computer_dep_prestage_skip_step) VALUES " + skipItemValueList.toString();

			ps = DataSource.prepareStatementForExecute( SQL_STRING );
			DataSource.execute( ps );
			output = true;
		}
		catch( Exception t )
		{
			jamfLog.error( t, t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		return output;
	}


	/**
	 * Deletes the prestage enrollment record.
	 * 
	 * @param object The prestage enrollment profile.
	 * @return True, if successfully deleted.
	 */
	@Override
	protected boolean delete( ComputerPrestage object )
	{
		boolean output = false;

		// All devices are unassigned remotely first. If that request fails, nothing local is
		// deleted and false is returned, so the prestage stays intact.
		if(!disassociateDevicesFromProfile( object ))
		{
			return false;
		}

		PreparedStatement ps = null;

		try
		{
			final String SQL_STRING = "DELETE FROM computer_dep_prestages WHERE computer_dep_prestage_id=?";

			ps = DataSource.prepareStatementForExecute( SQL_STRING );
			ps.setInt( 1, object.getID() );
			DataSource.execute( ps );
			output = true;
		}
		catch( Exception t )
		{
			jamfLog.error( t, t );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}

		// Dependent rows are removed only after the main row is gone. If that delete fails, they
		// are all kept.
		if( !output )
		{
			return output;
		}

		deleteOldSkipItemsForProfile( object );
		deleteOldDevicesForProfile( object );
		deleteAllProfilesForPrestage( object );
		PrestageConfigProfileHelper.deleteForPrestage(object.getID());

		//delete attachments
		FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();

		for( FileAttachment attachment : object.getAttachments() )
		{
			fileAttachmentHelper.unassignAttachmentToObject( attachment, object );
		}

		// remove location and purchasing
		LocationInformationHelper.clearLocation( object );
		PurchasingInformationHelper.clearPurchasingInformation( object );
		PrestageAccountSettingsHelper.getInstance().delete( object );
		// The caches are replaced with copies that omit this prestage, if they have been loaded.
		synchronized( ComputerPrestageHelper.class )
		{
			if( prestages != null && prestagesById != null )
			{
				List<ComputerPrestage> remaining = new ArrayList<ComputerPrestage>( prestages );
				remaining.remove( object );
				Map<Integer, ComputerPrestage> remainingById = new HashMap<Integer, ComputerPrestage>( prestagesById );
				remainingById.remove( object.getID() );
				prestages = remaining;
				prestagesById = remainingById;
			}
		}
		EnrollmentAssociationHelper.disassociateEnrollmentObject(object);

		return output;
	}


	/**
	 * Reloads all prestage enrollments from the database into the cached list and map.
	 */
	@SuppressWarnings( { "resource", "rawtypes", "unchecked" } )
	@Override
	public void refresh()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		// A map of prestage ID to enrollment instance ID.
		HashMap<Integer, Integer> enrollmentInstances = new HashMap<Integer, Integer>();

		// Holder for new prestages.
		List<ComputerPrestage> prestagesTmp = new ArrayList<ComputerPrestage>();

		// A map of ID to prestage for quick access by ID.
		Map<Integer, ComputerPrestage> prestagesByIdTmp = new HashMap<Integer, ComputerPrestage>();

		try
		{
			// Read all the prestages from the database.
			final String STATEMENT_SELECT_ALL = "SELECT * FROM computer_dep_prestages ORDER BY profile_name";
			ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_ALL );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				// Create the prestage, and note the enrollment instance ID.
				ComputerPrestage p = new ComputerPrestage( rs );
				// Collected here because fillPrestage runs after this result set is closed.
				enrollmentInstances.put( p.getID(), rs.getInt("device_enrollment_program_instance_id") );

				prestagesTmp.add( p );
				prestagesByIdTmp.put( p.getID(), p );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}

		// Now that all the prestages are read, fill them with data.
		for( ComputerPrestage prestage : prestagesTmp )
		{
			// Every prestage in prestagesTmp has an entry, so unboxing the value never meets null.
			int enrollmentInstanceId = enrollmentInstances.get( prestage.getID() );
			fillPrestage( prestage, enrollmentInstanceId );
			// Device lists are loaded only on refresh. read() does not set them.
			prestage.setDevices( readDevicesForPrestage( prestage ));
		}

		// Assign the lists to the class level variables.
		prestages = prestagesTmp;
		prestagesById = prestagesByIdTmp;

		super.refresh();
	}

	/**
	 * Gets the prestage enrollments from the master list, loading it first if needed.
	 * @return list of prestage enrollments
	 */
	public static synchronized List<ComputerPrestage> getPrestages()
	{
		// Lazy load on first use. The method is synchronized so that concurrent first calls do not
		// each run a full reload.
		if( prestages == null )
		{
			new ComputerPrestageHelper().refresh();
		}

		return prestages;
	}

	/**
	 * Gets a prestage enrollment from the master list by ID, loading the list first if needed.
	 * @return prestage enrollment instance or null
	 */
	public static synchronized ComputerPrestage getPrestageById( int id )
	{
		if( prestagesById == null )
		{
			new ComputerPrestageHelper().refresh();
		}

		return prestagesById.get( id );
	}


	/**
	 * Not synchronized, and it reads the cache without loading it, so it needs getPrestages() to
	 * have run first. It returns the first prestage, in profile-name order, that has the device
	 * assigned, or null.
	 */
	public static ComputerPrestage getPrestageForDevice( DeviceEnrollmentProgramDevice device )
	{
		for( ComputerPrestage prestage : prestages )
		{
			if( prestage.isDeviceAssigned( device ) )
			{
				return prestage;
			}
		}
		return null;
	}


    /**
     * This actually also sends a remove profile to apple
     * @param object
     * @return successful
     */
    private boolean disassociateDevicesFromProfile(ComputerPrestage object)
    {
        if (object.getDevices().isEmpty())
        {
            return true;
        }
        // Every device currently held on the prestage is sent in a single remove request.
        String[] removedSerialNumberList = object.getDevices().toArray(new String[object.getDevices().size()]);
        DeviceEnrollmentProgramConnection conn = new DeviceEnrollmentProgramConnection(object.getDeviceEnrollmentProgramInstance());
        RemoveProfileRequest request = new RemoveProfileRequest(removedSerialNumberList);
        try
        {
            conn.sendRequest( request );
            // Success clears earlier errors of this type and resets the dirty flag. Failure
            // records a notification and sets the flag, so the two stay in step.
            UINotificationHelper.clearErrors(UINotificationType.DEP_REMOVE_DEVICES, object.getObjectID(), object.getID());
            markDirtyBit(object, false);
            return true;
        }
        catch (DeviceEnrollmentProgramException e)
        {
            jamfLog.error(e, e);
            //save notification
            UINotificationHelper.saveNotification( new UINotification( UINotificationType.DEP_REMOVE_DEVICES, "Unable to remove a device from a PreStage enrollment. (" + e.getExtendedMessage() + " [" + e.getResponseCode() + "])" ), object.getObjectID(), object.getID() );
            markDirtyBit(object, true);
            return false;
        }
    }

	/**
	 * Sends the prestage's profile definition and stores the returned profile UUID.
	 * @param prestage The prestage enrollment profile.
	 * @param conn The connection to use, or null to open one for the prestage's instance.
	 */
	public static void defineProfile( ComputerPrestage prestage, DeviceEnrollmentProgramConnection conn )
	{
		// A null connection means a new one is opened for the prestage's own instance.
		if(conn == null)
		{
			conn = new DeviceEnrollmentProgramConnection( prestage.getDeviceEnrollmentProgramInstance() );
		}

		DefineProfileRequest request = new DefineProfileRequest( prestage );

		DeviceEnrollmentProgramResponse response = null;
		try
		{
			//actual network stuff
			response = conn.sendRequest( request );
			UINotificationHelper.clearErrors(UINotificationType.DEP_DEFINE_PROFILE, prestage.getObjectID(), prestage.getID());
			markDirtyBit(prestage, false);
		}
		catch( DeviceEnrollmentProgramException e )
		{
			jamfLog.error( e, e );
			UINotificationHelper.saveNotification( new UINotification( UINotificationType.DEP_DEFINE_PROFILE, e.getExtendedMessage() + " (" + DeviceEnrollmentURLHelper.getBaseURL() + " [" + e.getResponseCode() + "])" ), prestage.getObjectID(), prestage.getID() );
			markDirtyBit(prestage, true);
		}

		// The response stays null when the request failed, so nothing below runs and the old UUID
		// is kept.
		DefineProfileResponseBean profileResponse = ( DefineProfileResponseBean )response;

		if(profileResponse != null)
		{
			prestage.setProfileUUID( profileResponse.getProfile_uuid() );
			// Saving writes the new UUID through update(), which also rewrites the prestage's
			// other data.
			prestage.save( null );
			jamfLog.debug( "created profile for devices:\n" + profileResponse );
		}
	}

	/**
	 * @see com.pelreren.jss.objects.CRUDHelper#getDependsOn(com.pelreren.jss.objects.CRUDObject)
	 */
	@Override
	public List<ComputerPrestage> getDependsOn( CRUDObject dependency )
	{
		// This local list hides the static cache of the same name inside this method.
		List<ComputerPrestage> prestages = new LinkedList<ComputerPrestage>();
		for( ComputerPrestage prestage : getPrestages() )
		{
			if( dependency.equals( prestage.getDeviceEnrollmentProgramInstance() ) )
			{
				prestages.add( prestage );
			}
		}
		return prestages;
	}

	/**
	 * Stores 1 when the last remote request for this prestage failed and 0 when it succeeded.
	 * Errors are only logged.
	 */
	public static void markDirtyBit( ComputerPrestage prestage, boolean dirty )
	{
		PreparedStatement ps = null;

		try
		{
			String query = "UPDATE computer_dep_prestages SET dirty = ? WHERE computer_dep_prestage_id = ?";
			ps = DataSource.prepareStatementForExecute( query );
			ps.setInt( 1, dirty? 1 : 0 );
			ps.setInt( 2, prestage.getID() );
			DataSource.execute( ps );
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeStatement( ps );
		}
	}

	/**
	 * Returns false when the row is missing or the query fails, not only when the flag is 0.
	 */
	@SuppressWarnings( "resource" )
	public static boolean isDirty( ComputerPrestage prestage )
	{
		boolean output = false;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String query = "SELECT dirty FROM computer_dep_prestages WHERE computer_dep_prestage_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery( query );
			ps.setInt( 1, prestage.getID() );
			rs = DataSource.executeQuery( ps );
			if( rs.next() )
			{
				output = rs.getInt( "dirty" ) == 1;
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return output;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		return buildFrequencyDistributionList(
				 "SELECT COUNT(*) AS cnt,device_enrollment_program_instance_id AS metricType FROM computer_dep_prestages GROUP BY device_enrollment_program_instance_id");
	}

	@SuppressWarnings( "resource" )
	public static int getDeviceCount( ComputerPrestage computerPrestage )
	{
		int count = 0;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT COUNT(device_enrollment_program_device_id) FROM computer_dep_prestage_device_assignments WHERE computer_dep_prestage_id=?";
			ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_BY_ID );
			ps.setInt( 1, computerPrestage.getID() );
			rs = DataSource.executeQuery( ps );
			while( rs.next() )
			{
				// The column is read by its expression label, so that label must match the SELECT
				// exactly.
				count = rs.getInt( "COUNT(device_enrollment_program_device_id)" );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( e, e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return count;
	}

	public static ComputerPrestage getDefaultPrestage( DeviceEnrollmentProgramInstance instance )
	{
		if(instance == null)
		{
			return null;
		}
		return getDefaultPrestage(instance.getID());
	}

	/**
	 * -1 is the "no instance" value written by update(). It is answered with null without
	 * querying.
	 */
	public static ComputerPrestage getDefaultPrestage( int instanceId )
	{
		if(instanceId == -1)
		{
			return null;
		}
		ComputerPrestage result = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = "SELECT * FROM computer_dep_prestages" +
				" WHERE " + "device_enrollment_program_instance_id" + "=? AND default_prestage=?";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery( sql );
			ps.setInt( 1, instanceId );
			ps.setInt( 2, 1 );
			rs = DataSource.executeQuery( ps );
			// Only the first matching row is used. It comes straight from the row and is not
			// filled with skip items, devices or other related data.
			if( rs.next() )
			{
				result = new ComputerPrestage( rs );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( "", e );
		}
		finally
		{
			DataSource.closeResultSet( ps, rs );
		}
		return result;
	}

    /**
     * Removes the assignment of a device to a prestage.
     * @param prestage
     * @param device
     */
    protected void deleteDeviceAssignment(ComputerPrestage prestage, DeviceEnrollmentProgramDevice device)
    {
        PreparedStatement ps = null;
        String sql = "DELETE FROM computer_dep_prestage_device_assignments" +
                     " WHERE device_enrollment_program_device_id" +
                     "=? AND computer_dep_prestage_id=?";
        try
        {
            ps = DataSource.prepareStatementForExecute( sql );
            // Deletes a single assignment pair. Other prestages that hold the same device are not
            // affected.
            ps.setInt( 1, device.getId() );
            ps.setInt( 2, prestage.getID() );
            DataSource.execute( ps );
        }
        catch ( Exception e )
        {
            jamfLog.error( e, e );
        }
        finally
        {
            DataSource.closeStatement( ps );
        }
    }

	/**
	 * Deletes removed profiles for a given prestage enrollment
	 *
	 * @param prestage
	 *	 - The prestage enrollment profile to be updated.
	 */
	private static void deleteRemovedProfilesForPrestage( DeviceEnrollmentPrestage prestage )
	{
		Map<ConfigProfileType, Integer> profileMap = PrestageConfigProfileHelper.getForPrestage(prestage.getID());
		for(ConfigProfileType type: profileMap.keySet())
		{
			Integer oldProfileId = profileMap.get(type);
			// A profile is deleted only when a type that had a stored ID now has -1 on the object.
			// A changed, non-negative ID leaves the old profile in place.
			if ( oldProfileId != -1 )
			{
				Integer newProfileId = prestage.getConfigProfileIDForType(type);
				if(newProfileId == -1)
				{
					OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(oldProfileId);
					if(profile != null)
					{
						new OSXConfigurationProfileHelper().delete(profile, null);
					}
				}
			}
		}
	}

	private static void deleteAllProfilesForPrestage( DeviceEnrollmentPrestage prestage )
	{
		// Deletes every stored profile for the prestage, for any type whose ID is not -1.
		Map<ConfigProfileType, Integer> profileMap = PrestageConfigProfileHelper.getForPrestage(prestage.getID());
		for(ConfigProfileType type: profileMap.keySet())
		{
			Integer profileId = profileMap.get(type);
			if(profileId != -1)
			{
				OSXConfigurationProfile profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(profileId);
				if(profile != null)
				{
					new OSXConfigurationProfileHelper().delete(profile, null);
				}
			}
		}
	}
}
