/*
 * Defines the web content filter choices, each pairing a stored value with a display label, and
 * turns them into select options for a frontend input field.
 */
package com.pelreren.jss.mdm.ipcu.payloads.webcontent;

import com.pelreren.jss.frontend.InputField;

public class WebContentEnums
{
	public enum WebContentFilterOption
	{
		ADULT_CONTENT("AdultContent", "Built-in: Limit Adult Content"),
		SPECIFIC_WEBSITES("SpecificWebsites", "Built-in: Specific Websites Only"),
		PLUGIN("Plugin", "Plug-in");
		/**
		 * The value is the option's submitted key and the name is its label.
		 */
		private String value;
		private String name;

		private WebContentFilterOption(String value, String name)
		{
			this.value = value;
			this.name = name;
		}

		public String toValue()
		{
			return value;
		}

		public String toString()
		{
			return name;
		}

		/**
		 * This takes the enum type, so it overloads Object.equals rather than overriding it; a
		 * null argument throws NullPointerException.
		 */
		public boolean equals(WebContentFilterOption option)
		{
			return this.value.equals(option.value) && this.name.equals(option.name);
		}

		public static InputField.SelectOptions getWebContentFilterOptions()
		{
			InputField.SelectOptions selectOptions = new InputField.SelectOptions();
			// Options are added in declaration order, so adult content comes first.
			for(WebContentFilterOption option : WebContentFilterOption.values())
			{
				selectOptions.addOption(option.toValue(), option.toString());
			}

			return selectOptions;
		}
	}
}
