package com.pelreren.jss.objects.computer;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.DataSource.BatchSelector;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse.SearchResultCategory;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition.LicensedSoftwareCompareType;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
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
 * Data access helpers for computers that build SQL by hand and read result sets into shells or
 * aggregated usage categories.
 */
public class ComputerHelper extends CRUDHelper<Computer> {
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    /**
     * Builds the select statement joining computers with computers_denormalized.
     *
     * @return The joined query without a WHERE clause
     */
    private static String getComputerJoinedQuery() {
        // Every column is aliased so callers can read it by plain column name through ResultSet
        // getters, whichever table it comes from.
        String sqlQuery = "SELECT computers.computer_id AS computer_id, computers.push_magic AS push_magic, computers.apn_token AS apn_token, computers.platform AS platform, computers.udid AS udid, computers.device_certificate AS device_certificate, computers.mdm_certificate as mdm_certificate,computers.mac_address AS mac_address, computers.alt_mac_address AS alt_mac_address, computers.computer_name AS computer_name, computers.asset_tag AS asset_tag, computers.last_ip AS last_ip, computers.last_reported_ip AS last_reported_ip, computers.bar_code_1 AS bar_code_1, computers.bar_code_2 AS bar_code_2, computers.default_distribution_point_id AS default_distribution_point_id, computers.default_netboot_server_id AS default_netboot_server_id, computers.default_software_update_server_id AS default_software_update_server_id, computers.jamf_version AS jamf_version, computers.initial_entry_date_epoch AS initial_entry_date_epoch, computers.management_username AS management_username, computers.management_password_encrypted AS management_password_encrypted, computers.mdm_access_rights AS mdm_access_rights, computers.user_removed_mdm_profile AS user_removed_mdm_profile, computers.default_distribution_server_id AS default_distribution_server_id, computers.mdm_cert_dirty AS mdm_cert_dirty, computers.requires_token_update AS requires_token_update, computers.logged_in_user AS logged_in_user, computers.delay_user_mdm AS delay_user_mdm, computers.ble_capable AS ble_capable, computers_denormalized.computer_id, computers_denormalized.last_contact_time_epoch AS last_contact_time_epoch, computers_denormalized.last_report_date_epoch AS last_report_date_epoch, computers_denormalized.last_cloud_backup_date_epoch AS last_cloud_backup_date_epoch, computers_denormalized.last_report_id AS last_report_id, computers_denormalized.last_enrolled_date_epoch AS last_enrolled_date_epoch, computers_denormalized.last_patch_update_date_epoch AS last_patch_update_date_epoch, computers_denormalized.is_managed AS is_managed, computers_denormalized.jamf_binary_version AS jamf_binary_version, computers_denormalized.last_location_id AS last_location_id, computers_denormalized.username AS username, computers_denormalized.realname AS realname, computers_denormalized.email AS email, computers_denormalized.department_id AS department_id, computers_denormalized.building_id AS building_id, computers_denormalized.department_name AS department_name, computers_denormalized.building_name AS building_name, computers_denormalized.room AS room, computers_denormalized.phone AS phone, computers_denormalized.position AS position, computers_denormalized.make AS make, computers_denormalized.model AS model, computers_denormalized.model_identifier AS model_identifier, computers_denormalized.nic_speed AS nic_speed, computers_denormalized.optical_drive AS optical_drive, computers_denormalized.boot_rom AS boot_rom, computers_denormalized.total_ram_mb AS total_ram_mb, computers_denormalized.open_ram_slots AS open_ram_slots, computers_denormalized.bus_speed_mhz AS bus_speed_mhz, computers_denormalized.serial_number AS serial_number, computers_denormalized.processor_speed_mhz AS processor_speed_mhz, computers_denormalized.processor_count AS processor_count, computers_denormalized.core_count AS core_count, computers_denormalized.mdm_capability AS mdm_capability, computers_denormalized.processor_type AS processor_type, computers_denormalized.processor_architecture AS processor_architecture, computers_denormalized.smc_version AS smc_version, computers_denormalized.battery_capacity AS battery_capacity, computers_denormalized.file_vault_1_status AS file_vault_1_status, computers_denormalized.file_vault_1_status_percent AS file_vault_1_status_percent, computers_denormalized.file_vault_2_status AS file_vault_2_status, computers_denormalized.lvm_managed_boot_partition AS lvm_managed_boot_partition, computers_denormalized.file_vault_2_recovery_key_type AS file_vault_2_recovery_key_type, computers_denormalized.file_vault_2_recovery_key_valid AS file_vault_2_recovery_key_valid, computers_denormalized.file_vault_2_institutional_key_present AS file_vault_2_institutional_key_present, computers_denormalized.file_vault_2_eligibility_message AS file_vault_2_eligibility_message, computers_denormalized.disk_encryption_configuration AS disk_encryption_configuration, computers_denormalized.hard_drive_size_mb AS hard_drive_size_mb, computers_denormalized.smart_status AS smart_status, computers_denormalized.boot_drive_percent_full AS boot_drive_percent_full, computers_denormalized.boot_drive_available_mb AS boot_drive_available_mb, computers_denormalized.operating_system_name AS operating_system_name, computers_denormalized.operating_system_version AS operating_system_version, computers_denormalized.operating_system_build AS operating_system_build, computers_denormalized.operating_system_comparable AS operating_system_comparable, computers_denormalized.service_pack AS service_pack, computers_denormalized.master_password_set AS master_password_set, computers_denormalized.active_directory_status AS active_directory_status, computers_denormalized.number_of_available_updates AS number_of_available_updates, computers_denormalized.applecare_id AS applecare_id, computers_denormalized.po_number AS po_number, computers_denormalized.vendor AS vendor, computers_denormalized.leased AS leased, computers_denormalized.purchased AS purchased, computers_denormalized.bus_speed_mhz AS bus_speed_mhz, computers_denormalized.purchased AS purchased, computers_denormalized.lease_date_epoch AS lease_date_epoch, computers_denormalized.po_date_epoch AS po_date_epoch, computers_denormalized.warranty_date_epoch AS warranty_date_epoch, computers_denormalized.purchase_price AS purchase_price, computers_denormalized.life_expectancy AS life_expectancy, computers_denormalized.purchasing_account AS purchasing_account, computers_denormalized.purchasing_contact AS purchasing_contact, computers_denormalized.itunes_store_account_is_active AS itunes_store_account_is_active, computers_denormalized.itunes_store_account_hash AS itunes_store_account_hash FROM computers LEFT JOIN computers_denormalized ON computers.computer_id = computers_denormalized.computer_id";
        return sqlQuery;
    }

