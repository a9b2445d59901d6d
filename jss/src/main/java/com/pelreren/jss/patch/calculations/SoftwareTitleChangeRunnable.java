/*
 * Rebuilds the stored patch queue rows for one software title. It calculates the queues for every
 * managed computer, replaces the title's rows, then recalculates computer groups that use a
 * "Latest Version" criterion for the title. After the calculation, a pool shutdown check abandons
 * the work before anything is written. The title's existence is checked before and after the batch
 * insert, so rows for a title deleted mid-run are removed. In the finally block, the queued
 * calculation is removed from the monitor only while the pool should continue.
 */
package com.pelreren.jss.patch.calculations;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Recalculates the current state of the patch queue table for a single Software
 * Title.
 */
public class SoftwareTitleChangeRunnable extends PriorityRunnable
{
	private static Logger jamfLog = Logger.getLogger(SoftwareTitleChangeRunnable.class);
	private SoftwareTitle softwareTitle;
	/**
	 * The queue entry that is handed back to the monitor for removal when the run ends.
	 */
	private PatchCalculationQueue queuedCalc;
	private final PatchQueueHelper patchQueueHelper = PatchQueueHelper.getInstance();

	public SoftwareTitleChangeRunnable(PatchCalculationQueue queuedCalc, SoftwareTitle softwareTitle)
	{
		this.softwareTitle = softwareTitle;
		this.queuedCalc = queuedCalc;
	}

	@Override
	public void run()
	{
		try
		{
			final List<PatchQueue> patchQueues = calculatePatchQueues(softwareTitle);

			// Checked after the costly calculation and before any database write, so a stopping
			// pool leaves the stored rows untouched.
			if (ThreadPool.shouldNotContinue())
			{
				return;
			}

			// True means the title no longer exists, so its groups are not recalculated.
			final boolean earlyReturn = handlePatchQueues(patchQueues);

			if (earlyReturn)
			{
				return;
			}

			final String softwareTittleName = softwareTitle.getName();
			manuallyRunComputerGroups(softwareTittleName);
		}
		catch (MembershipCalculationException e)
		{
			jamfLog.error("error while handling software title change", e);
		}
		finally
		{
			// When the pool is stopping, the entry is not removed from the monitor.
			if (ThreadPool.shouldContinue())
			{
				PatchCalculationQueueMonitor.getInstance().removeCalcFromQueue(queuedCalc);
			}
		}
	}

	/**
	 * Deletes the old rows, checks that the title exists, inserts the new rows, then checks again.
	 * It returns true if the title was missing at either check.
	 */
	private boolean handlePatchQueues(List<PatchQueue> patchQueues)
	{
		/* Delete existing PatchQueue rows for a software title */
		patchQueueHelper.deleteAll(softwareTitle.getID());

		/* Write the list of calculated requirements to the database if the software title still exists */
		if (!PatchCalculationUtils.checkIfSoftwareTitleExists(softwareTitle.getID()))
		{
			// The old rows were already deleted above, so a deleted title is left with no queue
			// rows.
			return true;
		}
		patchQueueHelper.createBatch(patchQueues);

		/* Remove the rows again if the software title was deleted meanwhile */
		if (!PatchCalculationUtils.checkIfSoftwareTitleExists(softwareTitle.getID()))
		{
			// Covers a title deleted between the first check and the insert, so the rows just
			// written are removed.
			patchQueueHelper.deleteAll(softwareTitle.getID());
			return true;
		}
		return false;
	}

	/**
	 * Works on the title passed as an argument rather than the field.
	 */
	public List<PatchQueue> calculatePatchQueues(SoftwareTitle softwareTitle) throws MembershipCalculationException
	{
		final Set<Integer> deviceIds = ComputerHelper.getManagedComputerIds();
		return PatchCalculationService.buildPatchQueues(softwareTitle, deviceIds);
	}

	/**
	 * Invalidates and recalculates any computer groups with a "Latest Version"
	 * criterion for this title
	 */
	private void manuallyRunComputerGroups(String softwareTittleName)
	{
		final Set<ComputerGroup> computerGroupsNeedUpdate = ComputerGroupHelper.getComputerGroupsWithCriteria(SoftwareTitleHelper.getPatchReconFieldName(softwareTittleName), "Latest Version");
		for (ComputerGroup computerGroup : computerGroupsNeedUpdate)
		{
			// If the membership lookup fails, the error is logged and the loop moves on to the
			// next group without setting this group's members.
			computerGroup.invalidate();
			try
			{
				// Members are recomputed from the group's own stored SQL text.
				computerGroup.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(computerGroup.getSqlText()));
			}
			catch (AdvancedSearchException e)
			{
				jamfLog.error("Error automatically recalculating group: " + computerGroup.getName(), e);
			}
		}
	}
}
