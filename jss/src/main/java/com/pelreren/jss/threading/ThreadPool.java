package com.pelreren.jss.threading;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelreren.jss.utils.ServerUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * ThreadPool implementation that will throttle too many threads being run at the same time in the server.
 * 
 */
@SuppressWarnings("rawtypes")
public class ThreadPool
{
	private ThreadPool()
	{
	}

	/**
	 * Both pools size themselves from this default configuration when they are first used. Setting
	 * it to null afterwards no longer affects them.
	 */
	private static ThreadPoolConfiguration tpc = new ThreadPoolConfiguration();

	/**
	 * This holder class loads on the first getInstance call, so the pool is created lazily, and
	 * the JVM guarantees it is created only once.
	 */
	private static class ThreadPoolHolder
	{
		public static ThreadPoolExecutor instance = createThreadPool();

		private static ThreadPoolExecutor createThreadPool()
		{
			// The queue is bounded at queueInitialSize, 100 by default. Threads beyond the core
			// count are added only once it is full. When 50 threads are busy and 100 tasks are
			// queued, CallerRunsPolicy runs the new task on the submitting thread instead of
			// rejecting it.
			return new ThreadPoolExecutor(tpc.getCorePoolSize(), tpc.getMaxPoolSize(), tpc.getThreadKeepAlive(), tpc.getUnits(), new LinkedBlockingQueue(tpc.getQueueInitialSize()), buildThreadFactory("General"), new ThreadPoolExecutor.CallerRunsPolicy());
		}

		public static void finalizePool()
		{
			// After this, getInstance returns null. If the holder was never loaded, calling this
			// first creates the pool and then drops it.
			instance = null;
		}
	}

	public static ThreadPoolExecutor getInstance()
	{
		return ThreadPoolHolder.instance;
	}

	private static void finalizePool()
	{
		ThreadPoolHolder.finalizePool();
	}

	private static class ScheduledThreadPoolHolder
	{
		public static ScheduledThreadPoolExecutor instance = createThreadPool();

		private static ScheduledThreadPoolExecutor createThreadPool()
		{
			// A scheduled pool's size stays fixed at its core size, and its work queue is
			// unbounded.
			return new ScheduledThreadPoolExecutor(tpc.getCorePoolSize(), buildThreadFactory("Scheduled"), new ThreadPoolExecutor.CallerRunsPolicy());
		}

		public static void finalizePool()
		{
			instance = null;
		}
	}

	public static ScheduledThreadPoolExecutor getScheduleInstance()
	{
		return ScheduledThreadPoolHolder.instance;
	}

	private static void finalizeSchedulePool()
	{
		ScheduledThreadPoolHolder.finalizePool();
	}

	/**
	 * Wrapper for {@link ExecutorService#submit(Runnable)} which takes a PriorityRunnable.
	 * 
	 * @param task
	 * @return
	 */
	public static Future<?> submit(PriorityRunnable task)
	{
		return getInstance().submit(task);
	}

	/**
	 * Wrapper for {@link ExecutorService#submit(Callable)} which takes a Callable.
	 * 
	 * @param task
	 * @return
	 */
	public static <T> Future<T> submitCallable(Callable<T> task)
	{
		return getInstance().submit(task);
	}

	/**
	 * Submits a Callable and waits for its result with {@link Future#get(long, TimeUnit)} for the given timeout period.
	 * 
	 * @param task
	 * @param timeout
	 * @param timeUnit
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	public static <T> T submitTimeout(Callable<T> task, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException
	{
		// On timeout the task is not cancelled and keeps running in the pool.
		Future<T> future = getInstance().submit(task);
		return future.get(timeout, timeUnit);
	}

	/**
	 * Wrapper for {@link ScheduledExecutorService#schedule(Runnable, long, TimeUnit)} which takes a PriorityRunnable.
	 * 
	 * @param task
	 * @param delay
	 * @param unit
	 * @return
	 */
	public static Future<?> submitDelay(PriorityRunnable task, long delay, TimeUnit unit)
	{
		return getScheduleInstance().schedule(task, delay, unit);
	}

	/**
	 * Wrapper for {@link ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)} which takes a
	 * Runnable.
	 * 
	 * @param task
	 * @param initialDelay
	 * @param period
	 * @param unit
	 * @return
	 */
	public static Future<?> submitSchedule(Runnable task, long initialDelay, long period, TimeUnit unit)
	{
		return getScheduleInstance().scheduleAtFixedRate(task, initialDelay, period, unit);
	}

