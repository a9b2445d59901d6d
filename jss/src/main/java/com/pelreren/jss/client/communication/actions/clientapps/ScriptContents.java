/*
 * Returns the stored contents of a script, chosen by the script ID in the request. verifyContent
 * first checks that the request has a Retrieve Script Data section and that the ID matches a
 * script, and throws InvalidContentException if not. processContent then looks the script up again
 * and copies its contents into the response. A signature is required only when no account was
 * resolved for the request.
 */
package com.pelreren.jss.client.communication.actions.clientapps;

import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.RetrieveScriptDataResponse;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.retrievescriptdatarequest")
public class ScriptContents extends ClientCommunicationAction {
  private static final Logger jamfLog = Logger.getLogger(ScriptContents.class);

  @Override
  public List<ResponseContent> processContent() throws JSSCommunicationException {
    RequestContent requestContent = getRequestContent();
    ResponseContent responseContent = getResponseContent();

    responseContent.setCommandData(new ResponseCommandData());

    RetrieveScriptDataResponse response = new RetrieveScriptDataResponse();

    // No null check is made here; this step relies on verifyContent having confirmed that the
    // section exists and that the ID resolves.
    int scriptID = requestContent.getCommandData().getRetrieveScriptData().getScriptID();
    jamfLog.debug("Found script id=" + scriptID + ", returning contents");

    response.setScriptData(ScriptHelper.getScriptByID(scriptID).getScriptContents());
    responseContent.getCommandData().setRetrieveScriptData(response);

    return CollectionUtils.arrayListWithObjects(responseContent);
  }

  @Override
  public boolean isValidSignatureRequired() {
    // an admin application shows its account; any other caller must be a device that signs
    return getUser() == null;
  }

  @Override
  public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
    // Both levels are checked before the ID is read, so a request without command data is reported
    // as missing its section rather than failing.
    if (getRequestContent().getCommandData() == null
        || getRequestContent().getCommandData().getRetrieveScriptData() == null) {
      throw new InvalidContentException("A Retrieve Script Data section could not be found.");
    }
    int scriptID = getRequestContent().getCommandData().getRetrieveScriptData().getScriptID();
    // The same lookup is repeated in processContent; a null result here stops the request before
    // any response is built.
    if (ScriptHelper.getScriptByID(scriptID) == null) {
      throw new InvalidContentException("No script found for id=" + scriptID);
    }
  }
}
