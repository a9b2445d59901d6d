/*
 * A subclass defines which objects of type T this predicate accepts.
 */
package com.pelreren.jss.objectmanagement;

public abstract class CRUDObjectsSelector<T>
{
	public abstract boolean matches(T object);
}
