/*
 * Builds and caches the catalog of inventory criteria fields (ReconField) that search, smart-group
 * and display screens offer, and answers lookups and value-choice requests against it.
 * getReconFields parses an XML resource by plain string scanning, appends fields for extension
 * attributes read from three database tables and one field per patch software title, and stores
 * the result as the static master list. It then fills each per-purpose list from that list, and
 * the name maps used by getField and getFields are filled only as a side effect of the search-list
 * getters. Each derived list is rebuilt by its getter whenever it is set back to null, which is
 * how updatePatchReconFields and updateExtensionAttributesInReconFields refresh them after
 * swapping the master list. getChoices supplies the selectable values for one field, and
 * encodeReconFields and verifyReconField prepare and check user-entered criteria.
 */
package com.pelreren.jss.objects.inventory;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningService;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.SmartComputerGroupHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.extensionattribute.ExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttribute;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceExtensionAttributeHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.users.UserExtensionAttribute;
import com.pelreren.jss.objects.users.UserExtensionAttributeHelper;
import com.pelreren.jss.patch.BaseSoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.VersionFormatUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member is static, so all state lives in class-level fields shared by every caller in the
 * process.
 */
public class ReconFieldHelper {

    private static Logger jamfLog = Logger.getLogger( ReconFieldHelper.class );

    /**
     * Maps the <type> value of an inventory field, read during parsing, to a kind of inventory
     * object; NONE is the fallback.
     */
    public static enum ReconFieldType {
        COMPUTER("computer"),
        MOBILE_DEVICE("mobile_device"),
        USER("user"),
        USER_CONTENT("user_content"),
        NONE("");

        String xmlField;

        ReconFieldType( String xmlField ) {
            this.xmlField = xmlField;
        }

        /**
         * Linear scan over all constants; a null or unrecognised value matches none of them,
         * because String.equals(null) is false, and yields NONE.
         */
        public static ReconFieldType getByXmlField( String field ) {
            for ( ReconFieldType type : ReconFieldType.values() ) {
                if ( type.xmlField.equals( field ) ) {
                    return type;
                }
            }

            return NONE;
        }
    }

    /**
     * Master list loaded once from inventoryItems.xml plus extension attributes and patch titles.
     * Every other list and map here is derived from it and rebuilt lazily when its field is null.
     * None of these statics are guarded, except by the two synchronized updaters and the
     * synchronized getters of the lists they rebuild.
     */
    private static List<ReconField> reconFields = null;
    /**
     * Computer smart-group criteria, sorted by category. The map beside it receives the
     * master-list instances themselves, while the list holds their getCopy() results;
     * updatePatchReconFields prunes names from the map.
     */
    private static List<ReconField> reconFieldsForComputerSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForComputerSmartGroupsMap = new HashMap<String, ReconField>();

    private static List<ReconField> reconFieldsForMobileDeviceSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForMobileDeviceSmartGroupsMap = new HashMap<String, ReconField>();

    private static List<ReconField> reconFieldsForUserSmartGroups = null;
    private static Map<String, ReconField> reconFieldsForUserSmartGroupsMap = new HashMap<String, ReconField>();
    private static List<ReconField> reconFieldsForComputerSearches = null;
    private static List<ReconField> displayFieldsForComputerSearches = null;
    /**
     * Name-to-field index read by getField and getFields for COMPUTER. It is filled only as a side
     * effect of getReconFieldsForComputerSearches and is never cleared, so names that disappear
     * must be removed explicitly.
     */
    private static Map<String, ReconField> reconFieldsForComputerMap = new HashMap<String, ReconField>();
    private static List<ReconField> reconFieldsForMobileDeviceSearches = null;
    private static List<ReconField> displayFieldsForMobileDeviceSearches = null;
    private static Map<String, ReconField> reconFieldsForMobileDeviceMap = new HashMap<String, ReconField>();
    private static List<ReconField> reconFieldsForUserSearches = null;
    private static List<ReconField> displayFieldsForUserSearches = null;
    private static Map<String, ReconField> reconFieldsForUserMap = new HashMap<String, ReconField>();
    private static List<ReconField> reconFieldsForUserContentSearches = null;
    private static List<ReconField> displayFieldsForUserContentSearches = null;
    private static Map<String, ReconField> reconFieldsForUserContentMap = new HashMap<String, ReconField>();
    /**
     * Patch-only computer extension attributes by name, filled by
     * getReconFieldsForComputerSearches and read by getFieldForPatchExtensionAttribute.
     */
    private static Map<String, ReconField> reconFieldsForPatchExtensionAttributes = new HashMap<String, ReconField>();
    /**
     * Matches a criteria string made only of digits and dots, such as "10.15.7". Matcher.matches
     * needs the whole input, so "10.x" fails, and so does an empty string, because of the +.
     */
    private static final Pattern versionNumberPattern = Pattern.compile( "[\\d.]+" );
    public static final String PATCH_PREPEND_SPECIAL_WORD = "Patch Reporting: ";
    /**
     * Both strings serve twice: as extra '=' link choices on every patch field, and as metadata
     * keys that verifyReconField looks up, with Unknown mapped to id -1.
     */
    public static final String PATCH_LATEST_VERSION_STRING = "Latest Version";
    public static final String PATCH_UNKNOWN_VERSION_STRING = "Unknown Version";

