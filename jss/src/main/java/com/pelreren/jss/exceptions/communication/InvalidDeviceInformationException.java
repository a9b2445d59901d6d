/*
 * Communication failure reporting the InvalidDeviceInformation code, built from a message, a cause
 * or both. With a cause only, the extended message falls back to the superclass message, so the
 * status shows the cause's string; with a message, that message is used instead.
 */
package com.pelreren.jss.exceptions.communication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

public class InvalidDeviceInformationException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public InvalidDeviceInformationException() {
        super();
    }

    public InvalidDeviceInformationException(String message) {
        super(message);
    }

    public InvalidDeviceInformationException(Throwable cause) {
        super(cause);

    }

    public InvalidDeviceInformationException(String message, Throwable cause) {
        super(message, cause);

    }

    @Override
    public StatusCode getStatusCode() {
        return StatusCode.InvalidDeviceInformation;
    }

}
