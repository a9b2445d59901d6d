/*
 * Checks an extension attribute submitted in a request before it is saved. The display name must
 * be present and unique among attributes of the same inventory type, and it must not clash with
 * other inventory field names. An LDAP-mapped attribute also needs a mapping value.
 */
package com.pelreren.jss.objects.extensionattribute;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;

import javax.servlet.http.HttpServletRequest;

public class ExtensionAttributeValidator extends BaseValidator<ExtensionAttribute>
{
	private ReconFieldHelper.ReconFieldType reconFieldType;

	public ExtensionAttributeValidator(HttpServletRequest request, ExtensionAttribute crudObject, ReconFieldHelper.ReconFieldType reconFieldType)
	{
		super(request, crudObject, null);
		this.reconFieldType = reconFieldType;
	}

	public boolean validate()
	{
		rejectIfBlank(ExtensionAttributeHTMLResponse.FIELD_DISPLAY_NAME, "");
		// The name lookup runs even when the display name was rejected as blank, and each problem
		// is recorded separately on the request.
		ExtensionAttribute existingAttribute = ExtensionAttributeHelper.getExtensionAttributeByName(
									crudObject.getName(), reconFieldType);
		// The wider field-name check runs only when no attribute has this name. A match with the
		// same ID is the record being edited, so it is not a conflict, while a new attribute with
		// ID -1 conflicts with a saved match.
		if (existingAttribute == null)
		{
			if (ReconFieldHelper.reconFieldExistsWithName(crudObject.getName(), reconFieldType))
			{
				addErrorToRequest(ExtensionAttributeHTMLResponse.FIELD_DISPLAY_NAME, "A smart group and/or advanced search "
							+ "criteria with the same name already exists.");
			}
		}
		else if (existingAttribute.getID() != crudObject.getID())
		{
			addErrorToRequest(ExtensionAttributeHTMLResponse.FIELD_DISPLAY_NAME, "An extension attribute with the same name"
							+ " already exists.");
		}
		if (crudObject.getType() == ExtensionAttribute.TYPE_LDAP)
		{
			rejectIfBlank(ExtensionAttributeHTMLResponse.FIELD_LDAP_ATTRIBUTE_MAPPING, "");
		}
		// Returns true only when no errors at all are on the request, including any added before
		// this call.
		return (errorsInRequest.size() == 0);
	}
}
