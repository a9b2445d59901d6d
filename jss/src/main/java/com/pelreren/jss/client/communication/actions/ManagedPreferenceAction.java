/*
 * Returns the managed preference profiles that apply to a requesting computer as XML, after
 * recording the computer's addresses. verifyContent must pass first: it requires the resolved
 * device to be a computer and the request to carry a managed preferences block, which
 * processContent and updateDevice then read without null checks. processContent loads the detailed
 * computer into a field and saves it through updateDevice. It then renders each enabled in-scope
 * profile. A failure while gathering profiles is logged, and the response keeps whatever was added
 * before it.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.ManagedPreference;
import com.pelreren.communication.beans.ManagedPreferencesResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.UsageLogHelper;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfileHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

@ActionMapping(command = "com.pelreren.jamf.managedpreferencesrequest")
public class ManagedPreferenceAction extends ClientCommunicationAction {

    private static final org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(ManagedPreferenceAction.class);
    /**
     * Filled by processContent before updateDevice runs; updateDevice reads it, so calling
     * updateDevice first would act on a null computer.
     */
    private Computer computer;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {

        // Replaces the resolved device with its detailed computer record, looked up by the same
        // ID.
        computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());

        updateDevice();

        String username = getRequestContent().getCommandData().getManagedPreferences().getUsername();
        ResponseContent rc = getResponseContent();
        ResponseCommandData cd = new ResponseCommandData();
        rc.setCommandData(cd);

        ManagedPreferencesResponse response = new ManagedPreferencesResponse();

        try {
            // Scope is judged from the computer and the request's username, over the full list of
            // profiles from the helper.
            List<ManagedPreferenceProfile> scopedProfiles = DeployableObject.getInScope(computer, username, ManagedPreferenceProfileHelper.getProfiles());

            for (ManagedPreferenceProfile profile : scopedProfiles) {
                if (profile.isEnabled()) {
                    ManagedPreference mp = new ManagedPreference();
                    // A null, empty or whitespace-only username gives "computer"; any other text
                    // gives "user". For example, "  " yields "computer".
                    mp.setMcxXML(profile.toXML(StringUtils.isNotBlank(username) ? "user" : "computer"));
                    response.getManagedPreference().add(mp);
                }
            }

        } catch (Exception e) {
            // Catches any exception from scoping or XML rendering, so the request still succeeds
            // with the profiles added up to that point.
            jamfLog.error("Error while getting scoped profiles for computer: " + computer.getID(), e);
        }

        cd.setManagedPreferences(response);

        return CollectionUtils.arrayListWithObjects(rc);
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    public void updateDevice() {
        // The reported address comes from the request body, while the stored IP address is the
        // remote address of the connection.
        computer.setReportedIpAddress(getRequestContent().getCommandData().getManagedPreferences().getIpAddress());
        computer.setIpAddress(getRemoteIP());
        UsageLogHelper.insertUsageLog(computer, "policy", "");
        NetworkSegmentHelper.updateComputerNetworkSegment(computer);
        computer.update(null, CRUDHelper.UpdateCriteria.RECALCULATE);      // always recalculate after a managed preferences request

    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // A null device and a non-computer device both end in DeviceNotFoundException.
        if (getDevice() != null && getDevice() instanceof ComputerShell) {
            if (getRequestContent().getCommandData().getManagedPreferences() == null) {
                throw new InvalidContentException();
            }
        } else {
            throw new DeviceNotFoundException();
        }
    }
}
