package com.pelreren.jss.frontend.localization;

import com.pelreren.jss.frontend.InputField;

import java.util.HashMap;
import java.util.Map;

/**
 * The localized names of one kind of object, with the titles of its fields and tabs keyed by
 * their identifiers.
 */
public class LocalizedJSSObject
{
	private String identifier;
	private String singularName;
	private String pluralName;
	/**
	 * Both maps are returned live by their getters and filled in place. An entry with an
	 * identifier already present replaces the earlier one.
	 */
	private final Map<String, InputField.Field> fields = new HashMap<String, InputField.Field>();
	private final Map<String, Tab> tabs = new HashMap<String, Tab>();

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getSingularName()
	{
		return singularName;
	}

	public void setSingularName(String singularName)
	{
		this.singularName = singularName;
	}

	public String getPluralName()
	{
		return pluralName;
	}

	public void setPluralName(String pluralName)
	{
		this.pluralName = pluralName;
	}

	/**
	 * This is the object's own map, not a copy; changes made through it are kept.
	 */
	public Map<String, InputField.Field> getFields()
	{
		return fields;
	}

	public Map<String, Tab> getTabs()
	{
		return tabs;
	}

	/**
	 * The localized title of one tab of the object's page.
	 */
	public static class Tab
	{
		/**
		 * The identifier is the key this tab is stored under in the owning object's tab map.
		 */
		private String identifier;
		private String title;

		public String getIdentifier()
		{
			return identifier;
		}

		public void setIdentifier(String identifier)
		{
			this.identifier = identifier;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}
	}
}
