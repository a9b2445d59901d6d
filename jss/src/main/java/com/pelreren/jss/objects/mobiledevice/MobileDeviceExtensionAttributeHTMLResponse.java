/*
 * Serves the settings pages for mobile device extension attributes. The constructor sets the page
 * URIs and a blank target object. The overridden hooks fill the list view, copy form fields onto
 * the attribute and validate it, and add, replace or remove popup choices over AJAX. castObject
 * must run before the form and AJAX hooks, because they use the typed field it sets. Every AJAX
 * reply returns the full choice list, sorted, as "value" elements.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeHTMLResponse;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeValidator;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceExtensionAttributeHTMLResponse extends ExtensionAttributeHTMLResponse<MobileDeviceExtensionAttribute>
{

	private static Logger jamfLog = Logger.getLogger(MobileDeviceExtensionAttributeHTMLResponse.class);

	/**
	 * Null until castObject assigns the typed reference to targetObject.
	 */
	MobileDeviceExtensionAttribute extensionAttribute;

	public MobileDeviceExtensionAttributeHTMLResponse()
	{
		respondToURI = "mobileDeviceExtensionAttributes.html";
		redirectParentURI = "mobileDeviceExtensionAttributes.html";
		includePageListObjects = "mobileDeviceExtensionAttributes.jsp";
		includePageCRUDForObject = "mobileDeviceExtensionAttribute.jsp";
		targetObject = new MobileDeviceExtensionAttribute();
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject()
	{
		extensionAttribute = (MobileDeviceExtensionAttribute) targetObject;
	}

	@Override
	protected int prepareListView()
	{
		// Users who lack the create privilege get a null templateURL.
		if (!user.isPrivileged(new MobileDeviceExtensionAttribute().getPrivilegeCreate()))
		{
			templateURL = null;
		}
		request.setAttribute("uploadListener", "mobileDeviceExtensionAttributes.html");
		listHeadings.add("Name");

		listObjects.addAll(MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes());
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		//set fields from request tag
		extensionAttribute.setName(request.getParameter("FIELD_DISPLAY_NAME"));
		extensionAttribute.setDescription(request.getParameter("FIELD_DESCRIPTION"));
		// Integer.parseInt throws NumberFormatException if FIELD_DATA_TYPE or FIELD_INPUT_TYPE is
		// missing or not numeric.
		extensionAttribute.setDataType(Integer.parseInt(request.getParameter("FIELD_DATA_TYPE")));
		extensionAttribute.setDisplayInSection(request.getParameter("FIELD_DISPLAY_IN_SECTION"));
		extensionAttribute.setType(Integer.parseInt(request.getParameter("FIELD_INPUT_TYPE")));
		extensionAttribute.setLDAPAttributeMapping(request.getParameter("FIELD_LDAP_ATTRIBUTE_MAPPING"));

		//validate
		return new ExtensionAttributeValidator(request, extensionAttribute, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE).validate();
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		//ajax_edit_choice
		if (ajaxAction.equals("AJAX_EDIT_CHOICE"))
		{
			//grab parms
			String value = request.getParameter("FIELD_CHOICE");
			int arrayIndex = Integer.parseInt(request.getParameter("FIELD_ARRAY_INDEX"));
			jamfLog.debug("Setting: " + arrayIndex + " to: " + value);

			// An index of -1 appends a new choice; any other index replaces the choice there and
			// throws IndexOutOfBoundsException if it is out of range.
			if (arrayIndex == -1)
			{
				extensionAttribute.getPopupMenuValues().add(value);
			}
			else
			{
				extensionAttribute.getPopupMenuValues().set(arrayIndex, value);
			}
		}
		else if (ajaxAction.equals("AJAX_DELETE_CHOICE"))
		{

			//grab parms
			int arrayIndex = Integer.parseInt(request.getParameter("FIELD_ARRAY_INDEX"));

			// remove(int) removes by position, not by value.
			extensionAttribute.getPopupMenuValues().remove(arrayIndex);
		}

		//re-sort the xml values
		Collections.sort(extensionAttribute.getPopupMenuValues());
		// The stored list was sorted in place just before this loop, for any action, so later
		// FIELD_ARRAY_INDEX values refer to the sorted order.
		for (int i = 0; i < extensionAttribute.getPopupMenuValues().size(); i++)
		{
			XMLUtils.addElementToDocument(xmldoc, root, "value", extensionAttribute.getPopupMenuValues().get(i));
		}

		// Returns 0 whatever the action, including an unrecognized one.
		return 0;
	}

}
