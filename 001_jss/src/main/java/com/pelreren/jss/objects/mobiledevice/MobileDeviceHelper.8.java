package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.MobileDeviceUnEnrolled;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRightsHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@DependsOn({AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    protected static final ObjectManager<MobileDevice> objectManager =
            new ObjectManager<MobileDevice>(0, getHashMaps());

    protected static Map<String, String> modelNamesByCode = null;

    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(MobileDeviceShell mobileDevice,
                                                                                   int type) {
        List<MobileDeviceExtensionAttribute> attributes;
        // A type of -1 means every extension attribute; any other value filters attributes by that
        // type.
        if (type == -1) {
            // Copied into a new list so setting client values mutates only the returned objects'
            // container, not the helper's list itself.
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
                // Each row is matched against every attribute, so cost is rows times attributes;
                // attributes with no stored row keep whatever value they already had.
                for (MobileDeviceExtensionAttribute attribute : attributes) {
                    if (attribute.getID() == attributeID) {
                        attribute.setValueOnClient(rs.getString("value_on_client"));
                    }
                }
            }
        } catch (SQLException e) {
            // On SQL failure the attributes are still returned, possibly with only some values
            // filled.
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return attributes;
    }

    public static void lookupExtensionAttributesForMobileDevices(List<MobileDevice> mobileDevices) {

        Map<Integer, MobileDevice> mobileDevicesByReportID = getMobileDevicesByReportID(mobileDevices);

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The IN list is concatenated rather than bound because the number of ids varies; it
            // holds only integers built by getReportIDsForInQuery.
            String STATEMENT_SELECT_ALL =
                    "SELECT * FROM mobile_device_extension_attribute_values WHERE report_id IN " +
                            getReportIDsForInQuery(mobileDevices);
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int id = rs.getInt("report_id");
                // Rows for report ids not in the input list are skipped; if two devices share a
                // report id, only the last one put into the map receives values.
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
            // A later device with the same report id replaces an earlier one, so the map can hold
            // fewer entries than the list.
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
        // An empty list would render as (), which is not a valid IN list; (-1) keeps the statement
        // well-formed and matches no rows, assuming report ids are never negative.
        if (mobileDevices.isEmpty()) {
            return "(-1)";
        }
        // List.toString renders [2, 6, 10]; swapping the brackets yields (2, 6, 10), ready to
        // append after IN. The ids are ints, so nothing in the clause comes from free text.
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

    public static boolean nameExists(MobileDevice mobileDevice) {
        MobileDeviceShell existing =
                getInstance(mobileDevice).getMobileDeviceByName(mobileDevice.getName());
        // A match on the device's own id is not a clash, so renaming a device to its current name
        // passes.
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

        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            CellularTechnologyOptions[] allOptions = CellularTechnologyOptions.values();
            for (CellularTechnologyOptions o : allOptions) {
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }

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

    public static Map<String, String> getModelNamesByCode() {
        // Lazily loaded once and cached; the check-then-assign is not synchronized, so concurrent
        // first calls may each build the map.
        if (modelNamesByCode == null) {
            // The map is assigned before parsing, so a failed parse leaves it empty or partial and
            // no later call retries.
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
                    // Missing child elements default to empty strings, so an entry lacking
                    // model_name is stored under the key "".
                    String modelName = "";
                    String displayName = "";
                    for (Element nodeDef : nodeDefs) {
                        if (nodeDef.getName().equals("model_name")) {
                            modelName = nodeDef.getValue();
                        } else if (nodeDef.getName().equals("display_name")) {
                            displayName = nodeDef.getValue();
                        }
                    }
                    // A repeated model_name overwrites the earlier display name.
                    modelNamesByCode.put(modelName, displayName);
                }
            } catch (Exception e) {
                jamfLog.error("Error reading computer models: " + e);
            }
        }
        return modelNamesByCode;
    }

    public static String getModelDisplay(String model) {
        // Returns null for a model code not found in the file.
        return getModelNamesByCode().get(model);
    }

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
                // Memberships pointing at a group that no longer resolves are dropped rather than
                // returned as null.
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
                // History is keyed by assignment time, so two entries with the same epoch value
                // collapse into one.
                mobileDevice.getLocationHistory().put(DateUtils.getGCFromEpoch(rs.getLong("date_assigned_epoch")),
                        new LocationInformation(rs));
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up Font Reports: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public static LocationInformation getMobileDeviceLocationInformation(int mobileDeviceID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        LocationInformation li = null;
        // If the device has no denormalized row, locationID stays 0 and the second query runs with
        // 0, normally finding nothing, so null is returned.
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
            // The first statement is closed before ps and rs are reused; the finally block closes
            // whatever the second query left open.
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
        // Devices that are not MDM capable are silently skipped, since the command could not be
        // delivered.
        if (mobileDevice.isMDMCapable()) requestInventoryUpdate(user, mobileDevice.getId());
    }

    /**
     * Schedules an inventory update.
     *
     * @param user   The user requesting the update
     * @param mdmMDID The ID of the mobile device to update.
     */
    public static void requestInventoryUpdate(Account user, int mdmMDID) {
        // The command is always built as the iPhone MDM type, whatever kind of device the id
        // belongs to.
        CommandFactory.insertCommand(
                CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UpdateInventory, mdmMDID),
                user);
    }

    // Returns false only for a null shell; an already unmanaged device counts as success.
    public boolean deleteManagementInformation(MobileDeviceShell mds, boolean userUnmanaged) {
        boolean success = true;

        if (mds != null) {
            MobileDevice md = getDevice(mds.getID());
            // Only managed devices are torn down, so calling this twice does no repeated cleanup
            // or duplicate unenroll events.
            if(md.isManaged()) {
                md.setManaged(false);
                // Push magic, APNs token and unlock token are cleared so the server no longer
                // holds the credentials used to reach the device over MDM.
                md.setPushMagic("");
                md.setApnToken("");
                md.setUnlockToken("");
                md.deleteCertificate(ManagementShell.CertificateType.DEVICE);
                md.setUserRemovedMDMProfile(userUnmanaged);

                // The device record is saved before group memberships, pending commands and scope
                // entries are removed.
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

                // The unenroll event object is built only when some monitor listens for it.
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

    // The object manager keeps one index per criteria listed here; selectors must name one of
    // these criteria for hashed lookup.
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
        // The selector checks the in-memory cache by UDID; the request loads from the database
        // when the cache has no match.
        return objectManager.getItem(getUUIDSelector(uuid), getUUIDRequest(uuid));
    }

    private CRUDObjectSelector<MobileDevice> getUUIDSelector(String uuid) {
        final String finalUUID = uuid;

        CRUDObjectSelector<MobileDevice> output = new CRUDObjectSelector<MobileDevice>() {
            @Override
            public boolean matches(MobileDevice object) {
                // Matching ignores case, but the hash key below uses the exact string's hashCode,
                // so a cached device is found only when the stored key and the argument hash
                // alike.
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
                        // Only the first matching row is used; with none, null is returned.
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
        User user = UserHelper.getUserByUsername(username);
        // An unknown username still gets device-scoped results through a placeholder user that has
        // no other attributes.
        if (user == null) {
            // We still want to find out which objects are going to be in Scope for the mobile device,
            // so we attempt to create an empty user who will still be subject to the device scope
            user = new User();
            user.setUsername(username);
        }
        target.setUser(user);

        // ----- Mobile Device Apps (iOS Apps) -----
        try {
            // Each section catches its own lookup failure, so apps missing does not stop eBooks
            // and profiles from being listed.
            for (MobileDeviceApp app : DeployableObject.getInScope(target,
                    MobileDeviceAppHelper.getMobileDeviceApps(), true)) {
                // Add the mobile device app with a status
                AvailableSelfServiceObjects.SSDeployableStatus status = getAppStatus(md, app);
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
                // Only profiles with deployment method 1 are offered here; all others are skipped.
                if(profile.getDeploymentMethod() == 1)
                {
                    // Order matters: a pending profile is reported as pending even if it also
                    // needs an update or is installed.
                    if(md.isProfilePending(profile)){
                        // Pending profiles go to the pending list, while update-needed and
                        // not-installed ones go to the available list; installed ones appear only
                        // in the combined list.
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
}
