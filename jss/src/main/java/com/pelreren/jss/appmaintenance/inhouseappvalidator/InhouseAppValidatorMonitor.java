/*
 * Runs once a day on the thread pool, with the first run at once. Each run starts validation of
 * all in-house apps only when this node may do scheduled work and the stored schedule is enabled
 * and due. Settings are read again on each run.
 */
package com.pelreren.jss.appmaintenance.inhouseappvalidator;

import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.Instant;

public class InhouseAppValidatorMonitor extends PriorityRunnable {

	private static Logger jamfLog = Logger.getLogger(InhouseAppValidatorMonitor.class);
	private IOSInhouseAppValidatorSettingsHelper iosInhouseAppValidatorSettingsHelper = new IOSInhouseAppValidatorSettingsHelper();

	@Override
	public void run() {
		// Skips the run on a clustered node that is not the master, and whenever the pool says
		// work should stop.
		if( (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) ||
			!ThreadPool.shouldContinue() )
		{
			jamfLog.debug( "Skipping InhouseAppValidatorMonitor. Not Master JSS." );
		} else {
			IOSInhouseAppValidatorSettings settings = iosInhouseAppValidatorSettingsHelper.getSettings();
			Instant currentTime = Instant.now();
			// A next run time stored as 0 makes an enabled schedule due on the first check.
			if( settings.isScheduleValidation() && currentTime.isAfter(settings.getNextRunEpochTime()) ) {
				iosInhouseAppValidatorSettingsHelper.validateAllApps(settings);
			}
		}

	}

	public void start( )
	{
		ThreadPool.submitSchedule( this, 0, 1, TimeUnit.DAYS);
	}
}
