/*
 * Models a mobile device extension attribute. Constructors run init to set privilege names and
 * display names, and the ResultSet constructor then loads the fields from a database row. Create,
 * read, update and delete go to MobileDeviceExtensionAttributeHelper. update and delete also
 * rebuild the account's default mobile device headings from its stored
 * "mobileDeviceDisplayHeadings" preference. The API methods take lists of name/value pairs and
 * return an empty string on success or an error message: set_mobile_device_extension_attribute
 * passes input_type to set_input_type, which gathers popup_choices through set_popup_choices
 * before choosing the input type.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MobileDeviceExtensionAttribute extends ExtensionAttribute implements Cloneable
{

	/**
	 * Input type codes passed to setType and read from the "type" column.
	 */
	public static int TYPE_TEXT = 1;
	public static int TYPE_POPUP_MENU = 2;
	public static int TYPE_LDAP = 3;

	/**
	 * Data type codes read from the "data_type" column.
	 */
	public static int DATA_TYPE_STRING = 0;
	public static int DATA_TYPE_INTEGER = 1;
	public static int DATA_TYPE_DATE = 2;

	public static String DISPLAY_SECTION_GENERAL = "General";
	public static String DISPLAY_SECTION_HARDWARE = "Hardware";
	public static String DISPLAY_SECTION_LOCATION = "User and Location";
	public static String DISPLAY_SECTION_SHARED = "Shared iPad Users";
	public static String DISPLAY_SECTION_PURCHASING = "Purchasing";
	public static String DISPLAY_SECTION_EXTENSION_ATTRIBUTES = "Extension Attributes";

	@Override
	protected void init()
	{
		privilegeCreate = "Create Mobile Device Extension Attributes";
		privilegeRead = "Read Mobile Device Extension Attributes";
		privilegeUpdate = "Update Mobile Device Extension Attributes";
		privilegeDelete = "Delete Mobile Device Extension Attributes";

		humanReadableName = "Mobile Device Extension Attribute";
		humanReadableNamePlural = "Mobile Device Extension Attributes";
	}

	public MobileDeviceExtensionAttribute()
	{
		init();
	}

	public MobileDeviceExtensionAttribute(ResultSet rs) throws SQLException
	{
		init();

		setID(rs.getInt("mobile_device_extension_attribute_id"));
		setName(rs.getString("display_name"));
		setDescription(rs.getString("description"));
		setDisplayInSection(rs.getString("display_in_section"));
		setType(rs.getInt("type"));
		// Only the value 1 counts as checked; any other value reads as false.
		setChecked(rs.getInt("checked") == 1);
		setDataType(rs.getInt("data_type"));
		setLDAPAttributeMapping(rs.getString("ldap_attribute_mapping"));
	}

	@Override
	public void addPopupMenuValues(ResultSet rs) throws SQLException
	{
		// Reads from the result set's current position to its end and appends each "choice" in row
		// order.
		while (rs.next())
		{
			addPopupMenuValue(rs.getString("choice"));
		}
	}

	@Override
	public boolean create(Account user)
	{
		return new MobileDeviceExtensionAttributeHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		return new MobileDeviceExtensionAttributeHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user)
	{
		boolean worked = new MobileDeviceExtensionAttributeHelper().update(this, user);
		// The headings are rebuilt even when the helper reports failure, and the helper's result
		// is returned afterward.
		user.setDefaultMobileDeviceHeadings(ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user,
				"mobileDeviceDisplayHeadings")));
		return worked;
	}

	@Override
	public boolean delete(Account user)
	{
		boolean worked = new MobileDeviceExtensionAttributeHelper().delete(this, user);
		user.setDefaultMobileDeviceHeadings(ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user,
				"mobileDeviceDisplayHeadings")));
		return worked;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_MOBILE_DEVICE_EXTENSION_ATTRIBUTE;
	}

	@Override
	public void setID(int id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	//getClone defaults to shallow copy
	public MobileDeviceExtensionAttribute getClone()
	{
		try
		{
			return (MobileDeviceExtensionAttribute) clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);
		// "Type" shows the data type option, not the input type.
		description.addAttribute("Type", getDataTypeOption(), false);

		return description.toString();
	}

	@Override
	public boolean isUploadAllowed()
	{
		return true;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	//comparator to sort on displayName
	public static Comparator<MobileDeviceExtensionAttribute> CompareDisplayName = new Comparator<MobileDeviceExtensionAttribute>()
	{
		@Override
		public int compare(MobileDeviceExtensionAttribute element1, MobileDeviceExtensionAttribute element2)
		{
			// The comparison ignores case, and a null name throws NullPointerException.
			return element1.getName().compareToIgnoreCase(element2.getName());
		}
	};

	public static List<MobileDeviceExtensionAttribute> sortByDisplayName(List<MobileDeviceExtensionAttribute> attributes)
	{
		// Sorts the given list in place and returns that same list.
		Collections.sort(attributes, CompareDisplayName);
		return attributes;
	}

	/*******************************
	  API Methods
	*******************************/

	public String set_mobile_device_extension_attribute(List<XMLObjectPair> fields)
	{
		// Holds the first error message. The loop stops once the message is non-blank after a
		// field has been handled.
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				// An incoming id is accepted but ignored, so this method never changes the
				// attribute's id.
				if ("id".equals(fieldName))
				{
					// the id is not changed here
				}
				else if ("name".equals(fieldName))
				{
					setName((String) fieldValue);
				}
				else if ("description".equals(fieldName))
				{
					setDescription((String) fieldValue);
				}
				else if ("data_type".equals(fieldName))
				{
					setDataType((String) fieldValue);
				}
				else if ("input_type".equals(fieldName))
				{
					worked = set_input_type((List<XMLObjectPair>) fieldValue);
				}
				else if ("inventory_display".equals(fieldName))
				{
					String display = (String) fieldValue;
					// The display value must match one of the helper's display location options
					// ignoring case. The text is stored as supplied, not with the option's
					// spelling.
					InputField.SelectOptions displayOptions = MobileDeviceExtensionAttributeHelper.getDisplayLocationOptions();
					boolean found = false;
					for (InputField.SelectOption so : displayOptions.getOptions())
					{
						if (so.getOption().equalsIgnoreCase(display))
						{
							found = true;
						}
					}
					if (found)
					{
						setDisplayInSection(display);
					}
					else
					{
						worked = "Problem with inventory_display";
					}
				}

				if (StringUtils.isNotBlank(worked))
				{
					break;
				}
			}
			catch (Exception e)
			{
				// A value of the wrong Java type throws ClassCastException here, which is recorded
				// as this generic message.
				worked = "Problem with mobile_device_extension_attribute";
			}
		}
		return worked;
	}

	public String set_input_type(List<XMLObjectPair> fields)
	{
		String worked = "";
		String type = "";
		String attributeMapping = "";
		// Choices are gathered here and applied only if the type turns out to be a menu, whatever
		// order the fields arrive in.
		List<String> choices = new ArrayList<String>();
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try
			{
				if ("type".equals(fieldName))
				{
					type = (String) fieldValue;
				}
				else if ("attribute_mapping".equals(fieldName))
				{
					attributeMapping = (String) fieldValue;
				}
				else if ("popup_choices".equals(fieldName))
				{
					worked = set_popup_choices(choices, (List<XMLObjectPair>) fieldValue);
				}
			}
			catch (Exception e)
			{
				worked = "Problem with input_type";
			}
		}
		// The type is chosen only after every field has been read and only if no error was
		// recorded. A non-blank type that matches no branch leaves the type unchanged and still
		// returns an empty string.
		if (StringUtils.isBlank(worked))
		{
			if (StringUtils.isBlank(type))
			{
				worked = "Type is required for input_type";
			}
			else if ("Text Field".equalsIgnoreCase(type))
			{
				setType(MobileDeviceExtensionAttribute.TYPE_TEXT);
			}
			else if (type.toLowerCase().endsWith("menu"))
			{
				setType(MobileDeviceExtensionAttribute.TYPE_POPUP_MENU);
				setPopupMenuValues(choices);
			}
			else if ("LDAP Attribute Mapping".equalsIgnoreCase(type))
			{
				setType(MobileDeviceExtensionAttribute.TYPE_LDAP);
				setLDAPAttributeMapping(attributeMapping);
			}
		}
		return worked;
	}

	public String set_popup_choices(List<String> choices, List<XMLObjectPair> fields)
	{
		String worked = "";
		for (XMLObjectPair field : fields)
		{
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try
			{
				// Fields not named "choice" are ignored. A non-String value records an error, but
				// later choices are still added.
				if ("choice".equals(fieldName))
				{
					choices.add(new String((String) fieldValue));
				}
			}
			catch (Exception e)
			{
				worked = "Problem with popup_choices";
			}
		}
		return worked;
	}

}
