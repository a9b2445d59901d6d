/*
 * Records the outcome of a policy run reported by a computer. processContent reads the request and
 * flags a policy execution error from the request status. It sets the reported IP on the computer
 * and merges autorun package additions and exceptions. It then writes a log with one action per
 * event and, when a log was written, a policy history entry that points to it. The fields policyId
 * and policyError, set in processContent, later feed getAfterEventNotification, and the computer
 * field caches the inflated computer for every getComputer call. A failed run also sends a user
 * notification listing the events and linking to the policy log.
 */
package com.pelreren.jss.client.communication.actions.policy;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.beans.SubmitPolicyLogRequest;
import com.pelreren.communication.beans.SubmitPolicyLogResponse;
import com.pelreren.eventnotifications.events.ComputerPolicyFinished;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.AutoRunDataHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogAction;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHTMLResponse;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.policy.history.PolicyHistory;
import com.pelreren.jss.objects.policy.history.PolicyHistoryHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.submitpolicylogrequest")
public class SubmitPolicyLogAction extends ClientCommunicationAction
{
    private final static Logger jamfLog = Logger.getLogger(SubmitPolicyLogAction.class);

    /**
     * Filled lazily by getComputer. submitLog reads it directly, which works because
     * processContent calls getComputer first.
     */
    private Computer computer = null;
    /**
     * Kept as a field so getAfterEventNotification can report which policy finished.
     */
    private int policyId = -1;
    /**
     * Read by getAfterEventNotification, which reports success as its negation.
     */
    private boolean policyError = false;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        SubmitPolicyLogRequest submitLog = getRequestContent().getCommandData()
                .getSubmitPolicyLog();

        policyId = submitLog.getId();

        int computerId = getComputer().getID();
        String username = submitLog.getUsername();
        String reportedIp = submitLog.getReportedIp();
        String version = submitLog.getVersion();
        List<String> events = submitLog.getEvents().getEvent();
        List<Integer> addPackages = submitLog.getPackageIdsToAddToAutorun().getAddPackageId();
        List<Integer> removePackages = submitLog.getPackageIdsToRemoveFromAutorun().getRemovePackageId();
        // isTruncated can be null, so the null check avoids an unboxing exception, and a missing
        // flag counts as not truncated.
        boolean logTruncated = false;
        if (submitLog.isTruncated() != null)
        {
            logTruncated = submitLog.isTruncated();
        }

        // Only a status whose code is PolicyExecutionError marks the run as failed. Its extended
        // message then becomes the error text, which may still be empty.
        policyError = false;
        String errorMessage = null;
        if (getRequestContent().getStatus() != null)
        {
            Status s = getRequestContent().getStatus();
            if (s.getCode() == StatusCode.PolicyExecutionError)
            {
                errorMessage = s.getExtendedMessage();
                policyError = true;
            }
        }


        // submitLog accepts a null account and then leaves the log's user ID unset.
        Account user = AccountHelper.getUserByName(username);

        updateComputerIp(getComputer(), reportedIp);

        updateAutorunPackages(computerId, addPackages, removePackages);

        int logId = submitLog(policyId, computerId, user, version, policyError, errorMessage, events);

        // submitLog returns -1 when the policy ID is not above zero or the policy is not found. In
        // that case no history entry is written.
        if (logId != -1)
        {
            enterPolicyHistory(policyId, computerId, username, logId, logTruncated);
        }

        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SUBMITPOLICYLOGRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        ResponseCommandData response = getResponseContent().getCommandData();
        response.setSubmitPolicyLog(new SubmitPolicyLogResponse());

