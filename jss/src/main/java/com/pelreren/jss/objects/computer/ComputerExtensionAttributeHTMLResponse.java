/*
 * Serves the web pages for computer extension attributes: the list view, the single-object view
 * and form, an XML download, and AJAX edits of popup-menu choices. The base class drives each
 * request and calls these overrides. castObject stores a typed reference in extensionAttribute,
 * which every later override reads or changes, so it must run once targetObject is set. Form input
 * is copied onto that object and then checked by ExtensionAttributeValidator. Patch attributes are
 * kept out of cloning, editing and deletion.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeHTMLResponse;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeValidator;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComputerExtensionAttributeHTMLResponse extends ExtensionAttributeHTMLResponse<ComputerExtensionAttribute>
{

	private static Logger jamfLog = Logger.getLogger(ComputerExtensionAttributeHTMLResponse.class);

	public static final String FIELD_RECON_TAB = "FIELD_RECON_TAB";
	public static final String SUB_TAB_MAC_SCRIPT = "Mac Script";
	public static final String FIELD_MAC_SCRIPT = "FIELD_MAC_SCRIPT";
	public static final String SUB_TAB_WINDOWS_SCRIPT = "Windows Script";
	public static final String FIELD_WINDOWS_SCRIPT_TYPE = "FIELD_WINDOWS_SCRIPT_TYPE";
	public static final String FIELD_WINDOWS_SCRIPT = "FIELD_WINDOWS_SCRIPT";

	/**
	 * Typed alias of targetObject, assigned by castObject; it is null until then.
	 */
	ComputerExtensionAttribute extensionAttribute;

	public ComputerExtensionAttributeHTMLResponse()
	{
		this.respondToURI = "computerExtensionAttributes.html";
		this.redirectParentURI = "computerExtensionAttributes.html";
		this.includePageListObjects = "computerExtensionAttributes.jsp";
		this.includePageCRUDForObject = "computerExtensionAttribute.jsp";
		this.targetObject = new ComputerExtensionAttribute();
		this.parentTabURI = "view/settings/all";
		this.uploadURL = this.getDefaultUploadURL();
		// prepareListView clears this again for users who lack the create privilege.
		this.templateURL = new ComputerExtensionAttributeTemplateHTMLResponse().getRespondToURI();
	}

	@Override
	protected void castObject()
	{
		extensionAttribute = (ComputerExtensionAttribute)targetObject;
	}

	@Override
	protected int prepareListView()
	{
		// The privilege comes from a fresh instance, so the check does not depend on which
		// attribute is currently loaded.
		if (!user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeCreate()))
		{
			this.templateURL = null;
		}

		request.setAttribute("uploadListener", "computerExtensionAttributes.html");

        List<ComputerExtensionAttribute> adminExtensionAttributes = new ArrayList<>();
        List<ComputerExtensionAttribute> patchExtensionAttributes = new ArrayList<>();

        for (ComputerExtensionAttribute attribute : ComputerExtensionAttributeHelper.getComputerExtensionAttributes())
        {
            // StringUtils.isEmpty is true for both null and "", so either sends the attribute to
            // the admin list; any other patch name sends it to the patch list.
            if(StringUtils.isEmpty(attribute.getPatchExtensionAttributeName()))
            {
                adminExtensionAttributes.add(attribute);
            }
            else
            {
                patchExtensionAttributes.add(attribute);
            }
        }

		// listObjects gets every attribute from a second helper call, both groups, while
		// attributeList holds only the admin group.
		listObjects.addAll(ComputerExtensionAttributeHelper.getComputerExtensionAttributes());
		request.setAttribute("attributeList", adminExtensionAttributes);

        request.setAttribute("patchExtensionAttributes", patchExtensionAttributes);
		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		// The Download button appears only when reading (operation 'r') a script-type attribute;
		// respondToCustomAction handles the action that button sends.
		if (operation == 'r' && extensionAttribute.getType() == ComputerExtensionAttribute.TYPE_SCRIPT)
		{
			request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Download");
		}
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		extensionAttribute.setName(request.getParameter("FIELD_DISPLAY_NAME"));
		extensionAttribute.setDescription(request.getParameter("FIELD_DESCRIPTION"));
		// Integer.parseInt throws NumberFormatException when this field or FIELD_INPUT_TYPE is
		// missing or not numeric, before validation can run.
		extensionAttribute.setDataType(Integer.parseInt(request.getParameter("FIELD_DATA_TYPE")));
		extensionAttribute.setDisplayInSection(request.getParameter("FIELD_DISPLAY_IN_SECTION"));
		extensionAttribute.setType(Integer.parseInt(request.getParameter("FIELD_INPUT_TYPE")));
		extensionAttribute.setPromptInSection(request.getParameter(FIELD_RECON_TAB));
		extensionAttribute.setScriptContentsMac(request.getParameter(FIELD_MAC_SCRIPT));
		extensionAttribute.setScriptTypeWindows(request.getParameter(FIELD_WINDOWS_SCRIPT_TYPE));
		extensionAttribute.setScriptContentsWindows(request.getParameter(FIELD_WINDOWS_SCRIPT));
		extensionAttribute.setLDAPAttributeMapping(request.getParameter("FIELD_LDAP_ATTRIBUTE_MAPPING"));

		// The object has already been changed by this point, whether or not validation passes; the
		// validator's result is returned as is.
		return new ExtensionAttributeValidator(request, extensionAttribute, ReconFieldHelper.ReconFieldType.COMPUTER).validate();
	}

	@Override
	protected int respondToCustomAction()
	{
		// Only "Download" is handled here; any other action falls through and shows the CRUD page.
		if (userAction.equals("Download"))
		{
			try
			{
				// Serialize the attribute as an XML file download
				PrintWriter out = response.getWriter();

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				DOMImplementation impl = builder.getDOMImplementation();
				// The file has the root element extensionAttribute and five child elements; the
				// popup values, input type and LDAP mapping are not written.
				Document xmldoc = impl.createDocument(null, "extensionAttribute", null);
				Element root = xmldoc.getDocumentElement();

				XMLUtils.addElementToDocument(xmldoc, root, "displayName", extensionAttribute.getName());
				XMLUtils.addElementToDocument(xmldoc, root, "description", extensionAttribute.getDescription());
				XMLUtils.addElementToDocument(xmldoc, root, "dataType", extensionAttribute.getDataTypeOption().toLowerCase());
				XMLUtils.addElementToDocument(xmldoc, root, "scriptContentsMac", extensionAttribute.getScriptContentsMac());
				XMLUtils.addElementToDocument(xmldoc, root, "scriptContentsWindows", extensionAttribute.getScriptContentsWindows());

				response.setContentType("text/xml");
				// The attribute name becomes the file name, e.g. a name of "Battery" downloads as
				// "Battery.xml".
				response.setHeader("Content-Disposition", "attachment;filename=\"" + extensionAttribute.getName() + ".xml\"");

				DOMSource domSource = new DOMSource(xmldoc);
				StreamResult streamResult = new StreamResult(out);

				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer serializer = tf.newTransformer();

				serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");
				serializer.transform(domSource, streamResult);
			}
			catch (Exception e)
			{}
			// The body has already been written straight to the response, so the base class is
			// told not to render a page.
			return REDIRECT_ALREADY_SENT;
		}

		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		if (ajaxAction.equals("AJAX_EDIT_CHOICE"))
		{
			String value = request.getParameter("FIELD_CHOICE");
			int arrayIndex = Integer.parseInt(request.getParameter("FIELD_ARRAY_INDEX"));
			jamfLog.debug("Setting: " + arrayIndex + " to: " + value);
			// An index of -1 appends a new choice, and any other index replaces the choice at that
			// position; an index out of range makes List.set throw IndexOutOfBoundsException.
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
			int arrayIndex = Integer.parseInt(request.getParameter("FIELD_ARRAY_INDEX"));
			// remove(int) deletes by position, not by value, because arrayIndex is a primitive
			// int.
			extensionAttribute.getPopupMenuValues().remove(arrayIndex);
		}

		// The choices are re-sorted after every call, so the indexes the client sends next must
		// follow the sorted order; e.g. adding "a" to [b, c] gives [a, b, c], and "a" is now at
		// index 0.
		Collections.sort(extensionAttribute.getPopupMenuValues());

		for (int i = 0; i < extensionAttribute.getPopupMenuValues().size(); i++)
		{
			// Each choice is echoed back as a value element, in sorted order, so the client can
			// rebuild its list from the reply.
			XMLUtils.addElementToDocument(xmldoc, root, "value", extensionAttribute.getPopupMenuValues().get(i));
		}

		return 0;
	}

    @Override
    public boolean isCloneable()
    {
        // The base rule still applies, and a patch attribute is excluded on top of it.
        return super.isCloneable() && !extensionAttribute.isPatchExtensionAttribute();
    }

    @Override
    public boolean isEditable()
    {
        // The same patch exclusion as isCloneable, applied to editing.
        return super.isEditable() && !extensionAttribute.isPatchExtensionAttribute();
    }

    @Override
    public boolean isDeleteable()
    {
        // The same patch exclusion, applied to deletion.
        return super.isDeleteable() && !extensionAttribute.isPatchExtensionAttribute();
    }

}
