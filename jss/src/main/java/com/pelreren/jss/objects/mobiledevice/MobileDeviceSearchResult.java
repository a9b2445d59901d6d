/*
 * Holds the outcome of a mobile device search, or of an explicit device list, for display: a
 * title, column headings, the loaded device overviews, and the search's SQL, display fields and
 * one-to-many tables. Each instance gets a random UUID and, when an account is given, registers
 * itself with that account. Both initialize paths load overviews through MobileDeviceHelper. They
 * fetch extension attribute values only when the list is non-empty and a heading is an extension
 * attribute. close() swaps the loaded devices for their IDs to free memory, and
 * inflateMobileDevices() reloads from those saved IDs, so it needs a prior close().
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.MobileDeviceExportAssistant;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MobileDeviceSearchResult {
    private static Logger jamfLog = Logger.getLogger(MobileDeviceSearchResult.class);
    private List<MobileDevice> mobileDevices = new ArrayList<>();
    private List<Integer> mobileDeviceIDs = new ArrayList<>();
    private String title = "";
    private List<ReconField> headings = new ArrayList<>();
    private String uuid;
    private List<String> tablesUsedInSearch = new ArrayList<>();
    private List<String> tablesUsedInDisplay = new ArrayList<>();
    private List<ReconField> displayFields = new ArrayList<>();
    private String sqlText = "";

    public MobileDeviceSearchResult(Account user) {
        // Hyphens are stripped, so the UUID becomes 32 hex characters.
        this.uuid = UUID.randomUUID().toString().replaceAll("-", "");
        // With a null account the result is built but not registered with any account.
        if (user != null) {
            user.addMobileDeviceSearchResult(this);
        }
    }

    public void initializeWithSearch(AdvancedMobileDeviceSearch search, String title) {
        this.tablesUsedInSearch = MobileDeviceExportAssistant.getOneToManyTablesUsedInSearch(search.getSqlText());
        this.tablesUsedInDisplay = MobileDeviceExportAssistant.getOneToManyTablesUsedInDisplay(search.getDisplayFields());
        // displayFields must be assigned before headings are computed, because
        // getSortedDenormalizedDisplayFields reads them through getDisplayFields().
        this.displayFields = search.getDisplayFields();
        this.sqlText = search.getSqlText();
        this.title = title;
        // Headings exclude the device name column (false), keeping only denormalized or table-less
        // fields.
        this.headings = getSortedDenormalizedDisplayFields(false);
        this.mobileDevices = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverviews(search.getObjectIDs());
        // headings are already set at this point, which containsExtensionAttribute relies on; an
        // empty result skips the extra lookup.
        if ( !mobileDevices.isEmpty() ) {
            if ( containsExtensionAttribute() )
                MobileDeviceHelper.lookupExtensionAttributesForMobileDevices(mobileDevices);
        }
    }

    public void initializeWithIDs(List<Integer> mobileDeviceIDs, String title, List<ReconField> headings) {
        initialize(MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverviews(mobileDeviceIDs), title, headings);
    }

    public void initialize(List<MobileDevice> mobileDevices, String title, List<ReconField> headings) {
        this.mobileDevices = mobileDevices;
        this.title = title;
        // Only headings, title and devices are replaced here; SQL text, display fields and table
        // lists keep their previous values.
        this.headings = getSortedDisplayFields(headings);
        if ( !mobileDevices.isEmpty() ) {
            if ( containsExtensionAttribute() )
                MobileDeviceHelper.lookupExtensionAttributesForMobileDevices(mobileDevices);
        }
    }

    public void inflateMobileDevices() {
        jamfLog.debug("Inflating mobile devices...");
        // Reads the IDs saved by close(); before any close() that list is empty, so no devices are
        // loaded.
        this.mobileDevices = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverviews(mobileDeviceIDs);
        if ( !mobileDevices.isEmpty() ) {
            if ( containsExtensionAttribute() )
                MobileDeviceHelper.lookupExtensionAttributesForMobileDevices(mobileDevices);
        }
    }

    public void close() {
        jamfLog.debug("Clearing mobile devices from memory...");
        // Cleared first so the saved IDs match exactly the devices loaded at this moment instead
        // of piling up.
        mobileDeviceIDs.clear();
        for (MobileDevice mobileDevice : mobileDevices) {
            mobileDeviceIDs.add(mobileDevice.getID());
        }
        mobileDevices.clear();
    }

    public List<MobileDevice> getMobileDevices() {
        return this.mobileDevices;
    }

    /**
     * Built from the loaded devices, not from the saved ID field, so after close() this returns an
     * empty list until inflateMobileDevices() runs.
     */
    public List<Integer> getMobileDeviceIDs() {
        List<Integer> mobileDeviceIDs = new ArrayList<>();
        for (MobileDevice mobileDevice : mobileDevices) {
            mobileDeviceIDs.add(mobileDevice.getID());
        }
        return mobileDeviceIDs;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ReconField> getHeadings() {
        return this.headings;
    }

    public String getUUID() {
        return this.uuid;
    }

    public List<String> getTablesUsedInSearch() {
        return tablesUsedInSearch;
    }

    public void setTablesUsedInSearch(List<String> tablesUsedInSearch) {
        this.tablesUsedInSearch = tablesUsedInSearch;
    }

    public List<String> getTablesUsedInDisplay() {
        return tablesUsedInDisplay;
    }

    public void setTablesUsedInDisplay(List<String> tablesUsedInDisplay) {
        this.tablesUsedInDisplay = tablesUsedInDisplay;
    }

    public List<ReconField> getDisplayFields() {
        return displayFields;
    }

    /**
     * Returns true at the first extension attribute heading; empty headings give false.
     */
    private boolean containsExtensionAttribute() {
        for (ReconField rf : this.headings) {
            if ( rf.isExtensionAttribute() )
                return true;
        }
        return false;
    }

    /**
     * Keeps the input order and drops every field named Display Name or Info Link, e.g. [Display
     * Name, Model, Info Link] gives [Model].
     */
    static public List<ReconField> getSortedDisplayFields(List<ReconField> displayFields) {
        List<ReconField> sortedDisplayFields = new ArrayList<>();
        for ( int i = 0; i < displayFields.size(); i++ ) {
            ReconField next = displayFields.get(i);
            if ( !"Display Name".equals(next.getName()) && !"Info Link".equals(next.getName()) ) {
                sortedDisplayFields.add(next);
            }
        }
        return sortedDisplayFields;
    }

    public List<ReconField> getSortedDenormalizedDisplayFields(boolean includeDeviceName) {
        List<ReconField> denormalizedDisplayFields = new ArrayList<>();
        List<ReconField> sortedDisplayFields = new ArrayList<>();
        // First pass keeps fields whose table is mobile_devices_denormalized or the empty string.
        for ( ReconField rf : getDisplayFields() ) {
            if ( "mobile_devices_denormalized".equals(rf.getDatabaseTable()) || "".equals(rf.getDatabaseTable()) )
                denormalizedDisplayFields.add(rf);
        }

        // Second pass drops Display Name and Info Link, e.g. [Display Name, Serial] gives
        // [Serial].
        for ( int i = 0; i < denormalizedDisplayFields.size(); i++ ) {
            ReconField next = denormalizedDisplayFields.get(i);
            if ( !"Display Name".equals(next.getName()) && !"Info Link".equals(next.getName()) )
                sortedDisplayFields.add(next);
        }
        // When requested, a fresh Display Name field goes first, e.g. [Serial] becomes [Display
        // Name, Serial].
        if ( includeDeviceName )
            sortedDisplayFields.add(0, ReconField.getMobileDeviceInstance("Display Name"));

        return sortedDisplayFields;
    }

    public List<ReconField> getSortedDisplayFields() {
        // Works on a copy so the stored display fields are not changed. Only the first Display
        // Name is removed, and a fresh one is put at index 0, e.g. [Model, Display Name, OS] gives
        // [Display Name, Model, OS].
        List<ReconField> sortedDisplayFields = new ArrayList<>(displayFields);
        for ( int i = 0; i < sortedDisplayFields.size(); i++ ) {
            if ( "Display Name".equals(sortedDisplayFields.get(i).getName()) ) {
                sortedDisplayFields.remove(i);
                break;
            }
        }
        sortedDisplayFields.add(0, ReconField.getMobileDeviceInstance("Display Name"));
        return sortedDisplayFields;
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
}
