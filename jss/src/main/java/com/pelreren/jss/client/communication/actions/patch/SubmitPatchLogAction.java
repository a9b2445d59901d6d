/*
 * Records the client's report of a finished patch policy by stamping the computer's last patch
 * update time. It then writes the reported installed version into either a named application or an
 * extension attribute and saves the computer with recalculation. The reply is an empty
 * acknowledgement, and afterwards a ComputerPolicyFinished event carries the patch policy id.
 * getComputer inflates the device's ComputerShell once and caches it in the computer field.
 * processContent reads that field directly, so getComputer must have run before the update loops.
 */
package com.pelreren.jss.client.communication.actions.patch;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SubmitPatchPolicyLogRequest;
import com.pelreren.communication.beans.SubmitPatchPolicyLogResponse;
import com.pelreren.eventnotifications.events.ComputerPolicyFinished;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Instant;

/**
 * This action accepts the patch policy log from the client and updates the reported version of the patched
 * application or extension attribute on the computer.
 */

@ActionMapping(command = "com.pelreren.jamf.submitpatchpolicylogrequest")
public class SubmitPatchLogAction extends ClientCommunicationAction
{
    private static final Logger jamfLog = Logger.getLogger(com.pelreren.jss.client.communication.actions.patch.SubmitPatchLogAction.class);
    /**
     * An instance helper performs the saves, while the last patch update goes through a static
     * ComputerHelper call.
     */
    private ComputerHelper computerHelper = new ComputerHelper();
    /**
     * Cache for the inflated computer. It stays null until getComputer finds a ComputerShell
     * device.
     */
    private Computer computer = null;
    /**
     * Stays -1 until processContent reads the log. An event built before that would carry -1.
     */
    private int patchPolicyId = -1;
    /**
     * Starts true. It gates the update block and is sent as the event's success flag.
     */
    private boolean policyCompleted = true;

    @Override
    public List<ResponseContent> processContent()
            throws JSSCommunicationException
    {

        SubmitPatchPolicyLogRequest submitLog = getRequestContent().getCommandData().getSubmitPatchPolicyLog();

        patchPolicyId = submitLog.getId();
        submitLog.getEvents().getEvent();

        if (policyCompleted) {
            // This getComputer call also fills the computer field that the loops below use
            // directly.
            ComputerHelper.updateLastPatchUpdate(getComputer(), Instant.now().getMillis());

            String installedVersion = submitLog.getInstalledVersion();
            String appName = submitLog.getAppName();
            int eaId = submitLog.getExtensionAttributeId();

            // A blank version only logs an error. Nothing else on the computer changes, and the
            // post is still acknowledged.
            if (StringUtils.isNotBlank(installedVersion)) {
                // The app name wins over the extension attribute id. If both are present, only the
                // application is updated.
                if (StringUtils.isNotBlank(appName)) {
                    //find the app in the computer object and set the version string
                    for (ComputerApplication app : computer.getApplications()) {
                        // The name match is exact and case-sensitive, and only the first match is
                        // changed. With no match, the save still runs with the applications
                        // unchanged.
                        if (app.getName().equals(appName)) {
                            app.setVersion(installedVersion);
                            break;
                        }
                    }

                    computerHelper.update(computer, null, CRUDHelper.UpdateCriteria.APPLICATIONS, CRUDHelper.UpdateCriteria.RECALCULATE);

                } else if (eaId != -1) {
                    for (ComputerExtensionAttribute ea : computer.getExtensionAttributes()) {
                        if (eaId == ea.getID()) {
                            ea.setValueOnClient(installedVersion);
                            break;
                        }
                    }

                    // Only the extension attribute criteria and recalculation are passed, so the
                    // applications are not part of this save.
                    computerHelper.update(computer, null, CRUDHelper.UpdateCriteria.EXTENSION_ATTRIBUTES, CRUDHelper.UpdateCriteria.RECALCULATE);

                }
            } else {
                jamfLog.error("No version was reported back from the patch policy log, " +
                        "unable to update app version");
            }
        }

        //Acknowledge the post with an empty response
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SUBMITPATCHPOLICYLOGRESPONSE);
        // The new data object replaces any earlier one, and the empty patch log response is hung
        // on it so the client gets its typed acknowledgement.
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        response.setSubmitPatchPolicyLog(new SubmitPatchPolicyLogResponse());

        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid)
            throws JSSCommunicationException
    {
        if (getComputer() == null) {
            throw new DeviceNotFoundException();
        }
    }

    private Computer getComputer()
    {
        // Only a ComputerShell is inflated. Any other device type returns null, which makes
        // verifyContent throw DeviceNotFoundException.
        if (computer == null && getDevice() instanceof ComputerShell)
            computer = ((ComputerShell) getDevice()).inflate();

        return computer;
    }

    @Override
    public EventType getAfterEventNotification()
    {
        // This relies on getComputer returning non-null, which verifyContent has already required.
        ComputerPolicyFinished cpf = new ComputerPolicyFinished(getComputer().getEventObject());
        cpf.setPolicyID(patchPolicyId);
        cpf.setSuccessful(policyCompleted);

        return cpf;
    }
}
