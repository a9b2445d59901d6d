/*
 * Builds one denormalized row per mobile device, driven by the list of device ids read from
 * mobile_devices. process first runs the unit-of-measure migration. It then copies each device's
 * display name from its latest report with a positive duration into mobile_devices, so the
 * per-device insert that follows picks that name up. For each device it gathers the latest report
 * id, latest location id, model and MAC addresses, and inserts the joined row. It then applies
 * table-wide fixes for MAC formatting, near-epoch dates, leased/purchased flags and blank names.
 * All statements share one ps/rs pair, and each step closes it before the next reuses it.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Triple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Step to migrate mobile device data from the mobile devices table and its related details table to a denormalized
 * table.
 */
public class MigrateMobileDevices extends DatabaseChangeAction
{
   private static final Logger jamfLog = Logger.getLogger(MigrateMobileDevices.class);

   /**
    * Epoch columns of mobile_devices_denormalized that the cleanup after the loop resets to 0 when
    * they hold a value within one day after the epoch; each name is concatenated straight into
    * SQL, so every entry must be a real column name.
    */
   private static final String[] convertDateColumns = new String[] { "last_report_date_epoch",
                                                                     "last_backup_time_epoch",
                                                                     "last_enrolled_date_epoch",
                                                                     "lease_date_epoch",
                                                                     "po_date_epoch",
                                                                     "warranty_date_epoch" };

   /**
    * Returns false when the unit-of-measure step fails or when any statement in the main migration
    * throws; the outcome of the MAC address batch does not affect the result.
    */
   @Override
   public boolean process()
   {
      // set each mobile device's name from its most recent report
      List<Integer> ids = new ArrayList<Integer>();
      // Holds a name only for devices whose latest qualifying report has a details row; devices
      // without one keep their current display_name.
      Map<Integer, String> names = new HashMap<Integer, String>();
      boolean succeeded = true;

      // The unit-of-measure step runs before anything else and its result seeds succeeded; a later
      // exception can only turn it to false, never back to true.
      succeeded = (new MigrateMobileDeviceUOMs()).process();

      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM mobile_devices");
         rs = DataSource.executeQuery(ps);
         while (rs.next())
         {
            // Only mobile_device_id is read from each row; this id list drives the name lookup and
            // the migration loop below.
            ids.add(rs.getInt("mobile_device_id"));
         }
         DataSource.closeResultSet(ps, rs);

         for (Integer id : ids)
         {
            // Reports with total_seconds of 0 or less are ignored; when a device has none, MAX
            // yields NULL, report_id = NULL matches no details row, rs.next() is false and no name
            // is recorded.
            ps = DataSource.prepareStatementForExecuteQuery("SELECT display_name " +
                      "FROM  mobile_device_details " +
                      "WHERE report_id = (SELECT MAX(report_id) " +
                                         "FROM reports where mobile_device_id = ? AND total_seconds > 0)");
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
               names.put(id, rs.getString("display_name"));
            }

            DataSource.closeResultSet(ps, rs);
         }

         // Names are written back to mobile_devices before the migration loop because the insert
         // below reads md.display_name, not the details table.
         for (Integer id : names.keySet())
         {
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices SET display_name=? WHERE mobile_device_id=?");
            ps.setString(1, names.get(id));
            ps.setInt(2, id);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
         }

         // Progress counter for the status message; it is incremented inside the message
         // expression itself.
         int i = 0;

         if (!ids.isEmpty())
         {
            jamfLog.info("Migrating " + ids.size() + " mobile device" + (ids.size() == 1 ? "" : "s") + "...");
         }

         List<Triple<Integer, String, String>> macAddresses = new ArrayList<Triple<Integer, String, String>>();

