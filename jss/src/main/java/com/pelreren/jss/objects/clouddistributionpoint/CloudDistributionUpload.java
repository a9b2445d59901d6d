/*
 * Describes an upload in progress: its id, file name and progress, and calls to complete or cancel
 * it.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

public interface CloudDistributionUpload
{
	public int getId();

	public String getFileName();

	public double getProgress();

	public boolean completeUpload();

	public boolean cancelUpload();
}
