/*
 * Holds the asset list of a getVPPAssets reply; assets stays null when the reply carries no list.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.Asset;

import java.util.List;

/**
 * Reply of the getVPPAssets service.
 */
public class ListAssetsResponse extends VppServiceResponse
{
	private List<Asset> assets = null;

	public List<Asset> getAssets()
	{
		return assets;
	}
}
