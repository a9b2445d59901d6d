/*
 * Abstract base for advanced-search failures; it only wraps a cause, leaving the extended message
 * empty and the title to subclasses.
 */
package com.pelreren.jss.exceptions.advancedsearches;

import com.pelreren.jss.exceptions.JSSException;

public abstract class AdvancedSearchException extends JSSException {

    private static final long serialVersionUID = -8570859972430650646L;

    public AdvancedSearchException(Throwable t) {
        super(t);
    }

}
