/*
 * Submits per-computer and per-title change jobs to the ThreadPool and computes the patch queue
 * entries those jobs store. Both handle methods wrap their job with PatchRunnable, which logs any
 * exception and the elapsed time. For one title and a set of computers, buildPatchQueues finds
 * which patch each computer is on and the first patch in the title's order it can take.
 * calculatePatchQueuesForDevice runs that per title for a single computer, reusing stored entries
 * for titles it does not recalculate.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.patch.BaseSoftwareTitle;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.joda.time.Instant;
import org.joda.time.Period;

public class PatchCalculationService
{
	private static Logger jamfLog = Logger.getLogger(PatchCalculationService.class);

	public static void handleSoftwareTitleChange(PatchCalculationQueue queuedCalc, SoftwareTitle softwareTitle)
	{
		jamfLog.debug("Submitting job for handling software title change for " + softwareTitle);
		ThreadPool.submit(PatchRunnable.wrap("Handling software title change for " + softwareTitle,
				new SoftwareTitleChangeRunnable(queuedCalc, softwareTitle)));
	}

	public static void handleComputerChange(PatchCalculationQueue queuedCalc, int computerId)
	{
		jamfLog.debug("Submitting job for handling computer change for computer " + computerId);
		ThreadPool.submit(PatchRunnable.wrap("Handling computer change for computer " + computerId,
				new ComputerChangeRunnable(queuedCalc, computerId)));
	}

    public static List<PatchQueue> buildPatchQueues(SoftwareTitle softwareTitle, Set<Integer> computerIds)
            throws MembershipCalculationException
    {
        // Stored as both the have and need patch for a device that no patch matched, or that the
        // loop did not reach before stopping.
        int UNKNOWN_VERSION = -1;
        List<PatchQueue> patchQueues = Lists.newArrayList();

        // At or below this threshold, the lookups are given the remaining device ids; above it, or
        // when nothing remains, they get a set holding only 0. For example, with a threshold of
        // 100, 40 remaining devices are passed directly, while 500 are not.
        int deviceOptimizationThreshold = PatchCalculationUtils.getDeviceOptimizationThreshold();

        // Get a list of all computers with this software:
        Set<Integer> deviceIdsWithSoftware = PatchCalculationUtils.getComputersWithRequirementsBatched(softwareTitle, computerIds);

        Map<Integer, Integer> haveMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> maxNeedMap = new HashMap<Integer, Integer>();
        // Each device leaves these sets once matched, so it keeps the first patch in getPatches
        // order that matched it.
        Set<Integer> remainingHave = Sets.newHashSet(deviceIdsWithSoftware);
        Set<Integer> remainingNeed = Sets.newHashSet(deviceIdsWithSoftware);

        for (Patch patch : softwareTitle.getPatches())
        {
            if ( ThreadPool.shouldNotContinue() )
            {
                break;
            }

            Set<Integer> optimizeHaveList = Sets.newHashSet(0);
            Set<Integer> optimizeNeedList = Sets.newHashSet(0);

            if (!remainingHave.isEmpty() && remainingHave.size() <= deviceOptimizationThreshold)
            {
                optimizeHaveList = Sets.newHashSet(remainingHave);
            }

            if (!remainingNeed.isEmpty() && remainingNeed.size() <= deviceOptimizationThreshold)
            {
                optimizeNeedList = Sets.newHashSet(remainingNeed);
            }

            Set<Integer> onThisVersion = PatchCalculationUtils.getComputersOnThisVersionBatched(patch, optimizeHaveList);

            // Intersecting with remainingHave drops returned ids that lack the software or already
            // matched an earlier patch.
            Set<Integer> applicableIds = Sets.newHashSet(Sets.intersection(remainingHave, onThisVersion));
            for (Integer ai : applicableIds)
            {
                haveMap.put(ai, patch.getId());
                remainingHave.remove(ai);
            }

            if (!remainingNeed.isEmpty())
            {
                Set<Integer> needThisVersion = PatchCalculationUtils.getComputersCapableOfThisVersionBatched(patch, optimizeNeedList, softwareTitle);
                applicableIds = Sets.newHashSet(Sets.intersection(remainingNeed, needThisVersion));

                for (Integer ai : applicableIds)
                {
                    maxNeedMap.put(ai, patch.getId());
                    remainingNeed.remove(ai);
                }
            }

            // Stops querying once every device has both answers, since the remaining patches
            // cannot change the maps.
            if (remainingHave.isEmpty() && remainingNeed.isEmpty())
                break;
        }

        // Create a queue entry for every device with the software
        for (Integer deviceID : deviceIdsWithSoftware)
        {
            Integer havePatch = haveMap.get(deviceID);
            Integer needPatch = maxNeedMap.get(deviceID);

            if (havePatch == null)
                havePatch = UNKNOWN_VERSION;

            if (needPatch == null)
                needPatch = UNKNOWN_VERSION;

            patchQueues.add(new PatchQueue(softwareTitle.getID(),
                    deviceID,
                    havePatch,
                    needPatch));
        }

        return patchQueues;
    }

    /**
     * Calculates the patch queues for the specified device
     * @param computer full computer object
     * @return A List with all the calculated patch queues
     * @throws NamingException
     * @throws MembershipCalculationException
     */
    public static List<PatchQueue> calculatePatchQueuesForDevice(ComputerShell computer) throws NamingException,
			MembershipCalculationException
	{
		int computerId = computer.getID();

		// Stored entries keyed by title id, used for titles that are not recalculated below.
		Map<Integer, PatchQueue> patchQueuesBySoftwareTitleIds = PatchQueueHelper.getPatchQueuesBySoftwareTitleIds(computerId);

		List<PatchQueue> patchQueues = Lists.newArrayList();
        for (BaseSoftwareTitle baseSoftwareTitle : SoftwareTitleHelper.getInstance().getBaseSoftwareTitles())
		{
			SoftwareTitle softwareTitle = SoftwareTitleHelper.getInstance().read(baseSoftwareTitle.getID());

			// Only flagged titles are recalculated for this computer alone. The caller deletes all
			// of the device's rows before writing this list, so carrying the stored entry forward
			// for other titles keeps it.
			if (softwareTitle.isExtensionAttributesAckedForRunningReporting())
			{
				// Build the patch queues for this device and software title
				List<PatchQueue> softwareTitlePatchQueues = PatchCalculationService.buildPatchQueues(softwareTitle,
						Sets.newHashSet(computerId));
				patchQueues.addAll(softwareTitlePatchQueues);
				if ( !patchQueues.isEmpty() )
				{
					PatchQueue queue = patchQueues.get(0);
				}
			}
			else
			{
				// Otherwise keep the existing patch queue for this software title, if any
				PatchQueue patchQueue = patchQueuesBySoftwareTitleIds.get(softwareTitle.getID());
				if ( patchQueue != null )
					patchQueues.add(patchQueue);
			}
		}

		return patchQueues;
	}

	/**
	 * Wraps a job so an Exception it throws is logged with the description instead of reaching the
	 * pool, and the run time is logged in both cases.
	 */
	private static class PatchRunnable
	{
		public static PriorityRunnable wrap(final String description, final PriorityRunnable runnable)
		{
			return new PriorityRunnable()
			{
				@Override
				public void run()
				{
					Instant startTime = new Instant();
					try
					{
						runnable.run();
					}
					catch (Exception e)
					{
						jamfLog.error("Error while running " + description, e);
					}
					jamfLog.debug(description + " finished after " + DateUtils.prettyPrint(new Period(startTime, Instant.now())));
				}
			};
		}
	}
}
