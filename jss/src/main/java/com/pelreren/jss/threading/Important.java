package com.pelreren.jss.threading;

/**
 * A task that carries a {@link Priority}.
 */
public interface Important
{
	/**
	 * Priority of the task.
	 */
	public Priority getPriority();
}
