/*
 * Builds an Android check-in reply holding a lock device command that carries only the command
 * UUID.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandLockDevice;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.objects.AppleMDMCapable;

public class AndroidDeviceLockResponse extends MDMResponseClientCommAction {
   public AndroidDeviceLockResponse(String commandUUID, AppleMDMCapable device) {
      super(commandUUID, device);
   }

   /**
    * No other fields are set on the lock command; it is wrapped in commands, a check-in response
    * and command data.
    */
   protected ResponseCommandData getCommandData() {
      AndroidCommandLockDevice command = new AndroidCommandLockDevice();
      command.setUuid(this.getCommandUUID());
      AndroidCommands commands = new AndroidCommands();
      commands.setLockDevice(command);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      return data;
   }
}
