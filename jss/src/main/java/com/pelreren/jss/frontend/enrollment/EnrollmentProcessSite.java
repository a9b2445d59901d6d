package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.objects.site.Site;

/**
 * A site offered on the enrollment site choice page. It starts with the site's ID and name; for
 * personally owned devices the name and description can come from the site's BYO profile
 * messaging instead.
 */
public class EnrollmentProcessSite
{
	private final int id;
	private String name;
	/**
	 * Starts empty rather than null; only setDescription changes it, and the constructor never
	 * reads a description from the site.
	 */
	private String description = "";

	public EnrollmentProcessSite(Site site)
	{
		this.id = site.getID();
		this.name = site.getName();
	}

	public int getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
