/*
 * Reads and rewrites the computer_dep_prestage_config_profiles rows, which link a computer
 * prestage to one OS X configuration profile id for each ConfigProfileType. saveForPrestage
 * replaces the rows by deleting them and then inserting the map's entries in one batch. All three
 * methods log their SQL errors instead of throwing them.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores which configuration profile a computer prestage uses for each kind of payload it
 * carries (passcode, directory bindings): one row per prestage and type.
 */
public class PrestageConfigProfileHelper {
    private static Logger jamfLog = Logger.getLogger(PrestageConfigProfileHelper.class);

    private static final String SELECT_SQL = "SELECT config_profile_type, os_x_configuration_profile_id FROM computer_dep_prestage_config_profiles WHERE computer_dep_prestage_id = ?";
    private static final String DELETE_SQL = "DELETE FROM computer_dep_prestage_config_profiles WHERE computer_dep_prestage_id = ?";
    private static final String INSERT_SQL = "INSERT INTO computer_dep_prestage_config_profiles (computer_dep_prestage_id, config_profile_type, os_x_configuration_profile_id) VALUES (?, ?, ?)";

    /**
     * The stored profile ids by type; empty when there are none or the query fails.
     */
    public static Map<ConfigProfileType, Integer> getForPrestage(int prestageId) {
        Map<ConfigProfileType, Integer> profiles = new HashMap<ConfigProfileType, Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(SELECT_SQL);
            ps.setInt(1, prestageId);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // A repeated type overwrites the earlier id in the map. Any exception, including
                // one from fromId, is caught below, and the map keeps the rows read before it.
                profiles.put(ConfigProfileType.fromId(rs.getInt("config_profile_type")), rs.getInt("os_x_configuration_profile_id"));
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return profiles;
    }

    /**
     * Replaces the stored rows with the given map; types whose id is -1 have no profile and are
     * not stored.
     */
    public static void saveForPrestage(int prestageId, Map<ConfigProfileType, Integer> profiles) {
        // The delete runs as its own statement before any insert, so if the inserts fail the
        // prestage is left with no rows.
        deleteForPrestage(prestageId);
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(INSERT_SQL);
            boolean any = false;
            for (Map.Entry<ConfigProfileType, Integer> profile : profiles.entrySet()) {
                // Null ids are skipped as well as -1; for example, a map with ids 12 and -1 stores
                // a single row.
                if (profile.getValue() != null && profile.getValue() != -1) {
                    ps.setInt(1, prestageId);
                    ps.setInt(2, profile.getKey().getId());
                    ps.setInt(3, profile.getValue());
                    ps.addBatch();
                    any = true;
                }
            }
            // An empty batch is not run, so an empty map leaves the prestage with no rows.
            if (any) {
                DataSource.executeBatch(ps);
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    public static void deleteForPrestage(int prestageId) {
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(DELETE_SQL);
            ps.setInt(1, prestageId);
            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
}
