/*
 * Rebuilds the stored patch queue rows for one computer when its queued calculation is dispatched,
 * then clears that calculation. For a managed computer, run computes fresh entries through
 * PatchCalculationService, deletes the device's old rows, writes the new batch and then
 * recalculates group membership. Unmanaged or missing computers are only logged. Reaching the end
 * of run calls removeCalcFromQueue, which frees the object for its next queued row.
 */
package com.pelreren.jss.patch.calculations;

import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.patch.PatchQueue;
import com.pelreren.jss.patch.PatchQueueHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ComputerChangeRunnable extends PriorityRunnable
{
    private static Logger jamfLog = Logger.getLogger(ComputerChangeRunnable.class);

    private int computerId;
	private PatchCalculationQueue queuedCalc;
    private PatchQueueHelper patchQueueHelper = PatchQueueHelper.getInstance();

    public ComputerChangeRunnable(PatchCalculationQueue queuedCalc, int computerId)
	{
		this.computerId = computerId;
		this.queuedCalc = queuedCalc;
	}

	@Override
	public void run()
	{
		jamfLog.debug("Handling computer change for " + computerId);

		ComputerShell computer = ComputerHelper.getComputerByID(computerId);

		if (computer != null )
		{
			if (computer.isManaged())
			{
				try
				{
                    List<PatchQueue> patchQueues = PatchCalculationService.calculatePatchQueuesForDevice(computer);

                    // Checked before any write, so a stop request leaves the old rows intact; the
                    // return also skips removeCalcFromQueue, leaving the queued row and its
                    // running entry in place.
                    if ( ThreadPool.shouldNotContinue() )
						return;

                    // Delete all previous entries for the device:
					patchQueueHelper.deleteDevice(computer.getID());

                    // Write the updated patch queues:
					patchQueueHelper.createBatch(patchQueues);

                    // Recalculate the computer's group membership
					ComputerHelper.updateGroupMembership(ComputerHelper.lookupDetailedComputer(computer.getID()), false, true);
				}
				catch (NamingException ne)
				{
					jamfLog.error("Error calculation patch scope for " + computer.getID(), ne);
				}
				catch (MembershipCalculationException e)
				{
					jamfLog.error("Error while handling computer change", e);
				}
			}
            else
			{
				jamfLog.debug("Ignoring unmanaged computer change for " + computer);
			}
        }
        else
        {
            jamfLog.debug("Computer " + computerId + " could not be located");
        }

        // Runs even after a caught exception, so a failed calculation does not keep the computer
        // blocked in the running set.
        PatchCalculationQueueMonitor.getInstance().removeCalcFromQueue(queuedCalc);
    }

}
