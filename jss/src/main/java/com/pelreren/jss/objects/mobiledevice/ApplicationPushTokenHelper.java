/*
 * Keeps one Self Service push token record per mobile device in application_push_tokens. Three
 * application values count as Self Service, and every Self Service query filters on that set
 * through one IN clause built once when the class loads. The update method reads the current
 * record first, then inserts, replaces or rewrites it depending on what changed. Errors are logged
 * and swallowed, so a failed read looks the same as a missing record and may lead to an insert.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.pushnotification.ApplicationPushToken;
import com.pelreren.jss.pushnotification.PushCapableApplication;
import com.pelreren.jss.utils.SQLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApplicationPushTokenHelper
{
  private static final Logger jamfLog = Logger.getLogger(ApplicationPushTokenHelper.class);
  /**
   * Built once when the class loads, so it holds the three Self Service values fixed at that
   * point.
   */
  private static final String inClauseForiOSSelfService = generateInClauseForiOSSelfService();

  public static void updateiOSSelfServicePushToken(MobileDevice device, String pushToken,
      PushCapableApplication pushCapableApp)
  {
    ApplicationPushToken existingPushToken = getiOSSelfServicePushToken(device);

    // No existing record, including when the lookup failed, so a new row is added.
    if (existingPushToken == null)
    {
      insertiOSSelfServicePushToken(device, pushToken, pushCapableApp);
    }
    else if (!existingPushToken.getPushCapableApplication().equals(pushCapableApp))
    {
      // the application that corresponds to this token has changed. Need to replace whole record to account for this.
      removeiOSSelfServicePushToken(device);
      insertiOSSelfServicePushToken(device, pushToken, pushCapableApp);
    }
    else if (!existingPushToken.getPushToken().equals(pushToken))
    {
      // Matches only the Self Service application values for the device.
      String sql = "UPDATE application_push_tokens SET push_token=?, application=? WHERE target_id=? AND target_object_id=? AND application IN "
          + inClauseForiOSSelfService;
      PreparedStatement ps = null;

      try
      {
        ps = DataSource.prepareStatementForExecute(sql);
        ps.setString(1, pushToken);
        // Writes the application as well, although on this path it already matches the stored one.
        ps.setInt(2, pushCapableApp.getValue());
        ps.setInt(3, device.getID());
        // Rows are written with the mobile device type constant, while the read and delete methods
        // filter on device.getObjectID(); these must match, or the existing record is not found
        // and a second one is inserted.
        ps.setInt(4, ObjectConstants.TYPE_MOBILE_DEVICE);

        DataSource.execute(ps);
      }
      catch (Exception t)
      {
        jamfLog.error("Error updating iOS Self Service push token for mobile device ID " + device.getID(), t);
      }
      finally
      {
        DataSource.closeStatement(ps);
      }
    }
  }

  private static void insertiOSSelfServicePushToken(ManagementShell device, String pushToken,
      PushCapableApplication pushCapableApp)
  {
    // No duplicate check; the callers above make sure no Self Service row exists first.
    String sql = "INSERT INTO application_push_tokens (target_id, target_object_id, application, push_token) VALUES (?, ?, ?, ?)";
    PreparedStatement ps = null;

    try
    {
      ps = DataSource.prepareStatementForExecute(sql);
      ps.setInt(1, device.getID());
      ps.setInt(2, ObjectConstants.TYPE_MOBILE_DEVICE);
      ps.setInt(3, pushCapableApp.getValue());
      ps.setString(4, pushToken);

      DataSource.execute(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error adding iOS Self Service push token for mobile device ID " + device.getID(), t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  /**
   * return the current iOS Self Service push token that corresponds to the device passed in
   * 
   * @param device
   * @return the current Self Service push token for the device provided, or null if none was found
   */
  public static ApplicationPushToken getiOSSelfServicePushToken(MobileDevice device)
  {
    ApplicationPushToken pushToken = null;
    String sql = "SELECT * FROM application_push_tokens WHERE target_id=? AND target_object_id=? AND application IN "
        + inClauseForiOSSelfService;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      ps = DataSource.prepareStatementForExecuteQuery(sql);
      ps.setInt(1, device.getID());
      ps.setInt(2, device.getObjectID());

      rs = DataSource.executeQuery(ps);

      // even though none of these columns are unique, we're still only expecting one record per query, so
      // we can always use the information from the first set of records returned
      if (rs.next())
      {
        // Columns are mapped by the ApplicationPushToken constructor, which is why SELECT * is
        // used.
        pushToken = new ApplicationPushToken(rs);
      }

    }
    catch (Exception t)
    {
      jamfLog.error("Error obtaining iOS Self Service push token for " + device, t);
    }
    finally
    {
      DataSource.closeResultSet(ps, rs);
    }

    // Null when nothing matched or the query failed.
    return pushToken;
  }

  public static void removeApplicationPushTokens(ManagementShell managementShell)
  {
    // No application filter, so this removes the device's tokens for every application, not only
    // Self Service.
    String sql = "DELETE FROM application_push_tokens WHERE target_id=? AND target_object_id=?";
    PreparedStatement ps = null;

    try
    {
      ps = DataSource.prepareStatementForExecute(sql);
      ps.setInt(1, managementShell.getID());
      ps.setInt(2, managementShell.getObjectID());

      DataSource.execute(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error removing applicaiton push tokens for " + managementShell, t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  public static void removeiOSSelfServicePushToken(MobileDevice md)
  {
    String sql = "DELETE FROM application_push_tokens WHERE target_id=? AND target_object_id=? AND application IN "
        + inClauseForiOSSelfService;
    PreparedStatement ps = null;

    try
    {
      ps = DataSource.prepareStatementForExecute(sql);
      ps.setInt(1, md.getID());
      ps.setInt(2, md.getObjectID());

      DataSource.execute(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error removing iOS SS applicaiton push token for " + md, t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  private static String generateInClauseForiOSSelfService()
  {
    List<Integer> selfServicePushCapableAppValues = new LinkedList<Integer>();
    selfServicePushCapableAppValues.add(PushCapableApplication.IOS_SELF_SERVICE_APPSTORE.getValue());
    selfServicePushCapableAppValues.add(PushCapableApplication.IOS_SELF_SERVICE_DEVELOPER.getValue());
    selfServicePushCapableAppValues.add(PushCapableApplication.IOS_SELF_SERVICE_ENTERPRISE.getValue());

    // For example, three values produce one parenthesized list that is appended after "IN" in each
    // Self Service query.
    return SQLUtils.generateInClause(selfServicePushCapableAppValues);
  }
}
