/*
 * DependencyProcessor orders these objects and checks isInitialized() before advancing past a
 * dependency.
 */
package com.pelreren.jss.dependency;

public interface Dependency
{
    boolean isInitialized();
}
