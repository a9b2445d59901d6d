/*
 * Holds one extension attribute as an editable record: its ID, display name, input type, data
 * type, pop-up menu choices, display section, a checked flag, an LDAP mapping and a description.
 * The integer TYPE_ and DATA_TYPE_ codes are stored as they are, and getTypeOption and
 * getDataTypeOption turn them into labels. setDataType(String) maps type names back to codes.
 * Pop-up choices are loaded from a query result or added one at a time, and getSelectOptions turns
 * them into form options that begin with a blank entry.
 */
package com.pelreren.jss.objects.extensionattribute;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ExtensionAttribute extends CRUDObject
{
	public static int TYPE_SCRIPT = 0;
	public static int TYPE_TEXT = 1;
	public static int TYPE_POPUP_MENU = 2;
	public static int TYPE_LDAP = 3;

	public static int DATA_TYPE_STRING = 0;
	public static int DATA_TYPE_INTEGER = 1;
	public static int DATA_TYPE_DATE = 2;

	public static String WINDOWS_SCRIPT_TYPE_VB = "VBScript";
	public static String WINDOWS_SCRIPT_TYPE_BATCH = "Batch File";
	public static String WINDOWS_SCRIPT_TYPE_POWERSHELL = "PowerShell";

	public static String DISPLAY_SECTION_COMPUTER = "General";
	public static String DISPLAY_SECTION_LOCATION = "User and Location";
	public static String DISPLAY_SECTION_HARDWARE = "Hardware";
	public static String DISPLAY_SECTION_OS = "Operating System";
	public static String DISPLAY_SECTION_PURCHASING = "Purchasing";
	public static String DISPLAY_SECTION_EXTENSION_ATTRIBUTES = "Extension Attributes";
	public static String DISPLAY_RECON_TAB_COMPUTER = "Computer";
	public static String DISPLAY_RECON_TAB_LOCATION = "Location";
	public static String DISPLAY_RECON_TAB_PURCHASING = "Purchasing";
	public static String DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES = "Extension Attributes";

	/**
	 * Stays -1 until setID assigns a value, and getIdentifier embeds whatever value it holds.
	 */
	protected int id = -1;
	protected String name = "Untitled";
	protected int dataType = DATA_TYPE_STRING;
	protected int type = TYPE_TEXT;
	protected String valueOnClient = "";
	/**
	 * Starts empty and keeps insertion order, and duplicate choices are not filtered out.
	 */
	protected List<String> popupMenuValues = new ArrayList<String>();
	protected String displayInSection = "";
	protected boolean checked = false;
	protected int indexInArray = -1;
	protected String ldapAttributeMapping = "";
	protected String description = "";

	public ExtensionAttribute()
	{
	}

	/**
	 * Reads the "choice" column of every remaining row, which moves the cursor to the end. Each
	 * value is appended after any choices already held, so call clearPopupMenuValues first to
	 * replace the list rather than extend it.
	 */
	public void addPopupMenuValues(ResultSet rs) throws SQLException
	{
		while (rs.next())
		{
			addPopupMenuValue(rs.getString("choice"));
		}
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public void setID(int i)
	{
		this.id = i;
	}

	/**
	 * @return Returns the name.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * @param eAName The name to set.
	 */
	@Override
	public void setName(String eAName)
	{
		this.name = eAName;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Any code other than the four TYPE_ constants yields an empty label.
	 */
	public String getTypeOption()
	{
		String s = "";
		if (type == TYPE_TEXT)
		{
			s = "Text Field";
		}
		else if (type == TYPE_POPUP_MENU)
		{
			s = "Pop-up Menu";
		}
		else if (type == TYPE_SCRIPT)
		{
			s = "Script";
		}
		else if (type == TYPE_LDAP)
		{
			s = "LDAP Attribute Mapping";
		}
		return s;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	public String getValueOnClient()
	{
		return valueOnClient;
	}

	public void setValueOnClient(String s)
	{
		valueOnClient = s;
	}

	public void clearPopupMenuValues()
	{
		popupMenuValues.clear();
	}

	public void addPopupMenuValue(String s)
	{
		popupMenuValues.add(s);
	}

	/**
	 * Returns the live list, so any change the caller makes shows up in this object and in
	 * getSelectOptions.
	 */
	public List<String> getPopupMenuValues()
	{
		return popupMenuValues;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later addPopupMenuValue and
	 * clearPopupMenuValues calls also change the caller's list.
	 */
	public void setPopupMenuValues(List<String> choices)
	{
		this.popupMenuValues = choices;
	}

	public String getDisplayInSection()
	{
		return displayInSection;
	}

	public void setDisplayInSection(String sec)
	{
		displayInSection = sec;
	}

	public boolean getChecked()
	{
		return checked;
	}

	public void setChecked(boolean b)
	{
		checked = b;
	}

	/**
	 * Yields " checked" with its leading space, or an empty string, so the result can be appended
	 * straight after other attribute text in an HTML input tag.
	 */
	public String getCheckedChecked()
	{
		String customChecked = "";
		if (checked)
		{
			customChecked = " checked";
		}
		return customChecked;
	}

	/**
	 * Gives the flag as a number: true gives 1 and false gives 0.
	 */
	public int getCheckedInt()
	{
		int checkedInt = 0;
		if (checked) checkedInt = 1;
		return checkedInt;
	}

	public int getIndexInArray()
	{
		return indexInArray;
	}

	public void setIndexInArray(int i)
	{
		this.indexInArray = i;
	}

	public int getDataType()
	{
		return dataType;
	}

	public String getDataTypeOption()
	{
		String s = "";
		if (dataType == DATA_TYPE_STRING)
		{
			s = "String";
		}
		else if (dataType == DATA_TYPE_INTEGER)
		{
			s = "Number";
		}
		else if (dataType == DATA_TYPE_DATE)
		{
			s = "Date";
		}
		return s;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * Matching ignores case, and "Real" and "Float" both map to DATA_TYPE_INTEGER. Any other name
	 * leaves the current data type unchanged, and a null argument throws NullPointerException.
	 */
	public void setDataType(String dataType)
	{
		if (dataType.equalsIgnoreCase("String"))
		{
			this.dataType = DATA_TYPE_STRING;
		}
		else if (dataType.equalsIgnoreCase("Integer"))
		{
			this.dataType = DATA_TYPE_INTEGER;
		}
		else if (dataType.equalsIgnoreCase("Real"))
		{
			this.dataType = DATA_TYPE_INTEGER;
		}
		else if (dataType.equalsIgnoreCase("Float"))
		{
			this.dataType = DATA_TYPE_INTEGER;
		}
		else if (dataType.equalsIgnoreCase("Date"))
		{
			this.dataType = DATA_TYPE_DATE;
		}
	}

	/**
	 * For example, an ID of 42 gives "EXTENSION_ATTRIBUTE_42", and an attribute still holding the
	 * default ID gives "EXTENSION_ATTRIBUTE_-1".
	 */
	public String getIdentifier()
	{
		return "EXTENSION_ATTRIBUTE_" + id;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLDAPAttributeMapping()
	{
		return ldapAttributeMapping;
	}

	public void setLDAPAttributeMapping(String ldapAttributeMapping)
	{
		this.ldapAttributeMapping = ldapAttributeMapping;
	}

	/**
	 * The blank option comes first, followed by the choices in list order, so choices ["Yes",
	 * "No"] give "", "Yes", "No". With no choices, only the blank option is returned.
	 */
	public InputField.SelectOptions getSelectOptions()
	{
		InputField.SelectOptions selectOptions = new InputField.SelectOptions();
		selectOptions.addOption("");
		for(String value : this.popupMenuValues)
		{
			selectOptions.addOption(value);
		}
		return selectOptions;
	}
}
