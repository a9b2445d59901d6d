/*
 * Holds one set of computers found for an account, built from an advanced search, a computer
 * group, an ID list or a ready list of computers. Each initialize path sets the title and headings
 * first and then loads the computers. It fetches extension attributes only when a heading is an
 * extension attribute, so headings must be set before that check runs. close and inflateComputers
 * work as a pair: close keeps only the IDs and drops the Computer objects, and inflateComputers
 * reloads them from those IDs.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearch;
import com.pelreren.jss.objects.advancedsearch.ComputerExportAssistant;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Class that stores computer search results for a given user.
 */
public class ComputerSearchResult {

    private static final Logger jamfLog = Logger.getLogger(ComputerSearchResult.class);
    private List<Computer> computers = new ArrayList<>();
    /**
     * Filled only by close and read only by inflateComputers; getComputerIDs builds its answer
     * from computers instead.
     */
    private List<Integer> computerIDs = new ArrayList<>();
    private String title = "";
    private List<ReconField> headings = new ArrayList<>();
    private String uuid;
    private List<String> assetsUsedInSearch = new ArrayList<>();
    private List<ReconField> displayFields = new ArrayList<>();
    private String sqlText = "";

    public ComputerSearchResult(Account user) {
        // A random UUID with its hyphens removed gives a 32-character hex key. The result
        // registers itself with the account, and a null user skips that step.
        uuid = UUID.randomUUID().toString().replaceAll("-", "");
        if (user != null) {
            user.addComputerSearchResult(this);
        }
    }

    public void initializeWithSearch(AdvancedComputerSearch search, String title) {
        assetsUsedInSearch = getAssetsUsedInSearch(search.getCriteria());
        this.displayFields = search.getDisplayFields();
        this.sqlText = search.getSqlText();
        this.title = title;
        // For a search, the headings are the denormalized display fields without Computer Name and
        // Info Link. They must be set before containsExtensionAttribute runs on the next lines.
        headings = getSortedDenormalizedDisplayFields(false);
        computers = ComputerHelper.lookupComputerOverviews(search.getObjectIDs());
        if (!computers.isEmpty() && containsExtensionAttribute()) {
            ComputerHelper.lookupExtensionAttributesForComputers(computers);
        }
    }

    public void initializeWithGroup(ComputerGroup group, String title, List<ReconField> headings) {
        this.assetsUsedInSearch = getAssetsUsedInSearch(group.getCriteria());
        // For a group, the display fields are the criteria fields that lie outside the
        // denormalized table, plus the caller's headings. getAssetsUsedAsCriteria returns a new
        // list, so addAll leaves the group's criteria unchanged.
        this.displayFields = getAssetsUsedAsCriteria(group.getCriteria());
        this.displayFields.addAll(headings);
        this.sqlText = group.getSqlText();
        this.title = title;
        this.headings = getSortedDisplayFields(headings);
        computers = ComputerHelper.lookupComputerOverviews(group.getObjectIDs());
        if (!computers.isEmpty() && containsExtensionAttribute()) {
            ComputerHelper.lookupExtensionAttributesForComputers(computers);
        }
    }

    /**
     * Unlike the search and group paths, this path leaves displayFields, sqlText and
     * assetsUsedInSearch at their current values.
     */
    public void initializeWithIDs(List<Integer> computerIDs, String title, List<ReconField> headings) {
        List<Computer> computers = ComputerHelper.lookupComputerOverviews(computerIDs);
        initialize(computers, title, headings);
    }

    public void initialize(List<Computer> computers, String title, List<ReconField> headings) {
        // Keeps the caller's list itself, so a later close also empties the caller's list.
        this.computers = computers;
        this.title = title;
        this.headings = getSortedDisplayFields(headings);
        if (!computers.isEmpty() && containsExtensionAttribute()) {
            ComputerHelper.lookupExtensionAttributesForComputers(computers);
        }
    }

    /**
     * Maps each criterion to a table through ComputerExportAssistant. The applications, fonts and
     * plugins tables each collapse to one label, other tables add the field name, and a null table
     * adds nothing. For example, two criteria in the applications table yield a single
     * "Applications". The set removes duplicates, so the order of the returned list is not
     * defined.
     */
    public List<String> getAssetsUsedInSearch(List<ReconField> criteria) {
        Set<String> assets = new HashSet<>();
        for (ReconField rf : criteria) {
            String asset = ComputerExportAssistant.getTableForAsset(rf.getName());
            if ("applications".equals(asset)) {
                assets.add("Applications");
            } else if ("fonts".equals(asset)) {
                assets.add("Fonts");
            } else if ("plugins".equals(asset)) {
                assets.add("Plug-ins");
            } else if (asset != null) {
                assets.add(rf.getName());
            }
        }
        return new ArrayList<>(assets);
    }