    /**
     * Loads computer shells with their details for the given ids.
     *
     * @param ids
     * @return The computer shells found
     */
    public static List<ComputerShell> getComputers(Collection<Integer> ids) {
        // The filter is on computers_denormalized.computer_id, so a computer without a
        // denormalized row is not returned even though the join is a LEFT JOIN. batchSelect fills
        // %batch% with the ids.
        return DataSource.batchSelect(getComputerJoinedQuery() + " WHERE computers_denormalized.computer_id IN %batch%", ids, new BatchSelector<ComputerShell>() {

            @Override
            public ComputerShell process(ResultSet rs) throws SQLException {
                // The same row feeds both the base fields and the details, so this query must keep
                // every column that either reader expects.
                ComputerShell shell = new ComputerShell(rs);
                shell.addDetails(rs);
                return shell;
            }
        });
    }

    /**
     * Searches the application usage logs, restricted to the current site if one is given
     *
     * @param currentSite
     * @param searchTerms
     * @param searchVersions
     * @return The matching applications with their usage per computer
     */
    public static List<SearchResultCategory> getComputersByApplicationUsage(Site currentSite, List<String> searchTerms, List<String> searchVersions) {
        // Results are grouped by application name plus version. Each group keeps total foreground
        // minutes and minutes per computer.
        List<SearchResultCategory> results = new ArrayList<SearchResultCategory>();

        // With no terms the clause below would be an empty "()" and the SQL would be invalid, so
        // an empty list is returned instead.
        if (searchTerms.isEmpty()) {
            return results;
        }

        StringBuffer sql = new StringBuffer("SELECT computer_id, application_name, application_version, minutes_foreground FROM application_usage_logs WHERE minutes_foreground>0 AND ");

        // When no site is given, logs from all computers are searched.
        if (currentSite != null) {
            sql.append("computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND ");
        }

        sql.append("(");
        boolean firstTerm = true;
        for (String s : searchTerms) {
            // A term starting with "-" is a negative term. It joins the previous term with AND
            // instead of OR, and it never gets a version clause. The first term has no joiner,
            // whatever its sign.
            boolean negative = s.startsWith("-");
            if (!firstTerm) {
                sql.append(negative ? " AND " : " OR ");
            }
            sql.append("(");
            // The binding loop below sets exactly one value per term for this predicate. It
            // therefore relies on getSearchPredicate emitting a single placeholder.
            sql.append(SQLUtils.getSearchPredicate("application_name", s));

            // Version predicates are repeated inside every positive term. For example, terms [A,
            // B] with versions [1, 2] give (A AND (1 OR 2)) OR (B AND (1 OR 2)).
            if (!searchVersions.isEmpty() && !negative) {
                sql.append(" AND ");
                sql.append("(");
                boolean firstVersion = true;
                for (String v : searchVersions) {
                    boolean negativeVersion = v.startsWith("-");
                    // A negative version joins the previous version with AND, so "-2" excludes
                    // that version from the other matches.
                    if (!firstVersion) {
                        sql.append(negativeVersion ? " AND " : " OR ");
                    }
                    sql.append(SQLUtils.getSearchPredicate("application_version", v));
                    firstVersion = false;
                }
                sql.append(")");
            }

            sql.append(")");
            firstTerm = false;
        }
        sql.append(")");
        
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

            // Parameters must be bound in the same order the SQL was built: the term first, then
            // that term's versions, and versions only for positive terms. Changing one loop
            // without the other shifts every placeholder.
            int index = 1;
            for (String s : searchTerms) {
                boolean negative = s.startsWith("-");
                if (negative) {
                    // The "-" marker only decides the SQL shape and is removed before binding. The
                    // '*' wildcard becomes SQL '%'; for example, "Saf*" binds as "Saf%".
                    s = s.substring(1);
                }
                ps.setString(index++, s.replace('*','%'));
                if (!negative) {
                    for (String v : searchVersions) {
                        if (v.startsWith("-")) {
                            v = v.substring(1);
                        }
                        ps.setString(index++, v.replace('*','%'));
                    }
                }
            }

            Map<String, SearchResultCategory> appsWithComputerIDs = new HashMap<String, SearchResultCategory>();
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                SearchResultCategory category = new SearchResultCategory();
                final int computerID = rs.getInt("computer_id");
                final int minutes = rs.getInt("minutes_foreground");
                category.setName(rs.getString("application_name"));
                category.setVersion(rs.getString("application_version"));

                // Rows for the same name and version merge into one category, so a category
                // appears once however many log rows match it.
                if (appsWithComputerIDs.containsKey(category.getFullName())) {
                    category = appsWithComputerIDs.get(category.getFullName());
                } else {
                    appsWithComputerIDs.put(category.getFullName(), category);
                }

                category.addMinutes(rs.getInt("minutes_foreground"));
                if (category.getMinutesByComputerID().containsKey(computerID)) {
                    // Repeated rows for the same computer add to its minutes, while the computer
                    // id is listed only once.
                    category.getMinutesByComputerID().put(computerID, minutes + category.getMinutesByComputerID().get(computerID));
                } else {
                    category.getComputerIDs().add(computerID);
                    category.getMinutesByComputerID().put(computerID, minutes);
                }

            }
            DataSource.closeResultSet(ps, rs);

