/*
 * Stores peripheral types in the peripheral_types table, with seven fixed field slots, and keeps
 * menu choices in peripheral_type_field_choices, keyed by type ID and field number. create inserts
 * an empty row to get a generated ID and then calls update, which writes the name and all field
 * columns and rewrites the choices. refresh loads every row ordered by name, loads the choices for
 * menu fields, and then replaces three static caches together. The static getters call refresh on
 * first use. The class also builds select options for the frontend and a row-count metric.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PeripheralTypeHelper extends CRUDHelper<PeripheralType> {

	private static final Logger jamfLog = org.apache.log4j.Logger.getLogger(PeripheralTypeHelper.class);

	public PeripheralTypeHelper() {
		super(new PeripheralType());
	}

	/**
	 * The following are used as a cache, so we don't have to hit the database quite so much
	 */
	private static List<PeripheralType> peripheralTypes = null;
	private static Map<Integer, PeripheralType> peripheralTypesByID = null;
	/**
	 * Keyed by the exact name string, so lookups here are case-sensitive; if two rows share a
	 * name, the one read later in refresh replaces the earlier entry.
	 */
	private static Map<String, PeripheralType> peripheralTypesByName = null;

	/**
	 * Inserts a row holding only column defaults to obtain the generated ID and stores it on the
	 * object, because update matches on that ID; returns false if the insert throws or update
	 * reports failure.
	 */
	@Override
	protected boolean create(PeripheralType peripheralType) {
		PreparedStatement ps = null;
		try {
			String STATEMENT_INSERT = "INSERT INTO peripheral_types () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			peripheralType.setID(DataSource.executeInsertAndReturnAutoID(ps));
			if (!update(peripheralType)) {
				return false;
			}
		} catch (Exception e) {  
			jamfLog.error( e, e );
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return true;
	}

	/**
	 * Reads one row by ID and then, for each menu field, its choices; an ID with no matching row
	 * returns null.
	 */
	@Override
	protected PeripheralType read(int id) {
		PeripheralType peripheralType = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * FROM peripheral_types WHERE peripheral_type_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				peripheralType = new PeripheralType(rs);
			}
			// The first statement is closed here because ps and rs are reused for each choice
			// query, and the finally block only closes the last pair.
			DataSource.closeResultSet(ps, rs);

			// Slots 0 to 6 match the field_0 to field_6 columns and the field_number column of the
			// choices table; choices are reset before loading so that repeated reads of the same
			// object do not duplicate them, and they come back sorted alphabetically.
			for (int i = 0; i < 7; i++) {
				PeripheralTypeField ptf = peripheralType.getFields()[i];
				if ("menu".equalsIgnoreCase(ptf.getType())) {
					ptf.resetChoices();
					SQL_STRING = "SELECT * FROM peripheral_type_field_choices WHERE peripheral_type_id=? AND field_number=? ORDER BY choice";
					ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
					ps.setInt(1, id);
					ps.setInt(2, i);
					rs = DataSource.executeQuery(ps);
					while (rs.next()) {
						ptf.addChoice(rs.getString("choice"));
					}
					DataSource.closeResultSet(ps, rs);
				}
			}
		} catch (Exception e) {
			jamfLog.error( e, e );
			return peripheralType;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return peripheralType;
	}

	/**
	 * Binds 16 parameters: the name first, then a label and type pair for each slot (slot i goes
	 * to positions 2+2i and 3+2i, so slot 3 uses 8 and 9), and the ID last.
	 */
	@Override
	protected boolean update(PeripheralType peripheralType) {
		PreparedStatement ps = null;
		boolean output = false;
		try {
			String STATEMENT_UPDATE = "UPDATE peripheral_types SET " + "peripheral_type_name=?, " + "field_0_label=?, field_0_type=?, " + "field_1_label=?, field_1_type=?,field_2_label=?, field_2_type=?, " + "field_3_label=?, field_3_type=?, " + "field_4_label=?, field_4_type=?, " + "field_5_label=?, field_5_type=?, " + "field_6_label=?, field_6_type=? " + "WHERE peripheral_type_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			ps.setString(1, peripheralType.getName());
			PeripheralTypeField ptf = peripheralType.getFields()[0];
			ps.setString(2, ptf.getName());
			ps.setString(3, ptf.getType());
			ptf = peripheralType.getFields()[1];
			ps.setString(4, ptf.getName());
			ps.setString(5, ptf.getType());
			ptf = peripheralType.getFields()[2];
			ps.setString(6, ptf.getName());
			ps.setString(7, ptf.getType());
			ptf = peripheralType.getFields()[3];
			ps.setString(8, ptf.getName());
			ps.setString(9, ptf.getType());
			ptf = peripheralType.getFields()[4];
			ps.setString(10, ptf.getName());
			ps.setString(11, ptf.getType());
			ptf = peripheralType.getFields()[5];
			ps.setString(12, ptf.getName());
			ps.setString(13, ptf.getType());
			ptf = peripheralType.getFields()[6];
			ps.setString(14, ptf.getName());
			ps.setString(15, ptf.getType());
			ps.setInt(16, peripheralType.getID());
			DataSource.execute(ps);

			// remove existing menu field choices before reinserting them
			for (int i = 0; i < 7; i++) {
				PeripheralTypeField nextField = peripheralType.getFields()[i];
				// The DELETE removes every choice for the type, not just this field's, so it runs
				// once at the first named menu field and then breaks; if no slot is a named menu
				// field, nothing is deleted.
				if (StringUtils.isNotBlank(nextField.getName()) && "menu".equalsIgnoreCase(nextField.getType())) {
					try {
						String SQL_STRING = "DELETE FROM peripheral_type_field_choices WHERE peripheral_type_id=?";
						ps = DataSource.prepareStatementForExecute(SQL_STRING);
						ps.setInt(1, peripheralType.getID());
						DataSource.execute(ps);
						break;
					} catch (Exception e) {
						jamfLog.error( e, e );
					}
				}
			}

			// save menu field choices:
			for (int i = 0; i < 7; i++) {
				PeripheralTypeField nextField = peripheralType.getFields()[i];
				// Each named menu field gets its own statement with one batch entry per choice,
				// and a field with no choices adds no entries. A failure here is logged, and the
				// loop moves on to the next field.
				if (StringUtils.isNotBlank(nextField.getName()) && "menu".equalsIgnoreCase(nextField.getType())) {
					try {
						String STATEMENT_SQL = "INSERT INTO peripheral_type_field_choices (" + "peripheral_type_id, field_number, choice" + ") VALUES (?, ?, ?)";
						ps = DataSource.prepareStatementForExecute(STATEMENT_SQL);
						ps.setInt(1, peripheralType.getID());
						ps.setInt(2, i);
						for (String menuField : nextField.getChoices()) {
							ps.setString(3, menuField);
							ps.addBatch();
						}
						DataSource.executeBatch(ps);
					} catch (Exception e) {
						jamfLog.error( e, e );
					}
				}
			}
			// Set once the main UPDATE has run and both loops have finished; errors caught inside
			// the loops do not change it.
			output = true;
		} catch (Exception e) {
			jamfLog.error( e.toString() );
			return output;
		} finally {
			DataSource.closeStatement(ps);
		}
		return output;
	}

	/**
	 * Deletes the type row and then its choice rows, both matched on peripheral_type_id; a failure
	 * on the first table returns false before the second is touched.
	 */
	@Override
	protected boolean delete(PeripheralType peripheralType) {
		PreparedStatement ps = null;
		List<String> tables = new ArrayList<String>();
		tables.add("peripheral_types");
		tables.add("peripheral_type_field_choices");
		boolean output = false;
		try {
			/*
			 * Clean up tables
			 */
			try {
				for (String tableName : tables) {
					String SQL_STRING = "DELETE FROM " + tableName + " WHERE peripheral_type_id=?";
					ps = DataSource.prepareStatementForExecute(SQL_STRING);
					ps.setInt(1, peripheralType.getID());
					DataSource.execute(ps);
				}
			} catch (Exception e) {
				jamfLog.error( e, e );
				return output;
			}
			output = true;
		} finally {
			DataSource.closeStatement(ps);
		}
		return output;
	}

	/**
	 * Builds into temporary collections and assigns the three static caches only after every query
	 * has succeeded. If anything throws, the earlier caches stay as they were, or stay null, so
	 * the lazy getters try again on their next call.
	 */
	@Override
	public void refresh() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<PeripheralType> peripheralTypesTmp = new ArrayList<PeripheralType>();
			Map<Integer, PeripheralType> peripheralTypesByIDTmp = new HashMap<Integer, PeripheralType>();
			Map<String, PeripheralType> peripheralTypesByNameTmp = new HashMap<String, PeripheralType>();
			String STATEMENT_SELECT_ALL = "SELECT * FROM peripheral_types ORDER BY peripheral_type_name";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				PeripheralType pt = new PeripheralType(rs);
				peripheralTypesTmp.add(pt);
				peripheralTypesByIDTmp.put(pt.getID(), pt);
				peripheralTypesByNameTmp.put(pt.getName(), pt);
			}
			DataSource.closeResultSet(ps, rs);

			for (PeripheralType peripheralType : peripheralTypesTmp) {
				for (int i = 0; i < 7; i++) {
					PeripheralTypeField ptf = peripheralType.getFields()[i];
					if ("menu".equalsIgnoreCase(ptf.getType())) {
						ptf.resetChoices();
						String SQL_STRING = "SELECT * FROM peripheral_type_field_choices WHERE peripheral_type_id=? AND field_number=? ORDER BY choice";
						ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
						ps.setInt(1, peripheralType.getID());
						ps.setInt(2, i);
						rs = DataSource.executeQuery(ps);
						while (rs.next()) {
							ptf.addChoice(rs.getString("choice"));
						}
						DataSource.closeResultSet(ps, rs);
					}
				}
			}

			peripheralTypes = peripheralTypesTmp;
			peripheralTypesByID = peripheralTypesByIDTmp;
			peripheralTypesByName = peripheralTypesByNameTmp;
			super.refresh();
		} catch (Exception e) {
			jamfLog.error( e, e );
			return;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Returns null if the triggered refresh fails while the cache is still unloaded.
	 */
	public static List<PeripheralType> getPeripheralTypes() {
		if (peripheralTypes == null) {
			new PeripheralTypeHelper().refresh();
		}
		return peripheralTypes;
	}

	/**
	 * The list, ID and name maps load themselves on first use.
	 */
	private static Map<Integer, PeripheralType> getPeripheralTypesByID() {
		if (peripheralTypesByID == null) {
			new PeripheralTypeHelper().refresh();
		}
		return peripheralTypesByID;
	}

	private static Map<String, PeripheralType> getPeripheralTypesByName() {
		if (peripheralTypesByName == null) {
			new PeripheralTypeHelper().refresh();
		}
		return peripheralTypesByName;
	}

	/**
	 * Returns null for an ID that is not in the cache.
	 */
	public static PeripheralType getPeripheralTypeByID(int id) {
		return getPeripheralTypesByID().get(id);
	}

	/**
	 * A string that does not parse, including null, becomes -1 and is looked up under that key.
	 */
	public static PeripheralType getPeripheralTypeByID(String StringID) {
		int id = -1;
		try {
			id = Integer.parseInt(StringID);
		} catch (NumberFormatException nfe) {
		}
		return getPeripheralTypeByID(id);
	}

	public static PeripheralType getPeripheralTypeByName(String name) {
		return getPeripheralTypesByName().get(name);
	}

	/**
	 * Compares names case-insensitively, unlike the name map, and keeps the last match in the
	 * list. The type's own row does not count: checking "printer" with ID 5 against a cached
	 * "Printer" with ID 5 gives false, but with ID 0 it gives true.
	 */
	public static boolean nameExists(PeripheralType peripheralType) {
		boolean existsFlag = false;
		PeripheralType existing = null;
		for (PeripheralType pt : getPeripheralTypes()) {
			if (peripheralType.getName().equalsIgnoreCase(pt.getName())) {
				existing = pt;
			}
		}
		if (existing != null && existing.getID() != peripheralType.getID()) {
			existsFlag = true;
		}
		return existsFlag;
	}

	public static InputField.SelectOptions getTypeOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(PeripheralType.TYPE_TEXT, "Text");
		options.addOption(PeripheralType.TYPE_MENU, "Menu");
		return options;
	}

	/**
	 * Offers the integers 1 through 20; the loop stops before 21.
	 */
	public static InputField.SelectOptions getOrderOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		for (int i = 1; i < 21; i++) {
			options.addOption(i);
		}
		return options;
	}

	/**
	 * Offers the integers 1 through 30.
	 */
	public static InputField.SelectOptions getMenuOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		for (int i = 1; i < 31; i++) {
			options.addOption(i);
		}
		return options;
	}

	/**
	 * Produces a single count of all rows, with an empty metricType as its only group.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return buildFrequencyDistributionList( "SELECT COUNT(*) AS cnt,'' AS metricType FROM peripheral_types" );
	}
}
