/*
 * Handles a token update from a user channel by storing the new push token and push magic on the
 * user push token and saving it. On a successful save, it clears queued feedback errors, raises a
 * push capability event and moves pending computer install commands onto the user token. The
 * save's outcome decides only which follow-up steps run. process returns true for any user-type
 * device and false only for a missing device or another device type.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.UserPushCapabilityChanged;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UserTokenUpdate extends TokenUpdate {
   private static Logger jamfLog = Logger.getLogger(UserTokenUpdate.class);

   public UserTokenUpdate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist, String invitationID) {
      super(mdmSignature, requestContent, device, plist, true, invitationID);
   }

   public boolean process(HttpServletRequest request, HttpServletResponse response) {
      jamfLog.debug("Processing UserTokenUpdate for " + this.getDevice());
      if (this.getDevice() == null) {
         return false;
      } else {
         if (this.getDevice().getManageableType() == DeviceType.USER) {
            UserPushToken token = (UserPushToken)this.getDevice();
            String newToken = convertToken(this.getToken());
            // A blank converted token is only logged, not rejected; it is still stored below and
            // overwrites the previous token. The two log lines differ only in whether the old
            // token is shown.
            if (StringUtils.isBlank(newToken)) {
               if (StringUtils.isBlank(token.getAPNToken())) {
                  jamfLog.warn("Blank APN Token Submitted for UserPushToken: " + token);
               } else {
                  jamfLog.warn("Blank APN Token Submitted for UserPushToken: " + token + ", " + token.getAPNToken() + " -> " + newToken);
               }
            }

            // Both values must be set on the object before updateToken, because the update saves
            // the object as it stands.
            token.setApnToken(newToken);
            token.setPushMagic(this.getPushMagic());
            if (this.updateToken(token)) {
               jamfLog.info("Updated UserPushToken: " + token);
               // Feedback errors are cleared, the event raised and installs restarted only when
               // the update succeeded.
               UpdateMDMCommandQueue.clearFeedbackErrorsForDevice(this.getDevice());
               User user = UserHelper.getUserById(token.getUserID());
               // No event is sent when no user matches the token's user ID.
               if (user != null) {
                  this.sendEventNotification(user);
               }

               this.restartAppInstalls(token);
            } else {
               jamfLog.info("Update UserPushToken Failed: " + token);
            }

            jamfLog.debug("Finished processing UserTokenUpdate for " + this.getDevice());
            // True is returned even when the update failed; the failure is only logged.
            return true;
         } else {
            jamfLog.warn("Unable to update user token for device type " + this.getDevice().getManageableType());
            return false;
         }
      }
   }

   /**
    * Builds the event only when a monitor is registered for this event type, so nothing is created
    * when none listen.
    */
   private void sendEventNotification(User user) {
      if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.UserPushCapabilityChanged)) {
         JAMFEventNotificationCenter.getInstance().eventOccurred(new UserPushCapabilityChanged(user.getEventObject(), true));
      }

   }

   /**
    * The update runs first, but the inventory request and check-in notification are sent whatever
    * it returns; the caller gets only the update's result. No account is passed to the inventory
    * request.
    */
   private boolean updateToken(UserPushToken token) {
      boolean output = token.update();
      ComputerHelper.requestMDMInventoryUpdate((Account)null, token.getID(), MDMCapableType.User);
      MdmApnsConnectionHelper.sendCheckInNotification(token);
      return output;
   }

   /**
    * Expects the token to have a linked computer, since its ID is read without a null check.
    */
   private void restartAppInstalls(UserPushToken token) {
      List<MobileDeviceManagementCommand> commands = ComputerHelper.lookupPendingComputerInstallApplicationCommands(token.getComputer().getID());
      // With no pending install commands the SQL step is skipped, but the check-in notification at
      // the end is still sent.
      if (!commands.isEmpty()) {
         PreparedStatement ps = null;

         try {
            // Moves every command row of this computer whose profile_id and computer_profile_id
            // are both not -6 onto the user push token, and sets computer_id and
            // command_valid_after_epoch to -1. This covers all matching rows, not only the
            // looked-up list. Rows with NULL in either column do not match, since <> with NULL is
            // not true.
            String sql = "UPDATE mobile_device_management_commands SET computer_user_pushtoken_id = ?, computer_id = ?, command_valid_after_epoch = ? WHERE computer_id = ? AND profile_id <> ? AND computer_profile_id <> ?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, token.getID());
            ps.setInt(2, -1);
            ps.setInt(3, -1);
            ps.setInt(4, token.getComputer().getID());
            ps.setInt(5, -6);
            ps.setInt(6, -6);
            DataSource.execute(ps);
            // Commands are marked active only after the SQL update succeeds. Any exception skips
            // this step and is logged, and the statement is closed either way.
            MDMHelper.markActive(commands, true);
         } catch (Exception e) {
            jamfLog.error("Failed to restart installs on TokenUpdate " + e.toString(), e);
         } finally {
            DataSource.closeStatement(ps);
         }
      }

      PushNotificationUtility.sendCheckInNotifications(CollectionUtils.arrayListWithObjects(new UserPushToken[]{token}), false);
   }
}
