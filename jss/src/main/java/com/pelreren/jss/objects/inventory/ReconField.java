/*
 * Holds one inventory search or display field: its name, labels, category, database mapping, the
 * flags that say which screens may offer it, and, when it is part of a saved search, its
 * criterion, search type, and/or link and parentheses. The getValue, getLinkValue, getEpochValue
 * and getVersionValue families dispatch on the CRUDObject's runtime type and then on the field's
 * exact name, turning computers, mobile devices, users and user content into display strings, and
 * return "???" when nothing matches. The criteria methods turn human words such as "Yes" or "Not
 * Capable" into the "1", "0", "-1" or "" codes used for discrete fields. Equality and hashing
 * depend only on the name, so the name must be set before instances go into sets or maps.
 */
package com.pelreren.jss.objects.inventory;

import com.google.common.collect.ImmutableSet;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSystemIntegrity;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserContent;
import com.pelreren.jss.objects.users.UserContentAssignmentsHTMLResponse;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppContent;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.CrudObjectLinkGenerator;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.message.BasicNameValuePair;

/**
 * Cloneable lets getCopy use Object.clone, so a copy gets every field, including the final lists,
 * without a hand-written list of assignments.
 */
public class ReconField implements Cloneable {
    /**
     * The name is the key for everything else: equals and hashCode use it, and every getValue
     * branch compares it with exact, case-sensitive string literals, so renaming a field changes
     * which value it renders.
     */
    private String name = "";
    private String label = "";
    /**
     * Short heading text; setLabel overwrites it whenever the label differs from the name, and
     * getDataTableHeading prefers it over the name when it is not blank.
     */
    private String abbr = "";
    /**
     * Opening and closing parentheses that group this criterion with its neighbours in a saved
     * search; the private ResultSet constructor fills them from 1/0 integer columns.
     */
    private boolean openingParen = false;
    private boolean closingParen = false;
    private String category = "";
    private boolean required = false;
    private boolean canRequire = false;
    private boolean checked = false;
    private boolean useForSmartGroups = false;
    private boolean useForInventorySearch = false;
    private boolean useForInventoryDisplay = false;
    private boolean useForPeripheralDisplay = false;
    private boolean useForPeripheralSearch = false;
    /**
     * Application, font, plugin and licensing flags start true, while every other useFor flag
     * starts false, so a field built with the no-argument constructor already shows up on those
     * four screens unless a setter clears them.
     */
    private boolean useForApplicationDisplay = true;
    private boolean useForApplicationSearch = true;
    private boolean useForFontSearch = true;
    private boolean useForFontDisplay = true;
    private boolean useForPluginSearch = true;
    private boolean useForPluginDisplay = true;
    private boolean useForLicensingSearch = true;
    private boolean useForLicensingDisplay = true;
    private boolean useForSmartMobileDeviceGroups = false;
    private boolean useForSmartUserGroups = false;
    private boolean useForMobileDeviceDisplay = false;
    private boolean useForMobileDeviceSearch = false;
    private boolean useForMobileDeviceAppDisplay = false;
    private boolean useForMobileDeviceAppSearch = false;
    private boolean useForUserSearch = false;
    private boolean useForUserDisplay = false;
    private boolean useForUserContentSearch = false;
    private boolean useForUserContentDisplay = false;
    private boolean usedForPatchOnly = false;
    /**
     * Handed back unchanged by getJavaScriptChoiceLink; nothing in this class interprets it.
     */
    private String javaScriptChoiceLink = "";
    private String searchTypeOptionsType = "";

    /**
     * Search-type choices offered for this field; the list is final and getSearchTypeOptions
     * returns it directly, so callers add to and read from the same instance.
     */
    private final List<String> searchTypeOptions = new ArrayList<String>();
    /**
     * Ordering position of this criterion within a saved search; the ResultSet constructor reads
     * it from the priority column.
     */
    private int index;
    private String databaseTable = "";

    /**
     * Database column expressions for the field, in insertion order; getFirstField and
     * getReportField read only element 0.
     */
    private final List<String> databaseFields = new ArrayList<String>();
    private String linkDatabaseTable = "";
    private final List<String> linkDatabaseFields = new ArrayList<String>();
    private String refines = "";
    private String displayDatabaseField = "";

    /**
     * Search type names that callers compare against searchType or searchTypeOptionsType; isDate
     * compares them ignoring case.
     */
    public static final String SEARCH_TYPE_LOGICAL = "Logical";
    public static final String SEARCH_TYPE_BOOLEAN = "Boolean";
    public static final String SEARCH_TYPE_PROXIMITY = "Proximity";
    public static final String SEARCH_TYPE_MEMBER = "Member";
    public static final String SEARCH_TYPE_CONTAINS = "Contains";
    public static final String SEARCH_TYPE_CONTAINS_EXISTS = "ContainsExists";
    public static final String SEARCH_TYPE_STRING = "String";
    public static final String SEARCH_TYPE_NUMBER = "Number";
    public static final String SEARCH_TYPE_VERSION = "Version";
    public static final String SEARCH_TYPE_DATE = "Date";
    public static final String SEARCH_TYPE_IN_DATE = "InDate";
    public static final String SEARCH_TYPE_JAMF_BINARY_VERSION = "JAMFBinaryVersion";
    public static final String SEARCH_TYPE_APP_CATALOG = "AppCatalog";
    public static final String SEARCH_TYPE_PATCH = "Patch";

    /**
     * Operator words as shown in the search UI; isOr compares andOr with DISPLAY_RECON_OR ignoring
     * case.
     */
    public static final String DISPLAY_RECON_AND = "and";
    public static final String DISPLAY_RECON_OR = "or";
    public static final String DISPLAY_RECON_IS = "is";
    public static final String DISPLAY_RECON_IS_NOT = "is not";
    public static final String DISPLAY_RECON_LIKE = "like";
    public static final String DISPLAY_RECON_NOT_LIKE = "not like";
    public static final String DISPLAY_RECON_MORE_THAN = "more than";
    public static final String DISPLAY_RECON_GREATER_THAN = "greater than";
    public static final String DISPLAY_RECON_LESS_THAN = "less than";
    public static final String DISPLAY_RECON_GREATER_THAN_OR_EQUAL = "greater than or equal";
    public static final String DISPLAY_RECON_LESS_THAN_OR_EQUAL = "less than or equal";
    public static final String DISPLAY_RECON_HAS = "has";
    public static final String DISPLAY_RECON_HAS_NOT = "does not have";
    public static final String DISPLAY_RECON_MEMBER = "member of";
    public static final String DISPLAY_RECON_NOT_MEMBER = "not member of";
    public static final String DISPLAY_RECON_CURRENT = "current";
    public static final String DISPLAY_RECON_NOT_CURRENT = "not current";
    public static final String DISPLAY_RECON_IS_IN = "is in";
    public static final String DISPLAY_RECON_IS_NOT_IN = "is not in";
    public static final String DISPLAY_RECON_BEFORE = "before (yyyy-mm-dd)";
    public static final String DISPLAY_RECON_AFTER = "after (yyyy-mm-dd)";
    public static final String DISPLAY_RECON_MORE_THAN_DAYS_AGO = "more than x days ago";
    public static final String DISPLAY_RECON_LESS_THAN_DAYS_AGO = "less than x days ago";
    public static final String DISPLAY_RECON_IN_MORE_THAN_DAYS = "in more than x days";
    public static final String DISPLAY_RECON_IN_LESS_THAN_DAYS = "in less than x days";

    /**
     * Category names; isExtensionAttribute and both epoch methods test category against
     * CATEGORY_EXTENSION_ATTRIBUTES with equals, so the match is case-sensitive.
     */
    public static final String CATEGORY_COMPUTERS = "Computers";
    public static final String CATEGORY_MOBILE_DEVICES = "Mobile Devices";
    public static final String CATEGORY_MOBILE_DEVICE_DETAILS = "Mobile Device Details";

    public static final String CATEGORY_NETWORK = "Network";
    public static final String CATEGORY_LOCATION = "Location";
    public static final String CATEGORY_OS_CONFIGURATION = "OS Configuration";
    public static final String CATEGORY_APPS = "Apps";
    public static final String CATEGORY_EBOOKS = "eBooks";
    public static final String CATEGORY_SECURITY = "Security";
    public static final String CATEGORY_CERTIFICATES = "Certificates";
    public static final String CATEGORY_CONFIGURATION_PROFILES = "Configuration Profiles";
    public static final String CATEGORY_PROVISIONING_PROFILES = "Provisioning Profiles";
    public static final String CATEGORY_MOBILE_DEVICE_APP = "Mobile Device App";

