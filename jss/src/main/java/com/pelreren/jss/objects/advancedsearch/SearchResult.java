package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.util.List;
import java.util.UUID;

/**
 * Base class for wrapping Search Results
 * <p/>
 * This wrapper contains the ReconFields (Columns) that are to be displayed
 * for a user and a list of results. The results need only be resolvable to some class extending
 * CRUDObject. From the list of results, the caller may request values be retrieved by any of the ReconFields.
 *
 * @param <T> The class of object that can be requested and used to resolve the values in SearchResultColumns
 */
public abstract class SearchResult<T extends CRUDObject> {

    private List<T> results = null;
    private List<ReconField> headings = null;
    private final String uuid;
    private String title;

    /**
     * Calls addSearchResult from the constructor, before subclass fields are initialized.
     */
    public SearchResult(Account account) {
        this();
        this.addSearchResult(account);
    }

    public SearchResult() {
        // A 32-character hex id, because the dashes are removed; callers use it to look up the
        // result in the session.
        uuid = UUID.randomUUID().toString().replaceAll("-", "");
    }

    protected abstract void addSearchResult(Account account);

    /**
     * Headings are stored sorted in their normalized form (false). Exports ask for the
     * denormalized form separately.
     */
    public void init(List<T> results, String title, List<ReconField> headings) {
        this.results = results;
        this.title = title;
        this.headings = getSortedDenormalizedDisplayFields(headings, false);
    }


    public List<ReconField> getHeadings() {
        return headings;
    }

    /**
     * Stores the list as given, without the sorting that init applies.
     */
    public void setHeadings(List<ReconField> headings) {
        this.headings = headings;
    }

    public List<T> getResults() {
        return results;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public abstract List<ReconField> getSortedDenormalizedDisplayFields(List<ReconField> headings, boolean denormalized);
}
