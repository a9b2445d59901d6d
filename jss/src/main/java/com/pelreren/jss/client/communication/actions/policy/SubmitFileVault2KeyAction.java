/*
 * Stores a FileVault 2 recovery key reported by the calling device. It looks up the disk
 * encryption configuration named in the request and takes that configuration's certificate ID if
 * there is one. It then creates a new key record for the computer, or reuses the first active or
 * deleted record, and marks it valid and not deleted. The saved key and the configuration then
 * update the computer's FileVault 2 details, the computer is saved, and the client gets an empty
 * submit-key response. processContent calls getDevice().getID() without a null check, and
 * verifyContent is where a missing device becomes a DeviceNotFoundException.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SubmitFileVault2KeyRequest;
import com.pelreren.communication.beans.SubmitFileVault2KeyResponse;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.submitfilevault2keyrequest")
public class SubmitFileVault2KeyAction extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(SubmitFileVault2KeyAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();

        SubmitFileVault2KeyRequest fv2Req = request.getCommandData().getSubmitFileVault2Key();
        int computerId = getDevice().getID();

        // A configuration ID that does not resolve is only logged, and the key is still saved
        // under the ID the client sent.
        int deId = fv2Req.getDiskEncryptionID();
        DiskEncryption de = DiskEncryptionHelper.getDiskEncryptionByID(deId);
        if (de == null)
        {
            jamfLog.error("DiskEncryption " + deId + " does not exist. Saving individual key anyway.");
        }
        // -1 is stored as the certificate ID when the configuration is missing or has no FileVault
        // 2 certificate.
        int fv2CertId = -1;

        if (de != null && de.getFv2Certificate() != null)
        {
            fv2CertId = de.getFv2Certificate().getID();
        }

        // When the configuration exists, its own ID is stored; otherwise the requested ID is kept.
        if (de != null)
        {
            deId = de.getID();
        }

        String individualKey = fv2Req.getFv2Key();

        FileVault2ComputerKey fv2CompKey = new FileVault2ComputerKey();
        // Active records come first, and deleted ones are looked at only when none is active. This
        // revives an old record instead of adding a second one for the same computer.
        List<Integer> keyIds = FileVault2ComputerKeyHelper.getFileVault2ComputerKeyIDs(Integer.valueOf(computerId));
        if (keyIds.isEmpty()) //we may need to reenable a deleted key
        {
            keyIds = FileVault2ComputerKeyHelper.getDeletedFileVault2ComputerKeyIDs(computerId);
        }
        // With no record at all, a fresh one is created, and the submitted key is stored as-is
        // even when it is null or empty.
        if (keyIds.isEmpty())
        {
            fv2CompKey.setComputerId(computerId);
            fv2CompKey.setDisk(fv2Req.getDisk());
            fv2CompKey.setFileVault2CertificateId(fv2CertId);
            fv2CompKey.setFileVault2Id(deId);
            fv2CompKey.setIndividualKey(individualKey);
            fv2CompKey.setStatus(Computer.FileVault2ValidStatus.VALID);
            fv2CompKey.setKeyDeleted(false);
            fv2CompKey.create(null);
        }
        else
        {
            // Only the first ID is used, and any other records for the computer are left alone.
            // read(null) returns the stored record, which replaces the object that held only the
            // ID.
            fv2CompKey.setID(keyIds.get(0));
            fv2CompKey = fv2CompKey.read(null);

            fv2CompKey.setComputerId(computerId);
            fv2CompKey.setDisk(fv2Req.getDisk());
            fv2CompKey.setFileVault2CertificateId(fv2CertId);
            fv2CompKey.setFileVault2Id(deId);
            if (individualKey != null && !individualKey.isEmpty())
            {
                //if we are submitting a key then we must be supporting individual keys; therefore, we will update the computer's
                //individual key. If we are not supporting individual keys, then this won't have been submitted and we want to
                //keep the existing key.
                fv2CompKey.setIndividualKey(individualKey);
            }
            fv2CompKey.setStatus(Computer.FileVault2ValidStatus.VALID);
            // Clearing the deleted flag is what brings back a record found through the deleted-key
            // lookup.
            fv2CompKey.setKeyDeleted(false);

            fv2CompKey.update(null);
        }

        // de may be null here when the configuration was not found. The save limits itself to the
        // HARD_DRIVES and RECALCULATE update criteria.
        Computer computer = ComputerHelper.lookupDetailedComputer(computerId);
        ComputerHelper.updateFileVault2Info(computer, fv2CompKey, de);
        computer.update(null, CRUDHelper.UpdateCriteria.HARD_DRIVES, CRUDHelper.UpdateCriteria.RECALCULATE);

        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SUBMITFILEVAULT_2_KEYRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        response.setSubmitFileVault2Key(new SubmitFileVault2KeyResponse());

        return CollectionUtils.<ResponseContent>arrayListWithObjects(getResponseContent());
    }

    public boolean isValidSignatureRequired()
    {
        return true;
    }

    /**
     * The signature result is not checked here; only the presence of a device is.
     */
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        if (getDevice() == null)
        {
            throw new DeviceNotFoundException();
        }
    }
}
