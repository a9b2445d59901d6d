package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.pushnotification.PushNotification;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * The <code>PushQueue</code> is a <code>Queue</code> implementation that is
 * backed by a <code>LinkedHashSet</code>, so duplicate
 * <code>PushNotification</code> objects are not added. Two <code>PushNotification</code>
 * objects are considered equivalent if they call
 * <code>PushNotification.equals()</code> and return <code>true</code>.
 * 
 *
 */
public class PushQueue extends LinkedHashSet<PushNotification<?, ?>> implements Queue<PushNotification<?, ?>>
{
	private static final long serialVersionUID = 1L;
	/**
	 * This field caches the head that peek, element and poll return. Only offer and poll refresh
	 * it, so adding through the inherited add, or removing with remove(Object), can leave it out
	 * of step with the set.
	 */
	private PushNotification<?, ?> nextPush = null;

	/**
	 * Returns the head of this queue without removing it. An exception is
	 * thrown if the queue is empty.
	 * @see java.util.Queue#element()
	 */
	@Override
	public PushNotification<?, ?> element()
	{
		// A null head means the queue is empty, because offer never stores null.
		if( peek() == null )
		{
			throw new NoSuchElementException();
		}
		
		return peek();
	}

	/**
	 * Adds the <code>PushNotification</code> to the queue but does not allow 
	 * duplicates. The element will not be added if it is <code>null</code>,
	 * returns false from <code>PushNotification.isValid()</code>, or is an
	 * equivalent object as judged by <code>PushNotification.equals()</code>
	 * returning <code>true</code>.
	 * @see java.util.Queue#offer(java.lang.Object)
	 */
	@Override
	public boolean offer(PushNotification<?, ?> e)
	{
		if( e == null || ! e.isValid())
			return false;
		
		// The return value is false when an equal notification is already present, and the
		// existing entry keeps its place in line.
		boolean contained = add( e );
		
		// Once the head is set, later offers leave it alone, because insertion order keeps the
		// head first.
		if( nextPush == null )
			iterateElement();
		
		return contained;
	}

	/**
	 * Returns the head of the queue without removing it. May return the
	 * <code>PushNotification</code> at the head of the queue or 
	 * <code>null</code> if the queue is empty.
	 * @see java.util.Queue#peek()
	 */
	@Override
	public PushNotification<?, ?> peek()
	{
		return nextPush;
	}

	/**
	 * Removes and returns the head element of the queue. Will return 
	 * <code>null</code>, if the queue is empty.
	 * @see java.util.Queue#poll()
	 */
	@Override
	public PushNotification<?, ?> poll()
	{
		PushNotification<?, ?> push = nextPush;
		// Removing a null head on an empty queue changes nothing, and the iterator step then
		// leaves the head null, so poll returns null.
		remove( push );
		iterateElement();
		return push;
	}

	/**
	 * Removes and returns the head element of the queue. Throws
	 * <code>NoSuchElementException</code> if the queue is empty.
	 * @see java.util.Queue#remove()
	 */
	@Override
	public PushNotification<?, ?> remove()
	{
		if( size() == 0 )
		{
			throw new NoSuchElementException();
		}
		
		return poll();
	}
	
	/**
	 * Iterates the element if possible, if not sets the current push notification
	 * to null.
	 */
	private synchronized void iterateElement()
	{
		// The head is always the oldest remaining element in insertion order.
		Iterator<PushNotification<?, ?>> it = iterator();
		if( it.hasNext() )
			nextPush = it.next();
		else
			nextPush = null;
	}
}
