package com.pelreren.jss.objects.mobiledevice;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objectmanagement.CRUDObjectsRequest;
import com.pelreren.jss.objectmanagement.CRUDObjectsSelector;
import com.pelreren.jss.objectmanagement.ObjectManager;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Loaded after the Android, iOS and Apple TV helpers it depends on.
 */
@DependsOn(value = {AndroidHelper.class, MobileIOSDeviceHelper.class, AppleTVHelper.class})
public abstract class MobileDeviceHelper<T extends MobileDevice> extends CRUDHelper<T>
{

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceHelper.class);

    // A single cache shared by every subclass and instance of this helper. Both simple-search
    // branches read from it or feed it.
    protected final static ObjectManager<MobileDevice> objectManager = new ObjectManager<>(0, getHashMaps());

    // Builds the base SELECT that joins each mobile_devices row with its denormalized inventory
    // row. Callers append their own WHERE clause, so the string must end without one and without a
    // trailing semicolon. Because of the LEFT JOIN, a device with no denormalized row still
    // appears, with those columns null.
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
        return sqlQuery;
    }

    // Counts managed devices that are not personal. On any error the failure is logged and 0 is
    // returned, so 0 can mean either no devices or a failed query.
    public static int getManagedMobileDeviceCount()
    {
        int count = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT COUNT(mobile_device_id) as cnt FROM mobile_devices_denormalized WHERE is_managed=1 AND is_personal=0");
            rs = DataSource.executeQuery(ps);

            // COUNT always returns a single row; the check only guards against an unexpected empty
            // result, leaving count at 0.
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

    // Counts managed devices flagged as personal. Like the other counts, this returns 0 on error.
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

    // Counts devices with is_managed=0, whatever is_personal is. Returns 0 on error.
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

    // Runs the same is_managed=0 count as getUnmanagedMobileDeviceCount. Returns 0 on error.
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

    // Loads every device through the joined query. On error, the devices read so far are returned
    // and the failure is logged; no exception reaches the caller.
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
                // The same row supplies both the shell's base fields and its details, so both
                // reads must happen before rs.next().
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

    // Filters on the denormalized building_id. Devices with no denormalized row have a null
    // building_id and are never returned here.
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

    // Filters on the denormalized department_id, so devices with no denormalized row are left out.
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

    // Returns the first matching row's shell, or null if nothing matches or the query fails;
    // callers must handle null.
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

    // Returns devices visible in currentSite, which may be null for all sites, that match
    // every-column simple search terms. The list is empty on error. searchTerms must not be null.
    public List<MobileDevice> getMobileDevicesBySimpleSearch(final Site currentSite, List<String> searchTerms)
    {

        List<MobileDevice> matchingDevices = new ArrayList<>();

        // With no search terms, every device in scope is served through the shared object cache.
        // With terms, the database is queried directly.
        if (searchTerms.isEmpty())
        {

            matchingDevices = objectManager.getItems(new CRUDObjectsSelector<MobileDevice>()
            {
                @Override
                public boolean matches(MobileDevice object)
                {
                    // A null site means no site restriction, so every cached device matches.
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

                    // With a site, the query is limited to the site's IDs, and devices already in
                    // the cache may be read again. With no site, only devices missing from the
                    // cache are loaded, by excluding the cached IDs. If the cache is empty, no
                    // WHERE clause is added and the whole table is read.
                    if (currentSite != null)
                        SQL_STRING += "WHERE mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " ";
                    else if (!objectsInCache.isEmpty())
                    {
                        List<Integer> ids = new ArrayList<>();
                        for (MobileDevice md : objectsInCache)
                        {
                            ids.add(md.getID());
                        }
                        // List.toString gives "[1, 2, 3]"; swapping the brackets turns it into the
                        // SQL list "(1, 2, 3)".
                        SQL_STRING += "WHERE mobile_device_id NOT IN " + ids.toString().replace('[', '(').replace(']', ')');
                    }

                    // Each branch above ends with a trailing space, so ORDER BY can be appended
                    // directly.
                    SQL_STRING += "ORDER BY display_name";

                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    try
                    {
                        ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
                        rs = DataSource.executeQuery(ps);

                        while (rs.next())
                        {
                            // New rows are added to the list passed in, and that same list is
                            // returned, so cached and newly loaded devices come back together.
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
                            // Devices with a null name sort after named ones; otherwise the order
                            // is natural String order by name.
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

            // These names are columns of mobile_devices_denormalized, searched with SELECT *. The
            // list order decides the parameter order below.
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

                // When a site is given, rows are limited to that site's device IDs before the
                // search clause is added, which is why this ends in " AND ".
                if (currentSite != null)
                    sql.append("mobile_device_id IN " + currentSite.getMobileDeviceIDsForInStatement() + " AND ");

                // The parameters bound below must match, in count and order, the placeholders this
                // call appends for the columns and terms.
                SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);

                ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

                // JDBC parameters are 1-based, and this loop binds one parameter per term per
                // column, in the same term-major order the WHERE clause was built in. With 2 terms
                // and 19 columns, indexes 1 to 38 are bound. Adding or reordering a column in
                // simpleSearchColumns shifts every later index.
                int index = 1;
                for (String searchTerm : searchTerms)
                {
                    // Only terms with an asterisk are treated as patterns. Existing SQL LIKE
                    // wildcards are encoded first, and then each '*' becomes '%'. Doing it the
                    // other way round would encode the '%' just inserted.
                    if (searchTerm.contains("*"))
                    {
                        searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
                    }

                    // A leading '-' is stripped here, after wildcard handling, so the bound value
                    // never starts with it. The term is still bound to every column; any exclusion
                    // has to come from the clause built by appendWhereClause.
                    boolean negative = searchTerm.startsWith("-");
                    if (negative)
                    {
                        searchTerm = searchTerm.substring(1);
                    }

                    for (String column : simpleSearchColumns)
                    {

                        // MAC address columns get the term with dots turned into colons and
                        // upper-cased, so "aa.bb.cc" is bound as "AA:BB:CC"; every other column
                        // gets the term unchanged.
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
                    // Each search hit is also handed to the shared cache, so later cache-based
                    // lookups can reuse it.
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

}
