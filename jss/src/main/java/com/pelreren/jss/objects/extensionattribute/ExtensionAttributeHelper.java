/*
 * Base for the extension attribute helpers. Its static lookup sends a name search to the computer,
 * mobile device or user helper, chosen by the inventory field type, and returns whichever
 * attribute that helper finds.
 */
package com.pelreren.jss.objects.extensionattribute;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.objects.users.UserExtensionAttributeHelper;

public abstract class ExtensionAttributeHelper extends CRUDHelper<CRUDObject>
{
	public ExtensionAttributeHelper(CRUDObject co)
	{
		super(co);
	}
	/**
	 * Get an extension attribute from the proper table based on the passed in type
	 */
	public static ExtensionAttribute getExtensionAttributeByName(String name, ReconFieldHelper.ReconFieldType reconFieldType)
	{
		// Any other type returns null, which the validator treats as no attribute with that name.
		// A null type throws NullPointerException when the switch runs.
		switch (reconFieldType)
		{
			case COMPUTER:
				return ComputerExtensionAttributeHelper.getComputerExtensionAttributeByName(name);
			case MOBILE_DEVICE:
				return MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributeByName(name);
			case USER:
				return UserExtensionAttributeHelper.getUserExtensionAttributeByName(name);
			default:
				return null;
		}
	}
}