        return CollectionUtils.<ResponseContent>arrayListWithObjects(getResponseContent());
    }

    /**
     * Autorun data is loaded and saved only when at least one list is non-empty, and nothing
     * happens if no data exists for the computer.
     */
    private void updateAutorunPackages(Integer computerID, List<Integer> addPackages, List<Integer> removePackages)
    {
        if (!addPackages.isEmpty() || !removePackages.isEmpty())
        {
            AutoRunData autorunData = AutoRunDataHelper.getAutoRunDataFromPrestageAndComputer(-1, computerID);
            if (autorunData != null)
            {
                boolean hasChanged = false;
                if (!addPackages.isEmpty())
                {
                    // Removing and then adding keeps each incoming ID once and moves it to the
                    // end. For example, additions [3, 5] merged with [5, 7] become [3, 5, 7].
                    autorunData.getPackageAdditions().removeAll(addPackages);
                    autorunData.getPackageAdditions().addAll(addPackages);
                    hasChanged = true;
                }
                if (!removePackages.isEmpty())
                {
                    autorunData.getPackageExceptions().removeAll(removePackages);
                    autorunData.getPackageExceptions().addAll(removePackages);
                    hasChanged = true;
                }
                // hasChanged is true whenever either list was non-empty, even if the merged
                // contents end up the same.
                if (hasChanged)
                {
                    new AutoRunDataHelper().update(autorunData, null);
                }
            }
        }
    }

    public boolean isValidSignatureRequired()
    {
        return true;
    }

    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        if (getComputer() == null)
        {
            throw new DeviceNotFoundException();
        }
    }

    /**
     * Inflates the device only once and caches the result. It returns null when the device is not
     * a ComputerShell, and verifyContent turns that into DeviceNotFoundException.
     */
    private Computer getComputer()
    {
        if (computer == null && getDevice() instanceof ComputerShell)
        {
            computer = ((ComputerShell) getDevice()).inflate();
        }
        return computer;
    }

    /**
     * Only sets the value on the in-memory computer object.
     */
    private void updateComputerIp(Computer comp, String reportedIp)
    {
        comp.setReportedIpAddress(reportedIp);
    }

    private int submitLog(int policyId, int computerId, Account user, String version, boolean error,
            String errorMessage, List<String> events)
    {
        // Returns the new log's ID, or -1 when there is no usable policy.
        if (policyId > 0)
        {
            Policy policy = PolicyHelper.getPolicyById(policyId);
            if (policy != null)
            {
                Log log = new Log();
                // The log is created before its fields are set, and its ID is read below for each
                // action; LogHelper.update then stores the filled-in log with its actions.
                LogHelper.create(log);
                Policy.PolicyCreatedByType createdBy = policy.getCreatedBy();
                // ClientApp maps to "Remote" and JSS maps to "Policy". Any other creator leaves
                // the type unset.
                if (createdBy == Policy.PolicyCreatedByType.ClientApp)
                {
                    log.setType("Remote");
                }
                else if (createdBy == Policy.PolicyCreatedByType.JSS)
                {
                    log.setType("Policy");
                }

                if (user != null)
                {
                    log.setUserID(user.getID());
                }
                log.setComputerID(computerId);
                log.setDateEntered(new java.util.Date());
                log.setError(error);

                if (!StringUtils.isEmpty(errorMessage))
                {
                    jamfLog.error("Policy Error: " + errorMessage);
                }

                // Each action's order is its index in the reported list, so events ["a", "b"] get
                // orders 0 and 1.
                for (int i = 0; i < events.size(); i++)
                {
                    LogAction logAction = new LogAction();
                    logAction.setLogID(log.getID());
                    logAction.setAction(events.get(i));
                    logAction.setEventOrder(i);
                    log.addLogAction(logAction);
                }

                LogHelper.update(log);

                // Passes the cached computer field, not the computerId argument.
                if (error)
                {
                    sendFailureNotification(policyId, computer, events, errorMessage);
                }

                return log.getID();
            }
        }
        return -1;
    }

    private boolean enterPolicyHistory(int policyId, int computerId, String username, int logId, boolean logTruncated)
    {
        // Follows the same pattern as the log: create first, fill in the fields, then update.
        PolicyHistory history = new PolicyHistory();
        new PolicyHistoryHelper().create(history);
        history.setSelfServiceObjectId(policyId);
        history.setComputerId(computerId);
        history.setUsername(username);
        history.setLogId(logId);
        history.setDateCompleted(new java.util.Date());
        history.setLogTruncated(logTruncated);

        new PolicyHistoryHelper().update(history);

        return true;
    }


    public EventType getAfterEventNotification()
    {
        // Calls getComputer, so it relies on the device having inflated to a computer.
        ComputerPolicyFinished cpf = new ComputerPolicyFinished(getComputer().getEventObject());
        cpf.setPolicyID(policyId);
        cpf.setSuccessful(!policyError);
        return cpf;
    }

    /**
     * The callback builds the subject and message from the policy, computer, events and error text
     * captured here, and CRLF is used as the line separator throughout.
     */
    public void sendFailureNotification(int policyId, final ComputerShell computer, final List<String> events,
            final String errorMessage)
    {
        final Policy policy = PolicyHelper.getPolicyById(policyId);
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.POLICY_ERROR, policy,
                new UserNotificationService.UserNotificationCallback()
        {
            public String getSubject()
            {
                return "Error Occurred While Running Policy \"" + policy.getName() + "\" on Computer \"" +
                        computer.getName() + "\"";
            }

            public String getMessage()
            {
                String message = "An error occurred while running the policy \"" + policy.getName() +
                        "\" on the computer \"" + computer.getName() + "\".\r\n\r\n";

                // A blank error text omits the Error line but still lists the events.
                if (StringUtils.isNotBlank(errorMessage))
                {
                    message += "Error: " + errorMessage + "\r\n\r\n";
                }

                message += "Actions from policy log:\r\n";

                for (String event : events)
                {
                    message += "\t" + event + "\r\n";
                }

                // Adding "&o=l" to the policy URI points the link at the policy's log.
                message += "\r\nThe complete policy log is available in the JSS at:\r\n" + getPolicyURI(policy) +
                        "&o=l" + "\r\n";

                message += "\r\n\r\nComputer Info: ";
                message += "\r\nID:\t\t" + computer.getID();
                message += "\r\nIP Address:\t" + computer.getReportedIpAddress();
                message += "\r\nSerial Number:\t" + computer.getSerialNumber();

                return message;
            }
        });
    }

    private String getPolicyURI(Policy policy)
    {
        // Uses the HTTPS form of the configured server URL.
        String jssUrl = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();

        // Ensures a single slash before the respond-to URI. A base without a trailing slash gets
        // one, so the result has the form base + "/" + URI + "?id=" + the policy ID.
        if (!jssUrl.endsWith("/"))
        {
            jssUrl += "/";
        }

        return jssUrl + new PolicyHTMLResponse().getRespondToURI() + "?id=" + policy.getID();
    }
}
