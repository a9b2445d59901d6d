/*
 * Exception whose caller-supplied message is kept in its own field and returned as the localized
 * title.
 */
package com.pelreren.jss.exceptions.jstl;

import com.pelreren.jss.exceptions.JSSException;

public class MissingAttributeException extends JSSException {

    private static final long serialVersionUID = -1679580255103270120L;

    /**
     * Set only by the constructor, which does not pass it to the superclass.
     */
    private final String message;

    public MissingAttributeException(final String message) {
        this.message = message;
    }

    @Override
    public String getLocalizedTitle() {
        return message;
    }

}
