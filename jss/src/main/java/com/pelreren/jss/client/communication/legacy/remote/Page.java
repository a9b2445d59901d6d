/*
 * Holds the configuration of one legacy remote page: its name, the action to run, the pages to use
 * on success or failure, redirect targets, privilege and product settings, and flags for signature
 * checking and base64 decoding. Most members just store and return values. The exceptions are the
 * lazy defaults in getSuccess and getFailure, the lowercasing in setSearch, and the match counter.
 */
package com.pelreren.jss.client.communication.legacy.remote;

public class Page
{

	private String name = "";
	private String title = "";
	private String description = "";
	private String search = "";
	private String privileges = "";
	private String product = "";
	private String action = "";
	private String success = "";
	private String failure = "";
	private String tertiaryPage = "";
	private String redirectParentPage = "";
	private String redirectSecondaryPage = "";
	private String redirectTertiaryPage = "";
	/**
	 * Counter raised by addMatch and reset by clearMatches; it starts at zero for a new page.
	 */
	private int matches = 0;
	private boolean priority = true;
	private boolean verifyMessageSignature = false;
	private boolean base64DecodingNeeded = false;

	// Sets the name of the page
	public void setName(String s)
	{
		this.name = s;
	}

	public void setAction(String s)
	{
		this.action = s;
	}

	public void setSuccess(String s)
	{
		this.success = s;
	}

	public void setFailure(String s)
	{
		this.failure = s;
	}

	public void setPriority(boolean b)
	{
		this.priority = b;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Replaces the last three characters of the name with html, so status.jsp becomes status.html.
	 * The name needs at least three characters, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getLink()
	{
		return name.substring(0, name.length() - 3) + "html";
	}

	public String getAction()
	{
		return action;
	}

	/**
	 * An empty success falls back to the page name, and that value is stored, so a later setName
	 * does not change it; getFailure works the same way.
	 */
	public String getSuccess()
	{
		if (success.equals(""))
		{
			success = name;
		}
		return success;
	}

	public String getFailure()
	{
		if (failure.equals(""))
		{
			failure = name;
		}
		return failure;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getSearch()
	{
		return search;
	}

	public void setSearch(String search)
	{
		// Stores the search text in lower case, so Computer Search becomes computer search; a null
		// argument throws NullPointerException.
		this.search = search.toLowerCase();
	}

	public int getProductInt()
	{
		// Parses product as an int, so the default empty product or any non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(this.getProduct());
	}

	public String getProduct()
	{
		return product;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	public String getPrivileges()
	{
		return privileges;
	}

	public void setPrivileges(String privileges)
	{
		this.privileges = privileges;
	}

	public void addMatch()
	{
		matches++;
	}

	public int getMatches()
	{
		return matches;
	}

	public void clearMatches()
	{
		matches = 0;
	}

	public boolean getPriority()
	{
		return priority;
	}

	public String getTertiaryPage()
	{
		return tertiaryPage;
	}

	public void setTertiaryPage(String tertiaryPage)
	{
		this.tertiaryPage = tertiaryPage;
	}

	public String getRedirectParentPage()
	{
		return redirectParentPage;
	}

	public void setRedirectParentPage(String redirectParentPage)
	{
		this.redirectParentPage = redirectParentPage;
	}

	public String getRedirectSecondaryPage()
	{
		return redirectSecondaryPage;
	}

	public void setRedirectSecondaryPage(String redirectSecondaryPage)
	{
		this.redirectSecondaryPage = redirectSecondaryPage;
	}

	public String getRedirectTertiaryPage()
	{
		return redirectTertiaryPage;
	}

	public void setRedirectTertiaryPage(String redirectTertiaryPage)
	{
		this.redirectTertiaryPage = redirectTertiaryPage;
	}

	public boolean isVerifyMessageSignature()
	{
		return verifyMessageSignature;
	}

	public void setVerifyMessageSignature(boolean verifyMessageSignature)
	{
		this.verifyMessageSignature = verifyMessageSignature;
	}

	public boolean isBase64DecodingNeeded()
	{
		return base64DecodingNeeded;
	}

	public void setBase64DecodingNeeded(boolean decodeBase64)
	{
		this.base64DecodingNeeded = decodeBase64;
	}
}
