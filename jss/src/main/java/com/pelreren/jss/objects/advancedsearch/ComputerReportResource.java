/*
 * Exposes advanced computer searches as read-only computer reports over the XML API. getObject
 * resolves a search by name or id. mapObjectToXML then runs that search for the requesting user
 * and returns the exported results rather than the search definition. mapObjectsToXMLList lists
 * the searches by id and name. Incoming XML is parsed into name and value pairs, but create and
 * update always fail with a fixed message and delete answers method not allowed, so no report can
 * be changed through this resource.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.computer.ComputerSearchResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComputerReportResource extends APIResource<AdvancedComputerSearch> {

  private static Logger jamfLog = Logger.getLogger(ComputerReportResource.class);

  public ComputerReportResource() {
    super(new AdvancedComputerSearch(), new AdvancedComputerSearchHelper());

  }

  @Override
  protected AdvancedComputerSearch getObject(Map<String, Object> uriVariables) {
    AdvancedComputerSearch o = null;

    String name = ((String) uriVariables.get("name"));
    String id = ((String) uriVariables.get("id"));
	// Lookup failures raised as AdvancedSearchException are logged at error level and leave o
	// null.
	try {

      // Name takes precedence over id. The id must be all digits, so "-1" finds nothing.
      if (StringUtils.isNotBlank(name)) {
        try {
          // Decodes URL escapes, so "Q3%20Audit" becomes "Q3 Audit". If decoding throws, the raw,
          // untrimmed name is kept.
          name = URLDecoder.decode(name, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {

        }

          o = AdvancedComputerSearchHelper.getAdvancedComputerSearchByName(name);

      } else if ((StringUtils.isNotBlank(id)) && (StringUtils.isNumeric(id))) {

          o = AdvancedComputerSearchHelper.getAdvancedComputerSearchByID(id);

      }
    } catch (AdvancedSearchException e) {
		jamfLog.error(e, e);
	}

    if (o != null) { // getter debug
      jamfLog.debug("ACS:" + o.getName());
    }
    return o;
  }

    @Override
    protected List<com.pelreren.jss.api.XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Uses the inherited crudObject; uriVariables are not consulted.
        AdvancedComputerSearch advancedSearch = this.crudObject;

        // Do the computer search
        ComputerSearchResult computerSearchResult = new ComputerSearchResult(this.user);
        // The search is executed each time this method runs, through a result object built with
        // the inherited user.
        computerSearchResult.initializeWithSearch(advancedSearch, "");

        // Build the XML
        List<XMLObjectPair> xml = ComputerExportAssistant.buildXML(computerSearchResult);
        XMLObjectPair pair = new XMLObjectPair("computer_reports", xml);

        // Inserting at index 0 puts the root pair first, giving the same root-name-then-content
        // layout the other mapping methods build; the pair refers back to the list it sits in.
        xml.add(0, pair);
        return xml;
    }

    @Override
  protected List<XMLObjectPair> mapObjectsToXMLList(Map<String,Object> uriVariables) {

    List<XMLObjectPair> objectListXML = new ArrayList();

    try {
      // Failures anywhere in this block are logged at debug, and the empty or partly built list is
      // returned.
      List<AdvancedComputerSearch> results = AdvancedComputerSearchHelper.getComputerSearches();

      objectListXML.add(new XMLObjectPair("computer_reports", objectListXML));
      // Size comes from APIUtils.objectCount with the current user rather than from
      // results.size().
      objectListXML.add(new XMLObjectPair("size", Integer.valueOf(APIUtils.objectCount(results, this.user))));
      for (AdvancedComputerSearch next : results) {
        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectListXML.add(new XMLObjectPair("computer_report", objectXML));
        objectXML.add(new XMLObjectPair("id", Integer.valueOf(next.getID())));
        objectXML.add(new XMLObjectPair("name", next.getName()));
      }
    }
    catch (Exception e) {
      jamfLog.debug("Exception in computer_reports mapXMLObjectsToList" + e);
    }

    return objectListXML;
  }

  @Override
  protected List<XMLObjectPair> mapXMLToObject(Element root) {

    // Only the root's children are read; the root element's name is not checked.
    List<XMLObjectPair> elements = parse_advanced_computer_search(root.getChildNodes());


    return elements;
  }


  /**
   * Skips whitespace #text nodes. Known containers such as criteria, computers and display_fields
   * get nested lists, and other elements become leaves: an empty string with no children, trimmed
   * text with one child, dropped with more. criteria_additions and criteria_deletions share the
   * criteria parser, and the display field variants share parse_display_fields.
   */
  protected List<XMLObjectPair> parse_advanced_computer_search(NodeList nl){

    List<XMLObjectPair> arguments = new ArrayList<>();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList children = n.getChildNodes();


      String nodeName = n.getNodeName();
      if (!"#text".equals(nodeName))
      {
        if ("criteria".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(children)));
        } else if ("site".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(children)));
        } else if ("criteria_additions".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(children)));
        } else if ("criteria_deletions".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName,  APICommonAssignmentUtils.parse_criteria(children)));
        } else if ("computers".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_computers(children)));
        } else if ("display_fields".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
        } else if ("display_field_additions".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
        } else if ("display_field_deletions".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_display_fields(children)));
        } else if (children.getLength() == 0) {
          arguments.add(new XMLObjectPair(nodeName, ""));
        } else  if (children.getLength() == 1) {
          arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
      }
    }
    return arguments;
  }

  /**
   * Each <computer> becomes a nested list via parse_computer; other children follow the leaf
   * rules.
   */
  protected List<XMLObjectPair> parse_computers(NodeList nl){

    List<XMLObjectPair> arguments = new ArrayList<>();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList children = n.getChildNodes();

      String nodeName = n.getNodeName();
      if (!"#text".equals(nodeName))
      {
        if ("computer".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_computer(children)));
        } else if (children.getLength() == 0) {
          arguments.add(new XMLObjectPair(nodeName, ""));
        } else  if (children.getLength() == 1) {
          arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
      }
    }
    return arguments;
  }

  /**
   * Flattens one <computer> into leaf pairs such as ("name", "Lab-01"); elements with several
   * children are dropped.
   */
  protected List<XMLObjectPair> parse_computer(NodeList nl){

    List<XMLObjectPair> arguments = new ArrayList<>();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList children = n.getChildNodes();


      String nodeName = n.getNodeName();
      if (!"#text".equals(nodeName))
      {
        if (children.getLength() == 0) {
          arguments.add(new XMLObjectPair(nodeName, ""));
        } else  if (children.getLength() == 1) {
          arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
      }
    }
    return arguments;
  }

  /**
   * Same layout as parse_computers, for <display_field> entries.
   */
  protected List<XMLObjectPair> parse_display_fields(NodeList nl){

    List<XMLObjectPair> arguments = new ArrayList<>();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList children = n.getChildNodes();


      String nodeName = n.getNodeName();
      if (!"#text".equals(nodeName))
      {
        if ("display_field".equals(nodeName)) {
          arguments.add(new XMLObjectPair(nodeName, parse_display_field(children)));
        } else if (children.getLength() == 0) {
          arguments.add(new XMLObjectPair(nodeName, ""));
        } else  if (children.getLength() == 1) {
          arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
      }
    }
    return arguments;
  }

  /**
   * Flattens one <display_field> into leaf pairs.
   */
  protected List<XMLObjectPair> parse_display_field(NodeList nl){

    List<XMLObjectPair> arguments = new ArrayList<>();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      NodeList children = n.getChildNodes();

      String nodeName = n.getNodeName();
      if (!"#text".equals(nodeName))
      {
        if (children.getLength() == 0) {
          arguments.add(new XMLObjectPair(nodeName, ""));
        } else  if (children.getLength() == 1) {
          arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
      }
    }
    return arguments;
  }


  @Override
  protected CRUDStatus<AdvancedComputerSearch> createObject(List<XMLObjectPair> elements) {

        AdvancedComputerSearch o = new AdvancedComputerSearch();

        // The parsed elements are ignored; the status is built successful and then immediately
        // marked failed, so nothing is created.
        CRUDStatus<AdvancedComputerSearch> status = new CRUDStatus(true, o);
		status.setSuccessful(false);
		status.setMessage("Create is not implemented");


    return status;

  }


  @Override
  protected CRUDStatus<AdvancedComputerSearch> updateObject(AdvancedComputerSearch crudObject, List<XMLObjectPair> elements) {
    // A copy is taken but never changed, and the status always reports failure.
    AdvancedComputerSearch o = crudObject.getCopy();

    CRUDStatus<AdvancedComputerSearch> status = new CRUDStatus(true, o);
	  status.setSuccessful(false);
	  status.setMessage("Update is not implemented");

    return status;

	}

    /**
     * Deleting a report is refused with HTTP 405 and no response body.
     */
    @Override
    public Representation deleteJSSObject() {
        setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        return null;
    }
}
