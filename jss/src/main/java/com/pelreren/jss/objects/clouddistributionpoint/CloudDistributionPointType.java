/*
 * Enumerates the cloud distribution point kinds, each with a numeric code, a display name and a
 * direct-upload flag, and converts a stored code back to its constant.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

/**
 * These are the types of cloud sites that we currently support.
 */
public enum CloudDistributionPointType
{
	/**
	 * Only CloudContentManager has the direct-upload flag set to true.
	 */
	RackspaceCloudfiles(1, "Rackspace Cloud Files", false), AmazonS3(2,
			"Amazon Web Services", false), Akamai(3, "Akamai", false), CloudContentManager(
			4, "JAMF Cloud", true), None(0, "None", false);

	private int code;
	private String name;
	private boolean directUploadCapable;

	private CloudDistributionPointType(int code, String name,
			boolean directUploadCapable)
	{
		this.code = code;
		this.name = name;
		this.directUploadCapable = directUploadCapable;
	}

	public String getName()
	{
		return name;
	}

	public int getCode()
	{
		return this.code;
	}

	public boolean isDirectUploadCapable()
	{
		return directUploadCapable;
	}

	/**
	 * Codes 1 to 4 map to their constants. Any other value, such as 0 or 9, yields None, whose own
	 * code is 0.
	 */
	public static CloudDistributionPointType fromTypeCode(int code)
	{
		if (code == 1)
			return CloudDistributionPointType.RackspaceCloudfiles;
		if (code == 2)
			return CloudDistributionPointType.AmazonS3;
		if (code == 3)
			return CloudDistributionPointType.Akamai;
		if (code == 4)
			return CloudDistributionPointType.CloudContentManager;
		else
			return CloudDistributionPointType.None;
	}
}
