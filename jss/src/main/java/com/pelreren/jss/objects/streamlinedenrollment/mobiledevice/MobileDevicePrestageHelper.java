/*
 * Stores and loads mobile device PreStage enrollments in a main mobile_device_prestages row and
 * several child tables: device names with a used flag, skip-step associations, device assignments,
 * location history and purchasing information, plus file attachments. create inserts an empty row
 * to get the generated ID and then calls update, which writes the main row and then rewrites or
 * diffs each child table; read and refresh build objects back from the same tables. refresh fills
 * two static caches, a list ordered by profile name and a map keyed by ID. The static getters load
 * these caches on first use, and delete replaces them with copies that leave out the removed
 * prestage. Other static methods send define and remove requests through
 * DeviceEnrollmentProgramConnection, record failures as UI notifications, keep a dirty column in
 * step with the outcome, and work out which device name to hand out.
 */
package com.pelreren.jss.objects.streamlinedenrollment.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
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
import com.pelreren.jss.objects.mobiledevice.DeviceName;
import com.pelreren.jss.objects.mobiledevice.DeviceNameType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDeviceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.SkipSetupItemEnum;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramConnection;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentURLHelper;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DefineProfileResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.DefineProfileRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.requests.RemoveProfileRequest;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.StringUtils;

import java.sql.Connection;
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
 * Creates, reads, updates and deletes the database records of mobile device
 * PreStage enrollments.
 */
public class MobileDevicePrestageHelper extends CRUDHelper<MobileDevicePrestage>
{

    /**
     * Initializes a new CRUDHelper
     *
     * @param object
     */
    public MobileDevicePrestageHelper(MobileDevicePrestage object)
    {
        super(object);
    }

    /**
     * Wraps a fresh, empty MobileDevicePrestage; the static getters use this constructor only to
     * run refresh.
     */
    public MobileDevicePrestageHelper()
    {
        super(new MobileDevicePrestage());
    }

