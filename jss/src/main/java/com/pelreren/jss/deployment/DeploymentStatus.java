/*
 * Maps deployment outcomes to display descriptions and converts back from a description or an
 * event-log status, returning null when nothing matches.
 */
package com.pelreren.jss.deployment;

import com.pelreren.jss.events.EventLogStatus;

public enum DeploymentStatus
{
	FAILED("Failed"),
	PENDING("Pending"),
	COMPLETED("Completed"),
	CANCELLED("Cancelled");

	private String description;

	DeploymentStatus(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public static DeploymentStatus fromDescription(String description)
	{
		for (DeploymentStatus deploymentStatus : DeploymentStatus.values())
		{
			// The match is exact and case-sensitive, and a null description matches nothing.
			if (deploymentStatus.getDescription().equals(description))
			{
				return deploymentStatus;
			}
		}

		return null;
	}

	public static DeploymentStatus valueOf(EventLogStatus eventLogStatus) {
		
		if (eventLogStatus == null) {
			return null;
		}
		
		// Started is mapped explicitly; any other status matches only when its toString equals one
		// of the descriptions.
		if (eventLogStatus == EventLogStatus.Started) {
			return DeploymentStatus.PENDING;
		}
		
		return fromDescription(eventLogStatus.toString());
	}

}
