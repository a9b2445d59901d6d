/*
 * Serves BYO profiles over the XML API: it finds one profile from URI variables, renders one
 * profile or a site-filtered list as nested XMLObjectPair trees, and turns request XML back into
 * XMLObjectPair lists. Output trees are built by adding a pair that holds a child list and then
 * filling that list, so the order of the add calls is the element order. Incoming XML enters
 * through mapXMLToObject, which sends each known top-level section to its own parse_ method.
 * createObject and updateObject apply the definition built from those elements through
 * set_byoprofile, then check that the name is present and unique.
 */
package com.pelreren.jss.objects.byoprofile;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.Pair;
import com.pelreren.jss.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BYOProfileResource extends APIResource<BYOProfile>
{
    public BYOProfileResource()
    {
        super(new BYOProfile(true), SpringBridge.beans().getBYOProfileHelper());
    }

    /**
     * Looks for the variables in a fixed order: name, then id, then siteName, then siteId; only
     * the first non-blank one is used. An id that is not numeric skips the id branch and falls
     * through to the site checks. The method returns null when no variable matches, a named site
     * does not exist, or the helper finds nothing, so callers must handle null.
     */
    @Override
    protected BYOProfile getObject(Map<String, Object> uriVariables)
    {
        BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
        BYOProfile result = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        String siteName = (String) uriVariables.get("siteName");
        String siteId = (String) uriVariables.get("siteId");
        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // URI values may be percent-encoded, so "My%20Profile" becomes "My Profile" before
                // the lookup. UTF-8 is always supported, so the empty catch keeps the raw value.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
                // do nothing
            }
            result = byoProfileHelper.getBYOProfileByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            result = byoProfileHelper.getBYOProfileByID(Integer.parseInt(id));
        }
        else if (StringUtils.isNotBlank(siteName))
        {
            try
            {
                siteName = URLDecoder.decode(siteName, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
                // do nothing
            }
            Site site;
            // The literal "None" selects profiles with no site instead of looking up a site with
            // that name.
            if (siteName.equals("None"))
            {
                site = Site.NO_SITE;
            }
            else
            {
                site = SiteHelper.getSiteByName(siteName);
            }
            if (site != null)
            {
                result = byoProfileHelper.getBYOProfileBySiteID(site.getID());
            }
        }
        else if (StringUtils.isNotBlank(siteId))
        {
            Site site;
            // "-1" plays the same role for IDs as "None" does for names: it selects Site.NO_SITE
            // rather than calling getSiteByID.
            if (siteId.equals("-1"))
            {
                site = Site.NO_SITE;
            }
            else
            {
                site = SiteHelper.getSiteByID(siteId);
            }
            if (site != null)
            {
                result = byoProfileHelper.getBYOProfileBySiteID(site.getID());
            }
        }
        return result;
    }

    /**
     * The list response reports the size of the full result set as counted for the current user,
     * then one byoprofile entry with only id and name for each profile that SiteIterable lets
     * through for that user. Any exception is logged at debug level, and whatever was built so far
     * is returned.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
    	List<XMLObjectPair> objectListXML = new ArrayList<>();
        try
        {
        	List<BYOProfile> results =  SpringBridge.beans().getBYOProfileHelper().getBYOProfiles();
        	objectListXML.add(new XMLObjectPair("byoprofiles", objectListXML));
        	objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
        	for (BYOProfile byoProfile : new SiteIterable<>(results, user))
        	{
        		List<XMLObjectPair> objectXML = new ArrayList<>();
        		objectListXML.add(new XMLObjectPair("byoprofile", objectXML));
        		objectXML.add(new XMLObjectPair("id", byoProfile.getID()));
        		objectXML.add(new XMLObjectPair("name", byoProfile.getName()));
        	}
        }
        catch (Exception e)
        {
            jamfLog.debug("Exception in BYOProfileResource mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    /**
     * Renders the profile already loaded into crudObject, so the base class must have resolved it
     * through getObject first. Boolean fields are written as the strings "true" or "false".
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        BYOProfile byoProfile = this.crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("byoprofile", objectXML, new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.4")));
        List<XMLObjectPair> generalXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("general", generalXML));
        generalXML.add(new XMLObjectPair("id", byoProfile.getID()));
        generalXML.add(new XMLObjectPair("name", byoProfile.getName()));
        generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(byoProfile.getSite())));
        generalXML.add(new XMLObjectPair("enabled", String.valueOf(byoProfile.isEnabled())));
        generalXML.add(new XMLObjectPair("description", byoProfile.getDescription()));
        List<XMLObjectPair> enrollmentXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("enrollment_messaging", enrollmentXML));
        return objectXML;
    }


    /*
     * Parse XML
     */

    @Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		NodeList nodeList = root.getChildNodes();
		List<XMLObjectPair> elements = parse_byo_profile(nodeList);
		return elements;
	}
    
    /**
     * Walks the children of the root element. general, enrollment_messaging and mdm_profile get
     * nested parsing. Any other element becomes a flat pair: "" when it has no children, or the
     * trimmed text of its single child. For example, <name> Foo </name> yields ("name", "Foo").
     * Elements with two or more children are dropped.
     */
    protected List<XMLObjectPair> parse_byo_profile(NodeList nodeList)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			NodeList childNodes = node.getChildNodes();
			String nodeName = node.getNodeName();
			// Whitespace between elements shows up as "#text" nodes; skipping them keeps
			// formatting out of the argument list.
			if (!"#text".equals(nodeName))
			{
				if ("general".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_general(childNodes)));
				}
				else if ("enrollment_messaging".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_enrollment_messaging(childNodes)));
				}
				else if ("mdm_profile".equals(nodeName))
				{
					arguments.add(new XMLObjectPair(nodeName, parse_mdm_profile(childNodes)));
				}
				else if (childNodes.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (childNodes.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

	protected List<XMLObjectPair> parse_general(NodeList nodeList)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			NodeList childNodes = node.getChildNodes();
			String nodeName = node.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if ("site".equals(nodeName))
				{
					// The site element keeps its own structure, parsed by APIScopeSiteUtils,
					// rather than being flattened to text.
					arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(childNodes)));
				}
				else if (childNodes.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (childNodes.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}
	
	/**
	 * Only flat child elements are kept here and in parse_mdm_profile. A child with nested
	 * elements of its own, that is with more than one child node, is ignored.
	 */
	protected List<XMLObjectPair> parse_enrollment_messaging(NodeList nodeList)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			NodeList childNodes = node.getChildNodes();
			String nodeName = node.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if (childNodes.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (childNodes.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}
	
	protected List<XMLObjectPair> parse_mdm_profile(NodeList nodeList)
	{
		List<XMLObjectPair> arguments = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			NodeList childNodes = node.getChildNodes();
			String nodeName = node.getNodeName();
			if (!"#text".equals(nodeName))
			{
				if (childNodes.getLength() == 0)
				{
					arguments.add(new XMLObjectPair(nodeName, ""));
				}
				else if (childNodes.getLength() == 1)
				{
					arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
				}
			}
		}
		return arguments;
	}

    /**
     * Starts from a fresh profile. set_byoprofile returns a blank string on success or an error
     * message, which becomes the failure message of the status.
     */
    @Override
    protected CRUDStatus<BYOProfile> createObject(List<XMLObjectPair> elements)
    {
        BYOProfile byoProfile = new BYOProfile(true);
        CRUDStatus<BYOProfile> status = new CRUDStatus<BYOProfile>(true, byoProfile);
        String worked = byoProfile.set_byoprofile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            // The duplicate check runs after the required-field check, so if both fail, the
            // message "Duplicate name" replaces the name-required message.
            status = checkRequiredFields(status);
            BYOProfile check = SpringBridge.beans().getBYOProfileHelper().getBYOProfileByName(byoProfile.getName());
            // On create, any existing profile with the same name is a conflict.
            if (check != null)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<BYOProfile> updateObject(BYOProfile crudObject, List<XMLObjectPair> elements)
    {
        // The changes are applied to the object returned by getCopy() rather than to crudObject
        // directly.
        BYOProfile byoProfile =crudObject.getCopy();
        CRUDStatus<BYOProfile> status = new CRUDStatus<>(true, byoProfile);
        String worked = byoProfile.set_byoprofile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            BYOProfile check = SpringBridge.beans().getBYOProfileHelper().getBYOProfileByName(byoProfile.getName());
            // A profile that keeps its own name finds itself, so a match counts as a duplicate
            // only when the IDs differ.
            if (check != null && check.getID() != byoProfile.getID())
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Marks the status failed when the name is blank, and returns the same status object so
     * callers can chain it.
     */
    private CRUDStatus<BYOProfile> checkRequiredFields(CRUDStatus<BYOProfile> status)
    {
        BYOProfile byoProfile = status.getCrudObject();
        if (StringUtils.isBlank(byoProfile.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("BYOProfile name is required");
        }
        return status;
    }
}
