package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;

/**
 * Background task that propagates a smart group membership change to nested groups, affected
 * computers and notifications.
 */
public class ComputerGroupScopeCalculator extends PriorityRunnable
{
	private ComputerGroup computerGroup;
	private List<? extends ComputerShell> devicesAdded;
	private List<? extends ComputerShell> devicesRemoved;
	
	public ComputerGroupScopeCalculator(ComputerGroup computerGroup, List<? extends ComputerShell> devicesAdded, List<? extends ComputerShell> devicesRemoved)
	{
		this.computerGroup = computerGroup;
		this.devicesAdded = devicesAdded;
		this.devicesRemoved = devicesRemoved;
	}

	@Override
	public void run()
	{
		smartGroupRecalculated();
	}
	
	/**
	 * Order matters: nested groups are recalculated before the individual computers, and
	 * notifications go out last once all state is updated.
	 */
	public void smartGroupRecalculated()
	{
		// Nothing to do if there were no additions or removals
		if(devicesAdded.isEmpty() && devicesRemoved.isEmpty())
		{
			return;
		}

		// Recalculate all "nested" groups.
		this.computerGroup.recalculateChildrenGroups(devicesAdded, devicesRemoved);

		// Recalculate each computer that was added or removed
		for(ComputerShell add : this.devicesAdded)
		{
			// Null entries in the lists are skipped.
			if(add != null)
			{
				ComputerHelper.recalculate(add);
			}
		}
		for(ComputerShell remove : this.devicesRemoved)
		{
			if(remove != null)
			{
				ComputerHelper.recalculate(remove);
			}
		}

		// Notify about the membership change
		 computerGroup.notifyMembershipChanged(devicesAdded, devicesRemoved);
		
		// Send all necessary notification emails
		computerGroup.sendEmailNotification(devicesAdded, devicesRemoved);
	}
}
