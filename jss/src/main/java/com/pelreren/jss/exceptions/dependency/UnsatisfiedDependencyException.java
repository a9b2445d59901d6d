/*
 * Names the dependent and required classes by simple name ahead of the detail text; both class
 * arguments must be non-null, since getSimpleName is called on each.
 */
package com.pelreren.jss.exceptions.dependency;

import com.pelreren.jss.dependency.Dependency;

public class UnsatisfiedDependencyException extends DependencyException {

    private static final long serialVersionUID = 4010527022666003556L;

    public UnsatisfiedDependencyException(Class<? extends Dependency> dependent, Class<? extends Dependency> dependency, String msg) {
        super(dependent.getSimpleName() + " has an unsatisfied dependency on " + dependency.getSimpleName() + ": " + msg);
    }
}
