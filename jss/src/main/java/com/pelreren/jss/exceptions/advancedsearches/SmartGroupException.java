/*
 * Abstract layer between advanced-search and membership exceptions that adds nothing but a
 * cause-only constructor.
 */
package com.pelreren.jss.exceptions.advancedsearches;

public abstract class SmartGroupException extends AdvancedSearchException {

    private static final long serialVersionUID = -8818739212750002843L;

    public SmartGroupException(Throwable t) {
        super(t);
    }
}
