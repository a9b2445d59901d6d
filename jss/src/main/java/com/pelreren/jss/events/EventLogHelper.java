/*
 * Stores, reads, searches and backfills event log rows, each recording an install, remove or
 * imaging event for one object on one device, with a status and a UTC timestamp in epoch
 * milliseconds. The SQL strings are built once in the single instance and shared: create,
 * createAll and addToBatch bind the same insert column order, while search and read rely on
 * readFromResultSet to turn a row into an EventLogEntry. The migration methods fill the table from
 * other tables. rebuildEventLog can truncate first and then call rebuildEventLogFromMDMCommands,
 * which loads lookup maps and feeds generateMDMEvent and addToBatch. Later steps fill in
 * usernames, site names, imaging rows and the retention policy. getDeploymentDetails reports, for
 * one object, the newest event per device serial.
 */
package com.pelreren.jss.events;

import com.pelreren.jss.database.BatchHelper;
import com.pelreren.jss.database.ConnectionHelper;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.StatementHelper;
import com.pelreren.jss.deployment.DeploymentDetail;
import com.pelreren.jss.deployment.DeploymentStatus;
import com.pelreren.jss.mdm.actions.requests.MDMStatus;
import com.pelreren.jss.mdm.actions.requests.StatusUpdate;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventLogHelper {
    /**
     * Most methods log failures here and return false, null or a partly filled result rather than
     * throwing, so callers learn of a failure only from the return value.
     */
    private static Logger jamfLog = Logger.getLogger(EventLogHelper.class);

    /**
     * Produces a positional INSERT with one '?' per column. For table t with columns a and b it
     * returns "INSERT INTO t (a,b) VALUES (?,?)". With zero columns both lists come out as "()".
     */
    private static String buildInsertStatement(String table, String... columns){
        StringBuilder colBuilder = new StringBuilder();
        StringBuilder valBuilder = new StringBuilder();
        for (int i=0; i<columns.length; i++){
            colBuilder.append(columns[i]);
            valBuilder.append("?");

            // The separator is added only after a column that is not the last, which keeps a
            // trailing comma out of both lists.
            if (i < columns.length-1){
                colBuilder.append(",");
                valBuilder.append(",");
            }
        }
        return "INSERT INTO " + table + " ("+colBuilder.toString()+") VALUES ("+valBuilder.toString()+")";
    }

    /**
     * Binds the device type first and the device id second. Rows are flagged rather than removed,
     * and getDeploymentDetails drops flagged rows through its device_deleted = 0 clause.
     */
    private final String UPDATE_TO_DELETED_SQL="update event_logs set device_deleted = 1 where device_type = ? and device_id = ?";
    /**
     * create, createAll and addToBatch bind values by position in exactly this order, so a change
     * here must be made in all three. id is left out because create reads the generated key back,
     * and device_deleted is left out so the insert takes the column's default.
     */
    private static final String[] insertColumns = new String[]{
            "event_type",
            "event_status",
            "event_timestamp_utc",
            "object_type",
            "object_id",
            "object_name",
            "device_type",
            "device_id",
            "device_name",
            "device_serial",
            "site_id",
            "site_name",
            "username"
        };

    /**
     * SQL CASE that turns the numeric object_type into display text. Types -1, 156 and 9 get the
     * imaging label, 4 and 22 get the two configuration profile labels, and any other value gets
     * 'Other'. search uses the same text both as a selected column and in its LIKE filter, so
     * users can match the labels they see.
     */
    private final String OBJECT_TYPE_LABEL =
        "   CASE WHEN object_type IN (-1,156,9) THEN 'Casper Imaging' ELSE " +
        "       CASE WHEN object_type = 4 THEN 'OS X Configuration Profile' ELSE " +
        "           CASE WHEN object_type = 22 THEN 'iOS Configuration Profile' ELSE 'Other' END " +
        "       END " +
        "   END ";
    /**
     * Types -1 and 156 get fixed names in place of object_name. addImagingData writes '' as
     * object_name for its -1 rows, so this label gives them readable text. Every other type keeps
     * its stored name.
     */
    private final String OBJECT_NAME_LABEL =
        "   CASE WHEN object_type = -1 THEN 'Standard Imaging' ELSE " +
        "       CASE WHEN object_type = 156 THEN 'Autorun Configuration' ELSE object_name END " +
        "   END ";

    /**
     * Instance field built from static fields, which are already initialised by the time any
     * instance exists.
     */
    private final String INSERT_SQL = buildInsertStatement(EventLogEntry.TABLE_NAME, insertColumns);
    /**
     * Same columns as insertColumns plus device_deleted, which readFromResultSet reads. id is
     * prepended separately in BASE_SELECT_WITH_LABELS.
     */
    private static final String[] selectColumns = new String[]{
            "event_type",
            "event_status",
            "event_timestamp_utc",
            "object_type",
            "object_id",
            "object_name",
            "device_type",
            "device_id",
            "device_name",
            "device_serial",
            "device_deleted",
            "site_id",
            "site_name",
            "username"
        };
    /**
     * Only the SELECT list; callers append FROM and any WHERE. It yields every column
     * readFromResultSet reads when readLabels is true, including the two computed label columns.
     */
    private final String BASE_SELECT_WITH_LABELS = " SELECT id," + StringUtils.join(selectColumns, ",")
            + ", " + OBJECT_TYPE_LABEL + " AS object_type_label, "
            + OBJECT_NAME_LABEL + " AS object_name_label";
    /**
     * Deletes one row by primary key; used by delete.
     */
    private final String DELETE_SQL = "DELETE FROM " + EventLogEntry.TABLE_NAME + " WHERE ID = ?";

    /**
     * Lazily created single instance handed out by getInstance and passed to the event log
     * processor.
     */
    private static EventLogHelper instance;

    /**
     * Creates the instance on the first call and returns the same object afterwards. The private
     * constructor leaves this as the only way to get one.
     */
    public static EventLogHelper getInstance(){
        if (instance == null){
            instance = new EventLogHelper();
        }
        return instance;
    }

    private EventLogHelper(){
    }

    /**
     * Maps the current row without advancing the cursor. It needs id plus every column in
     * selectColumns. The label columns are read only when readLabels is set, because the "SELECT
     * *" path in read does not produce them. getInt turns SQL NULL into 0.
     */
    public EventLogEntry readFromResultSet(ResultSet rs, boolean readLabels) throws SQLException{
        EventLogEntry event = new EventLogEntry();
        event.setID(rs.getInt("id"));
        // Enum.valueOf requires the stored text to match a constant name exactly; other text
        // throws IllegalArgumentException and NULL throws NullPointerException, neither of them an
        // SQLException.
        event.setEventType(EventLogType.valueOf(rs.getString("event_type")));
        event.setEventStatus(EventLogStatus.valueOf(rs.getString("event_status")));
        // The stored value is epoch milliseconds and is read as a UTC DateTime, matching the
        // getMillis value that create writes.
        event.setEventTimestamp(new DateTime(rs.getLong("event_timestamp_utc"), DateTimeZone.UTC));
        event.setObjectType(rs.getInt("object_type"));
        event.setObjectId(rs.getInt("object_id"));
        event.setObjectName(rs.getString("object_name"));
        event.setDeviceId(rs.getInt("device_id"));
        event.setDeviceType(rs.getInt("device_type"));
        event.setDeviceName(rs.getString("device_name"));
        event.setDeviceSerial(rs.getString("device_serial"));
        event.setDeviceDeleted(rs.getBoolean("device_deleted"));
        event.setSiteId(rs.getInt("site_id"));
        event.setSiteName(rs.getString("site_name"));
        event.setUsername(rs.getString("username"));
        if (readLabels) {
            event.setObjectTypeLabel(rs.getString("object_type_label"));
            event.setObjectNameLabel(rs.getString("object_name_label"));
        }
        return event;
    }

    /**
     * totalCount counts every row matching the filter regardless of paging, while entries holds
     * only the requested page. A failed search leaves whatever had been filled, so a count without
     * entries is possible.
     */
    public static class EventLogSearchResult {
        public int totalCount=0;
        public List<EventLogEntry> entries = new ArrayList<EventLogEntry>();
    }
    /**
     * Builds one FROM/WHERE suffix and uses it for both the count and the page query, so both see
     * the same filter. Placeholders are bound in the same order for each: the site id if it is
     * set, then the seven text patterns. siteId -1 means all sites, and a negative offset or limit
     * turns paging off.
     */
    public EventLogSearchResult search(int siteId, int offset, int limit, EventLogsHTMLResponse.EventLogSortOrder orderBy, boolean descending, String searchText) {
        EventLogSearchResult result = new EventLogSearchResult();

        String baseQuery = " FROM " + EventLogEntry.TABLE_NAME;

        String where = null;
        // -1 means no site filter, so no site placeholder is added here and none is bound below.
        if (siteId != -1){
            where = " WHERE site_id = ? ";
        }

        if (!StringUtils.isEmpty(searchText)){
            // The escaped text is what setTextFilterParams later wraps in '%' wildcards.
            searchText = EncodingUtils.encodeSql(searchText);
            // Starts the clause or joins it to the site filter. The seven LIKE placeholders must
            // match the seven setString calls in setTextFilterParams. The timestamp is turned into
            // date text from epoch seconds (millis / 1000), so users can search by date text.
            if (where == null){
                where = " WHERE ";
            } else{
                where += " AND ";
            }
            where += " ( FROM_UNIXTIME(event_timestamp_utc/1000, '%Y-%m-%d %T.%f') LIKE ? " +
                     " OR " + OBJECT_NAME_LABEL + " LIKE ? " +
                     " OR " + OBJECT_TYPE_LABEL + " LIKE ? " +
                     " OR device_name LIKE ? " +
                     " OR site_name LIKE ? " +
                     " OR event_type LIKE ? " +
                     " OR event_status LIKE ? ) ";
        }

        if (where != null){
            baseQuery += where;
        }

        String countQuery = "SELECT COUNT(*) " + baseQuery;
        String entriesQuery = BASE_SELECT_WITH_LABELS + baseQuery;
        // The sort uses the enum constant's name as the column or alias. It is ascending unless
        // descending is set.
        entriesQuery += " ORDER BY " + orderBy.name() + (descending ? " DESC " : "");
        // Both values must be zero or more. For example, offset 40 and limit 20 append "LIMIT 20
        // OFFSET 40", which returns rows 41 to 60. The count query never gets a limit.
        if (offset >= 0 &&  limit >=0){
            entriesQuery += " LIMIT " + limit + " OFFSET " + offset;
        }

        ConnectionHelper conn=null;
        try{
            conn = DataSource.getConnectionHelper();
            // The count statement is closed in its own finally before the page statement is
            // prepared on the same connection.
            StatementHelper statement = conn.prepareQuery(countQuery);
            try{
                if (siteId != -1){
                    statement.setInt(siteId);
                }

                // Must come after the site id, since placeholders are bound in order.
                setTextFilterParams(statement, searchText);

                result.totalCount = statement.executeCount();
            }finally{
                conn.close(statement);
            }

            statement = conn.prepareQuery(entriesQuery);
            try{
                if (siteId != -1){
                    statement.setInt(siteId);
                }

                setTextFilterParams(statement, searchText);

                ResultSet rs = statement.executeQuery();
                while(rs.next()){
                    // Labels are read because BASE_SELECT_WITH_LABELS selects both label columns.
                    result.entries.add(this.readFromResultSet(rs, true));
                }
            }finally{
                conn.close(statement);
            }
        }catch(SQLException e){
            jamfLog.error("Failed to search event logs", e);
        }finally{
            // Returns the connection on both the success and failure paths.
            DataSource.close(conn);
        }
        return result;
    }

    /**
     * Binds the same pattern seven times, once per LIKE in search's clause. For text abc every
     * placeholder gets "%abc%". Empty or null text binds nothing, matching search adding no text
     * clause.
     */
    private void setTextFilterParams(StatementHelper statement, String searchText) throws SQLException {
        if (!StringUtils.isEmpty(searchText)) {
            searchText = "%"+searchText+"%";
            statement.setString(searchText);
            statement.setString(searchText);
            statement.setString(searchText);
            statement.setString(searchText);
            statement.setString(searchText);
            statement.setString(searchText);
            statement.setString(searchText);
        }
    }

    /**
     * A null event counts as success and writes nothing. Values are bound in insertColumns order
     * and the generated key is stored back on the event with setID. Any exception, including a
     * NullPointerException from a missing type, status or timestamp, is logged and returns false.
     */
    public boolean create(EventLogEntry event){
        ConnectionHelper conn = null;

        if (event == null) return true;

        // Assigned only from executeAndGetId; the failure paths return before using it.
        int id;
        try{
            jamfLog.debug("Creating event " + event);
            conn = DataSource.getConnectionHelper();
            StatementHelper statement = conn.prepareStatementForAutoId(INSERT_SQL);
            statement.setString(event.getEventType().name());
            statement.setString(event.getEventStatus().name());
            statement.setLong(event.getEventTimestamp().getMillis());
            statement.setInt(event.getObjectType());
            statement.setInt(event.getObjectId());
            statement.setString(event.getObjectName());
            statement.setInt(event.getDeviceType());
            statement.setInt(event.getDeviceId());
            statement.setString(event.getDeviceName());
            statement.setString(event.getDeviceSerial());
            statement.setInt(event.getSiteId());
            statement.setString(event.getSiteName());
            statement.setString(event.getUsername());
            id = statement.executeAndGetId();
            event.setID(id);
            return true;
        }catch(Exception e){
            jamfLog.error("Error creating event log entry", e);
            return false;
        }finally{
            // Closes the connection on every path after it was obtained.
            if (conn != null) conn.close();
        }
    }

    /**
     * All non-null entries go in one batch on one statement. Null elements are skipped. False is
     * returned when the batch throws.
     */
    public boolean createAll(Collection<EventLogEntry> events) {
        // A null or empty collection returns true without touching the database.
        if (events == null || events.isEmpty()) return true;
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecute(INSERT_SQL);
            for (EventLogEntry event : events) {
                if (event == null) continue;

                jamfLog.debug("Creating event " + event);
                // The index restarts at 1 for each entry because the same statement is reused and
                // its parameters are overwritten before each addBatch.
                int index = 1;
                ps.setString(index++, event.getEventType().name());
                ps.setString(index++, event.getEventStatus().name());
                ps.setLong(index++, event.getEventTimestamp().getMillis());
                ps.setInt(index++, event.getObjectType());
                ps.setInt(index++, event.getObjectId());
                ps.setString(index++, event.getObjectName());
                ps.setInt(index++, event.getDeviceType());
                ps.setInt(index++, event.getDeviceId());
                ps.setString(index++, event.getDeviceName());
                ps.setString(index++, event.getDeviceSerial());
                ps.setInt(index++, event.getSiteId());
                ps.setString(index++, event.getSiteName());
                ps.setString(index++, event.getUsername());
                ps.addBatch();
            }
            // All queued rows go to the database in one call. An SQLException returns false, while
            // other runtime exceptions, such as from a null status, reach the caller.
            ps.executeBatch();
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Reads without the computed label columns.
     */
    public EventLogEntry read(int eventId) {
        return read(eventId, false);
    }


    /**
     * With labels the query uses BASE_SELECT_WITH_LABELS; otherwise "SELECT *" is used, which
     * lacks the label columns, so readLabels is passed through to readFromResultSet. It returns
     * null when no row matches or on any error. If several rows came back, the last one read would
     * be kept.
     */
    public EventLogEntry read(int eventId, boolean readLabels){
        EventLogEntry eventLogEntry = null;
        ConnectionHelper conn=null;

        String query;
        if (readLabels){
            query = BASE_SELECT_WITH_LABELS;
        } else {
            query = "SELECT * ";
        }
        query += " FROM " + EventLogEntry.TABLE_NAME + " WHERE ID = ?";

        try{
            conn = DataSource.getConnectionHelper();
            StatementHelper helper = conn.prepareQuery(query);
            helper.setInt(eventId);
            ResultSet rs = helper.executeQuery();

            while (rs.next()) {
                eventLogEntry = readFromResultSet(rs, readLabels);
            }
        }catch (Exception e){
            jamfLog.error("Error reading EventLogEntry:" , e);
        }finally{
            if (conn != null) conn.close();
        }
        return eventLogEntry;
    }

    public boolean update(EventLogEntry event){
        return false;
    }

    /**
     * Deletes by the event's id. A null event throws NullPointerException, which is caught, logged
     * and returned as false. true is returned even when no row matched, since the affected count
     * is not checked.
     */
    public boolean delete(EventLogEntry event){
        PreparedStatement ps=null;
        try {
            ps = DataSource.prepareStatementForExecute(DELETE_SQL);
            ps.setInt(1, event.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Returns, for one object, the event row carrying each device serial's newest timestamp. The
     * e2 subquery finds MAX(event_timestamp_utc) per serial and the join keeps rows at that time,
     * so two events for one serial sharing that time both come back. Statuses are inlined through
     * generateEnumInClause rather than bound; null elements are dropped, and an empty or all-null
     * list adds no status filter.
     */
    private PreparedStatement buildDeploymentDetailsStatement(int objectType, int objectId, EventLogType eventLogType, EventLogStatus... statuses) throws SQLException{
        String query = " SELECT e.* " +
                       " FROM " + EventLogEntry.TABLE_NAME + " AS e " +
                       "  INNER JOIN (" +
                       "   SELECT MAX(event_timestamp_utc) AS max_ts, device_serial " +
                       "   FROM " + EventLogEntry.TABLE_NAME +
                       "   WHERE object_id = ? " +
                       "    AND object_type = ? " +
                       "   GROUP BY device_serial) AS e2" +
                       "    ON e.event_timestamp_utc = e2.max_ts" +
                       "    AND e.object_id = ?" +
                       "    AND e.object_type = ?" +
                       "    AND e.device_serial = e2.device_serial";

        // The object's single site id decides whether the site join and filter are added; -1 adds
        // neither.
        int siteId = SiteHelper.getSitesForObject(objectId, objectType).getSingleSite().getID();

        if (siteId != -1) {
            // The inner join keeps only events whose site matches a site_objects row for the same
            // object.
            query += " INNER JOIN site_objects AS s "+
                     "   ON s.object_id = e.object_id"+
                     "   AND s.object_type = e.object_type"+
                     "   AND s.site_id = e.site_id";
        }

        List<String> whereClauses = new ArrayList<String>();
        // Added unconditionally, so the list is never empty and the WHERE is always emitted. It
        // drops rows flagged by markEventsForTargetToDeleted.
        whereClauses.add("device_deleted = 0");
        if (siteId != -1) {
            whereClauses.add("e.site_id = ?");
        }
        if (eventLogType != null) {
            whereClauses.add(" e.event_type = ?");
        }
        if (statuses != null) {
            List<EventLogStatus> statusList = new ArrayList<EventLogStatus>();
            for (EventLogStatus status : statuses) {
                if (status != null) {
                    statusList.add(status);
                }
            }
            if (!statusList.isEmpty()) {
                whereClauses.add("e.event_status IN " + SQLUtils.generateEnumInClause(statusList));
            }
        }
        if (!whereClauses.isEmpty()) {
            query += " WHERE " + org.apache.commons.lang.StringUtils.join(whereClauses, " AND ");
        }

        // Bind order must follow placeholder order in the text: objectId and objectType for the
        // subquery, the same pair for the ON clause, then the site id and the event type when
        // those clauses were added.
        int col = 1;
        PreparedStatement ps = DataSource.prepareStatementForExecuteQuery(query);
        ps.setInt(col++, objectId);
        ps.setInt(col++, objectType);
        ps.setInt(col++, objectId);
        ps.setInt(col++, objectType);
        if (siteId != -1) {
            ps.setInt(col++, siteId);
        }
        if (eventLogType != null) {
            ps.setString(col++, eventLogType.toString());
        }

        return ps;
    }
    /**
     * Maps each row from buildDeploymentDetailsStatement into a DeploymentDetail. The stored
     * status text goes through EventLogStatus.fromString and then DeploymentStatus.valueOf. Any
     * exception, including one from those conversions, is logged and returns the rows collected so
     * far. eventStatuses may be empty, which means no status filter.
     */
    public List<DeploymentDetail> getDeploymentDetails(int objectType, int objectId, EventLogType eventType, EventLogStatus... eventStatuses) {
        List<DeploymentDetail> deploymentDetails = new ArrayList<DeploymentDetail>();
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            ps = buildDeploymentDetailsStatement(objectType, objectId, eventType, eventStatuses);
            rs = DataSource.executeQuery(ps);

            while (rs.next()){
                DeploymentDetail deploymentDetail = new DeploymentDetail();
                deploymentDetail.setDeviceId(rs.getInt("device_id"));
                deploymentDetail.setDeviceType(rs.getInt("device_type"));
                deploymentDetail.setDeviceName(rs.getString("device_name"));
                deploymentDetail.setDeviceSerial(rs.getString("device_serial"));
                // The epoch-millisecond column is converted to a calendar by
                // DateUtils.getGCFromEpoch.
                deploymentDetail.setDate(DateUtils.getGCFromEpoch(rs.getLong("event_timestamp_utc")));
                deploymentDetail.setDeploymentStatus(DeploymentStatus.valueOf(EventLogStatus.fromString(rs.getString("event_status"))));
                deploymentDetail.setUsername(rs.getString("username"));
                deploymentDetails.add(deploymentDetail);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return deploymentDetails;
        }finally{
            // Closes both the statement and the result set, including after an early return from
            // the catch.
            DataSource.closeResultSet(ps, rs);
        }
        return deploymentDetails;
    }

    /**
     * With drop set, the table is emptied before the import, so imported events do not sit beside
     * older rows. Without it, imported events are added to what is already there. A failed
     * truncate returns false with nothing logged and no import.
     */
    public boolean rebuildEventLog(boolean drop) {
        if (drop){
            PreparedStatement ps = DataSource.prepareStatementForExecute("TRUNCATE TABLE " + EventLogEntry.TABLE_NAME);
            try {
                DataSource.execute(ps);
            } catch (Exception e) {
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        return rebuildEventLogFromMDMCommands();
    }

    /**
     * Normalises empty usernames to NULL first, so the later "username IS NULL" test catches both.
     * It then finds user-level profile install or remove commands sent through a user push token,
     * matches each to unnamed events for the same computer (device_type 1) and profile
     * (object_type 4) near the command's times, and writes the token's user_short_name onto those
     * events in one batch.
     */
    public boolean addMDMEventUsernames(){
        ConnectionHelper connectionHelper = null;
        try{
            connectionHelper = DataSource.getConnectionHelper();

            String update = "UPDATE " + EventLogEntry.TABLE_NAME + " SET username = NULL WHERE username = ''";
            connectionHelper.execute(update);

            // BETWEEN is inclusive: a command sent at 10000 matches events timed 10000 to 13000.
            // generateMDMEvent places result events at most 1000 ms after the sent or completed
            // time, so the rows it writes fall inside this 3000 ms window.
            String query= " SELECT e.id, t.user_short_name "+
                          " FROM mobile_device_management_commands AS mdmc "+
                          "   INNER JOIN computer_user_pushtokens AS t " +
                          "       ON t.computer_user_pushtoken_id = mdmc.computer_user_pushtoken_id " +
                          "       AND mdmc.computer_user_pushtoken_id > 0 " +
                          "       AND (mdmc.command = 'InstallProfile' OR mdmc.command = 'RemoveProfile') " +
                          "   INNER JOIN os_x_configuration_profiles AS p " +
                          "       ON p.os_x_configuration_profile_id = mdmc.computer_profile_id " +
                          "       AND p.level = 'user' " +
                          "   INNER JOIN "+ EventLogEntry.TABLE_NAME + " AS e "+
                          "       ON e.username IS NULL "+
                          "       AND e.device_id = t.computer_id "+
                          "       AND e.device_type = 1 "+
                          "       AND e.object_id = mdmc.computer_profile_id "+
                          "       AND e.object_type = 4 "+
                          "       AND (e.event_timestamp_utc BETWEEN mdmc.date_sent_epoch AND mdmc.date_sent_epoch + 3000 " +
                          "            OR e.event_timestamp_utc BETWEEN mdmc.date_completed_epoch AND mdmc.date_completed_epoch + 3000) ";

            // Keyed by event id, so an event matched by several commands keeps the user name of
            // the last row returned.
            final Map<Integer, String> eventUsernames = new HashMap<Integer, String>();
            connectionHelper.executeQuery(query, new StatementHelper.ProcessRowCallback() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        eventUsernames.put(rs.getInt("id"), rs.getString("user_short_name"));
                    }
                });


            // One UPDATE per matched event, sent together as a batch on the same connection. An
            // empty map adds nothing to the batch.
            BatchHelper batch = connectionHelper.prepareBatch("UPDATE " + EventLogEntry.TABLE_NAME + " SET username = ? WHERE id = ?");
            for (Integer eventId : eventUsernames.keySet()){
                String username = eventUsernames.get(eventId);
                batch.setString(username);
                batch.setInt(eventId);
                batch.addBatch();
            }
            batch.execute();

        } catch (SQLException e) {
            jamfLog.error("Error processing AddDeploymentEventUsername", e);
            return false;
        } finally {
            if (connectionHelper != null) connectionHelper.close();
        }
        return true;
    }

    /**
     * Rows with site_id -1, which addImagingData and rebuildEventLogFromMDMCommands write for
     * objects with no site, are left untouched. Failure is logged and returns false.
     */
    public boolean addSiteNames(){
        // The LEFT JOIN, together with s.site_id IS NOT NULL, restricts the update to rows whose
        // site still exists. Only rows that lack a site_name are filled in.
        String UPDATE = " UPDATE event_logs AS e"+
                        " LEFT JOIN sites AS s"+
                        " ON s.site_id = e.site_id"+
                        " SET e.site_name = s.site_name"+
                        " WHERE e.site_id != -1"+
                        " AND e.site_name IS NULL"+
                        " AND s.site_id IS NOT NULL";

        try{
            StatementHelper.execute(UPDATE);
        }catch(Exception e){
            jamfLog.error("failed to migrate site names", e);
            return false;
        }
        return true;
    }

    /**
     * Copies every 'Autorun' log into the table with one INSERT ... SELECT. error 0 becomes
     * Completed and anything else Failed. object_type and object_id are -1 with an empty name, so
     * OBJECT_NAME_LABEL supplies the display name. The site comes from the computer's site_objects
     * row (object_type 1) or is -1 when there is none, and the username is NULL when no user
     * matches. Logs whose computer is missing from computers_denormalized are dropped by the inner
     * join.
     */
    public boolean addImagingData() {
        String INSERT=" INSERT INTO event_logs ("+
               "    event_type, event_status, event_timestamp_utc,"+
               "    object_type, object_id, object_name,"+
               "    device_type, device_id, device_name, device_serial,"+
               "    site_id, site_name,"+
               "    username"+
               " ) SELECT "+
               "    'Imaging' AS event_type,"+
               "    CASE WHEN l.error = 0 THEN 'Completed' ELSE 'Failed' END AS event_status,"+
               "    l.date_entered_epoch AS event_timestamp_utc,"+
               "    -1 AS object_type,"+
               "    -1 AS object_id,"+
               "    '' AS object_name,"+
               "    1 AS device_type,"+
               "    l.computer_id  AS device_id,"+
               "    c.computer_name AS device_name,"+
               "    c.serial_number AS device_serial,"+
               "    CASE WHEN s.site_id IS NULL THEN -1 ELSE s.site_id END AS site_id,"+
               "    s.site_name AS site_name,"+
               "    u.username AS username"+
               " FROM logs AS l "+
               "    INNER JOIN computers_denormalized AS c ON c.computer_id = l.computer_id"+
               "    LEFT JOIN users AS u ON u.user_id = l.user_id"+
               "    LEFT JOIN site_objects AS so ON so.object_id = c.computer_id AND so.object_type = 1"+
               "    LEFT JOIN sites AS s ON s.site_id = so.site_id"+
               " WHERE l.type = 'Autorun'";

        try{
            StatementHelper.execute(INSERT);
        }catch(Exception e){
            jamfLog.error("failed to migrate imaging logs", e);
            return false;
        }

        return true;
    }

    /**
     * Looks up the policy tied to the 'deployment_events' table; only the first row is read if
     * there are several. If one is found, its table rows, its rule rows and the policy itself are
     * deleted in that order. Any failure returns false before createRetentionPolicies runs, and
     * when no policy exists it goes straight to creating the new one.
     */
    public boolean migrateRetentionPolicies(){
        RetentionPolicy rp = null;
        PreparedStatement ps=null;
        ResultSet rs=null;
        try{
            ps = DataSource.prepareStatementForExecuteQuery(
                " SELECT rp.* FROM retention_policy_tables AS t"+
                " INNER JOIN retention_policies AS rp"+
                " ON rp.retention_policy_id = t.retention_policy_id"+
                " WHERE t.table_name = 'deployment_events'");
            rs = DataSource.executeQuery(ps);
            if (rs.next()){
                rp = new RetentionPolicy(rs);
            }
        }catch(Exception e){
            jamfLog.error("Failed to migrate event_logs retention policies", e);
            return false;
        }finally{
            DataSource.closeResultSet(ps, rs);
        }

        if (rp != null) {
            // remove the old policy's tables and rules
            ps = DataSource.prepareStatementForExecute("DELETE FROM retention_policy_tables WHERE retention_policy_id = ?");
            // The policy id comes from the row read above, and the same id scopes the rules delete
            // that follows.
            try {
                ps.setInt(1, rp.getID());
                DataSource.execute(ps);
            } catch (SQLException e) {
                jamfLog.error("Failed to migrate event_logs retention policies", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            ps = DataSource.prepareStatementForExecute("DELETE FROM retention_policy_rules WHERE retention_policy_id = ?");
            try {
                ps.setInt(1, rp.getID());
                DataSource.execute(ps);
            } catch (SQLException e) {
                jamfLog.error("Failed to migrate event_logs retention policies", e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            // remove the old policy itself; a new one is created below
            try{
                // The policy row goes last, after the rows that reference its id have been
                // removed.
                rp.delete(null);
            } catch (Exception e) {
                jamfLog.error("Failed to migrate event_logs retention policies", e);
                return false;
            }
        }
        return createRetentionPolicies();
    }

    /**
     * Builds and saves one "Event Logs" policy for the event_logs table: rows older than 3 months,
     * keyed by id and dated by event_timestamp_utc. It carries two rule descriptors, "age" with
     * batchSize 1000 and "excludeLast" grouped by device and object columns. It is static so
     * migration code can call it without an instance, and failure is logged and returns false.
     */
    public static boolean createRetentionPolicies(){
        RetentionPolicy rp = new RetentionPolicy();
        List<RetentionPolicyTable> tables = new ArrayList<RetentionPolicyTable>();
        List<RetentionPolicyRuleDescriptor> rules = new LinkedList<RetentionPolicyRuleDescriptor>();
        rp.setName("Event Logs");
        rp.setAge(3);
        rp.setAgeUnit(DateUtils.SQLInterval.MONTH);
        rp.setQualifier("eventLogs");
        rp.setTables(tables);
        rp.setRules(rules);

        RetentionPolicyTable table = new RetentionPolicyTable();
        table.setName("event_logs");
        table.setKeyColumnName("id");
        table.setDateColumnName("event_timestamp_utc");
        table.setParentTableID(0);
        table.setQualifierColumnName("");
        tables.add(table);

        Map<String, Object> arguments = new HashMap<String,Object>();
        arguments.put("batchSize", 1000);
        rules.add(new RetentionPolicyRuleDescriptor("age", arguments));

        arguments = new HashMap<String, Object>();
        // The Java literal holds doubled backslashes, so the stored value has a single backslash
        // before each comma inside the group-by list.
        arguments.put("groupBy", "device_id\\,device_type\\,object_id\\,object_type");
        rules.add(new RetentionPolicyRuleDescriptor("excludeLast", arguments));
        try{
            new RetentionPolicyHelper().addNewRetentionPolicy(rp);
        } catch (Exception e) {
            jamfLog.error("Failed to create event_logs retention policies", e);
            return false;
        }

        return true;
    }

    /**
     * Profile display name plus site id, keyed by profile id in the rebuild caches. The site is -1
     * when the profile has no site_objects row.
     */
    private static class ProfileEntry{
        public final String name;
        public final int siteId;

        public ProfileEntry(String name, int siteId){
            this.name = name;
            this.siteId = siteId;
        }
    }

    /**
     * Name and serial of a computer or mobile device, copied into the device columns of each
     * generated event.
     */
    private static class TargetEntry{
        public final String name;
        public final String serial;

        public TargetEntry(String name, String serial){
            this.name = name;
            this.serial = serial;
        }
    }

    /**
     * Links a user push token to its computer so commands sent over a user channel can be credited
     * to that computer.
     */
    private static class PushTokenEntry{
        public final int computerId;

        public PushTokenEntry(int computerId){
            this.computerId = computerId;
        }
    }
    /**
     * Loads lookup tables into maps and then walks three command channels: direct computer
     * commands, user push token commands and mobile device commands. Each channel takes only the
     * latest InstallProfile or RemoveProfile per target and profile. Commands whose profile, token
     * or device is missing from the maps are skipped with a debug log. The rest become start and
     * result rows in one shared batch on INSERT_SQL, flushed after each channel. Site name and
     * username stay null for addSiteNames and addMDMEventUsernames to fill. Any exception logs at
     * debug and returns false; batches already executed stay written.
     */
    public boolean rebuildEventLogFromMDMCommands(){
        ConnectionHelper connectionHelper = null;
        PreparedStatement ps=null;
        ResultSet rs=null;
        BatchHelper batch=null;
        try{
            connectionHelper = DataSource.getConnectionHelper();
            // A single batch is shared by all three channels and executed at the end of each, so
            // each channel's rows are written before the next channel's maps are loaded.
            batch = connectionHelper.prepareBatch(INSERT_SQL);

            Map<Integer, ProfileEntry> computerProfileCache;
            computerProfileCache = new HashMap<Integer, ProfileEntry>();
            try{
                String query =  " SELECT p.os_x_configuration_profile_id, p.display_name, s.site_id"+
                                " FROM os_x_configuration_profiles AS p "+
                                " \tLEFT JOIN site_objects AS s" +
                                " \t\tON s.object_id = p.os_x_configuration_profile_id" +
                                " \t\tAND s.object_type = ? ";
                ps = connectionHelper.prepareStatement(query);
                ps.setInt(1, ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE);
                rs = ps.executeQuery();
                while(rs.next()){
                    int computerProfileId = rs.getInt("os_x_configuration_profile_id");
                    // getInt returns 0 for NULL, so wasNull is needed to store -1 for a profile
                    // with no site row. A profile in several sites gives several rows, and the
                    // last one overwrites earlier ones in the map.
                    int siteId = rs.getInt("site_id"); if (rs.wasNull()) siteId = -1;
                    ProfileEntry e = new ProfileEntry(rs.getString("display_name"), siteId);
                    computerProfileCache.put(computerProfileId, e);
                }

            } finally{
                // Each statement is closed before ps is reused. Under JDBC, closing a statement
                // also closes its open ResultSet.
                if (ps != null)
                    ps.close();
                ps=null;
            }

            Map<Integer, TargetEntry> computerCache;
            computerCache = new HashMap<Integer, TargetEntry>();
            try{
                String query =  " SELECT c.computer_id, c.computer_name, c.serial_number "+
                                " FROM computers_denormalized AS c ";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();

                while(rs.next()){
                    int computerId = rs.getInt("computer_id");
                    TargetEntry e = new TargetEntry(rs.getString("computer_name"), rs.getString("serial_number"));
                    computerCache.put(computerId, e);
                }
            }finally{
                if (ps != null)
                    ps.close();
                ps=null;
            }

            try{
                // The MAX(date_sent_epoch) subquery per computer and profile keeps only the newest
                // command. Commands tied on that time all come through. computer_id > 0 limits
                // this pass to commands addressed to the computer itself.
                String query = " SELECT mdmc.computer_id, mdmc.computer_profile_id, mdmc.date_sent_epoch, mdmc.date_completed_epoch, mdmc.command, mdmc.apns_result_status "+
                               " FROM mobile_device_management_commands AS mdmc "+
                               " \tINNER JOIN ( "+
                               "\t\tSELECT computer_id, computer_profile_id, MAX(date_sent_epoch) AS max_date_sent_epoch  "+
                               "\t\tFROM mobile_device_management_commands "+
                               "\t\tWHERE (command = 'InstallProfile' OR command = 'RemoveProfile') AND computer_id > 0  "+
                               "\t\tGROUP BY computer_id, computer_profile_id  "+
                               "\t) AS mdmc2  "+
                               "\t\tON mdmc.computer_id = mdmc2.computer_id "+
                               "\t\tAND mdmc.computer_profile_id = mdmc2.computer_profile_id  "+
                               "\t\tAND mdmc.date_sent_epoch = mdmc2.max_date_sent_epoch";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();
                while(rs.next()){
                    int computerProfileId = rs.getInt("computer_profile_id");
                    ProfileEntry computerProfileEntry = computerProfileCache.get(computerProfileId);
                    // A command for a profile not in the map produces no events.
                    if (computerProfileEntry == null) {
                        jamfLog.debug("Computer Profile " + computerProfileId + " not found");
                        continue;
                    }

                    int computerId = rs.getInt("computer_id");
                    TargetEntry computerEntry = computerCache.get(computerId);
                    if (computerEntry == null) {
                        jamfLog.debug("Computer " + computerId + " not found");
                        continue;
                    }

                    // siteName and username are passed as null; only the site id is known at this
                    // point.
                    generateMDMEvent(batch, rs,
                            computerProfileId, ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE, computerProfileEntry.name,
                            computerId, ObjectConstants.TYPE_COMPUTER, computerEntry.name, computerEntry.serial,
                            computerProfileEntry.siteId,
                            null, null);
                }

                // Writes the direct computer events before the push token pass starts.
                batch.execute();
            }finally{
                if (ps != null)
                    ps.close();
                ps = null;
            }

            Map<Integer, PushTokenEntry> pushTokenCache;
            pushTokenCache = new HashMap<Integer, PushTokenEntry>();
            try{
                String query =  " SELECT t.computer_user_pushtoken_id, t.computer_id, t.user_short_name"+
                                " FROM computer_user_pushtokens AS t ";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();
                while(rs.next()){
                    int pushTokenId = rs.getInt("computer_user_pushtoken_id");
                    PushTokenEntry e = new PushTokenEntry(rs.getInt("computer_id"));
                    pushTokenCache.put(pushTokenId, e);
                }
            }finally{
                if (ps != null)
                    ps.close();
                ps = null;
            }

            try{
                // Same newest-command selection, grouped by push token and profile.
                // computer_user_pushtoken_id > 0 limits this pass to commands sent over a user
                // channel.
                String query = " SELECT mdmc.computer_user_pushtoken_id, mdmc.computer_profile_id, mdmc.date_sent_epoch, mdmc.date_completed_epoch, mdmc.command, mdmc.apns_result_status "+
                               " FROM mobile_device_management_commands AS mdmc "+
                               " \tINNER JOIN ( "+
                               "\t\tSELECT computer_user_pushtoken_id, computer_profile_id, MAX(date_sent_epoch) AS max_date_sent_epoch  "+
                               "\t\tFROM mobile_device_management_commands "+
                               "\t\tWHERE (command = 'InstallProfile' OR command = 'RemoveProfile') AND computer_user_pushtoken_id > 0  "+
                               "\t\tGROUP BY computer_user_pushtoken_id, computer_profile_id  "+
                               "\t) AS mdmc2  "+
                               "\t\tON mdmc.computer_user_pushtoken_id = mdmc2.computer_user_pushtoken_id "+
                               "\t\tAND mdmc.computer_profile_id = mdmc2.computer_profile_id  "+
                               "\t\tAND mdmc.date_sent_epoch = mdmc2.max_date_sent_epoch";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();
                while(rs.next()){
                    int computerProfileId = rs.getInt("computer_profile_id");
                    ProfileEntry computerProfileEntry = computerProfileCache.get(computerProfileId);
                    if (computerProfileEntry == null) {
                        jamfLog.debug("Computer Profile " + computerProfileId + " not found");
                        continue;
                    }

                    int pushTokenId = rs.getInt("computer_user_pushtoken_id");
                    PushTokenEntry pushTokenEntry = pushTokenCache.get(pushTokenId);
                    if (pushTokenEntry == null) {
                        jamfLog.debug("Push Token " + pushTokenId + " not found");
                        continue;
                    }

                    // Two lookups: the token gives the computer id, and the computer map gives its
                    // name and serial. A miss at either step skips the command.
                    TargetEntry computerEntry = computerCache.get(pushTokenEntry.computerId);
                    if (computerEntry == null) {
                        jamfLog.debug("Computer " + pushTokenEntry.computerId + " not found");
                        continue;
                    }

                    generateMDMEvent(batch, rs,
                            computerProfileId, ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE, computerProfileEntry.name,
                            pushTokenEntry.computerId, ObjectConstants.TYPE_COMPUTER, computerEntry.name, computerEntry.serial,
                            computerProfileEntry.siteId,
                            null, null);
                }

                batch.execute();
            }finally{
                if (ps != null)
                    ps.close();
                ps = null;
            }
            // Dropping the computer-side maps lets them be garbage collected before the mobile
            // maps are loaded.
            computerProfileCache = null;
            computerCache = null;
            pushTokenCache = null;

            Map<Integer, ProfileEntry> mobileProfileCache;
            mobileProfileCache = new HashMap<Integer, ProfileEntry>();
            try{
                String query =  " SELECT p.mobile_device_configuration_profile_id, p.display_name, s.site_id"+
                                " FROM mobile_device_configuration_profiles AS p "+
                                " \tLEFT JOIN site_objects AS s"+
                                " \t\tON s.object_id = p.mobile_device_configuration_profile_id"+
                                " \t\tAND s.object_type = ? ";
                ps = connectionHelper.prepareStatement(query);
                ps.setInt(1, ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE);
                rs = ps.executeQuery();
                while(rs.next()){
                    int mobileProfileId = rs.getInt("mobile_device_configuration_profile_id");
                    // Same NULL-to -1 handling as the computer profile map.
                    int siteId = rs.getInt("site_id"); if (rs.wasNull()) siteId = -1;
                    ProfileEntry e = new ProfileEntry(rs.getString("display_name"), siteId);
                    mobileProfileCache.put(mobileProfileId, e);
                }

            } finally{
                if (ps != null)
                    ps.close();
                ps=null;
            }

            Map<Integer, TargetEntry> mobileDeviceCache;
            mobileDeviceCache = new HashMap<Integer, TargetEntry>();
            try{
                String query =  " SELECT d.mobile_device_id, d.display_name, d.serial_number "+
                                " FROM mobile_devices_denormalized AS d ";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();

                while(rs.next()){
                    int mobileDeviceId = rs.getInt("mobile_device_id");
                    TargetEntry e = new TargetEntry(rs.getString("display_name"), rs.getString("serial_number"));
                    mobileDeviceCache.put(mobileDeviceId, e);
                }
            }finally{
                if (ps != null)
                    ps.close();
                ps=null;
            }

            try{
                // Mobile commands use device_id and profile_id instead of the computer columns,
                // grouped and filtered the same way.
                String query = " SELECT mdmc.device_id, mdmc.profile_id, mdmc.date_sent_epoch, mdmc.date_completed_epoch, mdmc.command, mdmc.apns_result_status "+
                               " FROM mobile_device_management_commands AS mdmc "+
                               " \tINNER JOIN ( "+
                               "\t\tSELECT device_id, profile_id, MAX(date_sent_epoch) AS max_date_sent_epoch  "+
                               "\t\tFROM mobile_device_management_commands "+
                               "\t\tWHERE (command = 'InstallProfile' OR command = 'RemoveProfile') AND device_id > 0  "+
                               "\t\tGROUP BY device_id, profile_id  "+
                               "\t) AS mdmc2  "+
                               "\t\tON mdmc.device_id = mdmc2.device_id "+
                               "\t\tAND mdmc.profile_id = mdmc2.profile_id  "+
                               "\t\tAND mdmc.date_sent_epoch = mdmc2.max_date_sent_epoch";
                ps = connectionHelper.prepareStatement(query);
                rs = ps.executeQuery();
                while(rs.next()){
                    int mobileProfileId = rs.getInt("profile_id");
                    ProfileEntry mobileProfileEntry = mobileProfileCache.get(mobileProfileId);
                    if (mobileProfileEntry == null){
                        jamfLog.debug("Mobile Profile " + mobileProfileId + " not found");
                        continue;
                    }

                    int deviceId = rs.getInt("device_id");
                    TargetEntry mobileDeviceEntry = mobileDeviceCache.get(deviceId);
                    if (mobileDeviceEntry == null) {
                        jamfLog.debug("Mobile device " + deviceId + " not found");
                        continue;
                    }

                    generateMDMEvent(batch, rs,
                            mobileProfileId, ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE, mobileProfileEntry.name,
                            deviceId, ObjectConstants.TYPE_MOBILE_DEVICE, mobileDeviceEntry.name, mobileDeviceEntry.serial,
                            mobileProfileEntry.siteId,
                            null, null);
                }

                // Writes the mobile device events, the last of the three flushes.
                batch.execute();
            }finally{
                if (ps != null)
                    ps.close();
                ps = null;
            }
        }catch(Exception e){
            jamfLog.debug("Importing of profile deployment events failed", e);
            return false;
        }finally {
            if (connectionHelper != null) connectionHelper.close();
        }
        return true;
    }

    /**
     * Always adds a Started event at the sent time. If apns_result_status maps to Completed or
     * Failed, a second event follows: Completed is timed at date_completed and Failed at the sent
     * time plus 1000 ms. Any command text other than InstallProfile's name is treated as Remove;
     * the queries feeding this method select only InstallProfile and RemoveProfile.
     */
    private void generateMDMEvent(BatchHelper batch, ResultSet rs,
            int objectId, int objectType, String objectName,
            int targetId, int targetType, String targetName, String targetSerial,
            int siteId, String siteName,
            String username) throws SQLException {

        long dateSent = rs.getLong("date_sent_epoch");
        String command = rs.getString("command");
        String apnsResultStatus = rs.getString("apns_result_status");
        EventLogType eventLogType = command.equals(MDMCommand.InstallProfile.getCommandName()) ? EventLogType.Install : EventLogType.Remove;

        this.addToBatch(batch, eventLogType, EventLogStatus.Started, dateSent,
            objectId, objectType, objectName,
            targetId, targetType, targetName, targetSerial,
            siteId, siteName,
            username);

        long dateCompleted = rs.getLong("date_completed_epoch");
        EventLogStatus status = getEventStatus(apnsResultStatus);
        // A missing or unrecognised APNs status leaves only the Started event.
        if (status == EventLogStatus.Started) return;

        // the result event must not share the start event's timestamp
        long eventDate = status == EventLogStatus.Completed ? dateCompleted : dateSent + 1000;
        // With equal timestamps, getDeploymentDetails' newest-per-serial join would return both
        // rows. For example, sent 5000 and completed 5000 gives a Completed event at 6000, and an
        // Error sent at 5000 gives Failed at 6000.
        if (eventDate == dateSent) eventDate += 1000;

        this.addToBatch(batch, eventLogType, status, eventDate,
                objectId, objectType, objectName,
                targetId, targetType, targetName, targetSerial,
                siteId, siteName,
                username);
    }

    /**
     * Binds one row in insertColumns order: type, status and time, then the object's type, id and
     * name, then the target in the device columns, then site id, site name and username.
     */
    private void addToBatch(BatchHelper batch,  EventLogType eventLogType, EventLogStatus eventLogStatus, long eventDateUtc,
                            int objectId, int objectType, String objectName,
                            int targetId, int targetType, String targetName, String targetSerial,
                            int siteId, String siteName,
                            String username) throws SQLException{
        batch.setString(eventLogType.name());
        batch.setString(eventLogStatus.name());
        batch.setLong(eventDateUtc);

        batch.setInt(objectType);
        batch.setInt(objectId);
        batch.setString(objectName);

        batch.setInt(targetType);
        batch.setInt(targetId);
        batch.setString(targetName);
        batch.setString(targetSerial);

        batch.setInt(siteId);
        batch.setString(siteName);

        batch.setString(username);
        batch.addBatch();
    }

    /**
     * Install for InstallProfile, Remove for RemoveProfile, and null for any other command, which
     * callers must handle.
     */
    public EventLogType getEventType(MobileDeviceManagementCommand mdmc){
        if (mdmc.getCommand() == MDMCommand.InstallProfile){
            return EventLogType.Install;
        }
        if (mdmc.getCommand() == MDMCommand.RemoveProfile){
            return EventLogType.Remove;
        }
        return null;
    }

    /**
     * Uses the command's stored APNs result text, so it follows the String overload's rules.
     */
    public EventLogStatus getEventStatus(MobileDeviceManagementCommand mdmc){
        return getEventStatus(mdmc.getApnsResultStatus());
    }

    /**
     * Empty text and any unrecognised text both mean Started. Exactly "Acknowledged" gives
     * Completed and "Error" gives Failed, compared case-sensitively.
     */
    public EventLogStatus getEventStatus(String apnsResultStatus){
        if (StringUtils.isEmpty(apnsResultStatus)){
            return EventLogStatus.Started;
        }
        if (apnsResultStatus.equals("Acknowledged")){
            return EventLogStatus.Completed;
        }
        if (apnsResultStatus.equals("Error")){
            return EventLogStatus.Failed;
        }
        return EventLogStatus.Started;
    }

    /**
     * Acknowledged gives Completed, and Error or CommandFormatError gives Failed. Any other status
     * returns null, unlike the String overload, which falls back to Started.
     */
    public EventLogStatus getEventStatus(StatusUpdate<?> statusUpdate){
        EventLogStatus eventLogStatus = null;
        if (statusUpdate.getStatus() == MDMStatus.Acknowledged){
            eventLogStatus = EventLogStatus.Completed;
        }else if (statusUpdate.getStatus() == MDMStatus.Error || statusUpdate.getStatus() == MDMStatus.CommandFormatError){
            eventLogStatus = EventLogStatus.Failed;
        }
        return eventLogStatus;
    }

    public DateTime getEventTimestamp(MobileDeviceManagementCommand mdmc){
        return null;
    }

    /**
     * Flags every event of the target as deleted, binding getObjectID as the device type and getID
     * as the device id. The rows remain but drop out of getDeploymentDetails. An SQLException is
     * logged and nothing is reported to the caller.
     */
    public void markEventsForTargetToDeleted(ManagementShell target){
        PreparedStatement ps=null;
        try {
            ps = DataSource.prepareStatementForAutoID(UPDATE_TO_DELETED_SQL);
            ps.setInt(1, target.getObjectID());
            ps.setInt(2, target.getID());
            DataSource.execute(ps);
        } catch (SQLException sqle) {
            jamfLog.error("Error updating events for target to deleted:", sqle);
            return;
        } finally{
            if (ps != null) DataSource.closeStatement(ps);
        }
    }

    /**
     * Submits an EventLogProcessor built from the queue singleton and this helper's singleton to
     * the thread pool. Each call submits another processor.
     */
    public static void startEventLogProcessor(){
        ThreadPool.submit(new EventLogProcessor(EventLogQueue.getInstance(), getInstance()));
    }
}
