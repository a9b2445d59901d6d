/*
 * Brings the live database into line with an XML schema specification during server startup, and
 * also reports on the database server. verify() reads the specification into tables/tablesHM,
 * reads the live tables into existingTables/existingTablesHM, then renames tables and columns,
 * converts table encodings, alters or creates tables, runs change actions, drops columns and
 * tables, and calls version actions at fixed points in between. Progress goes through the static
 * step counters that logInitStatus turns into a percentage. A static flag records whether data may
 * have changed. runAfterHelpers and finalizeSchemaVersion reuse the lastSchemaUpdate record that
 * verify loads.
 */
package com.pelreren.jss.database.schema;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.changeactions._9_0.MigrateHardwareDetails;
import com.pelreren.jss.database.schema.changeactions._9_2_2.UpdateConfigProfileEncoding;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.system.schema.SchemaVersion;
import com.pelreren.jss.objects.system.schema.SchemaVersionHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.StringUtils;

import java.io.FileInputStream;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.reflections.Reflections;

/**
 * Per-run state lives in instance fields. The progress counters and the data-changed flag are
 * static, so they are shared by every instance.
 */
public class VerifyDatabaseSchema
{

    private static final Logger jamfLog = Logger.getLogger(VerifyDatabaseSchema.class);
    /**
     * Reported through logFatalError whenever a table rename, column rename, encoding update,
     * alter or create fails; verify then returns false straight away.
     */
    private static final String FATAL_ERROR_MESSAGE = "There was an error updating the database schema. Contact JAMF Software Support.";
    public static final String VERSION_NUMBER_LABEL = "version";
    /**
     * Specification tables keyed by name. Later steps look tables up here by name, and
     * readSchemaOverrides changes the Column objects held here in place before the comparison
     * runs.
     */
    private final Map<String, Table> tablesHM = new HashMap<String, Table>();
    /**
     * Specification tables in XML order. The comparison loop walks this list, so missing tables
     * are created in the order the XML lists them.
     */
    private final List<Table> tables = new ArrayList<Table>();
    /**
     * Tables listed under the drops element. Each entry carries only a name; a table is dropped
     * only if it is present in existingTablesHM.
     */
    private final List<Table> tableDrops = new ArrayList<Table>();
    /**
     * Each entry carries both the previous name and the new name of a table rename read from the
     * XML.
     */
    private final List<Table> tablesToRename = new ArrayList<Table>();
    /**
     * Each entry is a Table holding exactly one Column, whose previous and new names describe one
     * column rename.
     */
    private final List<Table> columnsToRename = new ArrayList<Table>();
    /**
     * Rebuilt from the database by lookupExistingTables, which clears it first. Every rename makes
     * verify rebuild it so that names stay current.
     */
    private final List<Table> existingTables = new ArrayList<Table>();
    /**
     * Name-keyed view of existingTables, cleared and refilled together with it. Most decisions in
     * verify test membership here.
     */
    private final Map<String, Table> existingTablesHM = new HashMap<String, Table>();
    /**
     * Progress from this class is reported in the band from minPercentage to maxPercentage of
     * overall initialization.
     */
    private static int minPercentage = 5;
    private static int maxPercentage = 50;
    /**
     * Denominator of the progress percentage. verify sets it from the specification sizes, and
     * each lookupExistingTables call adds the number of tables it finds.
     */
    private static int totalSteps = 0;
    /**
     * Numerator of the progress percentage. The rename loops, the encoding loop, the comparison
     * loop and the per-table analysis in lookupExistingTables each advance it.
     */
    private static int currentStep = 0;
    /**
     * True when the database had no tables, or when the cloud helper reports a fresh install.
     * Several upgrade-only steps are skipped when it is set.
     */
    private boolean isFreshInstall = false;
    /**
     * Built once when the class loads and handed out through getChangeActionPackage.
     */
    private static final Reflections changeActionPackage = new Reflections("com.pelreren.jss.database.schema.changeactions");
    /**
     * Action names gathered during this run. updateDatabaseSchemaVersion merges them into the
     * stored processed actions, and a non-empty set by itself forces a save.
     */
    private Set<String> processedActionsThisRun = new HashSet<String>();
    /**
     * Set by readPreviousSchemaInformation, which replaces null with a new SchemaVersion. Each
     * version action call passes its version.
     */
    private SchemaVersion lastSchemaUpdate = null;

    /**
     * Whether a change action or table alter ran during startup, meaning data in the database may have changed.
     */
    private static boolean dbChangeActionOrAlterTable = false;

    /**
     * Percentage example: with currentStep 10 and totalSteps 40, the result is 5 + (45 * 10 / 40)
     * = 5 + 11 = 16. The multiplication runs before the integer division, so only the final
     * remainder is lost.
     */
    public static void logInitStatus(String initText)
    {
        InitializeServerThread.updateInitializationStatus(initText, minPercentage + ((maxPercentage - minPercentage) * currentStep / totalSteps));
    }

    /**
     * Same percentage as the other overload, with an extra warning text. verify uses it to tell
     * the user not to restart during a large table conversion.
     */
    public static void logInitStatus(String initText, String warning)
    {
        InitializeServerThread.updateInitializationStatus(initText, minPercentage + ((maxPercentage - minPercentage) * currentStep / totalSteps), warning);
    }