    public static final String CATEGORY_STORAGE = "Storage";
    public static final String CATEGORY_HARDWARE = "Hardware";
    public static final String CATEGORY_PURCHASING = "Purchasing";
    public static final String CATEGORY_PERIPHERAL_PURCHASING = "Peripheral Purchasing";
    public static final String CATEGORY_PROXIMITY = "Proximity";
    public static final String CATEGORY_SOFTWARE = "Software";
    public static final String CATEGORY_PERIPHERAL = "Peripheral";
    public static final String CATEGORY_APPLICATION = "Application";

    public static final String CATEGORY_LICENSED_SOFTWARE = "Licensed Software";
    public static final String CATEGORY_SOFTWARE_LICENSES = "Software Licenses";
    public static final String CATEGORY_LICENSE_PURCHASING = "License Purchasing";
    public static final String CATEGORY_RECEIPTS = "Receipts";
    public static final String CATEGORY_EXTENSION_ATTRIBUTES = "Extension Attributes";

    public static final String CATEGORY_USERS = "Users";
    public static final String CATEGORY_PATCH = "Patch";

    /**
     * Per-search state: searchType, criteria, criteriaDisplay and andOr describe one criterion
     * row, as opposed to the field definition above.
     */
    private String searchType = "";
    private String criteria = "";
    /**
     * Optional display text for the criterion; getCriteriaDisplay falls back to criteria when this
     * is blank.
     */
    private String criteriaDisplay = "";
    /**
     * Defaults to "and", so isAnd is true for a freshly built field until setAndOr is called.
     */
    private String andOr = "and";
    private DisplayType displayType = DisplayType.TEXT;
    private ReconFieldHelper.ReconFieldType type = ReconFieldHelper.ReconFieldType.NONE;
    /**
     * Free-form key/value data; isPatchField looks for the "patchid" key in it. setMetadata
     * replaces the map reference rather than copying entries.
     */
    private Map<String, String> metadata = new HashMap<String, String>();

    public ReconField() {

    }

    /**
     * Builds a criterion row from the current ResultSet row, reading named columns, so the caller
     * must have positioned the cursor on a row first; any missing column raises SQLException.
     */
    private ReconField(final ResultSet rs) throws SQLException {
        this.name = rs.getString("search_field");
        this.searchType = rs.getString("search_type");
        this.criteria = rs.getString("criteria");
        this.andOr = rs.getString("and_or");
        this.index = rs.getInt("priority");
        // Any integer other than 1, including 0 and SQL NULL read as 0 by getInt, gives false.
        this.openingParen = rs.getInt("opening_paren") == 1;
        this.closingParen = rs.getInt("closing_paren") == 1;
    }

    /**
     * Copy constructor that duplicates the definition and criterion fields one by one, giving the
     * copy its own databaseFields list with the same strings. The useForUser*, useForUserContent*
     * and usedForPatchOnly flags, searchTypeOptions, linkDatabaseFields, metadata, displayType and
     * type are not assigned here, so they keep the values set by the field initialisers.
     */
    public ReconField(ReconField rf) {
        this.closingParen = rf.closingParen;
        this.openingParen = rf.openingParen;
        this.abbr = rf.abbr;
        this.andOr = rf.andOr;
        this.canRequire = rf.canRequire;
        this.category = rf.category;
        this.checked = rf.checked;
        this.criteria = rf.criteria;
        this.criteriaDisplay = rf.criteriaDisplay;
        // Copies element by element into this instance's own final list, so later addDatabaseField
        // calls on either object do not affect the other.
        for (String s : rf.databaseFields) {
            this.databaseFields.add(s);
        }
        this.databaseTable = rf.databaseTable;
        this.index = rf.index;
        this.javaScriptChoiceLink = rf.javaScriptChoiceLink;
        this.label = rf.label;
        this.linkDatabaseTable = rf.linkDatabaseTable;
        this.name = rf.name;
        this.refines = rf.refines;
        this.required = rf.required;
        this.searchType = rf.searchType;
        this.searchTypeOptionsType = rf.searchTypeOptionsType;
        this.useForApplicationDisplay = rf.useForApplicationDisplay;
        this.useForApplicationSearch = rf.useForApplicationSearch;
        this.useForFontDisplay = rf.useForFontDisplay;
        this.useForFontSearch = rf.useForFontSearch;
        this.useForInventoryDisplay = rf.useForInventoryDisplay;
        this.useForInventorySearch = rf.useForInventorySearch;
        this.useForLicensingDisplay = rf.useForLicensingDisplay;
        this.useForLicensingSearch = rf.useForLicensingSearch;
        this.useForMobileDeviceAppDisplay = rf.useForMobileDeviceAppDisplay;
        this.useForMobileDeviceAppSearch = rf.useForMobileDeviceAppSearch;
        this.useForMobileDeviceDisplay = rf.useForMobileDeviceDisplay;
        this.useForMobileDeviceSearch = rf.useForMobileDeviceSearch;
        this.useForPeripheralDisplay = rf.useForPeripheralDisplay;
        this.useForPeripheralSearch = rf.useForPeripheralSearch;
        this.useForPluginDisplay = rf.useForPluginDisplay;
        this.useForPluginSearch = rf.useForPluginSearch;
        this.useForSmartGroups = rf.useForSmartGroups;
        this.useForSmartMobileDeviceGroups = rf.useForSmartMobileDeviceGroups;
        this.useForSmartUserGroups = rf.useForSmartUserGroups;
        this.displayDatabaseField = rf.displayDatabaseField;
    }

    /**
     * @deprecated Use
     * {@link ReconFieldHelper#getComputerInstance(String)} instead
     */
    @Deprecated
    public static ReconField getComputerInstance(final String fieldName) {
        // Pure delegation; both deprecated static factories return whatever ReconFieldHelper
        // returns for the name, including its behaviour for unknown names.
        return ReconFieldHelper.getComputerInstance(fieldName);
    }

    /**
     * @deprecated Use
     * {@link ReconFieldHelper#getMobileDeviceInstance(String)} instead
     */
    @Deprecated
    public static ReconField getMobileDeviceInstance(final String fieldName) {
        return ReconFieldHelper.getMobileDeviceInstance(fieldName);
    }

