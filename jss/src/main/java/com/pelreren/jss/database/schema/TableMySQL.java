/*
 * Builds and runs MySQL DDL for one table held in the inherited Table model. It renders a CREATE
 * TABLE from the column and composite-key lists, and reads a live table back into that model
 * through SHOW statements. It applies queued ALTER fragments in two statements, first all non-drop
 * changes and then column drops. Encoding conversion moves the table default and then its text
 * columns to utf8 with utf8_unicode_ci, passing column data through a binary type on the way. The
 * methods that run SQL do so through DataSource; they catch and log failures, and where they
 * return a flag it becomes false.
 */
package com.pelreren.jss.database.schema;

import com.google.common.base.Charsets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.SizeUtils;

import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

public class TableMySQL extends Table
{
	private static final Logger jamfLog = Logger.getLogger(TableMySQL.class);

	/**
	 * The utf8mb4 pair is only probed for by isUTF84ByteCapable; every table and column this class
	 * creates or converts uses the utf8 pair below.
	 */
	private static final String ENCODING_COLLATION_4_BYTE = "utf8mb4_unicode_ci";
	private static final String ENCODING_CHARACTER_SET_4_BYTE = "utf8mb4";
	private static final String ENCODING_COLLATION = "utf8_unicode_ci";
	private static final String ENCODING_CHARACTER_SET = "utf8";
	public static final Charset JAVA_CHARSET = Charsets.UTF_8;
	/**
	 * Despite the MB in its name this is a byte count, 100 * 1024 * 1024 = 104857600, compared
	 * with getSize(), which lookupExistingTableSchema fills with data plus index length.
	 */
	public static final Long WARNING_THRESHOLD_MB = 100L*1024L*1024L;
	
	/**
	 * Column definitions are written in a first pass so that all of them precede the key clauses;
	 * every clause ends with a comma, and the last one is trimmed before the closing parenthesis.
	 */
	public String getCreateStatement()
	{
		StringBuffer create = new StringBuffer();
		create.append("CREATE TABLE `" + getName() + "` (");

		// columns - no index, primary keys
		for(Column c : getColumns())
		{
			create.append("\n  " + c.getCreateStatement() + ",");
		}

		// create indexes, primary keys
		for(Column c : getColumns())
		{
			// The index test comes first, so a column flagged as both index and primary key gets
			// only a KEY clause.
			if(c.isIndex())
			{
				create.append("\n KEY `" + c.getName() + "` (`" + c.getName() + "`),");
			}
			else if(c.isPrimaryKey())
			{
				create.append("\n PRIMARY KEY (`" + c.getName() + "`),");
			}
		}

		// create composite keys
		for(CompositeKey key : getCompositeKeys())
		{
			create.append("\n" + getCompositeKeyCommand(key) + ",");
		}

		// Removes the comma after the final clause.
		create.deleteCharAt(create.length() - 1);
		create.append("\n");
		create.append(")");

		// MyISAM is the fallback, replaced by the configured default engine when settings exist.
		// The table's own engine name then overrides it when that name is MyISAM, or InnoDB with
		// InnoDB available; e.g. a table asking for InnoDB on a server without it keeps the
		// configured default.
		SQLUtils.Engine storageEngine = SQLUtils.Engine.MYISAM;

		if (DataSource.getDatabaseConfigurationSettings() != null)
		{
			storageEngine = DataSource.getDatabaseConfigurationSettings().getDefaultStorageEngine();
		}

		if (SQLUtils.Engine.MYISAM.getEngineName().equalsIgnoreCase(getStorageEngine()))
		{
			storageEngine = SQLUtils.Engine.MYISAM;
		}
		else if (SQLUtils.Engine.INNODB.getEngineName().equalsIgnoreCase(getStorageEngine()) && DataSource.isInnoDbAvailable())
		{
			storageEngine = SQLUtils.Engine.INNODB;
		}

		create.append(" ENGINE=" + storageEngine.getEngineName());
		// Tables are created with the 3-byte utf8 pair whatever isUTF84ByteCapable would report.
		create.append(" CHARACTER SET " + ENCODING_CHARACTER_SET);
		create.append(" COLLATE " + ENCODING_COLLATION);

		return create.toString();
	}

