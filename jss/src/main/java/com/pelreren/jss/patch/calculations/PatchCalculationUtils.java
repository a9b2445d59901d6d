/*
 * Finds which computer IDs meet a software title's requirements, currently have a patch version,
 * or could install one. It does this by loading the relevant criteria into a
 * PatchReconFieldBuilder and looking up memberships. The batched methods split the IDs into chunks
 * whose size comes from a knob, build SQL for each chunk, and merge the results into a HashSet.
 * They catch MembershipCalculationException, log it, and return whatever was merged before the
 * failure. The unbatched methods query with the whole list and let the exception reach the caller.
 * The two knob readers fall back to a default of 1000 when the configured value is out of range.
 */
package com.pelreren.jss.patch.calculations;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.patch.CriteriaType;
import com.pelreren.jss.patch.PatchReconFieldBuilder;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.patch.jamfnation.Component;
import com.pelreren.jss.patch.jamfnation.Criteria;
import com.pelreren.jss.patch.jamfnation.Dependency;
import com.pelreren.jss.patch.jamfnation.Patch;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PatchCalculationUtils
{
	private static final Logger jamfLog = Logger.getLogger(PatchCalculationUtils.class);
	/**
	 * Used by getDeviceOptimizationThreshold when the knob is unset or not positive.
	 */
	private static final int NUM_DEVICES_OPTIMIZATION_THRESHOLD_DEFAULT = 1000;
	/**
	 * Used by getPatchCalculationBatchThreshold when the knob is unset or not above 1.
	 */
	private static final int PATCH_CALCULATION_BATCH_THRESHOLD_DEFAULT = 1000;

	/**
	 * Gets a set of device IDs that have ALL of the requirements of a
	 * SoftwareTitle (without checking version pattern)
	 */
	public static Set<Integer> getComputersWithRequirementsBatched(SoftwareTitle softwareTitle, Set<Integer> deviceIds)
	{
		// The batch size is read from the knob on every call, so a knob change applies to the next
		// calculation.
		final List<List<Integer>> partitionedList = partitionList(deviceIds);
		final Set<Integer> deviceIdsWithSoftware = Sets.newHashSet();
		try
		{
			final PatchReconFieldBuilder rfBuilder = new PatchReconFieldBuilder();
			// Requirements are added once, and the same builder serves every batch; only the
			// device ID list changes per query.
			rfBuilder.addCriteria(softwareTitle.getRequirements());

			for (List<Integer> optimizedDeviceIdList : partitionedList)
			{
				// Each chunk gets its own SQL limited to that chunk's IDs, which keeps each
				// query's ID list no longer than the batch threshold.
				final String sql = rfBuilder.buildSQL(true, Site.NO_SITE, optimizedDeviceIdList);
				deviceIdsWithSoftware.addAll(rfBuilder.lookupMemberships(sql));
			}
		}
		catch (MembershipCalculationException e)
		{
			// Batches after the failing one are skipped and the partial union is still returned,
			// so callers cannot tell a failure from a smaller match.
			jamfLog.error("Error calculating software title requirements", e);
		}

		return deviceIdsWithSoftware;
	}

	/**
	 * Gets a set of computers that CURRENTLY have the passed in patch version
	 */
	public static Set<Integer> getComputersOnThisVersionBatched(Patch patch, Set<Integer> deviceIds)
	{
		final List<List<Integer>> partitionedList = partitionList(deviceIds);
		final Set<Integer> deviceIdsOnVersion = Sets.newHashSet();
		// The builder is created outside the try, so its criteria are built once for all batches.
		final PatchReconFieldBuilder builder = getBuilderForComputersOnThisVersion(patch);
		try
		{
			for (List<Integer> optimizedDeviceIdList : partitionedList)
			{
				final String sql = builder.buildSQL(true, Site.NO_SITE, optimizedDeviceIdList);
				deviceIdsOnVersion.addAll(builder.lookupMemberships(sql));
			}
		}
		catch (MembershipCalculationException e)
		{
			jamfLog.error("Error calculating software title components (have)", e);
		}

		return deviceIdsOnVersion;
	}

	/**
	 * Gets a list of computer IDs that CURRENTLY have the passed in patch version
	 * @throws com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException
	 */
	private static List<Integer> getComputersOnThisVersion(Patch patch, List<Integer> deviceIds) throws MembershipCalculationException
	{
		final PatchReconFieldBuilder builder = getBuilderForComputersOnThisVersion(patch);
		return builder.lookupMemberships(Site.NO_SITE, deviceIds);
	}

	private static PatchReconFieldBuilder getBuilderForComputersOnThisVersion(Patch patch)
	{
		final PatchReconFieldBuilder builder = new PatchReconFieldBuilder();
		// Criteria from every component of the patch go into the same builder.
		for (Component group : patch.getComponents())
		{
			builder.addCriteria(group.getCriteria());
		}
		return builder;
	}

	/**
	 * Gets a list of device IDs that are currently ABLE to install the given
	 * patch version (or already have it installed)
	 * @throws com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException
	 */
	public static List<Integer> getComputersCapableOfThisVersion(Patch patch, List<Integer> deviceIds, SoftwareTitle softwareTitle) throws MembershipCalculationException
	{
		// An empty input is returned as the same list instance, and no query is run.
		if (deviceIds.isEmpty())
		{
			return deviceIds;
		}
		else
		{
			final PatchReconFieldBuilder builder = getBuilderForComputerCapableOfThisVersion(patch, softwareTitle);
			return builder.lookupMemberships(Site.NO_SITE, deviceIds);
		}
	}

	private static PatchReconFieldBuilder getBuilderForComputerCapableOfThisVersion(Patch patch, SoftwareTitle softwareTitle)
	{
		final PatchReconFieldBuilder builder = new PatchReconFieldBuilder();

		// Capabilities are added first, then the criteria of each dependency.
		builder.addCriteria(patch.getCapabilities());
		for (Dependency dep : patch.getDependencies())
		{
			for (Criteria criteria : dep.getCriteria())
			{
				// A software-title criterion is resolved by name to a dependent title of the given
				// title, and that title's name is passed to the builder. Any other criterion is
				// added unchanged.
				if (criteria.getType() == CriteriaType.SOFTWARE_TITLE)
				{
					final SoftwareTitle dependentTitle = softwareTitle.getDependentSoftwareTitle(criteria.getName());
					if (dependentTitle != null)
					{
						builder.addCriteriaSoftwareTitle(criteria, dependentTitle.getName());
					}
					else
					{
						// The unresolved criterion is left out, so the builder is left with fewer
						// constraints than the patch lists.
						jamfLog.error("There was an error calculating dependencies for this software title");
					}
				}
				else
				{
					builder.addCriteria(criteria);
				}
			}
		}
		return builder;
	}

	/**
	 * Gets a set of device IDs that are currently ABLE to install the given
	 * <bold>Patch</bold> (or already have it installed)
	 */
	public static Set<Integer> getComputersCapableOfThisVersionBatched(Patch patch, Set<Integer> deviceIds, SoftwareTitle softwareTitle)
	{
		final List<List<Integer>> partitionedList = partitionList(deviceIds);
		final Set<Integer> deviceIdsWithSoftware = Sets.newHashSet();
		// Dependencies are resolved once, before any batch runs.
		final PatchReconFieldBuilder builder = getBuilderForComputerCapableOfThisVersion(patch, softwareTitle);

		try
		{
			for (List<Integer> optimizedDeviceIdList : partitionedList)
			{
				String sql = builder.buildSQL(true, Site.NO_SITE, optimizedDeviceIdList);
				deviceIdsWithSoftware.addAll(builder.lookupMemberships(sql));
			}
		}
		catch (MembershipCalculationException e)
		{
			jamfLog.error("Error calculating software title capabilities (need)", e);
		}

		return deviceIdsWithSoftware;
	}

	/**
	 * Determines if the computer is currently ABLE to install the requested Patch
	 * version
	 */
	public static boolean isComputerCapableOfThisVersion(Patch patch, int deviceId, SoftwareTitle softwareTitle) throws MembershipCalculationException
	{
		// Wraps the single ID in a one-element list; the result is true when the lookup returns
		// that ID.
		return !getComputersCapableOfThisVersion(patch, Arrays.asList(deviceId), softwareTitle).isEmpty();
	}

	public static List<List<Integer>> partitionList(Collection<Integer> deviceIds)
	{
		final int batchThreshold = getPatchCalculationBatchThreshold();
		// Copies the IDs and splits them into consecutive sublists in the collection's iteration
		// order, the last one possibly shorter. For example, 2500 IDs with a threshold of 1000
		// give batches of 1000, 1000 and 500. An empty collection gives no batches, so the batched
		// methods run no query and return an empty set.
		return Lists.partition(Lists.newArrayList(deviceIds), batchThreshold);
	}

	private static int getPatchCalculationBatchThreshold()
	{
		final int thresholdFloor = 1;
		int patchCalculationThreshold = Knobs.getIntegerValue(SettingsKeys.PATCH_CALCULATION_BATCH_THRESHOLD, PATCH_CALCULATION_BATCH_THRESHOLD_DEFAULT);

		// The knob must be strictly greater than 1. A value of 1, 0 or a negative number is
		// replaced by 1000 with a warning, while a value of 2 is kept as 2.
		if (patchCalculationThreshold > thresholdFloor)
		{
			jamfLog.debug("SoftwareTitleHelper will now use batch sizes of: " + patchCalculationThreshold);
		}
		else
		{
			patchCalculationThreshold = PATCH_CALCULATION_BATCH_THRESHOLD_DEFAULT;
			jamfLog.warn("SoftwareTitleHelper was passed an improper knob value, please increase the batch size above: " + thresholdFloor);
		}
		return patchCalculationThreshold;
	}

	public static int getDeviceOptimizationThreshold()
	{
		int deviceOptimizationThreshold = Knobs.getIntegerValue(SettingsKeys.SOFTWARE_TITLE_NUM_DEVICES_OPTIMIZATION_THRESHOLD, NUM_DEVICES_OPTIMIZATION_THRESHOLD_DEFAULT);
		// Zero or a negative value falls back to 1000, and unlike the batch threshold no warning
		// is logged.
		if (deviceOptimizationThreshold > 0)
		{
			jamfLog.debug("SoftwareTitleHelper.calculateSoftwareTites will now optimize database queries when # of devices is below: "
							+ deviceOptimizationThreshold);
		}
		else
		{
			deviceOptimizationThreshold = NUM_DEVICES_OPTIMIZATION_THRESHOLD_DEFAULT;
		}
		return deviceOptimizationThreshold;
	}

	public static boolean checkIfSoftwareTitleExists(int softwareTitleId)
	{
		// A title counts as existing when its base record can be read by ID, that is, when the
		// read does not return null.
		return SoftwareTitleHelper.getInstance().readBaseSoftwareTitle(softwareTitleId) != null;
	}
}
