/*
 * Holds the results of a VPP content search and stores them on an account under the USER_CONTENT
 * advanced search type, the type UserContentHTMLResponse uses when it reads a stored result back.
 * It also picks the display columns for the result list.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.advancedsearch.SearchResult;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * SearchResult implementation for VPP Content Search
 */
public class UserContentSearchResult extends SearchResult<UserContent>
{
    public UserContentSearchResult()
    {
    }

    public UserContentSearchResult(Account account)
    {
        super(account);
    }

    /**
     * Stores this result on the given account under USER_CONTENT.
     */
    protected void addSearchResult(Account account)
    {
        account.addSearchResult(AdvancedSearch.AdvancedSearchType.USER_CONTENT, this);
    }

    /**
     * Keeps only the fields whose table is the USER_CONTENT denormalized table or the empty
     * string, in their given order, and drops any field named Name. When includeName is true, it
     * puts the looked-up USER_CONTENT Name field first. E.g. Name, Account, Type gives Name,
     * Account, Type, or only Account, Type when includeName is false.
     */
    public List<ReconField> getSortedDenormalizedDisplayFields(List<ReconField> fields, boolean includeName)
    {
        List<ReconField> denormalizedDisplayFields = new ArrayList<ReconField>();
        List<ReconField> sortedDisplayFields = new ArrayList<ReconField>();

        // take out all of the denormalized display fields
        for (ReconField rf : fields)
        {
            if (GenericAdvancedSearchHelper.SearchType.USER_CONTENT.getDenormalizedTable().equals(rf.getDatabaseTable())
                || "".equals(rf.getDatabaseTable()))
            {
                denormalizedDisplayFields.add(rf);
            }
        }
        // keep everything except the name field
        for (int i = 0; i < denormalizedDisplayFields.size(); i++)
        {
            ReconField next = denormalizedDisplayFields.get(i);
            if (!"Name".equals(next.getName()))
            {
                sortedDisplayFields.add(next);
            }
        }
        if (includeName)
        {
            // the name goes at the front
            sortedDisplayFields.add(0, ReconFieldHelper.getField("Name", ReconFieldHelper.ReconFieldType.USER_CONTENT));
        }

        return sortedDisplayFields;
    }
}
