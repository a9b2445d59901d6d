/*
 * Wraps a non-null CRUDObject together with the time, in milliseconds, that it was last requested,
 * so that wrappers can be kept in time order. Equality and hash code depend only on the wrapped
 * object, while compareTo orders by that time and breaks ties by ID, with higher IDs first.
 * Instances are created only through the static get methods, which return null for a null object.
 */
package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

public class CRUDObjectWrapper<T extends CRUDObject> implements Comparable<CRUDObjectWrapper<T>>
{
	private T object;
	private long lastObjectRequest;

	private CRUDObjectWrapper(T object)
	{
		this(object, true);
	}

	/**
	 * Passing false stores -1, which sorts ahead of every wrapper stamped with the clock.
	 */
	private CRUDObjectWrapper(T object, boolean fillObjectRequest)
	{
		if (object == null)
			throw new IllegalArgumentException();
		this.object = object;
		if (fillObjectRequest)
			lastObjectRequest = System.currentTimeMillis();
		else
			lastObjectRequest = -1;
	}

	public void updateLastObjectRequest()
	{
		lastObjectRequest = System.currentTimeMillis();
	}

	public void setLastObjectRequest(long l)
	{
		lastObjectRequest = l;
	}

	public T getCRUDObject()
	{
		return object;
	}

	public void setCRUDObject(T o)
	{
		if (o == null)
			throw new IllegalArgumentException("CRUDObjectWrapper cannot contain a null CRUDObject");
		object = o;
	}

	public int getID()
	{
		return object.getID();
	}

	public String getName()
	{
		return object.getName();
	}

	public String getUID()
	{
		return object.getUID();
	}

	public long getLastObjectRequest()
	{
		return lastObjectRequest;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CRUDObjectWrapper<?>))
			return false;
		return equals((CRUDObjectWrapper<?>) o);
	}

	/**
	 * The passed in CRUDObjectWrapper will be equal to this CRUDObjectWrapper if, and only if, they both
	 * contain the same CRUDObject.
	 */
	private boolean equals(CRUDObjectWrapper<?> o)
	{
		if (o.object == object)
			return true;

		if (o.object == null)
			return false;

		if (object == null)
			return false;

		return o.object.equals(object);
	}

	@Override
	public int hashCode()
	{
		if (object == null)
			return super.hashCode();
		return object.hashCode();
	}

	@Override
	public int compareTo(CRUDObjectWrapper<T> o)
	{
		if (this.equals(o))
			return 0;
		// The sign of the long difference decides the order: times 1000 and 1005 give -5, so this
		// wrapper sorts first.
		long l = lastObjectRequest - o.lastObjectRequest;
		if (l == 0)
			return o.getID() - getID();
		return (l > 0 ? 1 : -1);
	}
	
	public static <N extends CRUDObject> CRUDObjectWrapper<N> get(N object)
	{
		return CRUDObjectWrapper.get(object, true);
	}
	
	public static <N extends CRUDObject> CRUDObjectWrapper<N> get(N object, boolean fillTime)
	{
		// A null object yields null here instead of the constructor's IllegalArgumentException.
		if (object == null)
			return null;
		
		return new CRUDObjectWrapper<N>(object, fillTime);
	}
}
