/*
 * Represents a user advanced-search result that registers itself with an account's user search
 * results and decides which fields to display. Display fields are kept only if their table is the
 * USER search type's denormalized table or is empty, and the Username field is removed. When
 * includeName is set, a Username field from ReconFieldHelper is put at the front.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.advancedsearch.SearchResult;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;

public class UserSearchResult extends SearchResult<User> {

    public UserSearchResult() {
    }

    public UserSearchResult(Account account) {
        super(account);
    }
    
    /**
     * A null account leaves the result unregistered.
     */
    @Override
    protected void addSearchResult(Account account) {
        if (account != null) {
            account.addUserSearchResult(this);
        }
    }

    @Override
    public List<ReconField> getSortedDenormalizedDisplayFields(List<ReconField> fields, boolean includeName) {
        List<ReconField> denormalizedDisplayFields = new ArrayList<>();
        List<ReconField> sortedDisplayFields = new ArrayList<>();
        for(ReconField rf : fields) {
            if (GenericAdvancedSearchHelper.SearchType.USER.getDenormalizedTable().equals(rf.getDatabaseTable())
                    || "".equals(rf.getDatabaseTable())) {
                denormalizedDisplayFields.add(rf);
            }
        }
        for(int i = 0; i < denormalizedDisplayFields.size(); i++) {
            ReconField next = denormalizedDisplayFields.get(i);
            if (!"Username".equals(next.getName())) {
                sortedDisplayFields.add(next);
            }
        }
        if (includeName) {
            sortedDisplayFields.add(0, ReconFieldHelper.getField("Username", ReconFieldHelper.ReconFieldType.USER));
        }
        return sortedDisplayFields;
    }
}