    /**
     * Each option factory builds a fresh SelectOptions on every call. The strings are operator
     * names; verifyReconField compares a criterion's search type against several of them.
     */
    public static InputField.SelectOptions getReconLogicalDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "and" );
        options.addOption( "or" );
        return options;
    }

    public static InputField.SelectOptions getReconBooleanDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        return options;
    }

    public static InputField.SelectOptions getReconMemberDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "member of" );
        options.addOption( "not member of" );
        return options;
    }

    public static InputField.SelectOptions getAppStoreSelectOption() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        return options;
    }

    public static InputField.SelectOptions getReconContainsDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "has" );
        options.addOption( "does not have" );
        return options;
    }

    public static InputField.SelectOptions getReconContainsExistsDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "has" );
        options.addOption( "does not have" );
        return options;
    }

    public static InputField.SelectOptions getReconStringDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "like" );
        options.addOption( "not like" );
        return options;
    }

    public static InputField.SelectOptions getReconJamfBinaryVersionDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "like" );
        options.addOption( "not like" );
        options.addOption( "current" );
        options.addOption( "not current" );
        return options;
    }

    /**
     * The four ordering operators here are the ones verifyReconField checks against
     * VersionFormatUtils.isMacOSVersion for the Operating System Version field.
     */
    public static InputField.SelectOptions getReconVersionDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "like" );
        options.addOption( "not like" );
        options.addOption( "greater than" );
        options.addOption( "less than" );
        options.addOption( "greater than or equal" );
        options.addOption( "less than or equal" );
        return options;
    }

    /**
     * Operator set for Patch fields, the only category whose criteria verifyReconField checks
     * against the field's version metadata; it has no like or not like.
     */
    public static InputField.SelectOptions getReconPatchDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "greater than" );
        options.addOption( "less than" );
        options.addOption( "greater than or equal" );
        options.addOption( "less than or equal" );
        return options;
    }

    public static InputField.SelectOptions getReconNumberDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is" );
        options.addOption( "is not" );
        options.addOption( "more than" );
        options.addOption( "less than" );
        return options;
    }

    public static InputField.SelectOptions getReconDateDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "before (yyyy-mm-dd)" );
        options.addOption( "after (yyyy-mm-dd)" );
        options.addOption( "more than x days ago" );
        options.addOption( "less than x days ago" );
        return options;
    }

    public static InputField.SelectOptions getReconInDateDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "before (yyyy-mm-dd)" );
        options.addOption( "after (yyyy-mm-dd)" );
        options.addOption( "in more than x days" );
        options.addOption( "in less than x days" );
        return options;
    }

    public static InputField.SelectOptions getReconProximityDisplayOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption( "is in" );
        options.addOption( "is not in" );
        return options;
    }

    /**
     * Looks in the cached smart-group list for the type, matching case-insensitively; USER_CONTENT
     * and NONE give false. The list field is read directly rather than through its getter, so it
     * must already be built, which the initial populate load does.
     */
    public static boolean reconFieldExistsWithName( String name, ReconFieldType reconFieldType ) {
        switch ( reconFieldType ) {
            case COMPUTER:
                return getReconFieldByName( name, reconFieldsForComputerSmartGroups ) != null;
            case MOBILE_DEVICE:
                return getReconFieldByName( name, reconFieldsForMobileDeviceSmartGroups ) != null;
            case USER:
                return getReconFieldByName( name, reconFieldsForUserSmartGroups ) != null;
            default:
                return false;
        }
    }

    /**
     * Returns the first entry whose name equals the given name ignoring case, e.g. "serial number"
     * finds "Serial Number"; returns null when none does.
     */
    private static ReconField getReconFieldByName( String name, List<ReconField> reconFieldList ) {
        for ( ReconField reconField : reconFieldList ) {
            if ( name.equalsIgnoreCase( reconField.getName() ) ) {
                return reconField;
            }
        }
        return null;
    }

    /**
     * Returns the cache when it is non-null. Otherwise walks the master list, keeps fields flagged
     * for computer smart groups and fills the name map as a side effect. sortByCategory uses
     * Collections.sort, which is stable, so fields keep their master-list order within each
     * category.
     */
    public static synchronized List<ReconField> getReconFieldsForComputerSmartGroups() {
        if ( reconFieldsForComputerSmartGroups != null ) {
            return reconFieldsForComputerSmartGroups;
        }
        reconFieldsForComputerSmartGroups = new ArrayList<ReconField>();
        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForSmartGroups() ) {
                reconFieldsForComputerSmartGroups.add( rf.getCopy() );
                reconFieldsForComputerSmartGroupsMap.put( rf.getName(), rf );
            }
        }
        reconFieldsForComputerSmartGroups = sortByCategory( reconFieldsForComputerSmartGroups );
        return reconFieldsForComputerSmartGroups;
    }

    /**
     * Same pattern as the computer variant, keyed on the mobile-device smart-group flag and sorted
     * by category.
     */
    public static synchronized List<ReconField> getReconFieldsForMobileDeviceSmartGroups() {
        if ( reconFieldsForMobileDeviceSmartGroups != null ) {
            return reconFieldsForMobileDeviceSmartGroups;
        }
        reconFieldsForMobileDeviceSmartGroups = new ArrayList<ReconField>();
        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForSmartMobileDeviceGroups() ) {
                reconFieldsForMobileDeviceSmartGroups.add( rf.getCopy() );
                reconFieldsForMobileDeviceSmartGroupsMap.put( rf.getName(), rf );
            }
        }
        reconFieldsForMobileDeviceSmartGroups = sortByCategory( reconFieldsForMobileDeviceSmartGroups );
        return reconFieldsForMobileDeviceSmartGroups;
    }

    /**
     * Same pattern again, keyed on the user smart-group flag.
     */
    public static synchronized List<ReconField> getReconFieldsForUserSmartGroups() {
        if ( reconFieldsForUserSmartGroups != null ) {
            return reconFieldsForUserSmartGroups;
        }
        reconFieldsForUserSmartGroups = new ArrayList<ReconField>();
        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForSmartUserGroups() ) {
                reconFieldsForUserSmartGroups.add( rf.getCopy() );
                reconFieldsForUserSmartGroupsMap.put( rf.getName(), rf );
            }
        }
        reconFieldsForUserSmartGroups = sortByCategory( reconFieldsForUserSmartGroups );
        return reconFieldsForUserSmartGroups;
    }

    /**
     * Besides building the cached list, sorted by name, this getter is the only place that fills
     * reconFieldsForComputerMap and reconFieldsForPatchExtensionAttributes. getField and
     * getFieldForPatchExtensionAttribute therefore find nothing until it has run once.
     */
    public static synchronized List<ReconField> getReconFieldsForComputerSearches() {
        if ( reconFieldsForComputerSearches != null ) {
            return reconFieldsForComputerSearches;
        }
        reconFieldsForComputerSearches = new ArrayList<ReconField>();

        for ( ReconField rf : getReconFields() ) {
            // Patch-only attributes are indexed whether or not they qualify for the list below;
            // the loaders set their search, smart-group and display flags to false.
            if ( rf.isUsedForPatchOnly() ) {
                reconFieldsForPatchExtensionAttributes.put( rf.getName(), rf );
            }
            if ( rf.getUseForInventorySearch() ) {
                reconFieldsForComputerSearches.add( rf.getCopy() );
                reconFieldsForComputerMap.put( rf.getName(), rf );
            }
            // The map is wider than the list: display-only fields and any field typed COMPUTER can
            // also be resolved by name, e.g. a display column that cannot be searched.
            if ( rf.getUseForInventoryDisplay() || rf.getType().equals( ReconFieldType.COMPUTER ) ) {
                reconFieldsForComputerMap.put( rf.getName(), rf );
            }
        }
        reconFieldsForComputerSearches = sortByName( reconFieldsForComputerSearches );
        return reconFieldsForComputerSearches;
    }

    /**
     * Filters the cached display list to one category, drops the field named "Info Link" and sorts
     * the result by name. Only the new filtered list is sorted, so the cached list keeps its
     * order.
     */
    public static List<ReconField> getDisplayFieldsForComputerSearches( String category ) {
        List<ReconField> allFields = getDisplayFieldsForComputerSearches();
        List<ReconField> matchingFields = new ArrayList<ReconField>();
        for ( ReconField field : allFields ) {
            if ( field.getCategory().equals( category ) && !field.getName().equals( "Info Link" ) ) {
                matchingFields.add( field );
            }
        }
        return sortByName( matchingFields );
    }

    /**
     * Like the computer variant, but without the "Info Link" exclusion.
     */
    public static List<ReconField> getDisplayFieldsForUserSearches( String category ) {
        List<ReconField> allFields = getDisplayFieldsForUserSearches();
        List<ReconField> matchingFields = new ArrayList<ReconField>();
        for ( ReconField field : allFields ) {
            if ( field.getCategory().equals( category ) ) {
                matchingFields.add( field );
            }
        }
        return sortByName( matchingFields );
    }

    /**
     * Kept in master-list order, unlike the search list, which is sorted by name.
     */
    public static synchronized List<ReconField> getDisplayFieldsForComputerSearches() {
        if ( displayFieldsForComputerSearches != null ) {
            return displayFieldsForComputerSearches;
        }
        displayFieldsForComputerSearches = new ArrayList<ReconField>();
        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForInventoryDisplay() ) {
                displayFieldsForComputerSearches.add( rf.getCopy() );
            }
        }
        return displayFieldsForComputerSearches;
    }

    /**
     * Lazily cached list of the fields flagged for user display, in master-list order.
     */
    public static synchronized List<ReconField> getDisplayFieldsForUserSearches() {
        if ( displayFieldsForUserSearches == null ) {
            displayFieldsForUserSearches = new ArrayList<ReconField>();
            for ( ReconField rf : getReconFields() ) {
                if ( rf.isUseForUserDisplay() ) {
                    displayFieldsForUserSearches.add( rf.getCopy() );
                }
            }
        }
        return displayFieldsForUserSearches;
    }

    /**
     * Fills reconFieldsForUserMap for getField(USER) with search fields, display fields and fields
     * typed USER; the returned list is not sorted.
     */
    public static synchronized List<ReconField> getReconFieldsForUserSearches() {
        if ( reconFieldsForUserSearches != null ) {
            return reconFieldsForUserSearches;
        }
        reconFieldsForUserSearches = new ArrayList<ReconField>();

        for ( ReconField rf : getReconFields() ) {
            if ( rf.isUseForUserSearch() ) {
                reconFieldsForUserSearches.add( rf.getCopy() );
                reconFieldsForUserMap.put( rf.getName(), rf );
            }
            if ( rf.isUseForUserDisplay() || rf.getType().equals( ReconFieldType.USER ) ) {
                reconFieldsForUserMap.put( rf.getName(), rf );
            }
        }
        return reconFieldsForUserSearches;
    }

    /**
     * Lazily cached list of user-content display fields, in master-list order; it is rebuilt only
     * while the field is null.
     */
    public static List<ReconField> getDisplayFieldsForUserContentSearches() {
        if ( displayFieldsForUserContentSearches == null ) {
            displayFieldsForUserContentSearches = new ArrayList<ReconField>();
            for ( ReconField rf : getReconFields() ) {
                if ( rf.isUseForUserContentDisplay() ) {
                    displayFieldsForUserContentSearches.add( rf.getCopy() );
                }
            }
        }
        return displayFieldsForUserContentSearches;
    }

    /**
     * Fills reconFieldsForUserContentMap, which getField(USER_CONTENT) reads, with search fields,
     * display fields and fields typed USER_CONTENT.
     */
    public static List<ReconField> getReconFieldsForUserContentSearches() {
        if ( reconFieldsForUserContentSearches != null ) {
            return reconFieldsForUserContentSearches;
        }
        reconFieldsForUserContentSearches = new ArrayList<ReconField>();

        for ( ReconField rf : getReconFields() ) {
            if ( rf.isUseForUserContentSearch() ) {
                reconFieldsForUserContentSearches.add( rf.getCopy() );
                reconFieldsForUserContentMap.put( rf.getName(), rf );
            }
            if ( rf.isUseForUserContentDisplay() || rf.getType().equals( ReconFieldType.USER_CONTENT ) ) {
                reconFieldsForUserContentMap.put( rf.getName(), rf );
            }
        }
        return reconFieldsForUserContentSearches;
    }

    /**
     * Fills reconFieldsForMobileDeviceMap the same way; the returned list stays in master-list
     * order.
     */
    public static synchronized List<ReconField> getReconFieldsForMobileDeviceSearches() {
        if ( reconFieldsForMobileDeviceSearches != null ) {
            return reconFieldsForMobileDeviceSearches;
        }
        reconFieldsForMobileDeviceSearches = new ArrayList<ReconField>();

        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForMobileDeviceSearch() ) {
                reconFieldsForMobileDeviceSearches.add( rf.getCopy() );
                reconFieldsForMobileDeviceMap.put( rf.getName(), rf );
            }
            if ( rf.getUseForMobileDeviceDisplay() || rf.getType().equals( ReconFieldType.MOBILE_DEVICE ) ) {
                reconFieldsForMobileDeviceMap.put( rf.getName(), rf );
            }
        }

        return reconFieldsForMobileDeviceSearches;
    }

    /**
     * Filters by category as the computer variant does. For "Assets" it also appends the first
     * display field whose category is "Mobile Device Group", found by scanning the whole list, so
     * the result can hold one field from outside the requested category before the name sort.
     */
    public static List<ReconField> getDisplayFieldsForMobileDeviceSearches( String category ) {
        List<ReconField> allFields = getDisplayFieldsForMobileDeviceSearches();
        List<ReconField> matchingFields = new ArrayList<ReconField>();
        for ( ReconField field : allFields ) {
            if ( field.getCategory().equals( category ) && !field.getName().equals( "Info Link" ) ) {
                matchingFields.add( field );
            }
        }

        //Add the first "Mobile Device Group" field to the Assets category
        if ( "Assets".equals( category ) ) {
            for ( ReconField field : allFields ) {
                if ( "Mobile Device Group".equals( field.getCategory() ) ) {
                    matchingFields.add( field );
                    break;
                }
            }
        }

        return sortByName( matchingFields );
    }

    /**
     * Lazily cached list of mobile-device display fields, in master-list order.
     */
    public static synchronized List<ReconField> getDisplayFieldsForMobileDeviceSearches() {
        if ( displayFieldsForMobileDeviceSearches != null ) {
            return displayFieldsForMobileDeviceSearches;
        }
        displayFieldsForMobileDeviceSearches = new ArrayList<ReconField>();

        for ( ReconField rf : getReconFields() ) {
            if ( rf.getUseForMobileDeviceDisplay() ) {
                displayFieldsForMobileDeviceSearches.add( rf.getCopy() );
            }
        }
        return displayFieldsForMobileDeviceSearches;
    }

    /**
     * Scans the master list directly, so that list must already be loaded. Returns every field
     * whose refines value equals the name exactly (case-sensitive), in master-list order, or an
     * empty list.
     */
    public static List<ReconField> getRefinedFieldsForReconField( String name ) {
        List<ReconField> matchingFields = new ArrayList<ReconField>();
        for ( ReconField check : reconFields ) {
            if ( check.getRefines().equals( name ) ) {
                matchingFields.add( check );
            }
        }
        return matchingFields;
    }

    /**
     * These four wrappers only forward to getField or getFields with a fixed type.
     */
    @Deprecated
    public static ReconField getComputerInstance( String fieldName ) {
        return getField( fieldName, ReconFieldType.COMPUTER );
    }

    @Deprecated
    public static ReconField getMobileDeviceInstance( String fieldName ) {
        return getField( fieldName, ReconFieldType.MOBILE_DEVICE );
    }

    @Deprecated
    public static List<ReconField> getComputerInstances( List<String> fieldNames ) {
        return getFields( fieldNames, ReconFieldType.COMPUTER );
    }

    @Deprecated
    public static List<ReconField> getMobileDeviceInstances( List<String> fieldNames ) {
        return getFields( fieldNames, ReconFieldType.MOBILE_DEVICE );
    }

    /**
     * Field names whose generic value lookup gets an extra is_managed=1 condition when getChoices
     * is asked to filter unmanaged records.
     */
    private static final Set<String> reconFieldsToFilterUnmanaged = ImmutableSet.of( "Computer Name", "Display Name", "MAC Address", "Bluetooth MAC Address", "Wi-Fi MAC Address" );

    /**
     * Returns the value choices for one field as a choice-to-display-text map. The values come
     * from one of three sources: fixed "=value" link entries, helper beans for a few special
     * fields and tables, or a SELECT DISTINCT over the field's link table filtered by LIKE on
     * match. A database error is logged and whatever was gathered is returned. Every path except
     * the Patch one ends in a TreeMap sorted by key.
     */
    public static Map<String, String> getChoices( ReconField rf, String match, boolean filterUnmanaged, String siteID ) {
        Map<String, String> uniqueChoices = new HashMap<String, String>();
        //Special handling of Patch report fields in computers
        if ( "Patch".equals( rf.getCategory() ) ) {
            // Patch fields return early with a LinkedHashMap, so the choices keep
            // loadPatchReconFields order ("Latest Version", versions by patch ID, "Unknown
            // Version") instead of the alphabetical re-sort below. The text after the first '=' is
            // both key and label, e.g. "=10.2" gives 10.2 mapped to 10.2; match is ignored.
            uniqueChoices = new LinkedHashMap<String, String>();
            for ( String choice : rf.getLinkDatabaseFields() ) {
                uniqueChoices.put( choice.substring( choice.indexOf( "=" ) + 1 ), choice.substring( choice.indexOf( "=" ) + 1 ) );
            }
            return uniqueChoices;
        }
        // The first link field decides the mode: if it holds '=', every link field is a fixed
        // choice and the database is not touched. The list must be non-empty, since get(0) runs
        // outside the try block.
        if ( rf.getLinkDatabaseFields().get( 0 ).contains( "=" ) ) {
            for ( String choice : rf.getLinkDatabaseFields() ) {
                uniqueChoices.put( choice.substring( choice.indexOf( "=" ) + 1 ), choice.substring( choice.indexOf( "=" ) + 1 ) );
            }
        } else {
            // Get the choices from the DB
            String STATEMENT_SELECT = "";
            // STATEMENT_SELECT stays empty when a branch below fills uniqueChoices directly.
            PreparedStatement ps = null;
            ResultSet rs = null;

            // Prepare the SQL statement (value is used in LIKE)
            try {
                // A leading backslash is dropped before SQL encoding; the result then feeds every
                // LIKE pattern below.
                match = StringUtils.removeStart( match, "\\" );
                match = EncodingUtils.encodeSql( match );
                // siteID is concatenated into the SQL, so only accept a number
                if ( StringUtils.isNotBlank( siteID ) && !siteID.matches( "-?\\d+" ) ) {
                    throw new IllegalArgumentException( "Invalid site ID" );
                }
                String table = rf.getLinkDatabaseTable();
                String displayField = rf.getDisplayDatabaseField();
                // Builds an OR of LIKE tests over all link fields and trims the trailing " OR " (4
                // characters). For fields a and b with match x the clause is " WHERE (a LIKE '%x%'
                // OR b LIKE '%x%')". Only the two generic queries at the end use it; the special
                // cases build their own SQL.
                String where = " WHERE (";
                for ( String next : rf.getLinkDatabaseFields() ) {
                    where += next + " LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%' OR ";
                }
                where = where.substring( 0, where.length() - 4 ) + ")";

                jamfLog.debug( "getChoices rf: " + rf );
                jamfLog.debug( "where: " + where );

                if ( filterUnmanaged ) {
                    // The condition is appended to where, so it only affects the two generic
                    // queries; the site-scoped Computer Name and Display Name queries do not
                    // include it.
                    if ( reconFieldsToFilterUnmanaged.contains( rf.getName() ) ) {
                        where = where + " AND is_managed=1 ";
                    }
                }

                // The first matching branch wins. The site-scoped branches apply only when siteID
                // is non-null and not "-1"; otherwise those fields fall through to the later
                // branches.
                if ( "Active Directory Status".equals( rf.getName() ) ) {
                    // Choices are the domains of the configured directory bindings plus two fixed
                    // entries, so the map is never empty and the SQL step below is skipped.
                    DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
                    List<DirectoryBinding> directories = directoryBindingHelper.getDirectoryBindings();
                    for ( DirectoryBinding db : directories ) {
                        uniqueChoices.put( db.getDomain(), db.getDomain() );
                    }
                    uniqueChoices.put( "N/A", "N/A" );
                    uniqueChoices.put( "Not Bound", "Not Bound" );
                } else if ( "running_services".equals( table ) ) {
                    // Service names come from the running-service helper bean called with
                    // "anonymous"; a name of "-1" is shown as "N/A".
                    List<RunningService> runningServices = SpringBridge.beans().getRunningServiceHelper().getDistinctRunningServicesByServiceNameNotLike( "anonymous" );
                    for ( RunningService runningService : runningServices ) {
                        String choice = runningService.getServiceName();
                        choice = "-1".equals( choice ) ? "N/A" : choice;
                        uniqueChoices.put( choice, choice );
                    }
                } else if ( "licensed_software".equals( table ) && siteID != null && !("-1".equals(siteID)) ) {
                    // Site-scoped query: joins this site's site_objects rows to the field's table
                    // and applies the LIKE match to the name column. The object_type constants
                    // differ per table and are used as they stand.
                    STATEMENT_SELECT = "SELECT DISTINCT  ls.display_name FROM (SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=2)) so " +
                            "INNER JOIN licensed_software ls ON so.object_id=ls.licensed_software_id " +
                            "AND ls.display_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%' ";

                } else if ( "mobile_device_groups".equals( table ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT  mdg.mobile_device_group_name FROM (SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=25)) so " +
                            "INNER JOIN mobile_device_groups mdg ON so.object_id=mdg.mobile_device_group_id " +
                            "AND mdg.mobile_device_group_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%' ";
                } else if ( "computer_groups".equals( table ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT  cg.computer_group_name FROM (SELECT DISTINCT object_id FROM site_objects WHERE (site_id=" + siteID + " AND object_type=7)) so " +
                            "INNER JOIN computer_groups cg ON so.object_id=cg.computer_group_id " +
                            "AND cg.computer_group_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%' ";
                } else if ( "package_receipts".equals( table ) ) {
                    // The receipt type passed to the helper depends on whether the field name
                    // contains a fixed word; match is passed through as the package-name argument.
                    String type = rf.getName().contains( "Casper" ) ? "jamf" : "Apple";
                    List<PackageReceipt> receipts = SpringBridge.beans().getPackageReceiptHelper().getPackageReceiptsByTypeAndPackageName( type, match );
                    for ( PackageReceipt receipt : receipts ) {
                        String choice = receipt.getPackageReceiptName();
                        choice = "-1".equals( choice ) ? "N/A" : choice;
                        uniqueChoices.put( choice, choice );
                    }
                } else if ( "file_vault_2".equals( table ) ) {
                    // This query uses neither match nor the where clause; it returns every
                    // distinct display_name over the join.
                    STATEMENT_SELECT = "SELECT DISTINCT display_name FROM file_vault_2 LEFT JOIN file_vault_2_certificate ON file_vault_2.file_vault_2_certificate_id = file_vault_2_certificate.file_vault_2_certificate_id";
                } else if ( "Display Name".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    // Site-scoped name lookups. Display Name and Computer Name apply the LIKE
                    // match, while VPP Account, Content Name and the four user fields return every
                    // distinct value for the site regardless of match.
                    STATEMENT_SELECT = "SELECT DISTINCT  display_name  FROM mobile_devices_denormalized, site_objects WHERE (display_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%') " +
                            "AND (mobile_devices_denormalized.mobile_device_id=site_objects.object_id " +
                            "AND site_objects.object_type=21 AND site_objects.site_id=" + siteID + ") GROUP BY display_name";
                } else if ( "Computer Name".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT  computer_name  FROM computers_denormalized, site_objects WHERE (computer_name LIKE '%" + EncodingUtils.encodeSqlLikeWildcards( match ) + "%') " +
                            "AND (computers_denormalized.computer_id=site_objects.object_id " +
                            "AND site_objects.object_type=1 AND site_objects.site_id=" + siteID + ") GROUP BY computer_name";
                } else if ( rf.getName().equals( "VPP Account" ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT name FROM vpp_admin_accounts, site_objects WHERE (vpp_admin_accounts.vpp_admin_account_id=site_objects.object_id AND site_objects.object_type=252 AND site_objects.site_id=" + siteID + ") GROUP BY name";
                } else if ( rf.getName().equals( "Content Name" ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT vpp_mobile_device_app_license_app.name FROM vpp_mobile_device_app_license_app, site_objects, vpp_admin_accounts WHERE (vpp_mobile_device_app_license_app.vpp_admin_account_id=vpp_admin_accounts.vpp_admin_account_id AND vpp_admin_accounts.vpp_admin_account_id=site_objects.object_id AND site_objects.object_type=252 AND site_objects.site_id=" + siteID + ") GROUP BY vpp_mobile_device_app_license_app.name";
                } else if ( "Full Name".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT realname FROM user_object, site_objects WHERE (user_object.user_object_id=site_objects.object_id AND site_objects.object_type=53 AND site_objects.site_id=" + siteID + ") GROUP BY realname";
                } else if ( "Email Address".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT email FROM user_object, site_objects WHERE (user_object.user_object_id=site_objects.object_id AND site_objects.object_type=53 AND site_objects.site_id=" + siteID + ") GROUP BY email";
                } else if ( "Phone Number".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT phone FROM user_object, site_objects WHERE (user_object.user_object_id=site_objects.object_id AND site_objects.object_type=53 AND site_objects.site_id=" + siteID + ") GROUP BY phone";
                } else if ( "Username".equals( rf.getName() ) && siteID != null && !("-1".equals(siteID)) ) {
                    STATEMENT_SELECT = "SELECT DISTINCT username FROM user_object, site_objects WHERE (user_object.user_object_id=site_objects.object_id AND site_objects.object_type=53 AND site_objects.site_id=" + siteID + ") GROUP BY username";
                } else if ( StringUtils.isNotBlank( displayField ) ) {
                    // Generic case with a display column: the link fields and the display column
                    // are selected together so each row pairs a choice with its label; rows are
                    // grouped by the link fields.
                    String fields = Joiner.on( ',' ).join( rf.getLinkDatabaseFields() );
                    STATEMENT_SELECT = "SELECT DISTINCT " + fields + ", " + displayField + " FROM " + table + where + "GROUP BY " + fields;
                } else {
                    // Without a display column, the choice text also serves as its label.
                    String fields = Joiner.on( ',' ).join( rf.getLinkDatabaseFields() );
                    STATEMENT_SELECT = "SELECT DISTINCT " + fields + " FROM " + table + where + " GROUP BY " + fields;
                }
                // The query runs only when no branch has already filled the map; the Active
                // Directory branch always adds entries, so it never gets here.
                if ( uniqueChoices.isEmpty() ) {
                    ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT );
                    rs = DataSource.executeQuery( ps );
                    while ( rs.next() ) {
                        for ( String field : rf.getLinkDatabaseFields() ) {
                            // Each link field of each row becomes its own choice, so a field with
                            // two link columns yields up to two entries per row. Duplicates
                            // collapse onto one map key, and the later display text wins.
                            String choice = rs.getString( field );
                            // "-1" is shown as "N/A", and blank values are skipped.
                            choice = "-1".equals( choice ) ? "N/A" : choice;
                            if ( StringUtils.isNotBlank( choice ) ) {
                                String display = StringUtils.isNotBlank( displayField ) ? rs.getString( displayField ) : choice;
                                uniqueChoices.put( choice, display );
                            }
                        }
                    }
                    DataSource.closeResultSet( ps, rs );
                }
            } catch ( Exception e ) {
                jamfLog.error( e, e );
            } finally {
                // The finally block releases the statement and result set on the exception path as
                // well.
                DataSource.closeResultSet( ps, rs );
            }
        }

        //Drop the "User navigated to URL" choice for invitation enrollment
        if ( "Enrollment Method: User-initiated - invitation".equalsIgnoreCase( rf.getName() ) ) {
            uniqueChoices.remove( "User navigated to URL" );
        }

        //Sort uniqueChoices according to the keys
        Map<String, String> choices = new TreeMap<String, String>();
        // TreeMap uses natural, case-sensitive String order, so "Zeta" sorts before "alpha".
        choices.putAll( uniqueChoices );
        return choices;
    }

    /**
     * Replaces only the Patch-category entries of the master list with freshly loaded ones, then
     * rebuilds the three computer lists. It reads reconFields directly, so the master list must
     * already be loaded.
     */
    public static synchronized void updatePatchReconFields() {
        // keep all recon fields that are not patch fields
        List<ReconField> newReconFields = new ArrayList<>();
        // Non-patch fields keep their relative order, and the new patch fields are appended after
        // them.
        List<ReconField> oldPatchReconFields = Lists.newArrayList();
        for ( ReconField rf : reconFields ) {
            if ( !"Patch".equals( rf.getCategory() ) ) {
                newReconFields.add( rf );
            } else {
                // keep track of the patch recon fields we found
                oldPatchReconFields.add( rf );
            }
        }

        // combine our new patch recon fields with our new list of all our recon fields
        List<ReconField> newPatchReconFields = loadPatchReconFields();
        // Old patch fields with no equal in the new set, by ReconField equality, are the ones
        // whose names must leave the maps, because the rebuilds below only add map entries and
        // never clear them.
        Set<ReconField> patchReconFieldsNoLongerInUse = Sets.difference( Sets.newHashSet( oldPatchReconFields ), Sets.newHashSet( newPatchReconFields ) );

        // if any patch recon fields are no longer in use, then remove them from the maps
        for ( ReconField rf : patchReconFieldsNoLongerInUse ) {
            reconFieldsForComputerMap.remove( rf.getName() );
            reconFieldsForComputerSmartGroupsMap.remove( rf.getName() );
        }
        newReconFields.addAll( newPatchReconFields );

        // replace the global list with our new list
        reconFields = newReconFields;

        // re-initialize the re-formatted lists
        reconFieldsForComputerSearches = null;
        // Each cache is nulled before its getter is called, so the getter rebuilds instead of
        // returning the old list. The search getter also re-indexes the computer map and the
        // patch-attribute map.
        getReconFieldsForComputerSearches();
        displayFieldsForComputerSearches = null;
        getDisplayFieldsForComputerSearches();
        reconFieldsForComputerSmartGroups = null;
        getReconFieldsForComputerSmartGroups();
    }

    /**
     * Replaces the Extension Attributes entries of one type with the current attributes from that
     * type's helper, then rebuilds that type's three lists. An entry's type is inferred from its
     * smart-group flag, so attribute entries without this type's flag are kept. For NONE or
     * USER_CONTENT nothing is removed, added or rebuilt, but the master list is still replaced by
     * a new list with the same entries.
     */
    public static synchronized void updateExtensionAttributesInReconFields( ReconFieldType type ) {
        // keep all recon fields except the extension attributes of this type
        List<ReconField> newReconFields = new ArrayList<>();
        for ( ReconField rf : reconFields ) {
            if ( !( "Extension Attributes".equals( rf.getCategory() ) ) ) {
                newReconFields.add( rf );
            } else {
                switch ( type ) {
                    case COMPUTER:
                        if ( !rf.getUseForSmartGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    case MOBILE_DEVICE:
                        if ( !rf.getUseForSmartMobileDeviceGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    case USER:
                        if ( !rf.getUseForSmartUserGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    default:
                        newReconFields.add( rf );
                        break;
                }
            }
        }

        // combine our new eas with our new list of all our recon fields
        List<? extends ExtensionAttribute> fields;
        // Each helper returns the current attributes of its type; any other type yields an empty
        // list, so nothing is added.
        switch ( type ) {
            case COMPUTER:
                fields = ComputerExtensionAttributeHelper.getComputerExtensionAttributes();
                break;
            case MOBILE_DEVICE:
                fields = MobileDeviceExtensionAttributeHelper.getMobileDeviceExtensionAttributes();
                break;
            case USER:
                fields = UserExtensionAttributeHelper.getUserExtensionAttributes();
                break;
            default:
                fields = new ArrayList<>();
                break;
        }
        // Each attribute becomes a new field whose label equals its name; a date data type
        // overrides the options type with "Date".
        for ( ExtensionAttribute ea : fields ) {
            ReconField rf = new ReconField();
            rf.setName( ea.getName() );
            rf.setLabel( ea.getName() );
            rf.setSearchTypeOptionsType( ea.getDataTypeOption() );
            rf.setCategory( "Extension Attributes" );
            if ( ea.getDataType() == ExtensionAttribute.DATA_TYPE_DATE ) {
                rf.setSearchTypeOptionsType( "Date" );
            }
            switch ( type ) {
                case COMPUTER:
                    // Patch attributes for computers get no search, smart-group or display flag,
                    // only the patch-only mark, as the initial load also does.
                    if ( ( (ComputerExtensionAttribute) ea ).isPatchExtensionAttribute() ) {
                        rf.setUseForInventorySearch( false );
                        rf.setUseForSmartGroups( false );
                        rf.setUseForInventoryDisplay( false );
                        rf.setUsedForPatchOnly( true );
                    } else {
                        rf.setUseForInventorySearch( true );
                        rf.setUseForSmartGroups( true );
                        rf.setUseForInventoryDisplay( true );
                    }
                    break;
                case MOBILE_DEVICE:
                    rf.setUseForMobileDeviceSearch( true );
                    rf.setUseForSmartMobileDeviceGroups( true );
                    rf.setUseForMobileDeviceDisplay( true );
                    break;
                case USER:
                    rf.setUseForUserSearch( true );
                    rf.setUseForSmartUserGroups( true );
                    rf.setUseForUserDisplay( true );
                    break;
                default:
                    break;
            }
            // indexOf relies on ReconField equality to find an existing entry that clashes with
            // the new one.
            int index = newReconFields.indexOf( rf );
            if ( index != -1 ) {
                // Check by category - EAs can share names with other recon fields...
                ReconField match = newReconFields.get( index );
                // A clash with a non-attribute field is allowed, and both entries are kept. A
                // clash with an attribute entry adds the new field only if that entry lacks this
                // type's smart-group flag, meaning it was not built for this type.
                if ( !"Extension Attributes".equals( match.getCategory() ) ) {
                    newReconFields.add( rf );

                    continue;
                }
                switch ( type ) {
                    case COMPUTER:
                        if ( !match.getUseForSmartGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    case MOBILE_DEVICE:
                        if ( !match.getUseForSmartMobileDeviceGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    case USER:
                        if ( !match.getUseForSmartUserGroups() ) {
                            newReconFields.add( rf );
                        }
                        break;
                    default:
                        newReconFields.add( rf );
                        break;
                }
            } else {
                newReconFields.add( rf );
            }
        }
        // The new list is published before the rebuild because the getters below read the master
        // list through getReconFields.
        reconFields = newReconFields;


        // re-initialize the re-formatted lists for this type
        switch ( type ) {
            case COMPUTER:
                reconFieldsForComputerSearches = null;
                getReconFieldsForComputerSearches();
                displayFieldsForComputerSearches = null;
                getDisplayFieldsForComputerSearches();
                reconFieldsForComputerSmartGroups = null;
                getReconFieldsForComputerSmartGroups();
                break;
            case MOBILE_DEVICE:
                reconFieldsForMobileDeviceSearches = null;
                getReconFieldsForMobileDeviceSearches();
                displayFieldsForMobileDeviceSearches = null;
                getDisplayFieldsForMobileDeviceSearches();
                reconFieldsForMobileDeviceSmartGroups = null;
                getReconFieldsForMobileDeviceSmartGroups();
                break;
            // The user display list is rebuilt here too, so it picks up the current EA entries.
            case USER:
                reconFieldsForUserSearches = null;
                getReconFieldsForUserSearches();
                displayFieldsForUserSearches = null;
                getDisplayFieldsForUserSearches();
                reconFieldsForUserSmartGroups = null;
                getReconFieldsForUserSmartGroups();
                break;
            default:
                break;
        }
    }

    /**
     * Forces the initial load and builds the derived lists; later calls return at once because the
     * master list is cached.
     */
    public static void initializeReconFields() {
        getReconFields();
    }

    /**
     * Cached entry point used by every lazy getter: inventoryItems.xml is parsed only while the
     * master list is null.
     */
    private static List<ReconField> getReconFields() {
        return getReconFields( "WEB-INF/xml/inventoryItems.xml", true );
    }

    /**
     * Parses the alternate XML without touching any static state, but still appends the current
     * extension attributes and patch titles from the database. Every call parses again.
     */
    public static List<ReconField> get8XReconFields() {
        return getReconFields( "WEB-INF/xml/8XInventoryItems.xml", false );
    }

    /**
     * Reads the whole file into one string, with lines joined without separators, then slices out
     * each <inventory_field> element by index arithmetic rather than with an XML parser. A read
     * failure is logged and leaves the string empty, so the result then holds only
     * extension-attribute and patch fields. With populate true, the result becomes the master list
     * and all seven search and smart-group lists are built.
     */
    private static List<ReconField> getReconFields( String path, boolean populate ) {
        // populate false always reloads; populate true reuses the cached master list.
        if ( populate && reconFields != null ) {
            return reconFields;
        }

        // Initialize the Recon Fields

        List<ReconField> tempReconFields = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        BufferedReader in = null;
        try {
            String filePath = ServerUtils.getPathOfFile( path );
            in = new BufferedReader( new FileReader( filePath ) );
            String lin;
            while ( ( lin = in.readLine() ) != null ) {
                sb.append( lin );
            }

        } catch ( Exception e ) {
            jamfLog.error( e, e );
        } finally {
            IOUtils.closeQuietly( in );
        }

        // Service each field

        String thisItem;
        String thisSub;
        String contents = sb.toString();
        String section;
        String table;
        String displayType;
        String type;
        while ( contents.indexOf( "<inventory_field>" ) != -1 ) {
            // 18 is the length of "</inventory_field>", so thisItem runs through the closing tag
            // and contents resumes right after it. Any text before an element stays at the front
            // of that item and is ignored by the lookups.
            thisItem = contents.substring( 0, contents.indexOf( "</inventory_field>" ) + 18 );
            contents = contents.substring( thisItem.length(), contents.length() );
            ReconField rf = new ReconField();

            // Basic info
            rf.setName( getXMLValue( thisItem, "name" ) );
            rf.setLabel( getXMLValue( thisItem, "label" ) );
            rf.setAbbr( getXMLValue( thisItem, "abbreviation" ) );
            rf.setCategory( getXMLValue( thisItem, "category" ) );
            // These flags are true only for the exact lowercase text "true".
            rf.setChecked( "true".equals( getXMLValue( thisItem, "checked" ) ) );
            rf.setCanRequire( "true".equals( getXMLValue( thisItem, "can_require" ) ) );
            rf.setSearchTypeOptionsType( getXMLValue( thisItem, "search_options_type" ) );
            // Each use_for flag is a plain substring test on the item, so the element must appear
            // exactly as <use_for>value</use_for>, with no spaces or attributes. One item can
            // carry many of them.
            rf.setUseForSmartGroups( thisItem.indexOf( "<use_for>smart_groups</use_for>" ) != -1 );
            rf.setUseForInventorySearch( thisItem.indexOf( "<use_for>computer_search</use_for>" ) != -1 );
            rf.setUseForInventoryDisplay( thisItem.indexOf( "<use_for>computer_display</use_for>" ) != -1 );
            rf.setUseForPeripheralSearch( thisItem.indexOf( "<use_for>peripheral_search</use_for>" ) != -1 );
            rf.setUseForPeripheralDisplay( thisItem.indexOf( "<use_for>peripheral_display</use_for>" ) != -1 );
            rf.setUseForApplicationSearch( thisItem.indexOf( "<use_for>application_search</use_for>" ) != -1 );
            rf.setUseForApplicationDisplay( thisItem.indexOf( "<use_for>application_display</use_for>" ) != -1 );
            rf.setUseForFontSearch( thisItem.indexOf( "<use_for>font_search</use_for>" ) != -1 );
            rf.setUseForFontDisplay( thisItem.indexOf( "<use_for>font_display</use_for>" ) != -1 );
            rf.setUseForPluginSearch( thisItem.indexOf( "<use_for>plugin_search</use_for>" ) != -1 );
            rf.setUseForPluginDisplay( thisItem.indexOf( "<use_for>plugin_display</use_for>" ) != -1 );
            rf.setUseForLicensingSearch( thisItem.indexOf( "<use_for>licensing_search</use_for>" ) != -1 );
            rf.setUseForLicensingDisplay( thisItem.indexOf( "<use_for>licensing_display</use_for>" ) != -1 );
            rf.setUseForSmartMobileDeviceGroups( thisItem.indexOf( "<use_for>smart_mobile_device_groups</use_for>" ) != -1 );
            rf.setUseForSmartUserGroups( thisItem.indexOf( "<use_for>smart_user_groups</use_for>" ) != -1 );
            rf.setUseForMobileDeviceSearch( thisItem.indexOf( "<use_for>mobile_device_search</use_for>" ) != -1 );
            rf.setUseForMobileDeviceDisplay( thisItem.indexOf( "<use_for>mobile_device_display</use_for>" ) != -1 );
            rf.setUseForMobileDeviceAppSearch( thisItem.indexOf( "<use_for>mobile_device_app_search</use_for>" ) != -1 );
            rf.setUseForMobileDeviceAppDisplay( thisItem.indexOf( "<use_for>mobile_device_app_display</use_for>" ) != -1 );
            rf.setUseForUserSearch( thisItem.indexOf( "<use_for>user_search</use_for>" ) != -1 );
            rf.setUseForUserDisplay( thisItem.indexOf( "<use_for>user_display</use_for>" ) != -1 );
            rf.setUseForUserContentSearch( thisItem.indexOf( "<use_for>user_content_search</use_for>" ) != -1 );
            rf.setUseForUserContentDisplay( thisItem.indexOf( "<use_for>user_content_display</use_for>" ) != -1 );
            // A blank display_type or type leaves the field's default; an unrecognised non-blank
            // type becomes NONE.
            displayType = getXMLValue( thisItem, "display_type" );
            if ( StringUtils.isNotBlank( displayType ) ) {
                rf.setDisplayType( ReconField.DisplayType.getByXmlField( displayType ) );
            }
            type = getXMLValue( thisItem, "type" );
            if ( StringUtils.isNotBlank( type ) ) {
                rf.setType( ReconFieldType.getByXmlField( type ) );
            }

            // Refinements
            section = getXMLValue( thisItem, "refines" );
            if ( StringUtils.isNotBlank( section ) ) {
                rf.setRefines( section );
                jamfLog.debug( "Refines: " + rf.getRefines() );
            }

            // Search options
            while ( section.indexOf( "<option>" ) != -1 ) {
                // Options inside the refines value are collected the same way as search_options
                // below; 9 is the length of "</option>". With no refines element the value is
                // empty and the loop does not run.
                thisSub = section.substring( 0, section.indexOf( "</option>" ) + 9 );
                section = section.substring( thisSub.length(), section.length() );
                rf.addSearchOption( getXMLValue( thisSub, "option" ) );
            }
            // Each <option> slice is cut through its closing tag and then removed from the
            // section, so options are added in file order.
            section = getXMLValue( thisItem, "search_options" );
            while ( section.indexOf( "<option>" ) != -1 ) {
                thisSub = section.substring( 0, section.indexOf( "</option>" ) + 9 );
                section = section.substring( thisSub.length(), section.length() );
                rf.addSearchOption( getXMLValue( thisSub, "option" ) );
            }

            // Database fields
            section = getXMLValue( thisItem, "database_fields" );
            if ( StringUtils.isNotBlank( section ) ) {
                // Assumes the section starts with <table>name</table>. 15 is the combined length
                // of "<table>" and "</table>", so the substring begins right after that element; 8
                // below is the length of "</field>".
                table = getXMLValue( section, "table" );
                section = section.substring( table.length() + 15 );
                rf.setDatabaseTable( table );
                while ( section.indexOf( "<field>" ) != -1 ) {
                    thisSub = section.substring( 0, section.indexOf( "</field>" ) + 8 );
                    section = section.substring( thisSub.length(), section.length() );
                    rf.addDatabaseField( getXMLValue( thisSub, "field" ) );
                }
            }

            // Link
            section = getXMLValue( thisItem, "link" );
            // A link with a table supplies database-backed choices and an optional display column
            // after its fields. A link without a table stores its whole text as a JavaScript
            // choice link.
            if ( StringUtils.isNotBlank( section ) ) {
                table = getXMLValue( section, "table" );
                if ( StringUtils.isNotBlank( table ) ) {
                    section = section.substring( table.length() + 15 );
                    rf.setLinkDatabaseTable( table );
                    while ( section.indexOf( "<field>" ) != -1 ) {
                        thisSub = section.substring( 0, section.indexOf( "</field>" ) + 8 );
                        section = section.substring( thisSub.length(), section.length() );
                        rf.addLinkDatabaseField( getXMLValue( thisSub, "field" ) );
                    }
                    // The display column is read from whatever text remains after the last <field>
                    // element.
                    if ( section.indexOf( "<display_field>" ) != -1 ) {
                        rf.setDisplayDatabaseField( getXMLValue( section, "display_field" ) );
                    }
                } else {
                    rf.setJavaScriptChoiceLink( getXMLValue( thisItem, "link" ) );
                }
            }

            tempReconFields.add( rf );
        }

        // Extension attributes are appended after the XML fields, with one query per table ordered
        // by display_name. Computer and mobile-device attributes get no label here; user
        // attributes use their name as the label.
        for ( ComputerExtensionAttribute cea : getComputerExtensionAttributes() ) {
            ReconField rf = new ReconField();

            rf.setName( cea.getName() );
            rf.setSearchTypeOptionsType( cea.getDataTypeOption() );

            if ( cea.isPatchExtensionAttribute() ) {
                // Patch extension attributes are only used for Patch recon fields
                rf.setUseForInventorySearch( false );
                rf.setUseForSmartGroups( false );
                rf.setUseForInventoryDisplay( false );
                rf.setUsedForPatchOnly( true );
            } else {
                rf.setUseForInventorySearch( true );
                rf.setUseForSmartGroups( true );
                rf.setUseForInventoryDisplay( true );
            }

            rf.setCategory( "Extension Attributes" );

            tempReconFields.add( rf );
        }

        for ( MobileDeviceExtensionAttribute cea : getMobileDeviceExtensionAttributes() ) {
            ReconField rf = new ReconField();

            rf.setName( cea.getName() );
            rf.setSearchTypeOptionsType( cea.getDataTypeOption() );
            rf.setUseForMobileDeviceSearch( true );
            rf.setUseForSmartMobileDeviceGroups( true );
            rf.setUseForMobileDeviceDisplay( true );

            rf.setCategory( "Extension Attributes" );

            tempReconFields.add( rf );
        }

        for ( UserExtensionAttribute ea : getUserExtensionAttributes() ) {
            ReconField rf = new ReconField();

            rf.setName( ea.getName() );
            rf.setLabel( ea.getName() );
            rf.setSearchTypeOptionsType( ea.getDataTypeOption() );
            rf.setUseForUserSearch( true );
            rf.setUseForSmartUserGroups( true );
            rf.setUseForUserDisplay( true );

            rf.setCategory( "Extension Attributes" );

            tempReconFields.add( rf );
        }


        // Patch title fields come last, after all XML and attribute fields in the master list.
        tempReconFields.addAll( loadPatchReconFields() );

        if ( populate ) {
            // The master list is assigned first because each getter below reads it through
            // getReconFields, which returns the cached list once it is non-null.
            reconFields = tempReconFields;

            // Building the search lists fills the name maps that getField and getFields rely on;
            // the display lists stay unbuilt until first requested.
            getReconFieldsForComputerSearches();
            getReconFieldsForMobileDeviceSearches();
            getReconFieldsForUserSearches();
            getReconFieldsForUserContentSearches();
            getReconFieldsForComputerSmartGroups();
            getReconFieldsForMobileDeviceSmartGroups();
            getReconFieldsForUserSmartGroups();
        }

        return tempReconFields;
    }

    /**
     * Builds one Patch-category field, linked to the "patches" table, per software title that has
     * a version map. Its metadata maps version text to patch ID and also holds "patchid", "siteid"
     * and the two special strings. Its link fields are "="-prefixed fixed choices that getChoices
     * returns in order.
     */
    private static List<ReconField> loadPatchReconFields() {
        List<ReconField> tempReconFields = new ArrayList<>();

        // Load the patch versions of all titles at once
        Map<String, Map<String, String>> idsToVersionsToIds = SoftwareTitleHelper.getInstance().getPatchVersionsForReconFields();

        for ( BaseSoftwareTitle softwareTitle : SoftwareTitleHelper.getInstance().getBaseSoftwareTitles() ) {
            // The version map is keyed by the title ID as text, e.g. ID 12 is looked up as "12".
            Map<String, String> patchVersionToIdsForThisTitle = idsToVersionsToIds.get( String.valueOf( softwareTitle.getID() ) );
            //Skip titles without patch versions
            if ( patchVersionToIdsForThisTitle == null ) {
                continue;
            }

            ReconField rf = new ReconField();
            // The title's site ID is read here and recorded as "siteid" metadata at the end.
            int currentSite = SiteHelper.getSiteForObject( softwareTitle ).getID();

            String name = SoftwareTitleHelper.getPatchReconFieldName( softwareTitle.getName() );
            rf.setName( name );
            rf.setSearchTypeOptionsType( "Patch" );
            rf.setUseForSmartGroups( true );
            rf.setUseForInventorySearch( true );
            rf.setCategory( "Patch" );
            rf.addMetadata( "patchid", String.valueOf( softwareTitle.getID() ) );
            rf.addMetadata( patchVersionToIdsForThisTitle );
            rf.setLinkDatabaseTable( "patches" );

            // Sort the versions by their patch ID
            TreeMap<Integer, String> sortedIdsToVersions = Maps.newTreeMap();
            // Inverts version-to-ID into ID-to-version with numeric keys, so IDs sort as numbers
            // ("9" before "10"), not as text. A non-numeric ID throws NumberFormatException, and
            // two versions with one ID keep only the later put.
            Map<String, String> unsortedVersionsToIds = patchVersionToIdsForThisTitle;
            for ( String version : unsortedVersionsToIds.keySet() ) {
                sortedIdsToVersions.put( Integer.valueOf( unsortedVersionsToIds.get( version ) ), version );
            }
            // Add latest-version item before the rest
            int lowestId = sortedIdsToVersions.firstKey().intValue();
            // Example: versions {"10.1":"7", "10.2":"3"} sort to {3:"10.2", 7:"10.1"}. "Latest
            // Version" gets metadata "3", and the link fields become "=Latest Version", "=10.2",
            // "=10.1", "=Unknown Version". firstKey throws on an empty map, so each mapped title
            // needs at least one version.
            rf.addMetadata( PATCH_LATEST_VERSION_STRING, String.valueOf( lowestId ) );
            rf.addLinkDatabaseField( "=" + PATCH_LATEST_VERSION_STRING );

            // Then add each version in patch ID order
            for ( Map.Entry<Integer, String> entry : sortedIdsToVersions.entrySet() ) {
                // The choice text is SQL-decoded here, while the metadata keys were added
                // unchanged from the loaded map; verifyReconField SQL-encodes a criterion before
                // looking it up.
                rf.addLinkDatabaseField( "=" + EncodingUtils.decodeSql( entry.getValue() ) );
            }

            // Same goes with unknown version. It is a special string as well.
            rf.addMetadata( PATCH_UNKNOWN_VERSION_STRING, String.valueOf( -1 ) );
            rf.addLinkDatabaseField( "=" + PATCH_UNKNOWN_VERSION_STRING );

            // Record the site of the software title
            rf.addMetadata( "siteid", String.valueOf( currentSite ) );

            // Add the patch recon field to the shared list.
            tempReconFields.add( rf );
        }

        return tempReconFields;
    }

    /**
     * Loads every row of extension_attributes ordered by display_name. On a database error it logs
     * and returns the rows read so far, possibly none.
     */
    private static List<ComputerExtensionAttribute> getComputerExtensionAttributes() {
        List<ComputerExtensionAttribute> computerExtensionAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_ALL );
            rs = DataSource.executeQuery( ps );
            while ( rs.next() ) {
                ComputerExtensionAttribute cea = new ComputerExtensionAttribute( rs );
                computerExtensionAttributes.add( cea );
            }
            DataSource.closeResultSet( ps, rs );
        } catch ( Exception e ) {
            jamfLog.error( e, e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }
        return computerExtensionAttributes;
    }

    /**
     * Same as the computer loader, for mobile_device_extension_attributes.
     */
    private static List<MobileDeviceExtensionAttribute> getMobileDeviceExtensionAttributes() {
        List<MobileDeviceExtensionAttribute> mobileDeviceExtensionAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM mobile_device_extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_ALL );
            rs = DataSource.executeQuery( ps );
            while ( rs.next() ) {
                MobileDeviceExtensionAttribute mdea = new MobileDeviceExtensionAttribute( rs );
                mobileDeviceExtensionAttributes.add( mdea );
            }
            DataSource.closeResultSet( ps, rs );
        } catch ( Exception e ) {
            jamfLog.error( e, e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }
        return mobileDeviceExtensionAttributes;
    }

    /**
     * Same as the computer loader, for user_object_extension_attributes.
     */
    private static List<UserExtensionAttribute> getUserExtensionAttributes() {
        List<UserExtensionAttribute> userExtensionAttributes = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            final String STATEMENT_SELECT_ALL = "SELECT * FROM user_object_extension_attributes ORDER BY display_name";
            ps = DataSource.prepareStatementForExecuteQuery( STATEMENT_SELECT_ALL );
            rs = DataSource.executeQuery( ps );
            while ( rs.next() ) {
                UserExtensionAttribute uea = new UserExtensionAttribute( rs );
                userExtensionAttributes.add( uea );
            }
            DataSource.closeResultSet( ps, rs );
        } catch ( Exception e ) {
            jamfLog.error( e, e );
        } finally {
            DataSource.closeResultSet( ps, rs );
        }
        return userExtensionAttributes;
    }

    /**
     * Returns the trimmed text between the first opening tag and the first closing tag of attName,
     * or an empty string if either tag is missing. Example: for xml "<name> Foo </name>" and
     * attName "name", the start is 0+4+2=6 and the end is the index of "</name>", giving "Foo".
     * Nested elements come back as raw markup, which callers slice further.
     */
    private static String getXMLValue( String xml, String attName ) {
        if ( xml.indexOf( "<" + attName + ">" ) != -1 && xml.indexOf( "</" + attName + ">" ) != -1 ) {
            return xml.substring( xml.indexOf( "<" + attName + ">" ) + attName.length() + 2, xml.indexOf( "</" + attName + ">" ) ).trim();
        }
        return "";
    }

    /**
     * Orders by name ignoring case, so "alpha" and "Alpha" compare equal and keep their prior
     * order under the stable Collections.sort; a null name throws.
     */
    public static Comparator<ReconField> CompareName = new Comparator<ReconField>() {

        @Override
        public int compare( ReconField element1, ReconField element2 ) {
            return element1.getName().compareToIgnoreCase( element2.getName() );
        }

    };

    /**
     * Sorts the given list in place and returns the same instance, so callers must not pass a list
     * that has to stay unsorted; the same holds for the other sortBy methods.
     */
    public static List<ReconField> sortByName( List<ReconField> reconFieldList ) {
        Collections.sort( reconFieldList, ReconFieldHelper.CompareName );
        return reconFieldList;
    }

    /**
     * Category order ignoring case, used for the smart-group lists.
     */
    public static Comparator<ReconField> CompareCategory = new Comparator<ReconField>() {

        @Override
        public int compare( ReconField element1, ReconField element2 ) {
            return element1.getCategory().compareToIgnoreCase( element2.getCategory() );
        }

    };

    public static List<ReconField> sortByCategory( List<ReconField> reconFieldList ) {
        Collections.sort( reconFieldList, ReconFieldHelper.CompareCategory );
        return reconFieldList;
    }

    /**
     * Orders by the and/or connector text, ignoring case.
     */
    public static Comparator<ReconField> CompareAndOr = new Comparator<ReconField>() {

        @Override
        public int compare( ReconField element1, ReconField element2 ) {
            return element1.getAndOr().compareToIgnoreCase( element2.getAndOr() );
        }

    };

    public static List<ReconField> sortByAndOr( List<ReconField> reconFieldList ) {
        Collections.sort( reconFieldList, ReconFieldHelper.CompareAndOr );
        return reconFieldList;
    }

    /**
     * Orders by numeric index, ascending.
     */
    public static Comparator<ReconField> CompareIndex = new Comparator<ReconField>() {

        @Override
        public int compare( ReconField element1, ReconField element2 ) {
            return Integer.valueOf( element1.getIndex() ).compareTo( Integer.valueOf( element2.getIndex() ) );
        }

    };

    public static List<ReconField> sortByIndex( List<ReconField> reconFieldList ) {
        Collections.sort( reconFieldList, ReconFieldHelper.CompareIndex );
        return reconFieldList;
    }

    /**
     * Produces SQL-encoded copies of the criteria, then restores the raw criteria for Number and
     * Version fields whose values pass validation. A Number value that parses as a double (e.g.
     * "12.5") or a Version value made only of digits and dots (e.g. "10.15") is copied back
     * unencoded. A failing value keeps its encoded form, and a warning is logged. Metadata is
     * carried over from the original.
     */
    public static List<ReconField> encodeReconFields( List<ReconField> fields ) {
        List<ReconField> criteria = new ArrayList<ReconField>( fields.size() );
        for ( ReconField rf : fields ) {
            ReconField rf2 = encodeReconField( rf );
            rf2.setMetadata( rf.getMetadata() );
            if ( rf.getSearchTypeOptionsType().equals( "Number" ) ) {
                try {
                    Double.parseDouble( rf.getCriteria() );
                    rf2.setCriteria( rf.getCriteria() );
                    rf2.setCriteriaDisplay( rf.getCriteriaDisplay() );
                } catch ( NumberFormatException nfe ) {
                    jamfLog.warn( "Invalid number in query" );
                }
            } else if ( rf.getSearchTypeOptionsType().equals( "Version" ) ) {
                Matcher m = versionNumberPattern.matcher( rf.getCriteria() );
                if ( m.matches() ) {
                    rf2.setCriteria( rf.getCriteria() );
                    rf2.setCriteriaDisplay( rf.getCriteriaDisplay() );
                } else {
                    jamfLog.warn( "Invalid version entry" );
                }
            }
            criteria.add( rf2 );
        }
        return criteria;
    }

    public static ReconField encodeReconField( ReconField rf ) {
        ReconField rf2 = new ReconField( rf );
        // Encodes the criteria, display text, connector and name; every other property is taken
        // from the copy constructor as it is.
        rf2.setCriteria( EncodingUtils.encodeSql( rf2.getCriteria() ) );
        rf2.setCriteriaDisplay( EncodingUtils.encodeSql( rf2.getCriteriaDisplay() ) );
        rf2.setAndOr( EncodingUtils.encodeSql( rf2.getAndOr() ) );
        rf2.setName( EncodingUtils.encodeSql( rf2.getName() ) );
        return rf2;
    }

    /**
     * Resolves a field by exact, case-sensitive name from the type's index map, which the
     * search-list getters fill. Returns getCopy() of the indexed instance, or null for an unknown
     * name or for NONE.
     */
    public static ReconField getField( String fieldName, ReconFieldType type ) {
        Map<String, ReconField> map = null;

        switch ( type ) {
            case COMPUTER:
                map = reconFieldsForComputerMap;
                break;
            case MOBILE_DEVICE:
                map = reconFieldsForMobileDeviceMap;
                break;
            case USER:
                map = reconFieldsForUserMap;
                break;
            case USER_CONTENT:
                map = reconFieldsForUserContentMap;
                break;
            default:
                return null;
        }

        ReconField rf = map.get( fieldName );
        if ( rf != null ) {
            return rf.getCopy();
        }

        return null;
    }

    /**
     * Batch form of getField: keeps the order of fieldNames, silently drops names that are not in
     * the map, and returns an empty list for NONE.
     */
    public static List<ReconField> getFields( List<String> fieldNames, ReconFieldType type ) {
        List<ReconField> fields = new ArrayList<>();

        Map<String, ReconField> map = null;

        switch ( type ) {
            case COMPUTER:
                map = reconFieldsForComputerMap;
                break;
            case MOBILE_DEVICE:
                map = reconFieldsForMobileDeviceMap;
                break;
            case USER:
                map = reconFieldsForUserMap;
                break;
            case USER_CONTENT:
                map = reconFieldsForUserContentMap;
                break;
            default:
                return fields;
        }

        for ( String fieldName : fieldNames ) {
            ReconField rf = map.get( fieldName );
            if ( rf != null ) {
                fields.add( rf.getCopy() );
            }
        }

        return fields;
    }

    /**
     * Answers an XML choice request. It reads the row, group and field parameters prefixed by
     * FIELD_CHOICE, fetches choices with unmanaged filtering on, and writes status and rowID, then
     * one name/choice pair per value. A missing or non-numeric _GroupID or _ID parameter throws
     * NumberFormatException before anything is written.
     */
    public static void getChoices( Document xmldoc, Element root, HttpServletRequest request, ReconFieldType rfType, String FIELD_CHOICE ) {
        int groupID = Integer.parseInt( request.getParameter( FIELD_CHOICE + "_GroupID" ) );
        int rowID = Integer.parseInt( request.getParameter( FIELD_CHOICE + "_ID" ) );
        String groupName = request.getParameter( FIELD_CHOICE + "_GroupName" );
        String rfName = request.getParameter( FIELD_CHOICE + "_Name" );
        ReconField rf = ReconFieldHelper.getField( rfName, rfType );
        String match = request.getParameter( FIELD_CHOICE + "_Value" );
        String siteID = request.getParameter( FIELD_CHOICE + "_Site" );
        String oldGroupName = "";
        String comparisonName = "";
        // For editing purposes, don't allow the member to be duplicated in the same group
        if ( rfType == ReconFieldType.COMPUTER ) {
            // For group-membership fields, a group must not be offered as its own member: both the
            // group name sent in the request and the stored name of the group with this ID are
            // skipped. The USER branch leaves comparisonName empty, so the skip applies only to
            // the computer and mobile-device group fields.
            comparisonName = "Computer Group";
            ComputerGroup oldGroup = SmartComputerGroupHelper.getComputerGroupByID( groupID );
            if ( oldGroup != null ) {
                oldGroupName = oldGroup.getName();
            }
        } else if ( rfType == ReconFieldType.MOBILE_DEVICE ) {
            comparisonName = "Mobile Device Group";
            MobileDeviceGroup oldGroup = SmartMobileDeviceGroupHelper.getMobileDeviceGroupByID( groupID );
            if ( oldGroup != null ) {
                oldGroupName = oldGroup.getName();
            }
        } else if ( rfType == ReconFieldType.USER ) {

        }
        XMLUtils.addElementToDocument( xmldoc, root, "status", "ok" );
        XMLUtils.addElementToDocument( xmldoc, root, "rowID", "" + rowID );
        for ( Map.Entry<String, String> name : getChoices( rf, match, true, siteID ).entrySet() ) {
            if ( comparisonName.equals( rfName ) ) {
                if ( name.getKey().equals( groupName ) ) {
                    continue;
                }
                if ( name.getKey().equals( oldGroupName ) ) {
                    continue;
                }
            }
            String n = name.getValue();
            // Escape single quotes
            n = n.replace( "'", "\\'" );
            // The label has its single quotes backslash-escaped, while the key goes through
            // HTMLEncoding.encodeJavaScript; pairs are written in TreeMap key order.
            XMLUtils.addElementToDocument( xmldoc, root, "name", n );
            String choice = HTMLEncoding.encodeJavaScript( name.getKey() );
            XMLUtils.addElementToDocument( xmldoc, root, "choice", choice );
        }
    }

    /**
     * Looks up the patch-only attribute index filled by getReconFieldsForComputerSearches and
     * returns getCopy() of the entry, or null when the name is absent.
     */
    public static ReconField getFieldForPatchExtensionAttribute( String name ) {
        ReconField rf = reconFieldsForPatchExtensionAttributes.get( name );
        if ( rf != null ) {
            return rf.getCopy();
        }
        return null;
    }

    /**
     * Returns an empty string when the criterion is acceptable, otherwise an error message. Only
     * Patch-category fields and the Operating System Version field are checked; everything else
     * passes.
     */
    public static String verifyReconField( ReconField reconField ) {
        String errorMessage = "";
        // handle versions for patch fields
        if ( "Patch".equals( reconField.getCategory() ) ) {
            // Verify that this is an accepted patch value, looked up by its SQL-encoded form.
            String encodeSqlVersion = EncodingUtils.encodeSql( reconField.getCriteria() );
            // Verify that it is a valid version OR "Unknown".
            if ( null == reconField.getMetadata( encodeSqlVersion ) ) {
                // A criterion passes this lookup only if its SQL-encoded text is a metadata key,
                // which loadPatchReconFields sets for each version and for the two special
                // strings.
                errorMessage += "Version entered is unknown";
            } else if ( PATCH_UNKNOWN_VERSION_STRING.equals( reconField.getCriteria() ) && !( ( "is".equals( reconField.getSearchType() ) || "is not".equals( reconField.getSearchType() ) ) ) ) {
                // "Unknown Version" only allows the "is" and "is not" operators.
                errorMessage += "For the \"" + PATCH_UNKNOWN_VERSION_STRING + "\" value, the only valid operators are \"is\" and \"is not\".";
            }
        } else if ( reconField.getName().equals( "Operating System Version" ) ) {
            // Only the four ordering operators need a parsable version; is, is not, like and not
            // like accept any text. Example: "less than" with criteria "10.x" yields "'10.x' is
            // not compatible with less than" when isMacOSVersion rejects that value.
            if ( ( "greater than or equal".equals( reconField.getSearchType() ) || "less than or equal".equals( reconField.getSearchType() ) || "greater than".equals( reconField.getSearchType() ) || "less than".equals( reconField.getSearchType() ) )
                    && !VersionFormatUtils.isMacOSVersion( reconField.getCriteria() ) ) {
                errorMessage += String.format( "'%s' is not compatible with %s", reconField.getCriteria(), reconField.getSearchType() );
            }
        }
        return errorMessage;
    }

}