	/**
	 * Fixed with delay ensures that there is a pause between the completion and the start. Takes a Runnable.
	 * 
	 * @param task
	 * @param initialDelay
	 * @param delay
	 * @param unit
	 * @return
	 */
	public static Future<?> submitScheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit)
	{
		return getScheduleInstance().scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}

	/**
	 * Wrapper for {@link ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)} which takes a
	 * PriorityRunnable and ThreadSchedule object which holds the initial scheduling values.
	 * 
	 * @param task
	 * @param schedule
	 * @return
	 */
	public static Future<?> submitSchedule(PriorityRunnable task, ThreadSchedule schedule)
	{
		return submitSchedule(task, schedule.getInitialDelay(), schedule.getPeriod(), schedule.getUnit());
	}

	/**
	 * Shuts down the general and scheduled pools, waiting up to the given number of seconds for running tasks before
	 * forcing shutdown, then releases both pools and the configuration.
	 * 
	 * @param secondsToWait
	 * @throws InterruptedException
	 */
	public static void shutdownWait(int secondsToWait) throws InterruptedException
	{
		// The finally block releases both pools even when waiting is interrupted. After this,
		// every method that uses getInstance or getScheduleInstance receives null.
		try
		{
			shutdownWait(secondsToWait, getInstance());
			shutdownWait(secondsToWait, getScheduleInstance());
		}
		finally
		{
			finalizePool();
			finalizeSchedulePool();
			ThreadPool.tpc = null;
		}
	}

	public static void shutdownWait(int secondsToWait, ThreadPoolExecutor pool) throws InterruptedException
	{
		pool.shutdown();

		// Worst case, this waits about twice secondsToWait: once for a graceful stop, once after
		// interrupting running tasks.
		if (!pool.awaitTermination(secondsToWait, TimeUnit.SECONDS))
		{
			pool.shutdownNow();
			if (!pool.awaitTermination(secondsToWait, TimeUnit.SECONDS))
			{
				pool.shutdownNow();
			}
		}
	}

	/**
	 * Wrapper for {@link ExecutorService#shutdownNow()}.
	 * 
	 * @return
	 */
	public static List<Runnable> shutdownNow()
	{
		return getInstance().shutdownNow();
	}

	/**
	 * Creates a new ThreadFactory setting the name to [Context-]JSS-[Prefix]Pool-[ThreadNumber].
	 * 
	 * @param threadPrefix
	 * @return
	 */
	public static ThreadFactory buildThreadFactory(String threadPrefix)
	{
		ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
		String contextName = ServerUtils.getContextName();
		// Example: context "ROOT" or an empty context gives "JSS-GeneralPool-0". Context "abc"
		// gives "abc-JSS-ScheduledPool-0".
		if (StringUtils.isEmpty(contextName) || contextName.equalsIgnoreCase("ROOT"))
		{
			builder.setNameFormat("JSS-" + threadPrefix + "Pool-%d");
		}
		else
		{
			builder.setNameFormat(contextName + "-JSS-" + threadPrefix + "Pool-%d");
		}

		return builder.build();
	}

	/**
	 * Gets the largest thread pool size since last startup.
	 * 
	 * @return
	 */
	public static int getLargestPoolSize()
	{
		return getInstance().getLargestPoolSize();
	}

	/**
	 * Gets the current number of active threads executing a task.
	 * 
	 * @return
	 */
	public static int getActiveThreadCount()
	{
		return getInstance().getActiveCount();
	}

	/**
	 * Gets the current number of active threads executing a scheduled task.
	 * 
	 * @return
	 */
	public static int getActiveScheduledThreadCount()
	{
		return getScheduleInstance().getActiveCount();
	}

	/**
	 * Gets the current number of threads in the general pool.
	 * 
	 * @return
	 */
	public static int getCurrentPoolSize()
	{
		return getInstance().getPoolSize();
	}

	/**
	 * Gets the current number of threads in the scheduled pool.
	 * 
	 * @return
	 */
	public static int getCurrentScheduledPoolSize()
	{
		return getScheduleInstance().getPoolSize();
	}

	/**
	 * Since the scheduled executor pool does not have a way to get the futures for the tasks scheduled, this method
	 * prints out all the futures currently queued for scheduled execution.
	 * 
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void listCurrentScheduledFutures() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		// Each queued entry is a scheduled FutureTask. Reflection reads its private "callable" field,
		// so this throws NoSuchFieldException on any JDK whose FutureTask has no such field.
		for (Runnable future : getScheduleInstance().getQueue())
		{
			FutureTask<?> f = (FutureTask<?>) future;
			Field field = FutureTask.class.getDeclaredField("callable");
			field.setAccessible(true);
			Object callable = field.get(f);
			Field taskField = callable.getClass().getDeclaredField("task");
			taskField.setAccessible(true);
			Object taskObj = taskField.get(callable);

			// Writes to standard output, not the log.
			System.out.println("Tasks in scheduled queue: " + taskObj + " - Cancelled?:" + f.isCancelled());
		}
	}

	/**
	 * Purges all cancelled tasks from all queues.<br />
	 * Wrapper for {@link ThreadPoolExecutor#purge()}.
	 */
	public static void purgeCancelledTasks()
	{
		getScheduleInstance().purge();
		getInstance().purge();
	}

	/**
	 * if it is shutting down/terminating/shutdown one should not do something more.<br />
	 * with interrupt we check thread management (or execution controller) shutdown.
	 */
	public static boolean shouldContinue()
	{
		return !shouldNotContinue();
	}

	public static boolean shouldNotContinue()
	{
		// The interrupt flag is checked first, so an interrupted thread stops even while the pool
		// is still running. Only the general pool's state is consulted.
		return Thread.currentThread().isInterrupted() || getInstance().isTerminating() || getInstance().isTerminated();
	}

	/**
	 * Returns the scheduled pool current queue size
	 * 
	 * @return
	 */
	public static int getScheduledPoolQueueSize()
	{
		return getScheduleInstance().getQueue().size();
	}

	/**
	 * Returns the general thread pool current queue size
	 * 
	 * @return
	 */
	public static int getGeneralPoolQueueSize()
	{
		return getInstance().getQueue().size();
	}
}
