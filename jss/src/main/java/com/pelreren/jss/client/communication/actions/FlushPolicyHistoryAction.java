/*
 * Deletes the policy history of the requesting computer by reusing the retention policy code.
 * processContent loads the retention policy qualified by "policy", sets its age to zero days, and
 * replaces its rules with a single qualifier rule matching computer_id to the device's id. It then
 * runs that policy at once through RetentionPolicyExecutor. verifyContent limits this to
 * ComputerShell devices, and the request must be signed.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.FlushPolicyHistoryResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyHelper;
import com.pelreren.jss.objects.system.retentionpolicy.RetentionPolicyThread;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.utils.DateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ActionMapping(command = "com.pelreren.jamf.flushpolicyhistoryrequest")
public class FlushPolicyHistoryAction extends ClientCommunicationAction {
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        final RetentionPolicy policy = RetentionPolicyHelper.getRetentionPolicyByQualifier("policy");
        // For this run the age is set to zero days, replacing whatever age the loaded policy had.
        policy.setAge(0);
        policy.setAgeUnit(DateUtils.SQLInterval.DAY);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("qualifierColumn", "computer_id");
        parameters.put("qualifier", getDevice().getID());

        // Clearing first leaves the qualifier rule as the only rule, which limits the run to rows
        // whose computer_id equals this device's id.
        policy.getRules().clear();
        policy.getRules().add(new RetentionPolicyRuleDescriptor("qualifier", parameters));

        new RetentionPolicyThread.RetentionPolicyExecutor(policy).execute();

        return Arrays.asList(prepareResponse());
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // instanceof is false for null, so a missing device also fails this test and gets
        // DeviceNotFoundException.
        final boolean notComputerShell = !(getDevice() instanceof ComputerShell);

        if (getDevice() == null || notComputerShell) {
            throw new DeviceNotFoundException();
        }
    }

    /**
     * Package-private. It fills the shared response content with the flush command type and an
     * empty FlushPolicyHistoryResponse, and returns that same object.
     */
    ResponseContent prepareResponse() {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_FLUSHPOLICYHISTORYRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setFlushPolicyHistory(new FlushPolicyHistoryResponse());

        return getResponseContent();
    }
}
