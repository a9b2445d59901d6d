/*
 * Runs two steps on pre-stage data in order, and each returns false as soon as it throws, so the
 * second is skipped when the first fails. The first points every pre-stage log at its computer's
 * lowest Autorun log id, and the second rewrites old assign_names_using labels in one batch.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Links each pre-stage log to the computer's earliest Autorun log and migrates the PreStage naming convention values.
 */
public class MigratePreStageLogs extends DatabaseChangeAction
{
   private static final Logger jamfLog = Logger.getLogger(MigratePreStageLogs.class);


   @Override
   public boolean process()
   {
      PreparedStatement ps = null;
      try
      {
         // The derived table holds one row per computer with its smallest Autorun log_id; the
         // inner join leaves pre-stage logs of computers without any Autorun log untouched.
         String sql = "UPDATE pre_stage_logs AS psl " +
                   "INNER JOIN (" +
                   "\tSELECT l.computer_id, MIN(l.log_id) AS log_id" +
                   " FROM logs AS l" +
                   " WHERE l.type=?" +
                   " GROUP BY l.computer_id) AS l" +
                   " USING(computer_id)" +
                   " SET psl.log_id = l.log_id;";
         ps = DataSource.prepareStatementForExecute(sql);

         ps.setString(1, "Autorun");
         DataSource.execute(ps);

      }
      catch (Throwable e)
      {
         jamfLog.error("Error migrating pre-stage logs", e);
         return false;
      }
      finally
      {
         DataSource.closeStatement(ps);
      }

      try
      {
         String sql = "UPDATE pre_stages SET assign_names_using=? WHERE assign_names_using=?";
         ps = DataSource.prepareStatementForExecute(sql);

         // The mappings share one statement and run as a single batch, each changing only rows
         // whose current label equals its second parameter.
         ps.setString(1, "Serial Numbers");
         ps.setString(2, "Using Serial Number");
         ps.addBatch();

         ps.setString(1, "List of Names");
         ps.setString(2, "List of Names");
         ps.addBatch();

         ps.setString(1, "MAC Addresses");
         ps.setString(2, "Using MAC Addresses");
         ps.addBatch();

         DataSource.executeBatch(ps);
      }
      catch (Throwable e)
      {
         jamfLog.error("Error migrating PreStage naming conventions", e);
         return false;
      }
      finally
      {
         DataSource.closeStatement(ps);
      }


      return true;
   }
}
