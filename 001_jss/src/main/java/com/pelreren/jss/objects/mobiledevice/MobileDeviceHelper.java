package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.PasswordService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * This base class holds the storage logic shared by all mobile device kinds. Subtypes supply the
 * queries and the detail tables for their own kind.
 */
@DependsOn({
        AndroidHelper.class,
        MobileIOSDeviceHelper.class,
        AppleTVHelper.class
})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // One cache is shared by every helper subtype because the field is static. Updates and deletes
    // from iOS, Android and Apple TV helpers all reach the same ObjectManager.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());
    protected final Logger logger = Logger.getLogger(getClass());
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    protected MobileDeviceHelper(T object) {
        super(object);
    }

    public T inflate(MobileDeviceShell shell) {
        T device = createNewObject();

        // if shell provided is not a "shell" but an actual mobile device, then we can only inject the values which made it to the "shell" and do not need to go into the db.
        if (shell.getID() != -1 && !(shell instanceof MobileDevice)) {
            // A plain shell with a stored ID is first loaded in full from the database, so that
            // fields the shell does not carry keep their stored values. A real MobileDevice passed
            // as the shell, or an ID of -1, starts from a blank object instead. Either way, the
            // shell values below then overwrite the matching fields.
            device = (T) getMobileDeviceByID(shell.getID());
        }

        device.setApnToken(shell.getPushToken());
        device.setBluetoothMacAddress(shell.getBluetoothMacAddress());
        device.setDeviceCertificate(shell.getDeviceCertificate());
        // The ID is copied even after a database load, so a blank object built for an ID of -1
        // keeps -1.
        device.setID(shell.getID());
        device.setIpAddress(shell.getIpAddress());
        device.setLocationID(shell.getLocationID());
        device.setManaged(shell.isManaged());
        device.setSupervised(shell.isSupervised());
        device.setMdmAccessRights(shell.getMdmAccessRights());
        device.setModelIdentifier(shell.getModelIdentifier());
        device.setName(shell.getName());
        device.setPushMagic(shell.getPushMagic());
        device.setSerialNumber(shell.getSerialNumber());
        device.setUdid(shell.getUdid());
        device.setUserRemovedMDMProfile(shell.getUserRemovedMDMProfile());
        device.setWifiMacAddress(shell.getWifiMacAddress());
        device.setLocationInformation(shell.getLocationInformation());
        device.setSystemIntegrity(shell.getSystemIntegrity());

        return device;
    }

    public abstract T createNewObject();

    public abstract T createNewObject(ResultSet rs) throws SQLException;

    protected abstract boolean updateDeviceDetails(T obj);

    protected abstract boolean updateDevice(T obj, List<UpdateCriteria> updateCriteria);

    protected abstract boolean lookupDeviceDetails(T obj) throws SQLException;

    protected abstract boolean fillDeviceDetails(T obj, ResultSet rs) throws SQLException;

    protected abstract String getQuery();

    protected abstract String getBatchQuery();

    protected abstract String getManagedQuery();

    protected abstract PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint pushCapableEndpoint);

    protected ObjectManager<MobileDevice> getObjectManager() {
        return objectManager;
    }

    private static final DefaultMobileDeviceHelper defaultInstance = new DefaultMobileDeviceHelper();

    public static <T extends MobileDevice> MobileDeviceHelper<T> getDefaultInstance() {
        // The raw-type double cast lets the one default instance be returned for any T. The caller
        // is responsible for T matching what it stores.
        return (MobileDeviceHelper<T>) (MobileDeviceHelper) defaultInstance;
    }

    public static final <T extends MobileDevice, U extends MobileDeviceHelper<T>> MobileDeviceHelper<T> getInstance(Class<U> c) {
        return CRUDHelper.getCRUDHelper(c);
    }

    // The helper is chosen by the runtime type of the device. Anything that is not an iOS, Android
    // or Apple TV device falls back to the default helper.
    public static final <T extends MobileDevice> MobileDeviceHelper<T> getInstance(T t) {
        if (t instanceof MobileIOSDevice) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) MobileIOSDeviceHelper.getInstance();
        }
        if (t instanceof Android) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) AndroidHelper.getInstance();
        }
        if (t instanceof AppleTV) {
            return (MobileDeviceHelper<T>) (MobileDeviceHelper) AppleTVHelper.getInstance();
        }
        return MobileDeviceHelper.getDefaultInstance();
    }

    // Stays null until something assigns it.
    protected static Map<String, String> modelNamesByCode = null;

    @Override
    protected boolean create(T mobileDevice) {
        PreparedStatement ps = null;

        try {
            String STATEMENT_INSERT = "INSERT INTO mobile_devices (initial_entry_date_epoch) VALUES (?)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            // The first insert only creates the row and its auto ID, stamped with the current
            // epoch time. Every other column is filled by the full update further down.
            ps.setLong(1, DateUtils.now());
            mobileDevice.setID(DataSource.executeInsertAndReturnAutoID(ps));

            STATEMENT_INSERT = "INSERT INTO purchasing_information (mobile_device_id) VALUES (?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, mobileDevice.getID());

            DataSource.execute(ps);

            // Location must be entered once the ID exists, because it is tied to the device. Force
            // change is switched off afterwards so that a new device does not start with it on.
            LocationInformationHelper.enterLocation(mobileDevice.getLocationInformation(), mobileDevice);
            // set a brand new device's force change off
            mobileDevice.getLocationInformation().forceChangeOff();

            // add the extra stuff to the database.
            update(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error creating device", e);
            return true;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected T read(int id) {
        return getDevice(id);
    }

    @Override
    protected boolean update(T mobileDevice) {
        // A full update writes every criteria group.
        return update(mobileDevice, UpdateCriteria.values());
    }

    @Override
    protected boolean update(T mobileDevice, UpdateCriteria... updateCriteria) {
        // The varargs are copied into a List because the subtype hook takes a List.
        List<UpdateCriteria> criteria = new ArrayList<>();
        Collections.addAll(criteria, updateCriteria);

        PreparedStatement ps = null;
        boolean output = false;
        try {
            String SQL_STRING = "UPDATE mobile_devices SET udid=?, asset_tag=?, serial_number=?, configuration_profile_applied=?,"
                    + " wifi_mac_address=?, bluetooth_mac_address=?, is_managed=?, push_magic=?, apn_token=?,"
                    + " unlock_token=?, device_certificate=?, mdm_access_rights=?, display_name=?,"
                    + " completed_inventory_report_since_enrollment=?, use_cloud_distribution_point=?, default_distribution_server_id=?,"
                    + " user_removed_mdm_profile=?, is_supervised=?, is_personal=?, tv_password = ?, ble_capable = ?,"
                    + " location_services_enabled = ?, device_name_type=?, managed_device_name=?,"
                    + " is_device_multiuser=?, maximum_resident_users=?,"
                    + " lost_mode=?, lost_location_time=?, lost_location_latitude=?, lost_location_longitude= ?,"
                    + "  lost_message= ?, lost_phone = ?, lost_footnote = ?"
                    + " WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            // JDBC parameter indexes start at 1.
            int i = 1;

            ps.setString(i++, mobileDevice.getUdid());
            ps.setString(i++, mobileDevice.getAssetTag());
            ps.setString(i++, mobileDevice.getSerialNumber());
            ps.setInt(i++, mobileDevice.getConfigurationProfileId());
            ps.setString(i++, mobileDevice.getWifiMacAddress());
            ps.setString(i++, mobileDevice.getBluetoothMacAddress());
            ps.setInt(i++, mobileDevice.isManaged() ? 1 : 0);
            ps.setString(i++, mobileDevice.getPushMagic());
            ps.setString(i++, mobileDevice.getPushToken());
            ps.setString(i++, mobileDevice.getUnlockToken());

            // A device without a certificate stores a SQL NULL rather than an empty byte array.
            byte[] encodedCertificate = null;
            if (mobileDevice.getDeviceCertificate() != null) {
                encodedCertificate = mobileDevice.getDeviceCertificate().getEncoded();
            }
            ps.setBytes(i++, encodedCertificate);

            ps.setInt(i++, mobileDevice.getMdmAccessRights());
            ps.setString(i++, mobileDevice.getName());
            ps.setInt(i++, mobileDevice.isInventoryCompleteAfterLastEnroll() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isDefaultToCloudDistributionPoint() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getDefaultDistributionServerID());
            ps.setInt(i++, mobileDevice.getUserRemovedMDMProfile() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isSupervised() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPersonal() ? 1 : 0);
            // The TV password is stored in encrypted form, never as the plain value held on the
            // object.
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            ps.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, mobileDevice.getManagedName());
            ps.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getMaximumResidentUsers());
            ps.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            // The lost location time is stored as epoch milliseconds, so a Calendar at
            // 1970-01-01T00:00Z is written as 0.
            ps.setLong(i++, mobileDevice.getLostLocationTime().getTimeInMillis());
            ps.setDouble(i++, mobileDevice.getLostLocationLatitude());
            ps.setDouble(i++, mobileDevice.getLostLocationLongitude());
            ps.setString(i++, mobileDevice.getLostMessage());
            ps.setString(i++, mobileDevice.getLostPhone());
            ps.setString(i++, mobileDevice.getLostFootnote());
            // The WHERE parameter comes last. Every setter above must stay in the same order as
            // the columns in SQL_STRING, because the index is only counted, never tied to a column
            // name. Adding a column means adding a setter at the same position.
            ps.setInt(i, mobileDevice.getID());

            DataSource.execute(ps);

            output = true;

        } catch (Exception e) {
            jamfLog.error("Error updating", e);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // The subtype tables, the shared cache and the education monitor are touched only after
        // the base row was written. A failed base update leaves all three as they were and returns
        // false.
        if (output) {
            // The base mobile_devices row is written first. The subtype then writes its own
            // tables, limited to the requested criteria.
            updateDevice(mobileDevice, criteria);
            objectManager.updateItem(mobileDevice);
            educationProfileMonitor.updateDevice(mobileDevice.getID());
        }

        return output;
    }

    @Override
    protected boolean delete(T mobileDevice) {
        boolean output = false;
        List<Integer> reportIDs = new ArrayList<>();

        List<String> tablesWithMobileDeviceID = new ArrayList<>();
        List<String> tablesWithReportID = new ArrayList<>();

        // tables keyed by a "device_id" column
        List<String> tablesWithDeviceID = new ArrayList<>();

        tablesWithMobileDeviceID.add("purchasing_information");
        tablesWithMobileDeviceID.add("location_history");
        tablesWithMobileDeviceID.add("reports");
        tablesWithMobileDeviceID.add("mobile_devices_denormalized");
        // The order of this list is the order of the DELETEs, so the per-device child tables are
        // emptied in the order listed here.
        tablesWithMobileDeviceID.add("mobile_devices");
        tablesWithMobileDeviceID.add("mobile_device_activation_lock");
        tablesWithMobileDeviceID.add("os_updates_status");
        tablesWithMobileDeviceID.add("shared_device_users");

        tablesWithReportID.add("mobile_device_installed_profiles");
        tablesWithReportID.add("mobile_device_installed_applications");
        tablesWithReportID.add("mobile_device_installed_provisioning_profiles");
        tablesWithReportID.add("mobile_device_installed_certificates");
        tablesWithReportID.add("mobile_device_details");
        tablesWithReportID.add("mobile_device_extension_attribute_values");
        tablesWithReportID.add("android_device_details");
        tablesWithReportID.add("mobile_device_available_updates");

        tablesWithDeviceID.add("mobile_device_app_deployment_queue");
        tablesWithDeviceID.add("mobile_device_management_commands");

        PreparedStatement ps = null;

        try {
            // Report IDs are collected before anything is deleted. The "reports" rows themselves
            // are removed later in the mobile_device_id pass, and after that these IDs could no
            // longer be found.
            String SQL_STRING = "SELECT report_id FROM reports WHERE mobile_device_id=?";

            try {
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, mobileDevice.getID());

                ResultSet rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    reportIDs.add(rs.getInt(1));
                }

                // The result set is closed before ps is reassigned to the DELETE statements.
                DataSource.closeResultSet(ps, rs);

                // With no reports, the report-keyed tables are skipped. Otherwise each table gets
                // one batched DELETE with one entry per report ID: three reports against eight
                // tables means eight batches of three.
                if (!reportIDs.isEmpty()) {
                    for (String tableName : tablesWithReportID) {
                        SQL_STRING = "DELETE FROM " + tableName + " WHERE report_id=?";
                        ps = DataSource.prepareStatementForExecute(SQL_STRING);
                        for (Integer reportID : reportIDs) {
                            ps.setInt(1, reportID);
                            ps.addBatch();
                        }
                        DataSource.executeBatch(ps);
                    }
                }

                for (String tableName : tablesWithMobileDeviceID) {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE mobile_device_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, mobileDevice.getID());
                    DataSource.execute(ps);
                }

                for (String tableName : tablesWithDeviceID) {
                    SQL_STRING = "DELETE FROM " + tableName + " WHERE device_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, mobileDevice.getID());
                    DataSource.execute(ps);
                }

                output = true;
            } catch (Exception e) {
                jamfLog.error(e, e);
                output = false;
            }
        } finally {
            DataSource.closeStatement(ps);
        }

        // Attachments, group membership, scope and the shared cache are cleaned only when every
        // DELETE above succeeded. A failure leaves the device visible in memory.
        if (output) {
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            for (FileAttachment attachment : mobileDevice.getAttachments()) {
                fileAttachmentHelper.unassignAttachmentToObject(attachment, mobileDevice);
            }

            MobileDeviceGroup.deleteDeviceMembership(mobileDevice);
            DeployableObject.deleteObjectFromScope(mobileDevice);
            objectManager.deleteItem(mobileDevice);

            // The unenrolled event is raised only for managed devices, and only when some monitor
            // has registered for it, so no event object is built otherwise.
            if (mobileDevice.isManaged() && JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled)) {
                JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDeviceUnEnrolled(mobileDevice.getEventObject()));
            }

        }

        // Delete Applications Certificates
        ApplicationCertificateHelper.removeApplicationCert(mobileDevice, ManagementShell.CertificateType.IOS_SELF_SERVICE);

        //delete app pushTokens

        ApplicationPushTokenHelper.removeApplicationPushTokens(mobileDevice);

        // Delete Enrollment Associations
        EnrollmentAssociationHelper.deleteAssociation(mobileDevice);

        // Delete user associations
        UserHelper.updateUserForObject(mobileDevice, null);

        //Delete Jamf event log entries
        EventLogHelper.getInstance().markEventsForTargetToDeleted(mobileDevice);

        //Clean up education tracking for the device
        educationProfileMonitor.deleteDevice(mobileDevice.getID());
        // The cleanup from certificates through education hashes runs whether or not the database
        // delete succeeded, and does not change the returned result.
        EducationLookupServiceImpl.getInstance().deleteHashForDevice(mobileDevice.getID());

        return output;
    }

    public T getDevice(int id) {
        return lookupDevice(id);
    }

    public List<T> getDevices() {
        return lookupDevices();
    }

    public List<T> getDevices(Collection<Integer> deviceIDs) {
        // Looking up by ID list loads device details by default.
        return getDevices(deviceIDs, true);
    }

    public List<T> getDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return lookupDevices(deviceIDs, lookupDetails);
    }

    public List<T> getManagedDevices() {
        return lookupManagedDevices();
    }

    public List<T> getManagedDevices(List<Integer> deviceIds) {
        // The %batch% marker stands where the given ID list is placed by the lookup. Only managed
        // devices among those IDs are returned.
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIds);
    }

    public T getSimpleDevice(int id) {
        return lookupSimpleDevice(id);
    }

    public List<T> getSimpleDevices() {
        return lookupSimpleDevices();
    }

    public List<T> getManagedSimpleDevices() {
        return lookupManagedSimpleDevices();
    }

    public MobileDeviceShell getDeviceShell(int id) {
        return lookupDeviceShell(id);
    }

    public List<MobileDeviceShell> getDeviceShells(Collection<Integer> deviceIDs) {
        return lookupDeviceShells(deviceIDs);
    }

    public List<MobileDeviceShell> getManagedDeviceShells(Collection<Integer> deviceIDs) {
        return lookupManagedDeviceShells(deviceIDs);
    }

    // On any error the IDs gathered so far are returned, or an empty list if none were read. The
    // caller is never thrown an exception.
    public List<Integer> getAllManagedDeviceIds() {
        List<Integer> ids = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT mobile_device_id FROM mobile_devices WHERE is_managed=1";

        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                ids.add(rs.getInt("mobile_device_id"));
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return ids;
    }

    public List<MobileDeviceShell> getAllDeviceShells() {
        return lookupAllDeviceShells();
    }

    public List<MobileDeviceShell> getAllManagedDeviceShells() {
        return lookupAllManagedDeviceShells();
    }

    public List<MobileDevice> getAllDevices() {
        return lookupAllDevices();
    }

    public List<T> getAllManagedDevices() {
        return lookupAllManagedDevices();
    }

    public List<MobileDevice> getAllSimpleDevices() {
        return lookupAllSimpleDevices();
    }

    public List<MobileDevice> getAllManagedSimpleDevices() {
        return lookupAllManagedSimpleDevices();
    }

    private T lookupDevice(int id) {
        // The numeric ID is concatenated into the query text. An ID that matches no row yields
        // null.
        List<MobileDevice> devices = performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id=" + id);

        // Null is returned when no device has this ID.
        T device = devices.size() > 0 ? (T) devices.get(0) : null;

        return device;
    }

    private List<T> lookupDevices() {
        return (List<T>) (List) performDeviceLookup(getQuery());
    }

    private List<T> lookupDevices(Collection<Integer> deviceIDs) {
        return performDeviceLookup(getBatchQuery(), deviceIDs, true);
    }

    private List<T> lookupDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return performDeviceLookup(getBatchQuery(), deviceIDs, lookupDetails);
    }

    private List<T> lookupManagedDevices() {
        return (List<T>) (List) performDeviceLookup(getManagedQuery());
    }

    public List<T> lookupManagedDevices(List<Integer> mobileDeviceIds) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", mobileDeviceIds);
    }

    private T lookupSimpleDevice(int id) {
        // Simple lookups read only the denormalized table, with no joins.
        List<T> devices = performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=" + id);
        // Null is returned when the denormalized table has no row for this ID.
        return (devices.size() == 0) ? null : devices.get(0);
    }

    private List<T> lookupSimpleDevices() {
        return performSimpleDeviceLookup(getQuery());
    }

    private List<T> lookupManagedSimpleDevices() {
        return performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized WHERE is_managed=1");
    }

    private MobileDeviceShell lookupDeviceShell(int id) {
        List<MobileDeviceShell> shells = performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id=" + id);
        // Null is returned when no device has this ID.
        return shells.size() == 0 ? null : shells.get(0);
    }

    public List<MobileDeviceShell> lookupDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

}
