/*
 * Builds an Android check-in reply with an enforce encryption command that carries the encryption
 * flag and server URL given to the constructor.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.communication.beans.AndroidCheckinResponse;
import com.pelreren.communication.beans.AndroidCommandEnforceEncryption;
import com.pelreren.communication.beans.AndroidCommands;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.jss.mdm.actions.MDMResponseClientCommAction;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.UUID;

public class AndroidEnforceEncryptionResponse extends MDMResponseClientCommAction {
   /**
    * Holds the constructor's isEncryptionEnforced value under a different name; it is sent as the
    * command's encryption enabled flag.
    */
   private boolean isEncryptionEnabled;
   private String jssUrl;

   public AndroidEnforceEncryptionResponse(String commandUUID, AppleMDMCapable device, boolean isEncryptionEnforced, String jssUrl) {
      super(commandUUID, device);
      this.isEncryptionEnabled = isEncryptionEnforced;
      this.jssUrl = jssUrl;
   }

   protected ResponseCommandData getCommandData() {
      AndroidCommandEnforceEncryption command = new AndroidCommandEnforceEncryption();
      command.setEncryptionEnabled(this.isEncryptionEnabled);
      command.setJssURL(this.jssUrl);
      // The UUID is a new random value on each call rather than the command UUID passed to the
      // constructor, so two calls give different UUIDs.
      command.setUuid(UUID.randomUUID().toString());
      AndroidCommands commands = new AndroidCommands();
      commands.setEnforceEncryption(command);
      AndroidCheckinResponse response = new AndroidCheckinResponse();
      response.setCommands(commands);
      ResponseCommandData data = new ResponseCommandData();
      data.setAndroidCheckin(response);
      return data;
   }
}