    /**
     * Keeps every field whose table is neither computers_denormalized nor empty; a null table also
     * passes both tests. Duplicates collapse according to ReconField equality.
     */
    public List<ReconField> getAssetsUsedAsCriteria(List<ReconField> criteria) {
        Set<ReconField> assets = new HashSet<>();
        for (ReconField rf : criteria) {
            if (!"computers_denormalized".equals(rf.getDatabaseTable()) && !"".equals(rf.getDatabaseTable())) {
                assets.add(rf);
            }
        }
        return new ArrayList<>(assets);
    }

    /**
     * Reloads from the IDs that close saved. If close never ran, computerIDs is empty and the
     * lookup gets an empty ID list.
     */
    public void inflateComputers() {
        jamfLog.debug("Inflating computers...");
        this.computers = ComputerHelper.lookupComputerOverviews(computerIDs);
        if (!computers.isEmpty() && containsExtensionAttribute()) {
            ComputerHelper.lookupExtensionAttributesForComputers(computers);
        }
    }

    public void close() {
        jamfLog.debug("Clearing computers from memory...");
        // The IDs are copied before the clear below because the computer list is their only
        // source.
        computerIDs.clear();
        for (Computer c : computers) {
            computerIDs.add(c.getID());
        }
        computers.clear();
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public List<Integer> getComputerIDs() {
        // Derived from the loaded computers, so after close this returns an empty list rather than
        // the saved IDs.
        List<Integer> computerIDs = new ArrayList<>();
        for (Computer c : computers) {
            computerIDs.add(c.getID());
        }
        return computerIDs;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ReconField> getHeadings() {
        return headings;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Checks headings, not displayFields, so the headings must already be assigned.
     */
    private boolean containsExtensionAttribute() {
        for (ReconField rf : headings) {
            if (rf.isExtensionAttribute()) {
                return true;
            }
        }
        return false;
    }

    public List<ReconField> getDisplayFields() {
        return displayFields;
    }

    public List<ReconField> getDenormalizedDisplayFields() {
        List<ReconField> denorms = new ArrayList<>();
        for (ReconField rf : getDisplayFields()) {
            // A field with an empty table name counts as denormalized, the same test used in
            // getSortedDenormalizedDisplayFields and getDisplayAssets.
            if ("computers_denormalized".equals(rf.getDatabaseTable())
                    || "".equals(rf.getDatabaseTable())) {
                denorms.add(rf);
            }
        }
        return denorms;
    }

    /**
     * Despite its name, this does not reorder anything. It drops the fields named Computer Name
     * and Info Link and keeps the rest in their original order.
     */
    public static List<ReconField> getSortedDisplayFields(List<ReconField> displayFields) {
        List<ReconField> sortedDisplayFields = new ArrayList<>();
        for (int i = 0; i < displayFields.size(); i++) {
            ReconField next = displayFields.get(i);
            if (!"Computer Name".equals(next.getName()) && !"Info Link".equals(next.getName())) {
                sortedDisplayFields.add(next);
            }
        }
        return sortedDisplayFields;
    }

    public List<ReconField> getSortedDenormalizedDisplayFields(boolean includeComputerName) {
        List<ReconField> denormalizedDisplayFields = new ArrayList<>();
        List<ReconField> sortedDisplayFields = new ArrayList<>();

        for (ReconField rf : getDisplayFields()) {
            if ("computers_denormalized".equals(rf.getDatabaseTable())
                    || "".equals(rf.getDatabaseTable())) {
                denormalizedDisplayFields.add(rf);
            }
        }

        for (int i = 0; i < denormalizedDisplayFields.size(); i++) {
            ReconField next = denormalizedDisplayFields.get(i);
            if (!"Computer Name".equals(next.getName()) && !"Info Link".equals(next.getName())) {
                sortedDisplayFields.add(next);
            }
        }
        if (includeComputerName) {
            // A fresh Computer Name field goes to index 0, so it always leads. Any Computer Name
            // among the display fields was already filtered out above.
            sortedDisplayFields.add(0, ReconField.getComputerInstance("Computer Name"));
        }
        return sortedDisplayFields;
    }

    /**
     * Mirrors getAssetsUsedInSearch but reads each field's own table instead of the export lookup.
     * A field with a null table falls to the last branch and adds its name.
     */
    public List<String> getDisplayAssets() {
        Set<String> assets = new HashSet<>();
        for (ReconField rf : getDisplayFields()) {
            if ("computers_denormalized".equals(rf.getDatabaseTable())
                    || "".equals(rf.getDatabaseTable())) {
                // denormalized fields are not listed as assets
            } else if ("applications".equals(rf.getDatabaseTable())) {
                assets.add("Applications");
            } else if ("fonts".equals(rf.getDatabaseTable())) {
                assets.add("Fonts");
            } else if ("plugins".equals(rf.getDatabaseTable())) {
                assets.add("Plug-ins");
            } else {
                assets.add(rf.getName());
            }
        }
        return new ArrayList<>(assets);
    }

    public void setDisplayFields(List<ReconField> displayFields) {
        this.displayFields = displayFields;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    /**
     * Returns the list stored by initializeWithSearch or initializeWithGroup, whereas the overload
     * that takes criteria computes a new one.
     */
    public List<String> getAssetsUsedInSearch() {
        return assetsUsedInSearch;
    }

}
