/*
 * Has only the implicit no-arg constructor, so its status is looked up for
 * ErrorUpdatingManagementPassword with no message of its own.
 */
package com.pelreren.jss.exceptions.communication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

public class RemoteResetPasswordException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.ErrorUpdatingManagementPassword;
    }

}
