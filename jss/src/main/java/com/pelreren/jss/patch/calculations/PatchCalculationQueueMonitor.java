/*
 * Polls the patch calculation queue table on a schedule and dispatches each pending row to a
 * background job. Each run reads every queued row oldest first, skips rows whose object is already
 * in runningCalcs, and marks the rest running. It then hands computers and software titles to
 * PatchCalculationService; other object types are marked but not dispatched. The dispatched jobs
 * call removeCalcFromQueue when done, which deletes the row and frees the object. start schedules
 * run on the ThreadPool.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Sets;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PatchCalculationQueueMonitor extends PriorityRunnable
{

	private static Logger jamfLog = Logger.getLogger(PatchCalculationQueueMonitor.class);

	private static final PatchCalculationQueueMonitor instance = new PatchCalculationQueueMonitor();

	private PatchCalculationQueueHelper calculationQueueHelper;

	/**
	 * Concurrent set of calculations that are dispatched or held. PatchCalculationQueue equality
	 * compares only type and id, so one entry blocks every queued row for that object until
	 * removeCalcFromQueue clears it.
	 */
	private Set<PatchCalculationQueue> runningCalcs = Sets.newConcurrentHashSet();

	/**
	 * Set in the constructor and never cleared, so it is true once the singleton exists.
	 */
	private boolean initialized;

	private static final int PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT = 30;

	public static PatchCalculationQueueMonitor getInstance()
	{
		return instance;
	}

	private PatchCalculationQueueMonitor()
	{
		calculationQueueHelper = PatchCalculationQueueHelper.getInstance();
		initialized = true;
	}

    public void start()
    {
        int runPeriod = getCalculationQueueMonitorFrequency();

        jamfLog.info("Starting patch calculation queue monitor to run every " + runPeriod + " seconds");

        // The first run waits 10 seconds; later runs are spaced by the knob-derived period in
        // seconds.
        ThreadPool.submitScheduleWithFixedDelay(this, 10, runPeriod, TimeUnit.SECONDS);
    }

	@Override
	public void run()
	{
		jamfLog.debug("Checking for queued patch calculations");

		List<PatchCalculationQueue> queuedCalcs = calculationQueueHelper.getQueuedCalculationsList();

		for ( PatchCalculationQueue queuedCalc : queuedCalcs )
		{
			// addCalculationToQueue allows up to two rows per object, so the second row for a
			// computer is skipped here until the first finishes and is removed.
			if (!runningCalcs.contains(queuedCalc))
			{
				runningCalcs.add(queuedCalc);

                switch (queuedCalc.getObjectType())
                {
                    // Computer
                    case ObjectConstants.TYPE_COMPUTER:
                        jamfLog.debug("Processing object type of Computer for id " + queuedCalc.getObjectId());
                        PatchCalculationService.handleComputerChange(queuedCalc, queuedCalc.getObjectId());
                        break;
                    // Software title
                    case ObjectConstants.TYPE_SOFTWARE_TITLE:
                        jamfLog.debug("Processing object type of Software Title for id " + queuedCalc.getObjectId());
                        SoftwareTitle title = SoftwareTitleHelper.getInstance().read(queuedCalc.getObjectId());

                        if ( title != null)
                        {
                            boolean canRun = true;
                            List<SoftwareTitle> dependantTitles = SoftwareTitleHelper.getInstance().getDependsOn(title);

                            // Wait while a title this one depends on is still being calculated
                            for (SoftwareTitle dependant : dependantTitles)
                            {
                                // Removing the entry undoes the add above, so the title is retried
                                // on a later poll once the title it depends on is no longer
                                // running.
                                if (isTitleRunning(dependant.getID()))
                                {
                                    canRun = false;
                                    runningCalcs.remove(queuedCalc);
                                    break;
                                }
                            }

                            if (canRun)
                            {
                                PatchCalculationService.handleSoftwareTitleChange(queuedCalc, title);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
		}
	}

	public void removeCalcFromQueue(PatchCalculationQueue queuedCalc)
	{
		jamfLog.debug("Removing from queue " + queuedCalc.toString());

		calculationQueueHelper.deleteQueuedCalculation(queuedCalc);

		// Locks the set while iterating, so removal is not interleaved with other code
		// synchronized on it.
		synchronized( runningCalcs )
		{
			Iterator<PatchCalculationQueue> queueIterator = runningCalcs.iterator();
			while ( queueIterator.hasNext() )
			{
				PatchCalculationQueue runningCalc = queueIterator.next();

				// Match on object type and id, and on the same entry time instance
				if (runningCalc.equals(queuedCalc) && runningCalc.getDateEnteredEpoch() == queuedCalc.getDateEnteredEpoch())
				{
					queueIterator.remove();
				}
			}
		}
	}
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * @return Returns the run period in seconds from the knob, or the default if the knob is not above the floor
	 */
	private static int getCalculationQueueMonitorFrequency()
	{
		// Knob values at or below this floor fall back to the default: a knob of 5 gives 30
		// seconds, while a knob of 6 gives 6.
		int thresholdFloor = 5;

		int monitorRunPeriod = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_MONITOR_RUN_PERIOD,
				PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT);

		if ( monitorRunPeriod > thresholdFloor )
		{
			jamfLog.debug("PatchCalculationQueueMonitor will now use a run period of: " + monitorRunPeriod);
		}
		else
		{
			monitorRunPeriod = PATCH_CALCULATION_MONITOR_RUN_PERIOD_DEFAULT;
			jamfLog.warn("PatchCalculationQueueMonitor was passed an improper knob value, please increase the run period above: " +
					thresholdFloor);
		}
		return monitorRunPeriod;
	}


	/**
	 * Matches software title entries in runningCalcs by id; any such entry counts, whether it is
	 * running or was just dispatched.
	 */
	private boolean isTitleRunning(int id)
	{
		for (PatchCalculationQueue pcq : runningCalcs)
		{
			if (ObjectConstants.TYPE_SOFTWARE_TITLE == pcq.getObjectType())
			{
				if ( id == pcq.getObjectId() )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the live set itself, so callers see the monitor's state and can change it.
	 */
	public Set<PatchCalculationQueue> getRunningCalcs()
	{
		return runningCalcs;
	}
}
