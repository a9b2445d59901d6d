/*
 * Read-only REST resource for saved advanced searches, marked deprecated. A single search is
 * looked up by URL-decoded name or by numeric id, then mapped to nested XMLObjectPair lists
 * covering sort order, criteria, display fields and site. The list view gives id, name and type of
 * each search, counted and iterated together with the current user. Create and update always
 * report failure, and mapping request XML yields nothing.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.inventory.ReconField;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

@Deprecated
public class SavedSearchResource extends APIResource<AdvancedSearch> {

    public SavedSearchResource() {
        // The base resource is given a computer search object and helper, while the lookups below
        // go through the static AdvancedSearchHelper methods.
        super(new AdvancedComputerSearch(), new AdvancedComputerSearchHelper());
    }

    @Override
    protected AdvancedSearch getObject(Map<String, Object> uriVariables) {
        AdvancedSearch o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // A non-blank name takes precedence over id; with neither usable the method returns null.
        if (StringUtils.isNotBlank(name)) {
            try {
                // If decoding fails, the failure is logged and the raw, untrimmed name is used for
                // the lookup.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                jamfLog.debug("Problem decoding: " + e);
            }
            o = AdvancedSearchHelper.getAdvancedSearchByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = AdvancedSearchHelper.getAdvancedSearchByID(id);
        }
        if (o != null) {
            jamfLog.debug("ACS:" + o.getName());
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Reads the inherited crudObject, which must already be set when this is called.
        AdvancedSearch o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        //map to XML
        objectXML.add(new XMLObjectPair("saved_search", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("type", o.getSearchType().getName()));
        objectXML.add(new XMLObjectPair("export_type", o.getViewAs()));
        List<XMLObjectPair> sortByXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("sort_by", sortByXML));
        // Always three criteria entries, for the first, second and third sort key in that order.
        sortByXML.add(new XMLObjectPair("criteria", o.getSortBy1()));
        sortByXML.add(new XMLObjectPair("criteria", o.getSortBy2()));
        sortByXML.add(new XMLObjectPair("criteria", o.getSortBy3()));

        List<XMLObjectPair> criteriaXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("criteria", criteriaXML));
        // A null criteria list is reported as size 0.
        criteriaXML.add(new XMLObjectPair("size", (o.getCriteria() != null) ? o.getCriteria().size() : 0));

        for (ReconField criteria : o.getCriteria()) {
            List<XMLObjectPair> criterionXML = new ArrayList<XMLObjectPair>();
            // Each criterion becomes a recon_field holding name, label, abbreviation and its
            // and/or operator.
            criteriaXML.add(new XMLObjectPair("recon_field", criterionXML));
            criterionXML.add(new XMLObjectPair("name", criteria.getName()));
            criterionXML.add(new XMLObjectPair("label", criteria.getLabel()));
            criterionXML.add(new XMLObjectPair("abbreviation", criteria.getAbbr()));
            criterionXML.add(new XMLObjectPair("operator", criteria.getAndOr()));
        }

        List<ReconField> results = o.getDisplayFields();
        List<XMLObjectPair> displayFieldsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("display", displayFieldsXML));
        displayFieldsXML.add(new XMLObjectPair("size", results.size()));
        for (ReconField criteria : results) {
            List<XMLObjectPair> displayFieldXML = new ArrayList<XMLObjectPair>();
            // Display fields carry the same four values, but each entry is named display like its
            // container.
            displayFieldsXML.add(new XMLObjectPair("display", displayFieldXML));
            displayFieldXML.add(new XMLObjectPair("name", criteria.getName()));
            displayFieldXML.add(new XMLObjectPair("label", criteria.getLabel()));
            displayFieldXML.add(new XMLObjectPair("abbreviation", criteria.getAbbr()));
            displayFieldXML.add(new XMLObjectPair("operator", criteria.getAndOr()));
        }

        objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try {
            List<AdvancedSearch> results = AdvancedSearchHelper.getSearches();
            objectListXML.add(new XMLObjectPair("saved_searches", objectListXML));
            // Both the size and the loop take the same result list and current user.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (AdvancedSearch o : new SiteIterable<AdvancedSearch>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("saved_search", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
                objectXML.add(new XMLObjectPair("type", o.getSearchType().getName()));
            }
        } catch (Exception e) {
            // Any failure is logged at debug level and the pairs built so far are returned.
            jamfLog.debug("Exception in saved search mapXMLObjectsToList" + e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {


        // Request XML is ignored; nothing is mapped.
        return new ArrayList<XMLObjectPair>();
    }

    @Override
    protected CRUDStatus<AdvancedSearch> createObject(List<XMLObjectPair> elements) {
        // The status is built with true and then set unsuccessful, so callers always get a failure
        // with this message.
        CRUDStatus<AdvancedSearch> status = new CRUDStatus<AdvancedSearch>(true, new AdvancedComputerSearch());
        status.setSuccessful(false);
        status.setMessage("Post is not supported");
        return status;
    }

    @Override
    protected CRUDStatus<AdvancedSearch> updateObject(AdvancedSearch crudObject, List<XMLObjectPair> elements) {
        CRUDStatus<AdvancedSearch> status = new CRUDStatus<AdvancedSearch>(true, new AdvancedComputerSearch());
        status.setSuccessful(false);
        status.setMessage("Put is not supported");
        return status;
    }


    @Override
    @Delete("xml")
    public Representation deleteJSSObject() {
        // Deleting does nothing and returns no representation.
        return null;
    }
}
