/*
 * Rewrites legacy policy columns in place through a fixed sequence of UPDATE statements. It then
 * moves Self Service icons out of Policy attachments into Icon objects linked through
 * self_service_icon_id, and finally adjusts printer contents and directory binding passwords. The
 * steps share one try block, so a throw that is not caught locally skips all remaining steps and
 * makes process return false. Icon contents are read into a map before the old attachments are
 * deleted, so the read, create, link and delete steps must keep that order. The directory binding
 * step runs in its own try after the main block and never affects the result.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.attachment.Icon;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * migrate data formats in the policies record
 */
public class MigratePolicies extends DatabaseChangeAction
{

   private static final Logger jamfLog = Logger.getLogger(MigratePolicies.class);

   @Override
   public boolean process()
   {
      boolean succeeded = true;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         // migrate to new disk encryption id
         try
         {
            // REPLACE removes every '1:' substring, so a value such as '1:7' becomes '7'; if the
            // old column is missing the statement throws, and that is only logged at debug level
            // so the rest continues.
            String STATEMENT_MIGRATE = "UPDATE policies SET disk_encryption_id = REPLACE(disk_encryption, '1:', '') WHERE disk_encryption<>''";
            ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
            DataSource.execute(ps);
         }
         catch (Exception e)
         {
            jamfLog.debug("policies.disk_encryption did not exist in old database.");
         }

         // migrate network requirements
         String STATEMENT_MIGRATE = "UPDATE policies SET network_requirements=? WHERE network_requirements=? ";
         // Each legacy label is mapped by its own UPDATE, for example 'wired' to 'Ethernet' and
         // 'none' to 'Any'; any other value is left unchanged.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setString(1, "Ethernet");
         ps.setString(2, "wired");
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET network_requirements=? WHERE network_requirements=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setString(1, "Any");
         ps.setString(2, "none");
         DataSource.execute(ps);

         // migrate the enabled flag
         STATEMENT_MIGRATE = "UPDATE policies SET enabled=? WHERE execution_frequency=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 0);
         ps.setString(2, "Disabled");
         DataSource.execute(ps);

         // default all old policies to the selfservice category they are assigned to
         STATEMENT_MIGRATE = "UPDATE IGNORE policies SET category_id = (SELECT category_id FROM policy_self_service_categories WHERE policy_id=policies.policy_id AND default_group=1)";
         // The subquery takes the category of the policy's default Self Service entry
         // (default_group=1); IGNORE makes MySQL turn row errors into warnings so the statement
         // keeps going.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         // migrate the restart options
         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_no_user=? WHERE no_user_no_reboot=? ";
         // Each old flag is applied by a separate UPDATE, so when several flags are set the last
         // matching statement wins: with no_user_no_reboot and no_user_reboot_now both 1,
         // restart_option_no_user ends at 1.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 0);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_no_user=? WHERE no_user_reboot_if_required=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 2);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_no_user=? WHERE no_user_reboot_now=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 1);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         // With a user logged in the mapping is no reboot 0, reboot now 3, reboot if required 2
         // and reboot 1, with the same last-wins rule, so user_reboot_now and user_reboot both 1
         // leave 1.
         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_with_user=? WHERE user_no_reboot=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 0);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_with_user=? WHERE user_reboot_now=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 3);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_with_user=? WHERE user_reboot_if_required=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 2);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET restart_option_with_user=? WHERE user_reboot=? ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         ps.setInt(1, 1);
         ps.setInt(2, 1);
         DataSource.execute(ps);

         // migrate the messages
         STATEMENT_MIGRATE = "UPDATE policies SET finish_message=''";
         // Both messages are cleared for every policy first, so only policies with
         // always_display_message=1 end up with a finish message, copied from reboot_message.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET start_message=''";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE policies SET finish_message=reboot_message WHERE always_display_message=1 ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         // get existing policy icons
         Map<Integer, Icon> policiesAndIcons = new HashMap<Integer, Icon>();

         try
         {
            STATEMENT_MIGRATE = "SELECT attachments.contents, " +
                      "attachment_assignments.object_id, " +
                      "attachments.attachment_id, " +
                      "filename, " +
                      "file_type FROM attachments JOIN attachment_assignments ON attachments.attachment_id = attachment_assignments.attachment_id " +
                      "JOIN policies ON policies.policy_id = attachment_assignments.object_id " +
                      "AND attachment_assignments.object_type = 'Policy'";

            // The object_type condition sits in the join, so only attachments assigned to existing
            // policies are read; a policy with several attachments keeps only the last one read,
            // because put replaces the earlier Icon.
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_MIGRATE);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
               Icon icon = new Icon();
               icon.setContents(rs.getBytes("attachments.contents"));
               icon.setName(rs.getString("filename"));
               policiesAndIcons.put(rs.getInt("attachment_assignments.object_id"), icon);
            }

         }
         catch (Throwable t)
         {
            jamfLog.error(STATEMENT_MIGRATE, t);
            // Rethrowing sends control to the outer catch, which sets succeeded to false and skips
            // every later step, including the attachment deletion.
            throw t;
         }
         finally
         {
            DataSource.closeResultSet(ps, rs);
         }

         // clean up categories
         STATEMENT_MIGRATE = "UPDATE policies SET category_id=-1 WHERE category_id=0 ";
         // Runs after the Self Service category copy, so a copied category_id of 0 is also turned
         // into -1.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         // create the icon objects in the new data structure
         for (Integer policyID : policiesAndIcons.keySet())
         {
            if (policiesAndIcons.get(policyID) != null)
            {
               // Every Icon is created before any is linked, because the next loop binds i.getID()
               // into the policies row.
               policiesAndIcons.get(policyID).create(null);
            }

         }

         // link icons objects to the appropriate policy
         for (Integer policyID : policiesAndIcons.keySet())
         {
            // Each link has its own try, so a failing policy is logged and the loop moves on to
            // the others without changing succeeded.
            try
            {
               Icon i = policiesAndIcons.get(policyID);

               if (i != null)
               {
                  STATEMENT_MIGRATE = "UPDATE policies " +
                            "SET self_service_icon_id = ? " +
                            "WHERE policy_id = ?";
                  ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);

                  ps.setInt(1, i.getID());
                  ps.setInt(2, policyID);

                  DataSource.execute(ps);
               }
            }
            catch (Throwable t)
            {
               jamfLog.error(STATEMENT_MIGRATE, t);
            }
            finally
            {
               DataSource.closeStatement(ps);
            }
         }

         // remove all trace of old icons
         AttachmentMigrationHelper.deleteAttachmentsForType("Policy");

         // turn off update prebindings
         STATEMENT_MIGRATE = "UPDATE policies SET update_prebindings=0 ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         // turn off all heal tasks
         STATEMENT_MIGRATE = "UPDATE policies SET heal=0 ";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         // unescape newline, carriage return and tab sequences in printer contents
         STATEMENT_MIGRATE = "UPDATE printers SET contents = REPLACE(contents, '\\\\n', '\\n')";
         // The Java literal doubles each backslash, so MySQL searches for a backslash followed by
         // n and replaces it with its own newline escape; the next two statements do the same for
         // carriage return and tab.
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE printers SET contents = REPLACE(contents, '\\\\r', '\\r')";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);

         STATEMENT_MIGRATE = "UPDATE printers SET contents = REPLACE(contents, '\\\\t', '\\t')";
         ps = DataSource.prepareStatementForExecute(STATEMENT_MIGRATE);
         DataSource.execute(ps);
      }
      catch (Throwable e)
      {
         // Any throw that reaches here skips the remaining main steps, but the directory binding
         // step below still runs.
         succeeded = false;
         jamfLog.error("Error migrating policies", e);
      }
      finally
      {
         DataSource.closeStatement(ps);
      }

      // copy over the encrypted directory binding passwords where no password is set
      try
      {
         // Only rows whose password is an empty string take password_encrypted; an error is logged
         // and leaves the returned result unchanged.
         String SQL_STRING = "UPDATE directory_bindings " +
                   "SET password = password_encrypted " +
                   "WHERE password = ''";

         ps = DataSource.prepareStatementForExecute(SQL_STRING);
         DataSource.execute(ps);
      }
      catch (Throwable t)
      {
         jamfLog.error("Error migrating directory binding passwords", t);
      }
      finally
      {
         DataSource.closeStatement(ps);
      }

      return succeeded;
   }
}
