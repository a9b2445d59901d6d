package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AdvancedSearchHelper extends CRUDHelper<AdvancedSearch>
{

	protected static Logger jamfLog = Logger.getLogger(AdvancedSearchHelper.class);

	/**
	 * Replaced as a whole by refresh and returned as is by getSearches; it stays null until a
	 * refresh reaches its assignment.
	 */
	private static List<AdvancedSearch> searches = null;

	public AdvancedSearchHelper(AdvancedSearch s)
	{
		super(s);
	}
	
	@Override
	protected boolean create(AdvancedSearch search)
	{
		PreparedStatement ps = null;
		try
		{
			// The row starts with default column values only; update then fills it using the
			// generated ID. If update fails, false is returned and the inserted row is left in
			// place.
			String STATEMENT_INSERT = "INSERT INTO saved_searches () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			int id = DataSource.executeInsertAndReturnAutoID(ps);
			search.setID(id);
			if (!update(search))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}
	
	@Override
	protected AdvancedSearch read(int id)
	{
		AdvancedSearch search = null;
		// Stays NONE when no row matches; it is later passed to the display-field and criteria
		// loaders.
		AdvancedSearch.AdvancedSearchType type = AdvancedSearch.AdvancedSearchType.NONE;

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM saved_searches WHERE saved_search_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// Only the first row is used. A missing ID, a type not handled by the switch, or a
			// logged exception leaves search null, and null is returned.
			if (rs.next())
			{
				type = AdvancedSearch.AdvancedSearchType.get(rs.getString("type"));
				switch (type)
				{
					case COMPUTER:
						search = new AdvancedComputerSearch(rs);
						break;
					case MOBILE_DEVICE:
						search = new AdvancedMobileDeviceSearch(rs);
						break;
					case USER:
						search = new AdvancedUserSearch(rs);
						break;
					case USER_CONTENT:
						search = new AdvancedUserContentSearch(rs);
						break;
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Runs after the finally block has closed the first result set; each loader below opens
		// its own statement.
		if (search != null)
		{
			// Maps the search kind to the object-type constant used for the site lookup, and stays
			// -1 if no case matches.
			int objectType = -1;
			switch (search.getSearchType())
			{
				case COMPUTER:
					objectType = ObjectConstants.TYPE_ADVANCED_COMPUTER_SEARCH;
					break;
				case MOBILE_DEVICE:
					objectType = ObjectConstants.TYPE_ADVANCED_MOBILE_DEVICE_SEARCH;
					break;
				case USER:
					objectType = ObjectConstants.TYPE_ADVANCED_USER_SEARCH;
					break;
				case USER_CONTENT:
					objectType = ObjectConstants.TYPE_ADVANCED_USER_CONTENT_SEARCH;
					break;
			}
			Site site = new SiteHelper().getSiteByIDAndType(search.getID(), objectType);
			// -1 records that no site is linked to this search.
			search.setSiteForEdit(site != null ? site.getID() : -1);
			search.setDisplayFields(getDisplayFields(type, id));
			search.setCriteria(getCriteria(type, id));
		}
		return search;
	}

	/**
	 * Resolves each stored field name against the field catalogue for the search kind, in row
	 * order. Names that resolve to null are logged at debug level and skipped. A query failure
	 * returns the fields collected up to that point.
	 */
	protected static List<ReconField> getDisplayFields(AdvancedSearch.AdvancedSearchType type, int id)
	{
		List<ReconField> display = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ReconField reconField = null;
			String STATEMENT_SELECT_BY_ID = "SELECT field_name FROM saved_search_display_fields WHERE saved_search_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				String fieldName = rs.getString("field_name");
				switch (type)
				{
					case COMPUTER:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.COMPUTER);
						break;
					case MOBILE_DEVICE:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
						break;
					case USER:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER);
						break;
					case USER_CONTENT:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER_CONTENT);
						break;
				}
				if (reconField == null)
				{
					jamfLog.debug("Null getDisplayFields:" + fieldName);
					continue;
				}
				display.add(reconField);
			}
			DataSource.closeResultSet(ps, rs);
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return display;
	}

	/**
	 * Loads criteria in priority order. Each resolved ReconField receives the row's criteria text,
	 * display text, and/or link, priority, search type and parenthesis flags.
	 */
	protected static List<ReconField> getCriteria(AdvancedSearch.AdvancedSearchType type, int id)
	{
		List<ReconField> criteria = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ReconField reconField = null;
			String STATEMENT_SELECT_BY_ID = "SELECT * FROM saved_search_criteria WHERE saved_search_id=? ORDER BY priority";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				String fieldName = rs.getString("search_field");
				switch (type)
				{
					case COMPUTER:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.COMPUTER);
						break;
					case MOBILE_DEVICE:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
						break;
					case USER:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER);
						break;
					case USER_CONTENT:
						reconField = ReconFieldHelper.getField(fieldName, ReconFieldHelper.ReconFieldType.USER_CONTENT);
						break;
				}
				if (reconField == null)
				{
					jamfLog.warn("Unable to match recon field " + fieldName);
					continue;
				}
				reconField.setCriteria(rs.getString("criteria"));
				reconField.setCriteriaDisplay(rs.getString("criteria_display"));
				reconField.setAndOr(rs.getString("and_or"));
				reconField.setIndex(rs.getInt("priority"));
				reconField.setSearchType(rs.getString("search_type"));
				// Only a stored 1 counts as true. This matches the 1/0 that update writes.
				reconField.setOpeningParen(rs.getInt("opening_paren") == 1);
				reconField.setClosingParen(rs.getInt("closing_paren") == 1);
				criteria.add(reconField);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return criteria;
	}

	@Override
	protected boolean update(AdvancedSearch search)
	{
		PreparedStatement ps = null;
		try
		{
			// Rewrites every column except the ID, which is why create can delegate the rest of
			// its work here.
			String STATEMENT_UPDATE = "UPDATE saved_searches SET type=?, display_name=?, view_as=?, sort_1=?, sort_2=?, sort_3=? WHERE saved_search_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, search.getSearchType().getName());
			ps.setString(2, search.getName());
			ps.setString(3, search.getViewAs());
			ps.setString(4, search.getSortBy1());
			ps.setString(5, search.getSortBy2());
			ps.setString(6, search.getSortBy3());
			ps.setInt(7, search.getID());
			DataSource.execute(ps);

			// Criteria are replaced rather than merged: all rows for this ID are deleted, then the
			// current list is inserted in one batch. An empty list leaves no criteria rows.
			String STATEMENT_SQL = "DELETE FROM saved_search_criteria WHERE saved_search_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
			ps.setInt(1, search.getID());
			DataSource.execute(ps);

			STATEMENT_SQL = "INSERT INTO saved_search_criteria "
				+ "(saved_search_id, priority, search_field, search_type, criteria, criteria_display, and_or, opening_paren, closing_paren)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
			// Each criterion's index is stored as priority, and getCriteria orders by that column
			// when reading.
			for (ReconField rf : search.getCriteria())
			{

				ps.setInt(1, search.getID());
				ps.setInt(2, rf.getIndex());
				ps.setString(3, rf.getName());
				ps.setString(4, rf.getSearchType());
				ps.setString(5, rf.getCriteria());
				ps.setString(6, rf.getCriteriaDisplay());
				ps.setString(7, rf.getAndOr());
				ps.setInt(8, rf.isOpeningParen() ? 1 : 0);
				ps.setInt(9, rf.isClosingParen() ? 1 : 0);
				ps.addBatch();
			}
			DataSource.executeBatch(ps);

			// Display fields follow the same delete-then-batch-insert pattern as the criteria.
			STATEMENT_SQL = "DELETE FROM saved_search_display_fields WHERE saved_search_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
			ps.setInt(1, search.getID());
			DataSource.execute(ps);

			STATEMENT_SQL = "INSERT INTO saved_search_display_fields (saved_search_id, field_name)"
				+ " VALUES (?, ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
			for (ReconField rf : search.getDisplayFields())
			{

				ps.setInt(1, search.getID());
				ps.setString(2, rf.getName());
				ps.addBatch();
			}
			DataSource.executeBatch(ps);
			
			// Links the search to its single site, wrapped in a one-element array.
			SiteHelper.updateSiteForObject(search, new Site[]{search.getSite()});
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		// Reached only when every statement succeeded, because any exception returns false before
		// this point.
		search.invalidate();
		return true;
	}

	@Override
	protected boolean delete(AdvancedSearch search)
	{
		// The two child tables are emptied before the saved_searches row itself. The first delete
		// that throws stops the loop, and the method returns false.
		List<String> tables = new ArrayList<>();
		tables.add("saved_search_criteria");
		tables.add("saved_search_display_fields");
		tables.add("saved_searches");

		PreparedStatement ps = null;
		try
		{
			for (String tableName : tables)
			{
				String SQL_STRING = "DELETE FROM " + tableName + " WHERE saved_search_id=?";
				ps = DataSource.prepareStatementForExecute(SQL_STRING);
				ps.setInt(1, search.getID());
				DataSource.execute(ps);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
			return false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	@Override
	public void refresh()
	{
		// Built in a local list and assigned only after fields and criteria are loaded, so
		// getSearches keeps returning the previous list until then.
		List<AdvancedSearch> searchesTmp = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM saved_searches ORDER BY display_name");
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				AdvancedSearch.AdvancedSearchType advancedSearchType = AdvancedSearch.AdvancedSearchType.get(rs.getString("type"));
				AdvancedSearch search = null;
				switch (advancedSearchType)
				{
					case COMPUTER:
						search = new AdvancedComputerSearch(rs);
						break;
					case MOBILE_DEVICE:
						search = new AdvancedMobileDeviceSearch(rs);
						break;
					case USER:
						search = new AdvancedUserSearch(rs);
						break;
					case USER_CONTENT:
						search = new AdvancedUserContentSearch(rs);
						break;
					// Types not listed above, such as NONE, are skipped entirely.
					default:
						continue;
				}
				searchesTmp.add(search);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		for (AdvancedSearch search : searchesTmp)
		{
			if (search != null)
			{
				search.setDisplayFields(getDisplayFields(search.getSearchType(), search.getID()));
				search.setCriteria(getCriteria(search.getSearchType(), search.getID()));
			}
		}

		searches = searchesTmp;

		// Reads the batch size from the first row of advanced_searches. Any failure is ignored and
		// leaves the batch size unchanged.
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery("SELECT * FROM advanced_searches ");
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				AdvancedSearch.setBatchSize(rs.getInt("batch_size"));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Called last, after the cache and the batch size are updated.
		super.refresh();
	}
	
	public static List<AdvancedSearch> getSearches()
	{
		return searches;
	}

	/**
	 * If no search was found, return null. DON'T just return some empty
	 * AdvancedSearch object
	 *
	 * @param stringID id of the AdvancedSearch as a string
	 */
	public static AdvancedSearch getAdvancedSearchByID(String stringID)
	{
		AdvancedSearch search = null;

		// A string that cannot be parsed leaves id at 0, which then matches only a search whose ID
		// is 0.
		int id = 0;
		try
		{
			id = Integer.parseInt(stringID);
		}
		catch (Exception e)
		{
		}
		for (AdvancedSearch as : getSearches())
		{
			if (as.getID() == id)
			{
				search = as;
				break;
			}
		}
		if (search != null)
		{
			// The cached object itself is given the object IDs produced by running its SQL text,
			// so every holder of that reference sees them.
			search.setObjectIDs(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(search.getSqlText()));
		}
		return search;
	}

	/**
	 * If no search was found, return null. DON'T just return some empty
	 * AdvancedSearch object
	 *
	 * @param name name of the AdvancedSearch, matched ignoring case
	 *
	 */
	public static AdvancedSearch getAdvancedSearchByName(final String name)
	{
		AdvancedSearch search = null;

		for (AdvancedSearch as : getSearches())
		{
			// Returns the first match ignoring case; with duplicate names, the earliest in
			// display_name order wins.
			if (as.getName().equalsIgnoreCase(name))
			{
				search = as;
				break;
			}
		}
		if (search != null)
		{
			search.setObjectIDs(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(search.getSqlText()));
		}
		return search;
	}
	
	/**
	 * Sorts the input in place by index, then starts a new group at each opening paren and ends
	 * the current group after each closing paren. Example: A(open), B(close), C, D(open) traced
	 * gives [[A,B],[C],[D]]. Empty input yields one empty group, which getGroupedSQL uses as its
	 * first group.
	 */
	static List<List<ReconField>> groupReconFields(List<ReconField> criteriaInput) {
		Collections.sort(criteriaInput, ReconFieldHelper.CompareIndex);
		List<List<ReconField>> byGroup = new ArrayList<>();
		List<ReconField> curGroup = new ArrayList<>();
		if (criteriaInput == null || criteriaInput.isEmpty()) {
			byGroup.add(curGroup);
		} else {
			for (ReconField rf : criteriaInput) {
				if (rf.isOpeningParen()) {
					if (!curGroup.isEmpty()) {
						byGroup.add(curGroup);
					}
					curGroup = new ArrayList<>();
				}
				curGroup.add(rf);
				if (rf.isClosingParen()) {
					if (!curGroup.isEmpty()) {
						byGroup.add(curGroup);
					}
					curGroup = new ArrayList<>();
				}
			}
			if (!curGroup.isEmpty()) {
				byGroup.add(curGroup);
			}
		}
		return byGroup;
	}

	@Deprecated
	static String getGroupedSQL(boolean isManaged, Site site, int deviceID, List<List<ReconField>> reconFieldGroups, boolean computerGroup) {
		return getGroupedSQL(isManaged, site, Arrays.asList(deviceID), reconFieldGroups, computerGroup);
	}

	@Deprecated
	static String getGroupedSQL(boolean isManaged, Site site, List<Integer> deviceIDs, List<List<ReconField>> reconFieldGroups, boolean computerGroup) {
		StringBuffer sqlBuilder = new StringBuffer();
		// With no groups, the first derived table is built from an empty criteria list.
		List<ReconField> initialGroup = reconFieldGroups.isEmpty() ? new ArrayList<>() : reconFieldGroups.get(0);
		String initialAlias = "g0";
		// The first group becomes derived table g0, and each later group is inner-joined to it on
		// the ID column. Only IDs returned by every group remain in the result.
		sqlBuilder.append("SELECT DISTINCT " + initialAlias + "." + id(computerGroup) + " FROM ("
			+ getSQLText(initialGroup, isManaged, site, deviceIDs, computerGroup) + ") AS " + initialAlias);
		for (int i = 1; i < reconFieldGroups.size(); i++) {
			try {
				// A group that throws, such as an empty one, is logged and left out, and the
				// remaining groups are still joined.
				sqlBuilder.append(" " + getSubGroupSQL(isManaged, site, deviceIDs, reconFieldGroups.get(i), i, initialAlias, computerGroup));
			} catch (SQLException e) {
				jamfLog.error("Error adding criteria", e);
			}
		}
		return sqlBuilder.toString();
	}

	static String getSubGroupSQL(boolean isManaged, Site site, int deviceID, List<ReconField> reconFieldGroup, int index, String initialAlias, boolean computerGroup) throws SQLException {
		return getSubGroupSQL(isManaged, site, Arrays.asList(deviceID), reconFieldGroup, index, initialAlias, computerGroup);
	}

	static String getSubGroupSQL(boolean isManaged, Site site, List<Integer> deviceIDs, List<ReconField> reconFieldGroup, int index, String initialAlias, boolean computerGroup) throws SQLException {
		if (reconFieldGroup.isEmpty()) {
			throw new SQLException("Unable to operate on an empty group.");
		}
		// Example: index 2 with computerGroup true gives "INNER JOIN (...) AS g2 on g2.computer_id
		// = g0.computer_id".
		String alias = "g" + index;
		return "INNER JOIN (" + getSQLText(reconFieldGroup, isManaged, site, deviceIDs, computerGroup) + ") AS " + alias + " on "
			+ alias + "." + id(computerGroup) + " = " + initialAlias + "." + id(computerGroup) + "";
	}

	/**
	 * For each parent field at i, scans backward from i to 0 and collects child-field positions,
	 * stopping after the first OR criterion it inspects. Each match swaps places with i, and the
	 * two swap and/or links so the links stay in their positions. Example: [child, x, parent]
	 * becomes [parent, x, child].
	 */
	static void fixOrderDependencies(List<ReconField> input, String parentFieldName, String childFieldName) {
		for (int i = 0; i < input.size(); i++) {
			ReconField rf = input.get(i);
			List<Integer> toSwap = new ArrayList<>();
			if (rf.getName().equalsIgnoreCase(parentFieldName)) {
				for (int j = i; j >= 0; j--) {
					ReconField newRF = input.get(j);
					if (newRF.getName().equalsIgnoreCase(childFieldName)) {
						toSwap.add(j);
					}
					if (newRF.isOr()) {
						break;
					}
				}
			}
			for (Integer j : toSwap) {
				ReconField current = input.get(i);
				ReconField match = input.get(j);
				String swap = current.getAndOr();
				current.setAndOr(match.getAndOr());
				match.setAndOr(swap);
				Collections.swap(input, i, j);
			}

		}
	}

	private static String id(boolean computerGroup) {
		if (computerGroup) {
			return "computer_id";
		}
		return "mobile_device_id";
	}

	private static String getSQLText(List<ReconField> criteriaInput, boolean isManaged, Site site, int deviceID, boolean computerGroup) {
		return getSQLText(criteriaInput, isManaged, site, Arrays.asList(deviceID), computerGroup);
	}

	/**
	 * Computer SQL receives the whole ID list, while mobile device SQL receives only the first ID,
	 * so an empty list throws IndexOutOfBoundsException there.
	 */
	private static String getSQLText(List<ReconField> criteriaInput, boolean isManaged, Site site, List<Integer> deviceIDs, boolean computerGroup) {
		if (computerGroup) {
			return AdvancedComputerSearchHelper.generateSQL(criteriaInput, isManaged, site, deviceIDs);
		}
		return AdvancedMobileDeviceSearchHelper.generateSQL(criteriaInput, isManaged, site, deviceIDs.get(0));
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		// Counts saved searches per type column value.
		return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,type as metricType from saved_searches GROUP BY type");
	}
}
