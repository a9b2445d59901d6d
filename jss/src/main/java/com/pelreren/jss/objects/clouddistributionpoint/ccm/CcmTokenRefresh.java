package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointConnection;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointType;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Keeps at most one scheduled token-renewal task per process. All access to the static future goes
 * through synchronized static methods.
 */
public class CcmTokenRefresh {

	private static Logger log = Logger.getLogger(CcmTokenRefresh.class);

	private static Future<?> future;

	private static final int REFRESH_BUFFER_DAYS = 4;

	private static final int RUN_INTERVAL_MINUTES = 360;

	/**
	 * Starts a scheduled, background tasks to monitor tokens
	 */
	private synchronized static void startMonitor() {

		if (future != null) {
			// Cancelling without interrupting lets a renewal that is already running finish, so
			// two monitors never run side by side.
			future.cancel(false);
		}

		PriorityRunnable run = new PriorityRunnable() {

			public void run() {
				long expiresOn = CcmSettingsHelper.getInstance().getCcmSettings().getReadWriteTokensExpires().getMillis();

				// The first check uses the cached settings to skip the database read on most runs.
				// The renewal window is 4 days before read/write token expiry.
				if (expiresOn - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(REFRESH_BUFFER_DAYS)) {
					//fetch fresh settings to ensure we have latest from DB
					CcmSettings settings = CloudDistributionPointHelper.getCloudDistributionPointObject().getCcmSettings();
					// The same 4-day window is checked again against freshly loaded settings.
					// Another node or an earlier run may already have renewed the tokens, and
					// renewing again would be wasted.
					if (settings.getReadWriteTokensExpires().isBefore(DateTime.now().plusDays(REFRESH_BUFFER_DAYS))) {
						//settings might have been checked on another node or the DB may have changed
						CloudDistributionPointConnection cdp = CloudDistributionPointHelper.getCloudDistributionPoint();
						//verify we have a CCM before calling
						if (cdp instanceof CloudContentManager) {
							log.info("Renewing CCM tokens.");
							((CloudContentManager) cdp).renewTokens();
						}
					}
				}
			}
		};
		//start new monitor
		log.info("Starting CCM token monitor.");
		// The task runs at once with zero delay, then every 360 minutes. With a 4-day buffer, that
		// gives about 16 chances to renew before the tokens expire.
		future = ThreadPool.submitSchedule(run, 0, RUN_INTERVAL_MINUTES, TimeUnit.MINUTES);
	}

	/**
	 * Evaluates the conditions for running the monitor and ensures it's started/stopped
	 */
	public synchronized static void updateMonitor() {

		// Call this whenever clustering or cloud distribution point settings change. It is
		// idempotent: it starts the task only when none is running and stops it only when one is.
		if (shouldRun()) {
			if (!isRunning()) {
				startMonitor();
			}
		} else if (isRunning()) {
			log.info("Stopping CCM token monitor.");
			// Interrupting is fine here because the monitor should no longer run on this node.
			// Setting the future to null lets a later start create a new task.
			future.cancel(true);
			future = null;
		}
	}

	private static boolean isRunning() {
		// A future that is done counts as not running, whether it was cancelled or failed with an
		// exception, so updateMonitor will reschedule it.
		return future != null && !future.isDone();
	}

	/**
	 * Decides whether a CCM token monitor should be running on the current node: only when
	 * clustering is off or this is the master node, and a CCM cloud distribution point is enabled
	 */
	private static boolean shouldRun() {

		// With clustering on, only the master node renews tokens. This stops several nodes from
		// each renewing the same tokens.
		boolean shouldProceed = !ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode();
		return shouldProceed && CloudDistributionPointHelper.isCloudDistributionPointEnabled() && CloudDistributionPointHelper.getCloudDistributionPointObject().getType() == CloudDistributionPointType.CloudContentManager;
	}
}
