/*
 * Declares a pluggable two-argument equality test for values of one type.
 */
package com.pelreren.jss.utils;

public interface EqualitySelector<T> {

	public boolean equals(T object, T collectedObject);

}
