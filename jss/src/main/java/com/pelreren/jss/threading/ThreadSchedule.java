package com.pelreren.jss.threading;

import java.util.concurrent.TimeUnit;

/**
 * The initial delay and the period of a task run at a fixed rate, both in the given unit.
 */
public class ThreadSchedule
{
	private final long initialDelay;
	private final long period;
	private final TimeUnit unit;

	/**
	 * Values are stored as given; nothing checks that the delay and period are positive or that
	 * the unit is set.
	 */
	public ThreadSchedule(long initialDelay, long period, TimeUnit unit)
	{
		this.initialDelay = initialDelay;
		this.period = period;
		this.unit = unit;
	}

	public long getInitialDelay()
	{
		return initialDelay;
	}

	public long getPeriod()
	{
		return period;
	}

	public TimeUnit getUnit()
	{
		return unit;
	}
}
