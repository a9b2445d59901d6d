/*
 * Persists scripts in the scripts table through the CRUDHelper create, read, update and delete
 * hooks, and keeps a process-wide cache of all rows: a list ordered by file name plus lookup maps
 * by ID and by lower-cased name. The static getters fill the cache lazily, calling refresh on a
 * throwaway instance while a field is still null. Deleting a script first removes its rows from
 * the policy, configuration and autorun link tables, reloading the policy and configuration caches
 * when rows went there, and then deletes the script row. It also supplies select-box option lists
 * for the frontend and a row-count metric.
 */
package com.pelreren.jss.objects.script;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScriptHelper extends CRUDHelper<Script> {

    private static Logger jamfLog = Logger.getLogger(ScriptHelper.class);

    public ScriptHelper() {
        super(new Script());
    }

    /**
     * Static cache shared by every instance; null means not loaded yet, which the getters treat as
     * the signal to refresh. If the first refresh throws, the fields stay null and the getters
     * return null.
     */
    private static List<Script> scripts = null;
    private static Map<Integer, Script> scriptsByID = null;
    private static Map<String, Script> scriptsByName = null;

    @Override
    protected boolean create(Script script) {
        PreparedStatement ps = null;
        try {
            // An empty row is inserted just to obtain the generated script_id, which is stored on
            // the script before update writes the real column values keyed by that ID.
            String STATEMENT_INSERT = "INSERT INTO scripts () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            script.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(script))
                return false;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected Script read(int id) {
        Script script = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID = "SELECT * FROM scripts WHERE script_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // With several matching rows the last one wins; with none, script stays null and null
            // is returned.
            while (rs.next()) {
                script = new Script(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            // On error the method returns whatever was read before the failure, null if no row was
            // read.
            return script;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return script;
    }

    @Override
    protected boolean update(Script script) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE = "UPDATE scripts SET file_name=?," +
                    "file_name=?, " +
                    "priority=?, " +
                    "category_id=?, " +
                    "info=?, " +
                    "notes=?, " +
                    "parameter_1=?, " +
                    "parameter_2=?, " +
                    "parameter_3=?, " +
                    "parameter_4=?, " +
                    "parameter_5=?, " +
                    "parameter_6=?, " +
                    "parameter_7=?, " +
                    "parameter_8=?, " +
                    "os_requirements=?, " +
                    "script_contents=? " +
                    "WHERE script_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);

            // Bind order must follow the placeholder order in the statement text; after sixteen
            // column values i reaches 17, the WHERE placeholder that takes the script ID.
            int i = 1;
            ps.setString(i++, script.getName());
            ps.setString(i++, script.getFileName());
            ps.setString(i++, script.getPriority());
            ps.setInt(i++, script.getCategoryID());
            ps.setString(i++, script.getInfo());
            ps.setString(i++, script.getNotes());
            ps.setString(i++, script.getParameter1());
            ps.setString(i++, script.getParameter2());
            ps.setString(i++, script.getParameter3());
            ps.setString(i++, script.getParameter4());
            ps.setString(i++, script.getParameter5());
            ps.setString(i++, script.getParameter6());
            ps.setString(i++, script.getParameter7());
            ps.setString(i++, script.getParameter8());
            ps.setString(i++, script.getOsRequirements());
            ps.setString(i++, script.getScriptContents());
            ps.setInt(i, script.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    protected boolean delete(Script script) {
        PreparedStatement ps = null;
        // Link-table cleanup only runs for a positive ID, but the final delete from scripts runs
        // either way. A failure in any step returns false and keeps the deletions already done.
        if (script.getID() > 0) {

            int i = 0;

            //delete from policy_scripts
            try {
                String STATEMENT_DELETE = "DELETE FROM policy_scripts WHERE script_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, script.getID());
                i = DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
            // The policy cache is reloaded only when execute returned a positive count for the
            // link-table delete.
            if (i > 0)
                (new PolicyHelper()).refresh();

            //delete from configuration_memberships
            ps = null;
            try {
                String STATEMENT_DELETE = "DELETE FROM configuration_memberships WHERE script_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, script.getID());
                i = DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
            // Same rule as for policies: the configuration cache is reloaded only on a positive
            // count.
            if (i > 0)
                (new ConfigurationHelper()).refresh();

            //delete from autorun_additions
            ps = null;
            try {
                // The autorun tables are cleared without any cache refresh.
                String STATEMENT_DELETE = "DELETE FROM autorun_additions WHERE script_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, script.getID());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            //delete from autorun_exceptions
            ps = null;
            try {
                String STATEMENT_DELETE = "DELETE FROM autorun_exceptions WHERE script_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, script.getID());
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

        }
        //delete from scripts
        try {
            String STATEMENT_DELETE = "DELETE FROM scripts WHERE script_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, script.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Results are built in temporary collections and the static fields are assigned only
            // after the whole result set is read, so a failed query leaves the previous cache in
            // place.
            List<Script> scriptsTmp = new ArrayList();
            Map<Integer, Script> scriptsByIDTmp = new HashMap();
            Map<String, Script> scriptsByNameTmp = new HashMap();

            String STATEMENT_SELECT_ALL = "SELECT * FROM scripts ORDER BY file_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Script script = new Script(rs);
                scriptsTmp.add(script);
                scriptsByIDTmp.put(script.getID(), script);
                // Names are keyed in lower case so lookups by name ignore case; if two scripts
                // share a name apart from case, the later row in file_name order replaces the
                // earlier one in this map.
                scriptsByNameTmp.put(script.getName().toLowerCase(), script);
            }

            scripts = scriptsTmp;
            scriptsByID = scriptsByIDTmp;
            scriptsByName = scriptsByNameTmp;

            // The parent refresh runs only after the new collections are published and is skipped
            // when loading throws.
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Synchronized on the ScriptHelper class; the first call with an empty cache loads it.
     */
    public synchronized static List<Script> getScripts() {
        if (scripts == null)
            (new ScriptHelper()).refresh();
        return scripts;
    }

    /**
     * Each ID is resolved through the ID cache and IDs with no script are skipped, then the list
     * is sorted by sortByName; for IDs [5, 99] where only 5 exists the result holds one script.
     */
    public synchronized static List<Script> getScripts(List<Integer> scriptIDs) {
        List<Script> scripts = new ArrayList();
        for (Integer id : scriptIDs) {
            Script script = getScriptByID(id);
            if (script != null)
                scripts.add(script);
        }
        return sortByName(scripts);
    }

    private static Map<Integer, Script> getScriptsByID() {
        if (scriptsByID == null)
            (new ScriptHelper()).refresh();
        return scriptsByID;
    }

    private static Map<String, Script> getScriptsByName() {
        if (scriptsByName == null)
            (new ScriptHelper()).refresh();
        return scriptsByName;
    }

    public static Script getScriptByID(int id) {
        return getScriptsByID().get(id);
    }

    /**
     * An unparsable string leaves id at -1, which is looked up like any other ID, and that
     * lookup's result is returned.
     */
    public static Script getScriptByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {

        }
        return getScriptsByID().get(id);
    }

    /**
     * name must not be null because toLowerCase is called on it; "MyScript" and "myscript" find
     * the same entry.
     */
    public static Script getScriptByName(String name) {
        return getScriptsByName().get(name.toLowerCase());
    }

    /**
     * True only when a script with the same name, ignoring case, has a different ID, so a script
     * keeping its own name is not reported as a clash.
     */
    public static boolean nameExists(Script script) {
        Script existing = getScriptByName(script.getName());
        return existing != null && existing.getID() != script.getID();
    }

    public static InputField.SelectOptions getScriptsAsSelectOptions(boolean includeNoScript) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // The -1 option labelled "None" comes first, ahead of the scripts in file_name order.
        if (includeNoScript)
            options.addOption(-1, "None");
        for (Script o : ScriptHelper.getScripts()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    public static InputField.SelectOptions getPriorityOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("Before");
        options.addOption("After");
        options.addOption("At Reboot");
        return options;
    }

    /**
     * Same labels as getPriorityOptions minus "At Reboot".
     */
    public static InputField.SelectOptions getPriorityOptionsWithoutReboot() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("Before");
        options.addOption("After");
        return options;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // Yields a single row: the total script count, with an empty metric type.
        final String sql = "SELECT COUNT(*) AS cnt,'' AS metricType FROM scripts";
        return buildFrequencyDistributionList(sql);
    }

}
