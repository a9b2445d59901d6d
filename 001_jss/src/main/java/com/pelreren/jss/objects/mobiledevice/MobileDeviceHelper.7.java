package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objectmanagement.CRUDObjectHashCriteria;
import com.pelreren.jss.objectmanagement.CRUDObjectRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Lists the Android, iOS and Apple TV helpers as dependencies of this helper.
 */
@DependsOn(value = {AndroidHelper.class, MobileIOSDeviceHelper.class,AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice>  extends CRUDHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);
    // This one static cache is shared by every subclass, and every lookup below goes through it.
    // Each selector pairs a hash criteria with a key, and matches() confirms the hit.
    protected static final ObjectManager<MobileDevice> objectManager = new ObjectManager<MobileDevice>(0,getHashMaps());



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

        // With no search terms there is nothing to match, so an empty list is returned without
        // touching the database.
        if (searchTerms.isEmpty()) {
            return results;
        }

        // Get all the possible report IDs -- either for all devices or for visible devices defined by the current site
        List<Integer> reportIDs = new ArrayList<Integer>();
        // A null site searches every device. Otherwise only devices visible in that site are
        // searched.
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
            // Closing here and again in finally means the result set is released whether or not
            // the loop throws.
            DataSource.closeResultSet(ps, rs);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        final Map<String, MobileDeviceHTMLResponse.SearchResultCategory> appsWithReportIDs = new HashMap<String, MobileDeviceHTMLResponse.SearchResultCategory>();

        if (!reportIDs.isEmpty()) {
            // Create the SQL based on the search terms
            StringBuffer sql = new StringBuffer("SELECT report_id, application_name, application_version, application_short_version  FROM mobile_device_installed_applications WHERE report_id IN %batch% AND ");
            sql.append("(");

            boolean firstTerm = true;
            for (String s : searchTerms) {
                boolean negative = s.startsWith("-");

                if (!firstTerm) {
                    // The connector is chosen by the term being added, not the one before it. A
                    // "-" term is joined with AND so it narrows the match, and any other term is
                    // joined with OR. The first term gets no connector.
                    sql.append(negative ? " AND " : " OR ");
                }

                sql.append("(");
                sql.append(SQLUtils.getSearchPredicate("application_name", s));

                // Version filters are attached only to positive terms. Negative terms never get a
                // version clause, which is why prepare() binds no version values for them.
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
                // The report IDs fill %batch%. If a query error is caught here, any categories
                // already gathered are still returned.
                DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>() {
                    @Override
                    public void prepare(PreparedStatement ps) throws SQLException {
                        // Parameters must be bound in exactly the order the placeholders were
                        // appended above. Each negative term binds one value. Each positive term
                        // binds its name and then one value per version. For example, terms
                        // ["Maps", "-Game"] and versions ["1.*"] bind "Maps", "1.%", "Game".
                        int index = 1;
                        for (String s : searchTerms) {
                            boolean negative = s.startsWith("-");

                            if (negative) {
                                // The leading "-" only marks the term as negative while building
                                // the SQL. The bound value is the term without it.
                                s = s.substring(1);
                            }

                            // A user "*" wildcard becomes the SQL LIKE wildcard "%", so "Map*" is
                            // bound as "Map%".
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

                        // Rows are grouped by full name, so one category collects the report IDs
                        // of every device that has that app at that version.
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

        // Negative IDs, including the -1 used for "not found", return null without consulting the
        // cache or the database.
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
        // An unparsable string stays -1 and is passed through to getDeviceShell as is.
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
                    // The key is only the string hash. matches() does the exact comparison, so
                    // hash collisions between names do not return the wrong device.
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
                        // Only the first row is used if several devices share a display name.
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
        final Map<String,MobileDeviceShell> output = new HashMap<String,MobileDeviceShell>();

        // Serial numbers are encoded here because they are placed directly into the IN clause
        // rather than bound as parameters.
        Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);

        // A null or empty set of serial numbers returns an empty map without a query.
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
                    // The map is keyed by the serial number the device reports. If two rows share
                    // one, the later row wins. Devices loaded here are not added to the shared
                    // cache.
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

        if (StringUtils.isNotBlank(macAddress)) {

            // A non-blank but malformed address returns null before any cache or database lookup.
            if (!StringUtils.isValidMACAddress(macAddress)) {
                // Fail validation here
                return null;
            }

            final String unformattedMacAddress = macAddress;
            final String finalMacAddress = StringUtils.formatMACAddress(macAddress);
            // The address is matched in three forms: formatted, exactly as given, and URL-decoded
            // then formatted. This lets an address that arrived encoded still match the stored
            // value.
            final String urlDecodedMacAddress = getURLDecodedMacAddress(macAddress);

            CRUDObjectSelector<MobileDevice> selectWIFIMac =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    // The cache matches only the formatted form, while the database query below
                    // accepts any of the three forms.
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

            // The Wi-Fi address is tried first. The Bluetooth address is tried only when no Wi-Fi
            // match exists, so a Wi-Fi hit wins over a Bluetooth one.
            MobileDevice device = objectManager.getItem(selectWIFIMac, requestWIFIMac);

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

    // Returns the input URL-decoded, trimmed and formatted. Decoding failures are logged at debug
    // level and leave the default value.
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

        if (StringUtils.isNotBlank(udid)) {

            CRUDObjectSelector<MobileDevice> selectUDID =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    // The cache match ignores case, while the database query compares the UDID as
                    // given.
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
        if (StringUtils.isNotBlank(token)) {
            CRUDObjectSelector<MobileDevice> selectAPN =
            new CRUDObjectSelector<MobileDevice>() {

                @Override
                public boolean matches(MobileDevice object) {
                    // The token must match exactly. A blank token returns -1 without any lookup.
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

                    // A token hit loads the device through getMobileDeviceByID, so it is also
                    // cached under its ID rather than built from this query.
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
                // -1 signals that no device holds this token, matching the value
                // getMobileDeviceByID treats as absent.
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
        // The synced computer is found through the device's stored computer ID.
        return ComputerHelper.getComputerByID(device.getComputerID());
    }

    public static List<MobileDeviceExtensionAttribute> getExtensionAttributeValues(MobileDeviceShell mobileDevice) {
        // Passes -1 as the second argument to the two-argument overload.
        return getExtensionAttributeValues(mobileDevice, -1);
    }
}
