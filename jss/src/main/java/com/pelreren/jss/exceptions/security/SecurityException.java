package com.pelreren.jss.exceptions.security;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

/**
 * Base of the security failures reported to a client; subclasses narrow the status code.
 */
public class SecurityException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public SecurityException() {
        super();
    }

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(Throwable cause) {
        super(cause);
    }

    /**
     * This simple name also exists as java.lang.SecurityException. Code in other packages must
     * import this class explicitly to get it.
     */
    @Override
    public StatusCode getStatusCode() {
        return StatusCode.GenericSecurityException;
    }

}
