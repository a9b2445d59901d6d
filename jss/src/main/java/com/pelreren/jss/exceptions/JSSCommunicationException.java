/*
 * Builds each exception's status from a status code chosen by the subclass. Each constructor
 * passes its arguments up to JSSException and then runs init, which asks the status factory for
 * the status matching getStatusCode and stores it in status. If the factory returns nothing, or
 * throws while loading its codes, init uses the generic unknown-exception status instead.
 * getMessage, getLocalizedMessage and getLocalizedTitle then read from that stored status, so a
 * subclass only has to choose a code.
 */
package com.pelreren.jss.exceptions;

import com.pelreren.communication.JAMFStatusCodeFactory;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.exceptions.JAMFCommunicationInitializationException;

import org.apache.log4j.Logger;

public abstract class JSSCommunicationException extends JSSException {

    private static final Logger jamfLog = Logger.getLogger(JSSCommunicationException.class);

    private static final long serialVersionUID = 1L;

    private Status status;

    /**
     * Runs from every constructor right after super, so a subclass's getStatusCode runs before
     * that subclass's own fields are initialized.
     */
    private void init() {
        StatusCode statusCode = getStatusCode();
        try {
            status = JAMFStatusCodeFactory.getStatusForCode(statusCode);
            if (status == null) {
                status = getGenericJSSExceptionStatus();
            }
            // With no message of its own, the extended message falls back to the superclass's
            // message, which for a cause-only exception is the cause's string.
            status.setExtendedMessage(
                    getExtendedMessage().equals("") ? super.getMessage() : getExtendedMessage());
        } catch (JAMFCommunicationInitializationException e) {
            jamfLog.error("Unable to load JAMF Status codes");
            status = getGenericJSSExceptionStatus();
        }
    }

    public JSSCommunicationException() {
        super();
        init();
    }

    public JSSCommunicationException(String message) {
        super(message);
        init();
    }

    public JSSCommunicationException(String message, Throwable cause) {
        super(message, cause);
        init();
    }

    public JSSCommunicationException(Throwable cause) {
        super(cause);
        init();
    }

    public abstract StatusCode getStatusCode();

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        // Joins the status message and the extended message with a space, so an empty extended
        // message leaves a trailing space: status message "X" gives "X ".
        return status.getMessage() + " " + getExtendedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        // The generic status that init falls back to reads this while status is still unset.
        if (status == null) {
            return super.getMessage();
        }
        return status.getMessage() + " " + getExtendedMessage();
    }

    @Override
    public String getLocalizedTitle() {
        return status.getTitle();
    }
}
