/*
 * Requires a message and extends JSSException directly, so getStatusCode is a plain method, not an
 * override, and getStatus still returns the generic UnknownJSSException status.
 */
package com.pelreren.jss.exceptions.authentication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSException;

public class InvalidLoginParameters extends JSSException {

    private static final long serialVersionUID = 1L;

    public InvalidLoginParameters(String message) {
        super(message);
    }

    public StatusCode getStatusCode() {
        return StatusCode.InvalidLoginParameters;
    }

    @Override
    public String getLocalizedTitle() {
        return "Invalid Login Parameters";
    }

}
