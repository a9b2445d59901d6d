/*
 * Root checked exception that keeps the constructor's message as an extended message and can build
 * a generic status with the UnknownJSSException code and the current time. Subclasses must supply
 * a title.
 */
package com.pelreren.jss.exceptions;

import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;

public abstract class JSSException extends Exception implements JSSExceptionInterface {
    private static final long serialVersionUID = 1L;

    /**
     * Empty for the no-arg and cause-only constructors, otherwise the message that was given.
     */
    private final String extendedMessage;

    public JSSException() {
        super();
        this.extendedMessage = "";
    }

    public JSSException(String message) {
        super(message);
        this.extendedMessage = message;
    }

    public JSSException(String message, Throwable t) {
        super(message, t);
        this.extendedMessage = message;
    }

    public JSSException(Throwable t) {
        super(t);
        this.extendedMessage = "";
    }

    @Override
    public Status getStatus() {
        return getGenericJSSExceptionStatus();
    }

    protected Status getGenericJSSExceptionStatus() {
        Status status = new Status();

        status.setCode(StatusCode.UnknownJSSException);
        // The message fields are filled only when a cause exists; without one the status carries
        // just the code and the timestamp.
        if (getCause() != null) {
            status.setMessage(getLocalizedMessage());
            status.setExtendedMessage(getExtendedMessage());
        }
        status.setTimestamp(System.currentTimeMillis());

        return status;
    }

    public int getHttpStatus() {
        return 500;
    }

    public abstract String getLocalizedTitle();

    public String getExtendedMessage() {
        return extendedMessage;
    }

}
