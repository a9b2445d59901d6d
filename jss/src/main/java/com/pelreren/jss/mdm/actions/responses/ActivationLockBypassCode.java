/*
 * Builds the plist reply for an activation lock bypass code request, made only of the parent
 * action's template.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class ActivationLockBypassCode extends MDMResponsePlistAction {
   public ActivationLockBypassCode(String commandUUID, AppleMDMCapable device) {
      super(commandUUID, device);
   }

   /**
    * Ties this response to the ActivationLockBypassCode command.
    */
   public MDMCommand getRequestType() {
      return MDMCommand.ActivationLockBypassCode;
   }

   /**
    * Adds no keys of its own; the template is returned as created.
    */
   public Plist buildPlist() {
      Plist plist = this.createPlistTemplate();
      return plist;
   }
}
