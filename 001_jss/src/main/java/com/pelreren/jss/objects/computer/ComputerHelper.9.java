package com.pelreren.jss.objects.computer;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse.SearchResultCategory;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ComputerHelper extends CRUDHelper<Computer>
{
	private static Logger jamfLog = Logger.getLogger(ComputerHelper.class);
	
	
	/**
	 * Returns one category per distinct asset name and version that matches searchTerms, each with
	 * the computers that have it, sorted by name. Applications, fonts and plug-ins are matched
	 * through computers' last reports. Other asset types are matched directly by computer_id. An
	 * empty searchTerms returns an empty list. A null currentSite searches all computers. Query
	 * errors are logged, and whatever was gathered so far is returned.
	 */
	public static List<ComputerHTMLResponse.SearchResultCategory> getComputersByAssetSearch(Site currentSite, String assetType, List<String> searchTerms, List<String> searchVersions, String version)
	{
		final List<ComputerHTMLResponse.SearchResultCategory> results = new ArrayList<ComputerHTMLResponse.SearchResultCategory>();
		if (searchTerms.isEmpty())
		{
			return results;
		}
		
		if (assetType.equals("Applications") || assetType.equals("Fonts") || assetType.equals("Plug-ins"))
		{
			final String table;
			final String nameField;
			final String versionField;
			
			if (assetType.equals("Applications"))
			{
				table = "applications";
				nameField = "application_name";
				versionField = "application_version";
			}
			else if (assetType.equals("Fonts"))
			{
				table = "fonts";
				nameField = "font_name";
				versionField = "font_version";
			}
			else if (assetType.equals("Plug-ins"))
			{
				table = "plugins";
				nameField = "plugin_name";
				versionField = "plugin_version";
			}
			else
			{
				table = "";
				nameField = "";
				versionField = "";
			}
			
			List<Integer> reportIDs = new ArrayList<Integer>();
			
			// Get computers last report IDs
			String SQL_STRING = "SELECT last_report_id FROM computers_denormalized ";
			if (currentSite != null)
			{
				SQL_STRING += "WHERE computer_id IN " + currentSite.getComputerIDsForInStatement();
			}
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					reportIDs.add(rs.getInt("last_report_id"));
				}
				// Closed early and again in finally, so the statement is released on both the
				// success path and the error path.
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			final Map<String, SearchResultCategory> appsWithReportIDs = new HashMap<String, SearchResultCategory>();
			
			// With no reports there is nothing to match, and the result stays empty.
			if (!reportIDs.isEmpty())
			{
				// Build SQL statement
				StringBuffer sql = new StringBuffer("SELECT report_id, " + nameField + ", " + versionField + " FROM " + table + " WHERE report_id IN %batch% AND ");
				
				sql.append("(");
				boolean firstTerm = true;
				
				for (String s : searchTerms)
				{
					boolean negative = s.startsWith("-");
					
					if (!firstTerm)
					{
						// A term starting with "-" is joined with AND and the others with OR. For
						// "Safari, -Chrome" this gives (Safari match) AND (Chrome exclusion). How
						// the "-" becomes a negation is left to SQLUtils.getSearchPredicate.
						sql.append(negative ? " AND " : " OR ");
					}
					sql.append("(");
					sql.append(SQLUtils.getSearchPredicate(nameField, s));
					// Versions only narrow positive terms. A negative term excludes the name
					// outright, so no version parameters are bound for it in prepare.
					if (!searchVersions.isEmpty() && !negative)
					{
						sql.append(" AND ");
						sql.append("(");
						boolean firstVersion = true;
						for (String v : searchVersions)
						{
							boolean negativeVersion = v.startsWith("-");
							if (!firstVersion)
							{
								sql.append(negativeVersion ? " AND " : " OR ");
							}
							sql.append(SQLUtils.getSearchPredicate(versionField, v));
							firstVersion = false;
						}
						sql.append(")");
					}						
					
					sql.append(")");
					
					firstTerm = false;
				}
				sql.append(")");				
				
				// Find the matching reports
				try
				{
					// Each search term binds one parameter for its name predicate and, unless
					// negative, one more per version term. prepare must bind in exactly the order
					// the clause was built above, or values land on the wrong placeholders.
					DataSource.batchSelect(sql.toString(), reportIDs, new DataSource.BatchSelector<Void>()
					{
						@Override
						public void prepare(PreparedStatement ps) throws SQLException
						{
							int index = 1;
							for (String s : searchTerms)
							{
								boolean negative = s.startsWith("-");
								if (negative)
								{
									// The leading "-" is stripped before binding, and "*" becomes
									// the SQL LIKE "%". For "-Chro*" the value bound is "Chro%".
									s = s.substring(1);
								}
								ps.setString(index++, s.replace('*', '%'));
								
								if (!negative)
								{
									for (String v : searchVersions)
									{
										if (v.startsWith("-"))
										{
												v = v.substring(1);
										}
										ps.setString(index++, v.replace('*', '%'));
									}	
								}
							}
						}
						
						@Override
						public Void process(ResultSet rs) throws SQLException
						{
							SearchResultCategory category = new SearchResultCategory();
							category.setName(rs.getString(nameField));
							category.setVersion(rs.getString(versionField));
							
							// Rows with the same full name (name plus version) are merged into one
							// category that collects every matching report ID.
							if (appsWithReportIDs.containsKey(category.getFullName()))
							{
								category = appsWithReportIDs.get(category.getFullName());
							}
							else
							{
								appsWithReportIDs.put(category.getFullName(), category);
							}
							category.getReportIDs().add(rs.getInt("report_id"));
							return null;
						}
					});
				}
				catch (Exception e)
				{
					jamfLog.error(e, e);
				}
				finally
				{
					DataSource.closeResultSet(ps, rs);
				}
			}
			
			for (String appName : appsWithReportIDs.keySet())
			{
				SearchResultCategory category = appsWithReportIDs.get(appName);
				// Categories hold report IDs at this point. They are turned into computer IDs only
				// after every batch has been merged.
				category.getComputerIDs().addAll(ComputerHelper.lookupComputerIDsFromReportIDs(category.getReportIDs()));
				results.add(category);
			}
		}
		else {
			// Handle all assets NOT in report
			String table = "";
			String primaryField = "";
			String secondaryField = null;
			
			if (assetType.equals("Package Receipts"))
			{
				table = "package_receipts";
				primaryField = "package_name";
			}
			else if (assetType.equals("Software Updates"))
			{
				table = "available_software_updates";
				primaryField = "display_name";
				secondaryField = "version";
			}
			else if (assetType.equals("Local User Accounts"))
			{
				table = "user_receipts";
				primaryField = "username";
				secondaryField = "realname";
			}
			else if (assetType.equals("Printers"))
			{
				table = "installed_printers";
				primaryField = "printer_name";
			}
			else if (assetType.equals("Services"))
			{
				table = "running_services";
				primaryField = "service_name";
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT computer_id, " + primaryField);
			
			if (secondaryField != null)
			{
				sql.append(", " + secondaryField);
			}
			
			sql.append(" FROM " + table);
			
			if (currentSite != null)
			{
				sql.append(" WHERE computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND (");
			}
			else
			{
				sql.append(" WHERE (");
			}
			
			boolean firstTerm = true;
			for (String s : searchTerms)
			{
				boolean negative = s.startsWith("-");
				
				if (!firstTerm)
				{
					sql.append(negative ? " AND " : " OR ");
				}
				sql.append("("); 
				sql.append(SQLUtils.getSearchPredicate(primaryField, s));
				if (secondaryField != null)
				{
					// The secondary field is tested against the same term, so each term binds two
					// parameters when secondaryField is set (see the binding loop below).
					sql.append(negative ? " AND " : " OR ");
					sql.append(SQLUtils.getSearchPredicate(secondaryField, s));
				}
				sql.append(")");
				
				firstTerm = false;
			}
			sql.append(")");
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			final Map<String, SearchResultCategory> assetsWithComputertIDs = new HashMap<String, SearchResultCategory>();
			
			try {
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				int index = 1;
				for (String s : searchTerms)
				{
					// Binding follows the clause built above: one value per term, or two when
					// secondaryField is set, with "-" stripped and "*" turned into "%".
					if (s.startsWith("-"))
					{
						s = s.substring(1);
					}
					ps.setString(index++, s.replace('*', '%'));
					if (secondaryField != null)
					{
						ps.setString(index++, s.replace('*', '%'));
					}
				}
				rs = DataSource.executeQuery(ps);
				
				
				while (rs.next())
				{
					SearchResultCategory category = new SearchResultCategory();
					category.setName(rs.getString(primaryField));
					if (secondaryField != null) {
						category.setVersion(rs.getString(secondaryField));
					}
					if (assetsWithComputertIDs.containsKey(category.getFullName()))
					{
						category = assetsWithComputertIDs.get(category.getFullName());
					}
					else
					{
						assetsWithComputertIDs.put(category.getFullName(), category);
					}
					
					category.getComputerIDs().add(rs.getInt("computer_id"));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
						
			
			// Convert the whole thing into a list
			for (String assetName : assetsWithComputertIDs.keySet())
			{
				SearchResultCategory category = assetsWithComputertIDs.get(assetName);				
				// The computer IDs collected here are passed into the report-ID lookup, and
				// whatever it returns is added to the same list.
				category.getComputerIDs().addAll(ComputerHelper.lookupComputerIDsFromReportIDs(category.getComputerIDs()));
				results.add(category);
			}
		}
				
		
		
		return SearchResultCategory.sortByName(results);
	}
	
	/**
	 * Distinct IDs of computers with application usage log rows. An error is logged and yields an
	 * empty or partial list.
	 */
	public static List<Integer> getComputerIDsWithUsageLogs()
	{
		List<Integer> computerIDs = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = "SELECT DISTINCT(computer_id) FROM application_usage_logs";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			rs = DataSource.executeQuery(ps);
			
			while (rs.next())
			{
				computerIDs.add(rs.getInt(1));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer ids for usage logs: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return computerIDs;
	}
	
	/**
	 * An empty searchTerms lists every computer in scope ordered by name. Otherwise each term is
	 * matched against all the columns below. A null currentSite means no site restriction.
	 */
	public static List<Computer> getComputersBySimpleSearch(Site currentSite, List<String> searchTerms)
	{
		List<Computer> matchingComputers = new ArrayList<Computer>();
		
		if (searchTerms.isEmpty())
		{
			String SQL_STRING = "SELECT * FROM computers_denormalized ";
			if (currentSite != null)
			{
				SQL_STRING += "WHERE computer_id IN " + currentSite.getComputerIDsForInStatement();
			}
			// There is no leading space here, so this relies on the site IN clause, or the base
			// string, ending in a space.
			SQL_STRING += "ORDER BY computer_name";
					
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					matchingComputers.add(createComputerFromDenormalizedRecord(rs));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		else 
		{
			List<String> simpleSearchColumns = new ArrayList<String>();
			simpleSearchColumns.add("computer_name");
			simpleSearchColumns.add("udid");
			simpleSearchColumns.add("serial_number");
			simpleSearchColumns.add("mac_address");
			simpleSearchColumns.add("alt_mac_address");
			simpleSearchColumns.add("asset_tag");
			simpleSearchColumns.add("bar_code_1");
			simpleSearchColumns.add("bar_code_2");
			simpleSearchColumns.add("username");
			simpleSearchColumns.add("realname");
			simpleSearchColumns.add("email");
			simpleSearchColumns.add("room");
			simpleSearchColumns.add("position");
			simpleSearchColumns.add("building_name");
			simpleSearchColumns.add("department_name");
			simpleSearchColumns.add("phone");
			simpleSearchColumns.add("last_reported_ip");
			simpleSearchColumns.add("last_ip");
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM computers_denormalized WHERE ");
				
				if(currentSite != null){
					sql.append("computer_id IN " + currentSite.getComputerIDsForInStatement() + " AND ");
				}
				
				SQLUtils.appendWhereClause(sql, simpleSearchColumns, searchTerms);
				
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				int index = 1;
				for (String searchTerm : searchTerms)
				{
					// LIKE wildcards already in the term are encoded first, so only "*" acts as a
					// wildcard once it becomes "%".
					if (searchTerm.contains("*"))
					{
						searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
					}
					boolean negative = searchTerm.startsWith("-");
					if (negative)
					{
						searchTerm = searchTerm.substring(1);
					}
					// One parameter is bound per term per column, in the same order
					// SQLUtils.appendWhereClause is given the columns. Adding a column changes the
					// count for every term.
					for (String column : simpleSearchColumns)
					{
						if (column.contains("mac_address"))
						{
							// MAC columns get the term with "." changed to ":" and upper-cased.
							// For "aa.bb" the value bound is "AA:BB".
							ps.setString(index++, searchTerm.replace('.', ':').toUpperCase());
						}
						else
						{
							ps.setString(index++, searchTerm);
						}
						
					}
				}
				rs = DataSource.executeQuery(ps);
				
				while (rs.next())
				{
					matchingComputers.add(createComputerFromDenormalizedRecord(rs));
				}
				DataSource.closeResultSet(ps, rs);
			}
			catch (Exception e)
			{
				jamfLog.error(e, e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
		}
		
		return matchingComputers;
	}
	
	/**
	 * Returns null when no row matches or the query fails. When several rows match, only the first
	 * is used.
	 */
	public static ComputerShell getComputerByID(int id)
	{	
		ComputerShell shell = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.computer_id = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				shell = new ComputerShell(rs);			
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by id \"" + id + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}
	
	
	/**
	 * Text that is not a number is looked up as id -1.
	 */
	public static ComputerShell getComputerByID(String StringID)
	{
		int id = -1;
		
		try
		{
			id = Integer.parseInt(StringID);
		}
		catch (NumberFormatException e)
		{
			// not a number: look up with id -1
		}
		
		return getComputerByID(id);
	}
	
	/**
	 * Returns the first match. Any further rows are listed in a warning instead of failing.
	 */
	public static ComputerShell getComputerByUDID(String udid)
	{	
		if (udid == null)
		{
			return null;
		}
		
		ComputerShell shell = null;
							
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.udid = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, udid);
			rs = DataSource.executeQuery(ps);
			
			// Check for multiple records, and record a warning if so.
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
			if (rs.next())
			{
				// Steps back so the loop below starts from the second row, the one the check above
				// just consumed.
				rs.previous();
				List<ComputerShell> computers = new ArrayList<ComputerShell>();
				computers.add(shell);
				while (rs.next())
				{
					computers.add(new ComputerShell(rs));
				}
				StringBuilder message = new StringBuilder();
				message.append("Found multiple computers with the same UDID: ").append(udid);
				for (ComputerShell computer : computers)
				{
					message.append("\r\n\t");
					message.append(computer.getName()).append(" (id=" + computer.getID() + ")");
				}
				jamfLog.warn(message.toString());
			}			
		} 
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by udid \"" + udid + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}
	
	public static ComputerShell getComputerByName(String name)
	{	
		if (name == null)
		{
			return null;
		}

		ComputerShell shell = null;
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers.computer_name = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, name);
			
			rs = DataSource.executeQuery(ps);
		
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by name \"" + name + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}	
			
		return shell;
	}
	
	public static ComputerShell getComputerBySerialNumber(String serialNumber)
	{	
		if (serialNumber == null)
		{
			return null;
		}
		
		ComputerShell shell = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() + " WHERE computers_denormalized.serial_number = ?";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, serialNumber);
			rs = DataSource.executeQuery(ps);
		
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by serial number \"" + serialNumber + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return shell;
	}
	
	/**
	 * Results are keyed by each computer's serial number. If several computers share one serial
	 * number, the last row read wins. Empty input returns an empty map without a query.
	 */
	public static Map<String,ComputerShell> getComputersBySerialNumber(Collection<String> serialNumbers)
	{
		Map<String,ComputerShell> output = new HashMap<String,ComputerShell>();
		
		Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);
		if (encodedSerialNumbers == null || encodedSerialNumbers.isEmpty())
		{
			return output;
		}	
		
		PreparedStatement ps = null;
		ResultSet rs = null;
						
		try
		{
			// The serial numbers are encoded by SQLUtils.encodeSql and written straight into the
			// IN clause, with no bound parameters.
			String sqlQuery = getComputerJoinedQuery() + " WHERE serial_number IN " + SQLUtils.generateInClause(encodedSerialNumbers);
							
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			rs = DataSource.executeQuery(ps);
							
			while (rs.next())
			{
				ComputerShell shell = new ComputerShell(rs);
				shell.addDetails(rs);
				
				output.put(shell.getSerialNumber(), shell);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up ids by serial numbers", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
												
		return output;
	}
	
	/**
	 * Invalid addresses return null without querying. Valid ones are normalized by
	 * StringUtils.formatMACAddress and matched against either MAC column.
	 */
	public static ComputerShell getComputerByMACAddress(String macAddress)
	{
		if (StringUtils.isValidMACAddress(macAddress))
		{
			String formattedMacAddress = StringUtils.formatMACAddress(macAddress);
			
			ComputerShell shell = null;
							
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				String sqlQuery = getComputerJoinedQuery() + " WHERE computers.mac_address = ? OR computers.alt_mac_address = ?";
				
				ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
				ps.setString(1, formattedMacAddress);
				ps.setString(2, formattedMacAddress);
				rs = DataSource.executeQuery(ps);
				
				if (rs.next())
				{
					shell = new ComputerShell(rs);
					shell.addDetails(rs);
				}
			}
			catch (Exception e)
			{
				jamfLog.error("Error looking up computer by mac address \"" + macAddress + "\"", e);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			return shell;
		}
		
		return null;
	}
	
	@Deprecated
	public static ComputerShell getComputerByMACAddress(String macAddress, String altMacAddress)
	{
		String formattedMacAddress = "";
		String formattedAltMacAddress = "";
		
		if (StringUtils.isValidMACAddress(macAddress))
		{
			formattedMacAddress = StringUtils.formatMACAddress(macAddress);
		}
		
		if (StringUtils.isValidMACAddress(altMacAddress))
		{
			formattedAltMacAddress = StringUtils.formatMACAddress(altMacAddress);
		}
		
		// If neither one of these are valid, just return without a computer.
		if (formattedMacAddress.isEmpty() && formattedAltMacAddress.isEmpty())
		{
			return null;
		}	
		
		ComputerShell shell = null;
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlQuery = getComputerJoinedQuery() +
					" WHERE ((computers.mac_address = ? OR computers.mac_address = ?) AND computers.mac_address<>'' AND computers.mac_address is not null) " +
					"OR ((computers.alt_mac_address = ? OR computers.alt_mac_address = ?) AND computers.alt_mac_address<>'' AND computers.alt_mac_address is not null)";
			
			ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
			ps.setString(1, formattedMacAddress);
			ps.setString(2, formattedAltMacAddress);
			ps.setString(3, formattedMacAddress);
			ps.setString(4, formattedAltMacAddress);
			rs = DataSource.executeQuery(ps);
			
			if (rs.next())
			{
				shell = new ComputerShell(rs);
				shell.addDetails(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up computer by mac address \"" + macAddress + "\"", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
				
		return shell;
	}
	
	/**
	 * Returns -1 when no computer has the token or the query fails.
	 */
	public static int getComputerIDForAPNSToken(String token)
	{
		int id = -1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlString = "SELECT computer_id FROM computers WHERE apn_token = ?";
		
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setString(1, token);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				id = rs.getInt("computer_id");
			}
		}
		catch(Exception e)
		{
			jamfLog.error("Looking Up Computer Ids: " + e.toString(), e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return id;
	}

}
