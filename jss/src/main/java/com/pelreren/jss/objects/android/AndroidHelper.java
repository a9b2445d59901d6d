/*
 * Loads, saves and converts Android device records for the generic mobile device CRUD layer. Reads
 * start from a joined query limited by model identifier; per-device details live in
 * android_device_details keyed by report ID, read by lookupDeviceDetails and fillDeviceDetails and
 * rewritten by updateDeviceDetails as a delete followed by an insert. updateDevice runs the save
 * steps in a fixed order chosen by update criteria, and the update overloads here pass the parent
 * at most installed profiles and recalculation. A synchronized, lazily built map from API level to
 * version name is parsed once from an XML file and shared with Android.getOperatingSystemName.
 */
package com.pelreren.jss.objects.android;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceTypes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.endpoints.PushProxyCheckInCapableEndpoint;
import com.pelreren.jss.pushnotification.notifications.PushProxyCheckInNotification;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AndroidHelper extends MobileDeviceHelper<Android> {
    private static Logger jamfLog = Logger.getLogger(AndroidHelper.class);

    /**
     * Stays null until the first call to getAndroidVersionsByApiLevel, which is synchronized so
     * only one thread builds it.
     */
    private static Map<Integer, String> androidNamesByApiLevel = null;

    /**
     * Built once when the class loads; the LIKE with a trailing % matches any model identifier
     * that starts with the Android type's model string.
     */
    static String ANDROID_JOINED_SQL = MobileDeviceHelper.getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.model_identifier like '" + MobileDeviceTypes.Android.getModel() + "%'";

    public AndroidHelper() {
        // Hands the parent a blank Android to work with.
        super(new Android());
    }

    @Override
    protected boolean create(Android mobileDevice) {
        return super.create(mobileDevice);
    }

    protected boolean update(Android mobileDevice, CRUDHelper.UpdateCriteria... c) {
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and retainAll
        // would throw when removing; e.g. {PURCHASING_INFO, RECALCULATE} leaves only RECALCULATE,
        // giving a one-element array.
        List<CRUDHelper.UpdateCriteria> criteria = new ArrayList<CRUDHelper.UpdateCriteria>(Arrays.asList(c));
        List<CRUDHelper.UpdateCriteria> valid = Arrays.asList(CRUDHelper.UpdateCriteria.INSTALLED_PROFILES, CRUDHelper.UpdateCriteria.RECALCULATE);
        criteria.retainAll(valid);
        CRUDHelper.UpdateCriteria[] validCriteria = new CRUDHelper.UpdateCriteria[criteria.size()];
        criteria.toArray(validCriteria);
        return super.update(mobileDevice, validCriteria);
    }

    @Override
    protected boolean update(Android mobileDevice) {
        // With no criteria given, both installed profiles and recalculation are requested.
        return super.update(mobileDevice, new CRUDHelper.UpdateCriteria[]{CRUDHelper.UpdateCriteria.INSTALLED_PROFILES, CRUDHelper.UpdateCriteria.RECALCULATE});
    }

    @Override
    public String getQuery() {
        return ANDROID_JOINED_SQL;
    }

    @Override
    protected String getBatchQuery() {
        // Uses AND because the Android query already ends with a WHERE clause; the %batch% token
        // is left in the text as is.
        return getQuery() + " AND mobile_devices.mobile_device_id IN %batch%";
    }

    @Override
    public String getManagedQuery() {
        // Also appended with AND, since the base query already has its WHERE clause.
        return ANDROID_JOINED_SQL + " and mobile_devices.is_managed = 1";
    }

    public static void requestMDMInventoryUpdate(Account u, Android device) {
        // Queues an UpdateInventory command for the device's ID, recorded against the given
        // account.
        CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.Android, MDMCommand.UpdateInventory, device.getID()), u);
    }

    public static Android getAndroidByUDID(String udid) {
        // Returns null both when no device has this UDID and when the device found is not an
        // Android.
        MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
        if (md instanceof Android)
            return (Android) md;
        return null;
    }

    public static Android getAndroidByDeviceID(int deviceID) {
        Android android = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // This query has no model filter, so an Android is built from whatever row has the ID,
            // and android_device_details is not read here; with no row or on any error the result
            // is null.
            ps = DataSource.prepareStatementForExecuteQuery(MobileDeviceHelper.getMobileDeviceJoinedQuery() + " WHERE mobile_devices.mobile_device_id = ?");
            ps.setInt(1, deviceID);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                android = new Android(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return android;
    }

    public static synchronized Map<Integer, String> getAndroidVersionsByApiLevel() {
        // Once set, the map is never reloaded, so a failed or partial load stays cached for the
        // life of the process.
        if (androidNamesByApiLevel == null) {
            androidNamesByApiLevel = loadAndroidVersions();
        }
        return androidNamesByApiLevel;
    }

    @Override
    protected boolean lookupDeviceDetails(Android device) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SQL_STRING = "SELECT * FROM android_device_details WHERE report_id = ?";
            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, device.getReportID());
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                fillDeviceDetails(device, rs);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        device.setProfiles(lookupConfigurationProfiles(device.getReportID()));
        return true;
    }

    @Override
    protected boolean fillDeviceDetails(Android device, ResultSet rs) throws SQLException {
        device.setProduct(rs.getString("product"));
        device.setAndroidModel(rs.getString("model"));
        device.setManufacturer(rs.getString("manufacturer"));
        device.setOsCodename(rs.getString("os_codename"));
        device.setBuildNumber(rs.getString("build_number"));
        device.setIncrementalVersion(rs.getString("incremental_version"));
        device.setSdkVerison(rs.getInt("sdk_version"));
        device.setBasebandVersion(rs.getString("baseband_version"));
        device.setInternalDiskAvailableMB(rs.getInt("internal_disk_available_mb"));
        device.setInternalDiskSizeMB(rs.getInt("internal_disk_size_mb"));
        device.setInternalDiskPercentFull(rs.getInt("internal_disk_percent_full"));
        device.setExternalDiskAvailableMB(rs.getInt("external_disk_available_mb"));
        device.setExternalDiskSizeMB(rs.getInt("external_disk_size_mb"));
        device.setExternalDiskPercentFull(rs.getInt("external_disk_percent_full"));
        device.setDeviceCodename(rs.getString("device_codename"));
        return true;
    }

    /**
     * Expects a root element of android_version children, each with one name and any number of
     * api_level elements; one with api levels 9 and 10 maps both keys to its name, and a later
     * version listing the same level replaces the earlier entry.
     */
    private static Map<Integer, String> loadAndroidVersions() {
        Map<Integer, String> androidNamesByApiLevelTmp = new HashMap<Integer, String>();
        try {
            // The path is resolved by ServerUtils relative to the deployed web application.
            File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/androidVersions.xml"));
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(new FileInputStream(f));
            Element defs = doc.getRootElement();
            List<Element> nodes = defs.getChildren("android_version");
            for (Element def : nodes) {
                List<Element> nodeDefs = def.getChildren();
                String name = "";
                List<Integer> apiLevels = new ArrayList<Integer>();
                for (Element nodeDef : nodeDefs) {
                    if (nodeDef.getName().equals("name"))
                        name = nodeDef.getValue();
                    else if (nodeDef.getName().equals("api_level"))
                        apiLevels.add(Integer.parseInt(nodeDef.getValue()));
                }
                // Entries are written only after all children are read, so name and api_level may
                // appear in either order; a version with no name maps its levels to an empty
                // string.
                for (Integer level : apiLevels)
                    androidNamesByApiLevelTmp.put(level, name);
            }
        } catch (Exception e) {
            jamfLog.error("Error reading android versions: " + e, e);
            jamfLog.debug("Exception", e);
        }
        return androidNamesByApiLevelTmp;
    }

    @Override
    public Android createNewObject() {
        return new Android();
    }

    @Override
    public Android createNewObject(ResultSet rs) throws SQLException {
        return new Android(rs);
    }

    @Override
    protected boolean updateDevice(Android device, List<CRUDHelper.UpdateCriteria> criteria) {
        if (criteria.contains(CRUDHelper.UpdateCriteria.PURCHASING_INFO)) {
            PurchasingInformationHelper.enterPurchasingInformation(device.getPurchasingInformation(), device);
        }
        // Location is saved only when marked changed, and the device's location ID is copied after
        // enterLocation so it takes the saved location's ID.
        if (criteria.contains(CRUDHelper.UpdateCriteria.LOCATION_INFORMATION) && device.getLocationInformation().isChanged()) {
            LocationInformationHelper.enterLocation(device.getLocationInformation(), device);
            device.setLocationID(device.getLocationInformation().getID());
        }
        updateDeviceDetails(device);
        if (criteria.contains(CRUDHelper.UpdateCriteria.INSTALLED_PROFILES)) {
            updateInstalledProfiles(device);
        }
        writeDenormalizedRecord(device);
        if (criteria.contains(CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES)) {
            updateExtensionAttributes(device);
        }
        if (criteria.contains(CRUDHelper.UpdateCriteria.RECALCULATE))
            recalculate(device);
        return true;
    }

    @Override
    protected boolean updateDeviceDetails(Android device) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // A report ID of -1 means there is no report to attach details to, so nothing is written
        // and the call counts as success.
        if (device.getReportID() == -1)
            return true;
        // The old row is deleted before the insert, so a failed insert leaves the report with no
        // details row and returns false.
        ReportHelper.deleteReports("android_device_details", device.getReportID());
        try {
            String SQL_STRING = "INSERT INTO  android_device_details " +
                    "(product, model, manufacturer, os_codename, build_number, incremental_version,"
                    + " sdk_version,  baseband_version,  internal_disk_available_mb, internal_disk_size_mb, "
                    + " internal_disk_percent_full, external_disk_available_mb, external_disk_size_mb, external_disk_percent_full, device_codename, report_id) VALUES "
                    + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, device.getProduct());
            // Saves the raw Android model, not getModel's fallback chain.
            ps.setString(2, device.getAndroidModel());
            ps.setString(3, device.getManufacturer());
            ps.setString(4, device.getOsCodename());
            ps.setString(5, device.getBuildNumber());
            ps.setString(6, device.getIncrementalVersion());
            ps.setInt(7, device.getSdkVerison());
            ps.setString(8, device.getBasebandVersion());
            ps.setInt(9, device.getInternalDiskAvailableMB());
            ps.setInt(10, device.getInternalDiskSizeMB());
            ps.setInt(11, device.getInternalDiskPercentFull());
            ps.setInt(12, device.getExternalDiskAvailableMB());
            ps.setInt(13, device.getExternalDiskSizeMB());
            ps.setInt(14, device.getExternalDiskPercentFull());
            ps.setString(15, device.getDeviceCodename());
            ps.setInt(16, device.getReportID());
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return true;
    }

    @Override
    public Android inflate(MobileDeviceShell shell) {
        Android device = new Android();
        // Only a shell with a real ID that is not already an Android is replaced by the stored
        // device; otherwise a blank Android is filled, so an Android shell's own Android fields
        // are not carried over.
        if (shell.getID() != -1 && !(shell instanceof Android)) {
            device = (Android) getInstance().getMobileDeviceByID(shell.getID());
        }
        device.setApnToken(shell.getPushToken());
        device.setBluetoothMacAddress(shell.getBluetoothMacAddress());
        device.setDeviceCertificate(shell.getDeviceCertificate());
        device.setID(shell.getID());
        device.setIpAddress(shell.getIpAddress());
        device.setLocationID(shell.getLocationID());
        device.setManaged(shell.isManaged());
        device.setSupervised(shell.isSupervised());
        device.setMdmAccessRights(shell.getMdmAccessRights());
        // Android ignores this setter, so its model identifier stays "Android".
        device.setModelIdentifier(shell.getModelIdentifier());
        device.setName(shell.getName());
        device.setPushMagic(shell.getPushMagic());
        device.setSerialNumber(shell.getSerialNumber());
        device.setUdid(shell.getUdid());
        device.setUserRemovedMDMProfile(shell.getUserRemovedMDMProfile());
        device.setWifiMacAddress(shell.getWifiMacAddress());
        device.setLocationInformation(shell.getLocationInformation());
        device.setPersonal(shell.isPersonal());
        device.setReportID(shell.getReportID());
        return device;
    }

    public static AndroidHelper getInstance() {
        // Returns the shared instance kept by the CRUDHelper registry rather than a new helper.
        return CRUDHelper.getCRUDHelper(AndroidHelper.class);
    }

    @Override
    public PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device) {
        // The device is cast to PushProxyCheckInCapableEndpoint, which Android implements; any
        // other endpoint type throws ClassCastException.
        return new PushProxyCheckInNotification((PushProxyCheckInCapableEndpoint) device);
    }

    @Override
    public List<Android> getDependsOn(CRUDObject dependency) {
        List<Android> devices = new ArrayList<Android>();
        if (dependency instanceof User) {
            for (MobileDevice device : ((User) dependency).getMobileDevices()) {
                if (device instanceof Android)
                    devices.add((Android) device);
            }
            return devices;
        }
        return super.getDependsOn(dependency);
    }
}
