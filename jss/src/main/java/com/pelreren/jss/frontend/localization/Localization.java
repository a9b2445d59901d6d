package com.pelreren.jss.frontend.localization;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of one language, read from WEB-INF/xml/localizations/&lt;locale code&gt;.xml. The
 * objects are keyed by the simple class name of the object they describe.
 */
public class Localization
{
	private String localeCode;
	/**
	 * The map is handed out directly by its getter and filled by callers. A second entry under the
	 * same class name replaces the first.
	 */
	private final Map<String, LocalizedJSSObject> objects = new HashMap<String, LocalizedJSSObject>();

	public String getLocaleCode()
	{
		return localeCode;
	}

	public void setLocaleCode(String localeCode)
	{
		this.localeCode = localeCode;
	}

	public Map<String, LocalizedJSSObject> getObjects()
	{
		return objects;
	}
}
