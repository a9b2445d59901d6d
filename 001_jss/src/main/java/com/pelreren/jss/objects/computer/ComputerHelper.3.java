package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.PasswordService;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Helper for writing computer records. Most updates write both the computers table and its
 * computers_denormalized copy, which the overview lookups read, so a field added to one table's
 * update usually needs a matching write to the other.
 */
public class ComputerHelper extends CRUDHelper<Computer> {
    private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);

    public static void updatePurchasingInformation(Computer computer) {
        // The purchasing details are saved through the shared helper before the copy in
        // computers_denormalized is refreshed.
        PurchasingInformationHelper.enterPurchasingInformation(computer.getPurchasingInformation(), computer);

        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET applecare_id=?, po_number=?, vendor=?, leased=?, purchased=?, lease_date_epoch=?, po_date_epoch=?, warranty_date_epoch=?, purchase_price=?, life_expectancy=?, purchasing_account=?, purchasing_contact=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setString(i++, computer.getPurchasingInformation().getAppleCareID());
            ps.setString(i++, computer.getPurchasingInformation().getPoNumber());
            ps.setString(i++, computer.getPurchasingInformation().getVendor());
            // Booleans are stored as 1 or 0 rather than as SQL booleans.
            ps.setInt(i++, computer.getPurchasingInformation().isLeased() ? 1 : 0);
            ps.setInt(i++, computer.getPurchasingInformation().isPurchased() ? 1 : 0);
            // Dates are stored as epoch milliseconds; for example, 1970-01-01T00:00:01Z is stored
            // as 1000.
            ps.setLong(i++, computer.getPurchasingInformation().getLeaseDate().getTime().getTime());
            ps.setLong(i++, computer.getPurchasingInformation().getPoDate().getTime().getTime());
            ps.setLong(i++, computer.getPurchasingInformation().getWarrantyDate().getTime().getTime());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasePrice());
            ps.setInt(i++, computer.getPurchasingInformation().getLifeExpectancy());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasingAccount());
            ps.setString(i++, computer.getPurchasingInformation().getPurchasingContact());
            // The last placeholder, the thirteenth, is the WHERE key, so the index is not
            // incremented here.
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // we have new purchasing information!  affects groups
            updateGroupMembership(computer, false, false);
            // These run only if the denormalized row was written. An exception in the update skips
            // them and is only logged.
            recalculate(computer);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static void updateComputerInformation(Computer computer) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET computer_name=?, asset_tag=?, bar_code_1=?, bar_code_2=?, last_ip=?, management_username=?, management_password_encrypted=?, ble_capable = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setString(i++, computer.getName());
            ps.setString(i++, computer.getAssetTag());
            ps.setString(i++, computer.getBarCode1());
            ps.setString(i++, computer.getBarCode2());
            ps.setString(i++, computer.getIpAddress());
            ps.setString(i++, computer.getManagementUsername());
            // Only the computers table gets the management password, and it is encrypted before it
            // is stored. The denormalized copy below never holds it.
            ps.setString(i++, PasswordService.encrypt(computer.getManagementPassword()));
            ps.setInt(i++, computer.isBleCapable() ? 1 : 0);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // The denormalized copy has is_managed, which the computers update above does not set,
            // and it has no management credentials.
            UPDATE_ROW = "UPDATE computers_denormalized SET computer_name=?, asset_tag=?, bar_code_1=?, bar_code_2=?, last_ip=?, is_managed=?, ble_capable = ? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);
            i = 1;
            ps.setString(i++, computer.getName());
            ps.setString(i++, computer.getAssetTag());
            ps.setString(i++, computer.getBarCode1());
            ps.setString(i++, computer.getBarCode2());
            ps.setString(i++, computer.getIpAddress());
            ps.setInt(i++, computer.isManaged() ? 1 : 0);
            ps.setInt(i++, computer.isBleCapable() ? 1 : 0);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // the computer information changed.  affects groups
            updateGroupMembership(computer, false, false);
            recalculate(computer);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Changing identifiers does not trigger group membership or recalculation here, unlike the
     * other update methods.
     */
    public static void updateMACAddressesAndUDID(Computer computer) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET mac_address=?, alt_mac_address=?, udid=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setString(i++, computer.getMacAddress());
            ps.setString(i++, computer.getAltMacAddress());
            ps.setString(i++, computer.getUdid());
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            UPDATE_ROW = "UPDATE computers_denormalized SET mac_address=?, alt_mac_address=?, udid=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            i = 1;
            ps.setString(i++, computer.getMacAddress());
            ps.setString(i++, computer.getAltMacAddress());
            ps.setString(i++, computer.getUdid());
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }


    public static void updateUser(Computer computer, User user, LocationInformation location) {
        // A null location is replaced with an empty one so the user's fields have somewhere to be
        // copied.
        if (location == null) {
            location = new LocationInformation();
        }

        // With no user, the location's user fields are left as passed in.
        if (user != null) {
            location.setUsername(user.getUsername());
            location.setRealname(user.getRealname());
            location.setEmail(user.getEmail());
            location.setPhone(user.getPhone());
            location.setPosition(user.getPosition());
            location.setLDAPServerID(user.getLdapServerId());
        }

        UserHelper.updateUserForObject(computer, user);
        // Written through updateLocation without forceUpdate, so an unchanged location is not
        // written again.
        updateLocation(computer, location);
    }


    public static void updateLocation(Computer computer, LocationInformation location) {
        updateLocation(computer, location, false);
    }

    public static void updateLocation(Computer computer, LocationInformation location, boolean forceUpdate) {
        // if both locations are the same, do nothing unless an update is forced
        if (!forceUpdate && computer.getLocationInformation() != null && computer.getLocationInformation().equals(location)) {
            jamfLog.debug("Locations are identical.");
            return;
        }

        // This runs before the denormalized row is written, because that row stores
        // location.getID() as last_location_id.
        LocationInformationHelper.enterLocation(location, computer);

        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers_denormalized SET last_location_id=?, username=?, realname=?, email=?, department_id=?, building_id=?, department_name=?, building_name=?, room=?, phone=?, position=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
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

            ps.setInt(i, computer.getID());

            DataSource.execute(ps);

            // The in-memory location is replaced only after the row was written. If the write
            // throws, the computer keeps its old location, so the equality check will not skip a
            // retry.
            computer.setLocationInformation(location);

            // the location changed.  This affects groups
            updateGroupMembership(computer, false, false);
            // Group membership is refreshed from the new location before the recalculation,
            // matching the order used by the other update methods.
            recalculate(computer);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Only the computers table is written, so the denormalized copy and the groups are not
     * touched.
     */
    public static void updateServers(Computer computer, int netbootServerID, int softwareUpdateServerID) {
        PreparedStatement ps = null;

        try {
            String UPDATE_ROW = "UPDATE computers SET default_netboot_server_id=?, default_software_update_server_id=? WHERE computer_id=?";
            ps = DataSource.prepareStatementForExecute(UPDATE_ROW);

            int i = 1;
            ps.setInt(i++, netbootServerID);
            ps.setInt(i++, softwareUpdateServerID);
            ps.setInt(i, computer.getID());

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Only SQLException is caught here. Other runtime exceptions reach the caller after the
     * statement is closed.
     */
    public static void updateLastPatchUpdate(Computer computer, long updateTimeMillisSinceEpoch) {
        PreparedStatement ps = null;

        try {
            String query = "UPDATE computers_denormalized SET last_patch_update_date_epoch=? WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecute(query);
            // The value is stored as given, in milliseconds since the epoch.
            ps.setLong(1,updateTimeMillisSinceEpoch);
            ps.setInt(2,computer.getID());
            DataSource.execute(ps);

            // The in-memory value changes only after the row update succeeds.
            computer.setLastPatchUpdate(updateTimeMillisSinceEpoch);
        } catch (SQLException e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Given a list of computer ids, this method returns the computer overview
     * for each one of them.
     */
    public static List<Computer> lookupComputerOverviews(Collection<Integer> ids) {
        // Copying into a HashSet drops duplicate ids, so each computer is returned once. The
        // result order comes from ORDER BY computer_name, not from the order of the ids passed in.
        Set<Integer> set = new HashSet<Integer>(ids);

        return DataSource.batchSelect("SELECT * FROM computers_denormalized WHERE computer_id IN %batch% ORDER BY computer_name",
                set, new DataSource.BatchSelector<Computer>() {
                    @Override
                    public Computer process(ResultSet rs) throws SQLException {
                        return createComputerFromDenormalizedRecord(rs);
                    }
                });
    }

    public static Collection<Integer> lookupComputerIDsFromReportIDs(Collection<Integer> ids) {
        // Unlike lookupComputerOverviews, the ids are passed as given with no de-duplication. The
        // result holds one computer_id per matching row, sorted by computer name.
        return DataSource.batchSelect("SELECT computer_id FROM computers_denormalized WHERE last_report_id IN %batch% ORDER BY computer_name",
                ids,
                new DataSource.BatchSelector<Integer>() {
                    @Override
                    public Integer process(ResultSet rs) throws SQLException {
                        return rs.getInt("computer_id");
                    }
                });

    }
    public static List<Computer> lookupComputerOverviewsFromReportIDs(List<Integer> ids) {
        return DataSource.batchSelect("SELECT * FROM computers_denormalized WHERE last_report_id IN %batch% ORDER BY computer_name",
                ids, new DataSource.BatchSelector<Computer>() {
                    @Override
                    public Computer process(ResultSet rs) throws SQLException {
                        return createComputerFromDenormalizedRecord(rs);
                    }
                });
    }


    public static Pair<String,String> lookupAPNTokenAndUDIDFromID(int id) {
        final String SQL = "SELECT apn_token, udid FROM computers WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SQL);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // Returns null both when no row matches and when the query fails, so callers cannot
            // tell the two apart.
            if (rs.next()) {
                return Pair.of(rs.getString("apn_token"), rs.getString("udid"));
            } else {
                return null;
            }
        } catch (SQLException e) {
            jamfLog.error("Failed looking up apn_token and udid and id: " + id, e);
            return null;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

    }
    public static void lookupAPNTokenAndMDMCertificate(Computer computer) {
        final String SQL = "SELECT apn_token, mdm_certificate FROM computers WHERE computer_id = ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            ps = DataSource.prepareStatementForExecuteQuery("SELECT apn_token, mdm_certificate FROM computers WHERE computer_id = ?");
            ps.setInt(1, computer.getID());

            rs = DataSource.executeQuery(ps);
            // When no row matches, the computer is left unchanged.
            if (rs.next()) {
                computer.setApnToken(rs.getString("apn_token"));
                byte[] mdmCertificate = rs.getBytes("mdm_certificate");
                computer.setCertificate(ManagementShell.CertificateType.MDM, mdmCertificate);
            }
        } catch (Exception e) {
            // Failures are logged only at debug level, and the computer may keep the token set
            // without a certificate.
            jamfLog.debug("Exception reading mdm certificate: " + e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }


    public static Computer lookupComputerOverview(int id) {
        Computer computer = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SELECT = "SELECT * FROM computers_denormalized WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);

            // Returns null when the id is not found or when the query fails.
            if (rs.next()) {
                computer = createComputerFromDenormalizedRecord(rs);
            }

            DataSource.closeResultSet(ps,rs);

        } catch (Exception e) {
            jamfLog.error(e,e);
        } finally {
            DataSource.closeResultSet(ps,rs);
        }

        return computer;
    }

    public static String lookupComputerName (int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String SELECT = "SELECT computer_name FROM computers_denormalized WHERE computer_id=?";

            ps = DataSource.prepareStatementForExecuteQuery(SELECT);
            ps.setInt(1, id);

            rs = DataSource.executeQuery(ps);
            // The finally block still closes the statement and result set on this early return.
            if (rs.next()) {
                return rs.getString("computer_name");
            }
            
            DataSource.closeResultSet(ps,rs);

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return null;
    }

    public static Computer lookupDetailedComputerByName(String computerName) {
        // The WHERE fragments are fixed strings, and the lookup value is bound as the single
        // parameter.
        return lookupDetailedComputer(new ComputerLookupParameter(computerName, " WHERE computers.computer_name = ?"));
    }

    public static Computer lookupDetailedComputerByUDID(String udid) {
        return lookupDetailedComputer(new ComputerLookupParameter(udid, " WHERE computers.udid = ?"));
    }

    public static Computer lookupDetailedComputer(int id) {
        // The id is boxed because the lookup parameter accepts any object value.
        return lookupDetailedComputer(new ComputerLookupParameter(Integer.valueOf(id), " WHERE computers.computer_id=?"));
    }
}
