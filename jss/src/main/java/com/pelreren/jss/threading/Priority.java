/*
 * Ranks task importance with three constants, each carrying an integer weight that getInt returns.
 */
package com.pelreren.jss.threading;

/**
 * Task importance priority assignment.
 */
public enum Priority
{
	NORMAL(0), SERVICE(2), GUI(10);

	private int	priority;

	private Priority(int priority)
	{
		this.priority = priority;
	}

	public int getInt()
	{
		return priority;
	}
}
