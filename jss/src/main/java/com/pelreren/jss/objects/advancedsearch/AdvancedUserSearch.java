/*
 * Models an advanced search over users and applies API edits to it. Construction fixes the
 * privilege names, display names and site awareness, and persistence goes through a new
 * AdvancedUserSearchHelper on each call. set_advanced_user_search walks the name/value pairs it is
 * given and passes nested lists on to the criteria, site and display-field methods. Each of those
 * returns an empty string on success or a message, and the first non-blank message ends
 * processing. Display-field edits end in set_display_field or delete_display_field, which change
 * the list returned by getDisplayFields.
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AdvancedUserSearch extends AdvancedSearch implements Cloneable, CriteriaBasedObject
{

    public AdvancedUserSearch()
    {
        // A new search gets its privilege and name settings from init() and is typed USER; the
        // ResultSet constructor below only passes the row to super(rs).
        init();
        setSearchType(AdvancedSearchType.USER);
    }

    public AdvancedUserSearch(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Advanced User Searches";
        privilegeRead = "Read Advanced User Searches";
        privilegeUpdate = "Update Advanced User Searches";
        privilegeDelete = "Delete Advanced User Searches";

        humanReadableName = "Advanced User Search";
        humanReadableNamePlural = "Advanced User Searches";
        siteAware = true;
    }

    @Override
    public boolean create(Account user)
    {
        // Each CRUD call builds a fresh helper instance, so no helper state carries over from one
        // call to the next.
        return new AdvancedUserSearchHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new AdvancedUserSearchHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new AdvancedUserSearchHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new AdvancedUserSearchHelper().delete(this, user);
    }

    @Override
    protected String generateSqlText()
    {
        // The SQL is rebuilt from the current criteria and site through the shared USER-type
        // helper, so it reflects edits made through the criteria and site API fields.
        return GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).buildSql(
                getCriteria(),
                getSite(),
                0,
                false);
    }

    @Override
    public void setObjectIDs(List<Integer> objectIDs)
    {
        // These overrides only delegate to AdvancedSearch and keep the inherited behavior.
        super.setObjectIDs(objectIDs);
    }

    @Override
    public void setObjectIDs(String sqlText) throws MembershipCalculationException
    {
        super.setObjectIDs(sqlText);
    }

    @Override
    public Set<Integer> getObjectIDs()
    {
        return super.getObjectIDs();
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // No description is produced for either html flag; callers receive null.
        return null;
    }

    @Override
    public ReconField getReconFieldInstance(String name)
    {
        // Display-field names resolve against the USER field set, the same lookup that
        // set_display_field uses.
        return ReconFieldHelper.getField(name, ReconFieldHelper.ReconFieldType.USER);
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_ADVANCED_USER_SEARCH;
    }

    @Override
    public AdvancedUserSearch getCopy()
    {
        // Returns whatever clone() yields, or null if it throws CloneNotSupportedException, so
        // callers must handle a null copy.
        AdvancedUserSearch o = null;
        try
        {
            o = (AdvancedUserSearch) this.clone();
        } catch (CloneNotSupportedException ignored)
        {
        }
        return o;
    }

    public String set_advanced_user_search(List<XMLObjectPair> fields)
    {
        // worked stays empty while every pair succeeds; a handler overwrites it with its message,
        // so an empty return means all pairs were applied.
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {

                // id, sql_text and users are recognized but change nothing, and any unlisted name
                // also falls through with no effect.
                if ("id".equals(fieldName))
                {
                
                }
                else if ("name".equals(fieldName))
                {
                    // Plain values are cast to String; a non-String value throws
                    // ClassCastException into the catch below.
                    this.setName((String) fieldValue);
                }
                else if ("sql_text".equals(fieldName))
                {
                
                }
                else if ("view_as".equals(fieldName))
                {
                    this.setViewAs((String) fieldValue);
                }
                else if ("sort_1".equals(fieldName))
                {
                    this.setSortBy1((String) fieldValue);
                }
                else if ("sort_2".equals(fieldName))
                {
                    this.setSortBy2((String) fieldValue);
                }
                else if ("sort_3".equals(fieldName))
                {
                    this.setSortBy3((String) fieldValue);
                }
                else if ("criteria".equals(fieldName))
                {
                    // The criteria, display-field and site branches cast the value to a list of
                    // nested pairs; the generic cast is unchecked, so only a value that is not a
                    // List fails at this point.
                    worked = APICommonAssignmentUtils.set_criteria(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ("criteria_additions".equals(fieldName))
                {
                    worked = APICommonAssignmentUtils.add_criteria(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ("criteria_deletions".equals(fieldName))
                {
                    worked = APICommonAssignmentUtils.delete_criteria(this, (List<XMLObjectPair>) fieldValue);
                }
                else if ("users".equals(fieldName))
                {

                }
                else if ("display_fields".equals(fieldName))
                {
                    worked = set_display_fields((List<XMLObjectPair>) fieldValue);
                }
                else if ("display_field_additions".equals(fieldName))
                {
                    worked = add_display_fields((List<XMLObjectPair>) fieldValue);
                }
                else if ("display_field_deletions".equals(fieldName))
                {
                    worked = delete_display_fields((List<XMLObjectPair>) fieldValue);
                }
                else if ("site".equals(fieldName))
                {
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                }

                // Checked after each pair, so pairs before a failing one stay applied; for
                // example, a name followed by a bad criteria list leaves the new name set and
                // returns the criteria message.
                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }

            }catch(Exception e)
            {
                // A cast or handler exception records a message and stops the loop.
                worked = "Problem with advanced_user_search";
                break;
            }
        }
        return worked;
    }

    public String set_display_fields(List<XMLObjectPair> fields)
    {
        String worked = "";
        // Clearing first makes this a replacement: an empty list leaves no display fields and
        // returns an empty string.
        clearDisplayFields();
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // Only display_field entries are handled; pairs with other names are skipped
                // silently.
                if ("display_field".equals(fieldName))
                {
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }

                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }catch(Exception e)
            {
                // Unlike set_advanced_user_search, this catch does not break, so iteration goes on
                // to the next pair.
                worked = "Problem with display_fields";
            }
        }
        return worked;
    }

    public String add_display_fields(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // Adds without clearing first; size is accepted and ignored, and set_display_field
                // skips fields that are already present.
                if ("size".equals(fieldName))
                {

                }
                else if ("display_field".equals(fieldName))
                {
                    worked = set_display_field((List<XMLObjectPair>) fieldValue);
                }

                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }catch(Exception e)
            {
                worked = "Problem with display fields additions";
            }
        }
        return worked;
    }

    public String delete_display_fields(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("size".equals(fieldName))
                {

                }
                else if ("display_field".equals(fieldName))
                {
                    // Each display_field entry is a nested list that delete_display_field searches
                    // by name.
                    worked = delete_display_field((List<XMLObjectPair>) fieldValue);
                }

                if(StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }catch(Exception e)
            {
                worked = "Problem with display fields deletions";
            }
        }
        return worked;
    }

    public String delete_display_field(List<XMLObjectPair> fields)
    {
        String worked = "";
        ReconField found = null;
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    // Matches by name against the current list and removes the first match; an
                    // unmatched name sets a message that stops the caller's loop, though this loop
                    // carries on.
                    for (ReconField rf : getDisplayFields())
                    {
                        if (rf.getName().equals(fieldValue))
                        {
                            found = rf;
                            break;
                        }
                    }

                    if (found != null)
                    {
                        getDisplayFields().remove(found);
                    }
                    else
                    {
                        worked = "Unable to match display field to remove";
                    }
                }
            }catch(Exception e)
            {
                // The message appends the exception's string form.
                worked  = "Problem during display field deletion " + e;
            }
        }
        return worked;
    }

    public String set_display_field(List<XMLObjectPair> fields)
    {
        String worked = "";
        String name = "";
        for (XMLObjectPair field : fields)
        {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                if ("name".equals(fieldName))
                {
                    // Any key other than name marks the whole entry invalid; a non-String name
                    // lands in the catch with its own message.
                    name = (String) fieldValue;
                }
                else
                {
                    worked = "Problem with display field";
                }
            }catch(Exception e)
            {
                worked = "Problem with criterion";
            }
        }

        // The field is looked up and added only when no error was recorded and a name was given;
        // for example, [(name, Email)] adds the Email field and returns empty, while [(name,
        // Email), (size, 1)] adds nothing and returns the display field message. A blank name with
        // no other keys returns empty and adds nothing.
        if(StringUtils.isBlank(worked) && StringUtils.isNotBlank(name))
        {
            ReconField rf = ReconFieldHelper.getField(name, ReconFieldHelper.ReconFieldType.USER);
            // contains guards against adding the same field twice when an addition repeats a name
            // already in the list.
            if (!getDisplayFields().contains(rf))
            {
                addDisplayField(rf);
            }
            // The requested name is written onto the looked-up field whether it was just added or
            // was already present.
            rf.setName(name);
        }

        return worked;
    }

}
