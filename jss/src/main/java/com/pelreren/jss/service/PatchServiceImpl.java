/*
 * Serves patch reporting data from SQL: summaries of software titles with counts of devices on and
 * off the latest version, per-version device counts, paged searches over titles and over
 * per-device patch history, a per-account dashboard list, and a disclaimer flag. Each search
 * builds its SQL text from the static field maps, binds filter values in the same order the
 * placeholders were written, then runs a second COUNT(*) query with the same filters to get the
 * total for paging. When sites are enabled and a positive site id is given, device rows or counts
 * are narrowed to computers in that site. Statements and result sets are closed in finally blocks,
 * and SQL errors are logged and rethrown as SystemException.
 */
package com.pelreren.jss.service;

import com.pelreren.jss.core.exception.ReasonCode;
import com.pelreren.jss.core.exception.SystemException;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.patch.ActivePatchHistory;
import com.pelreren.jss.core.objects.patch.ActivePatchSummary;
import com.pelreren.jss.core.objects.patch.PatchVersion;
import com.pelreren.jss.core.objects.patch.SearchActivePatchHistoryParams;
import com.pelreren.jss.core.objects.patch.SearchActivePatchesParams;
import com.pelreren.jss.core.objects.search.Filter;
import com.pelreren.jss.core.objects.search.Operator;
import com.pelreren.jss.core.objects.search.OrderBy;
import com.pelreren.jss.core.service.PatchService;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.JamfUID;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearchUtils;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PatchServiceImpl extends CoreServiceImpl implements PatchService {
    private static Logger jamfLog = Logger.getLogger(PatchServiceImpl.class);

    // Largest unsigned 64-bit value, used as LIMIT when loading to the end
    private static final String MAX_LIMIT = "18446744073709551615";

    /**
     * Maps the field names callers use in filters and ordering to an SQL expression and the JDBC
     * type used to bind values; a name missing from the map makes get return null, so building the
     * query throws NullPointerException.
     */
    private static Map<String, SqlField> patchFieldMap;
    /**
     * Field map for the history search; siteId and siteName use alias st, which the query joins
     * only when sites are enabled.
     */
    private static Map<String, SqlField> patchHistoryFieldMap;
    private static Map<String, SqlField> patchPolicyLogFieldMap;

    /**
     * Pairs an SQL expression with a java.sql.Types constant: the expression is written into query
     * text, and the type is passed to setObject when a filter value is bound.
     */
    private static class SqlField {
        private String sqlField;
        private int sqlType;

        public SqlField(String sqlField, int sqlType) {
            this.sqlField = sqlField;
            this.sqlType = sqlType;
        }

        public String getSqlField() {
            return sqlField;
        }

        public int getSqlType() {
            return sqlType;
        }
    }

    static {
        patchFieldMap = new HashMap<String, SqlField>();
        patchFieldMap.put("patchId", new SqlField("ps.id", Types.INTEGER));
        patchFieldMap.put("title", new SqlField("ps.name", Types.VARCHAR));
        patchFieldMap.put("latestVersion", new SqlField("ps.latest_version", Types.VARCHAR));
        // Stored as epoch BIGINT, so setSearchActivePatchesQueryParams parses the caller's ISO
        // 8601 string with DateUtils before binding.
        patchFieldMap.put("releaseDate", new SqlField("ps.last_updated", Types.BIGINT));
        // The computed counts, for the select list, filters and ORDER BY; %s takes the site phrase.
        patchFieldMap.put("upToDate", new SqlField("(SELECT COUNT(*) FROM patch_queue pq %s WHERE have_patch_id = p.id)", Types.INTEGER));
        // Counts queue rows for this title whose installed patch is not the latest one; p is the
        // outer query's patches row matching the title's latest_version, and upToDate above counts
        // rows on exactly that patch.
        patchFieldMap.put("outOfDate", new SqlField("(SELECT COUNT(*) FROM patch_queue pq %s WHERE have_patch_id != p.id AND software_title_id = ps.id)", Types.INTEGER));

        patchHistoryFieldMap = new HashMap<String, SqlField>();
        patchHistoryFieldMap.put("patchHistoryId", new SqlField("pq.id", Types.INTEGER));
        patchHistoryFieldMap.put("patchId", new SqlField("pq.software_title_id", Types.INTEGER));
        patchHistoryFieldMap.put("deviceId", new SqlField("pq.device_id", Types.INTEGER));
        patchHistoryFieldMap.put("deviceName", new SqlField("cd.computer_name", Types.VARCHAR));
        patchHistoryFieldMap.put("buildingId", new SqlField("cd.building_id", Types.INTEGER));
        patchHistoryFieldMap.put("buildingName", new SqlField("cd.building_name", Types.VARCHAR));
        patchHistoryFieldMap.put("departmentId", new SqlField("cd.department_id", Types.INTEGER));
        patchHistoryFieldMap.put("departmentName", new SqlField("cd.department_name", Types.VARCHAR));
        patchHistoryFieldMap.put("siteId", new SqlField("st.site_id", Types.INTEGER));
        patchHistoryFieldMap.put("siteName", new SqlField("st.site_name", Types.VARCHAR));
        patchHistoryFieldMap.put("username", new SqlField("cd.username", Types.VARCHAR));
        patchHistoryFieldMap.put("osVersion", new SqlField("cd.operating_system_version", Types.VARCHAR));
        // Like releaseDate, lastCheckIn filter values are parsed from ISO 8601 before being bound
        // as BIGINT.
        patchHistoryFieldMap.put("lastCheckIn", new SqlField("cd.last_contact_time_epoch", Types.BIGINT));
        // have is the patches row for the device's installed patch; its version is NULL when no
        // row matches, which the UNKNOWN_VERSION filter handling relies on.
        patchHistoryFieldMap.put("installedVersion", new SqlField("have.version", Types.VARCHAR));

        patchPolicyLogFieldMap = new HashMap<String, SqlField>();
        patchPolicyLogFieldMap.put("patchPolicyId", new SqlField("pl.patch_policy_id", Types.INTEGER));
        patchPolicyLogFieldMap.put("deviceId", new SqlField("pl.device_id", Types.INTEGER));
        patchPolicyLogFieldMap.put("deviceName", new SqlField("cd.computer_name", Types.VARCHAR));
        patchPolicyLogFieldMap.put("statusCode", new SqlField("pl.status_code", Types.INTEGER));
        patchPolicyLogFieldMap.put("statusMessage", new SqlField("pl.status_message", Types.VARCHAR));
        patchPolicyLogFieldMap.put("statusDate", new SqlField("pl.status_date", Types.BIGINT));
    }

    /**
     * Loads one title's summary with its on-patch and not-on-patch device counts, then marks
     * whether this account's dashboard list holds the title. Only the first row is read; no row
     * throws ValidationException with INVALID_ID.
     */
    public ActivePatchSummary getPatch(Account account, int id, int siteId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ActivePatchSummary patch;
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT  ");
            sql.append("ps.id, ps.name, ps.last_updated, ps.latest_version, ");
            sql.append("(SELECT COUNT(*) FROM patch_queue ");
            // The site phrase is added only when sites are enabled and siteId is positive; zero or
            // a negative id counts devices across all sites.
            if (SiteHelper.isSiteAware() && siteId > 0) {
                sql.append("JOIN computers_denormalized AS cd ON device_id = cd.computer_id ");
                sql.append(AdvancedSearchUtils.getSiteAwarePhrase("cd.computer_id", ObjectConstants.TYPE_COMPUTER, siteId));
            }
            sql.append("WHERE have_patch_id = p.id) AS on_patch, ");
            sql.append("(SELECT COUNT(*) FROM patch_queue ");
            if (SiteHelper.isSiteAware() && siteId > 0) {
                sql.append("JOIN computers_denormalized AS cd ON device_id = cd.computer_id ");
                sql.append(AdvancedSearchUtils.getSiteAwarePhrase("cd.computer_id", ObjectConstants.TYPE_COMPUTER, siteId));
            }
            sql.append("WHERE have_patch_id != p.id AND software_title_id = ps.id) AS not_on_patch ");

            sql.append("FROM patch_software_titles AS ps  ");
            sql.append("LEFT JOIN patches AS p ON (ps.latest_version = p.version ");
            sql.append("AND ps.id = p.software_titles_id) ");
            // Because this condition is on p, a title whose latest_version matches no patches row
            // yields no row despite the LEFT JOIN, and the call ends in INVALID_ID.
            sql.append("WHERE p.software_titles_id=?");

            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            if (!rs.next()) {
                throw new ValidationException(ReasonCode.INVALID_ID);
            }

            patch = createPatchSummary(rs);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // Dashboard membership is kept per account in user defaults under the key dashboard as UID
        // strings built from the id and the software-title type; getDashboardItems and
        // updatePatchReportDashboardStatus read and write the same list.
        String uid = JamfUID.toString(id, ObjectConstants.TYPE_SOFTWARE_TITLE);
        List<String> uids = DefaultsCommand.defaultsReadArrayList(getAccount(account), "dashboard");
        patch.setOnDashboard(uids.contains(uid));
        return patch;
    }

    /**
     * Groups a title's queue rows by installed patch id and returns each version with its device
     * count, sorted by PatchVersion's own ordering. A have_patch_id with no patches row keeps a
     * null version from the LEFT JOIN; a title with no queue rows gives an empty list.
     */
    public List<PatchVersion> getPatchVersions(int id, int siteId) {
        List<PatchVersion> results = new ArrayList<PatchVersion>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT ");
            sql.append("pq.have_patch_id, p.version, count(pq.have_patch_id) AS on_version ");

            sql.append("FROM patch_queue pq ");
            sql.append("LEFT JOIN patches p ON pq.have_patch_id = p.id ");
            if (SiteHelper.isSiteAware() && siteId > 0) {
                // Here the site phrase is keyed on pq.device_id directly, with no join to
                // computers_denormalized.
                sql.append(AdvancedSearchUtils.getSiteAwarePhrase("pq.device_id", ObjectConstants.TYPE_COMPUTER, siteId));
            }
            sql.append("WHERE pq.software_title_id = ? ");
            sql.append("GROUP BY pq.have_patch_id");

            ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(new PatchVersion(rs.getInt("have_patch_id"),
                                    rs.getString("version"),
                                    rs.getInt("on_version")));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        Collections.sort(results);

        return results;
    }

    /**
     * Runs the page query, then the count query with the same filters, so the PagedList carries
     * one page plus the total across all pages. ps and rs are reused: the first finally closes
     * them before the second block reassigns them.
     */
    @Override
    public PagedList<ActivePatchSummary> searchActivePatches(SearchActivePatchesParams params, int siteId) {
        List<ActivePatchSummary> results = new ArrayList<ActivePatchSummary>();
        int totalCount = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = buildSearchActivePatchesQuery(params, siteId);
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            setSearchActivePatchesQueryParams(params, ps);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                results.add(createPatchSummary(rs));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } catch (ParseException e) {
            // ParseException comes from parsing a releaseDate filter value and is wrapped without
            // logging.
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            String sql = buildSearchActivePatchesCountQuery(params, siteId);
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            setSearchActivePatchesQueryParams(params, ps);
            rs = DataSource.executeQuery(ps);
            if (!rs.next()) {
                throw new SystemException("Failed to get active patches total records");
            }
            totalCount = rs.getInt(1);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } catch (ParseException e) {
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return new PagedList<ActivePatchSummary>(results, totalCount);
    }

    private String buildSearchActivePatchesQuery(SearchActivePatchesParams params, int siteId) {
        return buildSearchActivePatchesQuery(params, siteId, false);
    }

    private String buildSearchActivePatchesCountQuery(SearchActivePatchesParams params, int siteId) {
        return buildSearchActivePatchesQuery(params, siteId, true);
    }

    /**
     * doCount swaps the select list for COUNT(*) and drops ORDER BY and LIMIT/OFFSET, so the count
     * covers every row the filters match rather than just one page.
     */
    private String buildSearchActivePatchesQuery(SearchActivePatchesParams params, int siteId, boolean doCount) {
        String siteAwarePhrase = "";
        if (SiteHelper.isSiteAware() && siteId > 0) {
            // siteAwarePhrase fills the %s slot of the upToDate and outOfDate expressions, joining
            // cd against each subquery's pq; left empty, those subqueries count devices in all
            // sites.
            siteAwarePhrase = "JOIN computers_denormalized AS cd ON pq.device_id = cd.computer_id ";
            siteAwarePhrase += AdvancedSearchUtils.getSiteAwarePhrase("cd.computer_id", ObjectConstants.TYPE_COMPUTER, siteId);
        }

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT  ");

        if (doCount) {
            sql.append("COUNT(*) ");

        } else {
            sql.append("ps.id, ps.name, ps.last_updated, ps.latest_version, ");

            // Both counts are aliased on_patch and not_on_patch because createPatchSummary reads
            // them by those names.
            sql.append(String.format(patchFieldMap.get("upToDate").getSqlField(), siteAwarePhrase) + " AS on_patch, ");
            sql.append(String.format(patchFieldMap.get("outOfDate").getSqlField(), siteAwarePhrase) + " AS not_on_patch ");
        }

        sql.append("FROM patch_software_titles AS ps  ");
        sql.append("LEFT JOIN patches AS p ON (ps.latest_version = p.version ");
        sql.append("AND ps.id = p.software_titles_id) ");

        // Filter conditions are joined with AND and appended directly after the LEFT JOIN's ON
        // clause, so they become part of the join condition; each ends in a ? placeholder bound
        // later in the same list order.
        if (!params.getFilter().isEmpty()) {
            sql.append(" AND ");

            List<String> filter = new ArrayList<String>();
            for (Filter item : params.getFilter()) {
                // Formatting every field expression fills %s in the computed count fields and
                // leaves plain columns unchanged, since String.format ignores arguments the format
                // does not use.
                filter.add(String.format(patchFieldMap.get(item.getField()).getSqlField(), siteAwarePhrase) + item.getOperator().getOperation() + '?');
            }

            sql.append(StringUtils.join(filter, " AND "));
        }

        if (!doCount && !params.getOrderBy().isEmpty()) {
            sql.append(" ORDER BY ");

            List<String> orderBy = new ArrayList<String>();
            for (OrderBy item : params.getOrderBy()) {
                // Each ORDER BY entry is the mapped expression followed by the item's direction as
                // text, joined with commas in list order.
                orderBy.add(String.format(patchFieldMap.get(item.getField()).getSqlField(), siteAwarePhrase) + ' ' + item.getDirection());
            }

            sql.append(StringUtils.join(orderBy, ", "));
        }

        // Paging applies only when page number and page size are both zero or more; a negative
        // value in either returns all rows. OFFSET is pageNumber*pageSize, e.g. page 2 of size 25
        // gives LIMIT 25 OFFSET 50; with loadToEnd the LIMIT becomes MAX_LIMIT but OFFSET still
        // skips 50.
        if (!doCount && params.getPageNumber() >= 0 && params.getPageSize() >= 0) {
            sql
                    .append(" LIMIT ")
                    .append(params.isLoadToEnd() ? MAX_LIMIT : params.getPageSize());

            sql
                    .append(" OFFSET ")
                    .append(params.getPageNumber() * params.getPageSize())
                    .append(' ');
        }

        return sql.toString();
    }

    /**
     * Binds one value per filter starting at index 1, matching the order of the ? marks written by
     * buildSearchActivePatchesQuery; both the page and the count statement are bound through here.
     */
    private void setSearchActivePatchesQueryParams(SearchActivePatchesParams params, PreparedStatement ps) throws ParseException, SQLException {
        if (!params.getFilter().isEmpty()) {
            int i = 1;

            for (Filter item : params.getFilter()) {
                Object value = item.getValue();
                if (item.getField().equals("releaseDate")) {
                    // releaseDate values must be Strings in full ISO 8601 form; anything else
                    // fails the cast or raises ParseException.
                    value = DateUtils.parseFullIso8601Date((String) value);
                }

                ps.setObject(i++, value, patchFieldMap.get(item.getField()).getSqlType());
            }
        }
    }

    /**
     * Pages through queue rows for devices, optionally limited to one title and one site, and
     * returns them with device details and installed version plus the total matching count.
     */
    @Override
    public PagedList<ActivePatchHistory> searchActivePatchHistory(SearchActivePatchHistoryParams params, int siteId) {
        List<ActivePatchHistory> results = new ArrayList<ActivePatchHistory>();
        int totalCount = -1;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = buildSearchActivePatchHistoryQuery(siteId, params);
            ps = DataSource.prepareStatementForExecute(sql);
            setSearchActivePatchHistoryQueryParams(params, ps);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                // siteId is passed so createPatchHistory can use it when sites are disabled and
                // the query selects no site columns.
                results.add(createPatchHistory(rs, siteId));
            }
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } catch (ParseException e) {
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        try {
            String sql = buildSearchActivePatchHistoryCountQuery(siteId, params);
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            setSearchActivePatchHistoryQueryParams(params, ps);
            rs = DataSource.executeQuery(ps);
            if (!rs.next()) {
                throw new SystemException("Failed to get active patch history total records");
            }
            totalCount = rs.getInt(1);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            throw new SystemException(e);
        } catch (ParseException e) {
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return new PagedList<ActivePatchHistory>(results, totalCount);
    }

    private String buildSearchActivePatchHistoryQuery(int siteId, SearchActivePatchHistoryParams params) {
        return buildSearchActivePatchHistoryQuery(siteId, params, false);
    }

    private String buildSearchActivePatchHistoryCountQuery(int siteId, SearchActivePatchHistoryParams params) {
        return buildSearchActivePatchHistoryQuery(siteId, params, true);
    }

    /**
     * Every query joins each queue row to its computer's denormalized row, so a queue row whose
     * device has no such row is dropped from both page and count.
     */
    private String buildSearchActivePatchHistoryQuery(int siteId, SearchActivePatchHistoryParams params, boolean doCount) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");

        if (doCount) {
            sql.append("COUNT(*) ");
        } else {
            sql.append("pq.id, pq.software_title_id, pq.device_id, pq.have_patch_id, pq.max_patch_id, ");
            sql.append("cd.computer_name, cd.last_contact_time_epoch, ");
            sql.append("cd.building_id, cd.building_name, cd.department_id, cd.department_name, ");
            sql.append("cd.username, cd.operating_system_version, ");
            sql.append("have.version AS have_version ");

            // Site columns are selected only when sites are enabled, matching createPatchHistory,
            // which reads them under the same condition.
            if (SiteHelper.isSiteAware()) {
                sql.append(", st.site_name, st.site_id ");
            }
        }

        sql.append("FROM patch_queue AS pq ");
        sql.append("JOIN computers_denormalized AS cd ON pq.device_id = cd.computer_id ");

        if (SiteHelper.isSiteAware()) {
            // A positive siteId makes this an INNER join restricted to that site, keeping only its
            // computers; otherwise a LEFT join keeps computers without a site, whose st columns
            // come back NULL.
            String siteJoin = "%s JOIN site_objects sit ON cd.computer_id= sit.object_id AND sit.object_type=%d %s ";

            if (siteId > 0) {
                sql.append(String.format(siteJoin, "INNER", ObjectConstants.TYPE_COMPUTER, "AND sit.site_id=" + siteId));
            } else {
                sql.append(String.format(siteJoin, "LEFT", ObjectConstants.TYPE_COMPUTER, ""));
            }
            sql.append("LEFT JOIN sites AS st ON sit.site_id = st.site_id ");
        }

        sql.append("LEFT JOIN patches AS have ON pq.have_patch_id = have.id ");

        // The title id placeholder is written, and bound by
        // setSearchActivePatchHistoryQueryParams, only for a positive patchId, which keeps both
        // methods' parameter indexes aligned.
        if (params.getPatchId() > 0) {
            sql.append("WHERE pq.software_title_id=? ");
        }

        // Filters begin with AND after the title id WHERE; with patchId at or below zero they
        // begin with WHERE.
        if (!params.getFilter().isEmpty()) {
            addSearchActivePatchHistoryFilter(params, sql);
        }

        if (!doCount && !params.getOrderBy().isEmpty()) {
            sql.append(" ORDER BY ");

            List<String> orderBy = new ArrayList<String>();
            for (OrderBy item : params.getOrderBy()) {
                orderBy.add(patchHistoryFieldMap.get(item.getField()).getSqlField() + ' ' + item.getDirection());
            }

            sql.append(StringUtils.join(orderBy, ", "));
        }

        // Same paging rule as the title search: both values must be zero or more, and OFFSET is
        // pageNumber*pageSize.
        if (!doCount && params.getPageNumber() >= 0 && params.getPageSize() >= 0) {
            sql
                    .append(" LIMIT ")
                    .append(params.isLoadToEnd() ? MAX_LIMIT : params.getPageSize());

            sql
                    .append(" OFFSET ")
                    .append(params.getPageNumber() * params.getPageSize())
                    .append(' ');
        }

        return sql.toString();
    }

    /**
     * Writes one condition per filter, joined with AND. For installedVersion, UNKNOWN_VERSION
     * becomes IS NULL, or IS NOT NULL under NOT_EQUALS, with no placeholder; e.g. installedVersion
     * NOT_EQUALS 1.0.0 gives "(have.version" + operation + "? OR have.version IS NULL)".
     */
    private void addSearchActivePatchHistoryFilter(SearchActivePatchHistoryParams params, StringBuilder sql) {
        sql.append(params.getPatchId() > 0 ? " AND " : " WHERE ");

        List<String> filter = new ArrayList<String>();
        for (Filter item : params.getFilter()) {
            // Unknown version is displayed when `have.version` is NULL
            if (item.getField().equals("installedVersion") && item.getValue().equals("UNKNOWN_VERSION")) {
                filter.add(patchHistoryFieldMap.get(item.getField()).getSqlField() + (item.getOperator() == Operator.NOT_EQUALS ? " IS NOT NULL" : " IS NULL"));
            // ...And if they filter on "does not equal 1.0.0", we need to include NULL versions, too
            } else if (item.getField().equals("installedVersion") && item.getOperator() == Operator.NOT_EQUALS) {
                String field = patchHistoryFieldMap.get(item.getField()).getSqlField();
                filter.add('(' + field + item.getOperator().getOperation() + "? OR " + field + " IS NULL)");
            } else {
                // Reads the sqlField member directly, which gives the same value as getSqlField.
                filter.add(patchHistoryFieldMap.get(item.getField()).sqlField + item.getOperator().getOperation() + '?');
            }
        }

        sql.append(StringUtils.join(filter, " AND "));
    }

    /**
     * Must skip exactly the filters that addSearchActivePatchHistoryFilter wrote without a ?, or
     * later values bind to the wrong index; e.g. patchId 7 with filters
     * installedVersion=UNKNOWN_VERSION and deviceName=x binds 7 at index 1 and x at index 2.
     */
    private void setSearchActivePatchHistoryQueryParams(SearchActivePatchHistoryParams params, PreparedStatement ps) throws SQLException, ParseException {
        int i = 1;

        if (params.getPatchId() > 0) {
            ps.setInt(i++, params.getPatchId());
        }

        if (!params.getFilter().isEmpty()) {
            for (Filter item : params.getFilter()) {
                Object value = item.getValue();
                // Bind nothing, this item will be added to the query as literal "IS NULL"
                if (item.getField().equals("installedVersion") && value.equals("UNKNOWN_VERSION")) {
                    continue;
                }

                if (item.getField().equals("lastCheckIn")) {
                    // lastCheckIn values are parsed from ISO 8601 before binding as BIGINT; a bad
                    // string raises ParseException, which the caller wraps in SystemException.
                    value = DateUtils.parseFullIso8601Date(item.getValue());
                }

                ps.setObject(i++, value, patchHistoryFieldMap.get(item.getField()).getSqlType());
            }
        }
    }

    /**
     * Reads columns by name, so every summary query must select id, name, latest_version and
     * last_updated and alias the counts on_patch and not_on_patch; last_updated is an epoch value
     * converted with DateUtils.getGCFromEpoch.
     */
    private ActivePatchSummary createPatchSummary(ResultSet rs) throws SQLException {
        return new ActivePatchSummary(rs.getInt("id"),
                                        rs.getString("name"), 
                                        rs.getString("latest_version"), 
                                        DateUtils.getGCFromEpoch(rs.getLong("last_updated")), 
                                        rs.getInt("on_patch"), 
                                        rs.getInt("not_on_patch"));
    }

    /**
     * When sites are enabled, the caller's siteId is replaced by the row's site: a NULL site_name
     * becomes an empty string, and a site id of 0 (what getInt gives for NULL) becomes -1. When
     * disabled, the passed siteId is kept and siteName stays empty.
     */
    private ActivePatchHistory createPatchHistory(ResultSet rs, int siteId) throws SQLException {
        String siteName = "";
        if (SiteHelper.isSiteAware()) {
            siteName = rs.getString("site_name");
            siteId = rs.getInt("site_id");

            if (siteName == null) {
                siteName = "";
            }

            if (siteId == 0) {
                siteId = -1;
            }
        }

        return new ActivePatchHistory(rs.getInt("id"),
                                        rs.getInt("software_title_id"),
                                        rs.getInt("device_id"),
                                        rs.getString("computer_name"),
                                        rs.getInt("building_id"),
                                        rs.getString("building_name"),
                                        rs.getInt("department_id"),
                                        rs.getString("department_name"),
                                        siteId,
                                        siteName,
                                        rs.getString("username"),
                                        rs.getString("operating_system_version"),
                                        DateUtils.getGCFromEpoch(rs.getLong("last_contact_time_epoch")),
                                        rs.getString("have_version"));
    }

    /**
     * Returns the object ids of the dashboard UIDs whose type is software title, in stored order;
     * UIDs of other types are skipped.
     */
    public List<Integer> getDashboardItems(Account account) {
        List<String> uids = DefaultsCommand.defaultsReadArrayList(getAccount(account), "dashboard");

        List<Integer> dashboardItems = new ArrayList<Integer>();
        for (String uidStr : uids) {
            JamfUID uid = JamfUID.parse(uidStr);
            if (uid.objectType == ObjectConstants.TYPE_SOFTWARE_TITLE) {
                dashboardItems.add(uid.objectId);
            }
        }

        return dashboardItems;
    }

    /**
     * Adds or removes this title's UID in the account's dashboard list according to
     * summary.isOnDashboard(); no other field of summary is read.
     */
    public void updatePatchReportDashboardStatus(int id, ActivePatchSummary summary, Account account) {
        JamfUID uid = new JamfUID(id, ObjectConstants.TYPE_SOFTWARE_TITLE);

        if (summary.isOnDashboard()) {
            DefaultsCommand.defaultsAdd(getAccount(account), "dashboard", uid.toString());
        } else {
            DefaultsCommand.defaultsDelete(getAccount(account), "dashboard", uid.toString());
        }
    }

    /**
     * True once at least one agreement row exists; the count spans all accounts, so one acceptance
     * enables patching for every user. COUNT always returns a row, so accepted stays false only
     * when the count is zero.
     */
    @Override
    public boolean isPatchEnabled() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean accepted = false;

        try {
            String sql = "SELECT COUNT(1) AS accepted FROM patch_disclaimer_agreement";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = ps.executeQuery();
            if (rs.next()) {
                accepted = rs.getInt("accepted") != 0;
            }
        } catch (SQLException e) {
            jamfLog.error("patch disclaimer agreement check failed", e);
            throw new SystemException(e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return accepted;
    }

    /**
     * Inserts a new agreement row on every call, stamped with DateUtils.now() and the account's id
     * and name; repeated calls add more rows, which isPatchEnabled treats the same as one.
     */
    @Override
    public void acceptDisclaimer(Account account) {
        PreparedStatement ps = null;

        try {
            String sql = "INSERT INTO patch_disclaimer_agreement (accepted_time_epoch, accepted_by_account_id, accepted_by_account_name) VALUES (?,?,?)";

            ps = DataSource.prepareStatementForExecute(sql);
            ps.setLong(1, DateUtils.now());
            ps.setInt(2, account.getID());
            ps.setString(3, account.getName());

            DataSource.execute(ps);
        } catch (SQLException e) {
            jamfLog.error("patch disclaimer agreement failed", e);
            throw new SystemException(e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }
    
}
