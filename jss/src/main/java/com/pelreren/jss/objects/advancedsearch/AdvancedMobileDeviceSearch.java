/*
 * Defines an advanced search over mobile devices. init sets its privilege names, labels and site
 * awareness, and create, read, update and delete each pass the acting account to a new
 * AdvancedMobileDeviceSearchHelper. Membership is computed by running SQL through the helper's
 * lookupMemberships, taking either given SQL or the search's own SQL text.
 * set_advanced_mobile_device_search applies parsed API pairs: it sends criteria to
 * APICommonAssignmentUtils and display fields to the methods here. Each setter returns an empty
 * string on success or a message, and the first message stops the outer loop.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AdvancedMobileDeviceSearch extends AdvancedSearch implements Cloneable, CriteriaBasedObject {

    private static Logger jamfLog = Logger.getLogger(AdvancedMobileDeviceSearch.class);

    @Override
    // sets the privilege names, display names and site awareness
    protected void init() {

        privilegeCreate = "Create Advanced Mobile Device Searches";
        privilegeRead = "Read Advanced Mobile Device Searches";
        privilegeUpdate = "Update Advanced Mobile Device Searches";
        privilegeDelete = "Delete Advanced Mobile Device Searches";

        humanReadableName = "Advanced Mobile Device Search";
        humanReadableNamePlural = "Advanced Mobile Device Searches";

        // Site awareness marks this type as tied to a site, which the site pair can set.
        siteAware = true;
    }

    public AdvancedMobileDeviceSearch() {
        super();
        // Only the no-argument constructor runs init and sets the search type. The ResultSet
        // constructor does neither here.
        init();
        setSearchType(AdvancedSearchType.MOBILE_DEVICE);
    }

    public AdvancedMobileDeviceSearch(ResultSet rs) throws SQLException {
        super(rs);
    }

    //***********************************
    // Basic crud operations
    //***********************************
    @Override
    public boolean create(Account user) {
        // Each operation builds a fresh helper and passes the acting account along.
        return new AdvancedMobileDeviceSearchHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new AdvancedMobileDeviceSearchHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new AdvancedMobileDeviceSearchHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new AdvancedMobileDeviceSearchHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Returns null whether or not HTML is requested.
        return null;
    }

    @Override
    protected String generateSqlText() {
        // Builds SQL from the criteria and site, passing false and 0 as fixed arguments.
        return AdvancedMobileDeviceSearchHelper.buildSQL(getCriteria(), false, getSite(), 0);
    }

    @Override
    public void setObjectIDs(String sqlStatement) throws MembershipCalculationException {
        setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(sqlStatement));
    }

    public void setObjectIDs() throws MembershipCalculationException {
        // Uses the stored SQL text from getSqlText instead of a statement supplied by the caller.
        setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(getSqlText()));
    }

    @Override
    public AdvancedMobileDeviceSearch getCopy() {
        AdvancedMobileDeviceSearch o = null;
        try {
            // The class implements Cloneable, so clone is expected to succeed. If it throws, the
            // error is logged and null is returned.
            o = (AdvancedMobileDeviceSearch) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("AdvancedMobileDeviceSearch CloneNotSupportedException " + cnse);
        }
        return o;
    }

    //***************************************
    // set_advanced_mobile_device_search
    //***************************************
    public String set_advanced_mobile_device_search(List<XMLObjectPair> fields) {
        // An empty string means every field so far was applied. Any other value is the error
        // message returned to the caller.
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                // The id, sql_text and mobile_devices pairs are accepted but ignored, so sending
                // them back causes no error.
                if ("id".equals(fieldName)) { }
                else if ("name".equals(fieldName)) {
                    setName((String) fieldValue);
                } else if ("sql_text".equals(fieldName)) { }
                else if ("view_as".equals(fieldName)) {
                    setViewAs((String) fieldValue);
                } else if ("sort_1".equals(fieldName)) {
                    setSortBy1((String) fieldValue);
                } else if ("sort_2".equals(fieldName)) {
                    setSortBy2((String) fieldValue);
                } else if ("sort_3".equals(fieldName)) {
                    setSortBy3((String) fieldValue);
                } else if ("criteria".equals(fieldName)) {
                    // Plain criteria replace the current set, additions append and deletions
                    // remove. The returned message decides whether processing continues.
                    worked = APICommonAssignmentUtils.set_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_additions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.add_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_deletions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.delete_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("mobile_devices".equals(fieldName)) { }
                else if ("display_fields".equals(fieldName)) {
                    worked = set_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("display_field_additions".equals(fieldName)) {
                    worked = add_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("display_field_deletions".equals(fieldName)) {
                    worked = delete_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("site".equals(fieldName)) {
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                // An exception records a message and stops processing of the remaining fields.
                worked = "Problem with advanced_mobile_device_search";
                break;
            }
            // Stops at the first message. Fields applied before it stay applied on this object.
            if (StringUtils.isNotBlank(worked))
                break;
        }
        return worked;
    }

    //***************************************
    // set display_fields
    //***************************************
    public String set_display_fields(List<XMLObjectPair> fields) {
        String worked = "";

        // Clearing first makes this a replacement. The list stays cleared even if a later entry
        // fails.
        clearDisplayFields();

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                if ("display_field".equals(fieldName)) {
                    // Pairs other than display_field, such as size, are ignored.
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                worked = "Problem with display_fields";
                continue;
            }
            if (StringUtils.isNotBlank(worked))
                break;
        }
        return worked;
    }

    public String add_display_fields(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                if ("size".equals(fieldName)) {
                } else if ("display_field".equals(fieldName)) {
                    // Additions reuse set_display_field, which adds a field only when it is not
                    // already present, so repeating a name does not duplicate it.
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                worked = "Problem with display fields additions";
                continue;
            }
            if (StringUtils.isNotBlank(worked))
                break;
        }
        return worked;
    }

    public String delete_display_fields(List<XMLObjectPair> fields) {
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                if ("size".equals(fieldName)) {
                } else if ("display_field".equals(fieldName)) {
                    // Deletions match by name through delete_display_field.
                    worked = delete_display_field((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                worked = "Problem with display fields deletions";
                continue;
            }
            if (StringUtils.isNotBlank(worked))
                break;
        }
        return worked;
    }

    public String delete_display_field(List<XMLObjectPair> fields) {
        String worked = "";
        // Takes the first display field whose name equals the given value exactly. If no field
        // matches, it returns a message instead of removing anything.
        ReconField found = null;

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                // find the display field with this name and remove it
                if ("name".equals(fieldName)) {
                    for (ReconField rf : getDisplayFields()) {
                        if (rf.getName().equals(fieldValue)) {
                            found = rf;
                            break;
                        }
                    }
                    if (found != null)
                        getDisplayFields().remove(found);
                    else
                        worked = "Unable to match display field to remove";
                }
            } catch (Exception e) {
                worked = "Problem during display field deletion " + e;
            }
        }
        return worked;
    }

    public String set_display_field(List<XMLObjectPair> fields) {
        // Any pair other than name sets a message, and then nothing is added. For example,
        // [("name","Model")] adds a Model field, while adding ("id","5") gives "Problem with
        // display field". A blank name adds nothing and returns "".
        String worked = "";
        String name = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {

                if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                } else worked = "Problem with display field";

            } catch (Exception e) {
                worked = "Problem with criterion";
            }
        }

        if (StringUtils.isBlank(worked) && StringUtils.isNotBlank(name)) {
            // The field instance comes from the mobile device field catalogue by name. It is added
            // only when not already contained, and then its name is set.
            ReconField rf = getReconFieldInstance(name);
            if (!getDisplayFields().contains(rf))
                addDisplayField(rf);
            rf.setName(name);
        }
        return worked;
    }

    @Override
    public ReconField getReconFieldInstance(String name) {
        // Looks names up among mobile device fields only.
        return ReconFieldHelper.getField(name, ReconFieldHelper.ReconFieldType.MOBILE_DEVICE);
    }

    @Override
    public int getObjectID() { return ObjectConstants.TYPE_ADVANCED_MOBILE_DEVICE_SEARCH; }
}
