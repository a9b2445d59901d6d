/*
 * Serves advanced computer searches through the generic API resource: it finds one search by
 * decoded name or numeric id, renders one search or the list of all searches as nested
 * XMLObjectPair trees, and turns posted XML into name/value pairs for create and update. Rendering
 * a single search reads the crudObject and user fields it inherits from the base class. It writes
 * out the criteria and display fields, then runs the search and emits one entry per result
 * computer. For each computer found in detail, it prepends id, name, udid and the values of
 * criteria that are not display fields. Create works on a new search and update on a copy; both
 * apply the pairs and then run the same name and cycle checks.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.inventory.ReconField;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvancedComputerSearchResource extends APIResource<AdvancedComputerSearch> {

    private static Logger jamfLog = Logger.getLogger(AdvancedComputerSearchResource.class);

    public AdvancedComputerSearchResource() {
        // Hands the base resource an empty search and a helper instance.
        super(new AdvancedComputerSearch(), new AdvancedComputerSearchHelper());
    }

    @Override
    protected AdvancedComputerSearch getObject(Map<String, Object> uriVariables) {
        AdvancedComputerSearch o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        try {
            if (StringUtils.isNotBlank(name)) {
                try {
                    // The name arrives URL-encoded, so "My%20Search" becomes "My Search" before
                    // trimming. Java always supports UTF-8, so the empty catch does not run in
                    // practice; if it did, the raw name would be used untrimmed.
                    name = URLDecoder.decode(name, "UTF-8").trim();
                } catch (UnsupportedEncodingException uee) {
                }
                o = AdvancedComputerSearchHelper.getAdvancedComputerSearchByName(name);
            } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
                o = AdvancedComputerSearchHelper.getAdvancedComputerSearchByID(id);
            }
        } catch (AdvancedSearchException ae) {
            jamfLog.error(ae, ae);
        }
        if (o != null) {
            jamfLog.debug("ACS:" + o.getName());
        }
        return o;
    }

    /**
     * Sections are written in a fixed order: header fields, criteria, display fields, computers,
     * then site.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {

        // get object
        AdvancedComputerSearch o = crudObject;

        // build object xml
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The first entry names the wrapping element and holds this same list as its value, the
        // same pattern mapObjectsToXMLList uses.
        objectXML.add(new XMLObjectPair("advanced_computer_search", objectXML));

        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("view_as", o.getViewAs()));
        objectXML.add(new XMLObjectPair("sort_1", o.getSortBy1()));
        objectXML.add(new XMLObjectPair("sort_2", o.getSortBy2()));
        objectXML.add(new XMLObjectPair("sort_3", o.getSortBy3()));

        List<XMLObjectPair> criteriaXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("criteria", criteriaXML));
        // The size is 0 when the search has no criteria list.
        criteriaXML.add(new XMLObjectPair("size", o.getCriteria() != null ? o.getCriteria().size() : 0));
        for (ReconField criteria : o.getCriteria()) {
            List<XMLObjectPair> criterionXML = new ArrayList<XMLObjectPair>();
            criteriaXML.add(new XMLObjectPair("criterion", criterionXML));

            criterionXML.add(new XMLObjectPair("name", criteria.getName()));
            // The criterion's index is published as its priority.
            criterionXML.add(new XMLObjectPair("priority", criteria.getIndex()));
            criterionXML.add(new XMLObjectPair("and_or", criteria.getAndOr()));
            criterionXML.add(new XMLObjectPair("search_type", criteria.getSearchType()));
            // The criterion's match text comes from ReconField.getCriteria, not getValue.
            criterionXML.add(new XMLObjectPair("value", criteria.getCriteria()));
        }

        List<ReconField> results = o.getDisplayFields();
        List<XMLObjectPair> displayFieldsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("display_fields", displayFieldsXML));
        displayFieldsXML.add(new XMLObjectPair("size", results.size()));

        for (ReconField criteria : results) {
            List<XMLObjectPair> displayFieldXML = new ArrayList<XMLObjectPair>();
            displayFieldsXML.add(new XMLObjectPair("display_field", displayFieldXML));
            displayFieldXML.add(new XMLObjectPair("name", criteria.getName()));
        }

        List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("computers", computersXML));
        // This size comes from the search's stored object IDs, not from the number of computer
        // rows built below.
        computersXML.add(new XMLObjectPair("size", o.getObjectIDs().size()));
        // Runs the search for the requesting user with an empty second argument.
        // ComputerExportAssistant then turns each row into a pair whose second value is that row's
        // list of pairs.
        ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
        computerSearchResult.initializeWithSearch(o, "");
        List<XMLObjectPair> searchResult = ComputerExportAssistant.buildXML(computerSearchResult);
        for (XMLObjectPair pair : searchResult) {
            List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
            computersXML.add(new XMLObjectPair("computer", computerXML));
            // The cast assumes every row pair carries a list of pairs.
            parseXMLPairsToXML(computerXML, (List<XMLObjectPair>) pair.getSecond());

            // Treats the first copied pair's value as the computer name and loads the detailed
            // computer with it. If the lookup returns null, the row keeps only the copied pairs.
            Computer computer = ComputerHelper.lookupDetailedComputerByName((String) computerXML.get(0).getSecond());
            if (computer != null) {
                for (ReconField criteria : o.getCriteria()) {
                    // Criteria that are also display fields already appear in the row, so only the
                    // other criteria get a value added here. Each insert goes to index 0, which
                    // reverses their order: criteria A then B end up as B, A.
                    if (!o.getDisplayFields().contains(criteria)) {
                        computerXML.add(0, new XMLObjectPair(criteria.getName(), criteria.getValue(computer)));
                    }
                }
                // These three inserts at index 0 run in reverse. The row ends up as id, name,
                // udid, then the added criterion values, then the copied pairs.
                computerXML.add(0, new XMLObjectPair("udid", computer.getUDID()));
                computerXML.add(0, new XMLObjectPair("name", computer.getName()));
                computerXML.add(0, new XMLObjectPair("id", computer.getID()));
            }
        }

        // Site XML comes last, after the computers section.
        objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

        return objectXML;
    }

    /**
     * Copies the pairs of one computer's search result into the computer XML.
     */
    private void parseXMLPairsToXML(List<XMLObjectPair> computerXML, List<XMLObjectPair> objectPairs) {
        try {
            // Integer, Long, Boolean and any other non-list value are all copied unchanged under
            // the same name. Only nested lists take a different branch.
            for (XMLObjectPair objectPair : objectPairs) {
                // if a list of XMLObjectPairs
                if (objectPair.getSecond().getClass().isAssignableFrom(List.class)) {
                    List<XMLObjectPair> subListXML = new ArrayList<XMLObjectPair>();
                    subListXML.add(new XMLObjectPair(objectPair.getFirst(), computerXML));
                    // The recursion writes into the local subListXML, whose first pair names the
                    // element and refers back to computerXML.
                    parseXMLPairsToXML(subListXML, (List<XMLObjectPair>) objectPair.getSecond());
                } else {
                    if (objectPair.getSecond().getClass().equals(Integer.class)) {
                        computerXML.add(new XMLObjectPair(objectPair.getFirst(), (objectPair.getSecond())));
                    } else if (objectPair.getSecond().getClass().equals(Long.class)) {
                        computerXML.add(new XMLObjectPair(objectPair.getFirst(), (objectPair.getSecond())));
                    } else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
                        computerXML.add(new XMLObjectPair(objectPair.getFirst(), (objectPair.getSecond())));
                    } else {
                        computerXML.add(new XMLObjectPair(objectPair.getFirst(), objectPair.getSecond()));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a pair with a null value, ends copying at that pair. Pairs
            // added before it stay in computerXML.
            jamfLog.error("parseXMLPairsToXML Exception:" + e);
        }
    }

    /**
     * Lists every search by id and name only, without criteria or results.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {

        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        try {
            List<AdvancedComputerSearch> results = AdvancedComputerSearchHelper.getComputerSearches();
            objectListXML.add(new XMLObjectPair("advanced_computer_searches", objectListXML));
            // The size comes from APIUtils.objectCount with the requesting user, while the loop
            // below writes an entry for every search returned.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
            for (AdvancedComputerSearch o : results) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("advanced_computer_search", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            // On any exception it logs at debug level and returns whatever entries were built so
            // far.
            jamfLog.debug("Exception in advanced computer search mapXMLObjectsToList" + e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // The resulting pairs are later used by createObject and updateObject through
        // getObjectDefinition.
        List<XMLObjectPair> elements = parse_advanced_computer_search(root.getChildNodes());
        return elements;
    }

    //***********************************************************************************************
    // XML parsers
    //***********************************************************************************************

    protected List<XMLObjectPair> parse_advanced_computer_search(NodeList nl) {
        // Whitespace text nodes are skipped, and known list sections go to their dedicated
        // parsers. Any other element becomes a name/text pair: an empty element gives "", one
        // child gives its trimmed text (so <name> Foo </name> gives ("name", "Foo")), and an
        // element with more children is dropped.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;

            } else if ("criteria".equals(nodeName)) {
                // Criteria, criteria_additions and criteria_deletions share one parser. The
                // element name kept in the pair is what lets the setter replace, add or remove.
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
            } else if ("criteria_additions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("criteria_deletions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("computers".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
            } else if ("display_fields".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_display_fields(x)));
            } else if ("display_field_additions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_display_fields(x)));
            } else if ("display_field_deletions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_display_fields(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_computers(NodeList nl) {
        // Only "computer" children become nested lists. Other children follow the same empty,
        // single-text or dropped rules.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;

            } else if ("computer".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_computer(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_computer(NodeList nl) {
        // Each child of a computer becomes a flat name/text pair, and children that have nested
        // elements are dropped.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;

            } else {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_display_fields(NodeList nl) {
        // Mirrors parse_computers for "display_field" children. Set, additions and deletions all
        // use this parser.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;

            } else if ("display_field".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_display_field(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_display_field(NodeList nl) {
        // A display field is read as flat name/text pairs, normally just its name.
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;

            } else {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<AdvancedComputerSearch> createObject(List<XMLObjectPair> elements) {
        // Every new search starts as a successful status. A blank message from the setter means
        // every pair was applied, and only then do the required-field checks run. Otherwise the
        // setter's message becomes the failure message.
        AdvancedComputerSearch o = new AdvancedComputerSearch();
        CRUDStatus<AdvancedComputerSearch> status = new CRUDStatus<AdvancedComputerSearch>(true, o);
        String worked = o.set_advanced_computer_search(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<AdvancedComputerSearch> updateObject(AdvancedComputerSearch crudObject, List<XMLObjectPair> elements) {
        // The setters run on the copy from getCopy rather than on the crudObject passed in. The
        // status carries that copy.
        AdvancedComputerSearch o = crudObject.getCopy();
        CRUDStatus<AdvancedComputerSearch> status = new CRUDStatus<AdvancedComputerSearch>(true, o);
        String worked = o.set_advanced_computer_search(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * The name check runs first and returns early, so the cycle check runs only for a named
     * search. Any non-empty result from checkForCyclesInSearch fails with a fixed message, and the
     * returned text itself is not shown.
     */
    private CRUDStatus<AdvancedComputerSearch> checkRequiredFields(CRUDStatus<AdvancedComputerSearch> status) {
        AdvancedComputerSearch o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Search name is required");
            return status;
        }
        String cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInSearch(o.getCriteria());
        if (!"".equals(cycleCheck)) {
            status.setSuccessful(false);
            status.setMessage("Search criteria contains a cycle in groups");
        }
        return status;
    }

}
