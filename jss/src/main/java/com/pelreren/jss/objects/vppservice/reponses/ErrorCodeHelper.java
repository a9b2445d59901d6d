/*
 * Turns the error number of a whole VPP reply, or of one association or disassociation result,
 * into an int. Each getErrorCode overload reads getErrorNumber and passes it through toCode.
 * hasError and hasErrorCode are built on getErrorCode, so all of them treat a missing number the
 * same way.
 */
package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse.Associations;
import com.pelreren.jss.objects.vppservice.reponses.ManageLicensesByAdamIdResponse.Disassociations;

/**
 * Reads the error number of a reply, or of one item of a batch reply. An error number that
 * is absent counts as 0, no error.
 */
public class ErrorCodeHelper
{
	/**
	 * Only errorNumber is read, not status, so a reply with status -1 and no error number gives 0
	 * here.
	 */
	public static int getErrorCode(VppServiceResponse response)
	{
		return toCode(response.getErrorNumber());
	}

	public static int getErrorCode(Associations association)
	{
		return toCode(association.getErrorNumber());
	}

	public static int getErrorCode(Disassociations disassociation)
	{
		return toCode(disassociation.getErrorNumber());
	}

	public static boolean hasError(Associations association)
	{
		return getErrorCode(association) != 0;
	}

	public static boolean hasError(Disassociations disassociation)
	{
		return getErrorCode(disassociation) != 0;
	}

	/**
	 * Compares with the enum constant's numeric code; if that code were 0, a reply with no error
	 * number would match it too.
	 */
	public static boolean hasErrorCode(VppServiceResponse response, VppServiceConnection.ErrorCodes errorCode)
	{
		return getErrorCode(response) == errorCode.getCode();
	}

	public static boolean hasErrorCode(Associations association, VppServiceConnection.ErrorCodes errorCode)
	{
		return getErrorCode(association) == errorCode.getCode();
	}

	public static boolean hasErrorCode(Disassociations disassociation, VppServiceConnection.ErrorCodes errorCode)
	{
		return getErrorCode(disassociation) == errorCode.getCode();
	}

	/**
	 * Unboxing a null Integer would throw a NullPointerException, so null is turned into 0 first.
	 */
	private static int toCode(Integer errorNumber)
	{
		return errorNumber == null ? 0 : errorNumber.intValue();
	}
}
