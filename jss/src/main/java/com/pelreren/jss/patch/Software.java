/*
 * Pairs a software title's summary with its list of patches in one holder whose fields cannot be
 * reassigned. The constructor stores both references as given, so later changes to the caller's
 * list show through getPatches.
 */
package com.pelreren.jss.patch;

import com.pelreren.jss.patch.jamfnation.Patch;

import java.util.List;

/**
 * A software title from the patch service: its summary and its patches.
 */
public class Software
{
	private final SoftwareTitleSummary softwareTitleSummary;
	private final List<Patch> patches;

	public Software(SoftwareTitleSummary softwareTitleSummary, List<Patch> patches)
	{
		this.softwareTitleSummary = softwareTitleSummary;
		this.patches = patches;
	}

	public SoftwareTitleSummary getSoftwareTitleSummary()
	{
		return softwareTitleSummary;
	}

	public List<Patch> getPatches()
	{
		return patches;
	}

	@Override
	public String toString()
	{
		return "Software [softwareTitleSummary=" + softwareTitleSummary + ", patches=" + patches + "]";
	}
}
