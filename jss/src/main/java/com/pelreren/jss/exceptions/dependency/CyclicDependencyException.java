/*
 * Reports a dependency cycle; the message is the given or default text, then a colon, then
 * DependencyProcessor's rendering of the stack, and DependencyException reuses that message as the
 * title.
 */
package com.pelreren.jss.exceptions.dependency;

import com.pelreren.jss.dependency.Dependency;
import com.pelreren.jss.dependency.DependencyProcessor;

import java.util.Stack;

public class CyclicDependencyException extends DependencyException {

    private static final long serialVersionUID = 5384364589537380517L;

    public CyclicDependencyException(Stack<Dependency> dependencies) {
        this("Cyclic Dependency Found", dependencies);
    }

    public CyclicDependencyException(String msg, Stack<Dependency> dependencies) {
        super(msg + ": " + DependencyProcessor.toString(dependencies));
    }
}
