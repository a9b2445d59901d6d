/*
 * Flags a queue poll made before the given dependency was initialized, naming that dependency
 * through string concatenation of its toString.
 */
package com.pelreren.jss.exceptions.dependency;

import com.pelreren.jss.dependency.Dependency;

public class UninitializedDependencyException extends DependencyException {

    private static final long serialVersionUID = 2875362467435420510L;

    public UninitializedDependencyException(Dependency dependency) {
        super("The queue was polled before the dependency " + dependency + " was initialized.");
    }
}
