/*
 * Indexes a collection of VPP assets by adam ID on first lookup and returns the asset for a given
 * ID.
 */
package com.pelreren.jss.objects.vppservice;

import com.google.common.collect.ImmutableMap;
import com.pelreren.jss.objects.vppservice.beans.Asset;

import java.util.Collection;
import java.util.Map;

public class VppAssetHelper
{
	private final Collection<Asset> assets;
	private Map<Long, Asset> assetAdamIdMap = null;

	public VppAssetHelper(Collection<Asset> assets)
	{
		this.assets = assets;
	}

	private void populateAssetMap(Collection<Asset> assets)
	{
		ImmutableMap.Builder<Long, Asset> builder = ImmutableMap.builder();
		if (assets != null)
		{
			for (Asset asset : assets)
			{
				// Adam IDs are parsed from strings, so a non-numeric ID throws
				// NumberFormatException, and duplicate IDs make the Guava builder fail on build.
				builder.put(Long.parseLong(asset.getAdamIdStr()), asset);
			}
		}
		assetAdamIdMap = builder.build();
	}

	public Asset getAsset(long adamId)
	{
		// The map is built lazily; a null collection yields an empty map, so lookups return null.
		if (assetAdamIdMap == null)
		{
			populateAssetMap(assets);
		}
		return assetAdamIdMap.get(adamId);
	}
}