         for (int deviceId : ids)
         {
            // String concatenation reads i before the i++ in the percentage, so with 4 devices the
            // first call shows "0 of 4 (0%)", the second "1 of 4 (25%)" and the last "3 of 4
            // (75%)".
            InitializeServerThread.updateInitializationStatus("Migrating Mobile Device " + i + " of " + ids.size() +
                      "  (" + (i++ * 100) / ids.size() + "%)");

            // Defaults kept when a lookup finds nothing: reportId and location stay 0 and model
            // stays empty.
            int reportId = 0;
            int location = 0;
            String model = "";
            String bluetoothMac = "";
            String wifiMac = "";

            // ensure that we do not have a prior copy of the mobile device in the denormalized table.
            ps = DataSource.prepareStatementForExecute("DELETE FROM mobile_devices_denormalized " +
                      "WHERE mobile_device_id=?");
            // Deleting first lets the step be rerun without leaving an older copy of the row that
            // INSERT IGNORE would keep in place of the new one.
            ps.setInt(1, deviceId);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // get the most recent report from the mobile device -- it must have a total duration
            ps = DataSource.prepareStatementForExecuteQuery("SELECT MAX(report_id) " +
                      "FROM reports " +
                      "WHERE mobile_device_id = ? AND total_seconds > 0");
            ps.setInt(1, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
               // MAX over no matching rows still returns one row holding NULL, and getInt maps SQL
               // NULL to 0, so a device without a qualifying report gets reportId 0, which the -1
               // update after the insert tests for.
               reportId = rs.getInt(1);
            }
            DataSource.closeResultSet(ps, rs);

            // get the most recent location linked to the mobile device
            ps = DataSource.prepareStatementForExecuteQuery("SELECT MAX(location_id) " +
                      "FROM location_history " +
                      "WHERE mobile_device_id = ?");
            ps.setInt(1, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
               // Same NULL-to-0 rule: a device with no location history gets location 0, and that
               // 0 is both stored in last_location_id and used as the locations join key.
               location = rs.getInt(1);
            }
            DataSource.closeResultSet(ps, rs);

            // get the most recent model identifier
            ps = DataSource.prepareStatementForExecuteQuery("SELECT model_identifier " +
                      "FROM mobile_device_details " +
                      "WHERE report_id = ?");
            ps.setInt(1, reportId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
               model = rs.getString(1);
            }
            DataSource.closeResultSet(ps, rs);

            // get the mac addresses and keep their formatted versions
            ps = DataSource.prepareStatementForExecuteQuery("SELECT wifi_mac_address, " +
                      "bluetooth_mac_address " +
                      "FROM mobile_devices " +
                      "WHERE mobile_device_id = ?");
            ps.setInt(1, deviceId);
            rs = DataSource.executeQuery(ps);
            if (rs.next())
            {
               wifiMac = rs.getString("wifi_mac_address");
               bluetoothMac = rs.getString("bluetooth_mac_address");
               // The denormalized insert receives the raw strings, while the formatted pair is
               // queued in macAddresses and written back to mobile_devices after the loop.
               macAddresses.add(new Triple<Integer, String, String>(deviceId, StringUtils.formatMACAddress(wifiMac),
                                                                    StringUtils.formatMACAddress(bluetoothMac)));
            }
            DataSource.closeResultSet(ps, rs);

            // grab the appropriate friendly model name
            if (MobileDeviceHelper.getModelNamesByCode().containsKey(model))
            {
               model = MobileDeviceHelper.getModelNamesByCode().get(model);
            }

            // migrate the mobile device data, inserting the wifi/bluetooth macs, latest model, latest location,
            // and the most recent reported data. Conflicting rows are ignored.
            String sql = "INSERT IGNORE INTO mobile_devices_denormalized " +
                      "(mobile_device_id, " +
                      "display_name, " +
                      "udid, " +
                      "last_report_id, " +
                      "last_report_date_epoch, " +
                      "last_backup_time_epoch, " +
                      "is_managed, " +
                      "wifi_mac_address, " +
                      "bluetooth_mac_address, " +
                      "serial_number, " +
                      "ip_address, " +
                      "disk_size_mb, " +
                      "disk_available_mb, " +
                      "disk_percent_full, " +
                      "phone_number, " +
                      "model, " +
                      "model_identifier, " +
                      "os_version, " +
                      "os_build, " +
                      "modem_firmware, " +
                      "last_location_id, " +
                      "username, " +
                      "realname, " +
                      "email, " +
                      "department_id, " +
                      "building_id, " +
                      "department_name, " +
                      "building_name, " +
                      "room, " +
                      "phone, " +
                      "position, " +
                      "po_number, " +
                      "vendor, " +
                      "applecare_id, " +
                      "leased, " +
                      "purchased, " +
                      "lease_date_epoch, " +
                      "po_date_epoch, " +
                      "warranty_date_epoch, " +
                      "purchase_price, " +
                      "life_expectancy, " +
                      "purchasing_account, " +
                      "purchasing_contact, " +
                      "hardware_encryption_capabilities, " +
                      "passcode_present, " +
                      "block_level_encryption, " +
                      "file_level_encryption, " +
                      "data_protection, " +
                      "passcode_is_compliant, " +
                      "passcode_is_compliant_with_profile, " +
                      "iccid, " +
                      "imei, " +
                      "meid, " +
                      "cellular_technology, " +
                      "voice_roaming_enabled, " +
                      "network, " +
                      "carrier, " +
                      "carrier_settings_version, " +
                      "current_mobile_country_code, " +
                      "current_mobile_network_code, " +
                      "home_mobile_country_code, " +
                      "home_mobile_network_code, " +
                      "data_roaming_enabled, " +
                      "is_roaming, " +
                      "battery_level, " +
                      "asset_tag, " +
                      "is_supervised) " +
                      "(SELECT md.mobile_device_id, " +
                      "md.display_name, " +
                      "md.udid, " +
                      "r.report_id, " +
                      "r.date_entered_epoch, " +
                      "mdd.last_backup_time_epoch, " +
                      "md.is_managed, " +
                      "?, " +
                      "?, " +
                      "md.serial_number, " +
                      "mdd.ip_address, " +
                      "mdd.disk_size_mb, " +
                      "mdd.disk_available_mb, " +
                      "mdd.disk_percent_full, " +
                      "mdd.phone_number, " +
                      "?, " +
                      "mdd.model_identifier, " +
                      "mdd.os_version, " +
                      "mdd.os_build, " +
                      "mdd.modem_firmware, " +
                      "?, " +
                      "l.username, " +
                      "l.realname, " +
                      "l.email, " +
                      "l.department_id, " +
                      "l.building_id, " +
                      "d.department_name, " +
                      "b.building_name, " +
                      "l.room, " +
                      "l.phone, " +
                      "l.position, " +
                      "pi.po_number, " +
                      "pi.vendor, " +
                      "pi.applecare_id, " +
                      "pi.leased, " +
                      "pi.purchased, " +
                      "pi.lease_date_epoch, " +
                      "pi.po_date_epoch, " +
                      "pi.warranty_date_epoch, " +
                      "pi.purchase_price, " +
                      "pi.life_expectancy, " +
                      "pi.purchasing_account, " +
                      "pi.purchasing_contact, " +
                      "mdd.hardware_encryption_capabilities, " +
                      "mdd.passcode_present, " +
                      "mdd.block_level_encryption, " +
                      "mdd.file_level_encryption, " +
                      "mdd.data_protection, " +
                      "mdd.passcode_is_compliant, " +
                      "mdd.passcode_is_compliant_with_profile, " +
                      "mdd.iccid, " +
                      "mdd.imei, " +
                      "mdd.meid, " +
                      "mdd.cellular_technology, " +
                      "mdd.voice_roaming_enabled, " +
                      "mdd.network, " +
                      "mdd.carrier, " +
                      "mdd.carrier_settings_version, " +
                      "mdd.current_mobile_country_code, " +
                      "mdd.current_mobile_network_code, " +
                      "mdd.home_mobile_country_code, " +
                      "mdd.home_mobile_network_code, " +
                      "mdd.data_roaming_enabled, " +
                      "mdd.is_roaming, " +
                      "mdd.battery_level, " +
                      "md.asset_tag, " +
                      "md.is_supervised " +
                      "FROM mobile_devices AS md " +
                      "LEFT JOIN reports AS r " +
                      "ON r.report_id = ? " +
                      "LEFT JOIN mobile_device_details AS mdd " +
                      "ON mdd.report_id = r.report_id " +
                      "LEFT JOIN location_history AS lh " +
                      "ON lh.mobile_device_id = md.mobile_device_id " +
                      "LEFT JOIN locations AS l " +
                      "ON l.location_id = ? " +
                      "LEFT JOIN buildings AS b " +
                      "ON b.building_id = l.building_id " +
                      "LEFT JOIN departments AS d " +
                      "ON d.department_id = l.department_id " +
                      "LEFT JOIN purchasing_information AS pi " +
                      "ON pi.mobile_device_id = md.mobile_device_id " +
                      "WHERE md.mobile_device_id = ?" +
                      " LIMIT 1)";

            // insert prepared ps into database
            ps = DataSource.prepareStatementForExecute(sql);
            // Seven placeholders in SQL order: wifi MAC, Bluetooth MAC, model, last_location_id
            // value, reports join key, locations join key and device id. Location therefore fills
            // both the fourth and the sixth.
            ps.setString(1, wifiMac);
            ps.setString(2, bluetoothMac);
            ps.setString(3, model);
            ps.setInt(4, location);
            ps.setInt(5, reportId);
            ps.setInt(6, location);
            ps.setInt(7, deviceId);
            // The location_history join is keyed only on the device, so it can return several
            // identical rows; LIMIT 1 keeps one, and INSERT IGNORE drops a row that collides with
            // an existing key instead of failing.
            DataSource.execute(ps);
            DataSource.closeStatement(ps);

            // if there is no report_id, set the values for hardware_encryption_capabilties, cellular_technology,
            // and voice_roaming_enabled to -1
            if (reportId <= 0)
            {
               // Runs after the insert so it overwrites whatever the report and details joins
               // supplied for these three columns when no report was found.
               sql = "UPDATE mobile_devices_denormalized " +
                        "SET hardware_encryption_capabilities = -1, " +
                        "cellular_technology = -1, " +
                        "voice_roaming_enabled = -1 " +
                        "WHERE mobile_device_id = ?";

               ps = DataSource.prepareStatementForExecute(sql);
               ps.setInt(1, deviceId);
               DataSource.execute(ps);
               DataSource.closeStatement(ps);
            }
         }


