package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The model behind the form inputs that the pages and the JSP tags draw: the localized title and
 * description of a field, and the choices of a select field.
 */
public class InputField
{

	/**
	 * Looks up the title and description of the field with the given identifier on the object, in
	 * the language of the logged-in user or of the browser. A field without a localization entry
	 * is titled by its identifier.
	 */
	public Field getField(CRUDObject object, String identifier, HttpServletRequest request)
	{
		return LocalizationUtils.getField(object, identifier, request);
	}

	/**
	 * The localized text of one input field.
	 */
	public static class Field
	{
		/**
		 * Fields start as empty strings, so a Field whose setters are never called draws blank
		 * text rather than null.
		 */
		private String identifier = "";
		private String title = "";
		private String description = "";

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

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}
	}

	/**
	 * One choice of a select field: the value that is posted and the option text that is shown.
	 */
	public static class SelectOption
	{
		private final String value;
		private final String option;

		public SelectOption(String value, String option)
		{
			this.value = value;
			this.option = option;
		}

		public String getValue()
		{
			return value;
		}

		public String getOption()
		{
			return option;
		}
	}

	/**
	 * The choices of a select field, in the order they were added.
	 */
	public static class SelectOptions
	{
		/**
		 * Insertion order is kept and duplicate values are allowed, which is why removeOption
		 * removes every match rather than the first.
		 */
		private final List<SelectOption> options = new ArrayList<SelectOption>();

		public void addOption(String value, String option)
		{
			options.add(new SelectOption(value, option));
		}

		public void addOption(int value, String option)
		{
			// The int is posted as its decimal text; 42 becomes "42".
			addOption(Integer.toString(value), option);
		}

		public void addOption(Integer value, String option)
		{
			// String.valueOf on a null Integer gives the text "null", so such a choice posts
			// "null" rather than a null value.
			addOption(String.valueOf(value), option);
		}

		/**
		 * A choice that shows its own value.
		 */
		public void addOption(String valueAndOption)
		{
			addOption(valueAndOption, valueAndOption);
		}

		public void addOption(int valueAndOption)
		{
			addOption(Integer.toString(valueAndOption));
		}

		/**
		 * A choice for an object: its ID is posted and its name is shown.
		 */
		public void addOption(CRUDObject object)
		{
			addOption(object.getID(), object.getName());
		}

		/**
		 * Removes every choice with the given value.
		 */
		public void removeOption(String value)
		{
			Iterator<SelectOption> it = options.iterator();
			while (it.hasNext())
			{
				SelectOption o = it.next();
				// The compare handles null, so a choice added with a null String value can be
				// removed by passing null.
				if (o.getValue() == null ? value == null : o.getValue().equals(value))
				{
					it.remove();
				}
			}
		}

		public List<SelectOption> getOptions()
		{
			// Returns the live list, so changes made by the caller change the choices.
			return options;
		}

		public boolean isEmpty()
		{
			return options.isEmpty();
		}
	}
}
