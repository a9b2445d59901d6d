/*
 * Schedules an hourly job, starting at once, that asks PackageStatusUpdateRunnable to start a
 * status check.
 */
package com.pelreren.jss.objects.packages;

import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.TimeUnit;

public class PackageStatusRunnable extends PriorityRunnable {

	@Override
	public void run() {
		PackageStatusUpdateRunnable.start();
	}
	
	public static void startScheduledTask(){
		ThreadPool.submitScheduleWithFixedDelay(new PackageStatusRunnable(), 0, 1, TimeUnit.HOURS);
	}
}
