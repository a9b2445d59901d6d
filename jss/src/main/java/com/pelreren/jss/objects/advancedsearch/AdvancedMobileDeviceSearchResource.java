/*
 * Converts advanced mobile device searches between this API's XML form and
 * AdvancedMobileDeviceSearch objects, building on the resource base class it extends. For reads,
 * getObject finds a search by name or numeric id, and mapObjectToXML turns the inherited
 * crudObject into a nested XMLObjectPair tree. That tree includes device rows produced by
 * re-running the search for the inherited user. mapObjectsToXMLList gives a short id and name
 * listing. For writes, mapXMLToObject and the parse_ helpers flatten a DOM tree into pairs.
 * createObject and updateObject then apply those pairs through set_advanced_mobile_device_search
 * and validate the result with checkRequiredFields.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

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

public class AdvancedMobileDeviceSearchResource extends APIResource<AdvancedMobileDeviceSearch> {

    /**
     * Shared by all instances; lookup failures and exceptions swallowed by the mapping methods are
     * reported here.
     */
    private static Logger jamfLog = Logger.getLogger(AdvancedMobileDeviceSearchResource.class);

    public AdvancedMobileDeviceSearchResource() {
        super(new AdvancedMobileDeviceSearch(), new AdvancedMobileDeviceSearchHelper());
    }


    /**
     * A non-blank name takes precedence, so an id sent alongside it is ignored. If both are blank,
     * or the id is not numeric, no lookup runs and null is returned.
     */
    @Override
    protected AdvancedMobileDeviceSearch getObject(Map<String, Object> uriVariables) {
        AdvancedMobileDeviceSearch o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        try {
            if (StringUtils.isNotBlank(name)) {
                try {
                    // Decoding turns "My%20Search" into "My Search" before trimming. UTF-8 is
                    // always supported by the JVM, so the empty catch does not run in practice.
                    name = URLDecoder.decode(name, "UTF-8").trim();
                } catch (UnsupportedEncodingException ex) {
                }
                o = AdvancedMobileDeviceSearchHelper.getAdvancedMobileDeviceSearchByName(name);
            } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
                o = AdvancedMobileDeviceSearchHelper.getAdvancedMobileDeviceSearchByID(id);
            }
            if (o != null) {
                jamfLog.debug("AMDS:" + o.getName());
            }
        } catch (AdvancedSearchException ex) {
            // A lookup exception is logged and null is returned, so callers cannot tell it apart
            // from "not found".
            jamfLog.error(ex, ex);
        }
        return o;
    }

    /**
     * Pairs are added in element order; a pair whose value is a List becomes a parent element
     * holding that list's pairs. The search comes from the inherited crudObject, so it must be set
     * before this is called.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        AdvancedMobileDeviceSearch o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("advanced_mobile_device_search", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("view_as", o.getViewAs()));
        objectXML.add(new XMLObjectPair("sort_1", o.getSortBy1()));
        objectXML.add(new XMLObjectPair("sort_2", o.getSortBy2()));
        objectXML.add(new XMLObjectPair("sort_3", o.getSortBy3()));

        List<XMLObjectPair> criteriaXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("criteria", criteriaXML));

        // A null criteria list is reported as size 0 here.
        criteriaXML.add(new XMLObjectPair("size", (o.getCriteria() != null ? o.getCriteria().size() : 0)));

        for (ReconField criteria : o.getCriteria()) {
            List<XMLObjectPair> criterionXML = new ArrayList<>();
            criteriaXML.add(new XMLObjectPair("criterion", criterionXML));
            criterionXML.add(new XMLObjectPair("name", criteria.getName()));
            // priority is the criterion's index, which is also the list position addCriteria
            // inserts it at.
            criterionXML.add(new XMLObjectPair("priority", criteria.getIndex()));
            criterionXML.add(new XMLObjectPair("and_or", criteria.getAndOr()));
            criterionXML.add(new XMLObjectPair("search_type", criteria.getSearchType()));
            criterionXML.add(new XMLObjectPair("value", criteria.getCriteria()));
        }

        List<ReconField> results = o.getDisplayFields();
        List<XMLObjectPair> displayFieldsXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("display_fields", displayFieldsXML));
        displayFieldsXML.add(new XMLObjectPair("size", results.size()));
        for (ReconField criteria : results) {
            List<XMLObjectPair> displayFieldXML = new ArrayList<>();
            displayFieldsXML.add(new XMLObjectPair("display_field", displayFieldXML));
            displayFieldXML.add(new XMLObjectPair("name", criteria.getName()));
        }

        List<XMLObjectPair> mobileDevicesXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
        // The size comes from the stored object IDs, not from the count of device rows built
        // below.
        mobileDevicesXML.add(new XMLObjectPair("size", o.getObjectIDs().size()));

        // Re-runs the search for the requesting user with an empty second argument. buildXML gives
        // one pair per device, whose value is that device's list of field pairs.
        MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
        mobileDeviceSearchResult.initializeWithSearch(o, "");
        List<XMLObjectPair> searchResult = MobileDeviceExportAssistant.buildXML(mobileDeviceSearchResult);

        for (XMLObjectPair pair : searchResult) {
            List<XMLObjectPair> mobileDeviceXML = new ArrayList<>();
            mobileDevicesXML.add(new XMLObjectPair("mobile_device", mobileDeviceXML));

            // The lookup below takes the first copied pair's value as the device name and casts it
            // to String, so the field order from buildXML decides which device is found.
            parseXMLPairsToXML(mobileDeviceXML, (List<XMLObjectPair>) pair.getSecond());

            MobileDeviceShell shell = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName(
                    (String) mobileDeviceXML.get(0).getSecond());
            MobileDevice mobileDevice = shell.inflate();

            // If inflate returns null, only the exported fields are written for this device.
            if (mobileDevice != null) {
                for (ReconField criteria : o.getCriteria()) {
                    // Criteria that are not also display fields are added so every criterion's
                    // value appears; contains depends on ReconField equality.
                    if (!o.getDisplayFields().contains(criteria)) {
                        mobileDeviceXML.add(0, new XMLObjectPair(criteria.getName(), criteria.getValue(mobileDevice)));
                    }
                }

                // Each add(0) prepends, so the final order is id, name, udid, then the extra
                // criteria in reverse, then the exported fields. For example, extra criteria [A,
                // B] give id, name, udid, B, A, ...
                mobileDeviceXML.add(0, new XMLObjectPair("udid", mobileDevice.getUDID()));
                mobileDeviceXML.add(0, new XMLObjectPair("name", mobileDevice.getName()));
                mobileDeviceXML.add(0, new XMLObjectPair("id", mobileDevice.getID()));
            }
        }

        objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

        return objectXML;
    }

    /**
     * Integer, Long, Boolean and all other scalar values are copied unchanged into the target
     * list. A null value throws on getClass; the exception is caught and logged, which ends the
     * copy with only the earlier pairs kept.
     */
    private void parseXMLPairsToXML(List<XMLObjectPair> mobileDeviceXML, List<XMLObjectPair> objectPairs) {
        try {
            for (XMLObjectPair objectPair : objectPairs) {
                if (objectPair.getSecond().getClass().isAssignableFrom(List.class)) {
                    List<XMLObjectPair> subListXML = new ArrayList<>();
                    subListXML.add(new XMLObjectPair(objectPair.getFirst(), mobileDeviceXML));
                    parseXMLPairsToXML(subListXML, (List<XMLObjectPair>) objectPair.getSecond());
                } else if (objectPair.getSecond().getClass().equals(Integer.class)) {
                    mobileDeviceXML.add(new XMLObjectPair(objectPair.getFirst(), objectPair.getSecond()));
                } else if (objectPair.getSecond().getClass().equals(Long.class)) {
                    mobileDeviceXML.add(new XMLObjectPair(objectPair.getFirst(), objectPair.getSecond()));
                } else if (objectPair.getSecond().getClass().equals(Boolean.class)) {
                    mobileDeviceXML.add(new XMLObjectPair(objectPair.getFirst(), objectPair.getSecond()));
                } else {
                    mobileDeviceXML.add(new XMLObjectPair(objectPair.getFirst(), objectPair.getSecond()));
                }
            }
        } catch (Exception e) {
            jamfLog.error("parseXMLPairsToXML Exception:" + e);
        }
    }

    /**
     * The count and the iteration both take the requesting user, so size and entries are worked
     * out per user. Each entry carries only id and name.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {

        List<AdvancedMobileDeviceSearch> results;
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try {
            results = AdvancedMobileDeviceSearchHelper.getMobileDeviceSearches();
            objectListXML.add(new XMLObjectPair("advanced_computer_searches", objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (AdvancedMobileDeviceSearch o : new SiteIterable<>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                objectListXML.add(new XMLObjectPair("advanced_mobile_device_search", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in network segment mapXMLObjectsToList" + e);
        }
        return objectListXML;

    }


    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {

        // Only the root's children are parsed; the root element's own name is not checked here.
        List<XMLObjectPair> elements = parse_advanced_mobile_device_search(root.getChildNodes());

        return elements;
    }

    /**
     * Whitespace text nodes between elements are named "#text" and are skipped. Criteria blocks
     * and their additions and deletions share parse_criteria; the three display-field blocks share
     * parse_display_fields. Any other element maps to "" when empty and to its trimmed text when
     * it has one child. For example, <name> Foo </name> gives ("name", "Foo"), and an element with
     * several children is not added.
     */
    protected List<XMLObjectPair> parse_advanced_mobile_device_search(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("criteria".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
                } else if ("site".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if ("criteria_additions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
                } else if ("criteria_deletions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
                } else if ("mobile_devices".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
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
        }
        return arguments;
    }

    /**
     * Each mobile_device child is parsed into its own pair list; other children, such as a size
     * element, become plain text pairs.
     */
    protected List<XMLObjectPair> parse_mobile_devices(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("mobile_device".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_device(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only parser: a nested element with more than one child is not added, and its contents
     * are not read.
     */
    protected List<XMLObjectPair> parse_mobile_device(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Same shape as parse_mobile_devices, but nesting on display_field.
     */
    protected List<XMLObjectPair> parse_display_fields(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("display_field".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_display_field(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Leaf-only, like parse_mobile_device; a display field's name arrives as a ("name", text)
     * pair.
     */
    protected List<XMLObjectPair> parse_display_field(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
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
    protected CRUDStatus<AdvancedMobileDeviceSearch> createObject(List<XMLObjectPair> elements) {
        AdvancedMobileDeviceSearch o = new AdvancedMobileDeviceSearch();
        CRUDStatus<AdvancedMobileDeviceSearch> status = new CRUDStatus<>(true, o);

        // When the setter reports an error, required fields are not checked and its message is
        // returned as is.
        String worked = o.set_advanced_mobile_device_search(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    @Override
    protected CRUDStatus<AdvancedMobileDeviceSearch> updateObject(AdvancedMobileDeviceSearch crudObject, List<XMLObjectPair> elements) {

        AdvancedMobileDeviceSearch o = crudObject.getCopy();
        CRUDStatus<AdvancedMobileDeviceSearch> status = new CRUDStatus<>(true, o);
        String worked = o.set_advanced_mobile_device_search(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    /**
     * Name is checked first and returns early, so a nameless search never reaches the cycle check.
     * Any non-empty result from checkForCyclesInSearch, or a null one, fails with a fixed message;
     * the text that check returned is not passed on.
     */
    private CRUDStatus<AdvancedMobileDeviceSearch> checkRequiredFields(CRUDStatus<AdvancedMobileDeviceSearch> status) {
        AdvancedMobileDeviceSearch o = status.getCrudObject();

        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Search name is required");
            return status;
        }

        String cycleCheck = new AdvancedMobileDeviceSearchHelper().checkForCyclesInSearch(o.getCriteria());

        if (!"".equals(cycleCheck)) {
            status.setSuccessful(false);
            status.setMessage("Search criteria contains a cycle in groups");
        }
        return status;
    }
}
