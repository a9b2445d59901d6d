/*
 * Exception for an MDM action that cannot be built, wrapping either a cause or a message; the
 * title is always the same text.
 */
package com.pelreren.jss.exceptions.operations;

import com.pelreren.jss.exceptions.JSSException;

public class MDMActionCreationException extends JSSException {

    private static final long serialVersionUID = 1L;

    public MDMActionCreationException(Throwable cause) {
        super(cause);
    }

    public MDMActionCreationException(String msg) {
        super(msg);
    }

    @Override
    public String getLocalizedTitle() {
        return "Unable to create MDM Action";
    }

}
