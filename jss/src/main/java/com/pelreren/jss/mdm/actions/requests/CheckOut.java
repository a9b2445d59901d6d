/*
 * Handles a device's check-out message by removing the management information held for that
 * computer or mobile device. success starts true, so a device of any other manageable type is
 * reported as handled with nothing deleted. The check-out payload's Topic value is kept for
 * subclasses through getTopic.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.plist.parsing.Plist;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckOut extends MDMRequestPlistAction
{
	private String topic;

	public CheckOut(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
	{
		super(mdmSignature, requestContent, device, true, plist);
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		boolean success = true;
		switch (getDevice().getManageableType())
		{
			case COMPUTER:
				Computer c = ComputerHelper.lookupDetailedComputer(getDevice().getID());
				// Both branches pass true as the second argument to deleteManagementInformation.
				success = ComputerHelper.deleteManagementInformation(c, true);
				break;
			case IOS:
				final MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(getDevice().getID());
				success = MobileDeviceHelper.getDefaultInstance().deleteManagementInformation(mds, true);
				break;
		}
		return success;
	}

	@Override
	public void loadPlist(Plist plist)
	{
		topic = plist.getDict().getString("Topic");
	}

	protected String getTopic()
	{
		return topic;
	}

}
