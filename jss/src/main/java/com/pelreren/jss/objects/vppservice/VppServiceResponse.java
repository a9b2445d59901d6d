package com.pelreren.jss.objects.vppservice;

// Every reply of the VPP webservices carries this status structure:
// a status of 0 means success, -1 an error described by errorNumber and
// errorMessage, -3 a batch in which some items failed
public class VppServiceResponse
{
	private Integer status = null;
	private Integer errorNumber = null;
	private String errorMessage = null;

	public boolean isSuccess()
	{
		// A missing status stays null and counts as failure; a partial batch (-3) or any other
		// value is not success either.
		return status != null && status.intValue() == 0;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public Integer getErrorNumber()
	{
		return errorNumber;
	}

	public void setErrorNumber(Integer errorNumber)
	{
		this.errorNumber = errorNumber;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
