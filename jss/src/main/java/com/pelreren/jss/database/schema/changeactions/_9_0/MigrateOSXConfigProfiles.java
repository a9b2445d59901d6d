/*
 * When os_x_installed_configuration_profiles has a report_id column, process deletes every row
 * whose report_id differs from -1 and returns false only if that delete throws; when the column is
 * absent nothing runs and it returns true.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * Deletes installed OS X configuration profile rows whose report_id is not -1, when that column exists.
 */
public class MigrateOSXConfigProfiles extends DatabaseChangeAction
{
   private static Logger jamfLog = Logger.getLogger(MigrateOSXConfigProfiles.class);

   @Override
   public boolean process()
   {
      PreparedStatement ps = null;
      if (columnExists("os_x_installed_configuration_profiles", "report_id"))
      {
         try
         {
            String SQL_STRING = "DELETE FROM os_x_installed_configuration_profiles WHERE report_id != ?";
            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            // Rows with a NULL report_id are kept as well, because NULL != -1 is not true in SQL.
            ps.setInt(1, -1);
            DataSource.execute(ps);
         }
         catch (Throwable t)
         {
            jamfLog.error("Unable to clear OS X Configuration Profiles with a report ID.", t);
            return false;
         }
         finally
         {
            DataSource.closeStatement(ps);
         }
      }

      return true;
   }
}
