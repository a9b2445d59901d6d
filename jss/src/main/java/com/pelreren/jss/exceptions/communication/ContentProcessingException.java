/*
 * Communication failure that always wraps a cause and reports no status code, so init hands null
 * to the status factory and falls back to the generic status when that lookup returns nothing.
 */
package com.pelreren.jss.exceptions.communication;

import com.pelreren.communication.beans.StatusCode;
import com.pelreren.jss.exceptions.JSSCommunicationException;

public class ContentProcessingException extends JSSCommunicationException {

    private static final long serialVersionUID = 1L;

    public ContentProcessingException(Throwable cause) {
        super(cause);
    }

    public ContentProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public StatusCode getStatusCode() {
        return null;
    }

}