    /**
     * Inserts a row that has only default column values so the database assigns the auto-increment
     * key, stores that key on the object, then uses update to write every column and child table.
     * Returns false when the insert throws or update reports failure.
     */
    @Override
    protected boolean create(MobileDevicePrestage object)
    {

        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT;

            STATEMENT_INSERT = "INSERT INTO mobile_device_prestages ()"
                    + " VALUES ()";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            // The ID must be set before update runs, because update's WHERE clause and every
            // child-table write key off getID().
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));

            //Set the primary value now that we know what it is, then perform an update.
            if (!update(object)) {
                return false;
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            // A failed insert or update returns false so that callers can detect it.
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }
    /**
     * One logger shared by the static and the instance methods.
     */
    private static Logger jamfLog = Logger.getLogger(MobileDevicePrestageHelper.class);

    /**
     * Static cache of all prestages, ordered by profile name and null until the first refresh; it
     * is shared by every helper instance and is replaced as a whole rather than changed in place.
     */
    private static List<MobileDevicePrestage> prestages = null;
    /**
     * Holds the same prestage objects as prestages, keyed by ID; refresh and delete always assign
     * both caches together.
     */
    private static Map<Integer, MobileDevicePrestage> prestagesById = null;

    /**
     * Reads an object from the database whose primary key is equal to the
     * ID
     *
     * @param id
     * @return MobileDevicePrestage
     */
    @Override
    protected MobileDevicePrestage read(int id)
    {

        // Builds a prestage from its main row, then fills in device names, enrollment instance,
        // skip steps, location, purchasing and attachments from their own tables. Returns null
        // when no row has the ID or the main query throws; failures in the later lookups are only
        // logged and leave that part empty or at its default. Assigned devices are not loaded
        // here, unlike in refresh.
        MobileDevicePrestage prestage = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        // Read from the row so the instance can be looked up after the result set is closed; a
        // prestage saved without an instance holds -1 here, because update writes -1 in that case.
        int enrollmentInstanceID = -1;

        try {
            String STATEMENT_SELECT_BY_ID;

            STATEMENT_SELECT_BY_ID = "SELECT * FROM mobile_device_prestages"
                    + " WHERE mobile_device_prestage_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                prestage = new MobileDevicePrestage(rs);
                enrollmentInstanceID = rs.getInt("device_enrollment_program_instance_id");
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Stops before the child-table queries when no row matched or the select threw.
        if (prestage == null) {
            return prestage;
        }

        try {
            String SQL_STRING;

            // Names come back sorted by text, which is the same order in which
            // getNextMobileDeviceName hands them out.
            SQL_STRING = "SELECT * FROM mobile_device_prestage_device_names WHERE mobile_device_prestage_id = ? ORDER BY device_name";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                // Appends to the prestage's own list and includes names already handed out, since
                // the used column is not filtered on.
                prestage.getDeviceNames().add(rs.getString("device_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Error reading mobile_device_prestage_device_names", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        prestage.setDeviceEnrollmentProgramInstance(DeviceEnrollmentProgramInstanceHelper.getInstanceByID(enrollmentInstanceID));
        prestage.setSkipSetupItems(readSkipItemsForPrestage(prestage));
        prestage.setLocationInformation(readLocationInformation(prestage));
        prestage.setPurchasingInformation(readPurchasingInformation(prestage));

		// Attachments are resolved last, after the ID-based lookups above.
		setAttachments(prestage);

        return prestage;
    }

    /**
     * Collects the prestage's skip-step rows into a set; duplicate rows collapse into one entry.
     * On a query error it logs and returns whatever was gathered before the failure, which may be
     * empty. Used both for loading and by updateSkipSetupItemsForProfile to compare the stored
     * steps with the steps in memory.
     */
    private Set<SkipSetupItemEnum> readSkipItemsForPrestage(
            MobileDevicePrestage profile)
    {
        Set<SkipSetupItemEnum> results = new HashSet<>();

        String skipStepName = null;
        SkipSetupItemEnum skipStep = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID;

            STATEMENT_SELECT_BY_ID = "SELECT mobile_device_prestage_skip_step FROM"
                    + " mobile_device_prestage_skip_step_associations"
                    + " WHERE mobile_device_prestage_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                skipStepName = rs.getString("mobile_device_prestage_skip_step");
                // stepForValue turns the stored text into an enum value, and whatever it returns
                // is added as it is.
                skipStep = SkipSetupItemEnum.stepForValue(skipStepName);
                results.add(skipStep);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return results;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    /**
     * Joins the assignment table to the device table so that each assigned device comes back as a
     * full DeviceEnrollmentProgramDevice built from the joined row. refresh and
     * updateDevicesForProfile call it, and updateDevicesForProfile reduces the result to serial
     * numbers. An error returns the list gathered so far.
     */
    protected List<DeviceEnrollmentProgramDevice> readDevicesForPrestage(
            MobileDevicePrestage profile)
    {

        List<DeviceEnrollmentProgramDevice> results = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql
                = "SELECT * FROM device_enrollment_program_devices INNER JOIN "
                + "mobile_device_prestage_device_assignments ON "
                + "device_enrollment_program_devices.device_enrollment_program_device_id = "
                + "mobile_device_prestage_device_assignments.device_enrollment_program_device_id "
                + "WHERE mobile_device_prestage_id=?";

        try {

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, profile.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                DeviceEnrollmentProgramDevice device
                        = new DeviceEnrollmentProgramDevice(rs);
                results.add(device);
            }

        } catch (Exception t) {
            jamfLog.error("", t);
            return results;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;

    }

    /**
     * Returns the first purchasing_information row for the prestage, or an empty
     * PurchasingInformation when there is none or the query fails, so callers never receive null.
     */
    private PurchasingInformation readPurchasingInformation(
            MobileDevicePrestage prestage)
    {

        PurchasingInformation p = new PurchasingInformation();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String SQL_STRING;

            SQL_STRING = "SELECT * FROM purchasing_information WHERE mobile_device_prestage_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, prestage.getID());
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                p = new PurchasingInformation(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return p;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return p;

    }

    /**
     * Works in two steps: the highest location_id recorded for the prestage in location_history
     * picks the latest location, and then that locations row is loaded. Returns a new empty
     * LocationInformation when there is no history or a query fails.
     */
    private LocationInformation readLocationInformation(
            MobileDevicePrestage prestage)
    {

        LocationInformation li = new LocationInformation();

        PreparedStatement ps = null;
        ResultSet rs = null;

        // 0 stands for no history: MAX over zero rows gives SQL NULL, and getInt reads NULL as 0.
        int location_id = 0;

        try {

            String SQL_STRING;

            SQL_STRING
                    = "SELECT MAX(location_id)"
                    + " FROM location_history"
                    + " WHERE mobile_device_prestage_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, prestage.getID());
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                location_id = rs.getInt(1);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Skips the second query when no history row exists or the first query failed.
        if (location_id != 0) {
            try {

                String SQL_STRING;

                SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";

                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, location_id);
                rs = DataSource.executeQuery(ps);

                if (rs.next()) {
                    li = new LocationInformation(rs);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                return li;
            } finally {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return li;

    }

	/**
	 * Rebuilds the attachment list from the attachment-assignment records for this prestage's ID
	 * under object type code "312", resolving each assignment to its file through the helpers that
	 * SpringBridge provides. Clearing the list first stops repeated calls on the same object from
	 * adding duplicate entries.
	 */
	private void setAttachments(MobileDevicePrestage prestage)
	{
		prestage.clearAttachments();

		AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper()
				.lookupAttachmentAssignmentsByObjectIdAndObjectType(prestage.getID(), "312");

		for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
			FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper()
					.getFileAttachmentFromAssignment(attachmentAssignment);
			prestage.addAttachment(fileAttachment);
		}
	}

    /**
     * Writes the main row, then brings each child table in line with the object. Device names are
     * deleted and reinserted, skip steps are rewritten only when they changed, device assignments
     * are diffed by serial number, and purchasing and location are passed to their helpers. The
     * returned flag reflects only the main UPDATE; the later steps log their own errors and carry
     * on. The object must already have a database ID, which create supplies.
     */
    @Override
    protected boolean update(MobileDevicePrestage profile)
    {

        boolean output = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING;

            SQL_STRING = "UPDATE mobile_device_prestages SET profile_name=?, profile_uuid=?,"
                    + " url=?, allow_pairing=?, is_supervised=?, is_multi_user=?,"
                    + " maximum_shared_accounts=?, is_mandatory=?, is_mdm_removable=?,"
                    + " support_phone_number=?, org_magic=?, department=?,"
                    + " device_enrollment_program_instance_id=?,"
                    + " require_authentication = ?, "
                    + " authentication_prompt = ?, "
                    + " anchor_certs = ?, "
                    + " enrollment_site_id=?, "
                    + " keep_existing_site_membership=?, "
                    + " assign_names_using=?, "
                    + " assign_names_prefix=?, "
                    + " assign_names_suffix=?, "
                    + " manage_names=?, "
                    + " keep_existing_location_information=?, "
                    + " default_prestage=?"
                    + " WHERE mobile_device_prestage_id=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            // i counts placeholders in the same order as the SQL column list. A new column needs
            // its setter in the matching position, and the WHERE ID must stay last.
            int i = 1;
            ps.setString(i++, profile.getProfileName());

            // A null or blank UUID is stored as an empty string.
            ps.setString(i++, StringUtils.isNotBlank(profile.getProfileUUID()) ? profile.getProfileUUID() : "");

            ps.setString(i++, profile.getUrlForMDMServer());

            // Booleans are stored as 1 or 0 integers, the same encoding that isDirty checks with
            // dirty == 1.
            ps.setInt(i++, (profile.isAllowPairing() ? 1 : 0));
            ps.setInt(i++, (profile.isSupervised() ? 1 : 0));
            ps.setInt(i++, (profile.isMultiUser() ? 1 : 0));
            ps.setInt(i++, profile.getMaximumSharedAccounts());
            ps.setInt(i++, (profile.isMandatory() ? 1 : 0));
            ps.setInt(i++, (profile.isMdmRemovable() ? 1 : 0));
            ps.setString(i++, profile.getSupportPhoneNumber());
            ps.setString(i++, profile.getOrgMagic());
            ps.setString(i++, profile.getDepartment());
            // -1 marks a prestage with no enrollment instance; getDefaultPrestage(int) also treats
            // -1 as no instance.
            ps.setInt(i++, (profile.getDeviceEnrollmentProgramInstance() == null
							? -1 : profile.getDeviceEnrollmentProgramInstance().getID()));
            ps.setInt(i++, profile.isRequireAuthentication() ? 1 : 0);
            ps.setString(i++, profile.getAuthenticationPrompt());
            // Anchor certificates are stored as PEM-encoded bytes.
            ps.setBytes(i++, CertificateUtils.toPemEncodedCertificates(profile.getAnchorCertificates()));
            // A null enrollment site throws here; the catch turns that into a false result, and
            // the main row is not updated.
            ps.setInt(i++, profile.getEnrollmentSite().getID());
            ps.setInt(i++, profile.isKeepExistingSiteMembership() ? 1 : 0);

            ps.setString(i++, profile.getAssignNamesUsing());
            ps.setString(i++, profile.getDeviceNamePrefix());
            ps.setString(i++, profile.getDeviceNameSuffix());
            ps.setInt(i++, profile.isManageNames() ? 1 : 0);

            ps.setInt(i++, profile.isKeepExistingLocationInformation() ? 1 : 0);

			ps.setInt(i++, profile.isDefaultPrestage() ? 1 : 0);

            //where
            ps.setInt(i++, profile.getID());
            DataSource.execute(ps);

            output = true;
        } catch (Exception t) {
            jamfLog.error("Error updating Mobile Device Prestage", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        //Keep track of used device names so that the database can remain consistent.
        Set<String> usedDeviceNames = new HashSet<>();
        ResultSet rs = null;
        try {
            String SQL_STRING;

            // Names with used=1 are remembered before the table is wiped so that a name already
            // handed out keeps its used flag when it is reinserted. Example: the stored list A, B,
            // C has A used, and the new list is A, D; A comes back with used=1, D goes in with
            // used=0, and B and C disappear.
            SQL_STRING = "SELECT device_name FROM mobile_device_prestage_device_names WHERE mobile_device_prestage_id = ? AND used = 1 ORDER BY device_name";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, profile.getID());

            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                usedDeviceNames.add(rs.getString("device_name"));
            }
        } catch (Exception t) {
            jamfLog.error("Error reading mobile_device_prestage_device_names: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            String SQL_STRING;

            // Removes every name row for the prestage, used or not, before the current list is
            // reinserted.
            SQL_STRING = "DELETE FROM mobile_device_prestage_device_names WHERE mobile_device_prestage_id = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, profile.getID());

            DataSource.execute(ps);
        } catch (Exception t) {
            jamfLog.error("Error loading PreStage Assets: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
        //save the new ones - this table has a 'used' field to track whether a name has already been handed out.
        try {
            String SQL_STRING;

            SQL_STRING = "INSERT INTO mobile_device_prestage_device_names (mobile_device_prestage_id, device_name, used) "
                    + " VALUES(?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            // Each name in memory becomes one batched row; a used name that is no longer in the
            // list is not reinserted, so its used state is lost.
            for (String name : profile.getDeviceNames()) {
                ps.setInt(1, profile.getID());
                ps.setString(2, name);
                //Make sure that this field stays consistent.
                if (usedDeviceNames.contains(name)) {
                    ps.setInt(3, 1);
                } else {
                    ps.setInt(3, 0);
                }
                ps.addBatch();
            }

            DataSource.executeBatch(ps);
        } catch (Exception t) {
            jamfLog.error("Error inserting mobile_device_prestage_device_names: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        // The skip-step, device, purchasing and location writes run whatever the outcome of the
        // main UPDATE was.
        updateSkipSetupItemsForProfile(profile);

        updateDevicesForProfile(profile);

        PurchasingInformationHelper.enterPurchasingInformation(profile.getPurchasingInformation(), profile);

        LocationInformationHelper.enterLocation(profile.getLocationInformation(), profile);

        return output;
    }

    /**
     * Reduces the database assignments to serial numbers and compares them with the serials in
     * memory through Delta. It then inserts assignments only for added serials and deletes those
     * for removed ones. Example: database {S1, S2} and memory {S2, S3} give added {S3} and removed
     * {S1}, so the row for S2 is left alone.
     */
    private void updateDevicesForProfile(MobileDevicePrestage profile)
    {

        Collection<String> devicesInDatabase
                = CollectionUtils.getCollectionFromCollection(
                        readDevicesForPrestage(profile),
                        DeviceEnrollmentProgramDeviceHelper.serialNumberSelector);
        Collection<String> devicesInMemory = profile.getDevices();

        // Compare the serial numbers in the database with those in memory
        // to find the added and removed ones.
        Delta<String> deltaCalculator = new Delta<>(devicesInDatabase);
        deltaCalculator.replace(devicesInMemory);

        insertDeviceAssignmentRecords(profile, deltaCalculator.getAdded());
        deleteDeviceAssignmentRecords(profile, deltaCalculator.getRemoved());
    }

    /**
     * Blindly insert new records that assign a device to a prestage, looked up
     * by existing serial numbers.
     */
    private boolean insertDeviceAssignmentRecords(MobileDevicePrestage profile,
            Collection<String> deviceSerialNumbers)
    {

        // never return false if there's nothing to do
        if (deviceSerialNumbers.isEmpty()) {
            return true;
        }

        // Each serial is resolved to its device ID inside INSERT ... SELECT. A serial with no row
        // in device_enrollment_program_devices inserts nothing and raises no error, and a serial
        // that matches several rows inserts one assignment for each.
        boolean output = false;
        PreparedStatement ps = null;

        try {
            String SQL_STRING;

            SQL_STRING = "INSERT INTO mobile_device_prestage_device_assignments(mobile_device_prestage_id, device_enrollment_program_device_id)"
                    + " SELECT ?, device_enrollment_program_device_id"
                    + " FROM device_enrollment_program_devices WHERE serial_number=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            // One batched statement per record
            for (String serialNumber : deviceSerialNumbers) {

                ps.setInt(1, profile.getID());
                ps.setString(2, serialNumber);
                ps.addBatch();
            }
            // All rows go through one executeBatch call. A failure logs and returns false, and
            // updateDevicesForProfile ignores the result.
            DataSource.executeBatch(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
            output = false;
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;

    }

    /**
     * Delete device assignment records in the database for a list of removed
     * serial numbers.
     *
     */
    private void deleteDeviceAssignmentRecords(MobileDevicePrestage profile,
            Collection<String> serialNumbers)
    {

        if (serialNumbers.isEmpty()) {
            return;
        }

        // Serials are first mapped to device IDs through getDevicesBySerialNumber; only the
        // devices that lookup returns add an ID to the delete.
        Collection<DeviceEnrollmentProgramDevice> devices = DeviceEnrollmentProgramDeviceHelper.getDevicesBySerialNumber(serialNumbers).values();
        Collection<Integer> depDeviceIds
                = CollectionUtils.getCollectionFromCollection(devices,
                        DeviceEnrollmentProgramDeviceHelper.idSelector);

        // The prepare callback sets parameter 1 to the prestage ID for each statement that
        // batchExecute builds; the device IDs go where %batch% stands.
        String SQL_STRING
                = "DELETE FROM mobile_device_prestage_device_assignments WHERE"
                + " mobile_device_prestage_id = ?"
                + " AND device_enrollment_program_device_id IN %batch%";

        DataSource.batchExecute(SQL_STRING, depDeviceIds, new DataSource.BatchExecutor()
        {

            @Override
            public void prepare(PreparedStatement ps) throws SQLException
            {
                // profile comes from the enclosing method and is never reassigned, so the
                // anonymous class can use it.
                ps.setInt(1, profile.getID());
            }
        });
    }

    /**
     * Removes every assignment row for the prestage in a single statement; delete calls it after
     * the main row is gone. Logs and returns false if the statement throws.
     */
    private boolean deleteAllDeviceAssignmentRecordsForProfile(
            MobileDevicePrestage profile)
    {

        boolean output = false;
        PreparedStatement ps = null;
        try {
            String SQL_STRING;

            SQL_STRING = "DELETE FROM mobile_device_prestage_device_assignments WHERE mobile_device_prestage_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, profile.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;

    }

    /**
     * Clears all skip-step rows for the prestage; it is used both when rewriting changed skip
     * steps and when deleting the prestage.
     */
    private boolean deleteOldSkipItemsForProfile(MobileDevicePrestage profile)
    {

        boolean output = false;
        PreparedStatement ps = null;

        try {
            String SQL_STRING;

            SQL_STRING = "DELETE FROM mobile_device_prestage_skip_step_associations WHERE mobile_device_prestage_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setInt(1, profile.getID());
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;

    }

    /**
     * Rewrites skip steps only when the stored set differs from the object's set. Set.equals
     * ignores order, so an unchanged selection causes no writes. A read failure gives a partial or
     * empty set, which counts as a difference unless the object's set happens to match it.
     */
    private void updateSkipSetupItemsForProfile(MobileDevicePrestage profile)
    {

        Set<SkipSetupItemEnum> itemsInDatabase;
        itemsInDatabase = readSkipItemsForPrestage(profile);
        if (!itemsInDatabase.equals(profile.getSkipSetupItems())) {
            deleteOldSkipItemsForProfile(profile);
            createNewSkipItemsForProfile(profile);
        }

    }

    /**
     * Builds one multi-row INSERT in which the ID and each step's toDbString value are written
     * straight into the SQL text. Example: ID 7 with steps a and b gives VALUES (7, 'a'),(7, 'b').
     * An empty set returns true without touching the database.
     */
    private boolean createNewSkipItemsForProfile(MobileDevicePrestage profile)
    {

        boolean output = false;

        if (profile.getSkipSetupItems().size() < 1) {
            return true;
        }

        StringBuilder skipItemValueList = new StringBuilder();
        Iterator<SkipSetupItemEnum> iter = profile.getSkipSetupItems().iterator();
        SkipSetupItemEnum item;
        while (iter.hasNext()) {
            item = iter.next();
            skipItemValueList.append("(");
            skipItemValueList.append(profile.getID());
            skipItemValueList.append(", '");
            skipItemValueList.append(item.toDbString());
            skipItemValueList.append("')");
            // A comma goes only between tuples, so the list never ends with one.
            if (iter.hasNext()) {
                skipItemValueList.append(",");
            }
        }

        PreparedStatement ps = null;

        try {
            String SQL_STRING;

            SQL_STRING = "INSERT INTO mobile_device_prestage_skip_step_associations (mobile_device_prestage_id, mobile_device_prestage_skip_step) VALUES "
                    + skipItemValueList.toString();

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }

        return output;

    }

    /**
     * Deletes in a fixed order. First the prestage's devices are removed at the enrollment
     * service, and a failure there returns false before any database change. Then the main row is
     * deleted, and only if that succeeds are skip steps, device assignments, attachment links,
     * location and purchasing cleared, the caches pruned and enrollment associations dropped. The
     * results of those later steps do not change the return value.
     */
    @Override
    protected boolean delete(MobileDevicePrestage object)
    {
        boolean output = false;

        if (!disassociateDevicesFromProfile(object)) {
            return false;
        }

        PreparedStatement ps = null;
        try {
            String SQL_STRING;

            SQL_STRING = "DELETE FROM mobile_device_prestages WHERE mobile_device_prestage_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, object.getID());

            DataSource.execute(ps);
            output = true;
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeStatement(ps);
        }

        if (!output) {
            return output;
        }

        deleteOldSkipItemsForProfile(object);

        deleteAllDeviceAssignmentRecordsForProfile(object);

		FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
		for (FileAttachment attachment : object.getAttachments()) {
			fileAttachmentHelper.unassignAttachmentToObject(attachment, object);
		}

        LocationInformationHelper.clearLocation(object);

        PurchasingInformationHelper.clearPurchasingInformation(object);

        // The caches are replaced with copies that omit this prestage, if they have been loaded.
        synchronized (MobileDevicePrestageHelper.class) {
            // Pruning happens only when both caches are loaded. Copying instead of changing in
            // place means a caller still holding the earlier list from getPrestages does not see
            // it change. The list removal relies on MobileDevicePrestage.equals, while the map
            // removal uses the ID.
            if (prestages != null && prestagesById != null) {
                List<MobileDevicePrestage> remaining = new ArrayList<>(prestages);
                remaining.remove(object);
                Map<Integer, MobileDevicePrestage> remainingById = new HashMap<>(prestagesById);
                remainingById.remove(object.getID());
                prestages = remaining;
                prestagesById = remainingById;
            }
        }

        // Enrollment associations are dropped last, after the row and its child data are gone.
        EnrollmentAssociationHelper.disassociateEnrollmentObject(object);

        return output;
    }

    /**
     * Reloads every prestage from the database into new collections, then assigns both static
     * caches at the end. The main query runs first and records each prestage's instance ID; the
     * per-prestage child lookups run after that result set is closed. If the main query fails, the
     * caches become empty rather than null, so the getters will not reload on their own.
     */
    @Override
    public void refresh()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Maps prestage ID to enrollment instance ID, read while each row is current.
        HashMap<Integer, Integer> enrollmentInstances = new HashMap<>();
        List<MobileDevicePrestage> prestagesTmp = new ArrayList<>();
        Map<Integer, MobileDevicePrestage> prestagesByIdTmp = new HashMap<>();

        try {
            String STATEMENT_SELECT_ALL;

            STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_prestages ORDER BY profile_name";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);

            rs = DataSource.executeQuery(ps);

            // makes the assumption that instances are already present.
            while (rs.next()) {
                MobileDevicePrestage p = new MobileDevicePrestage(rs);
                enrollmentInstances.put(p.getID(),
                        rs.getInt("device_enrollment_program_instance_id"));
                prestagesTmp.add(p);
                prestagesByIdTmp.put(p.getID(), p);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        for (MobileDevicePrestage prestage : prestagesTmp) {
            // Unlike read, this loop also loads assigned devices, which getPrestageForDevice and
            // getPrestageForMobileDeviceShell search; refresh does not query the device names
            // table.
            prestage.setDeviceEnrollmentProgramInstance(DeviceEnrollmentProgramInstanceHelper.getInstanceByID(enrollmentInstances.get(prestage.getID())));
            prestage.setDevices(readDevicesForPrestage(prestage));
            prestage.setSkipSetupItems(readSkipItemsForPrestage(prestage));
            prestage.setLocationInformation(readLocationInformation(prestage));
            prestage.setPurchasingInformation(readPurchasingInformation(prestage));
			setAttachments(prestage);
        }

        // store the values for later.
        prestages = prestagesTmp;
        prestagesById = prestagesByIdTmp;

        // The parent refresh runs only after both caches hold the new data.
        super.refresh();

    }

    /**
     * Loads the cache on first use and returns the shared list itself, so callers must not change
     * it. Synchronized on the class, the same lock that delete takes while it replaces the caches.
     */
    public static synchronized List<MobileDevicePrestage> getPrestages()
    {
        if (prestages == null) {
            new MobileDevicePrestageHelper().refresh();
        }
        return prestages;
    }

    /**
     * Uses the same first-use load as getPrestages; returns null for an unknown ID.
     */
    public static synchronized MobileDevicePrestage getPrestageById(int id)
    {
        if (prestagesById == null) {
            new MobileDevicePrestageHelper().refresh();
        }
        return prestagesById.get(id);
    }

    /**
     * Returns the first prestage in profile-name order that reports the device as assigned, or
     * null. It reads the cache directly without loading it, so refresh or getPrestages must have
     * run first.
     */
    public static MobileDevicePrestage getPrestageForDevice(
            DeviceEnrollmentProgramDevice device)
    {
        for (MobileDevicePrestage prestage : prestages) {
            if (prestage.isDeviceAssigned(device)) {
                return prestage;
            }
        }
        return null;
    }

    /**
     * Does the same search by serial number string, with the same requirement that the cache is
     * already loaded.
     */
    public static MobileDevicePrestage getPrestageForMobileDeviceShell(
            String serialNumber)
    {

        for (MobileDevicePrestage prestage : prestages) {
            if (prestage.isDeviceAssigned(serialNumber)) {
                return prestage;
            }
        }
        return null;

    }

    /**
     * Sends one remove request for all the prestage's serials to the service for its enrollment
     * instance. On success, earlier remove-device notifications are cleared and the prestage is
     * marked clean. On a DeviceEnrollmentProgramException, a notification with the service URL,
     * message and response code is saved, the prestage is marked dirty and false is returned so
     * that delete stops. A prestage with no devices returns true without contacting the service.
     */
    private boolean disassociateDevicesFromProfile(MobileDevicePrestage object)
    {

        if (object.getDevices().isEmpty()) {
            return true;
        }

        // The array is sized from the same collection so that toArray fills it in place.
        String[] removedSerialNumberList
                = object.getDevices().toArray(
                        new String[object.getDevices().size()]);
        DeviceEnrollmentProgramConnection conn
                = new DeviceEnrollmentProgramConnection(object.getDeviceEnrollmentProgramInstance());

        RemoveProfileRequest request
                = new RemoveProfileRequest(removedSerialNumberList);

        try {
            conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_REMOVE_DEVICES,
                    object.getObjectID(), object.getID());
            markDirtyBit(object, false);
            return true;
        } catch (DeviceEnrollmentProgramException e) {
            jamfLog.error(e, e);
            UINotificationHelper.saveNotification(new UINotification(
                    UINotificationType.DEP_REMOVE_DEVICES,
                    "Unable to contact " + DeviceEnrollmentURLHelper.getBaseURL()
                    + " to remove a device from a PreStage enrollment (" + e.getExtendedMessage()
                    + " [" + e.getResponseCode() + "])"),
                    object.getObjectID(), object.getID());
            markDirtyBit(object, true);
            return false;
        }
    }

    /**
     * Defines the profile against the DEP. Then, if a response came back, it
     * takes the profile_uuid from it and saves the prestage.
     */
    public static void defineProfile(MobileDevicePrestage prestage,
            DeviceEnrollmentProgramConnection conn)
    {
        // A null connection is replaced with one built from the prestage's own instance, so
        // callers may pass an existing connection or none.
        if (conn == null) {
            conn = new DeviceEnrollmentProgramConnection(prestage.getDeviceEnrollmentProgramInstance());
        }
        DefineProfileRequest request = new DefineProfileRequest(prestage);
        DeviceEnrollmentProgramResponse response = null;
        try {
            // On success, define, assign and remove errors for this prestage are all cleared and
            // the dirty flag is reset.
            response = conn.sendRequest(request);
            UINotificationHelper.clearErrors(UINotificationType.DEP_DEFINE_PROFILE,
                    prestage.getObjectID(), prestage.getID());
            UINotificationHelper.clearErrors(UINotificationType.DEP_ASSIGN_DEVICES,
                    prestage.getObjectID(), prestage.getID());
            UINotificationHelper.clearErrors(UINotificationType.DEP_REMOVE_DEVICES,
                    prestage.getObjectID(), prestage.getID());
            markDirtyBit(prestage, false);
        } catch (DeviceEnrollmentProgramException e) {
            jamfLog.error(e, e);
            UINotificationHelper.saveNotification(new UINotification(
                    UINotificationType.DEP_DEFINE_PROFILE,
                    e.getExtendedMessage() + " (" + DeviceEnrollmentURLHelper.getBaseURL()
                    + " [" + e.getResponseCode() + "])"),
                    prestage.getObjectID(), prestage.getID());
            markDirtyBit(prestage, true);
        }
        // response stays null when the request throws, so the failure path skips the save. The
        // cast expects a define request to answer with a DefineProfileResponseBean.
        DefineProfileResponseBean profileResponse = (DefineProfileResponseBean) response;
        if (profileResponse != null) {
            prestage.setProfileUUID(profileResponse.getProfile_uuid());
            // save(null) stores the new UUID together with the rest of the prestage.
            prestage.save(null);
            jamfLog.debug("created profile for devices:\n" + profileResponse);
        }
    }

    /**
     * Returns the cached prestages whose enrollment instance equals the given object, loading the
     * cache if needed. The local list shadows the static cache field of the same name.
     */
    @Override
    public List<MobileDevicePrestage> getDependsOn(CRUDObject dependency)
    {
        List<MobileDevicePrestage> prestages = new LinkedList<>();
        for (MobileDevicePrestage prestage : MobileDevicePrestageHelper.getPrestages()) {
            if (dependency.equals(prestage.getDeviceEnrollmentProgramInstance())) {
                prestages.add(prestage);
            }
        }
        return prestages;
    }

    /**
     * Writes 1 or 0 to the dirty column at once and on its own, so the flag persists even when the
     * prestage is never saved. Errors are only logged.
     */
    public static void markDirtyBit(MobileDevicePrestage prestage, boolean dirty)
    {
        PreparedStatement ps = null;
        try {
            String query = "UPDATE mobile_device_prestages SET dirty = ? "
                    + "WHERE mobile_device_prestage_id = ?";
            ps = DataSource.prepareStatementForExecute(query);
            ps.setInt(1, dirty ? 1 : 0);
            ps.setInt(2, prestage.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Reads the flag from the database, not from memory; a missing row or a failed query reads as
     * clean.
     */
    public static boolean isDirty(MobileDevicePrestage prestage)
    {
        boolean output = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "SELECT dirty FROM mobile_device_prestages "
                    + "WHERE mobile_device_prestage_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(query);
            ps.setInt(1, prestage.getID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                //1 = true
                output = rs.getInt("dirty") == 1;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return output;
    }

    /**
     * Counts prestages per enrollment instance ID, using the column aliases cnt and metricType
     * that buildFrequencyDistributionList reads; prestages saved without an instance are grouped
     * under -1.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return buildFrequencyDistributionList(
                "SELECT COUNT(*) AS cnt,device_enrollment_program_instance_id AS metricType"
                + " FROM mobile_device_prestages GROUP BY device_enrollment_program_instance_id");
    }

    /**
     * Counts the assignment rows for the prestage in the database, whatever the in-memory device
     * list holds; returns 0 on error.
     */
    public static int getDeviceCount(MobileDevicePrestage mobileDevicePrestage)
    {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_BY_ID;

            STATEMENT_SELECT_BY_ID = "SELECT COUNT(device_enrollment_program_device_id)"
                    + " FROM mobile_device_prestage_device_assignments"
                    + " WHERE mobile_device_prestage_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, mobileDevicePrestage.getID());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                // The column label is the COUNT expression itself because the query gives no
                // alias; the single aggregate row means the loop runs once.
                count = rs.getInt("COUNT(device_enrollment_program_device_id)");
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return count;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return count;

    }

    /**
     * Chooses the name to give a device according to the prestage's naming mode: the next unused
     * list name, prefix plus serial or MAC address plus suffix, or otherwise the shell's existing
     * name. An empty or whitespace-only result makes the name user-managed. Otherwise the name is
     * admin-managed when the prestage manages names or the device's current name is already
     * admin-managed, and set-once in all other cases.
     */
    public static DeviceName getNextMobileDeviceName(MobileDevicePrestage mdp, MobileDeviceShell mds)
    {

        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection conn = null;
        DeviceName dn = new DeviceName();
        MobileDevice md = null;

        jamfLog.debug("Device before: " + mds);

        String name = "";
        //If set to list of names, scroll through the list one by one and hand each out.
        if ("List of Names".equals(mdp.getAssignNamesUsing())) {
			try {
				// The write lock on the names table covers the select and the mark together, so
				// two concurrent callers do not both read the same unused name.
				conn = DataSource.lockTable("mobile_device_prestage_device_names", DataSource.MySQLLockType.WRITE);
                jamfLog.debug("locked");
				// ORDER BY device_name LIMIT 1 hands out names in text order, one per call.
				// Example: with Dev2 and Dev10 both unused, Dev10 goes first because the
				// comparison is on characters, not numbers.
				String sqlString = "SELECT device_name FROM mobile_device_prestage_device_names "
						+ "WHERE mobile_device_prestage_id=? and used=0 ORDER BY device_name LIMIT 1";
				ps = conn.prepareStatement(sqlString);
				ps.setInt(1, mdp.getID());
                rs = ps.executeQuery();

				if (rs.next()) {
					name = rs.getString("device_name");
				}

                jamfLog.debug("name:" + name + ":");

				// Mark the name as used so that it won't be used next time.
				sqlString = "UPDATE mobile_device_prestage_device_names SET used=1 WHERE device_name=? AND mobile_device_prestage_id =?";
				// When no unused name was found, name is still the empty string set earlier, and
				// the naming type below becomes user-managed.
				ps = conn.prepareStatement(sqlString);
				ps.setString(1, name);
				ps.setInt(2, mdp.getID());
                ps.execute();

			} catch (Exception e) {
				jamfLog.error("Error retrieving next device name.", e);

			} finally {
				try {
					// Unlocking sits in finally so the table lock is released even when the select
					// or the update fails.
					DataSource.unlockTables(conn);
				} catch (Exception e) {
					jamfLog.error("Error unlocking mobile_device_prestage_device_names table.", e);
				}

				try {
					ps.close();
					rs.close();
				} catch (Exception e) {
					jamfLog.error("Error closing SQL connection.", e);
				}
			}

			//Here we use the serial number of the device.
		} else if ("Serial Numbers".equals(mdp.getAssignNamesUsing())) {
            // Example: prefix IT-, serial ABC123 and suffix -X give IT-ABC123-X; the MAC address
            // branch builds its name the same way.
            String o = mds.getSerialNumber();
            name = mdp.getDeviceNamePrefix() + o + mdp.getDeviceNameSuffix();

			//Here we use the MAC address of the device.
		} else if ("MAC Addresses".equals(mdp.getAssignNamesUsing())) {
            String o = mds.getMacAddress();
            name = mdp.getDeviceNamePrefix() + o + mdp.getDeviceNameSuffix();

		} else {
			// Any other mode, including a null one, keeps the shell's current name, because equals
			// on a literal returns false for null.
			name = mds.getName();
		}

        dn.setDeviceNameValue(name);

        // trim makes a name made only of spaces count as no name at all.
        if (name.trim().equals("")) {
            // No name to hand out, so the user names the device.
            dn.setDeviceNameType(DeviceNameType.UserManaged);
        } else {
            // inflate loads the full device so its current name type can be checked; this happens
            // only when there is a name to assign.
            md = mds.inflate();
            if (mdp.isManageNames() || DeviceNameType.AdminManaged == md.getDeviceName().getDeviceNameType()) {
                dn.setDeviceNameType(DeviceNameType.AdminManaged);
            } else {
                dn.setDeviceNameType(DeviceNameType.SetOnce);
            }
        }

        return dn;

    }

    /**
     * A null instance means there is no default; otherwise the lookup is delegated by ID.
     */
    public static MobileDevicePrestage getDefaultPrestage(DeviceEnrollmentProgramInstance instance)
    {
        if (instance == null) {
            return null;
        }
        return getDefaultPrestage(instance.getID());
    }

    /**
     * Queries the database rather than the cache and returns a prestage built from the row alone,
     * without any of the child lookups that read performs. The -1 that update stores for no
     * instance returns null at once. If several rows for the instance have the default flag set,
     * the first one the database returns wins.
     */
    public static MobileDevicePrestage getDefaultPrestage(int instanceId)
    {
        if (instanceId == -1) {
            return null;
        }
        MobileDevicePrestage result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM mobile_device_prestages WHERE "
                + "device_enrollment_program_instance_id=? AND default_prestage=?";
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, instanceId);
            ps.setInt(2, 1);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                result = new MobileDevicePrestage(rs);
            }
        } catch (Exception e) {
            jamfLog.error("", e);
            return result;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return result;
    }
    
    /**
     * Removes one device's assignment to one prestage by device ID. Errors are only logged, and
     * the in-memory device list is not touched.
     */
    protected void deleteDeviceAssignment(MobileDevicePrestage prestage,
            DeviceEnrollmentProgramDevice device){
        PreparedStatement ps = null;
        String sql = "DELETE FROM mobile_device_prestage_device_assignments"
                + " WHERE device_enrollment_program_device_id=? AND mobile_device_prestage_id=?";
        try{
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, device.getId());
            ps.setInt(2, prestage.getID());
            DataSource.execute(ps);
        }catch(Exception e){
            jamfLog.error(e, e);
        }finally{
            DataSource.closeStatement(ps);
        }
    }
    
    /**
     * Returns the anchor certificates of the first cached prestage, which under refresh's ordering
     * is the one with the first profile name, or an empty array when there are no prestages;
     * getPrestages loads the cache if needed.
     */
    public static String[] getAnchorCertificates(){
        String[] cert = new String[0];
        
        if(getPrestages().size() > 0){
            cert = getPrestages().get(0).getAnchorCertificateArray();
        }
        
        return cert;
    }
    
}
