/*
 * Runs the daily log flush as a PriorityRunnable that RetentionPolicyThreadHelper schedules. run
 * returns early on any cluster node but the master. Otherwise it hands each retention policy to a
 * RetentionPolicyExecutor and collects the names of the tables those policies cover. It then runs
 * OPTIMIZE TABLE and ANALYZE TABLE over those tables when the stored settings enable them. The
 * executor arranges a policy's tables into parent and child trees and deletes the selected keys
 * from the bottom of each tree up, in batches.
 */
package com.pelreren.jss.objects.system.retentionpolicy;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleService;
import com.pelreren.jss.threading.PriorityRunnable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The daily log flush: runs every retention policy, then optimizes and analyzes the tables it
 * flushed when the settings ask for it. On a cluster only the master node flushes.
 */
public class RetentionPolicyThread extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(RetentionPolicyThread.class);

    @Override
    public void run()
    {
        // With clustering off the single node always flushes; with clustering on, every node but
        // the master returns here without logging.
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode())
        {
            return;
        }
        jamfLog.info("Flushing logs by the retention policies");
        // The set holds each table once even when several policies list it, in the order it was
        // first met, so each table is maintained once per run.
        Set<String> flushedTables = new LinkedHashSet<String>();
        for (RetentionPolicy policy : RetentionPolicyHelper.getRetentionPolicies())
        {
            RetentionPolicyExecutor executor = new RetentionPolicyExecutor(policy);
            executor.execute();
            // execute catches failures table by table, so one policy's errors never stop the
            // policies after it.
            for (Exception e : executor.getExceptions())
            {
                jamfLog.error("Error flushing " + policy.getName(), e);
            }
            // This is the same condition as the executor's early return, so tables are collected
            // for every policy that ran, including those whose flush threw.
            if (policy.getAgeUnit() != null && policy.getTables() != null)
            {
                for (RetentionPolicyTable table : policy.getTables())
                {
                    flushedTables.add(table.getName());
                }
            }
        }
        // The flags are read at run time, so a settings change takes effect at the next run
        // without rescheduling.
        if (RetentionPolicyHelper.isOptimizeEnabled())
        {
            maintainTables("OPTIMIZE TABLE ", flushedTables);
        }
        if (RetentionPolicyHelper.isAnalyzeEnabled())
        {
            maintainTables("ANALYZE TABLE ", flushedTables);
        }
    }

    /**
     * Each table has its own try, so one failing statement is logged and the remaining tables are
     * still processed.
     */
    private static void maintainTables(String statement, Set<String> tables)
    {
        for (String table : tables)
        {
            PreparedStatement ps = null;
            try
            {
                // A table name cannot be bound as a JDBC parameter, so it is appended to the
                // statement text.
                ps = DataSource.prepareStatementForExecute(statement + table);
                DataSource.execute(ps);
            }
            catch (SQLException e)
            {
                jamfLog.error("Error running " + statement + table, e);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
    }

    /**
     * Deletes the rows one retention policy selects. For each top table of the policy (one with
     * no parent among its tables) the rules select keys, excluding those the exclusion rules
     * name; the rows of the child tables that hold these keys are deleted first, then the rows
     * themselves, in batches. This repeats while the rules still select rows, since a rule may
     * limit each pass to a batch. A policy without an age unit ("do not flush") deletes nothing.
     */
    public static class RetentionPolicyExecutor
    {
        /**
         * This caps the keys per DELETE, and so the number of ? placeholders in one IN list.
         */
        private static final int DEFAULT_BATCH_SIZE = 5000;

        private final RetentionPolicy policy;
        private final int batchSize;
        private final List<Exception> exceptions = new ArrayList<Exception>();

        public RetentionPolicyExecutor(RetentionPolicy policy)
        {
            this(policy, DEFAULT_BATCH_SIZE);
        }

        public RetentionPolicyExecutor(RetentionPolicy policy, int batchSize)
        {
            this.policy = policy;
            // A zero or negative size falls back to 5000; with 0, the batch loop in flush would
            // never advance.
            this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
        }

        public void execute()
        {
            if (policy == null || policy.getAgeUnit() == null || policy.getTables() == null)
            {
                return;
            }
            // Each top table is flushed on its own, so a failure in one still lets the others run;
            // the exception is kept for getExceptions.
            for (RetentionPolicyTable table : buildTableTree(policy.getTables()))
            {
                try
                {
                    flush(table);
                }
                catch (Exception e)
                {
                    jamfLog.error("Error flushing " + table.getName() + " for " + policy.getName(), e);
                    exceptions.add(e);
                }
            }
        }

        public List<Exception> getExceptions()
        {
            return exceptions;
        }

        /**
         * Links each table to its parent and returns the top tables.
         */
        static List<RetentionPolicyTable> buildTableTree(List<RetentionPolicyTable> tables)
        {
            // Children and parents are reset first, so a second call on the same tables does not
            // add children twice; for a repeated ID, byId keeps the last table.
            Map<Integer, RetentionPolicyTable> byId = new HashMap<Integer, RetentionPolicyTable>();
            for (RetentionPolicyTable table : tables)
            {
                table.getChildren().clear();
                table.setParent(null);
                byId.put(table.getID(), table);
            }
            List<RetentionPolicyTable> roots = new ArrayList<RetentionPolicyTable>();
            for (RetentionPolicyTable table : tables)
            {
                // A table whose parent ID names no table in the list, or names itself, becomes a
                // root; tables that only point at each other in a loop get no root and are never
                // flushed. Example: A(id 1, parent 9), B(id 2, parent 1) and C(id 3, parent 2)
                // give roots [A], with B under A and C under B.
                RetentionPolicyTable parent = byId.get(table.getParentTableID());
                if (parent != null && parent != table)
                {
                    table.setParent(parent);
                    parent.getChildren().add(table);
                }
                else
                {
                    roots.add(table);
                }
            }
            return roots;
        }

        private void flush(RetentionPolicyTable table) throws SQLException
        {
            // Exclusions are computed once and reused on every pass of the loop.
            List<Integer> exclude = RetentionPolicyRuleService.processExclusions(policy, table);
            List<Integer> keys = RetentionPolicyRuleService.process(policy, table, exclude);
            while (!keys.isEmpty())
            {
                int deleted = 0;
                for (int start = 0; start < keys.size(); start += batchSize)
                {
                    // Example with a batch size of 5000 and 12000 keys: the batches cover keys
                    // 0-4999, 5000-9999 and 10000-11999.
                    List<Integer> batch = keys.subList(start, Math.min(start + batchSize, keys.size()));
                    // Child rows go first, then the top table's rows; deleted counts only the top
                    // table's rows.
                    deleteChildren(table, table.getKeyColumnName(), batch);
                    deleted += delete(table.getName(), table.getKeyColumnName(), batch);
                }
                jamfLog.debug("Flushed " + deleted + " rows of " + table.getName() + " for " + policy.getName());
                // rows that could not be deleted would be selected again and again
                if (deleted == 0)
                {
                    break;
                }
                // Keys are selected again, since the rules may have returned only part of the
                // matching rows.
                keys = RetentionPolicyRuleService.process(policy, table, exclude);
            }
        }

        private static void deleteChildren(RetentionPolicyTable table, String keyColumn, List<Integer> keys) throws SQLException
        {
            for (RetentionPolicyTable child : table.getChildren())
            {
                // The walk is depth first, so a child's own children go before the child. Every
                // level is matched on the top table's key column, so descendant tables must hold
                // the key under that column name.
                deleteChildren(child, keyColumn, keys);
                delete(child.getName(), keyColumn, keys);
            }
        }

        private static int delete(String tableName, String keyColumn, List<Integer> keys) throws SQLException
        {
            // An empty list would give IN (), which is not valid SQL, so no statement is run.
            if (keys.isEmpty())
            {
                return 0;
            }
            String placeholders = String.join(",", Collections.nCopies(keys.size(), "?"));
            PreparedStatement ps = null;
            try
            {
                ps = DataSource.prepareStatementForExecute("DELETE FROM " + tableName + " WHERE " + keyColumn + " IN (" + placeholders + ")");
                for (int i = 0; i < keys.size(); i++)
                {
                    ps.setInt(i + 1, keys.get(i));
                }
                // flush adds up this count, the value DataSource.execute returns, as the rows
                // deleted.
                return DataSource.execute(ps);
            }
            finally
            {
                DataSource.closeStatement(ps);
            }
        }
    }
}
