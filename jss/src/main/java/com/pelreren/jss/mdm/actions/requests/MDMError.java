/*
 * Holds one error entry from a device reply: two descriptions, an error domain and a numeric code.
 * Setters are protected, so code outside the package and its subclasses can only read an entry
 * after it is built.
 */
package com.pelreren.jss.mdm.actions.requests;

public class MDMError
{
	private String	localizedDescription;
	private String	usEnglishDescription;
	private String	errorDomain;
	private long	errorCode;

	/**
	 * The no-argument constructor leaves the strings null and the code 0 until the protected
	 * setters fill them.
	 */
	public MDMError()
	{
	}

	public MDMError(String localizedDescription, String usEnglishDescription, String errorDomain, long errorCode)
	{
		this.localizedDescription = localizedDescription;
		this.usEnglishDescription = usEnglishDescription;
		this.errorDomain = errorDomain;
		this.errorCode = errorCode;
	}

	public String getLocalizedDescription()
	{
		return localizedDescription;
	}

	protected void setLocalizedDescription(String localizedDescription)
	{
		this.localizedDescription = localizedDescription;
	}

	public String getUsEnglishDescription()
	{
		return usEnglishDescription;
	}

	protected void setUsEnglishDescription(String usEnglishDescription)
	{
		this.usEnglishDescription = usEnglishDescription;
	}

	public String getErrorDomain()
	{
		return errorDomain;
	}

	protected void setErrorDomain(String errorDomain)
	{
		this.errorDomain = errorDomain;
	}

	public long getErrorCode()
	{
		return errorCode;
	}

	protected void setErrorCode(long errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public String toString()
	{
		// The text shows only the code and the English description; the localized description and
		// domain are left out.
		return "[code=" + errorCode + ", desc=" + usEnglishDescription + "]";
	}

}