    @Override
    public int hashCode() {
        // Hash uses only name, matching equals; two fields with the same name but different
        // criteria hash alike, so a HashSet keeps only one of them.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison instead of instanceof, so a subclass instance never equals a
        // plain ReconField even with the same name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ReconField other = (ReconField) obj;
        // Null names are handled: two null-named fields are equal, and a null name never equals a
        // non-null one.
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a shallow clone; Object.clone copies the references, so the clone shares
     * databaseFields, linkDatabaseFields, searchTypeOptions and the metadata map with the
     * original, and adding to one list shows up in the other.
     */
    public ReconField getCopy() {
        ReconField rf = new ReconField();
        try {
            // Because the class implements Cloneable, clone does not throw here; the empty catch
            // would otherwise leave the fresh default instance created above as the result.
            rf = (ReconField) this.clone();
        } catch (CloneNotSupportedException e) {}
        return rf;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public void setAbbr(final String value) {
        this.abbr = value;
    }

    /**
     * Setting a label also sets abbr unless the label equals the name. For example, with name
     * "Operating System", setLabel("OS") makes abbr "OS", while setLabel("Operating System")
     * leaves abbr alone. Call setName first so the comparison uses the intended name; a null value
     * throws NullPointerException at the equals call.
     */
    public void setLabel(final String value) {
        this.label = value;
        if (!value.equals(this.name)) {
            this.abbr = value;
        }
    }

    public void setIndex(final int value) {
        this.index = value;
    }

    public void setRequired(final boolean value) {
        this.required = value;
    }

    public void setCanRequire(final boolean value) {
        this.canRequire = value;
    }

    public void setChecked(final boolean value) {
        this.checked = value;
    }

    public void setUseForSmartGroups(final boolean value) {
        this.useForSmartGroups = value;
    }

    public void setUseForInventorySearch(final boolean value) {
        this.useForInventorySearch = value;
    }

    public void setUseForInventoryDisplay(final boolean value) {
        this.useForInventoryDisplay = value;
    }

    public void setUseForPeripheralDisplay(final boolean value) {
        this.useForPeripheralDisplay = value;
    }

    public void setUseForPeripheralSearch(final boolean value) {
        this.useForPeripheralSearch = value;
    }

    public void setUseForFontSearch(final boolean value) {
        this.useForFontSearch = value;
    }

    public void setUseForFontDisplay(final boolean value) {
        this.useForFontDisplay = value;
    }

    public void setUseForPluginSearch(final boolean value) {
        this.useForPluginSearch = value;
    }

    public void setUseForPluginDisplay(final boolean value) {
        this.useForPluginDisplay = value;
    }

    public void setUseForApplicationDisplay(final boolean value) {
        this.useForApplicationDisplay = value;
    }

    public void setUseForApplicationSearch(final boolean value) {
        this.useForApplicationSearch = value;
    }

    public void setUseForLicensingSearch(final boolean value) {
        this.useForLicensingSearch = value;
    }

    public void setUseForLicensingDisplay(final boolean value) {
        this.useForLicensingDisplay = value;
    }

    public String getSearchTypeOptionsType() {
        return searchTypeOptionsType;
    }

    public void setSearchTypeOptionsType(final String searchOptionsType) {
        this.searchTypeOptionsType = searchOptionsType;
    }

    public boolean isOpeningParen() {
        return openingParen;
    }

    public void setOpeningParen(final boolean openingParen) {
        this.openingParen = openingParen;
    }

    public boolean isClosingParen() {
        return closingParen;
    }

    public void setClosingParen(final boolean closingParen) {
        this.closingParen = closingParen;
    }

    public void setSearchType(final String value) {
        this.searchType = value;
    }

    public void setCriteria(final String value) {
        this.criteria = value;
    }

    /**
     * @param value This is a value that will be displayed in the recon UI in
     * place of the criteria.
     */
    public void setCriteriaDisplay(final String value) {
        this.criteriaDisplay = value;
    }

    public void setAndOr(final String value) {
        this.andOr = value;
    }

    public void setJavaScriptChoiceLink(final String value) {
        this.javaScriptChoiceLink = value;
    }

    /**
     * Returns abbr when it is not blank, otherwise the name; with name "Computer Name" and abbr ""
     * the heading is "Computer Name".
     */
    public String getDataTableHeading() {
        String heading = this.getName();
        if (StringUtils.isNotBlank(this.getAbbr())) {
            heading = this.getAbbr();
        }
        return heading;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    public boolean getRequired() {
        return required;
    }

    public void setCategory(final String value) {
        this.category = value;
    }

    public String getCategory() {
        return category;
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Returns "" when the field may be required and " disabled" otherwise; the leading space lets
     * the result be appended directly after other HTML attribute text.
     */
    public String getEnableRequire() {
        if (canRequire) {
            return "";
        }
        return " disabled";
    }

    /**
     * Convenience form for display outside a request: the request is null and isReport is false,
     * so date fields go through DateUtils.getDisplayDateTime with a null request.
     */
    public <T extends CRUDObject> String getValue(CRUDObject object) {
        return getValue(object, null, false);
    }

    /**
     * Tests the object against Computer, MobileDevice, User and UserContent in that order and
     * hands it to the matching per-type method; any other CRUDObject, or null, yields "???". User
     * and user content ignore isReport because none of their values are dates.
     */
    public <T extends CRUDObject> String getValue(CRUDObject object, HttpServletRequest request, boolean isReport) {
        if (object instanceof Computer) {
            return getValueComputer((Computer) object, request, isReport);
        } else if (object instanceof MobileDevice) {
            return getValueMobileDevice((MobileDevice) object, request, isReport);
        } else if (object instanceof User) {
            return getValueUser((User) object, request);
        } else if (object instanceof UserContent) {
            return getValueUserContent((UserContent) object, request);
        }
        return "???";
    }

    /**
     * Maps the fixed user column names to User getters, turning counts into decimal strings. Names
     * not listed are looked up as extension attributes by name; "???" is returned only when that
     * lookup gives null.
     */
    public String getValueUser(User user, HttpServletRequest request) {
        if (this.name.equals("Username")) {
            return user.getUsername();
        } else if (this.name.equals("Full Name")) {
            return user.getRealname();
        } else if (this.name.equals("Email Address")) {
            return user.getEmail();
        } else if (this.name.equals("Phone Number")) {
            return user.getPhone();
        } else if (this.name.equals("Position")) {
            return user.getPosition();
        } else if (this.name.equals("Computers")) {
            return String.valueOf(user.getComputerCount());
        } else if (this.name.equals("Peripherals")) {
            return String.valueOf(user.getPeripheralCount());
        } else if (this.name.equals("Mobile Devices")) {
            return String.valueOf(user.getMobileDeviceCount());
        } else if (this.name.equals("Content Assigned")) {
            return String.valueOf(user.getVppLicenseCount());
        } else if (this.name.equals("VPP Codes")) {
            return String.valueOf(user.getVppCodeCount());
        } else {
            String eaValue = user.getExtensionAttributeLookup(this.name);
            if (eaValue != null) {
                return eaValue;
            }
        }
        return "???";
    }

    /**
     * Maps user-content column names to values; like the other branches the names are matched
     * case-sensitively and anything else gives "???".
     */
    private String getValueUserContent(final UserContent userContent, HttpServletRequest request) {
        if (this.name.equals("Name")) {
            return userContent.getName();
        } else if (this.name.equals("Total")) {
            return String.valueOf(userContent.getLicenseCount());
        } else if (this.name.equals("Used")) {
            return String.valueOf(userContent.getUsedLicenseCount());
        } else if (this.name.equals("Cost")) {
            return String.valueOf(userContent.getCost());
        } else if (this.name.equals("Type")) {
            // The product type is resolved to a store entity; when no entity matches, the display
            // name of StoreSearchEntity.Unknown is shown instead of null.
            StoreSearchEntity sse = StoreSearchEntity.getByStoreKind(userContent.getProductType());
            return sse == null ? StoreSearchEntity.Unknown.getDisplayName() : sse.getDisplayName();
        } else if (this.name.equals("Account")) {
            // The admin account is fetched by ID on every call; a missing account renders as an
            // empty string rather than "???".
            VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(userContent.getAdminAccountID());
            return account == null ? "" : account.getName();
        } else if (this.name.equals("Unused")) {
            // Derived count: total minus used licenses, so 10 licenses with 3 used renders "7";
            // nothing clamps the result, so more used than total gives a negative number.
            return String.valueOf(userContent.getLicenseCount() - userContent.getUsedLicenseCount());
        } else if (this.name.equals("Assignments")) {
            return String.valueOf(userContent.getAssignmentCount());
        }
        return "???";
    }


    /**
     * Same dispatch order as getValue, but only user content can produce a link; the computer,
     * mobile device and user variants return "???" for every field.
     */
    public <T extends CRUDObject> String getLinkValue(CRUDObject object, String nav) {
        if (object instanceof Computer) {
            return getLinkValueComputer((Computer) object);
        } else if (object instanceof MobileDevice) {
            return getLinkValueMobileDevice((MobileDevice) object);
        } else if (object instanceof User) {
            return getLinkValueUser((User) object);
        } else if (object instanceof UserContent) {
            return getLinkValueUserContent((UserContent) object, nav);
        }
        return "???";
    }

    /**
     * Returns "???" for every computer and field.
     */
    public String getLinkValueComputer(Computer c) {
        return "???";
    }

    public String getLinkValueMobileDevice(MobileDevice md) {
        return "???";
    }

    public String getLinkValueUser(User u) {
        return "???";
    }

    /**
     * Builds an HTML anchor for the Assignments and Used columns only; the link text is the count
     * and the target carries contentId, e.g. content ID 42 gives the parameter contentId=42.
     */
    public String getLinkValueUserContent(UserContent uc, String nav) {
        if (this.name.equals("Assignments")) {
            BasicNameValuePair param = new BasicNameValuePair("contentId", String.valueOf(uc.getID()));
            // The assignments link is built from a new UserContentAssignmentsHTMLResponse instance
            // plus the contentId parameter.
            return "<a href='" + CrudObjectLinkGenerator.getPathForCrudObject(new UserContentAssignmentsHTMLResponse(), param) + "'>" + uc.getAssignmentCount() + "</a>";
        } else if (this.name.equals("Used")) {
            BasicNameValuePair param = new BasicNameValuePair("contentId", String.valueOf(uc.getID()));
            BasicNameValuePair param1 = new BasicNameValuePair("nav", nav);
            // The Used link additionally carries the caller's nav value and targets the VppContent
            // class path instead of an instance.
            return "<a href='" + CrudObjectLinkGenerator.getPathForCrudObject(VppContent.class, param, param1) + "'>" + uc.getUsedLicenseCount() + "</a>";
        }
        return "???";
    }

    /**
     * Chain of exact-name comparisons mapping mobile device columns to values; the first matching
     * branch wins, so a name listed twice always takes its earlier branch. Location and purchasing
     * fields go through getLocationInformation and getPurchasingInformation, and unlisted names
     * fall back to extension attributes, giving "???" when none match.
     */
    private String getValueMobileDevice(MobileDevice mobileDevice, HttpServletRequest request, boolean isReport) {
        if (this.name.equals("UDID")) {
            return mobileDevice.getUdid();
        } else if (this.name.equals("Serial Number")) {
            return mobileDevice.getSerialNumber();
        } else if (this.name.equals("JSS Mobile Device ID")) {
            return Integer.toString(mobileDevice.getID());
        } else if (this.name.equals("Asset Tag")) {
            return mobileDevice.getAssetTag();
        } else if (this.name.equals("Do Not Disturb Enabled")) {
            return mobileDevice.getDoNotDisturbInEffectDisplay();
        } else if (this.name.equals("Last iCloud Backup")) {
            // Date columns all go through getDateValue, which chooses the report or request-based
            // display format.
            return getDateValue(mobileDevice.getLastCloudBackupDate(), request, isReport);
        } else if (this.name.equals("iCloud Backup Enabled")) {
            return mobileDevice.getCloudBackupEnabledDisplay();
        } else if (this.name.equals("MDM Profile Removal Allowed")) {
            return mobileDevice.isMDMProfileRemovable() ? "Yes" : "No";
        } else if (this.name.equals("Device Locator Service Enabled")) {
            return mobileDevice.getDeviceLocatorServiceEnabledDisplay();
        } else if (this.name.equals("Activation Lock Enabled")) {
            return mobileDevice.isActivationLockEnabled() ? "Yes" : "No";
        } else if (this.name.equals("Wi-Fi MAC Address")) {
            return mobileDevice.getWifiMacAddress();
        } else if (this.name.equals("IP Address")) {
            return mobileDevice.getIpAddress();
        } else if (this.name.equals("Bluetooth MAC Address")) {
            return mobileDevice.getBluetoothMacAddress();
        } else if (this.name.equals("Display Name")) {
            return mobileDevice.getName();
        } else if (this.name.equals("GUID")) {
            return mobileDevice.getGuid();
        } else if (this.name.equals("Last Backup")) {
            return getDateValue(mobileDevice.getLastBackupDate(), request, isReport);
        } else if (this.name.equals("Last Enrollment")) {
            return getDateValue(mobileDevice.getLastEnrolledDate(), request, isReport);
        } else if (this.name.equals("AirPlay Password")) {
            return mobileDevice.getTvPassword();
        } else if (this.name.equals("Locales")) {
            return mobileDevice.getLocales();
        } else if (this.name.equals("Languages")) {
            return mobileDevice.getLanguages();
        } else if (this.name.equals("Last Inventory Update")) {
            return getDateValue(mobileDevice.getLastReportDate(), request, isReport);
        } else if (this.name.equals("Model")) {
            return mobileDevice.getModel();
        } else if (this.name.equals("Model Identifier")) {
            return mobileDevice.getModelIdentifier();
        } else if (this.name.equals("Model Number")) {
            return mobileDevice.getModelVersionNumber();
        } else if (this.name.equals("Apple TV Device ID")) {
            return mobileDevice.getDeviceID();
        } else if (this.name.equals("iOS Version")) {
            return mobileDevice.getOperatingSystemVersion();
        } else if (this.name.equals("iOS Build")) {
            return mobileDevice.getOperatingSystemBuild();
        } else if (this.name.equals("Capacity MB")) {
            // Numeric sizes are passed to NumberUtils.ifNegative with "" as the second argument.
            return NumberUtils.ifNegative(mobileDevice.getDiskSizeMB(), "");
        } else if (this.name.equals("Available Space MB")) {
            return NumberUtils.ifNegative(mobileDevice.getDiskAvailableMB(), "");
        } else if (this.name.equals("Used Space Percentage")) {
            return NumberUtils.ifNegative(mobileDevice.getDiskPercentFull(), "");
        } else if (this.name.equals("Modem Firmware Version")) {
            return mobileDevice.getModemFirmware();
        } else if (this.name.equals("Managed")) {
            return mobileDevice.isManaged() ? "Managed" : "Unmanaged";
        } else if (this.name.equals("Supervised")) {
            return mobileDevice.isSupervised() ? "Supervised" : "Unsupervised";
        } else if (this.name.equals("Shared iPad")) {
            return mobileDevice.isMultiUser() ? "Yes" : "No";
        } else if (this.name.equals("Diagnostic and Usage Reporting Enabled")) {
            return mobileDevice.isDiagnosticSubmissionEnabled() ? "Yes" : "No";
        } else if (this.name.equals("App Analytics Enabled")) {
            return mobileDevice.isAppAnalyticsEnabled() ? "Yes" : "No";
        } else if (this.name.equals("Passcode Status")) {
            // The negative wording here starts with a space (" Not Present"), and "Hardware
            // Encryption" below ends with one, so the text shown differs from the plain words that
            // getDeviceCriteriaValue compares.
            return mobileDevice.isPasscodePresent() ? "Present" : " Not Present";
        } else if (this.name.equals("Passcode Compliance")) {
            return mobileDevice.isPasscodeIsCompliant() ? "Compliant" : "Not Compliant";
        } else if (this.name.equals("Passcode Compliance with Profile(s)")) {
            return mobileDevice.isPasscodeIsCompliantWithProfile() ? "Compliant" : "Not Compliant";
        } else if (this.name.equals("Data Protection")) {
            return mobileDevice.isDataProtected() ? "True" : "False";
        } else if (this.name.equals("Hardware Encryption")) {
            // Any positive capability value shows "Supported "; zero or negative shows "Not
            // Supported ".
            return mobileDevice.getHardwareEncryptionCapabilities() > 0 ? "Supported " : "Not Supported ";
        } else if (this.name.equals("Block Encryption Capability")) {
            return mobileDevice.isBlockLevelEncryptionCapable() ? "Capable" : "Not Capable";
        } else if (this.name.equals("File Encryption Capability")) {
            return mobileDevice.isFileLevelEncryptionCapable() ? "Capable" : "Not Capable";
        } else if (this.name.equals("Battery Level")) {
            return NumberUtils.ifNegative(mobileDevice.getBatteryLevel(), "");
        } else if (this.name.equals("Personal Device Profile Status")) {
            // Nested choice: a personal device shows "Up to date" or "Out of date" depending on
            // whether its profile is current, and a non-personal device always shows "N/A".
            return mobileDevice.isPersonal() ? mobileDevice.isByoProfileCurrent() ? "Up to date" : "Out of date" : "N/A";
        } else if (this.name.equals("Synced to Computer")) {
            // Looks up the synced computer through MobileDeviceHelper on each call; no synced
            // computer renders as "N/A".
            ComputerShell computer = MobileDeviceHelper.getSyncedToComputer(mobileDevice);
            return computer == null ? "N/A" : computer.getName();
        } else if (this.name.equals("Device Phone Number")) {
            return mobileDevice.getPhoneNumber();
        } else if (this.name.equals("Device Ownership Type")) {
            return mobileDevice.isPersonal() ? "Personal" : "Institutional";
        } else if (this.name.equals("Bluetooth Low Energy Capability")) {
            return mobileDevice.isBleCapable() ? "Capable" : "Not Capable/Unknown";
        } else if (this.name.equals("Location Services for Self Service Mobile")) {
            return mobileDevice.isLocationServicesEnabled() ? "Enabled" : "Not Enabled/Unknown";
        } else if (this.name.equals("Lost Mode Enabled")) {
            return mobileDevice.isMDMLostModeEnabled() ? "Yes" : "No";
        } else if (this.name.equals("Date Lost Mode Enabled")) {
            return getDateValue(mobileDevice.getLostModeEnabledDate(), request, isReport);
        } else if (this.name.equals("Carrier Settings Version")) {
            return mobileDevice.getCarrierSettingsVersion();
        } else if (this.name.equals("Cellular Technology")) {
            return mobileDevice.getCellularTechnologyDisplay();
        } else if (this.name.equals("Current Carrier Network")) {
            return mobileDevice.getCarrier();
        } else if (this.name.equals("Current Mobile Country Code")) {
            return mobileDevice.getCurrentMobileCountryCode();
        } else if (this.name.equals("Current Mobile Network Code")) {
            return mobileDevice.getCurrentMobileNetworkCode();
        } else if (this.name.equals("Data Roaming Enabled")) {
            return mobileDevice.getDataRoamingEnabledDisplay();
        } else if (this.name.equals("Home Carrier Network")) {
            return mobileDevice.getNetwork();
        } else if (this.name.equals("Home Mobile Country Code")) {
            return mobileDevice.getHomeMobileCountryCode();
        } else if (this.name.equals("Home Mobile Network Code")) {
            return mobileDevice.getHomeMobileNetworkCode();
        } else if (this.name.equals("ICCID")) {
            return mobileDevice.getIccid();
        } else if (this.name.equals("IMEI")) {
            return mobileDevice.getImei();
        } else if (this.name.equals("MEID")) {
            return mobileDevice.getMeid();
        } else if (this.name.equals("Roaming")) {
            return mobileDevice.getRoamingEnabledDisplay();
        } else if (this.name.equals("Subscriber MCC")) {
            return mobileDevice.getCarrier();
        } else if (this.name.equals("Subscriber MNC")) {
            return mobileDevice.getNetwork();
        } else if (this.name.equals("Voice Roaming Enabled")) {
            return mobileDevice.getVoiceRoamingEnabledDisplay();
        } else if (this.name.equals("System Integrity State")) {
            // The system integrity object is dereferenced directly, so this branch needs
            // getSystemIntegrity to return a value; "Jailbreak Detected" further down formats the
            // same object through a static helper instead.
            return mobileDevice.getSystemIntegrity().getDisplayValue();

        } else if (this.name.equals("Username")) {
            return mobileDevice.getLocationInformation().getUsername();
        } else if (this.name.equals("Full Name")) {
            return mobileDevice.getLocationInformation().getRealname();
        } else if (this.name.equals("Email Address")) {
            return mobileDevice.getLocationInformation().getEmail();
        } else if (this.name.equals("Department")) {
            // Department and building names are read through two chained getters, so both the
            // location information and the department or building must be present.
            return mobileDevice.getLocationInformation().getDepartment().getName();
        } else if (this.name.equals("Building")) {
            return mobileDevice.getLocationInformation().getBuilding().getName();
        } else if (this.name.equals("Room")) {
            return mobileDevice.getLocationInformation().getRoom();
        } else if (this.name.equals("User Phone Number")) {
            return mobileDevice.getLocationInformation().getPhone();
        } else if (this.name.equals("Position")) {
            return mobileDevice.getLocationInformation().getPosition();

        } else if (this.name.equals("Purchased or Leased")) {
            return mobileDevice.getPurchasingInformation().isPurchased() ? "Purchased" : "Leased";
        } else if (this.name.equals("PO Number")) {
            return mobileDevice.getPurchasingInformation().getPoNumber();
        } else if (this.name.equals("PO Date")) {
            return getDateValue(mobileDevice.getPurchasingInformation().getPoDate(), request, isReport);
        } else if (this.name.equals("Vendor")) {
            return mobileDevice.getPurchasingInformation().getVendor();
        } else if (this.name.equals("Warranty Expiration")) {
            return getDateValue(mobileDevice.getPurchasingInformation().getWarrantyDate(), request, isReport);
        } else if (this.name.equals("Lease Expiration")) {
            return getDateValue(mobileDevice.getPurchasingInformation().getLeaseDate(), request, isReport);
        } else if (this.name.equals("AppleCare ID")) {
            return mobileDevice.getPurchasingInformation().getAppleCareID();
        } else if (this.name.equals("Purchase Price")) {
            return mobileDevice.getPurchasingInformation().getPurchasePrice();
        } else if (this.name.equals("Life Expectancy")) {
            // Life expectancy is shown in years with singular or plural wording: 0 or less gives
            // "", 1 gives "1 year", and 4 gives "4 years".
            if (mobileDevice.getPurchasingInformation().getLifeExpectancy() <= 0) {
                return "";
            } else if (mobileDevice.getPurchasingInformation().getLifeExpectancy() == 1) {
                return Integer.toString(mobileDevice.getPurchasingInformation().getLifeExpectancy()) + " year";
            } else {
                return Integer.toString(mobileDevice.getPurchasingInformation().getLifeExpectancy()) + " years";
            }
        } else if (this.name.equals("Purchasing Account")) {
            return mobileDevice.getPurchasingInformation().getPurchasingAccount();
        } else if (this.name.equals("Purchasing Contact")) {
            return mobileDevice.getPurchasingInformation().getPurchasingContact();
        } else if (this.name.equals("Jailbreak Detected")) {
            return MobileDeviceSystemIntegrity.getIOSDisplay(mobileDevice.getSystemIntegrity());

        } else if (this.name.equals("iTunes Store Account")) {
            return mobileDevice.isiTunesStoreAccountActive() ? "Active" : "Not Active";
        } else if (this.name.equals("Location Services for Self Service Mobile")) {
            return mobileDevice.isLocationServicesEnabled() ? "Enabled" : "Not Enabled";
        } else {
            // Extension attributes are the fallback for any name not listed above; a null lookup
            // result becomes "???".
            String eaValue = mobileDevice.getExtensionAttributeLookup(this.name);
            if (eaValue != null) {
                return eaValue;
            }
            return "???";
        }
    }

    /**
     * Report output uses DateUtils.formatDateTime on the Date from the calendar, while screen
     * output uses the request-aware display form. On the report path the calendar must be non-null
     * because getTime is called on it directly.
     */
    private String getDateValue(GregorianCalendar date, HttpServletRequest request, boolean isReport) {
        if (isReport) {
            return DateUtils.formatDateTime(date.getTime());
        } else {
            return DateUtils.getDisplayDateTime(date, request);
        }
    }

    /**
     * Computer counterpart of getValueMobileDevice, with the same first-match, exact-name rules
     * and the same extension attribute fallback, giving "???" when the lookup is null.
     */
    public String getValueComputer(Computer computer, HttpServletRequest request, boolean isReport) {
        if (this.name.equals("JSS Computer ID")) {
            return Integer.toString(computer.getID());
        } else if (this.name.equals("Platform")) {
            return computer.getPlatform().toString();
        } else if (this.name.equalsIgnoreCase("jamf Binary Version")) {
            return computer.getJamfBinaryVersion();
        } else if (this.name.equals("Computer Name")) {
            return computer.getName();
        } else if (this.name.equals("Asset Tag")) {
            return computer.getAssetTag();
        } else if (this.name.equals("UDID")) {
            return computer.getUDID();
        } else if (this.name.equals("Managed By")) {
            return computer.getManagementUsername();
        } else if (this.name.equals("Bar Code")) {
            // "Bar Code" and "Bar Code 1" both render the first bar code.
            return computer.getBarCode1();
        } else if (this.name.equals("Last Check-in")) {
            return getDateValue(computer.getLastContactTime(), request, isReport);
        } else if (this.name.equals("Last Enrollment")) {
            return getDateValue(computer.getLastEnrolledDate(), request, isReport);
        } else if (this.name.equals("Last Inventory Update")) {
            return getDateValue(computer.getLastReportDate(), request, isReport);
        } else if (this.name.equals("Last iCloud Backup")) {
            return getDateValue(computer.getLastCloudBackupDate(), request, isReport);
        } else if (this.name.equals("Bar Code 1")) {
            return computer.getBarCode1();
        } else if (this.name.equals("Bar Code 2")) {
            return computer.getBarCode2();
        } else if (this.name.equals("Managed")) {
            return computer.isManaged() ? "Managed" : "Unmanaged";
        } else if (this.name.equals("Username")) {
            return computer.getLocationInformation().getUsername();
        } else if (this.name.equals("Full Name")) {
            return computer.getLocationInformation().getRealname();
        } else if (this.name.equals("Email Address")) {
            return computer.getLocationInformation().getEmail();
        } else if (this.name.equals("Department")) {
            return computer.getLocationInformation().getDepartment().getName();
        } else if (this.name.equals("Building")) {
            return computer.getLocationInformation().getBuilding().getName();
        } else if (this.name.equals("Room")) {
            return computer.getLocationInformation().getRoom();
        } else if (this.name.equals("Phone Number")) {
            return computer.getLocationInformation().getPhone();
        } else if (this.name.equals("Position")) {
            return computer.getLocationInformation().getPosition();

        } else if (this.name.equals("Operating System")) {
            // Combines name and version with a single space, so name N and version V render "N V";
            // getVersionValueComputer returns only the version for the same field.
            return computer.getOperatingSystemName() + " " + computer.getOperatingSystemVersion();
        } else if (this.name.equals("Operating System Name")) {
            return computer.getOperatingSystemName();
        } else if (this.name.equals("Operating System Version")) {
            return computer.getOperatingSystemVersion();
        } else if (this.name.equals("Operating System Build")) {
            return computer.getOperatingSystemBuild();
        } else if (this.name.equals("Service Pack")) {
            return computer.getServicePack();
        } else if (this.name.equals("Make")) {
            return computer.getMake();
        } else if (this.name.equals("Model")) {
            return computer.getModel();
        } else if (this.name.equals("Model Identifier")) {
            return computer.getModelIdentifier();
        } else if (this.name.equals("IP Address")) {
            return computer.getIpAddress();
        } else if (this.name.equals("Last Reported IP Address")) {
            return computer.getReportedIpAddress();
        } else if (this.name.equals("MAC Address")) {
            return computer.getMacAddress();
        } else if (this.name.equals("NIC Speed")) {
            return computer.getNicSpeed();
        } else if (this.name.equals("Optical Drive")) {
            return computer.getOpticalDrive();
        } else if (this.name.equals("Serial Number")) {
            return computer.getSerialNumber();
        } else if (this.name.equals("Processor Speed MHz")) {
            return NumberUtils.ifNegative(computer.getProcessorSpeedMHZ(), "");
        } else if (this.name.equals("Number of Processors")) {
            return "" + computer.getProcessorCount();
        } else if (this.name.equals("Total Number of Cores")) {
            return "" + computer.getTotalCoreCount();
        } else if (this.name.equals("Processor Type")) {
            return computer.getProcessorType();
        } else if (this.name.equals("Architecture Type")) {
            return computer.getProcessorArchitecture();
        } else if (this.name.equals("Total RAM MB")) {
            return NumberUtils.ifNegative(computer.getTotalRamMB(), "");
        } else if (this.name.equals("Available RAM Slots")) {
            return Integer.toString(computer.getOpenRamSlots());
        } else if (this.name.equals("SMC Version")) {
            return computer.getSmcVersion();
        } else if (this.name.equals("Boot ROM")) {
            return computer.getBootRom();
        } else if (this.name.equals("Bus Speed MHz")) {
            return NumberUtils.ifNegative(computer.getBusSpeedMHZ(), "");
        } else if (this.name.equals("Battery Capacity")) {
            return NumberUtils.ifNegative(computer.getBatteryCapacity(), "");
        } else if (this.name.equals("Drive Capacity MB")) {
            return NumberUtils.ifNegative(computer.getHardDriveSizeMB(), "");
        } else if (this.name.equals("S.M.A.R.T. Status")) {
            return computer.getSmartStatus();
        } else if (this.name.equals("Boot Drive Percentage Full")) {
            return NumberUtils.ifNegative(computer.getBootDrivePercentFull(), "");
        } else if (this.name.equals("Boot Drive Available MB")) {
            return NumberUtils.ifNegative(computer.getBootDriveAvailableMB(), "");
        } else if (this.name.equals("Disk Encryption Configuration")) {
            return computer.getDiskEncryptionConfiguration();
        } else if (this.name.equals("Active Directory Status")) {
            return computer.getActiveDirectoryStatus();
        } else if (this.name.equals("Master Password Set")) {
            return "" + computer.isMasterPasswordSet();
        } else if (this.name.equals("FileVault Status")) {
            return computer.getFileVault1Status();
        } else if (this.name.equals("FileVault 2 Status")) {
            // The FileVault 2 status and key type may be null and then render "", whereas the
            // individual key validation below is dereferenced without a check.
            return computer.getFileVault2Status() == null ? "" : computer.getFileVault2Status().getName();
        } else if (this.name.equals("Core Storage Partition Scheme on Boot Partition")) {
            return computer.isLvmManagedBootPartitionDisplay();
        } else if (this.name.equals("FileVault 2 Eligibility")) {
            return computer.getFileVault2EligibilityMessage();
        } else if (this.name.equals("FileVault 2 Recovery Key Type")) {
            return computer.getFileVault2KeyType() == null ? "" : computer.getFileVault2KeyType().getName();
        } else if (this.name.equals("FileVault 2 Individual Key Validation")) {
            return computer.getFileVault2Verified().getName();
        } else if (this.name.equals("FileVault 2 Institutional Key")) {
            return String.valueOf(computer.getFileVault2InstitutionalKeyPresentMessage());
        } else if (this.name.equals("Number of Available Updates")) {
            // The update count is passed to NumberUtils.ifNegative with 0 as the second argument
            // and then turned into a string.
            return String.valueOf(NumberUtils.ifNegative(computer.getNumberOfAvailbleUpdates(), 0));

        } else if (this.name.equals("Purchased or Leased")) {
            return computer.getPurchasingInformation().isPurchased() ? "Purchased" : "Leased";
        } else if (this.name.equals("PO Number")) {
            return computer.getPurchasingInformation().getPoNumber();
        } else if (this.name.equals("PO Date")) {
            return getDateValue(computer.getPurchasingInformation().getPoDate(), request, isReport);
        } else if (this.name.equals("Vendor")) {
            return computer.getPurchasingInformation().getVendor();
        } else if (this.name.equals("Warranty Expiration")) {
            return getDateValue(computer.getPurchasingInformation().getWarrantyDate(), request, isReport);
        } else if (this.name.equals("Lease Expiration")) {
            return getDateValue(computer.getPurchasingInformation().getLeaseDate(), request, isReport);
        } else if (this.name.equals("AppleCare ID")) {
            return computer.getPurchasingInformation().getAppleCareID();
        } else if (this.name.equals("Purchase Price")) {
            return computer.getPurchasingInformation().getPurchasePrice();
        } else if (this.name.equals("Life Expectancy")) {
            if (computer.getPurchasingInformation().getLifeExpectancy() <= 0) {
                return "";
            } else if (computer.getPurchasingInformation().getLifeExpectancy() == 1) {
                return Integer.toString(computer.getPurchasingInformation().getLifeExpectancy()) + " year";
            } else {
                return Integer.toString(computer.getPurchasingInformation().getLifeExpectancy()) + " years";
            }
        } else if (this.name.equals("Purchasing Account")) {
            return computer.getPurchasingInformation().getPurchasingAccount();
        } else if (this.name.equals("Purchasing Contact")) {
            return computer.getPurchasingInformation().getPurchasingContact();
        } else if (this.name.equals("Bluetooth Low Energy Capability")) {
            return computer.isBleCapable() ? "Capable" : "Not Capable";
        } else if (this.name.equals("MDM Capability")) {
            // The helper is run on the computer before isMDMCapable is read, so this column calls
            // it each time the value is rendered.
            ComputerHelper.lookupAPNTokenAndMDMCertificate(computer);
            return computer.isMDMCapable() ? "Yes" : "No";
        } else if (this.name.equals("iTunes Store Account")) {
            return computer.isiTunesStoreAccountActive() ? "Active" : "Not Active";
        } else {
            // Unknown names are looked up as extension attributes by name; only a null result
            // gives "???".
            String eaValue = computer.getExtensionAttributeLookup(this.name);
            if (eaValue != null) {
                return eaValue;
            }
            return "???";
        }
    }

    /**
     * Wrapper for the epoch values below: the millisecond number sits in a hidden pre element, so
     * the HTML carries a sortable number next to the formatted date without showing it.
     */
    String prefix = "<pre class='hidden'>";
    String suffix = "</pre>";

    /**
     * Dispatches on the object's type in the same order as getValue; user and user content always
     * return "???" because their epoch methods handle no fields.
     */
    public <T extends CRUDObject> String getEpochValue(CRUDObject object, HttpServletRequest request) {
        if (object instanceof Computer) {
            return getEpochValueComputer((Computer) object, request);
        } else if (object instanceof MobileDevice) {
            return getEpochValueMobileDevice((MobileDevice) object, request);
        } else if (object instanceof User) {
            return getEpochValueUser((User) object, request);
        } else if (object instanceof UserContent) {
            return getEpochValueUserContent((UserContent) object, request);
        }
        return "???";
    }

    /**
     * Only computers have a version value; mobile devices, users, user content and anything else
     * reach the final "???".
     */
    public <T extends CRUDObject> String getVersionValue(CRUDObject object, HttpServletRequest request) {
        if (object instanceof Computer) {
            return getVersionValueComputer((Computer) object, request);
        } else if (object instanceof MobileDevice) {
        } else if (object instanceof User) {
        } else if (object instanceof UserContent) {
        }
        return "???";
    }

    /**
     * Returns the bare operating system version for "Operating System", the one field isVersion
     * accepts, and "???" for every other name.
     */
    public String getVersionValueComputer(Computer computer, HttpServletRequest request) {
        if (this.name.equals("Operating System")) {
            return computer.getOperatingSystemVersion();
        } else
            return "???";
    }

    /**
     * Fallback parsers for extension attribute dates: the long form is tried first, then the
     * date-only form. The lowercase hh is the 12-hour clock field, and both instances belong to
     * this object, so they are shared by every call on it.
     */
    DateFormat longFmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    DateFormat shortFmt = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns epoch milliseconds wrapped in the hidden pre for the computer date columns. The
     * calendars are dereferenced directly, so each must be non-null for its branch; other names
     * outside the extension attribute category get "???".
     */
    public String getEpochValueComputer(Computer computer, HttpServletRequest request) {
        if (this.name.equals("Last Check-in")) {
            return prefix + computer.getLastContactTime().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last Inventory Update")) {
            return prefix + computer.getLastReportDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last iCloud Backup")) {
            return prefix + computer.getLastCloudBackupDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last Enrollment")) {
            return prefix + computer.getLastEnrolledDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("PO Date")) {
            return prefix + computer.getPurchasingInformation().getPoDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Warranty Expiration")) {
            return prefix + computer.getPurchasingInformation().getWarrantyDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Lease Expiration")) {
            return prefix + computer.getPurchasingInformation().getLeaseDate().getTimeInMillis() + suffix;
        } else if (CATEGORY_EXTENSION_ATTRIBUTES.equals(category)) {
            String time = computer.getExtensionAttributeLookup(getName());
            // A missing attribute value sorts as 0, the same as an unparseable one.
            if (time == null) {
                return prefix + 0 + suffix;
            }
            try {
                // A value with both date and time parses on the first try. A value with only the
                // date part throws ParseException here and is retried below, giving midnight local
                // time in milliseconds.
                return prefix + longFmt.parse(time).getTime() + suffix;
            } catch (ParseException e) {
                try {
                    // When neither pattern parses, the value becomes 0, so non-date text sorts
                    // together at the start.
                    return prefix + shortFmt.parse(time).getTime() + suffix;
                } catch (ParseException e1) {
                    return prefix + 0 + suffix;
                }
            }
        } else
            return "???";
    }

    /**
     * Mobile device form of getEpochValueComputer, with the same wrapping, non-null calendar
     * requirement and two-step parsing of extension attribute values; it also covers the backup
     * and lost mode dates.
     */
    public String getEpochValueMobileDevice(MobileDevice mobileDevice, HttpServletRequest request) {
        if (this.name.equals("Last Inventory Update")) {
            return prefix + mobileDevice.getLastReportDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last Backup")) {
            return prefix + mobileDevice.getLastBackupDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last iCloud Backup")) {
            return prefix + mobileDevice.getLastCloudBackupDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Last Enrollment")) {
            return prefix + mobileDevice.getLastEnrolledDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("PO Date")) {
            return prefix + mobileDevice.getPurchasingInformation().getPoDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Warranty Expiration")) {
            return prefix + mobileDevice.getPurchasingInformation().getWarrantyDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Lease Expiration")) {
            return prefix + mobileDevice.getPurchasingInformation().getLeaseDate().getTimeInMillis() + suffix;
        } else if (this.name.equals("Date Lost Mode Enabled")) {
            return prefix + mobileDevice.getLostModeEnabledDate().getTimeInMillis() + suffix;
        } else if (CATEGORY_EXTENSION_ATTRIBUTES.equals(category)) {
            String time = mobileDevice.getExtensionAttributeLookup(getName());
            if (time == null) {
                return prefix + 0 + suffix;
            }
            try {
                return prefix + longFmt.parse(time).getTime() + suffix;
            } catch (ParseException e) {
                try {
                    return prefix + shortFmt.parse(time).getTime() + suffix;
                } catch (ParseException e1) {
                    return prefix + 0 + suffix;
                }
            }
        } else
            return "???";
    }

    /**
     * Returns "???" for every user; user columns have no epoch values.
     */
    public String getEpochValueUser(User user, HttpServletRequest request) {
        return "???";
    }

    public String getEpochValueUserContent(UserContent user, HttpServletRequest request) {
        return "???";
    }

    public boolean getUseForSmartGroups() {
        return useForSmartGroups;
    }

    public boolean getUseForInventorySearch() {
        return useForInventorySearch;
    }

    public boolean getUseForInventoryDisplay() {
        return useForInventoryDisplay;
    }

    public boolean getUseForPeripheralDisplay() {
        return useForPeripheralDisplay;
    }

    public boolean getUseForPeripheralSearch() {
        return useForPeripheralSearch;
    }

    public boolean getUseForPluginSearch() {
        return useForPluginSearch;
    }

    public boolean getUseForPluginDisplay() {
        return useForPluginDisplay;
    }

    public boolean getUseForFontSearch() {
        return useForFontSearch;
    }

    public boolean getUseForFontDisplay() {
        return useForFontDisplay;
    }

    public boolean getUseForApplicationDisplay() {
        return useForApplicationDisplay;
    }

    public boolean getUseForApplicationSearch() {
        return useForApplicationSearch;
    }

    public boolean getUseForLicensingSearch() {
        return useForLicensingSearch;
    }

    public boolean getUseForLicensingDisplay() {
        return useForLicensingDisplay;
    }

    public String getJavaScriptChoiceLink() {
        return javaScriptChoiceLink;
    }

    /**
     * Returns the live list, so callers can add or remove options directly as well as through
     * addSearchOption.
     */
    public List<String> getSearchTypeOptions() {
        return searchTypeOptions;
    }

    /**
     * Stores a new String instance with the same characters; a null value throws
     * NullPointerException from the String constructor.
     */
    public void addSearchOption(final String value) {
        searchTypeOptions.add(new String(value));
    }

    public String getDatabaseTable() {
        return databaseTable;
    }

    public void setDatabaseTable(final String databaseTable) {
        this.databaseTable = databaseTable;
    }

    public List<String> getDatabaseFields() {
        return databaseFields;
    }

    /**
     * Extracts a bare column name from a formatted SQL expression. When the first field contains
     * %s or %d, the text after "%d." up to the next space is returned. For example, "t%d.name AS
     * label" has "%d." at index 1, so pos is 4, the next space is at 8, and the result is "name".
     * The expression must contain "%d." followed later by a space, or substring is given an
     * out-of-range index.
     */
    public String getReportField() {
        String field = getFirstField();
        if (field.contains("%s") || field.contains("%d")) {
            final int pos = field.indexOf("%d.") + 3;
            field = field.substring(pos, field.indexOf(" ", pos));
        }

        return field;
    }

    /**
     * Returns the first database field or "" when the list is empty, so getReportField never sees
     * null from here.
     */
    public String getFirstField() {
        String field = "";
        if ((databaseFields != null) && (databaseFields.size() > 0)) {
            field = databaseFields.get(0);
        }
        return field;
    }

    public void addDatabaseField(final String value) {
        databaseFields.add(new String(value));
    }

    public String getLinkDatabaseTable() {
        return linkDatabaseTable;
    }

    public void setLinkDatabaseTable(final String linkDatabaseTable) {
        this.linkDatabaseTable = linkDatabaseTable;
    }

    public List<String> getLinkDatabaseFields() {
        return linkDatabaseFields;
    }

    public void addLinkDatabaseField(final String value) {
        linkDatabaseFields.add(new String(value));
    }

    public String getDisplayDatabaseField() {
        return displayDatabaseField;
    }

    public void setDisplayDatabaseField(final String displayDatabaseField) {
        this.displayDatabaseField = displayDatabaseField;
    }

    /**
     * A field has a separate display column only when displayDatabaseField is not blank.
     */
    public boolean hasDisplayValue() {
        return StringUtils.isNotBlank(displayDatabaseField);
    }

    public String getSearchType() {
        return searchType;
    }

    public String getCriteria() {
        return criteria;
    }

    /**
     * Shows criteriaDisplay when it has text, otherwise the raw criteria, so setting a display
     * value changes only what the UI shows, not the stored criterion.
     */
    public String getCriteriaDisplay() {
        return StringUtils.isNotBlank(criteriaDisplay) ? criteriaDisplay : criteria;
    }

    /**
     * Lowercase names of computer fields whose criteria are yes/no style values;
     * getComputerCriteriaValue lowercases the field name before looking it up.
     */
    private static final Set<String> discreteComputerCriteria = ImmutableSet.of("managed", "platform", "s.m.a.r.t status", "master password set", "bluetooth low energy capability", "itunes store account");

    /**
     * Translates a discrete computer criterion into the stored code: true-like words ("True",
     * "Yes", "Capable", "Active", any case) give "1", their negatives give "0", and "None" gives
     * "". For example, a "Managed" field with criteria "yes" returns "1". Fields outside the set,
     * and unrecognised words, return criteria unchanged.
     */
    public String getComputerCriteriaValue() {
        if (!discreteComputerCriteria.contains(this.getName().toLowerCase())) {
            return criteria;
        }
        String criterion = criteria;
        if ("True".equalsIgnoreCase(criterion) || "Yes".equalsIgnoreCase(criterion) || "Capable".equalsIgnoreCase(criterion) || "Active".equalsIgnoreCase(criterion)) {
            criterion = "1";
        } else if ("False".equalsIgnoreCase(criterion) || "No".equalsIgnoreCase(criterion) || "Not Capable".equalsIgnoreCase(criterion) || "Not Active".equalsIgnoreCase(criterion)) {
            criterion = "0";
        } else if ("None".equalsIgnoreCase(criterion)) {
            criterion = "";
        }
        return criterion;
    }

    /**
     * Lowercase names of mobile device fields with discrete values, compared against the
     * lowercased field name by getDeviceCriteriaValue.
     */
    private static final Set<String> discreteDeviceCriteria = ImmutableSet.of("manageable", "supervised", "user removed mdm profile", "data protection", "hardware encryption", "passcode status", "block encryption capability", "file encryption capability",
            "passcode compliance", "passcode compliance with profile(s)", "voice roaming enabled", "data roaming enabled", "roaming", "identity", "do not disturb enabled", "icloud backup enabled", "device locator service enabled", "activation lock bypass enabled", "mdm profile removal allowed",
            "bluetooth low energy capability", "location services for self service mobile", "itunes store account", "activation lock enabled", "lost mode enabled", "shared ipad", "app analytics enabled", "diagnostic and usage reporting enabled");

    /**
     * Forces the "Purchased or Leased" criterion to "Purchased" unless it already reads purchased
     * or leased in any case; an empty or null criterion therefore becomes "Purchased". Other
     * fields are left untouched.
     */
    public void resetBlankDefaultValue() {
        if ("Purchased or Leased".equals(this.getName()) && !"purchased".equalsIgnoreCase(this.getCriteria()) && !"leased".equalsIgnoreCase(this.getCriteria())) {
            this.setCriteria("Purchased");
        }
    }

    /**
     * Device version of getComputerCriteriaValue with a wider vocabulary: positive words such as
     * "Enabled", "Present" or "Supervised" give "1", their negatives including "Unsupervised" and
     * the "/Unknown" forms give "0", and "Not Available" or "N/A" give "-1". For example, a
     * "Supervised" field with criteria "Unsupervised" returns "0".
     */
    public String getDeviceCriteriaValue() {
        if (!discreteDeviceCriteria.contains(this.getName().toLowerCase())) {
            return criteria;
        }
        String criterion = criteria;
        if ("True".equalsIgnoreCase(criterion) || "Yes".equalsIgnoreCase(criterion) || "Managed".equalsIgnoreCase(criterion) || "Manageable".equalsIgnoreCase(criterion) || "Enabled".equalsIgnoreCase(criterion) || "Present".equalsIgnoreCase(criterion) || "Supervised".equalsIgnoreCase(criterion)
                || "Capable".equalsIgnoreCase(criterion) || "Compliant".equalsIgnoreCase(criterion) || "Active".equalsIgnoreCase(criterion) || "Shared".equalsIgnoreCase(criterion)) {
            criterion = "1";
        } else if ("False".equalsIgnoreCase(criterion) || "No".equalsIgnoreCase(criterion) || "Not Managed".equalsIgnoreCase(criterion) || "Not Manageable".equalsIgnoreCase(criterion) || "Not Enabled".equalsIgnoreCase(criterion) || "Not Present".equalsIgnoreCase(criterion)
                || "Unsupervised".equalsIgnoreCase(criterion) || "Not Supervised".equalsIgnoreCase(criterion) || "Not Capable".equalsIgnoreCase(criterion) || "Not Compliant".equalsIgnoreCase(criterion) || "Not Active".equalsIgnoreCase(criterion)
                || "Not Capable/Unknown".equalsIgnoreCase(criterion) || "Not Enabled/Unknown".equalsIgnoreCase(criterion) || "Not Shared".equalsIgnoreCase(criterion)) {
            criterion = "0";
        } else if ("Not Available".equalsIgnoreCase(criterion) || "N/A".equalsIgnoreCase(criterion)) {
            criterion = "-1";
        }
        return criterion;
    }

    /**
     * User criteria are passed through with no translation.
     */
    public String getUserCriteriaValue() {
        return criteria;
    }

    /**
     * Checks the options type, not searchType, against Date and InDate, ignoring case.
     */
    @Deprecated
    public boolean isDate() {
        return SEARCH_TYPE_DATE.equalsIgnoreCase(getSearchTypeOptionsType()) ||
                SEARCH_TYPE_IN_DATE.equalsIgnoreCase(getSearchTypeOptionsType());
    }

    /**
     * Only the "Operating System" field counts as a version field, matching
     * getVersionValueComputer.
     */
    public boolean isVersion() {
        return "Operating System".equals(getName());
    }

    public String getAndOr() {
        return andOr;
    }

    /**
     * Defined as the opposite of isOr, so a null andOr makes isAnd false.
     */
    public boolean isAnd() {
        return !isOr();
    }

    public boolean isOr() {
        // A null andOr counts as "or"; otherwise "or" in any case, such as "OR", makes this true
        // and every other value, including "", makes it false.
        return getAndOr() == null || getAndOr().equalsIgnoreCase(DISPLAY_RECON_OR);
    }

    public int getIndex() {
        return index;
    }

    public boolean getUseForMobileDeviceDisplay() {
        return useForMobileDeviceDisplay;
    }

    public void setUseForMobileDeviceDisplay(final boolean useForIPhoneDisplay) {
        this.useForMobileDeviceDisplay = useForIPhoneDisplay;
    }

    public boolean getUseForMobileDeviceSearch() {
        return useForMobileDeviceSearch;
    }

    public void setUseForMobileDeviceSearch(final boolean useForIPhoneSearch) {
        this.useForMobileDeviceSearch = useForIPhoneSearch;
    }

    public boolean getUseForMobileDeviceAppDisplay() {
        return useForMobileDeviceAppDisplay;
    }

    public void setUseForMobileDeviceAppDisplay(final boolean useForIPhoneAppDisplay) {
        this.useForMobileDeviceAppDisplay = useForIPhoneAppDisplay;
    }

    public boolean getUseForMobileDeviceAppSearch() {
        return useForMobileDeviceAppSearch;
    }

    public void setUseForMobileDeviceAppSearch(final boolean useForIPhoneAppSearch) {
        this.useForMobileDeviceAppSearch = useForIPhoneAppSearch;
    }

    public boolean getUseForSmartMobileDeviceGroups() {
        return useForSmartMobileDeviceGroups;
    }

    public void setUseForSmartMobileDeviceGroups(final boolean useForSmartIPhoneGroups) {
        this.useForSmartMobileDeviceGroups = useForSmartIPhoneGroups;
    }

    public boolean getUseForSmartUserGroups() {
        return useForSmartUserGroups;
    }

    public void setUseForSmartUserGroups(boolean useForSmartUserGroups) {
        this.useForSmartUserGroups = useForSmartUserGroups;
    }

    public String getRefines() {
        return refines;
    }

    public void setRefines(final String refines) {
        this.refines = refines;
    }

    public boolean isExtensionAttribute() {
        return CATEGORY_EXTENSION_ATTRIBUTES.equals(getCategory());
    }

    /**
     * The previous field is not consulted; logical options are disabled exactly when this field
     * opens a parenthesis.
     */
    public boolean disableLogicalOptions(final ReconField previousReconField) {
        return isOpeningParen();
    }

    public boolean isUseForUserSearch() {
        return useForUserSearch;
    }

    public void setUseForUserSearch(final boolean useForUserSearch) {
        this.useForUserSearch = useForUserSearch;
    }

    public boolean isUseForUserDisplay() {
        return useForUserDisplay;
    }

    public void setUseForUserDisplay(final boolean useForUserDisplay) {
        this.useForUserDisplay = useForUserDisplay;
    }

    public boolean isUseForUserContentSearch() {
        return useForUserContentSearch;
    }

    public void setUseForUserContentSearch(boolean useForUserContentSearch) {
        this.useForUserContentSearch = useForUserContentSearch;
    }

    public boolean isUseForUserContentDisplay() {
        return useForUserContentDisplay;
    }

    public void setUseForUserContentDisplay(boolean useForUserContentDisplay) {
        this.useForUserContentDisplay = useForUserContentDisplay;
    }

    public boolean isUsedForPatchOnly() {
        return usedForPatchOnly;
    }

    public void setUsedForPatchOnly(final boolean useForPatchOnly) {
        this.usedForPatchOnly = useForPatchOnly;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(final DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Package-private, so only classes in this package can read or change the field type; it
     * starts as NONE.
     */
    ReconFieldHelper.ReconFieldType getType() {
        return type;
    }

    void setType(final ReconFieldHelper.ReconFieldType type) {
        this.type = type;
    }

    /**
     * Maps each display type to the text used in XML definitions; getByXmlField searches the
     * values by that text.
     */
    public enum DisplayType {
        TEXT("text"), VERSION("version"), DATE("date"), LINK("link");

        String xmlField;

        DisplayType(final String xmlField) {
            this.xmlField = xmlField;
        }

        /**
         * Case-sensitive lookup over all values: "date" gives DATE, while "Date", null or unknown
         * text fall through to TEXT.
         */
        public static DisplayType getByXmlField(final String field) {
            for (final DisplayType displayType : DisplayType.values()) {
                if (displayType.xmlField.equals(field)) {
                    return displayType;
                }
            }
            return DisplayType.TEXT;
        }
    }

    /**
     * Adds or replaces one entry; later values overwrite earlier ones with the same key, and
     * putAll below behaves the same way for each entry.
     */
    public void addMetadata(final String key, final String value) {
        metadata.put(key, value);
    }

    public void addMetadata(final Map<String, String> map) {
        metadata.putAll(map);
    }

    public String getMetadata(final String key) {
        return metadata.get(key);
    }

    /**
     * Returns the live map, so callers' changes affect isPatchField and getMetadata(String)
     * directly.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(final Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * A field counts as a patch field when the "patchid" metadata entry has a non-null value; an
     * entry stored with a null value counts the same as a missing one.
     */
    public boolean isPatchField() {
        return getMetadata("patchid") != null;
    }
}