            // The result order follows HashMap iteration, so it is unspecified.
            for (String appName : appsWithComputerIDs.keySet()) {
                SearchResultCategory category = appsWithComputerIDs.get(appName);
                results.add(category);
                jamfLog.debug(category.getFullName() + ":" + category.getMinutesByComputerID().toString());
            }
        } catch (Exception e) {
            // Any failure is logged and the results gathered so far are returned, which is
            // normally an empty list.
            jamfLog.error(e, e);
            return results;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    
    
    /**
     * Aggregates foreground usage for the applications that define a licensed software, limited to
     * its computers. The result shape matches the application usage search.
     */
    public static List<SearchResultCategory> getComputersByLicensedSoftwareUsage(final LicensedSoftware licensedSoftware) {
        List<SearchResultCategory> results = new ArrayList<SearchResultCategory>();

        // With no applications the OR group would be empty and the SQL invalid.
        if (licensedSoftware.getApplications().isEmpty()) {
            return results;
        }

        StringBuffer sql = new StringBuffer("SELECT computer_id, application_name, application_version, minutes_foreground FROM application_usage_logs WHERE minutes_foreground>0 AND ");

        // batchSelect replaces %batch% with each chunk of computer ids and runs the query once per
        // chunk. All chunks fill the same map.
        sql.append("computer_id IN %batch% AND ");

        sql.append("(");
        boolean firstTerm = true;
        for (LicensedSoftwareDefinition application : licensedSoftware.getApplications()) {
            if (!firstTerm) {
                sql.append(" OR ");
            }
            sql.append("(");
            sql.append("application_name=?");

            // An empty version matches on the name alone, and it adds no placeholder.
            if (!application.getVersion().equals("")) {
                if (application.getCompareType().equals(LicensedSoftwareCompareType.LIKE)) {
                    sql.append(" AND application_version LIKE ?");
                } else {
                    sql.append(" AND application_version = ?");
                }
            }

            sql.append(")");
            firstTerm = false;
        }
        sql.append(")");
        
        try {

            final Map<String, SearchResultCategory> appsWithComputerIDs = new HashMap<String, SearchResultCategory>();
            DataSource.batchSelect(sql.toString(), licensedSoftware.getComputerIDs(), new BatchSelector<Void>() {

                // This must walk the applications in the same order and with the same version
                // checks as the SQL loop above, or the values bind to the wrong placeholders. It
                // runs once for each batch statement.
                public void prepare(PreparedStatement ps) throws SQLException {
                    int index = 1;
                    for (LicensedSoftwareDefinition application : licensedSoftware.getApplications()) {
                        ps.setString(index++, application.getName());
                        if (!application.getVersion().equals("")) {
                            if (application.getCompareType().equals(LicensedSoftwareCompareType.LIKE)) {
                                // Wildcards in the stored version are escaped, then '%' is
                                // appended, so LIKE is a prefix match. For example, "10.1" binds
                                // as "10.1%" and matches "10.1.3" and also "10.12".
                                ps.setString(index++, EncodingUtils.encodeSqlLikeWildcards(application.getVersion()) + '%');
                            } else {
                                ps.setString(index++, application.getVersion());
                            }
                        }
                    }
                }

                // Rows are merged into the shared map as a side effect. The returned list of nulls
                // is not used.
                public Void process(ResultSet rs) throws SQLException {
                    SearchResultCategory category = new SearchResultCategory();
                    final int computerID = rs.getInt("computer_id");
                    final int minutes = rs.getInt("minutes_foreground");
                    category.setName(rs.getString("application_name"));
                    category.setVersion(rs.getString("application_version"));

                    if (appsWithComputerIDs.containsKey(category.getFullName())) {
                        category = appsWithComputerIDs.get(category.getFullName());
                    } else {
                        appsWithComputerIDs.put(category.getFullName(), category);
                    }

                    // Minutes add up across batches too, because the map outlives each batch.
                    category.addMinutes(rs.getInt("minutes_foreground"));
                    if (category.getMinutesByComputerID().containsKey(computerID)) {
                        category.getMinutesByComputerID().put(computerID, minutes + category.getMinutesByComputerID().get(computerID));
                    } else {
                        category.getComputerIDs().add(computerID);
                        category.getMinutesByComputerID().put(computerID, minutes);
                    }
                    return null;
                }
            });

            for (String appName : appsWithComputerIDs.keySet()) {
                SearchResultCategory category = appsWithComputerIDs.get(appName);
                results.add(category);
                jamfLog.debug(category.getFullName() + ":" + category.getMinutesByComputerID().toString());
            }
        } catch (Exception e) {
            // Errors are logged and the categories built before the failure are still returned.
            jamfLog.error(e, e);
        }

        return results;
    }
}
