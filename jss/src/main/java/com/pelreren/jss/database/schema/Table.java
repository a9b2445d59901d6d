/*
 * Holds one table's schema description (name, previous name, character set, collation, status,
 * size, storage engine, columns and composite keys) and collects pending DDL fragments in separate
 * queues. Alters and column drops are tracked apart, with haveAlters and haveColumnDrops reporting
 * each group, so the abstract alterTablePerformNonDropAlters and alterTablePerformDrops can handle
 * them separately. Subclasses supply the database-specific create, index, lookup and status logic.
 * The base class runs table drop, table rename and column rename directly through DataSource, and
 * catches and logs their exceptions instead of throwing them.
 */
package com.pelreren.jss.database.schema;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Table {

    private static final Logger jamfLog = Logger.getLogger(Table.class);

    /**
     * Empty until setName is called; drop, renameTable and renameColumn all splice this value
     * directly into their SQL.
     */
    private String name = "";

    /**
     * Source name for renameTable; it goes into RENAME TABLE without backquotes, while the new
     * name is backquoted.
     */
    private String previousName = "";

    private String characterSet = "";

    private String collation = "";

    private String status = "";

    /**
     * Stays at -1 until setSize is called.
     */
    private Long size = -1L;

    private String storageEngine = "";

    /**
     * Kept in step with columnsHM by addColumn: the list keeps insertion order and every
     * duplicate, while the map keeps one column per name, the last one added.
     */
    private List<Column> columns = new ArrayList<>();

    private Map<String, Column> columnsHM = new HashMap<>();

    /**
     * Paired with compositeKeysHM in the same way by addCompositeKey, with the map keyed by
     * getKeyName.
     */
    private List<CompositeKey> compositeKeys = new ArrayList<>();

    private Map<String, CompositeKey> compositeKeysHM = new HashMap<>();

    /**
     * Every statement queue except dropColumnStatementQueue counts toward haveAlters;
     * dropColumnStatementQueue alone counts toward haveColumnDrops.
     */
    protected List<String> alterColumnStatementQueue = new ArrayList<>();

    protected List<String> createIndexStatementQueue = new ArrayList<>();

    protected List<String> dropIndexStatementQueue = new ArrayList<>();

    protected List<String> addColumnStatementQueue = new ArrayList<>();

    protected List<String> createCompositeKeyStatementQueue = new ArrayList<>();

    protected List<String> dropColumnStatementQueue = new ArrayList<>();

    /**
     * Filled as a side effect of getDropColumnStatement and returned by getColumnsToDrop.
     */
    protected Set<Column> dropColumns = new HashSet<>();

    /**
     * Stays null until setCreatePrimaryKeyStatement receives a non-empty string; once it is
     * non-null, haveAlters returns true.
     */
    protected String createPrimaryKeyStatement = null;

    private String classToExecuteOnAdd = "";

    /**
     * Starts at 1 unless setPriorityOfClassToExecuteOnAdd is called.
     */
    private int priorityOfClassToExecuteOnAdd = 1;

    public abstract boolean alterTablePerformNonDropAlters();

    public abstract void alterTablePerformDrops();

    public abstract void lookupExistingTableSchema();

    public abstract String getCreateStatement();

    public abstract String getCreateIndexStatement(Column column);

    public abstract String getDropIndexStatement(Column column);

    public abstract void lookupStatus();

    public abstract boolean isUTF84ByteCapable();

    /**
     * Base version only logs at debug level and returns true, so a subclass without an override
     * never reports a failure here.
     */
    public boolean updateTableEncoding() {
        jamfLog.debug("updateTableEncoding not implemented");
        return true;
    }

    /**
     * Like updateTableEncoding, this only logs and returns true unless overridden.
     */
    public boolean updateColumnEncodings() {
        jamfLog.debug("updateTableEncoding not implemented");
        return true;
    }

    public void addAlterColumnStatementQueue(String statement) {
        alterColumnStatementQueue.add(statement);
    }

    public void addCreateIndexStatementQueue(String statement) {
        createIndexStatementQueue.add(statement);
    }

    public void addDropIndexStatementQueue(String statement) {
        dropIndexStatementQueue.add(statement);
    }

    public void addColumnStatementQueue(String statement) {
        addColumnStatementQueue.add(statement);
    }

    public void addDropColumnStatementQueue(String statement) {
        dropColumnStatementQueue.add(statement);
    }

    /**
     * Empty strings are skipped, so the base getAddCompositeKeyCommand result of "" queues
     * nothing; a null argument would throw NullPointerException on isEmpty.
     */
    public void addCreateCompositeKeyStatementQueue(String statement) {
        if (!statement.isEmpty()) {
            createCompositeKeyStatementQueue.add(statement);
        }
    }

    /**
     * An empty string leaves the earlier value, or null, in place, so it cannot clear a pending
     * primary key statement.
     */
    public void setCreatePrimaryKeyStatement(String statement) {
        if (!statement.isEmpty()) {
            createPrimaryKeyStatement = statement;
        }
    }

    /**
     * Checks five statement queues plus the pending primary key; queued index drops count here,
     * but queued column drops do not.
     */
    public boolean haveAlters() {
        if (!alterColumnStatementQueue.isEmpty()) {
            return true;
        }
        if (!createIndexStatementQueue.isEmpty()) {
            return true;
        }
        if (!dropIndexStatementQueue.isEmpty()) {
            return true;
        }
        if (!addColumnStatementQueue.isEmpty()) {
            return true;
        }
        if (!createCompositeKeyStatementQueue.isEmpty()) {
            return true;
        }
        if (createPrimaryKeyStatement != null) {
            return true;
        }
        return false;
    }

    /**
     * Only the column drop queue is checked; dropColumns is not consulted.
     */
    public boolean haveColumnDrops() {
        if (!dropColumnStatementQueue.isEmpty()) {
            return true;
        }
        return false;
    }

    public void addCompositeKey(CompositeKey compositeKey) {
        compositeKeys.add(compositeKey);
        compositeKeysHM.put(compositeKey.getKeyName(), compositeKey);
    }

    public String getClassToExecuteOnAdd() {
        return classToExecuteOnAdd;
    }

    public void setClassToExecuteOnAdd(String classToExecuteOnAdd) {
        this.classToExecuteOnAdd = classToExecuteOnAdd;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public String getCollation() {
        return collation;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public int getPriorityOfClassToExecuteOnAdd() {
        return priorityOfClassToExecuteOnAdd;
    }

    public void setPriorityOfClassToExecuteOnAdd(int priorityOfClassToExecuteOnAdd) {
        this.priorityOfClassToExecuteOnAdd = priorityOfClassToExecuteOnAdd;
    }

    public List<CompositeKey> getCompositeKeys() {
        return compositeKeys;
    }

    public Map<String, CompositeKey> getCompositeKeysHM() {
        return compositeKeysHM;
    }

    public void addColumn(Column column) {
        columns.add(column);
        columnsHM.put(column.getName(), column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Map<String, Column> getColumnsHM() {
        return columnsHM;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreviousName() {
        return previousName;
    }

    public void setPreviousName(String previousName) {
        this.previousName = previousName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }


    public String getStorageEngine() {
        return storageEngine;
    }

    public void setStorageEngine(String storageEngine) {
        this.storageEngine = storageEngine;
    }

    /**
     * Any exception is logged and swallowed, so callers get no signal that the drop failed; the
     * statement is still closed in finally.
     */
    public void drop() {
        PreparedStatement ps = null;
        try {

            jamfLog.info("Dropping table " + this.getName() + "...");

            String sqlString = "DROP TABLE " + this.getName() + "";
            ps = DataSource.prepareStatementForExecute(sqlString);
            DataSource.execute(ps);

        } catch (Exception e) {
            DataSource.closeStatement(ps);
            jamfLog.error("DROP TABLE: " + e.toString(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Returns false after logging the exception and the SQL text if preparing or executing the
     * rename throws.
     */
    public boolean renameTable() {
        boolean success = true;
        String sqlString = "";
        PreparedStatement ps = null;

        try {

            jamfLog.info("Renaming Table " + this.getPreviousName() + " to " + this.getName() + "...");

            // Example: previousName old_t and name new_t give RENAME TABLE old_t TO `new_t`.
            sqlString = "RENAME TABLE " + this.getPreviousName() + " TO `" + this.getName() + "`";
            ps = DataSource.prepareStatementForExecute(sqlString);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("RENAME TABLE: " + e.toString() + ":" + sqlString);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return success;
    }

    public String getAddCompositeKeyCommand(CompositeKey compositeKey) {
        return "";
    }

    public String getDropCompositeKey(CompositeKey compositeKey) {
        return "";
    }

    /**
     * Returns an empty string here, which setCreatePrimaryKeyStatement would ignore, leaving no
     * primary key statement pending.
     */
    public String getCreatePrimaryKeyStatement() {
        return "";
    }

    /**
     * Returns false and logs the SQL if the statement fails.
     */
    public boolean renameColumn(String previousColumnName, Column column) {
        boolean success = true;
        String sqlString = "";
        PreparedStatement ps = null;
        try {

            jamfLog.info("Altering column " + this.getName() + "." + column.getName() + "...");

            // MySQL's CHANGE clause takes the old name followed by a full column definition, so
            // the column's create statement supplies the new name and its type together.
            sqlString = "ALTER TABLE " + this.getName() + " CHANGE `" + previousColumnName + "` " + column.getCreateStatement();
            ps = DataSource.prepareStatementForExecute(sqlString);
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ": " + sqlString);
            success = false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    public Set<Column> getColumnsToDrop() {
        return dropColumns;
    }

    /**
     * Returns only the DROP clause for a caller to place inside an ALTER TABLE; for example, a
     * column named age gives DROP `age`. Each call also records the column in dropColumns.
     */
    public String getDropColumnStatement(Column column) {
        dropColumns.add(column);
        return "DROP `" + column.getName() + "`";
    }

}
