/*
 * Concrete dependency failure whose given message serves as both the extended message and the
 * title.
 */
package com.pelreren.jss.exceptions.dependency;

public class DependencyValidationException extends DependencyException {

    private static final long serialVersionUID = -5056247502177097224L;

    public DependencyValidationException(String message) {
        super(message);
    }
}
