/*
 * Loads and saves imaging configurations, each with its packages, scripts, printers, directory
 * bindings and ordered partitions, using the configurations, configuration_memberships and
 * partitions_for_imaging tables, and keeps a static cache of them. create inserts a bare row to
 * get a generated ID and then hands off to update, which rewrites the main row and replaces every
 * membership and partition row by deleting and reinserting. read assembles one configuration with
 * its members. refresh rebuilds the whole cache with IN-list queries, fills the autorun and
 * prestage ID sets, and only then publishes the new list and map. The static getters call refresh
 * lazily on first use, and the isUsedBy methods read the sets that refresh loads.
 */
package com.pelreren.jss.objects.client.imaging;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField.SelectOptions;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.ObjectUtils.ObjectCallback;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConfigurationHelper extends CRUDHelper<Configuration>
{
	private static Logger jamfLog = Logger.getLogger(ConfigurationHelper.class);

	/**
	 * Cache of every configuration sorted by name, shared by all instances. It is null until the
	 * first refresh, and refresh replaces it with a new list rather than changing the old one.
	 */
	private static List<Configuration> configurations = null;
	/**
	 * Holds the same Configuration instances as the list, keyed by ID, because both are built from
	 * the same rows in one pass.
	 */
	private static Map<Integer, Configuration> configurationsByID = null;

	/**
	 * IDs of configurations that autorun rows reference without a prestage. It stays null until
	 * loadAutorunAndPreStageIDs runs.
	 */
	private static Set<Integer> usedByAutorun = null;
	/**
	 * IDs of configurations that autorun rows reference with a prestage ID other than -1.
	 */
	private static Set<Integer> usedByPrestage = null;

	/**
	 * These are taken from the Spring bridge when each instance is built. read and refresh use
	 * them for printers and bindings, while packages and scripts go through static helpers.
	 */
	private DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
    private PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();

	public ConfigurationHelper()
	{
		super(new Configuration());
	}

	@Override
	protected boolean create(Configuration object)
	{
		// -1 means no row was created. If the insert throws, it stays -1, update is never called,
		// and create returns false.
		int retID = -1;
		PreparedStatement ps = null;
		try
		{
			// Insert into the config table
			String SQL_STRING = "INSERT INTO configurations () VALUES ()";
			// The row is inserted with column defaults only, to obtain the generated key. Every
			// real value is written by the update that follows.
			ps = DataSource.prepareStatementForAutoID(SQL_STRING);
			retID = DataSource.executeInsertAndReturnAutoID(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error creating configuration", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		if (retID != -1)
		{
			// The ID must be set before update, because every statement in update is keyed on
			// object.getID().
			object.setID(retID);

			// create reports whatever update reports. If a later step fails, the new row still
			// exists but false is returned.
			return update(object);
		}
		return false;
	}

	@Override
	protected Configuration read(int id)
	{
		Configuration c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Only the first matching row is used. If there is no match or the query throws, c
			// stays null and the method returns before any member lookups.
			final String STATEMENT_SELECT = "SELECT * FROM configurations WHERE configuration_id = ?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				c = new Configuration(rs);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configurations", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		if (c == null)
		{
			return c;
		}

		// IDs are collected first, so the membership result set is closed before the helper
		// lookups run. The contains checks drop repeats: two rows with package 7 give one entry.
		List<Integer> pids = new ArrayList<>();
		List<Integer> sids = new ArrayList<>();
		List<Integer> prids = new ArrayList<>();
		List<Integer> bids = new ArrayList<>();
		try
		{
			final String STATEMENT_SELECT = "SELECT * FROM configuration_memberships WHERE configuration_id = ?";
			ps = DataSource.prepareStatementForExecute("SELECT * FROM configuration_memberships WHERE configuration_id = ?");
			ps.setInt(1, c.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				int pid = rs.getInt("package_id");
				int sid = rs.getInt("script_id");
				int prid = rs.getInt("printer_id");
				int bid = rs.getInt("directory_binding_id");
				// update writes each membership row with one real ID and -1 in the other three ID
				// columns, so -1 here means "not this kind of member".
				if (pid != -1)
				{
					if (!pids.contains(pid))
					{
						pids.add(pid);
					}
				}
				if (sid != -1)
				{
					if (!sids.contains(sid))
					{
						sids.add(sid);
					}
				}
				if (prid != -1)
				{
					if (!prids.contains(prid))
					{
						prids.add(prid);
					}
				}
				if (bid != -1)
				{
					if (!bids.contains(bid))
					{
						bids.add(bid);
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configuration memberships", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// A member whose lookup returns null is left out of the configuration. Members are added
		// in the order the query returned them.
		for (int curPid : pids)
		{
			Package pkg = PackageHelper.getDetailedPackageByID(curPid);
			if (pkg != null)
			{
				c.getPackages().add(pkg);
			}
		}
		for (int curSid : sids)
		{
			Script script = ScriptHelper.getScriptByID(curSid);
			if (script != null)
			{
				c.getScripts().add(script);
			}
		}
		for (int curPrt : prids)
		{
			Printer print = printerHelper.getPrinterByID(curPrt);
			if (print != null)
			{
				c.getPrinters().add(print);
			}
		}
		for (int curBid : bids)
		{
			DirectoryBinding dbind = directoryBindingHelper.getDirectoryBindingByID(curBid);
			if (dbind != null)
			{
				c.getDirectoryBindings().add(dbind);
			}
		}
		try
		{
			// The ps and rs variables are reused after the previous finally closed them.
			// Partitions are appended in the order the database returns the rows.
			final String STATEMENT_SELECT = "SELECT * FROM partitions_for_imaging WHERE configuration_id = ?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
			ps.setInt(1, c.getID());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				PartitionForImaging pfi = new PartitionForImaging(rs);
				c.getPartitions().add(pfi);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error reading partitions for imaging", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return c;
	}

	@Override
	protected boolean update(Configuration object)
	{
		PreparedStatement ps = null;
		// Each of the five steps below runs even if an earlier one failed. Any failure flips this
		// to false, but the steps that succeeded stay written.
		boolean success = true;

		try
		{
			// Update the configuration row
			String STATEMENT_UPDATE = "UPDATE configurations SET configuration_name=?, description=?,  parent_configuration_id=?, ssh_username=?, " + "ssh_password=?, ssh_password_encrypted=?, homepage=?, create_ssh_account=?, hide_ssh_account=?, secure_ssh=? WHERE configuration_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, object.getName());
			ps.setString(2, object.getDescription());
			ps.setInt(3, object.getParentConfigID());
			ps.setString(4, object.getSshUsername());
			ps.setString(5, "");
			// The SSH password is stored only after passing through PasswordService.encrypt, in
			// the encrypted column.
			ps.setString(6, PasswordService.encrypt(object.getSshPassword()));
			ps.setString(7, object.getHomepage());
			// Booleans are stored as 1 or 0 integers, and the Configuration(ResultSet) constructor
			// reads them back.
			ps.setInt(8, object.isCreateIfNeeded() ? 1 : 0);
			ps.setInt(9, object.isHide() ? 1 : 0);
			ps.setInt(10, object.isSecureSSH() ? 1 : 0);
			ps.setInt(11, object.getID());

			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Updating configuration", e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			// Clear this configuration's memberships
			String STATEMENT_DELETE = "DELETE FROM configuration_memberships WHERE configuration_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, object.getID());

			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting configuration memberships", e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			// Insert the config memberships
			String STATEMENT_INSERT = "INSERT INTO configuration_memberships (configuration_id, package_id, script_id, printer_id, directory_binding_id) values(?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			// Parameter 1 is set once because JDBC parameters keep their values across addBatch
			// calls. That is also why each loop resets the other three ID columns to -1. For
			// example, after a package row with parameter 2 set to 12, a script row would also
			// carry package 12 unless parameter 2 were set back to -1.
			ps.setInt(1, object.getID());
			for (Package p : object.getPackages())
			{
				ps.setInt(3, -1);
				ps.setInt(4, -1);
				ps.setInt(5, -1);

				int packageID = p.getID();
				ps.setInt(2, packageID);
				ps.addBatch();
			}
			for (Script s : object.getScripts())
			{
				ps.setInt(2, -1);
				ps.setInt(4, -1);
				ps.setInt(5, -1);

				int scriptID = s.getID();
				ps.setInt(3, scriptID);
				ps.addBatch();
			}
			for (Printer p : object.getPrinters())
			{
				ps.setInt(2, -1);
				ps.setInt(3, -1);
				ps.setInt(5, -1);

				int printerID = p.getID();
				ps.setInt(4, printerID);
				ps.addBatch();
			}
			for (DirectoryBinding db : object.getDirectoryBindings())
			{
				ps.setInt(2, -1);
				ps.setInt(3, -1);
				ps.setInt(4, -1);

				int bindingID = db.getID();
				ps.setInt(5, bindingID);
				ps.addBatch();
			}

			DataSource.executeBatch(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error inserting config memberships", e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			// Partitions are cleared and rewritten the same way as memberships.
			String STATEMENT_DELETE = "DELETE FROM partitions_for_imaging WHERE configuration_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, object.getID());

			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting config partitions", e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			String STATEMENT_INSERT = "INSERT INTO partitions_for_imaging (configuration_id, name, append_to_computer_name, " + "install_configuration_id, install_package_id, format, size, max_percent, is_restore_partition, reimage, priority) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
			// Each partition's priority is its position in the list, so the list order is the
			// order that gets stored: the first partition gets 0, the second 1, and so on.
			int cnt = 0;
			for (PartitionForImaging pfi : object.getPartitions())
			{
				ps.setInt(1, object.getID());
				ps.setString(2, pfi.getName());
				ps.setString(3, pfi.getAppendToComputerName());
				ps.setInt(4, pfi.getConfigurationID());
				ps.setInt(5, pfi.getPackageID());
				ps.setString(6, pfi.getFormat());
				ps.setInt(7, pfi.getSize());
				ps.setInt(8, pfi.getMaxPercent());
				ps.setInt(9, pfi.isRestorePartition() ? 1 : 0);
				ps.setInt(10, pfi.isShouldReImage() ? 1 : 0);
				ps.setInt(11, cnt);
				ps.addBatch();
				cnt++;
			}
			DataSource.executeBatch(ps);
		}
		catch (Exception t)
		{
			jamfLog.error("Error inserting configuration partitions", t);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return success;
	}

	@Override
	public void refresh()
	{
		super.refresh();

		// Results go into temporaries and are assigned to the static fields only at the end.
		// Callers of the getters therefore never receive a list whose configurations are still
		// being filled.
		List<Configuration> configurationsTmp = new ArrayList<Configuration>();
		Map<Integer, Configuration> configurationsByIDTmp = new HashMap<Integer, Configuration>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Sorting by name here fixes the order that getConfigurations and the select options
			// return.
			final String STATEMENT_SELECT = "SELECT * FROM configurations ORDER BY configuration_name";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				Configuration c = new Configuration(rs);
				configurationsTmp.add(c);
				configurationsByIDTmp.put(c.getID(), c);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configurations", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// With no configurations, the empty collections are published and the IN queries are
		// skipped, since an IN list needs at least one value. This path returns before the autorun
		// and prestage sets are reloaded.
		if (configurationsTmp.isEmpty())
		{
			configurations = configurationsTmp;
			configurationsByID = configurationsByIDTmp;
			return;
		}

		// cids lists, in first-seen order, each configuration with at least one membership row.
		// Each map groups member IDs by configuration ID, using the same -1 rule as read.
		List<Integer> cids = new ArrayList<>();
		Map<Integer, List<Integer>> pids = new HashMap<>();
		Map<Integer, List<Integer>> sids = new HashMap<>();
		Map<Integer, List<Integer>> prids = new HashMap<>();
		Map<Integer, List<Integer>> bids = new HashMap<>();

		try
		{
			final String STATEMENT_SELECT = "SELECT * FROM configuration_memberships WHERE configuration_id IN (%s)";
			// The IN list is sized to the number of configurations, and setValues binds the map's
			// keys to it, so only rows for loaded configurations come back.
			String STATEMENT_SELECT_PREPARED = String.format(STATEMENT_SELECT, DataSource.preparePlaceHolders(configurationsByIDTmp.size()));
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT_PREPARED);
			DataSource.setValues(ps, configurationsByIDTmp.keySet().toArray());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				int cid = rs.getInt("configuration_id");
				int pid = rs.getInt("package_id");
				int sid = rs.getInt("script_id");
				int prid = rs.getInt("printer_id");
				int bid = rs.getInt("directory_binding_id");

				if (!cids.contains(cid))
					cids.add(cid);

				if (pid != -1)
				{
					if (!pids.containsKey(cid))
						pids.put(cid, new ArrayList<Integer>());

					pids.get(cid).add(pid);
				}
				if (sid != -1)
				{
					if (!sids.containsKey(cid))
						sids.put(cid, new ArrayList<Integer>());

					sids.get(cid).add(sid);
				}
				if (prid != -1)
				{
					if (!prids.containsKey(cid))
						prids.put(cid, new ArrayList<Integer>());

					prids.get(cid).add(prid);
				}
				if (bid != -1)
				{
					if (!bids.containsKey(cid))
						bids.put(cid, new ArrayList<Integer>());

					bids.get(cid).add(bid);
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configuration memberships", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Lookup results are remembered for the duration of this refresh. A member shared by
		// several configurations is fetched once and the same instance is attached to each:
		// package 5 used by three configurations costs one getDetailedPackageByID call.
		final Map<Integer, Package> packages = new HashMap<>();
		final Map<Integer, Script> scripts = new HashMap<>();
		final Map<Integer, Printer> printers = new HashMap<>();
		final Map<Integer, DirectoryBinding> directoryBindings = new HashMap<>();
		try
		{
			for (int cid : cids)
			{
				// This is never null, because cids only holds IDs taken from rows matched against
				// this map's keys.
				final Configuration config = configurationsByIDTmp.get(cid);

				if (pids.containsKey(cid))
				{
					for (final int pid : pids.get(cid))
					{
						// Without braces, the else belongs to this if. A cached member is added
						// directly, and otherwise the lookup's callback both caches the member and
						// adds it.
						if (packages.containsKey(pid))
							config.getPackages().add(packages.get(pid));

						else
							ObjectUtils.ifNotNull(PackageHelper.getDetailedPackageByID(pid), new ObjectCallback<Package>()
							{
								@Override
								public void callback(Package pkg) throws Exception
								{
									// Caching inside the callback means only results that reach it
									// are remembered for later configurations.
									packages.put(pid, pkg);
									config.getPackages().add(pkg);
								}
							});
					}
				}

				if (sids.containsKey(cid))
				{
					for (final int sid : sids.get(cid))
					{
						if (scripts.containsKey(sid))
							config.getScripts().add(scripts.get(sid));

						else
							ObjectUtils.ifNotNull(ScriptHelper.getScriptByID(sid), new ObjectCallback<Script>()
							{
								@Override
								public void callback(Script script) throws Exception
								{
									scripts.put(sid, script);
									config.getScripts().add(script);
								}
							});
					}
				}

				if (prids.containsKey(cid))
				{
					for (final int prid : prids.get(cid))
					{
						if (printers.containsKey(prid))
							config.getPrinters().add(printers.get(prid));

						else
							ObjectUtils.ifNotNull(printerHelper.getPrinterByID(prid), new ObjectCallback<Printer>()
							{
								@Override
								public void callback(Printer printer) throws Exception
								{
									printers.put(prid, printer);
									config.getPrinters().add(printer);
								}
							});
					}
				}

				if (bids.containsKey(cid))
				{
					for (final int bid : bids.get(cid))
					{
						if (directoryBindings.containsKey(bid))
							config.getDirectoryBindings().add(directoryBindings.get(bid));

						else
							ObjectUtils.ifNotNull(directoryBindingHelper.getDirectoryBindingByID(bid), new ObjectCallback<DirectoryBinding>()
							{
								@Override
								public void callback(DirectoryBinding directoryBinding) throws Exception
								{
									directoryBindings.put(bid, directoryBinding);
									config.getDirectoryBindings().add(directoryBinding);
								}
							});
					}
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configuration members");
		}

		try
		{
			final String STATEMENT_SELECT = "SELECT * FROM partitions_for_imaging WHERE configuration_id IN (%s)";
			String STATEMENT_SELECT_PREPARED = String.format(STATEMENT_SELECT, DataSource.preparePlaceHolders(configurationsByIDTmp.size()));
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT_PREPARED);
			DataSource.setValues(ps, configurationsByIDTmp.keySet().toArray());
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				// This lookup finds a configuration, because the IN list holds exactly the map's
				// keys.
				Configuration c = configurationsByIDTmp.get(rs.getInt("configuration_id"));
				PartitionForImaging pfi = new PartitionForImaging(rs);
				c.getPartitions().add(pfi);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error reading partitions for imaging", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// The sets are reloaded before the new cache is swapped in, so both are current by the
		// time refresh returns.
		loadAutorunAndPreStageIDs();

		configurations = configurationsTmp;
		configurationsByID = configurationsByIDTmp;
	}

	@Override
	protected boolean delete(Configuration object)
	{
		PreparedStatement ps = null;
		boolean success = true;
		try
		{
			// Delete the configuration row
			String STATEMENT_DELETE = "DELETE FROM configurations WHERE configuration_id=?";
			// Only the configurations row is removed here. The method returns false if the
			// statement throws.
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, object.getID());
			ps.execute();
		}
		catch (Exception e)
		{
			jamfLog.error("Error deleting configuration", e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return success;
	}

	public static int getIDFromName(String name)
	{
		// The result is -1 when no row matches or the query fails. If several rows share the name,
		// the first one returned wins.
		int id = -1;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT = "SELECT configuration_id FROM configurations WHERE configuration_name = ?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
			ps.setString(1, name);
			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				id = rs.getInt("configuration_id");
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error looking up configurations", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return id;
	}

	public static List<Configuration> getConfigurations()
	{
		// The first call fills the cache through a throwaway instance's refresh. The shared list
		// itself is returned, not a copy.
		if (configurations == null)
		{
			new ConfigurationHelper().refresh();
		}

		return configurations;
	}

	public static Map<Integer, Configuration> getConfigurationsMap()
	{
		if (configurationsByID == null)
		{
			new ConfigurationHelper().refresh();
		}

		return configurationsByID;
	}

	/**
	 * Returns null for an ID that is not in the cached map.
	 */
	public static Configuration getConfigurationByID(int id)
	{
		return getConfigurationsMap().get(id);
	}

	/**
	 * Compares names case-insensitively against the cached list, so "Lab" clashes with "lab". A
	 * configuration is skipped when it has the same ID, which lets a saved configuration keep its
	 * own name. Changes not yet loaded by refresh are not seen.
	 */
	public static boolean nameExists(Configuration config)
	{
		for (Configuration compareTo : getConfigurations())
		{
			if (config.getID() != compareTo.getID())
			{
				if (config.getName().equalsIgnoreCase(compareTo.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static SelectOptions getConfigurationsAsSelectOptions(boolean includeNone)
	{
		SelectOptions options = new SelectOptions();

		if (includeNone)
		{
			// -1 is the value of the placeholder entry offered before any real configuration.
			options.addOption(-1, "Choose...");
		}

		for (Configuration config : getConfigurations())
		{
			options.addOption(config);
		}

		return options;
	}

	public static SelectOptions getOSPackagesAsSelectOptions()
	{
		SelectOptions options = new SelectOptions();

		for (Package p : PackageHelper.getPackages())
		{
			// Only packages with priority exactly 1 are offered as OS packages.
			if (p.getPriority() == 1)
			{
				options.addOption(p);
			}
		}

		return options;
	}

	public static SelectOptions getWindowsPackagesAsSelectOptions()
	{
		SelectOptions options = new SelectOptions();

		for (Package p : PackageHelper.getPackages())
		{
			// The suffix check is case-sensitive, and a name matching either suffix is included.
			if (p.getName().endsWith(".winclone") || p.getName().endsWith(".winclone.zip"))
			{
				options.addOption(p);
			}
		}

		return options;
	}

	/**
	 * Determines if a configuration is used by autorun
	 *
	 * @param configurationID
	 *            Imaging configuration
	 * @return TRUE if used by autorun
	 */
	public static boolean isUsedByAutorun(int configurationID)
	{
		// Answers reflect autorun_data as of the last call to loadAutorunAndPreStageIDs.
		return usedByAutorun.contains(configurationID);
	}

	/**
	 * Determines if a configuration is used by prestage
	 *
	 * @param prestageID
	 *            Imaging configuration ID
	 * @return TRUE if used by prestage
	 */
	public static boolean isUsedByPreStage(int prestageID)
	{
		return usedByPrestage.contains(prestageID);
	}

	/**
	 * Determines if configuration ID is used by Autorun or Prestage
	 *
	 * @param id
	 *            Imaging configuration ID
	 * @return TRUE if used
	 */
	public static boolean isUsedByPreStageORAutorun(int id)
	{
		return isUsedByAutorun(id) || isUsedByPreStage(id);
	}

	protected static void loadAutorunAndPreStageIDs()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		// Fresh sets are assigned before the query, so a failed query leaves both empty rather
		// than stale.
		usedByAutorun = new HashSet<Integer>();
		usedByPrestage = new HashSet<Integer>();

		try
		{
			// Rows whose configuration_id is -1 are excluded, so neither set ever contains -1.
			String SQL_STRING = "SELECT * FROM autorun_data WHERE configuration_id <> -1";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			rs = DataSource.executeQuery(ps);

			while (rs.next())
			{
				int autorunID = rs.getInt("autorun_id");
				int prestageID = rs.getInt("pre_stage_id");
				int configID = rs.getInt("configuration_id");

				// A row with a prestage ID other than -1 counts only as prestage, even if
				// autorun_id is also set. Only rows whose prestage ID is -1 and whose autorun_id
				// is not -1 count as autorun.
				if (prestageID != -1)
				{
					usedByPrestage.add(configID);
				}
				else if (autorunID != -1)
				{
					usedByAutorun.add(configID);
				}
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error loading autorun and prestage ids", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	protected static int getPreStageReferenceCount(int id)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		int references = 0;

		try
		{
			// Counts the rows for this configuration that have a positive pre_stage_id. The result
			// is 0 when there are none or the query fails.
			String SQL_STRING = "SELECT COUNT(autorun_id) FROM autorun_data WHERE configuration_id=? AND pre_stage_id>0";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				references = rs.getInt(1);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error loading autorun and prestage ids", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return references;
	}

	protected static int getAutorunReferenceCount(int id)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		int references = 0;

		try
		{
			// Counts the rows for this configuration that have a positive computer_id. The result
			// is 0 when there are none or the query fails.
			String SQL_STRING = "SELECT COUNT(autorun_id) FROM autorun_data WHERE configuration_id=? AND computer_id>0";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);

			if (rs.next())
			{
				references = rs.getInt(1);
			}
		}
		catch (Exception t)
		{
			jamfLog.error("Error loading autorun and prestage ids", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return references;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		// Passes a single total count of configuration rows to the base class's frequency builder.
		return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' as metricType FROM configurations");
	}

}
