/*
 * Subclasses build the result of a bulk request from the objects currently held, and a null
 * comparator leaves that result unsorted.
 */
package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

import java.util.Comparator;
import java.util.List;

public abstract class CRUDObjectsRequest<T extends CRUDObject>
{
	public abstract List<T> requestObjects(List<T> currentObjects);

	public Comparator<T> getComparator()
	{
		return null;
	}
}
