/*
 * Copies the GSX connection fields from jss_settings into gsx_connection, then copies the region
 * in a separate step. That step may fail without failing the migration, because older databases
 * may not have the gsx_region column.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class MigrateGSXSettings extends DatabaseChangeAction
{
   
   private static Logger jamfLog = Logger.getLogger(MigrateGSXSettings.class);

   @Override
   public boolean process()
   {
      boolean succeeded = true;
      PreparedStatement ps = null;
      
      try
      {
         // One gsx_connection row is inserted for each jss_settings row.
         String STATEMENT_MIGRATE = "INSERT INTO gsx_connection "
                 + "(enabled, account_no, username, password, password_encrypted) "
                 + "(SELECT enable_gsx, gsx_account_no, gsx_username, gsx_password, gsx_password_encrypted "
                 + "FROM jss_settings)";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);
         
         // This nested try keeps a failed region update from reaching the outer catch, so
         // succeeded stays true and the failure is logged only at debug level.
         try
         {
            // There is no WHERE clause, so every gsx_connection row gets the region from the
            // scalar subquery.
            STATEMENT_MIGRATE = "UPDATE gsx_connection "
                    + "SET region = "
                    + "(SELECT gsx_region "
                    + "FROM jss_settings)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
         }
         catch (Exception e )
         {
            jamfLog.debug("GSX Region did not exist in previous database.");
         }
      } catch (Exception e)
      {
         // Only failures of the main insert reach here and make process return false.
         succeeded = false;
         jamfLog.error("Error migrating gsx settings", e);
      } finally
      {
         DataSource.closeStatement(ps);
      }
      
      return succeeded;
   }
}
