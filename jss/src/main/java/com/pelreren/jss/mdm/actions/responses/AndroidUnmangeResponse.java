/*
 * Builds an Android check-in reply with an unmanage command. While building it, the code also
 * marks the command acknowledged and deletes the device's management information, without waiting
 * for a device reply.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandUnmange;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.mdm.enrollment.MDMController;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;

public class AndroidUnmangeResponse extends MDMResponseClientCommAction {

   public AndroidUnmangeResponse(String commandUUID, AppleMDMCapable device) {
      super(commandUUID, device);
   }

   /**
    * Each call also runs the acknowledgement, so the device's management data is removed as soon
    * as the reply is built.
    */
   protected ResponseCommandData getCommandData() {
      AndroidCommandUnmange command = new AndroidCommandUnmange();
      command.setUuid(this.getCommandUUID());
      AndroidCommands commands = new AndroidCommands();
      commands.setUnmanage(command);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      this.autoAcknowledgeCommand();
      return data;
   }

   /**
    * Records the status Acknowledged with -1 and empty strings for the other result fields, then
    * deletes management information. The status is written first, while the device's management
    * data still exists.
    */
   private void autoAcknowledgeCommand() {
      MDMHelper.enterAPNSResultStatusForCommand(this.getCommandUUID(), "Acknowledged", -1, "", "", "", this.getDevice());
      MDMController.deleteManagementInformation(this.getDevice());
   }
}
