package com.pelreren.jss.threading;

/**
 * Runnable with a priority, which is Normal when built with the default constructor.
 */
public abstract class PriorityRunnable implements Runnable, Important
{
	private Priority priority = Priority.NORMAL;

	public PriorityRunnable(Priority priority)
	{
		// Runs the field initializer's NORMAL default first. The given priority then replaces it,
		// even if it is null.
		this();
		this.priority = priority;
	}

	public PriorityRunnable()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelreren.jss.threading.Important#getPriority()
	 */
	@Override
	public Priority getPriority()
	{
		return this.priority;
	}
}
