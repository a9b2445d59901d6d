package com.pelreren.jss.activationlock;

import java.net.HttpURLConnection;

/**
 * Result of a request to clear a device's activation lock: the HTTP status of the service's reply
 * (or -1 when no request was made) and its message.
 */
public class ActivationLockResponse
{
	/**
	 * Defaults to 0 until set, which isSuccess counts as failure.
	 */
	private int status;
	private String message;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Only an HTTP 200 reply counts as success.
	 */
	public boolean isSuccess()
	{
		return status == HttpURLConnection.HTTP_OK;
	}

	@Override
	public String toString()
	{
		// Has no class name and starts with a space, so it reads as a suffix after other text.
		return " [status=" + status + ", message=" + message + "]";
	}
}
