/*
 * Abstract base whose title is the same message it passes to JSSException, so the title and the
 * extended message always match.
 */
package com.pelreren.jss.exceptions.dependency;

import com.pelreren.jss.exceptions.JSSException;

public abstract class DependencyException extends JSSException {

    private static final long serialVersionUID = -7574714682055376837L;

    private String message;

    public DependencyException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getLocalizedTitle() {
        return message;
    }
}
