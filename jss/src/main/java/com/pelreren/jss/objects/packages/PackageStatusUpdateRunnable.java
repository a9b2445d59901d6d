/*
 * Polls cloud distribution point inventory after a delay and reschedules itself, waiting longer
 * each time, while any file is still pending. start() and startNewRunnable() share FUTURE under
 * the class lock, so start() adds no check while one is queued or running.
 */
package com.pelreren.jss.objects.packages;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.FileStatus;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PackageStatusUpdateRunnable extends PriorityRunnable {

	public final static int MAX_DELAY = 30;

	/**
	 * Seconds before the next check: while files stay pending it goes 10, 15, 20, 25, 30 and then
	 * holds at MAX_DELAY, and it returns to 5 once none are pending.
	 */
	private static int delay = 5;

	public static Future<?> FUTURE;

	public static void start() {
		// only schedule a new check when none is pending or running
		synchronized (PackageStatusUpdateRunnable.class) {
			if (FUTURE == null || FUTURE.isDone())
				FUTURE = ThreadPool.submitDelay(new PackageStatusUpdateRunnable(), delay, TimeUnit.SECONDS);
		}
	}

	@Override
	public void run() {
		// Without a master cloud distribution point using direct upload, the run does nothing and
		// schedules no follow-up.
		if (CloudDistributionPointHelper.isCloudDistributionPointMasterAndDirectUpload()) {
			CloudDistributionPointHelper.getCloudDistributionPointObject().requestInventoryUpdate();
			if (CloudDistributionPointHelper.isAnyFileOfStatus(FileStatus.PENDING)) {
				if (delay < MAX_DELAY)
					delay += 5;
				else
					delay = MAX_DELAY;

				startNewRunnable();
			} else {
				delay = 5;
			}
		}
	}

	private static void startNewRunnable() {
		synchronized (PackageStatusUpdateRunnable.class) {
			FUTURE = ThreadPool.submitDelay(new PackageStatusUpdateRunnable(), delay, TimeUnit.SECONDS);
		}
	}
}