         // go back through and store the formatted mac addresses
         try
         {
            // One statement is reused for every queued address through addBatch and run once. A
            // failure is only logged, so succeeded is unchanged and the cleanup steps below still
            // run.
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices SET wifi_mac_address=?, bluetooth_mac_address=? WHERE mobile_device_id=?");

            for (Triple<Integer, String, String> address : macAddresses)
            {
               ps.setString(1, address.getSecond());
               ps.setString(2, address.getThird());
               ps.setInt(3, address.getFirst());
               ps.addBatch();
            }

            DataSource.executeBatch(ps);
         }
         catch (Throwable t)
         {
            jamfLog.error("Error formatting mac addresses");
         }
         finally
         {
            DataSource.closeStatement(ps);
         }

         // zero out date values that fall within the first day after the epoch
         for (String dateColumn : convertDateColumns)
         {
            // The column name is concatenated because JDBC parameters bind values only, not
            // identifiers. 86,400,000 is 24 x 60 x 60 x 1000, one day in milliseconds, so a stored
            // 3,600,000 becomes 0 while a stored 0 is not matched.
            ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices_denormalized " +
                      "SET " + dateColumn + " = 0 " +
                      "WHERE " + dateColumn + " <= ? AND " + dateColumn + " > 0");
            ps.setLong(1, 86_400_000);
            DataSource.execute(ps);
            DataSource.closeStatement(ps);
         }

         // migrate leased and purchased columns
         ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices_denormalized " +
                   "SET leased = 1 " +
                   "WHERE purchased = 0");
         DataSource.execute(ps);
         DataSource.closeStatement(ps);

         // Order matters: the first update has already set leased on every row with purchased 0,
         // so this one reaches only rows with leased 0 and purchased non-zero. For example, a row
         // with both at 0 ends as leased 1, purchased 0.
         ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices_denormalized " +
                   "SET purchased = 1 " +
                   "WHERE leased = 0");
         DataSource.execute(ps);
         DataSource.closeStatement(ps);

         // set all empty names to the serial number
         ps = DataSource.prepareStatementForExecute("UPDATE mobile_devices_denormalized " +
                   "SET display_name = serial_number " +
                   "WHERE display_name = ''");
         // Runs last, so it also covers devices that got no name from the report copy; a NULL
         // display_name does not equal '' and is not replaced.
         DataSource.execute(ps);
         DataSource.closeStatement(ps);
      }
      catch (Exception e)
      {
         // Any exception skips the remaining steps and makes the whole migration report failure.
         succeeded = false;
         jamfLog.error("Error migrating mobile devices", e);
      }
      finally
      {
         // Closes whatever ps and rs were last assigned, which matters when an exception jumped
         // past a step's own close call.
         DataSource.closeResultSet(ps, rs);
      }

      return succeeded;
   }
}
