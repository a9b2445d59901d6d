package com.pelreren.jss.objects.packages;

/**
 * A font that a package installs, as indexed in package_objects.
 */
public class Font
{
	/**
	 * All three fields start as empty strings. The setters store whatever they are given, null
	 * included.
	 */
	private String name = "";
	private String path = "";
	private String version = "";

	public void setName(String s)
	{
		name = s;
	}

	public void setPath(String s)
	{
		path = s;
	}

	public void setVersion(String s)
	{
		version = s;
	}
}
