/*
 * Performs a one-time database migration of computer records. In order, it runs a date migration,
 * copies SSH credentials onto computers and encrypts cleartext ones, rewrites stored model names
 * back to codes, and classifies partitions. It then moves 'user' package receipts into
 * user_receipts with home directory sizes converted to megabytes, rewrites each computer's
 * denormalized record, and moves printer, software update, service and cached receipts into their
 * own tables. Finally it renames extension attribute sections and reformats stored MAC addresses.
 * process runs these steps in a fixed order on shared ps and rs variables. Several steps sit in
 * their own try blocks that log and continue, while an Exception anywhere else reaches the outer
 * catch, skips the remaining steps and makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Schema change action whose process method carries out the whole migration; it keeps no instance
 * state.
 */
public class MigrateComputers extends DatabaseChangeAction
{
    private static final Logger jamfLog = Logger.getLogger(MigrateComputers.class);

    /**
     * Returns true unless an Exception reaches the outer catch. Steps already executed by then are
     * not undone, and the full-lookup flag is reset in the finally block either way.
     */
    public boolean process()
    {
        (new MigrateDates()).process();

        boolean succeeded = true;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // transition database so that certain SSH fields live in the right place
            String MIGRATE_SSH = "UPDATE IGNORE computers SET management_username = (SELECT username FROM ssh_accounts WHERE computer_id= computers.computer_id)";
            // The UPDATE has no WHERE clause, so every computer row is written. The correlated
            // subquery yields NULL for computers with no ssh_accounts row, so their
            // management_username becomes NULL.
            ps = DataSource.prepareStatementForExecute(MIGRATE_SSH);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // Same copy for the encrypted password. It must run before
            // encryptUnencryptedPasswords, whose update only fills computers where this column is
            // still the empty string.
            MIGRATE_SSH = "UPDATE IGNORE computers SET management_password_encrypted = (SELECT password_encrypted FROM ssh_accounts WHERE computer_id= computers.computer_id)";
            ps = DataSource.prepareStatementForExecute(MIGRATE_SSH);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // encrypt any passwords that were inserted in cleartext
            encryptUnencryptedPasswords();

            (new DiskEncryptionHelper()).refresh();

            // get list of computer ids
            String SELECT_IDS = "SELECT computer_id FROM computers";
            // Ids are collected here, before the receipt migration, and drive the per-computer
            // denormalization loop further down.
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_IDS);
            rs = DataSource.executeQuery(ps);
            List<Integer> ids = new ArrayList<Integer>();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            DataSource.closeResultSet(ps, rs);

            // revert model names stored in the database back to their model codes
            Map<String, String> modelNamesByCode = ComputerHelper.getModelNamesByCode();
            // Inverts the code-to-name map into name-to-code; if two codes share a name, whichever
            // code is put last wins.
            Map<String, String> modelCodesByName = new HashMap<String, String>();
            for (String code : modelNamesByCode.keySet()) {
                modelCodesByName.put(modelNamesByCode.get(code), code);
            }