	/**
	 * Reads the collation and size stored by lookupExistingTableSchema. Returns false if the table
	 * ALTER or the column pass failed.
	 */
	public boolean updateTableEncoding()
	{
		boolean success = true;

			// These three tables are skipped entirely, table default and columns alike.
			if (!this.getName().equals("connection_logs") && !this.getName().equals("unix_executables") && !this.getName().equals("unixapps"))
			{
				// MySQL can report the 3-byte charset with a utf8mb3_ prefix; mapping it to utf8_
				// lets utf8mb3_unicode_ci count as already converted.
				if (!getCollation().replace("utf8mb3_", "utf8_").equals(ENCODING_COLLATION))
				{
					// Tables above the threshold also show their size in the status message.
					if (getSize() > WARNING_THRESHOLD_MB)
					{
						VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 1 of 3)...", "Converting " + SizeUtils.bytesToDisplaySize(getSize()) + "... Do not restart your JSS.");
					}
					else
					{
						VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 1 of 3)...");
					}
					
					PreparedStatement ps = null;
					try
					{
						// Without CONVERT TO, this changes only the table default; existing column
						// data is handled by updateColumnEncodings.
						String sqlString = "ALTER TABLE " + getName() + " CHARACTER SET " + ENCODING_CHARACTER_SET + " COLLATE " + ENCODING_COLLATION;
						ps = DataSource.prepareStatementForExecute(sqlString);
						DataSource.execute(ps);
					}
					catch (Exception e)
					{
						jamfLog.error("Change Encoding: " + e.toString(), e);
						success = false;
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
				}

				// The column pass runs even when the table ALTER was skipped or failed, and its
				// result is ANDed into success.
				success &= updateColumnEncodings();
			}
			else
			{
				jamfLog.debug("Skipping encoding update for " + getName());
			}

