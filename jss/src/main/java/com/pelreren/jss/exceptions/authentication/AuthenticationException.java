package com.pelreren.jss.exceptions.authentication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

/**
 * Base of the authentication failures reported to a client; subclasses narrow the status code.
 */
public class AuthenticationException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    /**
     * Every instance maps to GenericAuthenticationError unless a subclass overrides this. It is
     * read once, in the constructor.
     */
    @Override
    public StatusCode getStatusCode() {
        return StatusCode.GenericAuthenticationError;
    }

}
