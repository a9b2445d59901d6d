/*
 * Lists the kinds of target that MDM handling tells apart.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

public enum MDMCapableType
{
	Computer,
	iPhone,
	User,
	iPhoneUser,
	Android,
}
