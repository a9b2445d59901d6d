/*
 * Answers device attribute queries for Cisco ISE. GET takes one search value from the value URI
 * variable, and POST takes every value element of an ise_api body. Both paths turn the
 * attributeFilter variable into a set of attribute names and flag whether "all" was asked for.
 * Both then hand the values, paging and category to buildresults. buildresults runs
 * CiscoIseHelper.performSearch and renders each returned device with the attributes it has. PUT
 * returns null.
 */
package com.pelreren.jss.objects.networkintegration.cisco;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.networkintegration.endpoint.NetworkIntegrationResource;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CiscoIseDeviceAttributeQueryResource extends NetworkIntegrationResource {
    private static final Logger jamfLog = Logger.getLogger(CiscoIseDeviceAttributeQueryResource.class);

    @Override
    protected Representation get(Map<String, Object> uriVariables) {
        Representation result = null;
        List<XMLObjectPair> list = getDeviceAttributeQuery(uriVariables);
        result = getRepresentation(list);
        return result;
    }

    @Override
    protected Representation post(Map<String, Object> uriVariables, Representation entity) {
        Representation result = null;

        List<XMLObjectPair> list = getDeviceAttributeQuery(uriVariables, entity);
        result = getRepresentation(list);

        return result;
    }

    @Override
    protected Representation put(Map<String, Object> uriVariables, Representation entity) {
        return null;
    }


    /**
     * Splits on spaces, after turning each literal "%20" into a space, and then on "+". For
     * example, "model+imei%20all" becomes "model+imei all", then {"model", "imei", "all"}.
     * Duplicate names collapse in the set, and two spaces in a row add an empty string. The filter
     * must be non-null, since replace is called on it directly.
     */
    private Set<String> makeAttributeList(String attributeFilter) {
        Set<String> result = new HashSet<String>();

        for (String s : attributeFilter.replace("%20"," ").split(" ")) {
            for (String str : s.split("\\+")) {
                result.add(str);
            }
        }
        return result;
    }

    /**
     * POST path: the search values come from the request body rather than the URI.
     */
    private List<XMLObjectPair> getDeviceAttributeQuery(Map<String, Object> uriVariables, Representation entity) {
        String paging = (String) uriVariables.get("paging");
        String queryCriteriaCategory = (String) uriVariables.get("queryCriteriaCategory");
        List<String> values = getValuesFromXml(entity);

        String attributeFilter = (String) uriVariables.get("attributeFilter");
        Set<String> attributes = makeAttributeList(attributeFilter);
        boolean allAttributes = false;

        // The match is exact and case-sensitive. "all" stays in the set alongside any named
        // attributes, and both the set and the flag go to the helper.
        for (String s : attributes) {
            if (s.equals("all")) {
                allAttributes = true;
            }
        }

        return buildresults(paging, queryCriteriaCategory, values, attributes, allAttributes);
    }

    /**
     * Collects the trimmed text of each direct value child of the ise_api root. value elements
     * nested deeper are not read, and a different root yields an empty list. Any parse exception
     * is logged and rethrown as an internal server error.
     */
    private List<String> getValuesFromXml(Representation entity) {
        List<String> values = new LinkedList<String>();
        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            // Entity references in the posted XML are not expanded while parsing.
            xmlRep.setExpandingEntityRefs(false);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            if (root != null && root.getNodeName().equals("ise_api")) {
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    Node n = root.getChildNodes().item(i);
                    String nName = n.getNodeName();
                    if (nName != null && nName.equals("value")) {
                        values.add(n.getTextContent().trim());
                    }
                }
            }
            return values;
        } catch (Exception e) {
            jamfLog.error("createFormFromXml exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
    }


    /**
     * GET path: the single value from the URI is wrapped in a one-element list so both paths share
     * buildresults.
     */
    private List<XMLObjectPair> getDeviceAttributeQuery(Map<String, Object> uriVariables) {

        // query parameters
        String paging = (String) uriVariables.get("paging");
        String queryCriteriaCategory = (String) uriVariables.get("queryCriteriaCategory");
        String value = (String) uriVariables.get("value");
        String attributeFilter = (String) uriVariables.get("attributeFilter");

        List<String> values = new LinkedList<String>();
        // A missing value variable puts one null element into the list.
        values.add(value);

        Set<String> attributes = makeAttributeList(attributeFilter);
        boolean allAttributes = false;

        for (String s : attributes) {
            if (s.equals("all")) {
                allAttributes = true;
            }
        }

        return buildresults(paging, queryCriteriaCategory, values, attributes, allAttributes);
    }


    /**
     * Runs the search and renders the response. The header comes first: an ise_api pair with an
     * empty value, then name, api_version and optional paging_info. A device_list with one device
     * per search result follows.
     */
    private List<XMLObjectPair> buildresults(String paging, String queryCriteriaCategory,
                                             List<String> values, Set<String> attributes, boolean allAttributes) {


        List<XMLObjectPair> result = new LinkedList<XMLObjectPair>();

        CiscoIseHelper helper = new CiscoIseHelper(getNetworkIntegration(), getAccount(), getCurrentSite());
        CiscoIseHelper.SearchResults searchResults = helper.performSearch(paging, queryCriteriaCategory, values, attributes, allAttributes);
        // A null search result is replaced by an empty one, so the caller still receives the
        // header fields and an empty device_list instead of an error.
        if (searchResults == null) {
            jamfLog.debug("searchResults null. returning empty list");
            searchResults = new CiscoIseHelper.SearchResults();
            searchResults.results = new LinkedList<CiscoIseHelper.DeviceAttributes>();
        }

        String responsePaging = searchResults.paging;
        int serverWait = -1;


        result.add(new XMLObjectPair("ise_api", "", EMPTY_ARGS));
        result.add(new XMLObjectPair("name", CiscoIseHelper.NameType.attributes.getType(), EMPTY_ARGS));
        result.add(new XMLObjectPair("api_version", CiscoIseHelper.API_VERSION, EMPTY_ARGS));
        // paging_info appears only when the search result carries a non-null paging value, for
        // example a continuation token for the next page.
        addIfNotNull(result, "paging_info", responsePaging);
        if (serverWait > 0) {
            result.add(new XMLObjectPair("server_busy_wait_seconds", serverWait, EMPTY_ARGS));
        }

        List<XMLObjectPair> deviceList = new LinkedList<XMLObjectPair>();
        result.add(new XMLObjectPair("device_list", deviceList, EMPTY_ARGS));

        // Devices are listed in the order the helper returned them, each keyed by its MAC address.
        for (CiscoIseHelper.DeviceAttributes deviceAttribute : searchResults.results) {
            List<XMLObjectPair> device = new LinkedList<XMLObjectPair>();
            deviceList.add(new XMLObjectPair("device", device, EMPTY_ARGS));

            device.add(new XMLObjectPair("macaddress", deviceAttribute.macAddress, EMPTY_ARGS));

            List<XMLObjectPair> attributesRes = new LinkedList<XMLObjectPair>();
            device.add(new XMLObjectPair("attributes", attributesRes, EMPTY_ARGS));

            addIfNotNull(attributesRes, "register_status", deviceAttribute.registerStatus);

            // The compliance block is written only when compliance is present. Inside it, status,
            // failure_reason and remediation are always written, even when null.
            if (deviceAttribute.compliance != null) {
                List<XMLObjectPair> complianceType = new LinkedList<XMLObjectPair>();
                attributesRes.add(new XMLObjectPair("compliance", complianceType, EMPTY_ARGS));
                complianceType.add(new XMLObjectPair("status", deviceAttribute.compliance.status, EMPTY_ARGS));
                complianceType.add(new XMLObjectPair("failure_reason", deviceAttribute.compliance.failureReason, EMPTY_ARGS));
                complianceType.add(new XMLObjectPair("remediation", deviceAttribute.compliance.remediation, EMPTY_ARGS));
            }
            // Each remaining attribute is omitted when null, so a device lists only what the
            // search filled in.
            addIfNotNull(attributesRes, "disk_encryption_on", deviceAttribute.diskEncryptionOn);
            addIfNotNull(attributesRes, "pin_lock_on", deviceAttribute.pinLockOn);
            addIfNotNull(attributesRes, "jail_broken", deviceAttribute.jailBroken);
            addIfNotNull(attributesRes, "manufacturer", deviceAttribute.manufacturer);
            addIfNotNull(attributesRes, "model", deviceAttribute.model);
            addIfNotNull(attributesRes, "imei", deviceAttribute.imei);
            addIfNotNull(attributesRes, "serial_number", deviceAttribute.serialNumber);
            addIfNotNull(attributesRes, "os_version", deviceAttribute.osVersion);
            addIfNotNull(attributesRes, "phone_number", deviceAttribute.phoneNumber);
        }

        return result;
    }

}