		return success;
	}

	/**
	 * Qualifying columns are rewritten by two ALTER IGNORE statements: first to VARBINARY or
	 * LONGBLOB, then back to the definition from the column's getCreateStatement. Going through a
	 * binary type keeps the raw bytes instead of converting characters. Returns true when no
	 * column needs changing.
	 */
	public boolean updateColumnEncodings()
	{
		boolean success = true;

		StringBuffer CHANGE_TO_BINARY = new StringBuffer();
		CHANGE_TO_BINARY.append("ALTER IGNORE TABLE " + getName() + " ");
		StringBuffer CHANGE_TO_ENCODED = new StringBuffer();
		CHANGE_TO_ENCODED.append("ALTER IGNORE TABLE " + getName() + " ");

		boolean proceed = false; // if no columns need changing, don't bother running the update
		/*
		 * Build two queries based on the same loop, one to change the column to binary, and the other to change it back and set the character set.
		 */
		for(Column c : getColumns())
		{
			// A column qualifies only when its charset and collation are both known and both
			// differ from the targets, with utf8mb3_ collations again read as utf8_; a utf8 column
			// with another collation is left alone.
			if (c.getCharacterSet() != null && c.getCollation() != null && !c.getCharacterSet().equals(ENCODING_CHARACTER_SET) && !c.getCollation().replace("utf8mb3_", "utf8_").equals(ENCODING_COLLATION))
			{
				if (c.getType() == Column.VAR_CHAR)
				{
					proceed = true; // had one to change
					// Six bytes are reserved per declared character, capped at 992: VARCHAR(100)
					// becomes VARBINARY(600), while VARCHAR(200) gives 1200 and is cut to
					// VARBINARY(992).
					int varbinarySize = c.getSize() * 6;
					if (varbinarySize >= 992)
					{
						varbinarySize = 992;
					}
					CHANGE_TO_BINARY.append(" CHANGE " + c.getName() + " " + c.getName());
					CHANGE_TO_BINARY.append(" VARBINARY(" + varbinarySize + "),");

					CHANGE_TO_ENCODED.append(" CHANGE " + c.getName() + c.getCreateStatement() + ",");
				}
				else if (c.getType() == Column.LONG_TEXT)
				{
					// Certificate data in the two certificate tables, printer contents and
					// configuration-profile settings are LONGTEXT columns left as they are; every
					// other qualifying LONGTEXT column goes through LONGBLOB.
					boolean tableNameIsCert = this.getName().equals("computer_installed_certificates") || this.getName().equals("mobile_device_installed_certificates");
					boolean nameIscertificateData = c.getName().equals("certificate_data");
					boolean shouldSkipTable = tableNameIsCert && nameIscertificateData;

					boolean tableNameIsPrinter = this.getName().equals("printers");
					boolean columnNameIsContents = c.getName().equals("contents");

					boolean tableNameIsConfigProfile = this.getName().equals("mobile_device_configuration_profiles") || this.getName().equals("os_x_configuration_profiles");
					boolean columnNameIsSetting = c.getName().equals("setting");

					boolean shouldSkipColumnInTable = (tableNameIsPrinter && columnNameIsContents) || (tableNameIsConfigProfile && columnNameIsSetting);
					
					if (!shouldSkipTable && !shouldSkipColumnInTable)
					{
						proceed = true; // had one to change
						CHANGE_TO_BINARY.append(" CHANGE " + c.getName() + " " + c.getName());
						CHANGE_TO_BINARY.append(" LONGBLOB,");

						CHANGE_TO_ENCODED.append(" CHANGE " + c.getName() + c.getCreateStatement() + ",");
					}
				}
			}
		}

		// With no qualifying column both builders hold only the ALTER prefix, so nothing runs.
		if(proceed)
		{
			PreparedStatement ps = null;
			try
			{
				// Trims the comma left by the last column clause in each statement.
				CHANGE_TO_BINARY.deleteCharAt(CHANGE_TO_BINARY.length() - 1);
				CHANGE_TO_ENCODED.deleteCharAt(CHANGE_TO_ENCODED.length() - 1);

				if (getSize() > WARNING_THRESHOLD_MB)
				{
					VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 2 of 3)...", "Converting " + SizeUtils.bytesToDisplaySize(getSize()) + "... Do not restart your JSS.");
				}
				else
				{
					VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 2 of 3)...");
				}

				// The re-encode step runs only after the binary step succeeds. If the second ALTER
				// throws, the columns stay in their binary form, and either failure returns false.
				ps = DataSource.prepareStatementForExecute(CHANGE_TO_BINARY.toString());
				DataSource.execute(ps);
			
				if (getSize() > WARNING_THRESHOLD_MB)
				{
					VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 3 of 3)...", "Converting " + SizeUtils.bytesToDisplaySize(getSize()) + "... Do not restart your JSS.");
				}
				else
				{
					VerifyDatabaseSchema.logInitStatus("Updating encoding for " + getName() + " (Step 3 of 3)...");
				}

				ps = DataSource.prepareStatementForExecute(CHANGE_TO_ENCODED.toString());
				DataSource.execute(ps);
			}
			catch(Exception e)
			{
				jamfLog.error("Updating encoding: " + e.toString(), e);
				success = false;
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}

		return success;
	}

	/**
	 * Rebuilds the model from the live table using column info, table status and SHOW INDEXES run
	 * twice. Each query has its own try block, so a failure is logged and the later queries still
	 * run.
	 */
	public void lookupExistingTableSchema()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sqlString = "";

		// first lets get the columns and indexes and check their existence
		Map<String, String> compositeKeyNames = null;

		// get column names
		try
		{
			sqlString = "SHOW FULL COLUMNS FROM " + getName();
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);

			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				Column c = new ColumnMySQL();
				String type = rs.getString("Type");
				String dv = rs.getString("Default");
				// Size stays -1 when the type has no parenthesised part or its first argument is
				// not all digits.
				int size = -1;
				// clean type/size out
				if (type.contains("("))
				{
					// E.g. "decimal(10,2)" gives type "decimal" and size 10, "int(11) unsigned"
					// gives "int" and 11 with the suffix dropped, and "enum('a','b')" gives "enum"
					// with size -1.
					String s = type.substring(type.indexOf("(") + 1);
					s = s.substring(0, s.indexOf(")"));
					if (s.contains(","))
					{
						s = s.substring(0, s.indexOf(","));
					}
					type = type.substring(0, type.indexOf("("));
					if (s.matches("\\d+"))
					{
						size = Integer.parseInt(s);
					}
				}
				c.setName(rs.getString("Field"));
				// BooleanUtils.toBoolean reads the Null field's "YES" as true and "NO" as false.
				boolean isNullable = BooleanUtils.toBoolean(rs.getString("Null"));
				c.setAllowNull(isNullable);
				c.setComment(rs.getString("Comment"));
				c.setType(type);
				c.setSize(size);
				// Only a non-null Default is copied, so a column without one keeps the Column's
				// initial default.
				if (dv != null)
				{
					c.setDefaultValue(dv);
				}
				// Extra must equal auto_increment exactly; Key "PRI" is set on every column of a
				// multi-column primary key.
				c.setAutoIncrement(rs.getString("Extra").equals("auto_increment"));
				c.setPrimaryKey(rs.getString("Key").equals("PRI"));
				c.setCollation(rs.getString("Collation"));
				addColumn(c);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Show columns.", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		try
		{
			sqlString = "SHOW TABLE STATUS WHERE name=?";
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setString(1, getName());

			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				setCollation(rs.getString("Collation"));
				// Collation here is the table default; size is data plus index length in bytes.
				setSize(rs.getLong("Data_length") + rs.getLong("Index_length"));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Table Status", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		try
		{
			// determine composite keys
			sqlString = "SHOW INDEXES FROM " + getName();

			// SHOW INDEXES gives one row per column of each index, so a key name seen a second
			// time belongs to a multi-column index.
			Map<String, String> keyNames = new HashMap<String, String>();
			// create map for figuring out composite keys
			compositeKeyNames = new HashMap<String, String>();
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				String keyName = rs.getString("Key_name");
				if (keyNames.containsKey(keyName))
				{
					compositeKeyNames.put(keyName, keyName);
				}
				else
				{
					keyNames.put(keyName, keyName);
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error retrieving indexes.", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// reload resultset
		try
		{
			// Runs the same SHOW INDEXES again, because a key is only known to be composite once
			// all of its rows have been seen.
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				try
				{
					String keyName = rs.getString("Key_name");
					String columnName = rs.getString("Column_name");
					// A multi-column primary key also lands here as a composite key named PRIMARY,
					// while its columns stay flagged primary from the column pass.
					if (compositeKeyNames.containsKey(keyName))
					{ // key name appears on more than one row, so it is composite
						CompositeKey compositeKey;
						// Rows of one key collect into a single CompositeKey, created and
						// registered the first time its name appears.
						if (this.getCompositeKeysHM().containsKey(keyName))
						{
							compositeKey = this.getCompositeKeysHM().get(keyName);
						}
						else
						{
							compositeKey = new CompositeKey();
							compositeKey.setKeyName(keyName);
							this.addCompositeKey(compositeKey);
						}
						compositeKey.addColumnName(columnName);
					}
					else
					{ // if not composite
						// A single-column key marks its column: PRIMARY as primary key, any other
						// name as a plain index, whatever the index is called or whether it is
						// unique.
						if (this.getColumnsHM().containsKey(columnName))
						{
							Column c = this.getColumnsHM().get(columnName);
							if (keyName.equalsIgnoreCase("PRIMARY"))
							{
								c.setPrimaryKey(true);
							}
							else
							{
								c.setIndex(true);
							}

						}
					}
				}
				catch(Exception e)
				{
					// The per-row catch logs a bad row and goes on to the next.
					jamfLog.error("Exception: ",e);
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Describe", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Builds a new PrimaryKey on each call from the columns flagged primary, in column-list order;
	 * it is empty when none are.
	 */
	public PrimaryKey getPrimaryKey()
	{
		PrimaryKey primaryKey = new PrimaryKey();
		for(Column column : this.getColumns())
		{
			if (column.isPrimaryKey())
			{
				primaryKey.addColumnName(column.getName());
			}
		}
		return primaryKey;
	}

	public String getCreatePrimaryKeyStatement()
	{
		// An empty primary key yields an empty string instead of an ADD clause.
		if(this.getPrimaryKey().getColumnNames().size() > 0)
		{
			return " ADD PRIMARY KEY  (" + this.getPrimaryKey().getColumnsAsCommaDelimitedString() + ")";
		}
		return "";
	}

	// --------------------------------------------------------------------------------------------------------
	// CREATE - call for each column that gets altered. handles indexes.
	// --------------------------------------------------------------------------------------------------------
	public String getCreateIndexStatement(Column c)
	{
		// The index takes its column's name, which is the name getDropIndexStatement later drops.
		return " ADD INDEX `" + c.getName() + "` (`" + c.getName() + "`)";
	}

	/**
	 * A key with columns yields " ADD INDEX name (...)"; a key without columns yields an empty
	 * string.
	 */
	public String getAddCompositeKeyCommand(CompositeKey compositeKey)
	{
		if (compositeKey.getColumnNames().size() > 0)
		{
			return " ADD" + getCompositeKeyCommand(compositeKey);
		}
		return "";
	}
	
	/**
	 * Used both inside CREATE TABLE and behind ADD in ALTER TABLE.
	 */
	private String getCompositeKeyCommand(CompositeKey compositeKey)
	{
		if (compositeKey.getColumnNames().size()>0)
		{
			return " INDEX " + compositeKey.getKeyName() + " (" + compositeKey.getColumnsAsCommaDelimitedString() + ")";
		}
		return "";
	}

	/**
	 * Drops by key name.
	 */
	public String getDropCompositeKey(CompositeKey compositeKey)
	{
		return " DROP INDEX `" + compositeKey.getKeyName() + "`";
	}

	public String getDropIndexStatement(Column c)
	{
		return " DROP INDEX `" + c.getName() + "`";
	}

	/**
	 * Joins every queued fragment except column drops into one ALTER TABLE in this order: added
	 * columns, primary key, column changes, new indexes, dropped indexes, composite keys. The
	 * queues and createPrimaryKeyStatement are inherited and not filled here. Returns false if the
	 * statement fails.
	 */
	public boolean alterTablePerformNonDropAlters()
	{
		boolean success = true;
		
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE " + getName() + " ");

		for (String command : addColumnStatementQueue)
		{
			sb.append(command + ",");
		}
		if (this.createPrimaryKeyStatement != null)
		{
			sb.append(this.createPrimaryKeyStatement + ",");
		}
		for (String command : alterColumnStatementQueue)
		{
			sb.append(command + ",");
		}
		for (String command : createIndexStatementQueue)
		{
			sb.append(command + ",");
		}
		for (String command : dropIndexStatementQueue)
		{
			sb.append(command + ",");
		}
		for (String command : createCompositeKeyStatementQueue)
		{
			sb.append(command + ",");
		}

		// Removes the final comma; with everything empty it removes the space after the table name
		// instead.
		sb.deleteCharAt(sb.length() - 1);

		jamfLog.debug(sb.toString());

		PreparedStatement ps = null;
		try
		{
			jamfLog.info("Altering table " + getName() + "...");

			String sqlString = sb.toString();
			ps = DataSource.prepareStatementForExecute(sqlString);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ":" + sb.toString(), e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return success;
	}

	/**
	 * Runs the queued column drops as one ALTER TABLE, separate from the other alters; a failure
	 * is only logged.
	 */
	public void alterTablePerformDrops()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ALTER TABLE " + getName() + " ");

		for (String command : dropColumnStatementQueue)
		{
			sb.append(command + ",");
		}

		sb.deleteCharAt(sb.length() - 1);

		jamfLog.debug(sb.toString());

		PreparedStatement ps = null;
		try
		{
			jamfLog.info("Altering table " + getName() + "...");

			String sqlString = sb.toString();
			ps = DataSource.prepareStatementForExecute(sqlString);
			DataSource.execute(ps);
		}
		catch (Exception e)
		{
			jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ":" + sb.toString(), e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * CHECK TABLE rows hold Table, Op, Msg_type and Msg_text, so the status becomes the message
	 * text of the first row.
	 */
	public void lookupStatus()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sqlString = "CHECK TABLE " + getName();
			ps = DataSource.prepareStatementForExecute(sqlString);

			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				setStatus(rs.getString(4));
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Check table: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * True only when the server lists both the utf8mb4_unicode_ci collation and the utf8mb4
	 * character set; an error in either query counts as unsupported.
	 */
	public boolean isUTF84ByteCapable()
	{
		jamfLog.debug("Verifying UTF8 4 Byte support...");
		
		boolean collationOK = false;
		boolean charsetOK = false;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sqlString = "SHOW COLLATION LIKE '" + ENCODING_COLLATION_4_BYTE + "'";
			ps = DataSource.prepareStatementForExecute(sqlString);

			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				collationOK = true;
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Check table UTF8MB4 collation: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		try
		{
			String sqlString = "SHOW CHARACTER SET LIKE '" + ENCODING_CHARACTER_SET_4_BYTE + "'";
			ps = DataSource.prepareStatementForExecute(sqlString);

			rs = DataSource.executeQuery(ps);
			if (rs.next())
			{
				charsetOK = true;
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Check table UTF8MB4 charset: ", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return collationOK && charsetOK;
	}
}
