/*
 * Loads, caches, writes and deletes mobile device records for the iOS, Android and Apple TV helper
 * subclasses, which supply type-specific queries and object construction through the abstract
 * hooks. Each device has a row in mobile_devices and a mirror row in mobile_devices_denormalized.
 * The update methods write those rows, and getMobileDeviceJoinedQuery reads both back in one LEFT
 * JOIN. One static ObjectManager cache, shared by every helper instance, is probed first by the
 * lookups by id, name, serial number, MAC address, UDID and push token, and the update methods
 * refresh it after writing. Work on a given device is routed through getInstance(device), which
 * picks the helper for the device's runtime type, so type-specific steps run even when the call is
 * made on the default helper. Rows in the reports table track inventory submissions: createReport
 * opens one, closeReport sets its duration, and the current report id keys installed profiles,
 * apps and extension attribute values.
 */
package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationLookupServiceImpl;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.CRUDObjectsRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectsSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.Android;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfile;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserTokenRepoImpl;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.BYOProfileSubcommandCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.SharedDeviceUserListHelperImpl;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.naming.NamingException;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Names the Android, iOS and Apple TV helpers, the same three helper types that getInstance(T)
 * dispatches to by instanceof.
 */
@DependsOn({
        AndroidHelper.class,
        MobileIOSDeviceHelper.class,
        AppleTVHelper.class
})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {
    // Static logger for the static helpers and most error paths; the lookup callbacks use the
    // per-instance logger below.
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // Static, so one cache is shared by every subclass helper and the default instance. It is
    // built with the seven hash criteria from getHashMaps, so a selector can be found by id, name,
    // UDID, APNs token, Wi-Fi MAC, Bluetooth MAC or serial number. getHashMaps runs during class
    // initialisation, before any helper is constructed.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());
    // Built from getClass(), so messages are logged under the concrete subclass name rather than
    // this abstract class.
    protected final Logger logger = Logger.getLogger(getClass());
    // Told about a device's id after each successful update and on every delete, so education
    // tracking follows the stored device. It is protected and non-final, so a subclass can replace
    // it.
    protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

    // The object passed up becomes the CRUDHelper parent object, which
    // getFrequencyDistributionMetric inspects to decide whether metrics are produced.
    protected MobileDeviceHelper(T object) {
        super(object);
    }

    // Builds a device of this helper's type from a shell. When the shell carries a real id (not
    // -1) and is a bare shell rather than a full MobileDevice, the stored device is loaded first
    // through the cache, so fields the shell lacks keep their stored values. Every field the shell
    // does carry then overwrites the device. Example: a shell with id 42 yields device 42 from the
    // cache or database with the shell's name, tokens and addresses applied. A shell with id -1
    // yields a blank device with only the shell's fields.
    public T inflate(MobileDeviceShell shell) {
        T device = createNewObject();

        // if shell provided is not a "shell" but an actual mobile device, then we can only inject the values which made it to the "shell" and do not need to go into the db.
        if (shell.getID() != -1 && !(shell instanceof MobileDevice)) {
            // The cast is unchecked; the loaded device's type comes from its model identifier, not
            // from this helper.
            device = (T) getMobileDeviceByID(shell.getID());
        }

        device.setApnToken(shell.getPushToken());
        device.setBluetoothMacAddress(shell.getBluetoothMacAddress());
        device.setDeviceCertificate(shell.getDeviceCertificate());
        // The id is copied even for -1, so a blank device built from a new shell keeps -1 until
        // create assigns a database id.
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

    // Blank device of the concrete type. createDevice(type), inflate and the simple lookups use
    // it.
    public abstract T createNewObject();

    // Builds a device of the concrete type from one row of the joined query. createDevice(rs) and
    // lookupAllManagedDevices call it.
    public abstract T createNewObject(ResultSet rs) throws SQLException;

    protected abstract boolean updateDeviceDetails(T obj);

    // Called by update after the mobile_devices row is written, on the helper chosen for the
    // device's runtime type, with the criteria the caller passed.
    protected abstract boolean updateDevice(T obj, List<UpdateCriteria> updateCriteria);

    // Called by fillMobileDeviceDetails only when the device has a positive report id, to load
    // type-specific report details.
    protected abstract boolean lookupDeviceDetails(T obj) throws SQLException;

    protected abstract boolean fillDeviceDetails(T obj, ResultSet rs) throws SQLException;

    // getDevices() and getSimpleDevices() both run this query, so its rows must carry the
    // denormalized columns that fillMobileDeviceFromDenormalizedRecord reads.
    protected abstract String getQuery();

    // Passed to DataSource.batchSelect together with a collection of ids, so the query needs the
    // %batch% placeholder that batchSelect fills with those ids.
    protected abstract String getBatchQuery();

    // getManagedDevices() runs this through performDeviceLookup, which fills denormalized columns
    // and then per-device details.
    protected abstract String getManagedQuery();

    protected abstract PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint pushCapableEndpoint);

    // Returns the same static cache as the field, so subclasses that use this accessor and code
    // that reads the field see the same entries.
    protected ObjectManager<MobileDevice> getObjectManager() {
        return objectManager;
    }

    // Created during class initialisation and returned by getInstance(T) for any device that is
    // not iOS, Android or Apple TV.
    private static final DefaultMobileDeviceHelper defaultInstance = new DefaultMobileDeviceHelper();

    // The double cast through the raw type lets the single default instance be returned as a
    // helper for any T.
    public static <T extends MobileDevice> MobileDeviceHelper<T> getDefaultInstance() {
        return (MobileDeviceHelper<T>) (MobileDeviceHelper) defaultInstance;
    }

    // Delegates to the CRUDHelper registry, which hands back the helper instance registered for
    // the given class.
    public static final <T extends MobileDevice, U extends MobileDeviceHelper<T>> MobileDeviceHelper<T> getInstance(Class<U> c) {
        return CRUDHelper.getCRUDHelper(c);
    }

    // Checks iOS, then Android, then Apple TV. Anything else, including a null argument
    // (instanceof is false for null), gets the default helper.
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

    // Filled on the first call to getModelNamesByCode().
    protected static Map<String, String> modelNamesByCode = null;

    @Override
    protected boolean create(T mobileDevice) {
        PreparedStatement ps = null;

        try {
            // Only the entry time is inserted; every other mobile_devices column is written by the
            // update call at the end.
            String STATEMENT_INSERT = "INSERT INTO mobile_devices (initial_entry_date_epoch) VALUES (?)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            ps.setLong(1, DateUtils.now());
            // The new id must be on the device before the purchasing_information insert and the
            // location entry, both of which key on it.
            mobileDevice.setID(DataSource.executeInsertAndReturnAutoID(ps));

            STATEMENT_INSERT = "INSERT INTO purchasing_information (mobile_device_id) VALUES (?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, mobileDevice.getID());

            DataSource.execute(ps);

            // Records the device's current location information against the device's new id.
            LocationInformationHelper.enterLocation(mobileDevice.getLocationInformation(), mobileDevice);
            // set a brand new device's force change off
            mobileDevice.getLocationInformation().forceChangeOff();

            // add the extra stuff to the database.
            update(mobileDevice);
        } catch (Exception e) {
            jamfLog.error("Error creating device", e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    // Full read: joined row, denormalized fields and the per-device detail queries; null when no
    // row has this id.
    @Override
    protected T read(int id) {
        return getDevice(id);
    }

    // Passes every UpdateCriteria value, so the subclass updateDevice hook is asked to write all
    // of its sections.
    @Override
    protected boolean update(T mobileDevice) {
        return update(mobileDevice, UpdateCriteria.values());
    }

    // Writes the mobile_devices row and, only if that succeeds, runs the type-specific update,
    // refreshes the cache and notifies the education monitor. Returns false without the follow-up
    // steps when the statement throws.
    @Override
    protected boolean update(T mobileDevice, UpdateCriteria... updateCriteria) {
        // The varargs are copied into a list because the subclass hook takes a List.
        List<UpdateCriteria> criteria = new ArrayList<>();
        Collections.addAll(criteria, updateCriteria);

        PreparedStatement ps = null;
        boolean output = false;
        try {
            // 33 SET placeholders followed by the WHERE id. The index i runs from 1 to 34, so each
            // setter below must stay in the same order as the columns here.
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

            // A device without a certificate stores SQL NULL;
            // fillMobileDeviceFromMobileDeviceRecord turns the bytes back into a certificate on
            // read.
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
            // Stored encrypted; the read path passes it through decryptIfPossible, which falls
            // back to the raw value when decryption fails.
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            ps.setInt(i++, mobileDevice.isBleCapable() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
            // The device name and its type must be non-null here, or the exception aborts the
            // whole row write.
            ps.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, mobileDevice.getManagedName());
            ps.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getMaximumResidentUsers());
            ps.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            // Stored as epoch milliseconds taken from the calendar value, matching getGCFromEpoch
            // on the read side.
            ps.setLong(i++, mobileDevice.getLostLocationTime().getTimeInMillis());
            ps.setDouble(i++, mobileDevice.getLostLocationLatitude());
            ps.setDouble(i++, mobileDevice.getLostLocationLongitude());
            ps.setString(i++, mobileDevice.getLostMessage());
            ps.setString(i++, mobileDevice.getLostPhone());
            ps.setString(i++, mobileDevice.getLostFootnote());
            // The last placeholder is the WHERE id, so i is not incremented after it.
            ps.setInt(i, mobileDevice.getID());

            DataSource.execute(ps);

            output = true;

        } catch (Exception e) {
            jamfLog.error("Error updating", e);
            output = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // The follow-up steps run only after the base row was written.
        if (output) {
            // Routed through getInstance so the runtime type's helper writes its own tables, even
            // when this method runs on the default helper.
            getInstance(mobileDevice).updateDevice(mobileDevice, criteria);
            objectManager.updateItem(mobileDevice);
            educationProfileMonitor.updateDevice(mobileDevice.getID());
        }

        return output;
    }

    // Removes every row tied to the device. It first collects the device's report ids, then
    // deletes report-keyed rows, then device-keyed rows in three table groups. If those deletes
    // succeed it also clears attachments, group membership, scope and the cache, and may raise an
    // unenrolment event. The clean-ups after that block run regardless. Returns whether the table
    // deletes completed.
    @Override
    protected boolean delete(T mobileDevice) {
        boolean output = false;
        List<Integer> reportIDs = new ArrayList<>();

        List<String> tablesWithMobileDeviceID = new ArrayList<>();
        List<String> tablesWithReportID = new ArrayList<>();

        // tables keyed by a "device_id" column
        List<String> tablesWithDeviceID = new ArrayList<>();

        // reports is deleted by mobile_device_id here, after its report ids have already been read
        // and used for the report-keyed tables.
        tablesWithMobileDeviceID.add("purchasing_information");
        tablesWithMobileDeviceID.add("location_history");
        tablesWithMobileDeviceID.add("reports");
        tablesWithMobileDeviceID.add("mobile_devices_denormalized");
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

        // These two tables name the device column device_id rather than mobile_device_id.
        tablesWithDeviceID.add("mobile_device_app_deployment_queue");
        tablesWithDeviceID.add("mobile_device_management_commands");

        PreparedStatement ps = null;

        try {
            // Report ids are read before any delete, because the reports rows that hold them are
            // removed in the mobile_device_id pass.
            String SQL_STRING = "SELECT report_id FROM reports WHERE mobile_device_id=?";

            try {
                ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                ps.setInt(1, mobileDevice.getID());

                ResultSet rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    reportIDs.add(rs.getInt(1));
                }

                DataSource.closeResultSet(ps, rs);

                // Each report-keyed table gets one batch with one delete per report id. Example: 3
                // reports give 8 batches of 3 deletes each, one batch per table in the list.
                if (!reportIDs.isEmpty()) {
                    for (String tableName : tablesWithReportID) {
                        // Table names come only from the fixed lists above; only the id is bound
                        // as a parameter.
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

        // Object-level clean-up and cache removal run only when every table delete completed.
        if (output) {
            FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
            for (FileAttachment attachment : mobileDevice.getAttachments()) {
                fileAttachmentHelper.unassignAttachmentToObject(attachment, mobileDevice);
            }

            MobileDeviceGroup.deleteDeviceMembership(mobileDevice);
            DeployableObject.deleteObjectFromScope(mobileDevice);
            objectManager.deleteItem(mobileDevice);

            // The unenrolment event is raised only for a device that was managed and only when a
            // monitor is registered for that event type.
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
        // Like the calls just above it, this runs whether or not the table deletes succeeded, so
        // the returned flag reflects only the database deletes.
        EducationLookupServiceImpl.getInstance().deleteHashForDevice(mobileDevice.getID());

        return output;
    }

    // Full lookup through the joined query with per-device details; null when no row matches.
    public T getDevice(int id) {
        return lookupDevice(id);
    }

    public List<T> getDevices() {
        return lookupDevices();
    }

    // Defaults to loading per-device details for each device.
    public List<T> getDevices(Collection<Integer> deviceIDs) {
        return getDevices(deviceIDs, true);
    }

    // With lookupDetails false, devices carry only what the subclass createNewObject(rs) reads
    // from the batch query row.
    public List<T> getDevices(Collection<Integer> deviceIDs, boolean lookupDetails) {
        return lookupDevices(deviceIDs, lookupDetails);
    }

    public List<T> getManagedDevices() {
        return lookupManagedDevices();
    }

    // The %batch% placeholder is filled with the given ids by batchSelect; devices that are
    // unmanaged are dropped by the is_managed filter.
    public List<T> getManagedDevices(List<Integer> deviceIds) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIds);
    }

    // Reads only the denormalized row, without the detail queries, so reports, purchasing,
    // attachments and the user link are not loaded.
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

    // Returns the ids read so far if a database error occurs part-way, and an empty list if it
    // fails at once.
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

    // Built from the joined query with this helper's createNewObject(rs) and denormalized fields,
    // without the per-device detail queries.
    public List<T> getAllManagedDevices() {
        return lookupAllManagedDevices();
    }

    public List<MobileDevice> getAllSimpleDevices() {
        return lookupAllSimpleDevices();
    }

    public List<MobileDevice> getAllManagedSimpleDevices() {
        return lookupAllManagedSimpleDevices();
    }

    // The int id is appended directly into the SQL. The first row is returned, or null when none
    // matches, after performDeviceLookup has run the details for it.
    private T lookupDevice(int id) {
        List<MobileDevice> devices = performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id=" + id);

        T device = devices.size() > 0 ? (T) devices.get(0) : null;

        return device;
    }

    // The raw cast lets the List<MobileDevice> from performDeviceLookup be returned as List<T>.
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

    // Public counterpart of getManagedDevices(List); both run the same query and fill details.
    public List<T> lookupManagedDevices(List<Integer> mobileDeviceIds) {
        return performDeviceLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", mobileDeviceIds);
    }

    // Returns null when the denormalized table has no row for the id.
    private T lookupSimpleDevice(int id) {
        List<T> devices = performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=" + id);
        return (devices.size() == 0) ? null : devices.get(0);
    }

    private List<T> lookupSimpleDevices() {
        return performSimpleDeviceLookup(getQuery());
    }

    // Uses this helper's createNewObject for every row, whatever model each row holds.
    private List<T> lookupManagedSimpleDevices() {
        return performSimpleDeviceLookup("SELECT * FROM mobile_devices_denormalized WHERE is_managed=1");
    }

    // Returns the first matching shell or null; shells carry the joined row plus addDetails from
    // the same row.
    private MobileDeviceShell lookupDeviceShell(int id) {
        List<MobileDeviceShell> shells = performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id=" + id);
        return shells.size() == 0 ? null : shells.get(0);
    }

    public List<MobileDeviceShell> lookupDeviceShells(Collection<Integer> deviceIDs) {
        return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id IN %batch%", deviceIDs);
    }

	// ------- DO NOT move or copy to sub classes --------
	public List<MobileDeviceShell> lookupManagedDeviceShells(Collection<Integer> deviceIDs)
	{
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1 AND mobile_devices.mobile_device_id IN %batch%", deviceIDs);
	}

	// The conditions use denormalized columns, so devices whose LEFT JOIN found no denormalized
	// row, or that are personal, unmanaged or have no report (last_report_id not above 0), are
	// left out.
	public List<MobileDeviceShell> getManagedMobileDevicesForScope(Collection<Integer> ids)
	{
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.is_managed=1 AND mobile_devices_denormalized.is_personal=0 AND mobile_devices_denormalized.last_report_id > 0 AND mobile_devices_denormalized.mobile_device_id IN %batch%", ids);
	}

	private List<MobileDeviceShell> lookupAllDeviceShells()
	{
		return performDeviceShellLookup(getMobileDeviceJoinedQuery());
	}

	private List<MobileDeviceShell> lookupAllManagedDeviceShells()
	{
		// Filters on mobile_devices.is_managed, so managed devices without a denormalized row are
		// still returned.
		return performDeviceShellLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
	}

	private List<MobileDevice> lookupAllDevices()
	{
		throw new NotImplementedException();
	}

	// Every row becomes this helper's type through createNewObject(rs), and no per-device detail
	// queries run.
	private List<T> lookupAllManagedDevices()
	{
		return performSimpleDeviceJoinedLookup(getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1");
	}

	private List<MobileDevice> lookupAllSimpleDevices()
	{
		throw new NotImplementedException();
	}

	private List<MobileDevice> lookupAllManagedSimpleDevices()
	{
		throw new NotImplementedException();
	}

	// Each row becomes a shell filled from that same row. If construction throws, the error is
	// logged and the row yields null instead of a shell.
	private List<MobileDeviceShell> performDeviceShellLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDeviceShell>()
		{
			@Override
			public MobileDeviceShell process(ResultSet rs) throws SQLException
			{
				MobileDeviceShell device = null;
				try
				{
					device = new MobileDeviceShell(rs);
					device.addDetails(rs);

					return device;
				}
				catch (Exception t)
				{
					logger.error("Error looking up device shell: " + device, new Throwable());
				}

				return null;
			}
		});
	}

	// Same row handling as the single-query variant; batchSelect runs the SQL with the id
	// collection substituted for %batch%.
	private List<MobileDeviceShell> performDeviceShellLookup(String sql, Collection<Integer> deviceIDs)
	{
		return DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<MobileDeviceShell>()
		{
			@Override
			public MobileDeviceShell process(ResultSet rs) throws SQLException
			{
				MobileDeviceShell device = null;
				try
				{
					device = new MobileDeviceShell(rs);
					device.addDetails(rs);

					return device;
				}
				catch (Exception t)
				{
					logger.error("Error looking up device shell: " + device, new Throwable());
				}

				return null;
			}
		});
	}

	// Builds this helper's type for every row and fills only denormalized columns.
	private List<T> performSimpleDeviceLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject();

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	// Differs from the simple lookup only in creating each device from the row through
	// createNewObject(rs) before the denormalized fill.
	private List<T> performSimpleDeviceJoinedLookup(String sql)
	{
		return DataSource.batchSelect(sql, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject(rs);

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	// Same per-row handling as performSimpleDeviceLookup(sql), with the SQL run over the given ids
	// in batches.
	private List<T> performSimpleDeviceLookup(String sql, Collection<Integer> deviceIDs)
	{
		return DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createNewObject();

				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});
	}

	// Two passes. First each row becomes a device whose type comes from its model_identifier,
	// filled from denormalized columns. Then each device's own helper runs
	// fillMobileDeviceDetails. A failed detail fill is logged, but the device stays in the
	// returned list.
	private List<MobileDevice> performDeviceLookup(String sql)
	{
		List<MobileDevice> devices = DataSource.batchSelect(sql, new DataSource.BatchSelector<MobileDevice>()
		{
			@Override
			public MobileDevice process(ResultSet rs) throws SQLException
			{
				MobileDevice device = createDevice(rs);
				fillMobileDeviceFromDenormalizedRecord(rs, device);

				return device;
			}
		});

		for (MobileDevice device : devices)
		{
			if (!getInstance(device).fillMobileDeviceDetails(device))
			{
				logger.error("Error looking up details for device: " + device, new Exception());
			}
		}

		return devices;
	}

	// Defaults to filling details for each device.
	private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs)
	{
		return performDeviceLookup(sql, deviceIDs, true);
	}

	// Rows are turned into devices only through the type's createNewObject(rs); no denormalized
	// fill runs here, so that hook must read whatever columns it needs from the row.
	private List<T> performDeviceLookup(String sql, Collection<Integer> deviceIDs, boolean fillMobileDeviceDetails)
	{
		List<T> devices = DataSource.batchSelect(sql, deviceIDs, new DataSource.BatchSelector<T>()
		{
			@Override
			public T process(ResultSet rs) throws SQLException
			{
				T device = createDevice(rs);
				return device;
			}
		});

		if (fillMobileDeviceDetails)
		{
			// the helper of the first device is used for the whole list
			MobileDeviceHelper<T> helper = null;

			for (T device : devices)
			{
				if (helper == null)
				{
					helper = getInstance(device);
				}

				helper.fillMobileDeviceDetails(device);
			}
		}

		return devices;
	}

	// Loads the parts of a device that are not in its main row, in a fixed order. The order
	// matters because the report id and location id resolved early decide which report and
	// location rows are read later. Any exception skips the remaining queries and yields false.
	// The enrollment object and user after the try are still set in every case.
	public boolean fillMobileDeviceDetails(MobileDevice device)
	{
		boolean success = true;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Report id, enrolment date and location id come from the denormalized row; when no
			// such row exists, the device keeps whatever values it already had.
			String SQL_STRING = "SELECT " +
					"last_report_id, " +
					"last_enrolled_date_epoch, " +
					"last_location_id " +
					"FROM mobile_devices_denormalized WHERE mobile_device_id = ?";

			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				device.setReportID(rs.getInt("last_report_id"));
				device.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));
				device.setLocationID(rs.getInt("last_location_id"));
			}

			// Closed before ps and rs are reassigned, because the finally block closes only the
			// last pair.
			DataSource.closeResultSet(ps, rs);

			// Falls back to the newest report with a positive total_seconds. Example: with reports
			// 17 and 20 both having total_seconds above 0 and a stored id of 0, the device gets
			// 20.
			if (device.getReportID() <= 0)
			{
				SQL_STRING = "SELECT MAX(report_id) FROM reports WHERE mobile_device_id = ? AND total_seconds > 0";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());

				rs = DataSource.executeQuery(ps);
				if (rs.next())
				{
					device.setReportID(rs.getInt(1));

					// MAX over no rows returns one row holding NULL; getInt gives 0 for it, so
					// wasNull is what turns that case into -1.
					if (rs.wasNull())
					{
						device.setReportID(-1);
					}
				}

				DataSource.closeResultSet(ps, rs);
			}

			// Report date and type-specific details are loaded only when a usable report exists;
			// lookupDeviceDetails runs on the helper for the device's runtime type.
			if (device.getReportID() > 0)
			{
				SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getReportID());

				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					device.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch")));
				}

				DataSource.closeResultSet(ps, rs);

				getInstance(device).lookupDeviceDetails(device);
			}

			SQL_STRING = "SELECT * FROM purchasing_information WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				device.setPurchasingInformation(new PurchasingInformation(rs));
			}

			DataSource.closeResultSet(ps, rs);

			// Falls back to the highest location id in the device's history. With no history MAX
			// returns NULL, read as 0, and the locations query below runs for id 0.
			if (device.getLocationID() <= 0)
			{
				SQL_STRING = "SELECT MAX(location_id) FROM location_history WHERE mobile_device_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				ps.setInt(1, device.getID());

				rs = DataSource.executeQuery(ps);

				if (rs.next())
				{
					device.setLocationID(rs.getInt(1));
				}

				DataSource.closeResultSet(ps, rs);
			}

			SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getLocationID());

			rs = DataSource.executeQuery(ps);

			// When no locations row matches, the device keeps its existing location information
			// object.
			if (rs.next())
			{
				device.setLocationInformation(new LocationInformation(rs));
			}

			DataSource.closeResultSet(ps, rs);

			//END PurchasingInformation / locationInfo

			AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper().lookupAttachmentAssignmentsByObjectIdAndObjectType(device.getID(), "21");

			// Each assignment is resolved to its file attachment and appended to the device's
			// existing attachment list.
			for (AttachmentAssignment attachmentAssignment : attachmentAssignments)
			{
				FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
				device.getAttachments().add(fileAttachment);
			}

			SQL_STRING = "SELECT bypass_code_encrypted FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, device.getID());

			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				// The stored bypass code is encrypted and is decrypted before being placed on the
				// device.
				device.setActivationLockBypassCode(PasswordService.decrypt(rs.getString("bypass_code_encrypted")));
			}

			DataSource.closeResultSet(ps, rs);

			IBeaconHelper.applyIBeaconDeviceProximities(device);
			// Shared-user lists are loaded only for multi-user devices, keyed by the device id and
			// the report id resolved above.
			if (device.isMultiUser())
			{
				device.setSharedMobileDeviceUsers(SharedDeviceUserListHelperImpl.getInstance().getDeviceSharedUserList(device.getID(), device.getReportID()));
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error filling up detailed mobile device", t);
			success = false;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Runs after the try, so even a device whose detail queries failed gets its enrollment
		// association and user.
		device.setEnrollmentObject(EnrollmentAssociationHelper.readAssociation(device));

		User u = UserHelper.getUserForObject(device);
		// A device with no linked user gets an empty User, so callers never receive null from
		// getUser after this method.
		device.setUser(u == null ? new User() : u);

		return success;
	}

	// ---------DO NOT move or copy to sub classes ---------

	public void setDeviceNameToManagedName(T mobileDevice)
	{
		// Copies managed_device_name into display_name inside SQL for both tables, then refreshes
		// the cache entry and recalculates group or BYO membership. The in-memory object's name is
		// not changed by this method.
		PreparedStatement ps = null;

		try
		{
			// The result is discarded. If getDeviceName() returns null, the exception is caught
			// below before any statement runs.
			mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=managed_device_name WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET display_name=managed_device_name WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Writes the same name type and name value into both the denormalized table and
	// mobile_devices, then refreshes the cache and recalculates membership. Errors are logged and
	// not returned.
	public void updateManagedName(T mobileDevice)
	{
		PreparedStatement ps = null;

		try
		{
			// Read once and reused for both statements, so both tables receive the same type
			// value.
			DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, deviceNameType.getValue());
			ps.setString(2, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(3, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET device_name_type=?, managed_device_name=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setInt(1, deviceNameType.getValue());
			ps.setString(2, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(3, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// Writes the six general fields into both tables with identical values. The TV password is
	// encrypted separately for each statement.
	public void updateGeneral(T mobileDevice)
	{
		PreparedStatement ps = null;

		try
		{
			DeviceNameType deviceNameType = mobileDevice.getDeviceName().getDeviceNameType();
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET asset_tag=?, tv_password=?, device_name_type=?, managed_device_name=?, ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setString(1, mobileDevice.getAssetTag());
			ps.setString(2, PasswordService.encrypt(mobileDevice.getTvPassword()));
			ps.setInt(3, deviceNameType.getValue());
			ps.setString(4, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(5, mobileDevice.isBleCapable() ? 1 : 0);
			ps.setInt(6, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
			ps.setInt(7, mobileDevice.getID());
			DataSource.execute(ps);

			UPDATE_ROW = "UPDATE mobile_devices SET asset_tag=?, tv_password=?, device_name_type=?, managed_device_name=?, ble_capable=?, location_services_enabled=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			ps.setString(1, mobileDevice.getAssetTag());
			ps.setString(2, PasswordService.encrypt(mobileDevice.getTvPassword()));
			ps.setInt(3, deviceNameType.getValue());
			ps.setString(4, mobileDevice.getDeviceName().getDeviceNameValue());
			ps.setInt(5, mobileDevice.isBleCapable() ? 1 : 0);
			ps.setInt(6, mobileDevice.isLocationServicesEnabled() ? 1 : 0);
			ps.setInt(7, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("Error updating denormalized record", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	// PurchasingInformationHelper writes the purchasing record first; this method then mirrors the
	// same fields into the denormalized row only. mobile_devices is not touched.
	public void updatePurchasingInformation(T mobileDevice)
	{
		PurchasingInformationHelper.enterPurchasingInformation(mobileDevice.getPurchasingInformation(), mobileDevice);

		PreparedStatement ps = null;

		try
		{
			String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET applecare_id=?, po_number=?, vendor=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=? WHERE mobile_device_id=?";
			ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
			int i = 1;
			ps.setString(i++, mobileDevice.getPurchasingInformation().getAppleCareID());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPoNumber());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getVendor());
			ps.setInt(i++, mobileDevice.getPurchasingInformation().isLeased() ? 1 : 0);
			ps.setInt(i++, mobileDevice.getPurchasingInformation().isPurchased() ? 1 : 0);
			// Lease, PO and warranty dates must be non-null calendars; they are stored as epoch
			// milliseconds.
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
			ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
			ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
			ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());
			ps.setInt(i, mobileDevice.getID());
			DataSource.execute(ps);

			objectManager.updateItem(mobileDevice);

			recalculate(mobileDevice);

		}
		catch (Exception e)
		{
			jamfLog.error("updatePurchasingInformation", e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

	}

    // Replaces the installed-profile rows for the device's current report with the device's
    // in-memory list, collecting payload UUIDs and noting whether the education profile identifier
    // is present. It then reconciles education state for iOS devices and, for personal devices,
    // sets whether the BYO profile is current.
    public void updateInstalledProfiles(T device) {
        List<String> profileUuids = new ArrayList<String>();
        boolean hasEduProfile = false;

        PreparedStatement ps = null;

        // The delete runs before the try, so its failure is not caught by this method's handler.
        ReportHelper.deleteReports("mobile_device_installed_profiles", device.getReportID());

        try {
            // All profiles are inserted through one prepared statement as a single batch, so the
            // report either receives the whole list or the batch fails as a whole.
            final String UPDATE_ROW = "INSERT INTO mobile_device_installed_profiles (report_id, display_name, payload_uuid, payload_identifier, payload_version, last_install_epoch, removal_disallowed) VALUES (?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            for (MobileDeviceInstalledProfile profile : device.getInstalledConfigurationProfiles()) {
                if (profile.getIdentifier().equals("com.pelreren.education.Profile")) {
                    hasEduProfile = true;
                }

                int i = 1;
                ps.setInt(i++, device.getReportID());
                ps.setString(i++, profile.getDisplayName());
                ps.setString(i++, profile.getUuid());
                ps.setString(i++, profile.getIdentifier());
                ps.setString(i++, profile.getVersion());
                ps.setLong(i++, profile.getLastInstallEpoch());
                ps.setInt(i, profile.isPayloadRemovalDisallowed() ? 1 : 0);
                ps.addBatch();

                profileUuids.add(profile.getUuid());
            }
            DataSource.executeBatch(ps);

            // The cache is refreshed only when the batch ran without an exception.
            getObjectManager().updateItem(device);
        } catch (Exception e) {
            jamfLog.error("updateConfigurationProfiles", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Runs even if the insert failed. An iOS device without the education profile has its
        // education lookup hash removed.
        if (device.getManageableType() == DeviceType.IOS && !hasEduProfile) {
            EducationLookupServiceImpl.getInstance().deleteHashForDevice(device.getId());
        } else if (device.getManageableType() == DeviceType.IOS && hasEduProfile
                && !EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile()) {
            // The education profile is installed but the feature is disabled, so remove it
            RemoveProfileCommand removeProfileCommand = new RemoveProfileCommand(MDMCapableType.iPhone);
            removeProfileCommand.setProfileID(MDMConstants.INSTALL_PROFILE_EDU);
            removeProfileCommand.setProfileUDID("com.pelreren.education");
            // Queued for this device alone.
            MDMHelper.addToQueue(removeProfileCommand, Collections.singletonList(device), 0);
        }

        // The comparison needs the device's site to be non-null, because the BYO profile is looked
        // up by site id.
        if (device.isPersonal()) {
            BYOProfile profile = SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID());
            if (profile != null) {
                Collection<String> requiredUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(device instanceof Android), Configuration.UUID_SELECTOR);
                // Current means the installed UUID list holds every required UUID and has the same
                // size. Example: required {A,B} with installed [A,B] gives true; installed [A,B,C]
                // gives false (3 vs 2). The flag is set on the object only and is not written
                // here.
                device.setByoProfileCurrent(profileUuids.containsAll(requiredUuids) && profileUuids.size() == requiredUuids.size());
            }
        }
    }

    // Defaults to clearing the supervised flag when a new report is opened.
    public static void createReport(MobileDevice mobileDevice) {
        createReport(mobileDevice, true);
    }

    // Opens a new reports row for the device and makes it the current report. Only when the insert
    // actually produced a new id does it optionally clear supervision and save the device with the
    // extension-attribute criteria.
    public static void createReport(MobileDevice mobileDevice, boolean clearSupervision){
        // total_seconds starts at 1, so the new report already passes the total_seconds > 0
        // filters used by fillMobileDeviceDetails and getPreviousReportID.
        final String sql = "INSERT INTO reports (mobile_device_id, total_seconds, date_entered_epoch) VALUES (?, 1, ?)";

        int previousReport = mobileDevice.getReportID();

        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID(sql);
            ps.setInt(1, mobileDevice.getID());
            ps.setLong(2, DateUtils.now());
            mobileDevice.setReportID(DataSource.executeInsertAndReturnAutoID(ps));
        } catch (Exception t) {
            jamfLog.error("Error creating report", t);
        } finally {
            DataSource.closeStatement(ps);
        }

        int newReport = mobileDevice.getReportID();

        // An unchanged id means the insert failed, so the device is left as it was.
        if (previousReport != newReport) {
            if(clearSupervision){
                mobileDevice.setSupervised(false);
            }

            mobileDevice.update(null, CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES);
        }
    }

    // Closes the device's current report by setting total_seconds to the time since it was entered
    // and moving date_entered_epoch to now. If the inventory setting asks for it, it then
    // refreshes location data from the directory and writes LDAP-backed extension attributes.
    public static <T extends MobileDevice, U extends MobileDeviceHelper<T>> void closeReport(T device) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // -1 marks "no report row found"; in that case the report update is skipped.
        long dateEntered = -1;
        int reportID = device.getReportID();

        try {
            final String SQL_STRING = "SELECT date_entered_epoch FROM reports WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, reportID);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                dateEntered = rs.getLong("date_entered_epoch");
            }
        } catch (Exception t) {
            jamfLog.error("Error closing report for mobile device", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        if(dateEntered != -1){
            long now = DateUtils.now();
            // Truncates to whole seconds. Example: entered at 1,000,000 ms and closed at 1,090,500
            // ms gives 90.
            long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(now - dateEntered);

            try {
                final String SQL_STRING = "UPDATE reports SET total_seconds = ?, date_entered_epoch = ? WHERE report_id = ?";
                ps = DataSource.prepareStatementForExecute(SQL_STRING);
                // Narrowed to int for the column.
                ps.setInt(1, (int) totalSeconds);
                ps.setLong(2, now);
                ps.setInt(3, reportID);
                DataSource.execute(ps);
            } catch (Exception t) {
                jamfLog.error("Error updating report for mobile device", t);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // Runs whether or not the report was found and updated.
        if (MobileDeviceInventoryCollectionHelper.getInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()) {
            // Routed through the helper for the device's runtime type; the location comes from
            // lookupLocationInformation.
            getInstance(device).updateLocation(device, lookupLocationInformation(device));

            if (MobileDeviceExtensionAttributeHelper.isHaveLDAPMobileDeviceExtensionAttributes()) {
                MobileDeviceHelper.updateExtensionAttributes(device);
            }
        }
    }

    // Starts from the device's stored location. When the inventory setting is on and the location
    // carries a non-empty username, it looks that user up in the directory. A directory hit is
    // converted to location information, pushed into the matching local User if anything changed,
    // and returned. Otherwise the stored location is returned, which may be null.
    public static LocationInformation lookupLocationInformation(MobileDevice device) {
        LocationInformation locationInformation = MobileDeviceHelper.getMobileDeviceLocationInformation(device.getID());

        if (MobileDeviceInventoryCollectionHelper.getMobileDeviceInventoryCollection().isUpdateLDAPInfoOnMobileDeviceInventorySubmissions()) {
            LDAPObject userObject = null;

            if ((locationInformation != null) && (locationInformation.getUsername() != null) && (!locationInformation.getUsername().isEmpty())) {
                userObject = LDAPLookupHelper.lookupUserByUsername(locationInformation.getUsername(), device.getExtensionAttributes());
                jamfLog.debug("Lookup for user: " + locationInformation.getUsername() + " (needed location lookup)");
            }

            if (userObject != null) {
                LocationInformation li = userObject.toLocationInformation();

                User user = UserHelper.getUserByUsername(locationInformation.getUsername());
                if (user != null) {

                    boolean changed = user.updateUserFromLocationInfo(li);
                    if (changed) {
                        // The User is saved only when updateUserFromLocationInfo reports a change.
                        user.update(null);
                    }
                }

                return li;
            }
        }

        return locationInformation;
    }

    // Defaults to a full recalculation rather than one limited to the device's site.
    public void recalculate(T mobileDevice) {
        this.recalculate(mobileDevice, false);
    }

    // Personal devices get only a BYO profile reconciliation; institutional devices get group
    // membership recalculation, either full or for the device's site only.
    public void recalculate(T mobileDevice, boolean onlyDeviceSite) {
        if (mobileDevice.isPersonal()) {
            recalculateBYOProfile(mobileDevice);
        } else {
            if (onlyDeviceSite) {
                MobileDeviceHelper.recalculateGroupMembershipForDeviceSite(mobileDevice);
            } else {
                MobileDeviceHelper.recalculateGroupMembership(mobileDevice);
            }
        }
    }

    // Needs a non-null site on the device, since the profile is looked up by its site id.
    public void recalculateBYOProfile(T device) {
        recalculateBYOProfile(device, SpringBridge.beans().getBYOProfileHelper().getBYOProfileBySiteID(device.getSite().getID()));
    }

    // Compares the profile's required configurations and apps with what the device has installed.
    // It queues one InstallBYOProfile command carrying add and remove subcommands, then pushes a
    // check-in. Nothing is queued when there are no differences. Only personal, MDM-capable
    // devices are processed. A null profile falls back to a new disabled BYOProfile.
    public void recalculateBYOProfile(T device, BYOProfile profile) {
        if (device.isPersonal() && device.isMDMCapable()) {
            if (profile == null) {
                profile = new BYOProfile(true);
                profile.setEnabled(false);
            }

            // isAssignableFrom in this direction is true only when the device's class is Android
            // itself or one of Android's supertypes.
            boolean isAndroid = device.getClass().isAssignableFrom(Android.class);

            // Holds profile identifiers, because getInstalledProfileUuids collects getIdentifier,
            // not getUuid.
            Set<String> installedProfileUuids = getInstalledProfileUuids(device);

            Collection<String> profileConfigUuids = CollectionUtils.getCollectionFromCollection(profile.getConfigurations(isAndroid), Configuration.UUID_SELECTOR);

            // Copied into a new set so that removeAll below changes only this copy.
            Collection<String> otherProfileConfigUuids = new HashSet<String>(SpringBridge.beans().getBYOProfileHelper().getAllByoProfileConfigUuids());

            // All three collections are upper-cased in place so that the set operations below
            // ignore case.
            capitalize(installedProfileUuids);
            capitalize(profileConfigUuids);
            capitalize(otherProfileConfigUuids);

            // Leaves only configurations that belong to other BYO profiles. Example: all {A,B,C,D}
            // with this profile {A,B} leaves {C,D}.
            otherProfileConfigUuids.removeAll(profileConfigUuids);

            // Continuing the example with installed {B,C,X}: toAdd becomes {A}, and toRemove below
            // becomes {C}, the configurations of other profiles that are installed.
            Set<String> toAdd = new HashSet<String>(profileConfigUuids);
            toAdd.removeAll(installedProfileUuids);
            Set<String> toRemove = new HashSet<String>(otherProfileConfigUuids);

            toRemove.retainAll(installedProfileUuids);

            BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();

            Set<Integer> idsToAdd = byoProfileHelper.getByoConfigurationIds(toAdd);
            Set<Integer> idsToRemove = byoProfileHelper.getByoConfigurationIds(toRemove);

            Collection<Integer> appIdsToAdd = new LinkedList<Integer>();
            Collection<Integer> appIdsToRemove = new LinkedList<Integer>();

            // App reconciliation is skipped for Android, leaving both app id lists empty.
            if (!isAndroid) {
                // Starts from every known app and is narrowed to those whose bundle id is
                // installed on the device.
                List<MobileDeviceApp> installedApps = MobileDeviceAppHelper.getMobileDeviceApps();

                final Collection<String> installedBundleIds = CollectionUtils.getCollectionFromCollection(device.getApplications(), InstalledApplication.BUNDLE_SELECTOR);

                CollectionUtils.remove(installedApps, new Selector<MobileDeviceApp>() {
                    @Override
                    public boolean matches(MobileDeviceApp o) {
                        return !installedBundleIds.contains(o.getBundleID());
                    }
                });

                // Apps the profile deploys, minus those already installed, minus those with a
                // deployment already pending for this device.
                Set<MobileDeviceApp> appsToAdd = new HashSet<MobileDeviceApp>(profile.getAppsForDeployment(BYOProfile.ApplicationType.getTypeForDevice(device)));

                appsToAdd.removeAll(installedApps);

                CollectionUtils.remove(appsToAdd, new Selector<MobileDeviceApp>() {
                    @Override
                    public boolean matches(MobileDeviceApp o) {
                        return AppDeployment.isAppDeploymentPending(device, o.getID());
                    }
                });

                // Installed managed apps that are not in the profile's application list are
                // scheduled for removal.
                Set<MobileDeviceApp> appsToRemove = new HashSet<MobileDeviceApp>(installedApps);
                appsToRemove.removeAll(profile.getApplications(BYOProfile.ApplicationType.getTypeForDevice(device)));

                appIdsToAdd = CollectionUtils.getCollectionFromCollection(appsToAdd, MobileDeviceApp.ID_SELECTOR);
                appIdsToRemove = CollectionUtils.getCollectionFromCollection(appsToRemove, MobileDeviceApp.ID_SELECTOR);
            }

            // Any single difference triggers the command; the device is marked not current until
            // it reports back.
            if (!idsToAdd.isEmpty() || !idsToRemove.isEmpty() || !appIdsToAdd.isEmpty() || !appIdsToRemove.isEmpty()) {
                device.setByoProfileCurrent(false);

                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(device.getMDMCapableType());
                mdmc.setCommand(MDMCommand.InstallBYOProfile);
                mdmc.setProfileID(profile.getID());

                List<AppleMDMCapable> devices = new LinkedList<AppleMDMCapable>();
                devices.add(device);

                Map<AppleMDMCapable, String> insertMap= MDMHelper.addToQueue(mdmc, devices, 0);

                // Only one device was queued, so the map holds at most one command
                if (!insertMap.isEmpty()) {
                    // The command UUID for this device is turned into its queue row id so that
                    // subcommands can reference it.
                    String commandUuid = insertMap.get(device);

                    int commandId = MDMHelper.lookupCommandIdForUuid(commandUuid);

                    BYOProfileSubcommandCommandHelper.createSubcommands(commandId, device.getId(), idsToAdd, idsToRemove, appIdsToAdd, appIdsToRemove);
                }

                // The check-in push is sent even when the queue returned no command.
                PushNotificationUtility.sendCheckInNotification(device, true);
            }
        }
    }

    // Builds the upper-cased values, then clears the collection and refills it, so the caller's
    // collection is changed in place. Nulls stay null. In a set, values that differ only in case
    // merge: {"ab","AB"} becomes {"AB"}.
    private static void capitalize(Collection<String> strings) {
        List<String> upperCased = new ArrayList<String>();
        for (String string : strings) {
            upperCased.add(string == null ? null : string.toUpperCase());
        }
        strings.clear();
        strings.addAll(upperCased);
    }

    // Collects each installed profile's identifier, so duplicates across profiles appear once.
    public static Set<String> getInstalledProfileUuids(MobileDevice mobileDevice) {
        Set<String> installedProfileUuid = new HashSet<String>();

        for (MobileDeviceInstalledProfile cp : mobileDevice.getInstalledConfigurationProfiles()) {
            installedProfileUuid.add(cp.getIdentifier());
        }

        return installedProfileUuid;
    }

    // Links the user to the device and copies the user's contact fields into the location,
    // creating an empty location when none is given. It saves the location through the device
    // type's helper, adds the user to the device's site, and notifies the education monitor. A
    // null user clears the link and leaves the location's contact fields as given.
    public void updateUser(T device, User user, LocationInformation location) {
        UserHelper.updateUserForObject(device, user);

        if (location == null) {
            location = new LocationInformation();
        }

        if (user != null) {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }

        MobileDeviceHelper.getInstance(device).updateLocation(device, location);

        // Skipped when the device has no site or its site id is -1.
        if (user != null && device.getSite() != null && device.getSite().getID() != -1) {
            SiteHelper.addSiteToObject(user, device.getSite().getID());
        }

        educationProfileMonitor.updateDevice(device.getId());
    }

    // Stores a new location for the device and mirrors its contact, department and building fields
    // into the denormalized row, then refreshes the cache and recalculates membership. Department
    // and building on the location must be non-null.
    public void updateLocation(T device, LocationInformation location) {
        // An equal location leaves everything untouched, including the recalculation.
        if ((device.getLocationInformation() != null) && (device.getLocationInformation().equals(location))) {
            jamfLog.debug("Locations are identical.");
            return;
        }

        LocationInformationHelper.enterLocation(location, device);

        PreparedStatement ps = null;
        try {

            final String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET " +
                    "last_location_id=?, " +
                    "username=?, " +
                    "realname=?, " +
                    "email=?, " +
                    "department_id=?, " +
                    "building_id=?, " +
                    "department_name=?, " +
                    "building_name=?, " +
                    "room=?, " +
                    "phone=?, " +
                    "position=? " +
                    "WHERE" +
                    " mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;
            // Uses the id on the location object as passed in after enterLocation has run.
            ps.setInt(i++, location.getID());
            ps.setString(i++, location.getUsername());
            ps.setString(i++, location.getRealname());
            ps.setString(i++, location.getEmail());
            ps.setInt(i++, location.getDepartment().getID());
            ps.setInt(i++, location.getBuilding().getID());
            ps.setString(i++, location.getDepartment().getName());
            ps.setString(i++, location.getBuilding().getName());
            ps.setString(i++, location.getRoom());
            ps.setString(i++, location.getPhone());
            ps.setString(i++, location.getPosition());
            ps.setInt(i, device.getID());
            DataSource.execute(ps);

            objectManager.updateItem(device);
        } catch (Exception e) {
            jamfLog.error("Error updating denormalized record", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        // Runs after the finally block, so membership is recalculated even when the denormalized
        // update threw.
        recalculate(device);
    }

    // Each row's device type is chosen from its model_identifier; only denormalized columns are
    // loaded.
    public List<MobileDevice> lookupMobileDeviceOverviews(Collection<Integer> ids) {
        return DataSource.batchSelect("SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id IN %batch%", ids, new DataSource.BatchSelector<MobileDevice>() {
            public MobileDevice process(ResultSet rs) throws SQLException {
                return createMobileDeviceFromDenormalizedRecord(rs);
            }
        });
    }

    // Reads every denormalized row in one query; on error returns the devices built before it
    // failed.
    public List<MobileDevice> lookupMobileDeviceOverviews() {
        List<MobileDevice> devices = new ArrayList<MobileDevice>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            final String SELECT = "SELECT * FROM mobile_devices_denormalized";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                devices.add(MobileDeviceHelper.createMobileDeviceFromDenormalizedRecord(rs));
            }
        } catch (Exception e) {
            jamfLog.error("lookupMobileDeviceOverviews", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return devices;
    }

    // Returns null when no row matches or the query fails.
    public MobileDevice lookupMobileDeviceOverview(int id) {
        MobileDevice mobileDevice = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            final String SELECT = "SELECT * FROM mobile_devices_denormalized WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                mobileDevice = MobileDeviceHelper.createMobileDeviceFromDenormalizedRecord(rs);
            }
        } catch (Exception e) {
            jamfLog.error("Error looking up mobile device overview", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return mobileDevice;
    }

    // Fills the device's history, pending and failed command lists from both device-channel and
    // user-channel commands, then sorts each list by completion date, newest first.
    public static void fillMDMCommands(MobileDevice mobileDevice) {
        fillMDMDeviceCommands(mobileDevice);
        fillMDMUserCommands(mobileDevice);

        Comparator comparator = new Comparator<MobileDeviceManagementCommand>() {
            public int compare(MobileDeviceManagementCommand o1, MobileDeviceManagementCommand o2) {
                // o2 is compared to o1, which gives descending order.
                return o2.getDateCompleted().compareTo(o1.getDateCompleted());
            }
        };

        Collections.sort(mobileDevice.getCommandHistory(), comparator);
        Collections.sort(mobileDevice.getPendingCommands(), comparator);
        Collections.sort(mobileDevice.getFailedCommands(), comparator);
    }

    // Three queries over device-channel commands, each leaving out two command kinds. Acknowledged
    // commands become history, commands neither acknowledged nor errored and still active become
    // pending, and errored commands become failed. The four name maps are loaded once and shared
    // by every command for display text.
    private static void fillMDMDeviceCommands(MobileDevice mobileDevice) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            Map<Integer, String> configProfileNames = IOSConfigurationProfileHelper.getProfilesNameAndID();
            Map<Integer, String> provisioningProfileNames = ProvisioningProfileHelper.getProfilesNameAndID();
            Map<Integer, String> appNames = MobileDeviceAppHelper.getAppsNameVersionAndID();
            Map<Integer, String> ebookNames = EBookHelper.getEBooksNameAndID();

            // History is ordered by completion date; the pending and failed queries below order by
            // send date.
            String SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? " + "AND apns_result_status=? ORDER BY date_completed_epoch DESC";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addCommandHistory(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            // inactive=0 keeps only active commands in the pending list.
            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status<>? AND apns_result_status<>? AND inactive=0 ORDER BY date_sent_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Acknowledged");
            ps.setString(5, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addPendingCommand(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM mobile_device_management_commands WHERE device_id = ? AND command<>? AND command<>? AND apns_result_status=? ORDER BY date_sent_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, MDMCommand.ManagedApplicationList.getCommandName());
            ps.setString(3, MDMCommand.ClearActivationLockBypassCode.getCommandName());
            ps.setString(4, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(configProfileNames, provisioningProfileNames, appNames, ebookNames);
                mobileDevice.addFailedCommand(mdmc);
            }

        } catch (Exception t) {
            jamfLog.error("Error filling looking up mdm commands for device", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }

    // Same three groupings for commands sent through user push tokens, matched by the token's
    // device_id. These queries add no command-kind or inactive filter, and display names are set
    // without name maps. Afterwards each command gets the push token looked up by its device id.
    private static void fillMDMUserCommands(MobileDevice mobileDevice) {
        Collection<MobileDeviceManagementCommand> commands = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sqlCompletedCommands = "SELECT mdmc.* FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status=? AND date_completed_epoch>0 " +
                    " ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlCompletedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addCommandHistory(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            String sqlPendingCommands = "SELECT * FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status<>? AND apns_result_status<>? " +
                    "  ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlPendingCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Acknowledged");
            ps.setString(3, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addPendingCommand(mdmc);
                commands.add(mdmc);
            }

            DataSource.closeResultSet(ps, rs);

            String sqlFailedCommands = "SELECT * FROM mobile_device_management_commands mdmc " +
                    " JOIN mobile_user_pushtoken mu ON mdmc.mobile_user_pushtoken_id = mu.mobile_user_pushtoken_id " +
                    " WHERE mu.device_id = ? AND apns_result_status = ? " +
                    " ORDER BY date_completed_epoch DESC";
            ps = DataSource.prepareStatementForExecuteQuery(sqlFailedCommands);
            ps.setInt(1, mobileDevice.getID());
            ps.setString(2, "Error");
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceManagementCommand mdmc = new MobileDeviceManagementCommand(rs);
                mdmc.setCommandDisplay(null, null, null, null);
                mobileDevice.addFailedCommand(mdmc);
                commands.add(mdmc);
            }

        } catch (SQLException e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Token lookups are remembered per id, so repeated ids are looked up once. A null result
        // is not remembered, so the lookup repeats for that id.
        Map<Integer, MobileUserPushToken> tokens = new HashMap<>();
        for (MobileDeviceManagementCommand command : commands) {
            if (tokens.get(command.getDeviceId()) == null) {
                tokens.put(command.getDeviceId(), MobileUserTokenRepoImpl.getInstance().lookupTokenById(command.getDeviceId()));
            }
            command.getMobileUsers().add(tokens.get(command.getDeviceId()));
        }
    }

    /**
     * calls {@link #updateDenormalizedRecord(MobileDevice)} and handles writing the default row if it fails
     *
     * @param mobileDevice
     * @return true if record was created/updated successfully
     */
    public boolean writeDenormalizedRecord(MobileDevice mobileDevice) {
        boolean success = true;

        if (!updateDenormalizedRecord(mobileDevice)) {
            // the update failed, so a row to update is needed
            PreparedStatement ps = null;
            try {
                // Any existing rows are removed first so that exactly one row exists;
                // updateDenormalizedRecord treats any match count other than 1 as failure.
                final String DELETE_ROWS = "DELETE FROM mobile_devices_denormalized WHERE mobile_device_id=?";
                ps = DataSource.prepareStatementForExecute(DELETE_ROWS);
                ps.setInt(1, mobileDevice.getID());
                DataSource.execute(ps);
                DataSource.closeStatement(ps);


                // The new row holds only the id; the second update attempt fills every other
                // column.
                final String INSERT_ROW = "INSERT INTO mobile_devices_denormalized (mobile_device_id) VALUES (?)";
                ps = DataSource.prepareStatementForExecute(INSERT_ROW);
                ps.setInt(1, mobileDevice.getID());
                DataSource.execute(ps);
                DataSource.closeStatement(ps);
                // row exists now, try to write the fields again

                success = updateDenormalizedRecord(mobileDevice);
            } catch (Exception e) {
                // An exception from the delete or insert, or a failed second update, marks the
                // write as failed; an exception is logged, not rethrown.
                success = false;
                jamfLog.error("Error writing denormalized record", e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }

        return success;
    }

    // Builds a shell from reported device information. The MAC list is sorted with the computer
    // MAC comparator; the first address becomes Wi-Fi and the second Bluetooth. Example: one
    // address sets only Wi-Fi; three addresses ignore the third.
    public static MobileDeviceShell createMobileDeviceShell(DeviceInformation deviceInfo) {
        MobileDeviceShell md = new MobileDeviceShell();
        md.setUdid(deviceInfo.getUuid());
        List<MacAddress> addresses = deviceInfo.getMacAddresses().getMacAddress();
        Collections.sort(addresses, ComputerHelper.MacAddressComparator);

        if (!deviceInfo.getMacAddresses().getMacAddress().isEmpty()) {
            md.setWifiMacAddress(addresses.get(0).getValue());
        }
        if (deviceInfo.getMacAddresses().getMacAddress().size() > 1) {
            md.setBluetoothMacAddress(addresses.get(1).getValue());
        }
        return md;
    }

    // Type comes from the row's model_identifier. Main-table fields are applied first and
    // denormalized fields second, so the later fill wins for fields both set, such as name, UDID
    // and report id.
    public MobileDevice createMobileDeviceFromJoinedRecord(ResultSet rs) throws SQLException {
        MobileDevice mobileDevice;
        mobileDevice = createDevice(rs);
        fillMobileDeviceFromMobileDeviceRecord(rs, mobileDevice);
        fillMobileDeviceFromDenormalizedRecord(rs, mobileDevice);
        return mobileDevice;
    }

    // Picks the type from the row, creates a blank device of it and fills it from denormalized
    // columns only.
    public static MobileDevice createMobileDeviceFromDenormalizedRecord(ResultSet rs) throws SQLException {
        return fillMobileDeviceFromDenormalizedRecord(rs, createDevice(getDeviceType(rs)));
    }

    // Reads the mobile_devices columns as aliased in the joined query, so the result set must come
    // from that query or carry the same column names.
    public static MobileDevice fillMobileDeviceFromMobileDeviceRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        // Falls back to the serial number only when the device has no name yet.
        if (StringUtils.isBlank(mobileDevice.getName())) {
            mobileDevice.setName(rs.getString("serial_number"));
        }

        mobileDevice.setInitialEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setConfigurationProfileId(rs.getInt("configuration_profile_applied"));
        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        mobileDevice.setManaged(rs.getInt("is_managed") == 1);
        mobileDevice.setUserRemovedMDMProfile(rs.getInt("user_removed_mdm_profile") == 1);
        mobileDevice.setApnToken(rs.getString("apn_token"));
        mobileDevice.setPushMagic(rs.getString("push_magic"));
        mobileDevice.setMdmAccessRights(rs.getInt("mdm_access_rights"));
        mobileDevice.setCheckInURL(rs.getString("mdm_check_in_url"));
        mobileDevice.setInventoryCompleteAfterLastEnroll(rs.getInt("completed_inventory_report_since_enrollment") == 1);
        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        byte[] certificateContents = rs.getBytes("device_certificate");
        // If the bytes do not parse, a legacy certificate is built from them and the device. If
        // that also fails, the device keeps a null certificate and only a debug message is logged.
        mobileDevice.setDeviceCertificate(CertificateUtils.byteToCert(certificateContents));
        if (mobileDevice.getDeviceCertificate() == null) {
            mobileDevice.setDeviceCertificate(CertificateUtils.createLegacyMobileDeviceCertificate(certificateContents, mobileDevice));
            if (mobileDevice.getDeviceCertificate() == null) {
                jamfLog.debug("Unable to load certificate for device " + mobileDevice.getUdid());
            }
        }
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        // Values that fail to decrypt are kept as stored.
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));
        mobileDevice.setDefaultToCloudDistributionPoint(rs.getInt("use_cloud_distribution_point") == 1);
        mobileDevice.setDefaultDistributionServerID(rs.getInt("default_distribution_server_id"));
        mobileDevice.setDeviceLocatorServiceEnabled(rs.getInt("device_locator_service_enabled") == 1);
        mobileDevice.setDoNotDisturbInEffect(rs.getInt("do_not_disturb_in_effect") == 1);
        mobileDevice.setCloudBackupEnabled(rs.getInt("cloud_backup_enabled") == 1);
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));
        mobileDevice.setBleCapable(rs.getInt("ble_capable") == 1);
        mobileDevice.setLocationServicesEnabled(rs.getInt("location_services_enabled") == 1);
        mobileDevice.setMultiUser(rs.getInt("is_device_multiuser") == 1);
        mobileDevice.setMaximumResidentUsers(rs.getInt("maximum_resident_users"));

        mobileDevice.setMDMLostModeEnabled(rs.getInt("lost_mode") == 1);
        mobileDevice.setLostLocationTime(DateUtils.getGCFromEpoch(rs.getLong("lost_location_time")));
        mobileDevice.setLostLocationLatitude(rs.getDouble("lost_location_latitude"));
        mobileDevice.setLostLocationLongitude(rs.getDouble("lost_location_longitude"));
        mobileDevice.setLostMessage(rs.getString("lost_message"));
        mobileDevice.setLostPhone(rs.getString("lost_phone"));
        mobileDevice.setLostFootnote(rs.getString("lost_footnote"));

        return mobileDevice;
    }

    // Maps denormalized columns onto the device. 0/1 integers become booleans through 1 ==, epoch
    // columns become calendars, and building and department are resolved from their ids through
    // the Spring helpers. Every column named here must be present in the result set.
    public static MobileDevice fillMobileDeviceFromDenormalizedRecord(ResultSet rs, MobileDevice mobileDevice) throws SQLException {
        mobileDevice.setID(rs.getInt("mobile_device_id"));
        mobileDevice.setName(rs.getString("display_name"));
        mobileDevice.setUdid(rs.getString("udid"));
        mobileDevice.setReportID(rs.getInt("last_report_id"));
        mobileDevice.setAssetTag(rs.getString("asset_tag"));
        mobileDevice.setTvPassword(decryptIfPossible(rs.getString("tv_password")));
        mobileDevice.setLocales(rs.getString("locales"));
        mobileDevice.setLanguages(rs.getString("languages"));
        mobileDevice.setDeviceID(rs.getString("device_id"));

        mobileDevice.setLastReportDate(DateUtils.getGCFromEpoch(rs.getLong("last_report_date_epoch")));
        mobileDevice.setLastBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_backup_time_epoch")));
        mobileDevice.setLastEnrolledDate(DateUtils.getGCFromEpoch(rs.getLong("last_enrolled_date_epoch")));

        mobileDevice.setManaged(1 == rs.getInt("is_managed"));

        mobileDevice.setWifiMacAddress(rs.getString("wifi_mac_address"));
        mobileDevice.setBluetoothMacAddress(rs.getString("bluetooth_mac_address"));
        mobileDevice.setSerialNumber(rs.getString("serial_number"));
        mobileDevice.setIpAddress(rs.getString("ip_address"));
        mobileDevice.setPhoneNumber(rs.getString("phone_number"));
        mobileDevice.setDiskAvailableMB(rs.getInt("disk_available_mb"));
        mobileDevice.setDiskSizeMB(rs.getInt("disk_size_mb"));
        mobileDevice.setDiskPercentFull(rs.getInt("disk_percent_full"));

        mobileDevice.setCurrentModel(rs.getString("model"));
        mobileDevice.setModelIdentifier(rs.getString("model_identifier"));
        mobileDevice.setModelVersionNumber(rs.getString("model_version_number"));
        mobileDevice.setOperatingSystemVersion(rs.getString("os_version"));
        mobileDevice.setOperatingSystemBuild(rs.getString("os_build"));
        mobileDevice.setModemFirmware(rs.getString("modem_firmware"));

        mobileDevice.setHardwareEncryptionCapabilities(rs.getInt("hardware_encryption_capabilities"));
        mobileDevice.setPasscodePresent(1 == rs.getInt("passcode_present"));
        mobileDevice.setBlockLevelEncryptionCapable(1 == rs.getInt("block_level_encryption"));
        mobileDevice.setFileLevelEncryptionCapable(1 == rs.getInt("file_level_encryption"));
        mobileDevice.setDataProtected(1 == rs.getInt("data_protection"));
        mobileDevice.setPasscodeIsCompliant(1 == rs.getInt("passcode_is_compliant"));
        mobileDevice.setPasscodeIsCompliantWithProfile(1 == rs.getInt("passcode_is_compliant_with_profile"));
        mobileDevice.setActivationLockEnabled(1 == rs.getInt("activation_lock_enabled"));

        mobileDevice.setIccid(rs.getString("iccid"));
        mobileDevice.setImei(rs.getString("imei"));
        mobileDevice.setMeid(rs.getString("meid"));
        mobileDevice.setCellularTechnology(rs.getInt("cellular_technology"));
        mobileDevice.setVoiceRoamingEnabled(rs.getInt("voice_roaming_enabled"));
        mobileDevice.setNetwork(rs.getString("network"));
        mobileDevice.setCarrier(rs.getString("carrier"));
        mobileDevice.setCarrierSettingsVersion(rs.getString("carrier_settings_version"));
        mobileDevice.setCurrentMobileCountryCode(rs.getString("current_mobile_country_code"));
        mobileDevice.setCurrentMobileNetworkCode(rs.getString("current_mobile_network_code"));
        mobileDevice.setHomeMobileCountryCode(rs.getString("home_mobile_country_code"));
        mobileDevice.setHomeMobileNetworkCode(rs.getString("home_mobile_network_code"));
        mobileDevice.setDataRoamingEnabled(1 == rs.getInt("data_roaming_enabled"));
        mobileDevice.setRoaming(1 == rs.getInt("is_roaming"));

        mobileDevice.setBatteryLevel(rs.getInt("battery_level"));

        mobileDevice.setByoProfileCurrent(1 == rs.getInt("is_byo_profile_current"));

        //Location information
        mobileDevice.getLocationInformation().setID(rs.getInt("last_location_id"));
        mobileDevice.getLocationInformation().setUsername(rs.getString("username"));
        mobileDevice.getLocationInformation().setRealname(rs.getString("realname"));
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        mobileDevice.getLocationInformation().setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        mobileDevice.getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));
        mobileDevice.getLocationInformation().setPhone(rs.getString("phone"));
        mobileDevice.getLocationInformation().setEmail(rs.getString("email"));
        mobileDevice.getLocationInformation().setRoom(rs.getString("room"));
        mobileDevice.getLocationInformation().setPosition(rs.getString("position"));

        //Purchasing information
        mobileDevice.setPurchasingInformation(new PurchasingInformation(rs));
        mobileDevice.setSupervised(1 == rs.getInt("is_supervised"));
        mobileDevice.setPersonal(1 == rs.getInt("is_personal"));

        mobileDevice.setSystemIntegrity(MobileDeviceSystemIntegrity.fromValue(rs.getInt("system_integrity_state")));

        mobileDevice.setDoNotDisturbInEffect(1 == rs.getInt("do_not_disturb_in_effect"));

        mobileDevice.setCloudBackupEnabled(1 == rs.getInt("cloud_backup_enabled"));
        mobileDevice.setLastCloudBackupDate(DateUtils.getGCFromEpoch(rs.getLong("last_cloud_backup_date_epoch")));

        mobileDevice.setBleCapable(1 == rs.getInt("ble_capable"));

        mobileDevice.setLocationServicesEnabled(1 == rs.getInt("location_services_enabled"));

        mobileDevice.setiTunesStoreAccountActive(1 == rs.getInt("itunes_store_account_is_active"));
        mobileDevice.setiTunesStoreAccountHash(rs.getString("itunes_store_account_hash"));

        mobileDevice.setMDMLostModeEnabled(1 == rs.getInt("lost_mode"));
        mobileDevice.setLostModeEnabledDate(DateUtils.getGCFromEpoch(rs.getLong("lost_mode_enabled_date_epoch")));

        mobileDevice.setMultiUser(1 == rs.getInt("is_device_multiuser"));

        mobileDevice.setDeviceName(new DeviceName(rs));
        mobileDevice.setDiagnosticSubmissionEnabled(1 == rs.getInt("diagnostic_submission_enabled"));
        mobileDevice.setAppAnalyticsEnabled(1 == rs.getInt("app_analytics_enabled"));

        return mobileDevice;
    }

    // Writes every denormalized column from the in-memory device. Returns true only when exactly
    // one row matched, in which case the cache is refreshed. Zero matches or an exception give
    // false, which writeDenormalizedRecord uses to create the row.
    private boolean updateDenormalizedRecord(MobileDevice mobileDevice) {
        jamfLog.debug("updateDenormalizedRecord");
        PreparedStatement ps = null;
        try {
            String UPDATE_ROW = "UPDATE mobile_devices_denormalized SET display_name=?, udid=?, last_report_id=?, last_report_date_epoch=?, last_backup_time_epoch=?, last_enrolled_date_epoch=?, is_managed=?, wifi_mac_address=?, bluetooth_mac_address=?, serial_number=?, ip_address=?, disk_size_mb=?, disk_available_mb=?, disk_percent_full=?, phone_number=?, last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=?, model=?, model_identifier=?,  model_version_number=?,os_version=?, os_build=?, modem_firmware=?, po_number=?, vendor=?, applecare_id=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=?, hardware_encryption_capabilities=?, passcode_present=?, passcode_is_compliant=?, passcode_is_compliant_with_profile=?, file_level_encryption=?, block_level_encryption=?, data_protection=?, iccid=?, imei=?, meid=?, cellular_technology=?, voice_roaming_enabled=?, network=?, carrier=?, carrier_settings_version=?, current_mobile_country_code=?, current_mobile_network_code=?, home_mobile_country_code=?, home_mobile_network_code=?, data_roaming_enabled=?, is_roaming=?, battery_level=?, is_byo_profile_current=?, asset_tag=?, is_supervised=?, is_personal=?, tv_password = ?, locales = ?, languages = ?, device_id = ?, device_locator_service_enabled = ?, do_not_disturb_in_effect = ?, activation_lock_enabled = ?, cloud_backup_enabled = ?, last_cloud_backup_date_epoch = ?, mdm_profile_removable = ?, itunes_store_account_is_active=?, itunes_store_account_hash=?, system_integrity_state = ?, device_name_type=?, managed_device_name=?, device_certificate_expiration=?, lost_mode=?, lost_mode_enabled_date_epoch=?, os_version_comparable=?, is_device_multiuser=?, diagnostic_submission_enabled = ?, app_analytics_enabled = ? WHERE mobile_device_id=?";

            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            int i = 1;

            ps.setString(i++, mobileDevice.getName());
            ps.setString(i++, mobileDevice.getUdid());
            ps.setInt(i++, mobileDevice.getReportID());
            // Each date field must be a non-null calendar; it is stored as epoch milliseconds.
            ps.setLong(i++, mobileDevice.getLastReportDate().getTime().getTime());

            ps.setLong(i++, mobileDevice.getLastBackupDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getLastEnrolledDate().getTime().getTime());
            ps.setInt(i++, mobileDevice.isManaged() ? 1 : 0);

            ps.setString(i++, mobileDevice.getWifiMacAddress());
            ps.setString(i++, mobileDevice.getBluetoothMacAddress());
            ps.setString(i++, mobileDevice.getSerialNumber());
            ps.setString(i++, mobileDevice.getIpAddress());
            ps.setInt(i++, mobileDevice.getDiskSizeMB());
            ps.setInt(i++, mobileDevice.getDiskAvailableMB());
            ps.setInt(i++, mobileDevice.getDiskPercentFull());
            ps.setString(i++, mobileDevice.getPhoneNumber());

            // The location id comes from the device, while the contact fields that follow come
            // from its location object.
            ps.setInt(i++, mobileDevice.getLocationID());
            ps.setString(i++, mobileDevice.getLocationInformation().getUsername());
            ps.setString(i++, mobileDevice.getLocationInformation().getRealname());
            ps.setString(i++, mobileDevice.getLocationInformation().getEmail());
            ps.setInt(i++, mobileDevice.getLocationInformation().getDepartment().getID());
            ps.setInt(i++, mobileDevice.getLocationInformation().getBuilding().getID());

            ps.setString(i++, mobileDevice.getLocationInformation().getDepartment().getName());
            ps.setString(i++, mobileDevice.getLocationInformation().getBuilding().getName());
            ps.setString(i++, mobileDevice.getLocationInformation().getRoom());
            ps.setString(i++, mobileDevice.getLocationInformation().getPhone());
            ps.setString(i++, mobileDevice.getLocationInformation().getPosition());

            ps.setString(i++, mobileDevice.getModel());
            ps.setString(i++, mobileDevice.getModelIdentifier());
            ps.setString(i++, mobileDevice.getModelVersionNumber());
            ps.setString(i++, mobileDevice.getOperatingSystemVersion());
            ps.setString(i++, mobileDevice.getOperatingSystemBuild());
            ps.setString(i++, mobileDevice.getModemFirmware());

            ps.setString(i++, mobileDevice.getPurchasingInformation().getPoNumber());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getVendor());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getAppleCareID());
            ps.setInt(i++, mobileDevice.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, mobileDevice.getPurchasingInformation().isPurchased() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, mobileDevice.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, mobileDevice.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, mobileDevice.getPurchasingInformation().getPurchasingContact());

            ps.setInt(i++, mobileDevice.getHardwareEncryptionCapabilities());
            ps.setInt(i++, mobileDevice.isPasscodePresent() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPasscodeIsCompliant() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPasscodeIsCompliantWithProfile() ? 1 : 0);
            // file_level_encryption is 1 for capability values 2 or 3 and 0 otherwise.
            if (mobileDevice.getHardwareEncryptionCapabilities() == 2 || mobileDevice.getHardwareEncryptionCapabilities() == 3) {
                ps.setInt(i++, 1);
            } else {
                ps.setInt(i++, 0);
            }

            // Android devices store their own block-level and data-protection flags. Other devices
            // derive them: block-level is 1 for capability values 1 or 3, and data_protection is 1
            // only for value 3 with a passcode present. Example: value 3 without a passcode gives
            // file 1, block 1, data 0.
            if (mobileDevice instanceof Android) {
                ps.setInt(i++, mobileDevice.isBlockLevelEncryptionCapable() ? 1 : 0);
                ps.setInt(i++, mobileDevice.isDataProtected() ? 1 : 0);
            } else {
                if (mobileDevice.getHardwareEncryptionCapabilities() == 1 || mobileDevice.getHardwareEncryptionCapabilities() == 3) {
                    ps.setInt(i++, 1);
                } else {
                    ps.setInt(i++, 0);
                }

                //If for some reason the passcode isn't present, set data_protection to false
                if (mobileDevice.getHardwareEncryptionCapabilities() == 3 && mobileDevice.isPasscodePresent()) {
                    ps.setInt(i++, 1);
                } else {
                    ps.setInt(i++, 0);
                }
            }
            ps.setString(i++, mobileDevice.getIccid());
            ps.setString(i++, mobileDevice.getImei());
            ps.setString(i++, mobileDevice.getMeid());
            ps.setInt(i++, mobileDevice.getCellularTechnology());
            ps.setInt(i++, mobileDevice.getVoiceRoamingEnabled());
            ps.setString(i++, mobileDevice.getNetwork());
            ps.setString(i++, mobileDevice.getCarrier());
            ps.setString(i++, mobileDevice.getCarrierSettingsVersion());
            ps.setString(i++, mobileDevice.getCurrentMobileCountryCode());
            ps.setString(i++, mobileDevice.getCurrentMobileNetworkCode());
            ps.setString(i++, mobileDevice.getHomeMobileCountryCode());
            ps.setString(i++, mobileDevice.getHomeMobileNetworkCode());
            ps.setInt(i++, mobileDevice.isDataRoamingEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isRoaming() ? 1 : 0);

            ps.setInt(i++, mobileDevice.getBatteryLevel());
            ps.setInt(i++, mobileDevice.isByoProfileCurrent() ? 1 : 0);

            ps.setString(i++, mobileDevice.getAssetTag());

            ps.setInt(i++, mobileDevice.isSupervised() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isPersonal() ? 1 : 0);

            // Encrypted the same way as in update and updateGeneral.
            ps.setString(i++, PasswordService.encrypt(mobileDevice.getTvPassword()));
            ps.setString(i++, mobileDevice.getLocales());
            ps.setString(i++, mobileDevice.getLanguages());
            ps.setString(i++, mobileDevice.getDeviceID());

            ps.setInt(i++, mobileDevice.isDeviceLocatorServiceEnabled() ? 1 : 0);

            ps.setInt(i++, mobileDevice.isDoNotDisturbInEffect() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isActivationLockEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isCloudBackupEnabled() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getLastCloudBackupDate().getTime().getTime());

            ps.setInt(i++, mobileDevice.isMDMProfileRemovable() ? 1 : 0);

            ps.setInt(i++, mobileDevice.isiTunesStoreAccountActive() ? 1 : 0);
            ps.setString(i++, mobileDevice.getiTunesStoreAccountHash());

            ps.setInt(i++, mobileDevice.getSystemIntegrity().getValue());

            ps.setInt(i++, mobileDevice.getDeviceName().getDeviceNameType().getValue());
            ps.setString(i++, mobileDevice.getManagedName());
            ps.setLong(i++, mobileDevice.getDeviceCertificateExpiration());

            ps.setInt(i++, mobileDevice.isMDMLostModeEnabled() ? 1 : 0);
            ps.setLong(i++, mobileDevice.getLostModeEnabledDate().getTime().getTime());
            // Stores VersionFormatUtils.toNumber of the OS version, or 0 when the version is
            // blank.
            ps.setLong(i++, StringUtils.isNotBlank(mobileDevice.getOperatingSystemVersion()) ? VersionFormatUtils.toNumber(mobileDevice.getOperatingSystemVersion()) : 0L);
            ps.setInt(i++, mobileDevice.isMultiUser() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isDiagnosticSubmissionEnabled() ? 1 : 0);
            ps.setInt(i++, mobileDevice.isAppAnalyticsEnabled() ? 1 : 0);

            ps.setInt(i, mobileDevice.getID());

            // DataSource.execute returns the affected row count, which decides the result below.
            int matches = DataSource.execute(ps);
            jamfLog.debug("Matches: " + matches);
            if (matches != 1) {
                return false;
            } else {
                objectManager.updateItem(mobileDevice);
                return true;
            }

        } catch (Exception ex) {
            jamfLog.error("Error updating denormalized record", ex);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    // Joins every mobile_devices row to its denormalized row with a LEFT JOIN and aliases columns
    // to bare names, so the fill methods read by name whichever table a value came from.
    // last_report_id is also exposed as report_id. Callers append their own WHERE clause.
    // Denormalized columns are NULL for a device without a mirror row, so getInt and getLong
    // return 0 for them.
    protected static String getMobileDeviceJoinedQuery()
    {
        String sqlQuery;
        sqlQuery = "SELECT " +
                "mobile_devices.mobile_device_id AS mobile_device_id, mobile_devices.udid AS udid, " +
                "mobile_devices.asset_tag AS asset_tag, mobile_devices.serial_number AS serial_number, " +
                "mobile_devices.configuration_profile_applied AS configuration_profile_applied, " +
                "mobile_devices.wifi_mac_address AS wifi_mac_address, " +
                "mobile_devices.bluetooth_mac_address AS bluetooth_mac_address, " +
                "mobile_devices.is_managed AS is_managed, mobile_devices.is_supervised AS is_supervised, " +
                "mobile_devices.is_personal AS is_personal, " +
                "mobile_devices.user_removed_mdm_profile AS user_removed_mdm_profile, " +
                "mobile_devices.push_magic AS push_magic, mobile_devices.apn_token AS apn_token, " +
                "mobile_devices.unlock_token AS unlock_token, " +
                "mobile_devices.device_certificate AS device_certificate, " +
                "mobile_devices.completed_inventory_report_since_enrollment AS " +
                "completed_inventory_report_since_enrollment, mobile_devices.mdm_access_rights AS mdm_access_rights, " +
                "mobile_devices.mdm_check_in_url AS mdm_check_in_url, mobile_devices.display_name AS display_name, " +
                "mobile_devices.initial_entry_date_epoch AS initial_entry_date_epoch, " +
                "mobile_devices.use_cloud_distribution_point AS use_cloud_distribution_point, " +
                "mobile_devices.default_distribution_server_id AS default_distribution_server_id, " +
                "mobile_devices.ble_capable AS ble_capable, " +
                "mobile_devices.location_services_enabled AS location_services_enabled, " +
                "mobile_devices.is_device_multiuser AS is_device_multiuser, " +
                "mobile_devices.maximum_resident_users AS maximum_resident_users, " +
                "mobile_devices.lost_mode AS lost_mode, " +
                "mobile_devices.lost_location_time AS lost_location_time, " +
                "mobile_devices.lost_location_latitude AS lost_location_latitude, " +
                "mobile_devices.lost_location_longitude AS lost_location_longitude, " +
                "mobile_devices.lost_message AS lost_message, " +
                "mobile_devices.lost_phone AS lost_phone, mobile_devices.lost_footnote AS lost_footnote, " +
                "mobile_devices_denormalized.last_report_id AS last_report_id, " +
                "mobile_devices_denormalized.last_report_id AS report_id, " +
                "mobile_devices_denormalized.last_report_date_epoch AS last_report_date_epoch, " +
                "mobile_devices_denormalized.last_backup_time_epoch AS last_backup_time_epoch, " +
                "mobile_devices_denormalized.last_enrolled_date_epoch AS last_enrolled_date_epoch, " +
                "mobile_devices_denormalized.ip_address AS ip_address, " +
                "mobile_devices_denormalized.disk_size_mb AS disk_size_mb, " +
                "mobile_devices_denormalized.disk_available_mb AS disk_available_mb, " +
                "mobile_devices_denormalized.disk_percent_full AS disk_percent_full, " +
                "mobile_devices_denormalized.last_location_id AS last_location_id, " +
                "mobile_devices_denormalized.phone_number AS phone_number, " +
                "mobile_devices_denormalized.model AS model, " +
                "mobile_devices_denormalized.model_identifier AS model_identifier, " +
                "mobile_devices_denormalized.model_version_number AS model_version_number, " +
                "mobile_devices_denormalized.tv_password, mobile_devices_denormalized.locales, " +
                "mobile_devices_denormalized.languages, mobile_devices_denormalized.device_id, " +
                "mobile_devices_denormalized.os_version AS os_version, " +
                "mobile_devices_denormalized.os_build AS os_build, " +
                "mobile_devices_denormalized.modem_firmware AS modem_firmware, " +
                "mobile_devices_denormalized.last_location_id AS last_location_id, " +
                "mobile_devices_denormalized.username AS username, " +
                "mobile_devices_denormalized.realname AS realname, " +
                "mobile_devices_denormalized.email AS email, " +
                "mobile_devices_denormalized.department_id AS department_id, " +
                "mobile_devices_denormalized.building_id AS building_id, " +
                "mobile_devices_denormalized.department_name AS department_name, " +
                "mobile_devices_denormalized.building_name AS building_name, " +
                "mobile_devices_denormalized.room AS room, " +
                "mobile_devices_denormalized.phone AS phone, " +
                "mobile_devices_denormalized.position AS position, " +
                "mobile_devices_denormalized.po_number AS po_number, " +
                "mobile_devices_denormalized.vendor AS vendor, " +
                "mobile_devices_denormalized.applecare_id AS applecare_id, " +
                "mobile_devices_denormalized.leased AS leased, " +
                "mobile_devices_denormalized.purchased AS purchased, " +
                "mobile_devices_denormalized.lease_date_epoch AS lease_date_epoch, " +
                "mobile_devices_denormalized.po_date_epoch AS po_date_epoch, " +
                "mobile_devices_denormalized.warranty_date_epoch AS warranty_date_epoch, " +
                "mobile_devices_denormalized.purchase_price AS purchase_price, " +
                "mobile_devices_denormalized.life_expectancy AS life_expectancy, " +
                "mobile_devices_denormalized.purchasing_account AS purchasing_account, " +
                "mobile_devices_denormalized.purchasing_contact AS purchasing_contact, " +
                "mobile_devices_denormalized.hardware_encryption_capabilities AS " +
                "hardware_encryption_capabilities, mobile_devices_denormalized.passcode_present AS passcode_present, " +
                "mobile_devices_denormalized.block_level_encryption AS block_level_encryption, " +
                "mobile_devices_denormalized.file_level_encryption AS file_level_encryption, " +
                "mobile_devices_denormalized.data_protection AS data_protection, " +
                "mobile_devices_denormalized.activation_lock_enabled AS activation_lock_enabled, " +
                "mobile_devices_denormalized.passcode_is_compliant AS passcode_is_compliant, " +
                "mobile_devices_denormalized.passcode_is_compliant_with_profile AS " +
                "passcode_is_compliant_with_profile, mobile_devices_denormalized.iccid AS iccid, " +
                "mobile_devices_denormalized.imei AS imei, mobile_devices_denormalized.meid AS meid, " +
                "mobile_devices_denormalized.cellular_technology AS cellular_technology, " +
                "mobile_devices_denormalized.voice_roaming_enabled AS voice_roaming_enabled, " +
                "mobile_devices_denormalized.network AS network, " +
                "mobile_devices_denormalized.carrier AS carrier, " +
                "mobile_devices_denormalized.carrier_settings_version AS carrier_settings_version, " +
                "mobile_devices_denormalized.current_mobile_country_code AS current_mobile_country_code, " +
                "mobile_devices_denormalized.current_mobile_network_code AS current_mobile_network_code, " +
                "mobile_devices_denormalized.home_mobile_country_code AS home_mobile_country_code, " +
                "mobile_devices_denormalized.home_mobile_network_code AS home_mobile_network_code, " +
                "mobile_devices_denormalized.data_roaming_enabled AS data_roaming_enabled, " +
                "mobile_devices_denormalized.battery_level AS battery_level, " +
                "mobile_devices_denormalized.is_byo_profile_current AS is_byo_profile_current, " +
                "mobile_devices_denormalized.is_roaming AS is_roaming, " +
                "mobile_devices_denormalized.device_locator_service_enabled AS device_locator_service_enabled, " +
                "mobile_devices_denormalized.do_not_disturb_in_effect AS do_not_disturb_in_effect, " +
                "mobile_devices_denormalized.cloud_backup_enabled AS cloud_backup_enabled, " +
                "mobile_devices_denormalized.last_cloud_backup_date_epoch AS last_cloud_backup_date_epoch, " +
                "mobile_devices_denormalized.system_integrity_state AS system_integrity_state, " +
                "mobile_devices_denormalized.device_name_type AS device_name_type, " +
                "mobile_devices_denormalized.managed_device_name AS managed_device_name, " +
                "mobile_devices_denormalized.itunes_store_account_is_active AS " +
                "itunes_store_account_is_active, " +
                "mobile_devices_denormalized.itunes_store_account_hash AS itunes_store_account_hash, " +
                "mobile_devices_denormalized.lost_mode_enabled_date_epoch AS lost_mode_enabled_date_epoch, " +
                "mobile_devices_denormalized.os_version_comparable AS os_version_comparable, " +
                "mobile_devices_denormalized.diagnostic_submission_enabled AS diagnostic_submission_enabled, " +
                "mobile_devices_denormalized.app_analytics_enabled AS app_analytics_enabled " +
                "FROM mobile_devices " +
                "LEFT JOIN mobile_devices_denormalized ON mobile_devices.mobile_device_id =" +
                " mobile_devices_denormalized.mobile_device_id";
        // A new string is built on each call; callers concatenate conditions onto it.
        return sqlQuery;
    }

    // Counts managed devices that are not personal; 0 when the query fails or returns no row.
    public static int getManagedMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=0");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        } catch (Exception e)
        {
            jamfLog.error("Error looking up managed mobile device count", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // Counts managed personal devices; 0 when the query fails or returns no row.
    public static int getManagedPersonalDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=1");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        } catch (Exception e)
        {
            jamfLog.error("Error looking up managed mobile device count", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // Counts denormalized rows with is_managed=0, whatever their is_personal value.
    public static int getUnmanagedMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=0");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        } catch (Exception e)
        {
            jamfLog.error("Error looking up unmanaged mobile device count", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // Runs the same SQL as getUnmanagedMobileDeviceCount, so both return the same count.
    public static int getInventoryOnlyMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=0");
            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                count = rs.getInt("cnt");
            }

        } catch (Exception e)
        {
            jamfLog.error("Error looking up inventory only mobile device count", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return count;
    }

    // One unbatched query over the joined view; every row becomes a shell with its row details,
    // and an error returns the shells built so far.
    public static List<MobileDeviceShell> getMobileDevices()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return shells;
    }

    // Filters on the denormalized building id, so devices without a denormalized row never match.
    public static List<MobileDeviceShell> getMobileDevicesForBuilding(Building building)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() +
                    " WHERE mobile_devices_denormalized.building_id=?");
            ps.setInt(1, building.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for building", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return shells;
    }

    // Filters on the denormalized department id, so devices without a denormalized row never
    // match.
    public static List<MobileDeviceShell> getMobileDevicesForDepartment(Department department)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        List<MobileDeviceShell> shells = new ArrayList<>();

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() +
                    " WHERE mobile_devices_denormalized.department_id=?");
            ps.setInt(1, department.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next())
            {
                MobileDeviceShell shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
                shells.add(shell);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices for department", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return shells;
    }

    // Matches the denormalized udid and returns the first shell or null; the cache is not
    // consulted.
    public static MobileDeviceShell getMobileDevicesByUdid(String udid)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        MobileDeviceShell shell = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(getMobileDeviceJoinedQuery() +
                    " WHERE mobile_devices_denormalized.udid=?");
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
                shell = new MobileDeviceShell(rs);
                shell.addDetails(rs);
            }
        } catch (Exception e)
        {
            jamfLog.error("Error looking up mobile devices by UDID", e);
        } finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return shell;
    }

    // Two modes. With no search terms it lists devices through the cache, loading from the
    // database only what the cache lacks and sorting by name. With terms it queries the
    // denormalized table across 19 columns, binding each term once per column, and registers each
    // hit in the cache. A site restricts both modes to that site's device ids.
    public List<MobileDevice> getMobileDevicesBySimpleSearch(final Site currentSite, List<String> searchTerms)
    {

        List<MobileDevice> matchingDevices = new ArrayList<>();

        if (searchTerms.isEmpty())
        {

            // The selector picks cached devices and the request loads the rest; the comparator
            // orders the combined result.
            matchingDevices = objectManager.getItems(new CRUDObjectsSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    // Without a site every cached device matches.
                    if (currentSite == null)
                        return true;
                    return currentSite.getMobileDeviceIDs().contains(object.getID());
                }
            }, new CRUDObjectsRequest<MobileDevice>()
            {

                @Override
                public List<MobileDevice> requestObjects(List<MobileDevice> objectsInCache)
                {
                    String SQL_STRING = "SELECT * FROM mobile_devices_denormalized ";

                    // With a site, every device row of the site is loaded, including devices
                    // already cached.
                    if (currentSite != null)
                        SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " ";
                    else if (!objectsInCache.isEmpty())
                    {
                        List<Integer> ids = new ArrayList<>();
                        for (MobileDevice md : objectsInCache)
                        {
                            ids.add(md.getID());
                        }
                        // Turns a list such as [3, 7] into (3, 7) to exclude devices already in
                        // the cache.
                        SQL_STRING += "WHERE mobile_device_id NOT IN " + ids.toString().replace('[', '(').replace(']', ')');
                    }

                    // Each fragment above ends in a space, so the clause joins correctly. Example:
                    // with no site and an empty cache the SQL is SELECT * FROM
                    // mobile_devices_denormalized ORDER BY display_name.
                    SQL_STRING += "ORDER BY display_name";

                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    try
                    {
                        ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                        rs = DataSource.executeQuery(ps);

                        while (rs.next())
                        {
                            // Loaded devices are appended to the list of cached objects that was
                            // passed in, and that list is returned.
                            objectsInCache.add(createMobileDeviceFromDenormalizedRecord(rs));
                        }

                    } catch (Exception e)
                    {
                        jamfLog.error("getMobileDevicesBySimpleSearch1", e);
                    } finally
                    {
                        DataSource.closeResultSet(ps, rs);
                    }
                    return objectsInCache;
                }

                @Override
                public Comparator<MobileDevice> getComparator()
                {
                    return new Comparator<MobileDevice>()
                    {
                        @Override
                        public int compare(MobileDevice o1, MobileDevice o2)
                        {
                            // Reference equality covers the both-null case; otherwise devices with
                            // null names sort after named ones.
                            if (o1.getName() == o2.getName())
                                return 0;
                            if (o1.getName() == null)
                                return 1;
                            if (o2.getName() == null)
                                return -1;
                            return o1.getName().compareTo(o2.getName());
                        }
                    };
                }

            });
        } else
        {

            // Binding below visits the columns in this order for every term, so the order must
            // match the placeholders appendWhereClause produces.
            List<String> simpleSearchColumns = new ArrayList<>();
            simpleSearchColumns.add("display_name");
            simpleSearchColumns.add("udid");
            simpleSearchColumns.add("asset_tag");
            simpleSearchColumns.add("serial_number");
            simpleSearchColumns.add("wifi_mac_address");
            simpleSearchColumns.add("bluetooth_mac_address");
            simpleSearchColumns.add("username");
            simpleSearchColumns.add("realname");
            simpleSearchColumns.add("email");
            simpleSearchColumns.add("room");
            simpleSearchColumns.add("position");
            simpleSearchColumns.add("building_name");
            simpleSearchColumns.add("department_name");
            simpleSearchColumns.add("phone");
            simpleSearchColumns.add("phone_number");
            simpleSearchColumns.add("iccid");
            simpleSearchColumns.add("imei");
            simpleSearchColumns.add("meid");
            simpleSearchColumns.add("ip_address");

            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM mobile_devices_denormalized WHERE ");

                if (currentSite != null)
                    sql.append("mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " AND ");

                SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);

                ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

                int index = 1;
                for (String searchTerm : searchTerms)
                {
                    // Only terms containing '*' have their SQL LIKE wildcards escaped before '*'
                    // becomes '%'.
                    if (searchTerm.contains("*"))
                    {
                        searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
                    }

                    // The negation check runs on the converted term, and the leading '-' is
                    // removed from the bound value.
                    boolean negative = searchTerm.startsWith("-");
                    if (negative)
                    {
                        searchTerm = searchTerm.substring(1);
                    }

                    for (String column : simpleSearchColumns)
                    {

                        // MAC columns get dots turned into colons and upper case. Example:
                        // aa.bb.cc becomes AA:BB:CC.
                        if (column.contains("mac_address"))
                        {
                            ps.setString(index++, searchTerm.replace('.', ':').toUpperCase());
                        } else
                        {
                            ps.setString(index++, searchTerm);
                        }
                    }
                }

                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    MobileDevice device = createMobileDeviceFromDenormalizedRecord(rs);
                    matchingDevices.add(device);
                    // Each device found by a term search is registered in the cache.
                    objectManager.readItem(device);
                }

            } catch (Exception e)
            {
                jamfLog.error("getMobileDevicesBySimpleSearch2", e);
            } finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }

        return matchingDevices;
    }

    /**
     * Finds devices that have installed one of a set of apps
     *
     * @param currentSite The site the user is currently browsing
     * @param searchTerms Any search terms to specifically look for
     * @param searchVersions Any versions to specifically look for
     * @return List of categories corresponding to the search terms
     */
    public static List<MobileDeviceHTMLResponse.SearchResultCategory> getMobileDevicesByAppSearch(Site currentSite, final List<String> searchTerms, final List<String> searchVersions) {
        List<MobileDeviceHTMLResponse.SearchResultCategory> results = new ArrayList<MobileDeviceHTMLResponse.SearchResultCategory>();

        // With no terms, no query runs and the list is empty.
        if (searchTerms.isEmpty()) {
            return results;
        }

        // Get all the possible report IDs -- either for all devices or for visible devices defined by the current site
        List<Integer> reportIDs = new ArrayList<Integer>();
        // Collects the current report id of every device, or only of the site's devices when a
        // site is given.
        String SQL_STRING = "SELECT last_report_id FROM mobile_devices_denormalized ";
        if (currentSite != null) {
            SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement();
        }
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                reportIDs.add(rs.getInt("last_report_id"));
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        final Map<String, MobileDeviceHTMLResponse.SearchResultCategory> appsWithReportIDs = new HashMap<String, MobileDeviceHTMLResponse.SearchResultCategory>();

        // With no report ids the app query is skipped and the result stays empty.
        if (!reportIDs.isEmpty()) {
            // Create the SQL based on the search terms
            StringBuffer sql = new StringBuffer("SELECT report_id, application_name, application_version, application_short_version  FROM mobile_device_installed_applications WHERE report_id IN %batch% AND ");
            sql.append("(");
            // Marks where the term group starts, so that a later negative term can wrap everything
            // before it in parentheses.
            int groupStart = sql.length();

            boolean firstTerm = true;
            for (String s : searchTerms) {
                boolean negative = s.startsWith("-");

                // Positive terms are joined with OR. A negative term first wraps the earlier terms
                // and is joined with AND. Example: terms A, B, -C give ((A) OR (B)) AND (C).
                if (!firstTerm) {
                    if (negative) {
                        sql.insert(groupStart, "(").append(")");
                    }
                    sql.append(negative ? " AND " : " OR ");
                }

                sql.append("(");
                sql.append(SQLUtils.getSearchPredicate("application_name", s));

                // Version predicates are added only to positive terms; positive versions are
                // joined with OR and negative ones with AND.
                if (!searchVersions.isEmpty() && !negative) {
                    sql.append(" AND ");
                    sql.append("(");
                    boolean firstVersion = true;
                    for (String v : searchVersions) {
                        boolean negativeVersion = v.startsWith("-");
                        if (!firstVersion) {
                            sql.append(negativeVersion ? " AND " : " OR ");
                        }

                        sql.append(SQLUtils.getSearchPredicate("application_version",v));
                        firstVersion = false;
                    }
                    sql.append(")");
                }
                sql.append(")");
                firstTerm = false;
            }

            sql.append(")");

            // query for all possible installed apps
            try {
                DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>() {
                    @Override
                    public void prepare(PreparedStatement ps) throws SQLException {
                        // Binds one value per term and then one per version for positive terms, in
                        // the same order the predicates were appended, with leading '-' stripped
                        // and '*' turned into '%'.
                        int index = 1;
                        for (String s : searchTerms) {
                            boolean negative = s.startsWith("-");

                            if (negative) {
                                s = s.substring(1);
                            }

                            ps.setString(index++, s.replace('*', '%'));

                            if (!negative) {
                                // Set data for all version searches
                                for (String v : searchVersions) {
                                    if (v.startsWith("-")) {
                                        v = v.substring(1);
                                    }
                                    ps.setString(index++, v.replace('*', '%'));
                                }
                            }
                        }
                    }

                    @Override
                    public Void process(ResultSet rs) throws SQLException {
                        // Create search result and attach the report ID
                        MobileDeviceHTMLResponse.SearchResultCategory category = new MobileDeviceHTMLResponse.SearchResultCategory();
                        category.setName(rs.getString("application_name"));
                        category.setVersion(rs.getString("application_version"));
                        category.setShortVersion(rs.getString("application_short_version"));

                        // Rows with the same full name share one category, which collects every
                        // matching report id.
                        if(appsWithReportIDs.containsKey(category.getFullName())) {
                            category = appsWithReportIDs.get(category.getFullName());
                        } else {
                            appsWithReportIDs.put(category.getFullName(), category);
                        }
                        category.getReportIDs().add(rs.getInt("report_id"));
                        return null;
                    }
                });
            } catch (Exception e) {
                jamfLog.error(e, e);
            }
        }

        // Turn report IDs into mobile device IDs
        for (String appName : appsWithReportIDs.keySet()) {
            MobileDeviceHTMLResponse.SearchResultCategory category = appsWithReportIDs.get(appName);
            category.getMobileDeviceIDs().addAll(lookupMobileDeviceIDsFromReportIDs(category.getReportIDs()));
            results.add(category);
        }

        return results;
    }

    /**
     * Gets device IDs from mobile device report IDs
     * @param ids Report IDs
     * @return List of matching mobile device IDs
     */
    public static List<Integer> lookupMobileDeviceIDsFromReportIDs(List<Integer> ids) {
        // Matches only a device's last_report_id, so older reports map to no device.
        return DataSource.batchSelect("SELECT mobile_device_id FROM mobile_devices_denormalized WHERE last_report_id IN %batch%", ids, new DataSource.BatchSelector<Integer>() {
            @Override
            public Integer process(ResultSet rs) throws SQLException {
                return rs.getInt("mobile_device_id");
            }
        });
    }

    /**
     * Gets a JSS mobile device by ID
     *
     * @param id (int) mobile device id
     */
    public MobileDevice getMobileDeviceByID(final int id) {

        // Negative ids return null without a lookup; 0 and above go to the cache by id and fall
        // back to getDevice on a miss.
        if (id > -1) {

            CRUDObjectSelector<MobileDevice> selectName =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getID() == id;
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_ID;
                }

                @Override
                public int getHashKey() {
                    return id;
                }

            };

            CRUDObjectRequest<MobileDevice> requestName =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {
                    return getDevice(id);
                }
            };

            return objectManager.getItem(selectName, requestName);

        } else {

            return null;

        }
    }

    /**
     * Gets a JSS mobile device by an ID given as a String
     *
     * @param StringID (String)
     * @return mobile device shell
     */
    public MobileDeviceShell getMobileDeviceByID(String StringID) {
        // An unparsable string stays -1; the shell lookup then runs directly against the database,
        // not through the cache.
        int id = -1;

        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException nfe) {
            // an unparsable ID falls through as -1
        }

        return getDeviceShell(id);
    }

    /**
     * Gets a JSS mobile device by name
     *
     * @param name (String) mobile device name
     */
    public MobileDeviceShell getMobileDeviceByName(final String name) {

        // A null or empty name returns null. Otherwise the cache is tried by name hash, then the
        // first joined row whose mobile_devices.display_name matches.
        if (StringUtils.isNotEmpty(name)) {

            CRUDObjectSelector<MobileDevice> selectName =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getName().equals(name);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_NAME;
                }

                @Override
                public int getHashKey() {
                    return name.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> requestName =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {

                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;

                    try {
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.display_name = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, name);

                        rs = DataSource.executeQuery(ps);

                        if (rs.next()) {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                        }

                    } catch (Exception e) {
                        jamfLog.error("Error looking up mobile device by name \"" + name + "\"", e);
                    } finally {
                        DataSource.closeResultSet(ps, rs);
                    }

                    return shell;
                }
            };

            return (MobileDeviceShell) objectManager.getItem(selectName, requestName);

        } else {
            return null;
        }
    }

    /**
     * Gets a JSS mobile device by serial number
     *
     * @param serialNumber (String) mobile device serial number
     */
    public MobileDeviceShell getMobileDeviceBySerialNumber(final String serialNumber) {

        // A null or empty serial returns null. Otherwise the cache is tried by serial hash, then
        // the first joined row with that mobile_devices.serial_number.
        if (StringUtils.isNotEmpty(serialNumber)) {

            CRUDObjectSelector<MobileDevice> selectSerialNumber =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getSerialNumber().equals(serialNumber);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER;
                }

                @Override
                public int getHashKey() {
                    return serialNumber.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> requestSerialNumber =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {

                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;

                    try {
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.serial_number = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, serialNumber);

                        rs = DataSource.executeQuery(ps);

                        if (rs.next()) {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                        }

                    } catch (Exception e) {
                        jamfLog.error("Error looking up mobile device by name \"" + serialNumber + "\"", e);
                    } finally {
                        DataSource.closeResultSet(ps, rs);
                    }

                    return shell;
                }
            };

            return (MobileDeviceShell) objectManager.getItem(selectSerialNumber, requestSerialNumber);

        } else {
            return null;
        }
    }

    /**
     * Gets a JSS mobile devices by serial numbers
     *
     * @param serialNumbers (Collection<String>) mobile device serial numbers
     */
    public Map<String,MobileDeviceShell> getMobileDevicesBySerialNumber(final Collection<String> serialNumbers) {
        // Queries the database directly, bypassing the cache, using an inline IN list of encoded
        // serials. Results are keyed by serial number, so a serial shared by several rows keeps
        // the last row read. Null or empty input gives an empty map.
        final Map<String,MobileDeviceShell> output = new HashMap<String,MobileDeviceShell>();

        Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);

        if (encodedSerialNumbers != null && !encodedSerialNumbers.isEmpty()) {

            PreparedStatement ps = null;
            ResultSet rs = null;
            MobileDevice shell = null;

            try {
                String sqlString =
                getMobileDeviceJoinedQuery() +
                " WHERE mobile_devices.serial_number IN " +
                SQLUtils.generateInClause(encodedSerialNumbers);

                ps = DataSource.prepareStatementForExecuteQuery(sqlString);

                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    shell = createDevice(rs);
                    shell.addDetails(rs);
                    output.put(shell.getSerialNumber(),shell);
                }

            } catch (Exception e) {
                jamfLog.error("Error looking up mobile devices by serial numbers", e);
            } finally {
                DataSource.closeResultSet(ps, rs);
            }

            return output;

        } else {
            return output;
        }
    }

    /**
     * Gets a JSS mobile device by mac address
     *
     * @param macAddress (String) mobile device mac address (wifi or bluetooth)
     */
    public MobileDeviceShell getMobileDeviceByMACAddress(final String macAddress) {

        // A blank or invalid address returns null before any lookup.
        if (StringUtils.isNotBlank(macAddress)) {

            if (!StringUtils.isValidMACAddress(macAddress)) {
                // Fail validation here
                return null;
            }

            // The database is matched against three spellings: formatted, as given, and
            // URL-decoded then formatted. The cache matches only the formatted one.
            final String unformattedMacAddress = macAddress;
            final String finalMacAddress = StringUtils.formatMACAddress(macAddress);
            final String urlDecodedMacAddress = getURLDecodedMacAddress(macAddress);

            CRUDObjectSelector<MobileDevice> selectWIFIMac =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getWifiMacAddress().equals(finalMacAddress);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_WIFI_MAC;
                }

                @Override
                public int getHashKey() {
                    return finalMacAddress.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> requestWIFIMac =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {

                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;

                    try {
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ? OR mobile_devices.wifi_mac_address = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, finalMacAddress);
                        ps.setString(2, unformattedMacAddress);
                        ps.setString(3, urlDecodedMacAddress);

                        rs = DataSource.executeQuery(ps);

                        if (rs.next()) {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                        }

                    } catch (Exception e) {
                        jamfLog.error("Error looking up mobile device by mac address \"" + finalMacAddress + "\"", e);
                    } finally {
                        DataSource.closeResultSet(ps, rs);
                    }

                    return shell;
                }
            };

            MobileDevice device = objectManager.getItem(selectWIFIMac, requestWIFIMac);

            // Bluetooth addresses are searched only when no device matched by Wi-Fi address.
            if (device == null) {

                // try bluetooth mac address

                CRUDObjectSelector<MobileDevice> selectBluetoothMac =
                new CRUDObjectSelector<MobileDevice>() {

                    @Override
                    public boolean matches(MobileDevice object) {
                        return object.getBluetoothMacAddress().equals(finalMacAddress);
                    }

                    @Override
                    public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                        return MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC;
                    }

                    @Override
                    public int getHashKey() {
                        return finalMacAddress.hashCode();
                    }
                };

                CRUDObjectRequest<MobileDevice> requestBluetoothMac =
                new CRUDObjectRequest<MobileDevice>() {

                    @Override
                    public MobileDevice requestObject() {

                        PreparedStatement ps = null;
                        ResultSet rs = null;
                        MobileDevice shell = null;

                        try {
                            String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ? OR mobile_devices.bluetooth_mac_address = ?";
                            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                            ps.setString(1, finalMacAddress);
                            ps.setString(2, unformattedMacAddress);
                            ps.setString(3, urlDecodedMacAddress);

                            rs = DataSource.executeQuery(ps);

                            if (rs.next()) {
                                shell = createDevice(rs);
                                shell.addDetails(rs);
                            }

                        } catch (Exception e) {
                            jamfLog.error("Error looking up mobile device by mac address \"" + finalMacAddress + "\"", e);
                        } finally {
                            DataSource.closeResultSet(ps, rs);
                        }

                        return shell;
                    }
                };

                device = objectManager.getItem(selectBluetoothMac, requestBluetoothMac);
            }
            return device;

        } else {
            return null;
        }
    }

    // Decodes as UTF-8, trims and formats; any failure is logged at debug level and yields an
    // empty string.
    private String getURLDecodedMacAddress(String origMacAddress) {
        String macAddress = "";
        try {
            macAddress = StringUtils.formatMACAddress(URLDecoder.decode(origMacAddress, "UTF-8").trim());
        } catch (Exception e) {
            jamfLog.debug(e, e);
        }
        return macAddress;
    }

    /**
     * Gets a JSS mobile device by udid
     *
     * @param udid (String) mobile device udid
     */
    public MobileDevice getMobileDeviceByUDID(final String udid) {

        // A blank UDID returns null. The cache selector compares UDIDs ignoring case, while its
        // hash key comes from the string exactly as given.
        if (StringUtils.isNotBlank(udid)) {

            CRUDObjectSelector<MobileDevice> selectUDID =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getUDID().equalsIgnoreCase(udid);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_UUID;
                }

                @Override
                public int getHashKey() {
                    return udid.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> lookupUDID =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {

                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    MobileDevice shell = null;

                    try {
                        String sqlString = getMobileDeviceJoinedQuery() + " WHERE mobile_devices.udid = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, udid);

                        rs = DataSource.executeQuery(ps);

                        if (rs.next()) {
                            shell = createDevice(rs);
                            shell.addDetails(rs);
                        }

                    } catch (Exception e) {
                        jamfLog.error("Error looking up mobile device by udid \"" + udid + "\"", e);
                    } finally {
                        DataSource.closeResultSet(ps, rs);
                    }
                    return shell;
                }
            };

            return objectManager.getItem(selectUDID, lookupUDID);

        } else {
            return null;
        }
    }

    /**
     * Gets the ID of a JSS mobile device by APNS Token
     *
     * @param token (String) the APNS Token
     * @return the mobile device ID, or -1 if none is found
     */
    public int getIDByAPNSToken(final String token) {
        // Looks the token up in the cache. On a miss it reads only the device id from
        // mobile_devices and loads the device through getMobileDeviceByID. Returns the id, or -1
        // for a blank token or no match.
        if (StringUtils.isNotBlank(token)) {
            CRUDObjectSelector<MobileDevice> selectAPN =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    return object.getPushToken().equals(token);
                }

                @Override
                public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                    return MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN;
                }

                @Override
                public int getHashKey() {
                    return token.hashCode();
                }
            };

            CRUDObjectRequest<MobileDevice> lookupAPN =
            new CRUDObjectRequest<MobileDevice>() {

                @Override
                public MobileDevice requestObject() {
                    PreparedStatement ps = null;
                    ResultSet rs = null;
                    int id = -1;

                    try {
                        String sqlString = "SELECT mobile_device_id FROM mobile_devices WHERE apn_token = ?";
                        ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                        ps.setString(1, token);

                        rs = DataSource.executeQuery(ps);

                        if(rs.next()) {
                            id = rs.getInt("mobile_device_id");
                        }

                    } catch (Exception e) {
                        jamfLog.error("Exception: getIDByAPNSToken:", e);
                    } finally {
                        DataSource.closeResultSet(ps, rs);
                    }

                    if (id != -1) {
                        return getMobileDeviceByID(id);
                    } else {
                        return null;
                    }
                }
            };

            MobileDevice item = objectManager.getItem(selectAPN, lookupAPN);
            if (item != null) {
                return item.getID();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Gets the computer synced to this mobile device
     *
     * @param device the mobile device
     */
    public static ComputerShell getSyncedToComputer(MobileDevice device) {
        // Resolves the computer through ComputerHelper using the computer id stored on the device.
        return ComputerHelper.getComputerByID(device.getComputerID());
    }

    // Type -1 means every extension attribute, with no type filter.
    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(MobileDeviceShell mobileDevice) {
        return getExtensionAttributeValues(mobileDevice, -1);
    }

    // Copies the attribute definitions into a new list, then sets each one's value from the
    // current report's rows. Attributes without a row keep the value they already had.
    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(MobileDeviceShell mobileDevice,
                                                                                   int type) {
        List<MobileDeviceExtensionAttribute> attributes;
        if (type == -1) {
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes());
        } else {
            attributes = new ArrayList<MobileDeviceExtensionAttribute>(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes(type));
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, mobileDevice.getReportID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int attributeID = rs.getInt("mobile_device_extension_attribute_id");
                for (MobileDeviceExtensionAttribute attribute : attributes) {
                    if (attribute.getID() == attributeID) {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return attributes;
    }

    // Fetches extension attribute values for all given devices in one query keyed by report id and
    // applies each row to the device holding that report. An empty list queries report -1.
    public static void lookupExtensionAttributesForMobileDevices(List<MobileDevice> mobileDevices) {

        Map<Integer, MobileDevice> mobileDevicesByReportID = getMobileDevicesByReportID(mobileDevices);

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String STATEMENT_SELECT_ALL =
                    "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id IN " +
                            getReportIDsForInQuery(mobileDevices);
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int id = rs.getInt("report_id");
                if (mobileDevicesByReportID.containsKey(id)) {
                    mobileDevicesByReportID.get(id).setExtensionAttributeValueOnClient(rs);
                }
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up mobile device extension attributes record - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Creates the map for mobile devices by report id.
     *
     * @param mobileDevices The mobile devices to be mapped by report id
     * @return the map
     */
    public static Map<Integer, MobileDevice> getMobileDevicesByReportID(List<MobileDevice> mobileDevices) {
        Map<Integer, MobileDevice> mobileDevicesByReportID = new HashMap<Integer, MobileDevice>();
        for (MobileDevice md : mobileDevices) {
            mobileDevicesByReportID.put(md.getReportID(), md);
        }
        return mobileDevicesByReportID;
    }

    /**
     * Gets mobile device report ids in an "in" clause such as '(2, 6, 10)'.
     * For use with queries.
     *
     * @return The list of report ids.
     */
    public static String getReportIDsForInQuery(List<MobileDevice> mobileDevices) {
        // Keeps the IN clause valid SQL for an empty list. Example: reports 2, 6 and 10 give (2,
        // 6, 10).
        if (mobileDevices.isEmpty()) {
            return "(-1)";
        }
        return getReportIDs(mobileDevices).toString().replace('[', '(').replace(']', ')');
    }

    /**
     * Gets list of report ids for mobile devices.
     *
     * @param mobileDevices the mobileDevices
     * @return the list of report ids
     */
    public static List<Integer> getReportIDs(List<MobileDevice> mobileDevices) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MobileDevice o : mobileDevices) {
            ids.add(o.getReportID());
        }
        return ids;
    }

    // True when a different device already uses this name. A lookup that finds this same device
    // returns false.
    public static boolean nameExists(MobileDevice mobileDevice) {
        MobileDeviceShell existing =
                getInstance(mobileDevice).getMobileDeviceByName(mobileDevice.getName());
        return existing != null && existing.getID() != mobileDevice.getID();
    }

    //mdm definitions
    public enum CellularTechnologyOptions {
        NONE("None", 0),
        GSM("GSM", 1),
        CDMA("CDMA", 2);

        private String key;
        private int value;

        CellularTechnologyOptions(String key, int value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key;
        }

        public int toValue() {
            return value;
        }

        /**
         * Options are added in declaration order, value to label.
         */
        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            CellularTechnologyOptions[] allOptions = CellularTechnologyOptions.values();
            for (CellularTechnologyOptions o : allOptions) {
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }

        /**
         * Matches the label ignoring case. Example: gsm returns 1; an unknown label returns -1.
         */
        public static int getCellularTechnologyValue(String compareTo) {
            int ctv = -1;

            CellularTechnologyOptions[] options = CellularTechnologyOptions.values();
            for (int i = 0; i < options.length; i++) {
                if (compareTo.equalsIgnoreCase(options[i].toString())) {
                    ctv = options[i].value;
                    break;
                }
            }
            return ctv;
        }
    }

    // Loaded on the first call and reused afterwards. If reading fails, the map keeps whatever was
    // loaded before the failure and is not reloaded, because it is no longer null.
    public static Map<String, String> getModelNamesByCode() {
        if (modelNamesByCode == null) {
            modelNamesByCode = new HashMap<String, String>();
            try {

                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/mobileDeviceModels.xml"));
                SAXBuilder builder = new SAXBuilder();
                // Do not resolve external entities
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                Document doc = builder.build(new FileInputStream(f));
                Element defs = doc.getRootElement();

                List<Element> nodes = (List<Element>) defs.getChildren("mobile_device_model");
                for (Element def : nodes) {
                    List<Element> nodeDefs = (List<Element>) def.getChildren();
                    // A model element missing a child leaves that part as an empty string in the
                    // map.
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs) {
                        if (nodeDef.getName().equals("model_name")) {
                            modelName = nodeDef.getValue();
                        } else if (nodeDef.getName().equals("display_name")) {
                            displayName = nodeDef.getValue();
                        }
                    }
                    modelNamesByCode.put(modelName, displayName);
                }
            } catch (Exception e) {
                jamfLog.error("Error reading computer models: " + e);
            }
        }
        return modelNamesByCode;
    }

    // Returns null for a code not in the file.
    public static String getModelDisplay(String model) {
        return getModelNamesByCode().get(model);
    }

    // Looks up each group id found for the device; ids that resolve to no group are skipped.
    public static List<MobileDeviceGroup> lookupMobileDeviceGroupMemberships(int id) {
        List<MobileDeviceGroup> groups = new ArrayList<MobileDeviceGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String SQL_SELECT =
                    "SELECT mobile_device_group_id FROM mobile_device_group_memberships WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecute(SQL_SELECT);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(rs.getInt("mobile_device_group_id"));
                if (group != null) {
                    groups.add(group);
                }
            }

        } catch (Exception e) {
            jamfLog.error("lookupMobileDeviceGroupMemberships", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return groups;
    }

    // History is keyed by assignment date, so two entries with the same date keep the later row
    // read.
    public static void lookupLocationHistory(MobileDevice mobileDevice) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String SQL_STRING =
                    "SELECT * FROM location_history INNER JOIN locations USING(location_id) WHERE mobile_device_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDevice.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                mobileDevice.getLocationHistory().put(DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")),
                        new LocationInformation(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Font Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    // Reads the last location id from the denormalized row and then that location. With no
    // denormalized row the id stays 0, and null is returned when no locations row matches.
    public static LocationInformation getMobileDeviceLocationInformation(int mobileDeviceID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        LocationInformation li = null;
        int locationID = 0;
        try {
            String SQL_STRING =
                    "SELECT last_location_id FROM mobile_devices_denormalized WHERE " +
                            "mobile_device_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, mobileDeviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                locationID = rs.getInt(1);
            }
            DataSource.closeResultSet(ps, rs);

            SQL_STRING = "SELECT * FROM locations WHERE location_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, locationID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                li = new LocationInformation(rs);
            }
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error("Error looking up detailed mobile device - " + e.toString(), e);
            jamfLog.debug("Exception", e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return li;
    }

    /**
     * Schedules an inventory update.
     *
     * @param user         The user requesting the update
     * @param mobileDevice The mobile device to update
     */
    public static void requestInventoryUpdate(Account user, MobileDevice mobileDevice) {
        // Devices that are not MDM-capable are skipped without queuing anything.
        if (mobileDevice.isMDMCapable()) requestInventoryUpdate(user, mobileDevice.getId());
    }

    /**
     * Schedules an inventory update.
     *
     * @param user   The user requesting the update
     * @param mdmMDID The ID of the mobile device to update.
     */
    public static void requestInventoryUpdate(Account user, int mdmMDID) {
        // Queues an UpdateInventory command for the device id and records the requesting account
        // as its author.
        CommandFactory.insertCommand(
                CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UpdateInventory, mdmMDID),
                user);
    }

    // Strips management from a managed device. It clears its flag, push magic, tokens and device
    // certificate, records whether the user removed management, and saves it. It then drops group
    // memberships, pending commands and scope, and raises the unenrolment event if monitored. An
    // already unmanaged device also returns true. Only a null shell returns false.
    public boolean deleteManagementInformation(MobileDeviceShell mds, boolean userUnmanaged) {
        boolean success = true;

        if (mds != null) {
            MobileDevice md = getDevice(mds.getID());
            if(md.isManaged()) {
                md.setManaged(false);
                md.setPushMagic("");
                md.setApnToken("");
                md.setUnlockToken("");
                md.deleteCertificate(ManagementShell.CertificateType.DEVICE);
                md.setUserRemovedMDMProfile(userUnmanaged);

                // Saving through update also writes the cleared fields to mobile_devices and
                // refreshes the cache before the group rows are deleted.
                md.update(null);

                PreparedStatement ps = null;
                try {
                    final String SQL_STRING =
                            "DELETE FROM mobile_device_group_memberships WHERE mobile_device_id=?";
                    ps = DataSource.prepareStatementForExecute(SQL_STRING);
                    ps.setInt(1, md.getID());
                    DataSource.execute(ps);
                } catch (Exception t) {
                    jamfLog.error("Error deleting md group memberships.", t);
                } finally {
                    DataSource.closeStatement(ps);
                }
                MDMHelper.deletePendingForDevice(md);
                DeployableObject.deleteObjectFromScope(md);
                success = true;

                if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.MobileDeviceUnEnrolled)) {
                    JAMFEventNotificationCenter.getInstance().eventOccurred(new MobileDeviceUnEnrolled(md.getEventObject()));
                }
            } else {
                jamfLog.debug("This device(" + md.getID() + ") was already unmanaged.");
                success = true;
            }
        } else {
            jamfLog.debug("MobileDeviceShell was null");
            success = false;
        }
        return success;
    }

    // Every selector used with the cache must name one of these seven criteria.
    private static List<CRUDObjectHashCriteria<MobileDevice>> getHashMaps() {
        List<CRUDObjectHashCriteria<MobileDevice>> list =
                new ArrayList<CRUDObjectHashCriteria<MobileDevice>>();
        list.add(MobileDeviceHashCriteria.HASH_BY_ID);
        list.add(MobileDeviceHashCriteria.HASH_BY_NAME);
        list.add(MobileDeviceHashCriteria.HASH_BY_UUID);
        list.add(MobileDeviceHashCriteria.HASH_BY_APNS_TOKEN);
        list.add(MobileDeviceHashCriteria.HASH_BY_WIFI_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_BLUETOOTH_MAC);
        list.add(MobileDeviceHashCriteria.HASH_BY_SERIAL_NUMBER);
        return list;
    }

    /*
     * Get the device from the object manager by uuid (udid), falling back
     * to a db lookup.
     */
    public MobileDevice getDeviceByUUID(String uuid) {
        return objectManager.getItem(getUUIDSelector(uuid), getUUIDRequest(uuid));
    }

    // The selector compares UDIDs ignoring case, and its hash key is the UDID string's own hash.
    private CRUDObjectSelector<MobileDevice> getUUIDSelector(String uuid) {
        final String finalUUID = uuid;

        CRUDObjectSelector<MobileDevice> output = new CRUDObjectSelector<MobileDevice>() {
            @Override
            public boolean matches(MobileDevice object) {
                return object.getUDID().equalsIgnoreCase(finalUUID);
            }

            @Override
            public CRUDObjectHashCriteria<MobileDevice> getHashCriteria() {
                return MobileDeviceHashCriteria.HASH_BY_UUID;
            }

            @Override
            public int getHashKey() {
                return finalUUID.hashCode();
            }
        };

        return output;
    }

    // On a cache miss, loads the first joined row with this UDID, typed by its model identifier,
    // or null when none matches.
    private CRUDObjectRequest<MobileDevice> getUUIDRequest(String uuid) {
        final String finalUUID = uuid;

        CRUDObjectRequest<MobileDevice> output = new CRUDObjectRequest<MobileDevice>() {
            @Override
            public MobileDevice requestObject() {

                PreparedStatement ps = null;
                ResultSet rs = null;
                MobileDevice device = null;

                try {
                    String sqlString = getMobileDeviceJoinedQuery()
                            + " WHERE mobile_devices.udid = ?";

                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    ps.setString(1, finalUUID);

                    rs = DataSource.executeQuery(ps);

                    if (rs.next()) {
                        device = createDevice(rs);
                        device.addDetails(rs);

                    }
                } catch (Exception e) {
                    jamfLog.error("Error looking up mobile device by udid \"" + finalUUID + "\"", e);
                } finally {
                    DataSource.closeResultSet(ps, rs);
                }

                return device;
            }
        };
        return output;
    }

    /**
     * Returns the AvailableSelfServiceObjects container that represents all the scope'd iOS apps,
     * books, and profiles that can be installed either on the MobileDevice, or the Self Service iPad
     * for the logged in user
     *
     * @param md        The mobile device
     * @param username  The username of the logged in user
     * @return  An AvailableSelfServiceObject that represents all the scope'd iOS apps,
     * books, and profiles available for the MobileDevice, and the username
     */
    public AvailableSelfServiceObjects getSelfServiceObjects(MobileDevice md, String username){
        AvailableSelfServiceObjects availableObject = new AvailableSelfServiceObjects();

        // Get the In Scope iOS apps, books, and profiles
        DeployableTarget target = new DeployableTarget();
        target.setMobileDevice(md);
        // A username with no stored user still gets a new User with that name, so device-scoped
        // objects are found.
        User user = UserHelper.getUserByUsername(username);
        if (user == null) {
            // We still want to find out which objects are going to be in Scope for the mobile device,
            // so we attempt to create an empty user who will still be subject to the device scope
            user = new User();
            user.setUsername(username);
        }
        target.setUser(user);

        // ----- Mobile Device Apps (iOS Apps) -----
        try {
            for (MobileDeviceApp app : DeployableObject.getInScope(target,
                    MobileDeviceAppHelper.getMobileDeviceApps(), true)) {
                // Add the mobile device app with a status
                AvailableSelfServiceObjects.SSDeployableStatus status = getAppStatus(md, app);
                // Each in-scope app is listed with its status from getAppStatus.
                availableObject.getIosApps().add(new AvailableSelfServiceObjects.DeployableWithStatus(app, status));
            }
        } catch (NamingException e) {
            jamfLog.error("Error looking up mobile device apps for mobile device: "+md.getId()+". Reason: "+e.getMessage());
        }

        // ----- eBooks -----
        try {
            for (EBook ebook : DeployableObject.getInScope(target,
                    EBookHelper.getEBooks(), true)) {
                boolean avail = true;
                // There is no point returning the eBook if it is going to be automatically installed
                if (ebook.isInstalledAutomatically() && ebook.canInstallAsManaged(md))
                    avail = false;

                // In-house eBooks are only offered when their file is available for the device
                if (ebook.isInHouse())
                    avail = avail & ebook.isFileAvailable(md);

                // An available eBook is listed as installed, update needed or not installed when
                // it is deployed as managed, and as available otherwise.
                if (avail) {
                    AvailableSelfServiceObjects.SSDeployableStatus status;

                    // Determine the status if current eBook is deployed as a managed eBook
                    if (ebook.isDeployAsManagedEbook()) {
                        if (md.isEBookInstalled(ebook)) {
                            if (md.isEBookUpdateNeeded(ebook)) {
                                status = AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED;
                            } else {
                                status = AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
                            }
                        } else {
                            status = AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
                        }
                    } else {
                        // the eBook is not deployed as a managed eBook
                        status = AvailableSelfServiceObjects.SSDeployableStatus.AVAILABLE;
                    }
                    availableObject.getEbooks().add(new AvailableSelfServiceObjects.DeployableWithStatus(ebook, status));
                }
            }
        } catch (NamingException e) {
            jamfLog.error("Error looking up eBooks for mobile device: "+md.getId()+". Reason: "+e.getMessage());
        }

        // ----- Configuration Profiles -----
        try {
            for (IOSConfigurationProfile profile : DeployableObject.getInScope(target,
                    IOSConfigurationProfileHelper.getProfiles(), true)) {
                // Only profiles deployed through Self Service are listed. The status checks run in
                // order: pending, update needed, installed, not installed.
                if(profile.getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE)
                {
                    if(md.isProfilePending(profile)){
                        availableObject.getPendingProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile,
                                AvailableSelfServiceObjects.SSDeployableStatus.PENDING));
                    }else if(md.isProfileUpdateNeeded(profile)){
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile,
                                AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED));
                    }else if(md.isProfileInstalled(profile)){
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile,
                                AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED));
                    }else{
                        availableObject.getAvailableProfiles().add(profile);
                        availableObject.getProfiles().add(new AvailableSelfServiceObjects.DeployableWithStatus(profile,
                                AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED));
                    }
                }
            }
        } catch (NamingException e) {
            jamfLog.error("Error looking up config profiles for mobile device: "+md.getId()+". Reason: "+e.getMessage());
        }

        // ----- MDM Profile Update -----
        availableObject.setMDMProfileUpdateNeeded(MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isPromptToUpdateMDMProfile()
            && MDMAccessRightsHelper.getMdmAccessRights().isDeviceEligibleForUpdate(md));

        return availableObject;
    }

	// Pending wins over every other state, so an app that is pending and not installed reports
	// PENDING; an app that is installed and up to date reports INSTALLED.
	private AvailableSelfServiceObjects.SSDeployableStatus getAppStatus(MobileDevice md, MobileDeviceApp app) {
		if (md.isAppPending(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.PENDING;
		} else if (md.isAppUpdateNeeded(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED;
		} else if (!md.isAppInstalled(app)) {
			return AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED;
		} else {
			return AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED;
		}
	}

	public static void recalculateGroupMembership(MobileDevice mobileDevice) {
		// Recalculates membership in every mobile device group.
		MobileDeviceGroup.recalculateDeviceMembership(mobileDevice);
	}

	public static void recalculateGroupMembershipForDeviceSite(MobileDevice mobileDevice) {
		// Recalculates membership only for groups in the device's site.
		MobileDeviceGroup.recalculateDeviceMembership(mobileDevice, true);
	}

	// Replaces the extension attribute values of the device's current report. Existing rows are
	// deleted, then each attribute's value is inserted in one batch with a date value parsed from
	// the same text.
	public static void updateExtensionAttributes(MobileDevice mobileDevice) {
		PreparedStatement ps = null;

		try {
			String DELETE_EAS = "DELETE FROM mobile_device_extension_attribute_values WHERE report_id=?";

			ps = DataSource.prepareStatementForExecute(DELETE_EAS);

			ps.setInt(1, mobileDevice.getReportID());

			DataSource.execute(ps);

			String INSERT_EAS = "INSERT INTO mobile_device_extension_attribute_values (report_id, mobile_device_extension_attribute_id, value_on_client, date_value_epoch)  VALUES(?, ?, ?, ?)";

			ps = DataSource.prepareStatementForExecute(INSERT_EAS);

			List<MobileDeviceExtensionAttribute> eas = mobileDevice.getExtensionAttributes();

			for (MobileDeviceExtensionAttribute ea : eas) {
				ps.setInt(1, mobileDevice.getReportID());
				ps.setInt(2, ea.getID());
				ps.setString(3, ea.getValueOnClient());
				ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
				ps.addBatch();
			}

			DataSource.executeBatch(ps);

		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	public static MobileDevice createDevice(MobileDeviceTypes type) {
		// Blank device from the helper registered for the type's helper class.
		return getInstance(type.getHelperClass()).createNewObject();
	}

	// The type comes from the row's model_identifier, and that type's helper builds the device
	// from the row.
	private T createDevice(ResultSet rs) throws SQLException {
		MobileDeviceTypes type = getDeviceType(rs);
		MobileDeviceHelper<T> helper = getInstance(type.getHelperClass());
		return helper.createNewObject(rs);
	}

	// The type comes from the shell's model identifier; the device is then filled through inflate.
	public static MobileDevice createDevice(MobileDeviceShell shell) {
		MobileDeviceTypes type = MobileDeviceTypes.findByModelId(shell.getModelIdentifier());
		MobileDevice device = getInstance(type.getHelperClass()).createNewObject();
		device.inflate(shell);
		return device;
	}

	// A missing model_identifier column is ignored, and the empty string is passed on to
	// findByModelId.
	public static MobileDeviceTypes getDeviceType(ResultSet rs) {
		String modelId = "";
		try {
			modelId = rs.getString("model_identifier");
		} catch (SQLException e) {
		}

		return getDeviceType(modelId);
	}

	public static MobileDeviceTypes getDeviceType(String modelId) {
		return MobileDeviceTypes.findByModelId(modelId);
	}

	public static List<MobileDeviceInstalledProfile> lookupConfigurationProfiles(int reportID) {
		List<MobileDeviceInstalledProfile> profiles = new LinkedList<MobileDeviceInstalledProfile>();

		// A negative report id returns an empty list without a query; report 0 is still queried.
		if (reportID < 0) {
			return profiles;
		}

		String SQL_STRING = "SELECT * FROM mobile_device_installed_profiles WHERE report_id = ? ORDER BY display_name";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, reportID);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				MobileDeviceInstalledProfile ip = new MobileDeviceInstalledProfile();
				ip.setDisplayName(rs.getString("display_name"));
				ip.setUuid(rs.getString("payload_uuid"));
				ip.setIdentifier(rs.getString("payload_identifier"));
				ip.setVersion(rs.getString("payload_version"));
				ip.setLastInstallEpoch(rs.getLong("last_install_epoch"));
				ip.setPayloadRemovalDisallowed(rs.getInt("removal_disallowed") == 1);
				profiles.add(ip);
			}

		} catch (Exception t) {
			jamfLog.error("Error looking up configuration profiles", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return profiles;
	}

	// Returns the newest report before the given one with a positive total_seconds. Example:
	// reports 5, 8 and 12 with 12 given return 8. No earlier report gives -1.
	public static int getPreviousReportID(int mobileDeviceID, int reportID) {
		int prevReportID = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = ("SELECT MAX(report_id)" +
				" FROM reports" +
				" WHERE mobile_device_id = ?" +
				" AND total_seconds > 0" +
				" AND report_id < ?");
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, mobileDeviceID);
			ps.setInt(2, reportID);

			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				prevReportID = rs.getInt(1);
				if (rs.wasNull()) {
					// No earlier report was found
					prevReportID = -1;
				}
			}
		} catch (Exception t) {
			jamfLog.error("Unable to get previous report id", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return prevReportID;
	}

	// Removes devices whose report id is below 0; report id 0 is kept.
	public static <T extends MobileDeviceShell> void removeInvalidReportIDs(List<T> matchingMobileDevices) {
		CollectionUtils.remove(matchingMobileDevices, new Selector<T>() {
			@Override
			public boolean matches(T o) {
				return o.getReportID() < 0;
			}
		});
	}

	@Deprecated
	public static void removePersonalDevices(List<MobileDeviceShell> matchingMobileDevices) {
		List<MobileDeviceShell> objectsToKeep = new LinkedList<MobileDeviceShell>();

		for (MobileDeviceShell md : matchingMobileDevices) {
			if (!md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// Same filtering as removePersonalDevices, for lists of full devices.
	public static void removePersonalDevicesFromList(List<MobileDevice> matchingMobileDevices) {
		List<MobileDevice> objectsToKeep = new LinkedList<MobileDevice>();

		for (MobileDevice md : matchingMobileDevices) {
			if (!md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// The reverse filter: only personal devices stay, in their original order.
	public static <T extends MobileDeviceShell> void removeInstitutionalDevices(List<T> matchingMobileDevices) {
		List<T> objectsToKeep = new LinkedList<T>();

		for (T md : matchingMobileDevices) {
			if (md.isPersonal()) {
				objectsToKeep.add(md);
			}
		}

		matchingMobileDevices.clear();
		matchingMobileDevices.addAll(objectsToKeep);
	}

	// Returns the given ids that are managed in the denormalized table, in the order the database
	// returns them.
	public static Collection<Integer> getManagedMobileDeviceIDs(Collection<Integer> mobileDeviceIDs) {
		List<Integer> results = new LinkedList<Integer>();

		String sql = "SELECT mobile_device_id FROM mobile_devices_denormalized " +
			"WHERE is_managed=1 AND mobile_device_id IN " + SQLUtils.generateInClause(mobileDeviceIDs);

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				results.add(rs.getInt("mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("Error filtering mobile device IDs by is_managed", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	@Override
	public void readyForObjectView(MobileDevice mobileDevice) {
		fillMDMCommands(mobileDevice);
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Metrics are only collected through the iOS device helper
		if (!getParentObject().getClass().getSimpleName().equals("MobileIOSDevice")) {
			// Any other parent type returns null rather than an empty list.
			return null;
		}

		// Thirteen groups, each counted by OS version and labelled with an iOS prefix, including
		// the Android and Apple TV groups.
		List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Managed, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Unmanaged, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPad, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPad%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPad, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPad%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPod, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPod%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPod, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPod%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagediPhone, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'iPhone%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagediPhone, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'iPhone%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagedAppleTV, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier LIKE 'AppleTV%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagedAppleTV, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier LIKE 'AppleTV%' GROUP BY os_version"));
		// The Android groups are whatever matches none of the iPad, iPod, iPhone or AppleTV model
		// prefixes.
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.ManagedAndroid, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 1 AND model_identifier NOT LIKE 'iPad%' AND model_identifier NOT LIKE 'iPod%'AND model_identifier NOT LIKE 'iPhone%'AND model_identifier NOT LIKE 'AppleTV%' GROUP BY os_version"));
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.UnmanagedAndroid, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_managed = 0 AND model_identifier NOT LIKE 'iPad%' AND model_identifier NOT LIKE 'iPod%'AND model_identifier NOT LIKE 'iPhone%'AND model_identifier NOT LIKE 'AppleTV%'  GROUP BY os_version"));
		// Shared counts multi-user devices whether managed or not.
		metrics.addAll(buildFrequencyDistributionList(MetricTypeQualifier.Shared, "SELECT COUNT(*) AS cnt,CONCAT('iOS ',os_version) AS metricType FROM mobile_devices_denormalized WHERE is_device_multiuser = 1 GROUP BY os_version"));
		return metrics;
	}

	// Reads mobile_devices, so devices without a denormalized row are included.
	public static Set<Integer> getAllMobileDeviceIds() {
		Set<Integer> results = new HashSet<Integer>();

		PreparedStatement ps = null;
		ResultSet rs = null;

		String sql = "SELECT mobile_device_id FROM mobile_devices";

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				results.add(rs.getInt("mobile_device_id"));
			}
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		return results;
	}

	// tryDecrypt returns null when it cannot decrypt, so values that fail to decrypt pass through
	// unchanged.
	private static String decryptIfPossible(String str) {
		String decryptedStr = PasswordService.tryDecrypt(str);
		return decryptedStr != null ? decryptedStr : str;
	}

	// Applies proximities to each shell in turn.
	public static void loadIBeaconProximities(Collection<MobileDeviceShell> matchingMobileDevices) {
		for (MobileDeviceShell device : matchingMobileDevices) {
			IBeaconHelper.applyIBeaconDeviceProximities(device);
		}
	}

	// Returns the APNs token and UDID as a pair, or null when no row matches or the query fails;
	// the finally block closes the statement after the return value is built.
	public static Pair<String, String> lookupAPNTokenAndUDIDFromID(int id) {
		final String SQL = "SELECT apn_token, udid FROM mobile_devices WHERE mobile_device_id = ?";

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DataSource.prepareStatementForExecuteQuery(SQL);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
			}
			return null;
		} catch (SQLException e) {
			jamfLog.error("Failed looking up apn_token and udid from id: " + id, e);
			return null;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

}
