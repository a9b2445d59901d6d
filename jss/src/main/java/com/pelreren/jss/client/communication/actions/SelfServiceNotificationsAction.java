/*
 * Returns self service notifications for the requesting device and user, moves the returned NEW
 * ones to UNREAD, and reports a badge count. processContent builds a DeployableTarget from the
 * user named in the request and from the computer or mobile device matching the resolved device.
 * It then reads notifications in the requested statuses, updates their status, and reads the badge
 * count after that update. Computers request only NEW messages, and on a user's first login their
 * target's notifications are first marked deleted. Mobile devices request NEW, UNREAD and READ.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceNotificationMessage;
import com.pelreren.communication.beans.SelfServiceNotificationMessages;
import com.pelreren.communication.beans.SelfServiceNotificationStatus;
import com.pelreren.communication.beans.SelfServiceNotificationsRequest;
import com.pelreren.communication.beans.SelfServiceNotificationsResponse;
import com.pelreren.jss.client.communication.actions.selfserviceios.SelfServiceiOSActionRequestVerifier;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotificationHelper;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.selfservicenotificationsrequest")
public class SelfServiceNotificationsAction extends ClientCommunicationAction {

    private static final org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(SelfServiceNotificationsAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        SelfServiceNotificationsResponse notificationsResponse = new SelfServiceNotificationsResponse();
        SelfServiceNotificationsRequest req = getRequestContent().getCommandData().getSelfServiceNotifications();

        // figure out which kind of device we are dealing with
        DeployableTarget target = new DeployableTarget();
        // When no user exists, a placeholder User is built below with just the requested username
        // so the target still names the user.
        User user = UserHelper.getUserByUsername(req.getUsername());
        // if the user doesn't exist in the jss, create an unsaved user carrying just the requested username
        if (user == null) {
            user = new User();
            user.setUsername(req.getUsername());
        }
        target.setUser(user);
        // A mutable list, so the mobile device branch can add statuses to it.
        List<SelfServiceNotificationStatus> requestedMessageStatuses = CollectionUtils.arrayListWithObjects(SelfServiceNotificationStatus.NEW);
        if (getDevice() instanceof ComputerShell) {
            // setComputer returns the target, and the code reassigns it so that later calls use
            // the returned object.
            target = target.setComputer(ComputerHelper.getComputerByID(getDevice().getID()));
            // The flag is a Boolean that may be null; null counts as not a first login. The
            // deletion runs before the query below, so the query sees its result.
            if (req.isUserLoggedInForFirstTime() != null && req.isUserLoggedInForFirstTime()) {
                SelfServiceNotificationHelper.updateNotificationsForTargetToDeleted(target);
            }
        } else if (getDevice() instanceof MobileDeviceShell) {
            target = target.setMobileDevice(MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(getDevice().getID()));
            // Mobile devices also receive messages already seen, so their list includes UNREAD and
            // READ ones.
            requestedMessageStatuses.add(SelfServiceNotificationStatus.UNREAD);
            requestedMessageStatuses.add(SelfServiceNotificationStatus.READ);
        }

        jamfLog.debug("Checking for notifications for : " + target);
        // now go to the database and get all the states in the request
        SelfServiceNotificationMessages messages = new SelfServiceNotificationMessages();
        // This one list feeds both the response and the status updates that follow.
        List<SelfServiceNotificationMessage> messageList = SelfServiceNotificationHelper.getNotificationsForTarget(target, requestedMessageStatuses);
        messages.getMessage().addAll(messageList);

        // change any messages from NEW to UNREAD
        changeMessagesFromNewToUnread(target, messageList);
        // Uses the IDs from getNotificationIdsFromMessageList, which yields an empty list for a
        // null message list.
        SelfServiceNotificationHelper.updateNotificationsForTarget(target, SelfServiceNotificationStatus.NEW, SelfServiceNotificationStatus.UNREAD, getNotificationIdsFromMessageList(messageList));
        // Read after the status updates, so the count reflects messages already moved from NEW to
        // UNREAD.
        notificationsResponse.setBadgeCount(SelfServiceNotificationHelper.getNotificationBadgeCount(target));
        notificationsResponse.setMessages(messages);
        jamfLog.debug(messages.getMessage().size() + " notifications " + notificationsResponse.getBadgeCount() + " badges for " + target);
        return Arrays.asList(prepareResponse(notificationsResponse));
    }

    void changeMessagesFromNewToUnread(DeployableTarget target, List<SelfServiceNotificationMessage> messageList) {
        // Returns without touching storage for a null or empty list, so no update is issued with
        // an empty ID list.
        if (messageList == null || CollectionUtils.isEmpty(messageList)) {
            return;
        }
        List<Integer> notificationIds = new ArrayList<Integer>();
        for (SelfServiceNotificationMessage message : messageList) {
            notificationIds.add(Integer.valueOf(message.getMessageId()));
        }

        // NEW --> UNREAD
        SelfServiceNotificationHelper.updateNotificationsForTarget(target, SelfServiceNotificationStatus.NEW, SelfServiceNotificationStatus.UNREAD, notificationIds);
    }

    /**
     * Unlike changeMessagesFromNewToUnread, it does not skip an empty list, and returns an empty,
     * non-null list for null input.
     */
    List<Integer> getNotificationIdsFromMessageList(List<SelfServiceNotificationMessage> messageList) {
        List<Integer> notificationIds = new ArrayList<Integer>();
        if (messageList == null) {
            return notificationIds;
        }
        for (SelfServiceNotificationMessage message : messageList) {
            notificationIds.add(Integer.valueOf(message.getMessageId()));
        }
        return notificationIds;
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // instanceof is false for null, so a null device skips the iOS verifier and reaches the
        // device check below.
        if (getDevice() instanceof MobileDevice) {
            SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
        }

        if (super.getDevice() == null) {
            throw new DeviceNotFoundException();
        }

        // Guards every link that processContent dereferences to reach the notifications request.
        if (getRequestContent() == null || getRequestContent().getCommandData() == null || getRequestContent().getCommandData().getSelfServiceNotifications() == null) {
            throw new InvalidContentException();
        }
    }

    /**
     * Fills in and returns the base class's shared response content rather than a new object.
     */
    ResponseContent prepareResponse(SelfServiceNotificationsResponse response) {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SELFSERVICENOTIFICATIONSRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setSelfServiceNotifications(response);
        return getResponseContent();
    }
}
