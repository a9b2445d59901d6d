/*
 * Looks up the FileVault2ComputerKey records for the requesting device's id and returns the
 * individual key of the first record, or an empty string when there is none. The request must be
 * validly signed; verifyContent adds no checks of its own.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.FileVaultInformationResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.filevaultinformationrequest")
public class FileVaultInformationAction extends ClientCommunicationAction {
    private static final Logger jamfLog = Logger.getLogger(FileVaultInformationAction.class);


    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        jamfLog.debug("Requsting file vault info for computer: " + getDevice().getID());

        FileVaultInformationResponse response = new FileVaultInformationResponse();

        // The key defaults to empty, so the response carries a key value even for a computer with
        // no stored keys.
        String key = "";
        List<FileVault2ComputerKey> keys =
                FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(Integer.valueOf(getDevice().getID()), null);
        if (!keys.isEmpty()) {
            key = keys.get(0).getIndividualKey();
        }

        response.setFileVaultKey(key);

        // The command data is set on the shared response content, and the same object is then
        // filled and returned.
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setFileVaultInformation(response);

        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // No verification needed
    }
}
