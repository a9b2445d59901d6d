/*
 * Persists a single CcmStats row, ccm_stats_id 1, and formats byte counts for display. getCcmStats
 * reads the row on every call and keeps no cache. If no row is returned, it creates zeroed stats
 * stamped with the current time and inserts them. saveCcmStats overwrites that row in place. SQL
 * errors are logged and swallowed. A failed select therefore looks the same as a missing row, and
 * getCcmStats goes on to attempt an insert.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CcmStatsHelper {
    private static final CcmStatsHelper instance = new CcmStatsHelper();
    private static final Logger jamfLog = Logger.getLogger(CcmStatsHelper.class);

    /**
     * Every statement binds this id, so only one stats row is ever read or written.
     */
    private static final int CCM_STATS_ID = 1;
    private static final String selectSql = "Select month_up_count, month_up_bytes, month_down_count, month_down_bytes, "
            + "year_up_count, year_up_bytes, year_down_count, year_down_bytes, timestamp FROM ccm_stats WHERE ccm_stats_id = ?";

    private static final String insertSql = "INSERT INTO ccm_stats (ccm_stats_id, month_up_count, month_up_bytes, "
            + "month_down_count, month_down_bytes, year_up_count, year_up_bytes, year_down_count, year_down_bytes, timestamp) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String updateSql = "UPDATE ccm_stats SET month_up_count = ?, month_up_bytes = ?, month_down_count = ?, "
            + "month_down_bytes = ?, year_up_count = ?, year_up_bytes = ?, year_down_count = ?, year_down_bytes = ?, "
            + "timestamp = ? WHERE ccm_stats_id = ?";

    private CcmStatsHelper() {
    }

    public static CcmStatsHelper getInstance() {
        return instance;
    }

    public CcmStats getCcmStats() {
        CcmStats ccmStats = loadStatsFromDatabase();

        if (ccmStats == null) {
            ccmStats = new CcmStats();
            // Setting the timestamp means the new row records its creation time rather than 0.
            ccmStats.setTimeStamp(DateTime.now());
            insertCcmSettings(ccmStats);
        }

        return ccmStats;
    }

    /**
     * Returns null both when the row is absent and when the select fails. Callers cannot tell the
     * two cases apart.
     */
    private synchronized CcmStats loadStatsFromDatabase() {
        CcmStats ccmStats = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(selectSql);
            ps.setInt(1, CCM_STATS_ID);
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                ccmStats = new CcmStats();
                ccmStats.setMonthUpCount(rs.getLong("month_up_count"));
                ccmStats.setMonthUpBytes(rs.getLong("month_up_bytes"));
                ccmStats.setMonthDownCount(rs.getLong("month_down_count"));
                ccmStats.setMonthDownBytes(rs.getLong("month_down_bytes"));
                ccmStats.setYearUpCount(rs.getLong("year_up_count"));
                ccmStats.setYearUpBytes(rs.getLong("year_up_bytes"));
                ccmStats.setYearDownCount(rs.getLong("year_down_count"));
                ccmStats.setYearDownBytes(rs.getLong("year_down_bytes"));
                // The timestamp column holds epoch milliseconds.
                ccmStats.setTimeStamp(new DateTime(rs.getLong("timestamp")));
            }

        } catch (SQLException e) {
            jamfLog.error("Unable to select ccm_stats.", e);
        } finally {
            DataSource.closeStatement(ps);
        }

        return ccmStats;
    }

    /**
     * Writes every counter and the timestamp over row 1, storing a null timestamp as 0. Relies on
     * getCcmStats having inserted the row beforehand.
     */
    public void saveCcmStats(CcmStats ccmStats) {

        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(updateSql);

            // set the update values
            int i = 1;
            // Binding order must match updateSql: eight counters, then the timestamp, then the id
            // at index 10.
            ps.setLong(i++, ccmStats.getMonthUpCount());
            ps.setLong(i++, ccmStats.getMonthUpBytes());
            ps.setLong(i++, ccmStats.getMonthDownCount());
            ps.setLong(i++, ccmStats.getMonthDownBytes());
            ps.setLong(i++, ccmStats.getYearUpCount());
            ps.setLong(i++, ccmStats.getYearUpBytes());
            ps.setLong(i++, ccmStats.getYearDownCount());
            ps.setLong(i++, ccmStats.getYearDownBytes());
            ps.setLong(i++, ccmStats.getTimeStamp() == null ? 0 : ccmStats.getTimeStamp().getMillis());
            ps.setInt(i++, CCM_STATS_ID);


            DataSource.execute(ps);

        } catch (SQLException e) {
            jamfLog.error("Unable to update ccm_stats.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Inserts the stats row despite its name. The id is bound first to match the column order of
     * insertSql.
     */
    private void insertCcmSettings(CcmStats ccmStats) {
        PreparedStatement ps = null;

        try {
            ps = DataSource.prepareStatementForExecute(insertSql);

            // set the insert values
            int i = 1;
            ps.setInt(i++, CCM_STATS_ID);
            ps.setLong(i++, ccmStats.getMonthUpCount());
            ps.setLong(i++, ccmStats.getMonthUpBytes());
            ps.setLong(i++, ccmStats.getMonthDownCount());
            ps.setLong(i++, ccmStats.getMonthDownBytes());
            ps.setLong(i++, ccmStats.getYearUpCount());
            ps.setLong(i++, ccmStats.getYearUpBytes());
            ps.setLong(i++, ccmStats.getYearDownCount());
            ps.setLong(i++, ccmStats.getYearDownBytes());
            ps.setLong(i++, ccmStats.getTimeStamp() == null ? 0 : ccmStats.getTimeStamp().getMillis());


            DataSource.execute(ps);

        } catch (SQLException e) {
            jamfLog.error("Unable to insert ccm_stats.", e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Formats with binary units. exp is the whole power of 1024 that fits in bytes, and it picks
     * the prefix letter at index exp-1. For example, 1536 gives exp 1 and "1.5 kB", and 5,000,000
     * gives exp 2 and 4.768, printed as "4.8 MB". Values below 1024, negatives included, print as
     * plain bytes. The decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // Long.MAX_VALUE gives exp 6, the last letter in the string, so the charAt index never
        // goes past its end.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = String.valueOf("kMGTPE".charAt(exp - 1));
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
