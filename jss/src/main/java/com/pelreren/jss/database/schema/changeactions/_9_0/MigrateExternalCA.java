/*
 * Copies the SCEP settings from the MDM framework preferences into the external certificate
 * authority table. It then marks those settings enabled when the preferences did not use the
 * built-in certificate authority. The insert has to run first, because the UPDATE only changes
 * rows that already exist.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class MigrateExternalCA extends DatabaseChangeAction
{

   private static Logger jamfLog = Logger.getLogger(MigrateExternalCA.class);

   @Override
   public boolean process()
   {
      boolean succeeded = true;
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
         // INSERT ... SELECT adds one row for each preferences row, so an empty preferences table
         // adds nothing.
         String STATEMENT_MIGRATE = "INSERT INTO external_certificate_authority_settings "
                 + "(scep_url, scep_name, scep_subject, scep_alternative_subject_name_type, scep_challenge_encrypted, scep_key_size, scep_use_as_digital_signature, scep_use_for_encipherment, scep_fingerprint) "
                 + "(SELECT scep_url, scep_name, scep_subject, scep_alternative_subject_name_type, scep_challenge_encrypted, scep_key_size, scep_use_as_digital_signature, scep_use_for_encipherment, scep_fingerprint "
                 + "FROM mobile_device_management_framework_preferences)";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         boolean useExternal = false;
         String SQL_STRING = "SELECT use_built_in_certificate_authority FROM mobile_device_management_framework_preferences";
         ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
         rs = DataSource.executeQuery(ps);

         // If there are several rows the last one decides; with no rows useExternal stays false.
         while (rs.next())
         {
            // A stored 0 means the built-in authority was off, so the external one is used. For
            // example, 0 leads to enabled=1 and 1 leads to enabled=0.
            useExternal = (rs.getInt("use_built_in_certificate_authority") == 0);
         }
         DataSource.closeResultSet(ps, rs);

         // There is no WHERE clause, so every row in the table gets the same enabled value.
         STATEMENT_MIGRATE = "UPDATE external_certificate_authority_settings "
                 + "SET enabled=?";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, (useExternal ? 1 : 0));
         DataSource.execute(ps);
      } catch (Exception e)
      {
         // Any failure in the three steps is logged and reported as false, even if the insert
         // already ran.
         succeeded = false;
         jamfLog.error("Error migrating external CA settings", e);
      } finally
      {
         DataSource.closeResultSet(ps, rs);
      }

      return succeeded;
   }
}