    /**
     * Returns false when startup must stop: a non-master node whose version check fails, a
     * database too old to upgrade, a failed rename, encoding update, alter or create, or a false
     * result from a version action. It returns true once all steps finish, or on a node that does
     * not run updates.
     */
    public boolean verify(String pathToFile)
    {
        jamfLog.info("Verifying Database Schema...");

        // A throwaway Table for the current database type reports whether it supports 4-byte
        // UTF-8. The flag is stored on DataSource before the specification is read.
        DataSource.setUtf84byteCapable(DataSource.getTableForDatabaseType().isUTF84ByteCapable());

        readDatabaseSchema(pathToFile);

        // Step budget set before the live tables are read. Example: 300 specification tables, 2
        // table renames and 3 column renames give 605; lookupExistingTables then adds the number
        // of live tables, say 290, making 895.
        totalSteps = tables.size() + tables.size() + tablesToRename.size() + columnsToRename.size();

        // Must run before readPreviousSchemaInformation and shouldRunUpdates, because both decide
        // what to do by checking existingTablesHM.
        lookupExistingTables();

        readPreviousSchemaInformation();

        // The InnoDB flag comes from SHOW ENGINES; see checkInnoDbAvailable.
        DataSource.setInnoDbAvailable(checkInnoDbAvailable());

        // On a clustered install only the master node changes the schema. A non-master node
        // refuses to start if its own version is later than the database's (the master has not
        // been upgraded yet), and otherwise carries on without touching the schema.
        if (!shouldRunUpdates())
        {
            String curVersion = Versions.getJssVersion();
            String dbVersion = lastSchemaUpdate.getVersion();
            boolean hasUpdates = VersionUtils.isVersionGreaterThan(dbVersion, curVersion);
            if (hasUpdates)
            {
                // The message is stored on the servlet context under CHILD_NODE_STARTUP_ERROR as
                // well as being logged, so code outside this class can read it.
                ServerUtils.getContext().setAttribute(InitializeServerThread.CHILD_NODE_STARTUP_ERROR, "This is a non-master JSS web application. Upgrade your master web application before upgrading the non-master web applications.");
                jamfLog.error("This is a non-master JSS web application. Upgrade your master web application before upgrading the non-master web applications.");
                return false;
            }
            else
            {
                jamfLog.info("Database updates will not be run from this node");
                return true;
            }
        }

        // Set when a rename has changed table or column names, so the existing-table maps must be
        // rebuilt before the next step reads them.
        boolean shouldLookupAgain = false;

        // The cloud helper gets the live table list before isFreshInstall is computed, because
        // that computation reads the helper's result.
        JAMFCloudHelper.initIsFreshInstall(existingTables);
        JAMFCloudHelper.setHosted(existingTables);

        // Example: an empty database gives true. A database that has tables also gives true if the
        // cloud helper reports a fresh install.
        isFreshInstall = existingTables.isEmpty() || JAMFCloudHelper.isFreshInstall();
        // On an upgrade, the mobile_device_management_invitations table is the test for a
        // supported starting version; without it verification stops before any change is made.
        if (!isFreshInstall && !existingTablesHM.containsKey("mobile_device_management_invitations"))
        {
            InitializeServerThread.logFatalError("The JSS can only upgrade from version 8.0 or later. Please install the latest released version of Casper Suite 8 and then install the current version again.");
            return false;
        }

        // Reset at the start of each verification, so didDataChangeDuringStartup reflects only
        // this run.
        dbChangeActionOrAlterTable = false;
        // Combined with |= after each step, but every failure returns at once, so it turns true at
        // most once before the method exits.
        boolean schemaModificationError = false;

        logInitStatus("Checking for tables to rename...");

        // A table rename runs only while the old name still exists. If the old name is absent, for
        // example because an earlier start already renamed it, the entry is skipped, so repeated
        // starts do not fail.
        for (Table tableToRename : tablesToRename)
        {
            currentStep++;
            if (existingTablesHM.containsKey(tableToRename.getPreviousName()))
            {
                logInitStatus("Renaming table " + tableToRename.getName());
                schemaModificationError |= !tableToRename.renameTable();
                if (schemaModificationError)
                {
                    InitializeServerThread.logFatalError(FATAL_ERROR_MESSAGE, null);
                    return false;
                }
                shouldLookupAgain = true;
            }
        }
        // Rebuilds the maps so they hold the new table names; the column renames and the
        // comparison below look tables up by their current name.
        if (shouldLookupAgain)
        {
            shouldLookupAgain = false;
            lookupExistingTables();
        }

        // Runs against the freshly rebuilt existing schema, after table renames and before column
        // renames, on every start that runs updates.
        MigrateHardwareDetails dba = new MigrateHardwareDetails();
        dba.setExistingSchema(existingTablesHM);
        dba.cleanUpStrictIntegers();

        jamfLog.debug("Checking for columns to rename...");

        for (Table renameColumnTable : columnsToRename)
        {
            currentStep++;
            // Rename entries are built in readDatabaseSchema with exactly one column, so index 0
            // is that column.
            Column columnToRename = renameColumnTable.getColumns().get(0);
            // Three conditions must hold: the table exists, it still has the old column name, and
            // the table is in the specification. The spec column under the new name must also
            // exist (checked next). If any is false the entry is skipped, so a rename already
            // applied is not retried.
            if (existingTablesHM.containsKey(renameColumnTable.getName()) &&
                    existingTablesHM.get(renameColumnTable.getName()).getColumnsHM().containsKey(columnToRename.getPreviousName()) &&
                    tablesHM.containsKey(renameColumnTable.getName()))
            {
                Table specTable = tablesHM.get(renameColumnTable.getName());
                if (specTable.getColumnsHM().containsKey(columnToRename.getName()))
                {
                    Column specColumn = specTable.getColumnsHM().get(columnToRename.getName());
                    logInitStatus("Renaming column " + specColumn.getName());
                    // renameColumn receives the old name and the specification's column object
                    // under the new name.
                    schemaModificationError |= !renameColumnTable.renameColumn(columnToRename.getPreviousName(), specColumn);
                    if (schemaModificationError)
                    {
                        InitializeServerThread.logFatalError(FATAL_ERROR_MESSAGE, null);
                        return false;
                    }
                    shouldLookupAgain = true;
                }
            }
        }
        // The flag was cleared after the table-rename rebuild, so this rebuild happens only if a
        // column was renamed.
        if (shouldLookupAgain)
        {
            lookupExistingTables();
        }

        // Encoding update on every live table; the first failure stops verification.
        for (Table t : existingTables)
        {
            currentStep++;
            schemaModificationError |= !t.updateTableEncoding();
            if (schemaModificationError)
            {
                InitializeServerThread.logFatalError(FATAL_ERROR_MESSAGE, null);
                return false;
            }
        }

        // Overrides are read only when that table exists. They replace attributes of specification
        // columns in tablesHM, so the comparison below uses the overridden definitions.
        if (existingTablesHM.containsKey("database_schema_overrides"))
        {
            readSchemaOverrides();
        }

        // Tables created this run that name an onAdd class. Their actions run together, sorted by
        // priority, after all tables are compared.
        List<Table> changeActionsForTableAdds = new ArrayList<Table>();
        // Tables whose column drops are put off until after the AFTER_CHANGE_ACTIONS version
        // actions, so those actions can still read the columns.
        List<Table> queuedUpTablesWithColumnDrops = new ArrayList<Table>();

        // Version actions run at three fixed points: before the comparison, after change actions,
        // and after table drops. A false result from any of them aborts verification. A fresh
        // install has no table yet before the comparison: its BEFORE_CHANGE_ACTIONS actions stay
        // unrecorded and run on the next start.
        if (!isFreshInstall && !executeVersionActions(VersionActionOrder.BEFORE_CHANGE_ACTIONS))
        {
            return false;
        }

        jamfLog.debug("Comparing existing schema to specification...");

        for (Table specTable : tables)
        {
            currentStep++;
            logInitStatus("Comparing schema for " + specTable.getName() + "...");

            // An existing table is compared and altered; a missing table is created from the
            // specification.
            if (existingTablesHM.containsKey(specTable.getName()))
            {
                List<String> changeActions = new ArrayList<String>();
                boolean changeActionFailed = false;

                Table existingTable = existingTablesHM.get(specTable.getName());

                for (Column specColumn : specTable.getColumns())
                {
                    if (existingTable.getColumnsHM().containsKey(specColumn.getName()))
                    {
                        Column existingColumn = existingTable.getColumnsHM().get(specColumn.getName());

                        // needsToBeAltered receives both columns explicitly and decides whether
                        // the spec column's alter statement is queued.
                        if (specColumn.needsToBeAltered(specColumn, existingColumn))
                        {
                            existingTable.addAlterColumnStatementQueue(specColumn.getAlterColumnStatement());
                        }

                        // An index is added when the specification wants one the column lacks. It
                        // is dropped when the column has one the specification does not want,
                        // except on primary-key columns.
                        if (specColumn.isIndex() && !existingColumn.isIndex())
                        {
                            existingTable.addCreateIndexStatementQueue(existingTable.getCreateIndexStatement(specColumn));
                        }
                        else if (!specColumn.isIndex() && existingColumn.isIndex())
                        {
                            if (!specColumn.isPrimaryKey())
                            {
                                existingTable.addDropIndexStatementQueue(existingTable.getDropIndexStatement(existingColumn));
                            }
                        }

                        // XOR is true only when the primary-key flags differ. Example: spec true
                        // and existing false gives true, and so does the reverse. The table's full
                        // primary key statement from the specification is then queued in place of
                        // the old key.
                        if (specColumn.isPrimaryKey() ^ existingColumn.isPrimaryKey())
                        {
                            existingTable.setCreatePrimaryKeyStatement(specTable.getCreatePrimaryKeyStatement());
                        }
                    }
                    else
                    {
                        // A missing column is added. If it is a primary key, only the primary key
                        // statement is set, even if it is also marked as an index; otherwise an
                        // index is created when marked.
                        existingTable.addColumnStatementQueue(specColumn.getAddColumnStatement());

                        if (specColumn.isPrimaryKey())
                        {
                            existingTable.setCreatePrimaryKeyStatement(specTable.getCreatePrimaryKeyStatement());
                        }
                        else if (specColumn.isIndex())
                        {
                            existingTable.addCreateIndexStatementQueue(existingTable.getCreateIndexStatement(specColumn));
                        }

                        // An empty class name means no action. A named action is collected and run
                        // only after this table's alters have been applied.
                        if (!specColumn.getClassToExecuteOnAdd().equals(""))
                        {
                            changeActions.add(specColumn.getClassToExecuteOnAdd());
                        }
                    }
                }

                //query and check to see if there are any composite keys that need to be added.
                for (CompositeKey compositeKey : specTable.getCompositeKeys())
                {
                    // Composite keys are matched by name only. A key that keeps its name but
                    // changes its columns is neither added nor dropped here.
                    if (!existingTable.getCompositeKeysHM().containsKey(compositeKey.getKeyName()))
                    {
                        existingTable.addCreateCompositeKeyStatementQueue(existingTable.getAddCompositeKeyCommand(compositeKey));
                    }
                }

                //query and check to see if there are any composite keys that need to be dropped.
                for (CompositeKey compositeKey : existingTable.getCompositeKeys())
                {
                    if (!specTable.getCompositeKeysHM().containsKey(compositeKey.getKeyName()))
                    {
                        // Composite keys that are absent from the specification are dropped
                        // through the same queue as plain index drops.
                        existingTable.addDropIndexStatementQueue(existingTable.getDropCompositeKey(compositeKey));
                    }
                }

                // Only non-drop alters are applied at this point; column drops are queued
                // separately further down.
                if (existingTable.haveAlters())
                {
                    dbChangeActionOrAlterTable = true;
                    // Tables larger than the threshold get an extra warning that shows their size,
                    // because the conversion may take a long time.
                    if (existingTable.getSize() > TableMySQL.WARNING_THRESHOLD_MB)
                    {
                        logInitStatus("Altering table " + specTable.getName() + "...", "Converting " + SizeUtils.bytesToDisplaySize(existingTable.getSize()) + "... Do not restart your JSS.");
                    }
                    else
                    {
                        logInitStatus("Altering table " + specTable.getName() + "...");
                    }
                    // Data is cleaned before the alter so existing rows fit the new column
                    // definition. Encoding fixes that depend on the column's character set run
                    // after it.
                    runPreAlterUpdates(existingTable, specTable);
                    schemaModificationError |= !existingTable.alterTablePerformNonDropAlters();
                    if (schemaModificationError)
                    {
                        InitializeServerThread.logFatalError(FATAL_ERROR_MESSAGE, null);
                        return false;
                    }
                    runPostAlterUpdates(existingTable, specTable);
                }

                // A failed or missing action is logged but does not stop verification. It only
                // sets changeActionFailed, which prevents column drops on this table.
                for (String action : changeActions)
                {
                    jamfLog.info("Running Database Change Action " + action + "...");
                    try
                    {
                        /**
                         * for changeActions we have to make an assumption that they are changing the
                         * data contained in the database.
                         */
                        dbChangeActionOrAlterTable = true;

                        // The action name from the XML is resolved relative to the changeactions
                        // package. If the class cannot be created or the action throws, the error
                        // is logged and changeActionFailed is set.
                        Class c = Class.forName("com.pelreren.jss.database.schema.changeactions." + action);
                        // The named class is expected to extend DatabaseChangeAction; a class that
                        // does not fails the cast, which the catch block below handles.
                        DatabaseChangeAction dca = (DatabaseChangeAction) c.newInstance();
                        dca.setExistingSchema(existingTablesHM);
                        if (!dca.process())
                        {
                            jamfLog.error("Database Change Action " + action + " failed. ");
                            changeActionFailed = true;
                        }
                    }
                    catch (Exception e)
                    {
                        jamfLog.error("Database Change Action " + action + " failed to instantiate. ");
                        changeActionFailed = true;
                    }
                }

                // Columns are dropped only when every change action for this table succeeded.
                // Otherwise the old columns and their data stay in place.
                if (!changeActionFailed)
                {
                    for (Column existingColumn : existingTable.getColumns())
                    {
                        if (!specTable.getColumnsHM().containsKey(existingColumn.getName()))
                        {
                            // Any live column not named in the specification is queued for
                            // dropping.
                            existingTable.addDropColumnStatementQueue(existingTable.getDropColumnStatement(existingColumn));
                        }
                    }

                    if (existingTable.haveColumnDrops())
                    {
                        queuedUpTablesWithColumnDrops.add(existingTable);
                    }
                }
                else
                {
                    jamfLog.warn("Skipping column drop checks for " + existingTable.getName());
                }
            }
            else
            {
                // Creation uses the specification's create statement, and a failure is fatal. Any
                // onAdd class is recorded for the batch that runs after the comparison.
                logInitStatus("Creating table " + specTable.getName() + "...");
                schemaModificationError |= !createTable(specTable);
                if (schemaModificationError)
                {
                    InitializeServerThread.logFatalError(FATAL_ERROR_MESSAGE, null);
                    return false;
                }

                if (!specTable.getClassToExecuteOnAdd().equals(""))
                {
                    changeActionsForTableAdds.add(specTable);
                }
            }
        }

        // Table-add actions run only on upgrades; a fresh install skips them.
        if (!isFreshInstall)
        {
            List<DatabaseChangeAction> actions = new ArrayList<DatabaseChangeAction>();
            logInitStatus("Checking for upgrades to run...");
            for (Table table : changeActionsForTableAdds)
            {
                try
                {
                    Class c = Class.forName("com.pelreren.jss.database.schema.changeactions." + table.getClassToExecuteOnAdd());
                    DatabaseChangeAction dca = (DatabaseChangeAction) c.newInstance();
                    dca.setExistingSchema(existingTablesHM);
                    // upgradePriority from the XML. sortByPrority orders the batch by this value
                    // before any action runs.
                    dca.priority = table.getPriorityOfClassToExecuteOnAdd();
                    actions.add(dca);
                }
                catch (Exception e)
                {
                    // A class that cannot be created is logged and left out of the batch; the
                    // others still run.
                    jamfLog.error("Database Change Action " + table.getClassToExecuteOnAdd() + " failed to instantiate. ");
                }
            }

            actions = DatabaseChangeAction.sortByPrority(actions);

            for (DatabaseChangeAction dca : actions)
            {
                dbChangeActionOrAlterTable = true;
                // A failed action is only logged; verification continues.
                if (!dca.process())
                {
                    jamfLog.error("Database Change Action " + dca.getClass().getSimpleName() + " failed.");
                }
            }
        }

        if (!executeVersionActions(VersionActionOrder.AFTER_CHANGE_ACTIONS))
        {
            return false;
        }

        // Drops run after the change actions and the AFTER_CHANGE_ACTIONS version actions, which
        // can still read the dropped columns until this point. Each table first gets its optional
        // per-column drop actions.
        for (Table existingTable : queuedUpTablesWithColumnDrops)
        {
            performPreDropMaintenance(existingTable);

            logInitStatus("Altering table " + existingTable.getName() + "...");
            existingTable.alterTablePerformDrops();
        }

        List<TableDropAction> dropActions = new LinkedList<TableDropAction>();
        try
        {
            // Every call scans the tabledrops package for TableDropAction subclasses. Abstract
            // classes are skipped, and a class that cannot be created is logged at debug level and
            // left out.
            Reflections reflections = new Reflections("com.pelreren.jss.database.schema.changeactions.tabledrops");
            Set<Class<? extends TableDropAction>> subTypesActions = reflections.getSubTypesOf(TableDropAction.class);

            for (Class<? extends TableDropAction> c : subTypesActions)
            {
                if (!Modifier.isAbstract(c.getModifiers()))
                {
                    try
                    {
                        TableDropAction action = c.newInstance();
                        jamfLog.debug("Found drop action: " + c.getSimpleName());
                        dropActions.add(action);
                    }
                    catch (Exception e)
                    {
                        jamfLog.debug("Exception finding TableDropAction: ", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to populate drop actions", e);
        }

        /**
         * With strictTableDropping set, every existing table missing from the schema specification is
         * dropped along with its data. Otherwise only the tables listed under drops are dropped.
         */
        List<Table> tablesToDrop = new LinkedList<Table>();
        // Set to false here, so the branch below that walks tableDrops is the one that runs.
        boolean strictTableDropping = false;

        if (strictTableDropping)
        {
            for (Table table : existingTables)
            {
                if (!tablesHM.containsKey(table.getName()))
                {
                    tablesToDrop.add(table);
                }
            }
        }
        else
        {
            for (Table table : tableDrops)
            {
                if (existingTablesHM.containsKey(table.getName()))
                {
                    // The progress message is logged when the table is queued, before any drop
                    // action or the drop itself runs.
                    logInitStatus("Dropping table " + table.getName() + "...");
                    tablesToDrop.add(table);
                }
            }
        }

        // All drop actions run for all tables before any table is dropped, so an action can read a
        // table that is dropped later in the list. A table whose action fails is kept.
        List<Table> tablesToKeep = new LinkedList<Table>();
        // Every action that responds to a table runs. If any of them fails, the table is added to
        // the keep list; it may be added more than once, which the contains check below tolerates.
        for (Table t : tablesToDrop)
        {
            for (TableDropAction action : dropActions)
            {
                if (action.respondsToTable(t) && !action.process())
                {
                    tablesToKeep.add(t);
                }
            }
        }

        // A table is dropped only if none of its drop actions failed.
        for (Table t : tablesToDrop)
        {
            if (!tablesToKeep.contains(t))
            {
                t.drop();
            }
        }

        // Last version-action point. A false result fails verification even though every schema
        // change has already been applied.
        if (!executeVersionActions(VersionActionOrder.AFTER_TABLE_DROPS))
        {
            return false;
        }

        logInitStatus("Verify Database Schema complete.");

        return true;
    }

    /**
     * Applies only to the two configuration profile tables and their setting column of LONG_TEXT
     * type. Example: latin1 with latin1_swedish_ci triggers the re-encode. utf8 with
     * utf8_general_ci does not, because the character set already matches. A null character set or
     * collation skips the check.
     */
    private void runPostAlterUpdates(Table existingTable, Table specTable)
    {
        // Re-encode configuration profile settings whose character set and collation both differ
        // from utf8 / utf8_unicode_ci.
        String ENCODING_COLLATION = "utf8_unicode_ci";
        String ENCODING_CHARACTER_SET = "utf8";

        if (existingTable.getName().equals("os_x_configuration_profiles"))
        {
            for (Column c : existingTable.getColumns())
            {
                if (c.getName().equals("setting") && c.getType() == Column.LONG_TEXT
                        && c.getCharacterSet() != null
                        && c.getCollation() != null)
                {
                    if (!c.getCharacterSet().equals(ENCODING_CHARACTER_SET) && !c.getCollation().equals(ENCODING_COLLATION))
                    {
                        UpdateConfigProfileEncoding.fixit("os_x_configuration_profiles", "os_x_configuration_profile_id");
                    }
                }
            }

        }

        if (existingTable.getName().equals("mobile_device_configuration_profiles"))
        {
            for (Column c : existingTable.getColumns())
            {
                if (c.getName().equals("setting") && c.getType() == Column.LONG_TEXT
                        && c.getCharacterSet() != null
                        && c.getCollation() != null)
                {
                    if (!c.getCharacterSet().equals(ENCODING_CHARACTER_SET) && !c.getCollation().equals(ENCODING_COLLATION))
                    {
                        UpdateConfigProfileEncoding.fixit("mobile_device_configuration_profiles", "mobile_device_configuration_profile_id");
                    }
                }
            }

        }
    }

    private void updateDatabaseSchemaVersion()
    {
        // Saves when the record was never saved (no entry date), when isVersionGreaterThan holds
        // for the stored and running versions, or when this run processed any actions.
        if (lastSchemaUpdate.getDateEntered() == null || VersionUtils.isVersionGreaterThan(lastSchemaUpdate.getVersion(), Versions.getJssVersion()) || !processedActionsThisRun.isEmpty())
        {
            if (lastSchemaUpdate == null)
            {
                lastSchemaUpdate = new SchemaVersion();
            }

            // The running version replaces the stored one, and this run's actions are merged into
            // the set already recorded.
            lastSchemaUpdate.setVersion(Versions.getJssVersion());
            lastSchemaUpdate.getProcessedActions().addAll(processedActionsThisRun);
            lastSchemaUpdate.save(null);
        }
    }

    private void runPreAlterUpdates(Table existingTable, Table specTable)
    {
        // Both cleanups look only at columns present in both definitions. Their errors are logged
        // and never stop the alter.
        for (Column specCol : specTable.getColumns())
        {
            Column existingCol = existingTable.getColumnsHM().get(specCol.getName());
            if (existingCol != null)
            {
                // Example: spec VAR_CHAR NOT NULL, existing column nullable. Every NULL in that
                // column becomes an empty string.
                if (specCol.getType() == Column.VAR_CHAR && !specCol.isAllowNull() && existingCol.isAllowNull())
                {
                    // convert nulls to empty strings because the column is being made non-nullable
                    String sql = "UPDATE " + existingTable.getName() + " SET `" + existingCol.getName() + "`=? WHERE `" + existingCol.getName() + "` IS NULL";
                    // The column name is backtick-quoted in the SQL; the table name is inserted as
                    // it stands.
                    PreparedStatement ps = null;
                    try
                    {
                        ps = DataSource.prepareStatementForExecute(sql);
                        ps.setString(1, "");
                        int rows = DataSource.execute(ps);
                        if (rows > 0)
                        {
                            jamfLog.debug("Updated " + rows + " rows of the " + existingTable.getName() + " to remove nulls in the " + existingCol.getName() + " column");
                        }
                    }
                    catch (Exception t)
                    {
                        jamfLog.error("Error cleaning up nulls", t);
                    }
                    finally
                    {
                        DataSource.closeStatement(ps);
                    }
                }

                // Example: an existing VAR_CHAR or CHAR column becoming INTEGER or BIG_INT has its
                // empty strings set to 0. Non-empty values are left as they are.
                if ((specCol.getType() == Column.INTEGER || specCol.getType() == Column.BIG_INT) &&
                        (existingCol.getType() == Column.VAR_CHAR || existingCol.getType() == Column.CHAR))
                {
                    // change empty strings to 0 before the column is converted to a numeric type
                    String sql = "UPDATE " + existingTable.getName() + " SET `" + existingCol.getName() + "`=? WHERE `" + existingCol.getName() + "`=?";
                    PreparedStatement ps = null;
                    try
                    {
                        ps = DataSource.prepareStatementForExecute(sql);
                        ps.setInt(1, 0);
                        ps.setString(2, "");
                        int rows = DataSource.execute(ps);
                        if (rows > 0)
                        {
                            jamfLog.debug("Updated " + rows + " rows of the " + existingTable.getName() + " to change empty strings to 0 in the " + existingCol.getName() + " column");
                        }
                    }
                    catch (Exception t)
                    {
                        jamfLog.error("Error cleaning up strings that we are converting to ints", t);
                    }
                    finally
                    {
                        DataSource.closeStatement(ps);
                    }
                }
            }
        }
    }

    private boolean executeVersionActions(VersionActionOrder orderInChangeActionExecution)
    {
        // Passes the stored version and this object, whose public accessors expose
        // lastSchemaUpdate and processedActionsThisRun to the actions.
        return DatabaseVersionAction.execute(orderInChangeActionExecution, lastSchemaUpdate.getVersion(), this);
    }

    /**
     * Runs the optional per-column drop action, named by convention as
     * columndrops.<table>.<Column>DropColumnAction. A missing class or failure for one column is
     * skipped, the rest of this table's columns still run, and the drop still happens.
     */
    private void performPreDropMaintenance(Table existingTable)
    {
        // Skipped on a fresh install. The class name combines the table name with the capitalized
        // column name. process() results are not checked, and the outer catch makes the whole step
        // best effort.
        try
        {
            if (!isFreshInstall)
            {
                jamfLog.debug("About to perform column drop change actions for " + existingTable.getName());

                for (Column column : existingTable.getColumnsToDrop())
                {
                    String classString = "com.pelreren.jss.database.schema.changeactions.columndrops." + existingTable.getName() + "." + StringUtils.capitalize(column.getName()) + "DropColumnAction";
                    jamfLog.trace("Initializing class " + classString);

                    try
                    {
                        Class<?> c = Class.forName(classString);
                        DatabaseChangeAction dca = (DatabaseChangeAction) c.newInstance();
                        dca.setExistingSchema(existingTablesHM);

                        jamfLog.debug("Calling process() on " + classString);

                        dca.process();
                    }
                    catch (Exception e)
                    {
                        // a column without a drop action is skipped
                    }
                }
            }
        }
        catch(Exception e)
        {
            // failures here must not break startup
        }
    }

    private void lookupExistingTables()
    {
        jamfLog.debug("Reading existing schema...");
        existingTables.clear();
        existingTablesHM.clear();

        List<String> tableNames = new ArrayList<String>();
        String sqlString = "";
        // Each branch runs a query whose first result column is a table name. The type 0 query
        // keeps base tables only, so views are not listed.
        if (DataSource.getDatabaseServerType() == 0)
        {
            sqlString = "SHOW FULL TABLES WHERE Table_Type = 'BASE TABLE';";
        }
        else if (DataSource.getDatabaseServerType() == 2)
        {
            // Only regular tables are listed.
            sqlString = "SELECT name FROM sqlite_master WHERE type='table'";
        }
        else if (DataSource.getDatabaseServerType() == 1)
        {
            sqlString = "SELECT table_name FROM information_schema.tables  WHERE table_schema = 'public'";
        }
        else if (DataSource.getDatabaseServerType() == 4)
        {
            sqlString = "SELECT TABLE_NAME FROM TABS";
        }
        else if (DataSource.getDatabaseServerType() == 3)
        {
            // This query still runs; only the warning is logged.
            sqlString = "SELECT name FROM sys.Tables";
            jamfLog.warn("Table verification not implemented");
        }
        else
        {
            // The SQL string stays empty. Preparing it is expected to fail, which the catch logs,
            // leaving no tables listed.
            jamfLog.warn("Unknown database type");

        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                tableNames.add(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            // After a failed query the list stays empty. On the first lookup, verify would then
            // treat the database as a fresh install.
            jamfLog.error(sqlString + ":" + e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        // Adds to the denominator on every call, so each rebuild in verify enlarges it as well as
        // advancing currentStep.
        totalSteps += tableNames.size();

        for (String tableName : tableNames)
        {
            currentStep++;
            logInitStatus("Analyzing " + tableName + "...");

            // Each table is a new database-specific Table that loads its own column and key
            // definitions from the live database.
            Table t = DataSource.getTableForDatabaseType();
            t.setName(tableName);
            t.lookupExistingTableSchema();

            existingTablesHM.put(t.getName(), t);
            existingTables.add(t);
        }
    }

    private void readPreviousSchemaInformation()
    {
        if (existingTablesHM.containsKey("db_schema_information"))
        {
            lastSchemaUpdate = SchemaVersionHelper.getLastUpdate();
        }


        if (lastSchemaUpdate == null)
        {
            lastSchemaUpdate = new SchemaVersion();
        }
    }

    private void readDatabaseSchema(String pathToFile)
    {
        jamfLog.debug("Reading schema from XML...");
        try
        {
            SAXBuilder builder = new SAXBuilder();

            Document doc = builder.build(new FileInputStream(pathToFile));

            List<Element> tablesToDropRootElement = doc.getRootElement().getChildren("drops");
            for (Element tableToDropElement : tablesToDropRootElement)
            {
                for (Object o : tableToDropElement.getChildren("table_name"))
                {
                    Element e = (Element) o;
                    Table t = DataSource.getTableForDatabaseType();
                    t.setName(e.getValue());
                    tableDrops.add(t);
                }
            }

            List<Element> renamesRootElement = doc.getRootElement().getChildren("renames");
            for (Element remanesElement : renamesRootElement)
            {
                List<Element> renames = remanesElement.getChildren();

                for (Element rename : renames)
                {
                    String renameType = rename.getName();

                    if (renameType.equals("rename_table"))
                    {
                        Table t = DataSource.getTableForDatabaseType();
                        tablesToRename.add(t);

                        // Names are set after the Table is added to the list; the list holds the
                        // same object, so the entry still gets them.
                        t.setPreviousName(rename.getChildText("original_name"));
                        t.setName(rename.getChildText("new_name"));
                    }
                    else if (renameType.equals("rename_column"))
                    {
                        // Table only has one column, but uses a Table object as a parent for easier lookup
                        Table t = DataSource.getTableForDatabaseType();
                        Column c = DataSource.getColumnForDatabaseType();

                        t.addColumn(c);
                        columnsToRename.add(t);

                        t.setName(rename.getChildText("table"));
                        c.setPreviousName(rename.getChildText("original_name"));
                        c.setName(rename.getChildText("new_name"));
                    }
                }
            }

            List<Element> schemaRootElement = doc.getRootElement().getChildren("database_schema");

            List<Element> tableNodes = schemaRootElement.get(0).getChildren();
            for (Element tableNode : tableNodes)
            {
                Table t = DataSource.getTableForDatabaseType();

                t.setName(tableNode.getChildText("table_name"));

                if (tableNode.getChild("onAdd") != null)
                {
                    t.setClassToExecuteOnAdd(tableNode.getChildText("onAdd"));
                }

                if (tableNode.getChild("upgradePriority") != null)
                {
                    // A non-numeric upgradePriority throws, which ends the reading of the rest of
                    // the specification.
                    t.setPriorityOfClassToExecuteOnAdd(Integer.parseInt(tableNode.getChildText("upgradePriority")));
                }

                if (tableNode.getChild("storage_engine") != null)
                {
                    t.setStorageEngine(tableNode.getChildText("storage_engine"));
                }

                List<Element> columnNodes = tableNode.getChildren("column");
                for (Element columnNode : columnNodes)
                {
                    Column c = DataSource.getColumnForDatabaseType();

                    c.setName(columnNode.getChildText("name"));
                    // setType must come before the allow_null logic below, because
                    // isTypeAlwaysAllowNull depends on the type.
                    c.setType(columnNode.getChildText("type"));

                    if (columnNode.getChild("size") != null)
                    {
                        c.setSize(Integer.parseInt(columnNode.getChildText("size")));
                    }
                    if (columnNode.getChild("default") != null)
                    {
                        c.setDefaultValue(columnNode.getChildText("default"));
                    }

                    if (columnNode.getChild("comment") != null)
                    {
                        c.setComment(columnNode.getChildText("comment"));
                    }

                    if (columnNode.getChild("onAdd") != null)
                    {
                        c.setClassToExecuteOnAdd(columnNode.getChildText("onAdd"));
                    }

                    // Types that always allow null override the allow_null setting
                    if (columnNode.getChild("allow_null") != null)
                    {
                        // Example: allow_null 1 gives true, and 0 gives false unless the type
                        // always allows null. A missing element gives true only for such types.
                        c.setAllowNull(c.isTypeAlwaysAllowNull() ? true : Integer.parseInt(columnNode.getChildText("allow_null")) == 1);
                    }
                    else
                    {
                        c.setAllowNull(c.isTypeAlwaysAllowNull());
                    }
                    // These flags depend only on whether the element is present; its content is
                    // ignored.
                    c.setAutoIncrement((columnNode.getChild("auto_increment")) != null);
                    c.setIndex((columnNode.getChild("index")) != null);
                    c.setPrimaryKey((columnNode.getChild("primaryKey")) != null);
                    // Uses the table name, which was set before the columns were read.
                    c.setTable(t.getName());
                    c.setEncrypted((columnNode.getChild("encrypted")) != null);

                    t.addColumn(c);

                    if (c.isEncrypted()) 
                    {
                        // Encrypted columns are registered with PasswordService, which holds them
                        // in a static collection.
                        PasswordService.encryptedColumns.add(c);
                    }
                }

                //Read composite keys from xml.
                List<Element> compositeKeysNodes = tableNode.getChildren("composite_key");
                for (Element compositeKeyNode : compositeKeysNodes)
                {
                    CompositeKey compositeKey = new CompositeKey();

                    // Every composite key must have a name element; without one, getChild returns
                    // null, and the exception ends the reading.
                    compositeKey.setKeyName(compositeKeyNode.getChild("name").getText());

                    List<Element> columnNameNodes = compositeKeyNode.getChildren("column_name");
                    for (Element columnNameNode : columnNameNodes)
                    {
                        compositeKey.addColumnName(columnNameNode.getText());
                    }
                    t.addCompositeKey(compositeKey);
                }

                tables.add(t);
                tablesHM.put(t.getName(), t);
            }
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
    }

    private void readSchemaOverrides()
    {
        jamfLog.debug("Reading database schema overrides...");
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String sqlString = "SELECT * FROM database_schema_overrides";

            ps = DataSource.prepareStatementForExecuteQuery(sqlString);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                String tableName = rs.getString("table_name");

                if (tablesHM.containsKey(tableName))
                {
                    Table table = tablesHM.get(tableName);
                    String columnName = rs.getString("column_name");

                    if (table.getColumnsHM().containsKey(columnName))
                    {
                        Column column = table.getColumnsHM().get(columnName);

                        column.setType(rs.getString("column_type"));
                        column.setSize(rs.getInt("column_size"));
                        column.setDefaultValue(rs.getString("default_value"));
                        column.setComment(rs.getString("comment_value"));
                        // INDEX is matched case-insensitively, while auto_increment must match
                        // exactly. A null in either column throws and stops reading the remaining
                        // rows.
                        column.setIndex(rs.getString("key_column").equalsIgnoreCase("INDEX"));
                        column.setAutoIncrement(rs.getString("extra_column").equals("auto_increment"));
                        column.setAllowNull(rs.getInt("allow_null") == 1);

                    }
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Reading database schema overrides:" + e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
    }

    private boolean createTable(Table t)
    {
        boolean success = true;
        jamfLog.info("Creating Table: " + t.getName());

        PreparedStatement ps = null;
        try
        {
            String sqlString = t.getCreateStatement();
            ps = DataSource.prepareStatementForAutoID(sqlString);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error("Create: " + e.toString() + t.getCreateStatement(), e);
            success = false;
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
        return success;
    }

    /**
     * If the jss is clustered, then only perform updates on the master node.
     * @return true if startup updates should be performed.
     */
    private boolean shouldRunUpdates()
    {
        // Defaults to true, so an unclustered database, or one without the cluster tables, runs
        // updates. Once clustering is found, the result becomes false until this node is matched
        // as master.
        boolean b = true;
        boolean isClustered = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The clustered flag is read from jss_settings when it has that column, otherwise from
            // jss_cluster_settings. Either way, jss_cluster_nodes must also exist, and only the
            // first row counts.
            if (existingTablesHM.containsKey("jss_settings")
                    && existingTablesHM.get("jss_settings").getColumnsHM().containsKey("clustered")
                    && existingTablesHM.containsKey("jss_cluster_nodes"))
            {
                String sqlString = "SELECT clustered FROM jss_settings ";
                try
                {
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    rs = DataSource.executeQuery(ps);
                    if (rs.next())
                    {
                        isClustered = rs.getInt("clustered") == 1;
                    }
                }
                catch (Exception e)
                {
                    // A failed read leaves isClustered false, so this node then runs updates as if
                    // unclustered.
                    jamfLog.error("Selecting cluster settings", e);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }
            else if (existingTablesHM.containsKey("jss_cluster_settings")
                    && existingTablesHM.get("jss_cluster_settings").getColumnsHM().containsKey("clustered")
                    && existingTablesHM.containsKey("jss_cluster_nodes"))
            {
                String sqlString = "SELECT clustered FROM jss_cluster_settings ";
                try
                {
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    rs = DataSource.executeQuery(ps);
                    if (rs.next())
                    {
                        isClustered = rs.getInt("clustered") == 1;
                    }
                }
                catch (Exception e)
                {
                    jamfLog.error("Selecting cluster settings", e);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }

            if (isClustered)
            {
                b = false;

                String thisNodeAddress = "";
                // USER() returns user@host. Example: a value of the form user@host keeps only
                // host, which is compared with each node's address column.
                String sqlString = "SELECT USER()";
                try
                {
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    rs = DataSource.executeQuery(ps);
                    if (rs.next())
                    {
                        thisNodeAddress = rs.getString(1);

                        if (thisNodeAddress.contains("@"))
                        {
                            thisNodeAddress = thisNodeAddress.substring(thisNodeAddress.indexOf('@') + 1);

                        }
                        jamfLog.debug("My address for SQL Connection: " + thisNodeAddress);
                    }
                    DataSource.closeResultSet(ps, rs);

                    sqlString = "SELECT * FROM jss_cluster_nodes ORDER BY address";
                    ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                    rs = DataSource.executeQuery(ps);
                    while (rs.next())
                    {
                        // Only a row whose address equals this node's host and whose is_master is
                        // 1 makes the result true. Any error in these queries leaves it false.
                        if (thisNodeAddress.equals(rs.getString("address")) && rs.getInt("is_master") == 1)
                        {
                            b = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    jamfLog.error("Checking for master", e);
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Looking for clustered setting: " + e.toString());
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }
        return b;
    }

    public boolean isFreshInstall()
    {
        return isFreshInstall;
    }

    public void setFreshInstall(boolean isFreshInstall)
    {
        this.isFreshInstall = isFreshInstall;
    }

    public List<Table> getTableStatus()
    {
        lookupExistingTables();

        for (Table table : existingTables)
        {
            table.lookupStatus();
        }

        return existingTables;

    }

    public ObjectDescriptionWriter getDatabaseServerConfiguration(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        if (DataSource.getDatabaseServerType() == 0)
        {
            // Used for its keys: it filters which variables are reported. Each attribute is added
            // under the server's variable name.
            Map<String, String> variables = new HashMap<String, String>();
            variables.put("max_connections", "Max Connections");
            variables.put("max_allowed_packet", "Max Allowed Packet Size");
            variables.put("version", "Version Number");
            variables.put("version_comment", "Version Comment");
            variables.put("version_compile_machine", "Architecture");
            variables.put("version_compile_os", "Target OS");
            variables.put("skip_name_resolve", "Skip DNS Name Resolution");
            variables.put("datadir", "Default Data Directory");
            variables.put("basedir", "Base MySQL Directory");
            variables.put("log_error", "Error Log");
            variables.put("log_bin", "Binary Log");
            variables.put("expire_logs_days", "Binary Log Expiration");
            variables.put("sql_mode", "SQL Modes");
            variables.put("character_set_client", "Client Character Set");
            variables.put("character_set_connection", "Connection Character Set");
            variables.put("character_set_database", "Database Character Set");
            variables.put("character_set_filesystem", "Filesystem Character Set");
            variables.put("character_set_results", "Results Character Set");
            variables.put("character_set_server", "Server Character Set");
            variables.put("character_set_system", "System Character Set");
            variables.put("collation_connection", "Connection Collation");
            variables.put("collation_database", "Database Collation");
            variables.put("collation_server", "Server Collation");

            String sqlString = "SHOW GLOBAL VARIABLES";
            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sqlString);

                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    if (variables.containsKey(rs.getString("Variable_name")))
                    {
                        description.addAttribute(rs.getString("Variable_name"), rs.getString("Value"), false);
                    }
                }

                DataSource.closeResultSet(ps, rs);

                sqlString = "SHOW TABLE STATUS";

                ps = DataSource.prepareStatementForExecuteQuery(sqlString);
                rs = DataSource.executeQuery(ps);

                long tableSize = 0;
                int myISAMTableCount = 0;
                int innoDBTableCount = 0;
                long totalSize = 0;

                rs = ps.executeQuery();
                while (rs.next())
                {
                    // Each table's size is its data plus index length. Example: tables of 1000+200
                    // and 3000+0 bytes total 4200 bytes.
                    tableSize = rs.getLong("Data_length") + rs.getLong("Index_length");
                    totalSize += tableSize;

                    if (rs.getString("Engine").equalsIgnoreCase("MyISAM"))
                    {
                        myISAMTableCount++;
                    }
                    else if (rs.getString("Engine").equalsIgnoreCase("InnoDB"))
                    {
                        innoDBTableCount++;
                    }
                }

                DataSource.closeResultSet(ps, rs);

                description.addAttribute("Database Size", SizeUtils.bytesToDisplaySize(totalSize), false);
                description.addAttribute("MyISAM Tables", myISAMTableCount);
                description.addAttribute("InnoDB Tables", innoDBTableCount);
            }
            catch (Exception e)
            {
                jamfLog.error("Getting DB configuration: ", e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }
        else if (DataSource.getDatabaseServerType() == 2)
        {
            description.addAttribute("Unavalabile", "Not implemented for SQLite", false);
        }
        else if (DataSource.getDatabaseServerType() == 1)
        {
            description.addAttribute("Unavalabile", "Not implemented for PostgreSQL", false);
        }
        else if (DataSource.getDatabaseServerType() == 4)
        {
            description.addAttribute("Unavalabile", "Not implemented for Oracle", false);
        }
        else if (DataSource.getDatabaseServerType() == 3)
        {
            description.addAttribute("Unavalabile", "Not implemented for SQL Server", false);
        }
        return description;
    }

    /**
     * Returns the global variables of the MySQL server.
     * The map is empty if they cannot be read.
     */
    public static Map<String, String> getDatabaseVariables()
    {
        // Every row of SHOW GLOBAL VARIABLES is kept, keyed by variable name. A failure part-way
        // keeps the rows already read.
        Map<String, String> variables = new HashMap<String, String>();
        String sqlString = "SHOW GLOBAL VARIABLES";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                variables.put(rs.getString("Variable_name"), rs.getString("Value"));
            }

            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Getting DB variables: ", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return variables;
    }

    private boolean checkInnoDbAvailable()
    {
        Map<String, String> engines = new HashMap<String, String>();
        String sqlString = "SHOW ENGINES";
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sqlString);

            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                engines.put(rs.getString("Engine").toLowerCase(), rs.getString("Support").toLowerCase());
            }
            DataSource.closeResultSet(ps, rs);
        }
        catch (Exception e)
        {
            jamfLog.error("Getting DB storage engines: ", e);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }


        if (engines.get("innodb") == null || engines.get("innodb").equals("no"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static Reflections getChangeActionPackage()
    {
        return changeActionPackage;
    }

    public SchemaVersion getLastSchemaUpdate()
    {
        return lastSchemaUpdate;
    }

    public void setLastSchemaUpdate(SchemaVersion thisVersion)
    {
        lastSchemaUpdate = thisVersion;
    }

    public Set<String> getProcessedActionsThisRun()
    {
        return processedActionsThisRun;
    }

    public void setProcessedActionsThisRun(Set<String> processedActionsThisRun)
    {
        this.processedActionsThisRun = processedActionsThisRun;
    }

    public boolean runAfterHelpers()
    {
        return DatabaseVersionAction.execute(VersionActionOrder.AFTER_HELPERS, lastSchemaUpdate.getVersion(), this);
    }

    public void finalizeSchemaVersion()
    {
        updateDatabaseSchemaVersion();
    }

    public static boolean didDataChangeDuringStartup()
    {
        return dbChangeActionOrAlterTable;
    }
}
