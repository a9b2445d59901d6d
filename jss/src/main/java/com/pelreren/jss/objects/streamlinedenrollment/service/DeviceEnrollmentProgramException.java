package com.pelreren.jss.objects.streamlinedenrollment.service;

/**
 * A call to the device enrollment service that failed: the service answered with an error status
 * (kept as the response code, with the body it sent as the extended message), or the call did
 * not get through at all (response code -1).
 */
public class DeviceEnrollmentProgramException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int responseCode;
	private final String extendedMessage;

	public DeviceEnrollmentProgramException(String extendedMessage, int responseCode)
	{
		// The message ends with the code in brackets, e.g. "Bad request [400]". getExtendedMessage
		// returns the text without it.
		super(extendedMessage + " [" + responseCode + "]");
		this.extendedMessage = extendedMessage;
		this.responseCode = responseCode;
	}

	public DeviceEnrollmentProgramException(String extendedMessage, Throwable cause)
	{
		super(extendedMessage, cause);
		this.extendedMessage = extendedMessage;
		// -1 marks a failure with no HTTP status, such as an I/O error, so it never matches a real
		// reply code.
		this.responseCode = -1;
	}

	public String getExtendedMessage()
	{
		return extendedMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
}
