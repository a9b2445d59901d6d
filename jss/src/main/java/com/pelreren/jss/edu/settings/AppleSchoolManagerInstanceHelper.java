/*
 * Persists Apple School Manager instances, each with one roster-to-user matcher row, and keeps a
 * process-wide cache of them that refresh rebuilds from the database. Saves go through an empty
 * insert for the generated ID and then a full update, and each update queues a scheduled sync
 * change. Deletion first tears down roster classrooms, classes, users, courses and sync records
 * tied to the instance's enrollment program ID. Sync history is stored as epoch milliseconds
 * ordered by time, and the newest entry drives both the last-sync display and the biweekly
 * next-sync calculation.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.edu.sync.AsmSyncChange;
import com.pelreren.jss.edu.sync.AsmSyncChangeRepoImpl;
import com.pelreren.jss.edu.sync.AsmSyncJob;
import com.pelreren.jss.edu.sync.AsmSyncType;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AppleSchoolManagerInstanceHelper extends CRUDHelper<AppleSchoolManagerInstance> {
    private static final Logger jamfLog = Logger.getLogger(AppleSchoolManagerInstanceHelper.class);
    /**
     * Columns from the instance table and its joined matcher table; the AppleSchoolManagerInstance
     * result-set constructor reads a row in this shape.
     */
    private static final String ALL_ELEMENTS = "asmi.instance_id, asmi.display_name, asmi.device_enrollment_program_instance_id, asmi.interval_type," +
            " asmi.interval_offset, asmi.interval_time, asmi.interval_time_zone, asmm.matcher_operation, asmm.matcher_roster_column," +
            " asmm.matcher_user_column, asmm.matcher_roster_right, asmm.matcher_user_extension_attribute_id";
    /**
     * Inserts a row of column defaults only so the database assigns the auto ID; create then fills
     * the columns through update.
     */
    private static final String CREATE_SQL = "INSERT INTO apple_school_manager_instance () VALUES ()";
    private static final String UPDATE_SQL = "UPDATE apple_school_manager_instance SET display_name=?, device_enrollment_program_instance_id=?, interval_type=?," +
            " interval_offset=?, interval_time=?, interval_time_zone=? WHERE instance_id=?";
    private static final String DELETE_SQL = "DELETE FROM apple_school_manager_instance WHERE instance_id = ?";
    private static final String DELETE_MATCHER_SQL = "DELETE FROM apple_school_manager_matcher WHERE instance_id = ?";
    private static final String INSERT_MATCHER_SQL = "INSERT INTO apple_school_manager_matcher (instance_id, matcher_operation, matcher_roster_column," +
            " matcher_user_column, matcher_roster_right,matcher_user_extension_attribute_id) VALUES (?,?,?,?,?,?)";
    /**
     * The LEFT JOIN keeps an instance that has no matcher row, with null matcher columns; read
     * takes only the first joined row.
     */
    private static final String SELECT_SQL = "SELECT " + ALL_ELEMENTS + " FROM apple_school_manager_instance asmi " +
            "LEFT JOIN apple_school_manager_matcher asmm ON asmi.instance_id = asmm.instance_id WHERE asmi.instance_id = ?";
    private static final String SELECT_ALL_SQL = "SELECT " + ALL_ELEMENTS + " FROM apple_school_manager_instance asmi " +
            "LEFT JOIN apple_school_manager_matcher asmm ON asmi.instance_id = asmm.instance_id";
    private static final String SELECT_DEP_SQL = "SELECT " + ALL_ELEMENTS + " FROM apple_school_manager_instance asmi " +
            "LEFT JOIN apple_school_manager_matcher asmm ON asmi.instance_id = asmm.instance_id " +
            "WHERE asmi.device_enrollment_program_instance_id = ?";
    /**
     * Ascending order puts the most recent sync last, which getLastSyncForAsmInstance and the
     * biweekly branch of getNextSync depend on.
     */
    private static final String SELECT_SYNC_SQL = "SELECT sync_time FROM apple_school_manager_sync_records WHERE instance_id=? ORDER BY sync_time";
    private static final String INSERT_SYNC_SQL = "INSERT INTO apple_school_manager_sync_records (instance_id, sync_time, success) VALUES (?,?,?)";
    private static final String DELETE_SYNC_SQL = "DELETE FROM apple_school_manager_sync_records WHERE instance_id = ?";

    /**
     * Cached list and ID map, both replaced as whole objects by refresh; until the first refresh
     * they are empty, so getById returns null and getASMInstances returns an empty list.
     */
    private static List<AppleSchoolManagerInstance> asmInstances = new ArrayList<AppleSchoolManagerInstance>();
    private static Map<Integer, AppleSchoolManagerInstance> asmInstancesMap = new HashMap<Integer, AppleSchoolManagerInstance>();
    /**
     * Shared helper returned by getInstance.
     */
    private static AppleSchoolManagerInstanceHelper instance = new AppleSchoolManagerInstanceHelper();

    public static AppleSchoolManagerInstanceHelper getInstance() {
        return instance;
    }

    public AppleSchoolManagerInstanceHelper() {
        super(new AppleSchoolManagerInstance());
    }

    @Override
    protected boolean create(AppleSchoolManagerInstance object) {
        // The ID is set on the object before update runs, so update writes to the new row and the
        // queued sync change carries that ID; any exception makes the result false.
        boolean result = true;
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForAutoID(CREATE_SQL);
            object.setID(DataSource.executeInsertAndReturnAutoID(ps));
            result = update(object);
        } catch (Exception e) {
            jamfLog.error(e, e);
            result = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return result;
    }

    @Override
    protected AppleSchoolManagerInstance read(int id) {
        // Looks up the database directly rather than the cache; yields null when no row matches.
        return DataSource.runSelect(SELECT_SQL, jamfLog, new RsFunction<AppleSchoolManagerInstance>() {
            @Override
            public AppleSchoolManagerInstance apply(ResultSet rs) throws SQLException {
                AppleSchoolManagerInstance appleSchoolManagerInstance = null;
                if (rs != null && rs.next()) {
                    appleSchoolManagerInstance = new AppleSchoolManagerInstance(rs);
                }
                return appleSchoolManagerInstance;
            }
        }, id);
    }

    /**
     * Reads the cache only, so an instance saved since the last refresh is not found.
     */
    public AppleSchoolManagerInstance getById(int id) {
        return asmInstancesMap.get(id);
    }

    @Override
    protected boolean update(AppleSchoolManagerInstance object) {
        // The interval time is stored as milliseconds into its day plus the zone ID, not as a full
        // timestamp.
        boolean result = DataSource.runQuery(UPDATE_SQL, jamfLog, object.getName(), object.getDeviceEnrollmentProgramInstanceId(), object.getUpdateInterval().getIntervalType().toValue(),
                object.getUpdateInterval().getIntervalOffset(), object.getUpdateInterval().getUpdateTime().getMillisOfDay(), object.getUpdateInterval().getUpdateTime().getZone().getID(), object.getID());
        // The short-circuiting && skips replacing the matcher when the row update fails, and skips
        // the insert when the delete fails; deleting first leaves exactly one matcher row for the
        // ID after success.
        result = result && DataSource.runQuery(DELETE_MATCHER_SQL, jamfLog, object.getID());
        result = result && DataSource.runQuery(INSERT_MATCHER_SQL, jamfLog, object.getID(), object.getRosterUserMatcher().getOperation().toString(),
                object.getRosterUserMatcher().getRosterColumn().toString(), object.getRosterUserMatcher().getUserColumn().toString(), object.getRosterUserMatcher().isRosterRight(), object.getRosterUserMatcher().getUserExtensionAttributeId());
        // Queued whether or not the writes succeeded, and on every save, including the one made by
        // create.
        AsmSyncChangeRepoImpl.getInstance().addAsmSyncChangeForAsm(new AsmSyncChange(object.getID(), AsmSyncType.Scheduled));
        return result;
    }

    @Override
    public void refresh() {
        // New collections are built aside and swapped in under the class lock, so a reader holding
        // the old list or map sees a complete set and never a half-built one.
        synchronized (AppleSchoolManagerInstanceHelper.class) {
            Map<Integer, AppleSchoolManagerInstance> asmInstanceMapTemp = new HashMap<Integer, AppleSchoolManagerInstance>();
            List<AppleSchoolManagerInstance> asmInstancesTemp = lookupASMInstances();
            for (AppleSchoolManagerInstance getInstsance : asmInstancesTemp) {
                asmInstanceMapTemp.put(getInstsance.getID(), getInstsance);
            }
            asmInstances = asmInstancesTemp;
            asmInstancesMap = asmInstanceMapTemp;
        }
        super.refresh();
    }

    @Override
    protected boolean delete(AppleSchoolManagerInstance object) {
        // The scheduled sync is cancelled before roster data is removed, then the roster data
        // keyed by the enrollment program ID is removed; the returned value reflects only the
        // final row delete, not the earlier cleanup calls.
        AsmSyncJob.cancelSyncTask(object);
        ClassroomHelper.getInstance().clearRosterClassroomsForDepId(object.getDeviceEnrollmentProgramInstanceId());
        RosterClassRepositoryImpl.getInstance().deleteRosterClassesForDepId(object.getDeviceEnrollmentProgramInstanceId());
        RosterUserRepositoryImpl.getInstance().deleteRosterUsersForDepId(object.getDeviceEnrollmentProgramInstanceId());
        // Called after roster users are deleted, before roster courses.
        UserHelper.triggerRefresh();
        RosterCourseRepositoryImpl.getInstance().deleteRosterCourseForDepId(object.getDeviceEnrollmentProgramInstanceId());
        deleteSyncsForAsmInstance(object.getID());
        return DataSource.runQuery(DELETE_SQL, jamfLog, object.getID());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Yields one count row with an empty metric type, so every instance falls in a single
        // bucket.
        return buildFrequencyDistributionList("SELECT COUNT(*) as cnt, '' as metricType FROM apple_school_manager_instance");
    }

    @Override
    public List<AppleSchoolManagerInstance> getDependsOn(CRUDObject dependency) {
        List<AppleSchoolManagerInstance> appleSchoolManagerInstances = new LinkedList<AppleSchoolManagerInstance>();
        // Only an enrollment program dependency yields a result, and at most one instance because
        // the lookup keeps the first matching row.
        if (dependency instanceof DeviceEnrollmentProgramInstance) {
            AppleSchoolManagerInstance appleSchoolManagerInstance = getASMInstanceForDEPId(dependency.getID());
            if (appleSchoolManagerInstance != null) {
                appleSchoolManagerInstances.add(appleSchoolManagerInstance);
            }
        }
        return appleSchoolManagerInstances;
    }

    public List<AppleSchoolManagerInstance> getASMInstances() {
        // Returns the cached list object itself, not a copy.
        return asmInstances;
    }

    private List<AppleSchoolManagerInstance> lookupASMInstances() {
        return DataSource.runSelect(SELECT_ALL_SQL, jamfLog, new RsFunction<List<AppleSchoolManagerInstance>>() {
            @Override
            public List<AppleSchoolManagerInstance> apply(ResultSet rs) throws SQLException {
                List<AppleSchoolManagerInstance> appleSchoolManagerInstances = new ArrayList<>();
                if (rs != null) {
                    while (rs.next()) {
                        appleSchoolManagerInstances.add(new AppleSchoolManagerInstance(rs));
                    }
                }
                return appleSchoolManagerInstances;
            }
        });
    }

    /**
     * Queries the database, not the cache; with several instances on one program ID only the first
     * row returned is used.
     */
    public AppleSchoolManagerInstance getASMInstanceForDEPId(int _depId) {
        return DataSource.runSelect(SELECT_DEP_SQL, jamfLog, new RsFunction<AppleSchoolManagerInstance>() {
            @Override
            public AppleSchoolManagerInstance apply(ResultSet rs) throws SQLException {
                AppleSchoolManagerInstance appleSchoolManagerInstance = null;
                if (rs != null && rs.next()) {
                    appleSchoolManagerInstance = new AppleSchoolManagerInstance(rs);
                }
                return appleSchoolManagerInstance;
            }
        }, _depId);
    }

    public List<DateTime> getSyncsForASMInstance(int _asmId) {
        return DataSource.runSelect(SELECT_SYNC_SQL, jamfLog, new RsFunction<List<DateTime>>() {

            @Override
            public List<DateTime> apply(ResultSet rs) throws SQLException {
                List<DateTime> dates = new ArrayList<DateTime>();
                if (rs != null) {
                    while (rs.next()) {
                        // sync_time holds epoch milliseconds as written by saveSyncForAsmInstance;
                        // the DateTime is built in the JVM default zone. Failed syncs are
                        // included, since the success flag is not filtered.
                        dates.add(new DateTime(rs.getLong("sync_time")));
                    }
                }
                return dates;
            }
        }, _asmId);
    }


    public boolean deleteSyncsForAsmInstance(int _asmId) {
        return DataSource.runQuery(DELETE_SYNC_SQL, jamfLog, _asmId);
    }

    public boolean saveSyncForAsmInstance(AppleSchoolManagerInstance asm, DateTime now, boolean success) {
        return DataSource.runQuery(INSERT_SYNC_SQL, jamfLog, asm.getID(), now.getMillis(), success);
    }

    public void manuallySyncAsmInstance(AppleSchoolManagerInstance asm) {
        AsmSyncChangeRepoImpl.getInstance().addAsmSyncChangeForAsm(new AsmSyncChange(asm.getID(), AsmSyncType.Manual));
    }

    public DateTime getLastSyncForAsmInstance(AppleSchoolManagerInstance _appleSchoolManagerInstance) {
        if (_appleSchoolManagerInstance == null) {
            return null;
        }
        // Loads the full history and keeps its last element, the newest given the ascending query
        // order.
        List<DateTime> synces = getSyncsForASMInstance(_appleSchoolManagerInstance.getID());
        if (synces.isEmpty()) {
            return null;
        } else {
            return synces.get(synces.size() - 1);
        }
    }

    public String getLastSyncStringAsmInstance(AppleSchoolManagerInstance _appleSchoolManagerInstance, Account _user) {
        DateTime sync = getLastSyncForAsmInstance(_appleSchoolManagerInstance);
        if (sync != null) {
            return DateUtils.getDisplayDateTime(sync, _user, true);
        } else {
            // Shown when no sync record exists or the instance is null.
            return "Never";
        }
    }

    public String getNextSyncStringAsmInstance(AppleSchoolManagerInstance _appleSchoolManagerInstance, Account _user) {
        // The NEVER interval type is caught here because getNextSync has no case for it and would
        // return null.
        if (_appleSchoolManagerInstance == null || _appleSchoolManagerInstance.getUpdateInterval().getIntervalType() == ASMUpdateInterval.ASMUpdateIntervalType.NEVER) {
            return "Never";
        }
        DateTime nextSync = getNextSync(_appleSchoolManagerInstance);
        return DateUtils.getDisplayDateTime(nextSync, _user, true);
    }

    /**
     * Builds the next run from today's date in the update time's zone, taking only the hour and
     * minute from the stored time; an interval type with no case leaves the result null.
     */
    public DateTime getNextSync(AppleSchoolManagerInstance _appleSchoolManagerInstance) {
        if (_appleSchoolManagerInstance == null) {
            return null;
        }
        DateTime updateTime = _appleSchoolManagerInstance.getUpdateInterval().getUpdateTime();
        DateTime nextSync = null;
        switch (_appleSchoolManagerInstance.getUpdateInterval().getIntervalType()) {
            case DAILY:
                // Example: update time 02:30, current time 10:00 in that zone; today's 02:30 is
                // past, so the result is 02:30 tomorrow.
                nextSync = (new DateTime(updateTime.getZone())).withHourOfDay(updateTime.getHourOfDay()).withMinuteOfHour(updateTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                if (nextSync.isBeforeNow()) {
                    nextSync = nextSync.plusDays(1);
                }
                break;
            case WEEKLY:
                // Joda's withDayOfWeek stays within the current Monday-to-Sunday week, with 1 as
                // Monday and 7 as Sunday. Example: offset 3 when it is Friday gives this week's
                // Wednesday, which is past, so one week is added.
                nextSync = (new DateTime(updateTime.getZone())).withDayOfWeek(_appleSchoolManagerInstance.getUpdateInterval().getIntervalOffset()).withHourOfDay(updateTime.getHourOfDay()).withMinuteOfHour(updateTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                if (nextSync.isBeforeNow()) {
                    nextSync = nextSync.plusWeeks(1);
                }
                break;
            case BIWEEKLY:
                nextSync = (new DateTime(updateTime.getZone())).withDayOfWeek(_appleSchoolManagerInstance.getUpdateInterval().getIntervalOffset()).withHourOfDay(updateTime.getHourOfDay()).withMinuteOfHour(updateTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                // With no sync history the biweekly case behaves exactly like the weekly one.
                List<DateTime> dateTimes = getSyncsForASMInstance(_appleSchoolManagerInstance.getID());
                if (dateTimes.isEmpty()) {
                    if (nextSync.isBeforeNow()) {
                        nextSync = nextSync.plusWeeks(1);
                    }
                } else {
                    // Schedule two weeks after the last recorded sync, then advance until it lies in the future
                    DateTime lastSync = dateTimes.get(dateTimes.size() - 1);
                    // Copies the last sync's calendar date, as read in the default zone, onto the
                    // configured time and zone, then moves two weeks ahead.
                    nextSync = nextSync.withYear(lastSync.getYear()).withMonthOfYear(lastSync.getMonthOfYear()).withDayOfMonth(lastSync.getDayOfMonth()).plusWeeks(2);
                    if (nextSync.getDayOfWeek() != _appleSchoolManagerInstance.getUpdateInterval().getIntervalOffset()) {
                        // Example: last sync on a Tuesday with offset 4; two weeks later is a
                        // Tuesday, which is moved to the Thursday of that week.
                        nextSync = nextSync.withDayOfWeek(_appleSchoolManagerInstance.getUpdateInterval().getIntervalOffset());
                    }
                    // Advances one week at a time rather than two, stopping at the first slot that
                    // is not in the past.
                    while (nextSync.isBeforeNow()) {
                        nextSync = nextSync.plusWeeks(1);
                    }
                }
                break;
            case MONTHLY:
                // The offset is used as a day of month. A day that the month lacks, for example 31
                // in a 30-day month, is limited to the month's last day, so 31 becomes 30.
                int monthDay = _appleSchoolManagerInstance.getUpdateInterval().getIntervalOffset();
                nextSync = new DateTime(updateTime.getZone());
                // The clamp uses the current month's length because nextSync still lies in the
                // current month here.
                nextSync = nextSync.withDayOfMonth(Math.min(monthDay, nextSync.dayOfMonth().getMaximumValue())).withHourOfDay(updateTime.getHourOfDay()).withMinuteOfHour(updateTime.getMinuteOfHour()).withSecondOfMinute(0).withMillisOfSecond(0);
                if (nextSync.isBeforeNow()) {
                    // Joda's plusMonths clamps a day the new month lacks to that month's last day.
                    nextSync = nextSync.plusMonths(1);
                    // Clamping again with the original offset restores the wanted day. Example:
                    // offset 31 in a 30-day month gives the 30th; if that is past, plusMonths(1)
                    // keeps the 30th, and if the next month has 31 days, min(31, 31) moves it to
                    // the 31st.
                    nextSync = nextSync.withDayOfMonth(Math.min(monthDay, nextSync.dayOfMonth().getMaximumValue()));
                }
                break;
        }
        return nextSync;
    }

    public InputField.SelectOptions getAsmTokenSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Built from the cache, so it lists nothing until refresh has run; each option's value is
        // the instance ID and its label is the display name.
        for (AppleSchoolManagerInstance getInstance : AppleSchoolManagerInstanceHelper.getInstance().getASMInstances()) {
            options.addOption(getInstance.getID(), getInstance.getName());
        }
        return options;
    }
}
