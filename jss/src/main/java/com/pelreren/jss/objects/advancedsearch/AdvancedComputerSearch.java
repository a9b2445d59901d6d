/*
 * Represents a saved search over computers: it sets its privilege labels, display names and site
 * flag, and hands create, read, update and delete to a new AdvancedComputerSearchHelper on each
 * call. Its query text is built from the current criteria and site, and member IDs are stored from
 * running that SQL. The set_, add_ and delete_ methods apply API input given as lists of
 * name/value pairs. Each returns an empty string when it succeeds or a message when it fails, and
 * the callers pass the first message upward.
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

/*
 * This AdvancedComputerSearch object handles all of the AdvancedComputerSearch level manipulation
 *
 */
public class AdvancedComputerSearch extends AdvancedSearch implements Cloneable, CriteriaBasedObject {
    /**
     * Used only in getCopy, to log a failed clone.
     */
    private static Logger jamfLog = Logger.getLogger(AdvancedComputerSearch.class);

    /**
     * Fills the inherited privilege labels, readable names and site flag; only the no-argument
     * constructor calls it here.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Advanced Computer Searches";
        privilegeRead = "Read Advanced Computer Searches";
        privilegeUpdate = "Update Advanced Computer Searches";
        privilegeDelete = "Delete Advanced Computer Searches";

        humanReadableName = "Advanced Computer Search";
        humanReadableNamePlural = "Advanced Computer Searches";

        siteAware = true;
    }

    public AdvancedComputerSearch() {
        /*
         * Creates a new AdvancedComputerSearch object
         */
        init();
        // Fixes the search type to COMPUTER for searches built from scratch.
        setSearchType(AdvancedSearchType.COMPUTER);
    }

    /**
     * Passes the database row to the superclass; neither init nor setSearchType is called in this
     * constructor.
     */
    public AdvancedComputerSearch(ResultSet rs) throws SQLException {
        super(rs);
    }

    /**
     * The boolean is whatever the helper returns for this object and the acting account.
     */
    @Override
    public boolean create(Account user) {
        return new AdvancedComputerSearchHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Looks up by this object's ID and returns the helper's object rather than filling in this
        // one.
        return new AdvancedComputerSearchHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new AdvancedComputerSearchHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new AdvancedComputerSearchHelper().delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Returns null for both html and plain requests, so callers must allow a null description.
        return null;
    }

    @Override
    protected String generateSqlText() {
        // Built fresh from the current criteria and site on each call, so criteria edits show up
        // in the next SQL text.
        return AdvancedComputerSearchHelper.buildSQL(getCriteria(), false, getSite(), 0);
    }

    @Override
    public void setObjectIDs(String sqlStatement) throws MembershipCalculationException {
        // Runs SQL given by the caller, with no batch size, and stores the resulting IDs.
        setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(sqlStatement));
    }

    public void setObjectIDs() throws MembershipCalculationException {
        // Runs the stored SQL text in batches of the shared batch size; a failure is thrown as
        // MembershipCalculationException.
        setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(getSqlText(), AdvancedSearch.getBatchSize()));
    }

    @Override
    public AdvancedComputerSearch getCopy() {
        // Returns null if clone throws, after logging the error, so callers must check the result.
        AdvancedComputerSearch o = null;
        try {
            o = (AdvancedComputerSearch) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("AdvancedComputerSearch CloneNotSupportedException " + cnse);
        }
        return o;
    }

    /**
     * Applies pairs in order and stops at the first nonblank message. For example, name="A"
     * followed by a criteria list that is rejected leaves the name set, returns the criteria
     * message and skips later pairs. The id, sql_text and computers pairs, and any name not
     * listed, are skipped.
     */
    public String set_advanced_computer_search(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("sql_text".equals(fieldName)) {
                    //This is calculated, don't set this
                } else if ("view_as".equals(fieldName)) {
                    this.setViewAs((String) fieldValue);
                } else if ("sort_1".equals(fieldName)) {
                    this.setSortBy1((String) fieldValue);
                } else if ("sort_2".equals(fieldName)) {
                    this.setSortBy2((String) fieldValue);
                } else if ("sort_3".equals(fieldName)) {
                    this.setSortBy3((String) fieldValue);
                } else if ("criteria".equals(fieldName)) {
                    // The value must be a List, or the cast throws and the catch below ends the
                    // loop with a generic message.
                    worked = APICommonAssignmentUtils.set_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_additions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.add_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("criteria_deletions".equals(fieldName)) {
                    worked = APICommonAssignmentUtils.delete_criteria(this, (List<XMLObjectPair>) fieldValue);
                } else if ("computers".equals(fieldName)) {
                    /*
                     *  ignored
                     */
                } else if ("display_fields".equals(fieldName)) {
                    worked = set_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("display_field_additions".equals(fieldName)) {
                    worked = add_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("display_field_deletions".equals(fieldName)) {
                    worked = delete_display_fields((List<XMLObjectPair>) fieldValue);
                } else if ("site".equals(fieldName)) {
                    // A new APIScopeSiteUtils resolves the site from the nested pairs and returns
                    // its own message on failure.
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                // Only branches that return a message assign worked, so a message from an earlier
                // pair is never replaced by a later one.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                // A failed cast or a thrown setter is turned into a message and stops the loop,
                // so later pairs are not applied.
                worked = "Problem with advanced_computer_search";
                break;
            }
        }
        return worked;
    }

    /**
     * Replaces the display field list: it is cleared first, so a failure partway leaves only the
     * fields added before the failure.
     */
    public String set_display_fields(List<XMLObjectPair> fields) {
        String worked = "";
        clearDisplayFields();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("display_field".equals(fieldName)) {
                    // Each display_field entry is a nested pair list handled by set_display_field;
                    // pairs with other names are skipped.
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with display_fields";
            }
        }
        return worked;
    }

    /**
     * Adds display fields while keeping the existing ones; the size pair is skipped.
     */
    public String add_display_fields(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("size".equals(fieldName)) {
                    /*
                     *  not needed, ignore
                     */
                } else if ("display_field".equals(fieldName)) {
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with display fields additions";
            }
        }
        return worked;
    }

    /**
     * Removes display fields by name, one nested list per display_field pair, and breaks at the
     * first message.
     */
    public String delete_display_fields(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("size".equals(fieldName)) {
                    /*
                     *  not needed, ignore
                     */
                } else if ("display_field".equals(fieldName)) {
                    worked = delete_display_field((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with display fields deletions";
            }
        }
        return worked;
    }

    /**
     * Removes the first display field whose name equals the given value exactly, using String
     * equals, so case matters. When no field matches it records a message but keeps reading pairs.
     */
    public String delete_display_field(List<XMLObjectPair> fields) {
        String worked = "";
        ReconField found = null;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("name".equals(fieldName)) {
                    for (ReconField rf : this.getDisplayFields()) {
                        if (rf.getName().equals(fieldValue)) {
                            found = rf;
                            break;
                        }
                    }
                    if (found != null) {
                        // Removes the matched object from the list that getDisplayFields returns,
                        // which changes the search's own fields only if that list is the stored
                        // one.
                        getDisplayFields().remove(found);
                    } else {
                        worked = "Unable to match display field to remove";
                    }
                }
            } catch (Exception e) {
                worked = "Problem during display field deletion " + e;
            }
        }
        return worked;
    }

    /**
     * Only name pairs are accepted; any other pair sets a message, and then no field is added. A
     * blank or missing name adds nothing but still returns an empty string.
     */
    public String set_display_field(List<XMLObjectPair> fields) {
        String worked = "";
        String name = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                } else {
                    worked = "Problem with display field";
                }
            } catch (Exception e) {
                worked = "Problem with criterion";
            }
        }
        if (StringUtils.isBlank(worked)) {
            if (StringUtils.isNotBlank(name)) {
                // Resolves the name against the computer field definitions through
                // ReconFieldHelper.
                ReconField rf = getReconFieldInstance(name);
                // contains uses the field's equals, so a field already present is not added twice.
                if (!getDisplayFields().contains(rf)) {
                    addDisplayField(rf);
                }
                // Sets the name on the looked-up instance, which is the object added to the list
                // when it was missing.
                rf.setName(name);
            }
        }
        return worked;
    }

    @Override
    public ReconField getReconFieldInstance(String name) {
        // Looks up the named field among COMPUTER fields only.
        return ReconFieldHelper.getField(name, ReconFieldHelper.ReconFieldType.COMPUTER);
    }

    @Override
    public int getObjectID() {
        // Object type constant that marks this object as an advanced computer search.
        return ObjectConstants.TYPE_ADVANCED_COMPUTER_SEARCH;
    }
}
