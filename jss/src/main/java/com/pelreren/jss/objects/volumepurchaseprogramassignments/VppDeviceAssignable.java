/*
 * Contract for objects that belong to a VPP admin account and carry an adam id, with a flag
 * choosing device-based or user-based license assignment.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.objects.volumepurchaseprogram.AdamIdable;

public interface VppDeviceAssignable extends AdamIdable {

	public int getVppAdminAccountId();
	public void setVppAdminAccountId(int vppAdminAccountId);
	
	/**
	 * Mark install as device-based (false for user-based)
	 */
	public boolean isAssignVppDeviceBasedLicenses();
	public void setAssignVppDeviceBasedLicenses(boolean assignVppDeviceBasedLicenses);
	
}
