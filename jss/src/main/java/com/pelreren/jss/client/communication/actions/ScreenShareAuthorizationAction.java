/*
 * Decides whether the account named in the request may screen share with the requesting computer,
 * and records the decision in a log. processContent looks up the account, builds a response with
 * two privilege flags and the real name, saves a log entry worded from those flags and the
 * login-window state, then returns the response in the base class's response content. An unknown
 * user gets an empty real name and flags left unset. verifyContent rejects invalid signatures and
 * requests without screen share data.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.ScreenShareAuthorizationRequest;
import com.pelreren.communication.beans.ScreenShareAuthorizationResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.AuthenticationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.logs.LogAction;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.util.Arrays;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.screenshareauthorizationrequest")
public class ScreenShareAuthorizationAction extends ClientCommunicationAction {

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        ScreenShareAuthorizationRequest request = getRequestContent().getCommandData().getScreenShareAuthorization();
        Account user = AccountHelper.getUserByName(request.getUsername(), true);
        ScreenShareAuthorizationResponse response = createResponseForUser(user, request);
        // The log is built from the finished response, so any clearing of flags for the login
        // window is already applied when the wording is chosen.
        LogHelper.save(createLogInfoForRequest(request, response, user));
        return Arrays.asList(prepareResponse(response));
    }

    Log createLogInfoForRequest(ScreenShareAuthorizationRequest request, ScreenShareAuthorizationResponse response, Account user) {

        Log log = new Log(getDevice(), user, "vnc");
        LogAction action = new LogAction();
        String permissionDeniedMessage = "Permission denied for " + request.getUsername() + " to screen share with computer at " + getRemoteIP() + ".";
        // Branch order matters: the no-prompt flag is tested before the prompt flag, so a user
        // with both privileges is logged as authenticated rather than as having asked permission.
        if (user == null) {
            action.setAction(permissionDeniedMessage);
        } else if (request.isAtLoginWindow() && response.isAuthenticatedToScreenShareWithoutPermission()) {
            action.setAction(user.getName() + " authenticated to to screen share at Login Window with computer at " + getRemoteIP() + ".");
        } else if (!request.isAtLoginWindow() && response.isAuthenticatedToScreenShareWithoutPermission()) {
            action.setAction(user.getName() + " authenticated to screen share with computer at " + getRemoteIP() + ".");
        } else if (!request.isAtLoginWindow() && response.isAuthenticatedToScreenShare()) {
            action.setAction(user.getName() + " asked permission to screen share with computer at " + getRemoteIP() + ".");
        } else {
            // Reached at the login window without the no-prompt privilege, or when neither
            // privilege is held.
            action.setAction(permissionDeniedMessage);
        }
        log.addLogAction(action);
        return log;
    }

    ScreenShareAuthorizationResponse createResponseForUser(Account user, ScreenShareAuthorizationRequest request) {
        ScreenShareAuthorizationResponse response = new ScreenShareAuthorizationResponse();
        if (user != null) {
            // The two flags are set independently; a user may hold either privilege, both, or
            // neither.
            response.setAuthenticatedToScreenShare(user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE));
            response.setAuthenticatedToScreenShareWithoutPermission(user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_REMOTE_SCREEN_SHARE_NO_PROMPT));
            String tempName = "";
            // A null real name becomes an empty string, so a found user always gets a non-null
            // real name in the response.
            if (user.getRealname() == null) {
            } else {
                tempName = user.getRealname();
            }
            response.setRealname(tempName);

            //handles the special case in that the user does have the screen share permission, but the agent is telling us that the request is occurring
            //at the Login Window.  In this case, we need to disallow the request to screen share.
            if (request.isAtLoginWindow() && !response.isAuthenticatedToScreenShareWithoutPermission()) {
                // Example: a user with only the prompt privilege at the login window ends with
                // both flags false, and the log records permission denied.
                response.setAuthenticatedToScreenShare(false);
            }
        } else {
            // Only the real name is set for an unknown user; neither flag is touched.
            response.setRealname("");
        }
        return response;
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // isValidSignatureRequired always returns true here, so any invalid signature throws
        // before the content is inspected.
        if (isValidSignatureRequired() && !isSignatureValid) {
            throw new AuthenticationException();
        }
        // Guards every link that processContent dereferences to reach the screen share request.
        if (getRequestContent() == null || getRequestContent().getCommandData() == null || getRequestContent().getCommandData().getScreenShareAuthorization() == null) {
            throw new InvalidContentException();
        }
    }

    /**
     * Fills in and returns the base class's shared response content rather than a new object.
     */
    ResponseContent prepareResponse(ScreenShareAuthorizationResponse response) {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SCREENSHAREAUTHORIZATIONRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setScreenShareAuthorization(response);
        return getResponseContent();
    }
}
