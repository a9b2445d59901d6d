/*
 * Serves the web pages for user extension attributes: the list view, the single-object view and
 * edit form, an XML download of a script attribute, and AJAX edits to its pop-up choices. The
 * constructor sets the page URIs and a blank target object for the base class. castObject keeps a
 * typed reference to the target object, and the other methods use that reference. Form input goes
 * through ExtensionAttributeValidator with the USER recon field type.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeHTMLResponse;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttributeValidator;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserExtensionAttributeHTMLResponse
        extends ExtensionAttributeHTMLResponse<UserExtensionAttribute>
{
    private static Logger jamfLog = Logger.getLogger(UserExtensionAttributeHTMLResponse.class);

    public static final String FIELD_RECON_TAB = "FIELD_RECON_TAB";

    public static final String SUB_TAB_MAC_SCRIPT = "Mac Script";
    public static final String FIELD_MAC_SCRIPT = "FIELD_MAC_SCRIPT";

    public static final String SUB_TAB_WINDOWS_SCRIPT = "Windows Script";
    public static final String FIELD_WINDOWS_SCRIPT_TYPE = "FIELD_WINDOWS_SCRIPT_TYPE";
    public static final String FIELD_WINDOWS_SCRIPT = "FIELD_WINDOWS_SCRIPT";

    /**
     * Typed view of targetObject, set by castObject; the other methods read and change the
     * attribute through it.
     */
    UserExtensionAttribute extensionAttribute;

    public UserExtensionAttributeHTMLResponse()
    {
        respondToURI = "userExtensionAttributes.html";
        redirectParentURI = "userExtensionAttributes.html";
        includePageListObjects = "userExtensionAttributes.jsp";
        includePageCRUDForObject = "userExtensionAttribute.jsp";
        targetObject = new UserExtensionAttribute();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        extensionAttribute = (UserExtensionAttribute) targetObject;
    }

    /**
     * Users without the create privilege get no template link, so they cannot start a new
     * attribute from a template.
     */
    @Override
    protected int prepareListView()
    {

        if (!user.isPrivileged(new UserExtensionAttribute().getPrivilegeCreate()))
        {
            templateURL = null;
        }

        listHeadings.add("Name");

        listObjects.addAll(UserExtensionAttributeHelper.getUserExtensionAttributes());

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {

        // Offers the Download button only when reading a script attribute, because the download
        // carries script bodies.
        if ((operation == 'r') && (extensionAttribute.getType() == UserExtensionAttribute.TYPE_SCRIPT))
        {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Download");
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Sets the name every time, but leaves description and script fields unchanged when their
     * parameters are absent. FIELD_DATA_TYPE and FIELD_INPUT_TYPE must be present and numeric, or
     * Integer.parseInt throws. The validator's verdict is returned.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {

        extensionAttribute.setName(request.getParameter("FIELD_DISPLAY_NAME"));
        String description = request.getParameter("FIELD_DESCRIPTION");

        String scriptContentsMac = request.getParameter("FIELD_MAC_SCRIPT");

        String scriptTypeWindows = request.getParameter("FIELD_WINDOWS_SCRIPT_TYPE");
        String scriptContentsWindows = request.getParameter("FIELD_WINDOWS_SCRIPT");


        if (description != null)
        {
            extensionAttribute.setDescription(description);
        }

        extensionAttribute.setDataType(Integer.parseInt(request.getParameter("FIELD_DATA_TYPE")));


        extensionAttribute.setType(Integer.parseInt(request.getParameter("FIELD_INPUT_TYPE")));
        if (scriptContentsMac != null)
        {
            extensionAttribute.setScriptContentsMac(scriptContentsMac);
        }

        if (scriptTypeWindows != null)
        {
            extensionAttribute.setScriptTypeWindows(scriptTypeWindows);
        }

        if (scriptContentsWindows != null)
        {
            extensionAttribute.setScriptContentsWindows(scriptContentsWindows);
        }
        return new ExtensionAttributeValidator(request, extensionAttribute, ReconFieldHelper.ReconFieldType.USER).validate();
    }

    /**
     * A subclass can override this in order to respond to user actions other than the built-in ones (delete, update,
     * etc.)
     */
    @Override
    protected int respondToCustomAction()
    {
        if (userAction.equals("Download"))
        {
            try
            {
                PrintWriter out = response.getWriter();

                // Builds a document with root "extensionAttribute" and one child element per
                // field; the data type goes in lower case, so a Number attribute is written as
                // "number".
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                DOMImplementation impl = builder.getDOMImplementation();
                Document xmldoc = impl.createDocument(null, "extensionAttribute", null);
                Element root = xmldoc.getDocumentElement();

                XMLUtils.addElementToDocument(xmldoc, root, "displayName", extensionAttribute.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "description", extensionAttribute.getDescription());
                XMLUtils.addElementToDocument(xmldoc, root, "dataType",
                        extensionAttribute.getDataTypeOption().toLowerCase());
                XMLUtils.addElementToDocument(xmldoc, root, "scriptContentsMac",
                        extensionAttribute.getScriptContentsMac());
                XMLUtils.addElementToDocument(xmldoc, root, "scriptContentsWindows",
                        extensionAttribute.getScriptContentsWindows());

                response.setContentType("text/xml");
                // quotes and line breaks in the name would break the header value
                response.setHeader("Content-Disposition",
                        "attachment;filename=\"" + String.valueOf(extensionAttribute.getName()).replaceAll("[\"\\r\\n]", "") + ".xml\"");

                // Set up the transformer to serialize the DOM.
                DOMSource domSource = new DOMSource(xmldoc);
                // Writes the document straight to the response writer as indented UTF-8, so no
                // page is rendered afterwards.
                StreamResult streamResult = new StreamResult(out);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                serializer.transform(domSource, streamResult);

            }
            catch (Exception e)
            {

            }

            // Signals that the response is already written, even when building the document
            // failed.
            return REDIRECT_ALREADY_SENT;
        }
        // Any other action falls back to showing the object page.
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }


    /**
     * Changes the pop-up choice list in place, then sorts it and returns every value as a "value"
     * element; any other action just returns the sorted list.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals("AJAX_EDIT_CHOICE"))
        {
            String value = request.getParameter("FIELD_CHOICE");
            int arrayIndex = Integer.parseInt(request.getParameter("FIELD_ARRAY_INDEX"));
            jamfLog.debug("Setting: " + arrayIndex + " to: " + value);

            // An index of -1 appends a new choice; otherwise the choice at that index is replaced.
            if (arrayIndex == -1)  // new choice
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
            extensionAttribute.getPopupMenuValues().remove(arrayIndex);
        }
        // The list is sorted after every change, so indices sent by the client refer to the sorted
        // order from the last response; with ["b", "a"], sorting gives ["a", "b"], and index 0
        // then means "a".
        Collections.sort(extensionAttribute.getPopupMenuValues());
        for (int i = 0; i < extensionAttribute.getPopupMenuValues().size(); i++)
        {
            XMLUtils.addElementToDocument(xmldoc, root, "value",
                    extensionAttribute.getPopupMenuValues().get(i));
        }
        return 0;
    }
}