            // Only distinct stored values are read, so the update below runs once per name rather
            // than once per report.
            String SELECT_MODELS = "SELECT DISTINCT(model_identifier) FROM hardware_reports";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_MODELS);
            rs = DataSource.executeQuery(ps);
            List<String> existingModels = new ArrayList<String>();
            while (rs.next()) {
                existingModels.add(rs.getString(1));
            }
            DataSource.closeResultSet(ps, rs);

            for (String modelInDatabase : existingModels) {
                // Values not found among the known names, such as ones already stored as codes,
                // are left as they are. Each match rewrites every hardware_reports row holding
                // that name.
                if (modelCodesByName.containsKey(modelInDatabase)) {
                    jamfLog.debug("Reverting model " + modelInDatabase + " back to " + modelCodesByName.get(modelInDatabase));
                    String UPDATE_MODEL = "UPDATE hardware_reports SET model_identifier=? WHERE model_identifier=?";
                    ps = DataSource.prepareStatementForExecute(UPDATE_MODEL);
                    ps.setString(1, modelCodesByName.get(modelInDatabase));
                    ps.setString(2, modelInDatabase);
                    DataSource.execute(ps);
                }
            }

            // Together these two updates classify partitions: names containing '(Boot Partition)'
            // become 'boot', all others 'other'. A NULL partition_name matches neither LIKE nor
            // NOT LIKE, so such rows keep their partition_type.
            String createPartitionTypeBootSql =
                    "UPDATE hard_drive_partitions SET partition_type='boot' WHERE partition_name LIKE '%(Boot Partition)%'";
            String createPartitionTypeOtherSql =
                    "UPDATE hard_drive_partitions SET partition_type='other' WHERE partition_name NOT LIKE '%(Boot Partition)%'";

            ps = DataSource.prepareStatementForExecute(createPartitionTypeBootSql);
            DataSource.execute(ps);
            ps = DataSource.prepareStatementForExecute(createPartitionTypeOtherSql);
            DataSource.execute(ps);

            // migrate user receipts
            InitializeServerThread.updateInitializationStatus("Migrating User Receipts...");

            // Records whether the bulk copy into user_receipts succeeded. The final delete of all
            // 'user' receipts further down runs only when this is true.
            boolean userReceiptsCopied = false;
            try {
                // Column mapping: package_name becomes username, detail_1 realname, detail_2
                // user_id, and detail_3 home_directory. detail_5 and detail_6 become 1 only when
                // they equal 'true', otherwise 0. The size updates below match rows by computer_id
                // and user_id, so they rely on detail_2 having been copied into user_id here.
                String STATEMENT_MIGRATE = "INSERT INTO user_receipts (computer_id, username, realname, user_id, home_directory,  admin, file_vault_1_enabled) (SELECT computer_id, package_name, detail_1, detail_2, detail_3, if(detail_5 = 'true', 1, 0), if(detail_6 = 'true', 1, 0) FROM package_receipts WHERE type='user')";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                DataSource.execute(ps);
                userReceiptsCopied = true;

            } catch (Throwable t) {
                jamfLog.error("Error user_receipts", t);
            } finally {
                DataSource.closeStatement(ps);
            }
            try {
                // Kilobyte pass. LIKE matches the letter anywhere in detail_4, so a value
                // containing several of K, M, G and T is processed by each matching pass, and the
                // update from the later pass is the one left in place.
                String SELECT_RECEIPTS = "SELECT computer_id, detail_2, detail_4 FROM package_receipts WHERE detail_4 LIKE '%K%' AND type='user'";
                ps = DataSource.prepareStatementForExecuteQuery(SELECT_RECEIPTS);
                rs = DataSource.executeQuery(ps);
                // Rows are buffered in full and the result set closed before ps is reused for the
                // update statement.
                List<Triple<String, String, String>> sizes = new ArrayList<Triple<String, String, String>>();
                while (rs.next()) {
                    sizes.add(
                            new Triple<String, String, String>(
                                    rs.getString("computer_id"),
                                    rs.getString("detail_2"),
                                    rs.getString("detail_4")));
                }
                DataSource.closeResultSet(ps, rs);

                String sql = "UPDATE user_receipts SET home_directory_size_mb=? WHERE computer_id=? AND user_id=?";
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<String, String, String> size : sizes) {
                    // A value that fails to parse keeps this 0 default, so that receipt's size is
                    // written as 0 rather than skipped.
                    Double newSize = 0D;
                    try {
                        // Strips the unit after upper-casing, then divides by 1024 to get
                        // megabytes. Example: '2048K' becomes 2048.0 and then 2.0; '512KB' becomes
                        // 0.5, which Math.round turns into 1.
                        newSize = Double.parseDouble(size.getThird().toUpperCase().replace("KB", "").replace("K", ""));
                        newSize = newSize / 1024;
                    } catch (Exception e) {

                    }
                    // Math.round on the double yields a long, so fractional megabytes are rounded
                    // half up to whole numbers.
                    ps.setLong(1, Math.round(newSize));
                    ps.setString(2, size.getFirst());
                    ps.setString(3, size.getSecond());
                    ps.addBatch();
                }
                // The whole pass is sent as one batch. An exception here is logged without its
                // stack trace, and the next pass still runs.
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error home_directory_size_mb");
            } finally {
                DataSource.closeStatement(ps);
            }
            try {
                // Megabyte pass: the parsed number is stored as is, with no scaling.
                String SELECT_RECEIPTS = "SELECT computer_id, detail_2, detail_4 FROM package_receipts WHERE detail_4 LIKE '%M%' AND type='user'";
                ps = DataSource.prepareStatementForExecuteQuery(SELECT_RECEIPTS);
                rs = DataSource.executeQuery(ps);
                List<Triple<String, String, String>> sizes = new ArrayList<Triple<String, String, String>>();
                while (rs.next()) {
                    sizes.add(
                            new Triple<String, String, String>(
                                    rs.getString("computer_id"),
                                    rs.getString("detail_2"),
                                    rs.getString("detail_4")));
                }
                DataSource.closeResultSet(ps, rs);

                String sql = "UPDATE user_receipts SET home_directory_size_mb=? WHERE computer_id=? AND user_id=?";
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<String, String, String> size : sizes) {
                    Double newSize = 0D;
                    try {
                        // Example: '750 MB' becomes '750 ', which parseDouble accepts because it
                        // ignores surrounding whitespace, giving 750.
                        newSize = Double.parseDouble(size.getThird().toUpperCase().replace("MB", "").replace("M", ""));
                    } catch (Exception e) {

                    }
                    ps.setLong(1, Math.round(newSize));
                    ps.setString(2, size.getFirst());
                    ps.setString(3, size.getSecond());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error home_directory_size_mb");
            } finally {
                DataSource.closeStatement(ps);
            }
            try {
                // Gigabyte pass: the parsed number is multiplied by 1024.
                String SELECT_RECEIPTS = "SELECT computer_id, detail_2, detail_4 FROM package_receipts WHERE detail_4 LIKE '%G%' AND type='user'";
                ps = DataSource.prepareStatementForExecuteQuery(SELECT_RECEIPTS);
                rs = DataSource.executeQuery(ps);
                List<Triple<String, String, String>> sizes = new ArrayList<Triple<String, String, String>>();
                while (rs.next()) {
                    sizes.add(
                            new Triple<String, String, String>(
                                    rs.getString("computer_id"),
                                    rs.getString("detail_2"),
                                    rs.getString("detail_4")));
                }
                DataSource.closeResultSet(ps, rs);

                String sql = "UPDATE user_receipts SET home_directory_size_mb=? WHERE computer_id=? AND user_id=?";
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<String, String, String> size : sizes) {
                    Double newSize = 0D;
                    try {
                        // Example: '1.5G' parses to 1.5 and becomes 1536 megabytes.
                        newSize = Double.parseDouble(size.getThird().toUpperCase().replace("GB", "").replace("G", ""));
                        newSize = newSize * (1024);
                    } catch (Exception e) {

                    }
                    ps.setLong(1, Math.round(newSize));
                    ps.setString(2, size.getFirst());
                    ps.setString(3, size.getSecond());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error home_directory_size_mb");
            } finally {
                DataSource.closeStatement(ps);
            }
            try {
                // Terabyte pass: the parsed number is multiplied by 1024 twice.
                String SELECT_RECEIPTS = "SELECT computer_id, detail_2, detail_4 FROM package_receipts WHERE detail_4 LIKE '%T%' AND type='user'";
                ps = DataSource.prepareStatementForExecuteQuery(SELECT_RECEIPTS);
                rs = DataSource.executeQuery(ps);
                List<Triple<String, String, String>> sizes = new ArrayList<Triple<String, String, String>>();
                while (rs.next()) {
                    sizes.add(
                            new Triple<String, String, String>(
                                    rs.getString("computer_id"),
                                    rs.getString("detail_2"),
                                    rs.getString("detail_4")));
                }
                DataSource.closeResultSet(ps, rs);

                String sql = "UPDATE user_receipts SET home_directory_size_mb=? WHERE computer_id=? AND user_id=?";
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<String, String, String> size : sizes) {
                    Double newSize = 0D;
                    try {
                        // Example: '2TB' parses to 2 and becomes 2 * 1024 * 1024 = 2097152
                        // megabytes.
                        newSize = Double.parseDouble(size.getThird().toUpperCase().replace("TB", "").replace("T", ""));
                        newSize = newSize * (1024) * (1024);
                    } catch (Exception e) {

                    }
                    ps.setLong(1, Math.round(newSize));
                    ps.setString(2, size.getFirst());
                    ps.setString(3, size.getSecond());
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error home_directory_size_mb");
            } finally {
                DataSource.closeStatement(ps);
            }
            try {
                // Removes the 'user' receipts whose size carried a unit letter or 'n/a', so the
                // next step reads only the remaining plain values.
                String STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='user' AND (detail_4 like '%K%' || detail_4 like '%M%' || detail_4 like '%G%' || detail_4 like '%T%' || detail_4 like '%n/a%') ";
                ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                DataSource.execute(ps);

            } catch (Throwable t) {
                jamfLog.error("Error deleting package_receipts");
            } finally {
                DataSource.closeStatement(ps);
            }

            // Remaining 'user' receipts are read as plain numbers already in megabytes and written
            // unscaled. Example: '300' gives 300, and text that does not parse gives 0.
            String SELECT_RECEIPTS = "SELECT computer_id, detail_2, detail_4 FROM package_receipts WHERE type='user'";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_RECEIPTS);
            rs = DataSource.executeQuery(ps);
            List<Triple<String, String, String>> sizes = new ArrayList<Triple<String, String, String>>();
            while (rs.next()) {
                sizes.add(
                        new Triple<String, String, String>(
                                rs.getString("computer_id"),
                                rs.getString("detail_2"),
                                rs.getString("detail_4")));
            }
            DataSource.closeResultSet(ps, rs);

            String sql = "UPDATE user_receipts SET home_directory_size_mb=? WHERE computer_id=? AND user_id=?";
            // Unlike the batched passes, each row gets its own statement and its own try block, so
            // a failing row is logged and the loop moves on to the next.
            for (Triple<String, String, String> size : sizes) {
                try {
                    ps = DataSource.prepareStatementForExecute(sql);
                    Double newSize = 0D;
                    try {
                        newSize = Double.parseDouble(size.getThird());
                    } catch (Exception e) {

                    }
                    ps.setLong(1, Math.round(newSize));
                    ps.setString(2, size.getFirst());
                    ps.setString(3, size.getSecond());
                    DataSource.execute(ps);
                } catch (Throwable t) {
                    jamfLog.error("Error home_directory_size");
                } finally {
                    DataSource.closeStatement(ps);
                }
            }

            try {
                // After this no 'user' receipts remain. The user data now lives only in
                // user_receipts, so nothing is deleted when the copy failed.
                if (userReceiptsCopied) {
                    String STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='user'";
                    ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
                    DataSource.execute(ps);
                }

            } catch (Throwable t) {
                jamfLog.error("Error deleting package_receipts");
            } finally {
                DataSource.closeStatement(ps);
            }
            // Counter for the progress message; it counts the computers already started.
            int i = 0;

            // look up each computer with full lookups disabled and write denormalized record
            ComputerHelper.UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = true;
            // The lookup flag set above stays true for every lookup in the loop. It is reset after
            // the loop and again in the outer finally, so an exception during a lookup does not
            // leave it set.
            if (!ids.isEmpty()) {
                jamfLog.info("Migrating " + ids.size() + " computer" +
                        (ids.size() == 1 ? "" : "s") + "...");
            }
            // i is read before it is incremented, so the first message shows 0 of N. Example: with
            // 200 ids the third computer reports 'Migrating Computer 2 of 200 (1%)', because 100 *
            // 2 / 200 uses integer division. The loop body only runs when ids is non-empty, so the
            // division never sees zero.
            for (int id : ids) {
                // refresh initialization status
                InitializeServerThread.updateInitializationStatus("Migrating Computer " + i + " of " +
                        ids.size() + "  (" + ((100 * (i++)) / ids.size()) + "%)");

                // Both MAC addresses are reformatted through StringUtils.formatMACAddress before
                // the denormalized record is written, so that record carries the formatted values.
                Computer computer = ComputerHelper.lookupDetailedComputer(id);
                computer.setMacAddress(StringUtils.formatMACAddress(computer.getMacAddress()));
                computer.setAltMacAddress(StringUtils.formatMACAddress(computer.getAltMacAddress()));
                ComputerHelper.writeDenormalizedRecord(computer);
            }
            ComputerHelper.UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = false;

            // migrate receipt types into new tables
            InitializeServerThread.updateInitializationStatus("Migrating Printer Receipts...");
            // Each receipt type is copied into its own table and then deleted from
            // package_receipts. The delete follows the insert, so if the insert throws, those
            // receipts remain and the outer catch ends the migration.
            String STATEMENT_MIGRATE = "INSERT INTO installed_printers (computer_id, printer_name, uri, type, location) (SELECT computer_id, package_name, detail_1, detail_2, detail_3 FROM package_receipts WHERE type='printer')";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='printer'";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);

            InitializeServerThread.updateInitializationStatus("Migrating Software Update Receipts...");
            // Mapping for software updates: package_name becomes name, detail_1 display_name and
            // detail_2 version.
            STATEMENT_MIGRATE = "INSERT INTO available_software_updates (computer_id, name, display_name, version) (SELECT computer_id, package_name, detail_1, detail_2 FROM package_receipts WHERE type='swu')";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='swu'";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);

            InitializeServerThread.updateInitializationStatus("Migrating Services Receipts...");
            // Only package_name is carried over for services, and likewise for cached packages
            // below; other detail columns are dropped with the deleted receipts.
            STATEMENT_MIGRATE = "INSERT INTO running_services (computer_id, service_name) (SELECT computer_id, package_name FROM package_receipts WHERE type='service')";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='service'";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);

            InitializeServerThread.updateInitializationStatus("Migrating Cached Package Receipts...");
            STATEMENT_MIGRATE = "INSERT INTO cached_packages (computer_id, package_file_name) (SELECT computer_id, package_name FROM package_receipts WHERE type='cached')";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
            STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='cached'";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);

            // delete residual records from receipts table
            STATEMENT_MIGRATE = "DELETE FROM package_receipts WHERE type='task'";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);

            // here we edit the display sections for any EA's that already existed
            STATEMENT_MIGRATE = "UPDATE extension_attributes SET display_in_section=? WHERE display_in_section=?";
            // The three renames share one prepared statement and run as a single batch. Each maps
            // an old section label to a constant from ComputerExtensionAttribute, and attributes
            // with any other label are untouched.
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            ps.setString(1, ComputerExtensionAttribute.DISPLAY_SECTION_COMPUTER);
            ps.setString(2, "Computer");
            ps.addBatch();
            ps.setString(1, ComputerExtensionAttribute.DISPLAY_SECTION_LOCATION);
            ps.setString(2, "Location");
            ps.addBatch();
            ps.setString(1, ComputerExtensionAttribute.DISPLAY_SECTION_OS);
            ps.setString(2, "OS Configuration");
            ps.addBatch();
            DataSource.executeBatch(ps);

            // update existing records to have properly formatted MAC addresses
            InitializeServerThread.updateInitializationStatus("Formatting MAC Addresses...");
            // Reads both addresses for every computer into a set first, then closes the result set
            // before the update statements reuse ps.
            String SELECT_ADDRESSES = "SELECT computer_id, mac_address, alt_mac_address FROM computers";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_ADDRESSES);
            rs = DataSource.executeQuery(ps);
            Set<Triple<Integer, String, String>> macAddresses = new HashSet<Triple<Integer, String, String>>();
            while (rs.next()) {
                macAddresses.add(new Triple<Integer, String, String>(rs.getInt("computer_id"), rs.getString("mac_address"),
                        rs.getString("alt_mac_address")));
            }
            DataSource.closeResultSet(ps, rs);

            // mac_address and alt_mac_address are updated in two separate batches with separate
            // try blocks, so a failure in one still lets the other run.
            sql = "UPDATE computers SET mac_address=? WHERE computer_id=? ";
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<Integer, String, String> macAddress : macAddresses) {
                    // Empty and NULL addresses are skipped.
                    if (macAddress.getSecond() != null && !macAddress.getSecond().equals("")) {
                        ps.setString(1, StringUtils.formatMACAddress(macAddress.getSecond()));
                        ps.setInt(2, macAddress.getFirst());
                        ps.addBatch();
                    }
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error mac_addresses");
            } finally {
                DataSource.closeStatement(ps);
            }

            sql = "UPDATE computers SET alt_mac_address=? WHERE computer_id=? ";
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                for (Triple<Integer, String, String> macAddress : macAddresses) {
                    // Same as above for alt_mac_address: empty and NULL values are skipped.
                    if (macAddress.getThird() != null && !macAddress.getThird().equals("")) {
                        ps.setString(1, StringUtils.formatMACAddress(macAddress.getThird()));
                        ps.setInt(2, macAddress.getFirst());
                        ps.addBatch();
                    }
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error alt_mac_addresses");
            } finally {
                DataSource.closeStatement(ps);
            }

            // Removable addresses are read and matched by value. The update's WHERE clause uses
            // the old value, so every row holding it is rewritten.
            SELECT_ADDRESSES = "SELECT removable_mac_address FROM removable_mac_addresses";
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_ADDRESSES);
            rs = DataSource.executeQuery(ps);
            List<String> removableAddresses = new ArrayList<String>();
            while (rs.next()) {
                removableAddresses.add(rs.getString(1));
            }
            DataSource.closeResultSet(ps, rs);

            sql = "UPDATE removable_mac_addresses SET removable_mac_address=? WHERE removable_mac_address=? ";
            try {
                ps = DataSource.prepareStatementForExecute(sql);
                for (String address : removableAddresses) {
                    ps.setString(1, StringUtils.formatMACAddress(address));
                    ps.setString(2, address);
                    ps.addBatch();
                }
                DataSource.executeBatch(ps);
            } catch (Throwable t) {
                jamfLog.error("Error removable_mac_addresses");
            } finally {
                DataSource.closeStatement(ps);
            }

        } catch (Exception e) {
            succeeded = false;
            jamfLog.error("Error migrating computers", e);
        } finally {
            // Closes whatever statement and result set were open last, which covers a query that
            // threw partway through reading.
            DataSource.closeResultSet(ps, rs);
            // Reset here as well so that an exception inside the computer loop does not leave the
            // flag true.
            ComputerHelper.UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = false;
        }
        return succeeded;
    }

    /**
     * Fills management_password_encrypted from cleartext ssh_accounts passwords for accounts whose
     * encrypted value is empty. Reading and writing are two phases: all passwords are first loaded
     * into a map, and the update runs only if loading succeeded and found at least one. Returns
     * false if either phase throws.
     */
    private boolean encryptUnencryptedPasswords() {
        boolean success = true;

        // loading legacy passwords
        String sql = "SELECT computer_id, password FROM ssh_accounts WHERE password<>'' AND password_encrypted=''";
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Keyed by computer_id, so if ssh_accounts has several qualifying rows for one computer,
        // only the last one read is kept.
        Map<Integer, String> passwords = new HashMap<Integer, String>();

        try {
            ps = DataSource.prepareStatementForExecute(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                passwords.put(rs.getInt("computer_id"), rs.getString("password"));
            }

        } catch (Throwable t) {
            jamfLog.error("Error loading legacy passwords", t);
            success = false;

        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "UPDATE computers SET management_password_encrypted=? WHERE computer_id=? AND management_password_encrypted=''";

        // Skipped when loading threw, so a map filled only partway is not written.
        if (success && !passwords.isEmpty()) {
            try {
                ps = DataSource.prepareStatementForExecute(sql);

                for (Map.Entry<Integer, String> e : passwords.entrySet()) {
                    // Null or empty values add nothing to the batch.
                    if (e.getValue() != null && !e.getValue().isEmpty()) {
                        // Each password is encrypted with PasswordService before binding, so only
                        // the encrypted form is written to computers.
                        ps.setString(1, PasswordService.encrypt(e.getValue()));
                        ps.setInt(2, e.getKey());
                        ps.addBatch();
                    }
                }
                // The WHERE clause also requires management_password_encrypted to be empty, so
                // computers that already received an encrypted value from ssh_accounts keep it.
                DataSource.executeBatch(ps);

            } catch (Throwable t) {
                jamfLog.error("Error updating encryption on legacy passwords", t);
                success = false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return success;
    }

}
