/*
 * Builds an Android check-in reply with an update inventory command carrying only the command
 * UUID.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandUpdateInventory;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.objects.AppleMDMCapable;

public class AndroidUpdateInventoryResponse extends MDMResponseClientCommAction {
   public AndroidUpdateInventoryResponse(String commandUUID, AppleMDMCapable device) {
      super(commandUUID, device);
   }

   /**
    * The command is nested in commands, a check-in response and command data, and nothing else is
    * set.
    */
   protected ResponseCommandData getCommandData() {
      AndroidCommandUpdateInventory command = new AndroidCommandUpdateInventory();
      command.setUuid(this.getCommandUUID());
      AndroidCommands commands = new AndroidCommands();
      commands.setUpdateInventory(command);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      return data;
   }
}
