/*
 * Decides whether a user-channel authenticate request can be accepted. It accepts only a user push
 * token whose linked computer already has a non-blank push token, and refuses every other case
 * with a warning.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.plist.parsing.Plist;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UserAuthenticate extends Authenticate {
   private static final Logger jamfLog = Logger.getLogger(UserAuthenticate.class);

   /**
    * Passes true as the fixed flag to the parent constructor; every other argument goes through
    * unchanged.
    */
   public UserAuthenticate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data, String invitationID) {
      super(mdmSignature, requestContent, device, data, true, invitationID);
   }

   public boolean process(HttpServletRequest request, HttpServletResponse response) {
      if (this.getDevice() == null) {
         jamfLog.warn("User authenticate is not applicatable for requests with no device type");
         return false;
      } else {
         if (this.getDevice().getManageableType() == DeviceType.USER) {
            UserPushToken upt = (UserPushToken)this.getDevice();
            // Accepts only when the computer is present and its push token is non-null, non-empty
            // and not only whitespace.
            return upt.getComputer() != null && StringUtils.isNotBlank(upt.getComputer().getPushToken());
         } else {
            jamfLog.warn("User authenticate is not applicatable for device type: " + this.getDevice().getManageableType());
            return false;
         }
      }
   }
}
