/*
 * Builds an Android check-in reply carrying a clear passcode command with the command UUID and the
 * passcode taken from the stored command.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandClearPasscode;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;

public class AndroidClearPasscodeResponse extends MDMResponseClientCommAction {
   /**
    * Copied from the command when constructed, so later changes to the command's passcode are not
    * picked up.
    */
   private String passcode;

   public AndroidClearPasscodeResponse(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc) {
      super(commandUUID, device);
      this.passcode = mdmc.getPasscode();
   }

   /**
    * Nests the command in commands, then a check-in response, then command data, the same wrapping
    * the other Android replies use.
    */
   protected ResponseCommandData getCommandData() {
      AndroidCommandClearPasscode command = new AndroidCommandClearPasscode();
      command.setUuid(this.getCommandUUID());
      command.setPasscode(this.passcode);
      AndroidCommands commands = new AndroidCommands();
      commands.setClearPascode(command);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      return data;
   }
}
