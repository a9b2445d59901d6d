/*
 * Models one licensed software record: its title details, its purchased licenses, and the rules
 * that decide which computers count against it. Those rules are either file-system definitions of
 * applications, fonts and plug-ins, or software identification tags with accepted activation
 * states. A record is built from a database row or the default constructor. It is then filled
 * through setters, through the set_licensed_software tree of name/value pairs, or through an
 * uploaded XML template, and it is persisted through LicensedSoftwareHelper. meetsCriteria and
 * isComputerSWIDMember test a computer, and addComputer collects matching computer IDs and can
 * send a violation notice once they outnumber the summed license count. calculateCompetition
 * compares two records' definition lists and stores the result in both objects' iSupersede and
 * supersededBy lists, which are guarded by synchronizing on the lists themselves.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computer.SoftwareIdentificationTag;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedApplication;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedFont;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.licensedsoftware.swid.LicensedSoftwareSWIDDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatus;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.Tuple;
import com.pelreren.softwareidentificationtagging.beans.Token;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicensedSoftware extends CRUDObject implements DashboardWidget, Cloneable {

    /**
     * Class-wide logger, used for clone failures and for exceptions caught while applying API
     * fields.
     */
    private static Logger jamfLog = Logger.getLogger(LicensedSoftware.class);
    
    /**
     * Values for identificationMethod: 0 uses the application, font and plug-in definitions, and 1
     * uses the SWID creator ID, tag IDs and activation statuses.
     */
    public final static int IDENTIFY_USING_FILE_SYSTEM_OBJECTS = 0;
    public final static int IDENTIFY_USING_SWID_TAGS = 1;
    
    public static final String PLATFORM_ANY = "Any";
    public static final String PLATFORM_MAC = "Mac";
    public static final String PLATFORM_WINDOWS = "Windows";
    public static final String PLATFORM_LINUX = "Linux";
    public static final String PLATFORM_OTHER = "Other";
    
    /**
     * The only activation status names set_activation_status accepts, compared by exact,
     * case-sensitive match through statusValueList.
     */
    public static final String[] statusValues = { "No activation status present", 
                                                  "Trial", 
                                                  "Serialized", 
                                                  "Fully Licensed", 
                                                  "Activated", 
                                                  "Unlicensed" };
    
    /**
     * A fixed-size list view over statusValues, so that List.contains can be used for the
     * membership test.
     */
    public static final List<String> statusValueList = Arrays.asList(statusValues);
    
    /**
     * -1 marks a record with no assigned ID, and equals compares records by this value alone.
     */
    private int id = -1;
    private String name = "";
    /**
     * Chooses which definition set getObjectDescription prints and whether isComputerSWIDMember
     * can match at all.
     */
    private int identificationMethod = IDENTIFY_USING_FILE_SYSTEM_OBJECTS;
    private boolean sendNotification = false;
    private String publisher = "";
    private String platform = "";
    private String notes = "";
    private boolean removeTitlesFromReports = false;
    private boolean excludeMacAppStoreApps = false;
    /**
     * Purchased licenses whose counts are summed by getTotalLicenseCount; the API path replaces
     * this whole list rather than appending to it.
     */
    private List<LicensedSoftwareLicense> softwareLicenses = 
            new ArrayList<LicensedSoftwareLicense>();
    /**
     * Definitions are kept in three lists by kind; meetsCriteria requires every entry in all three
     * to be present on a computer.
     */
    private List<LicensedSoftwareDefinition> applications = 
            new ArrayList<LicensedSoftwareDefinition>();
    private List<LicensedSoftwareDefinition> fonts = 
            new ArrayList<LicensedSoftwareDefinition>();
    private List<LicensedSoftwareDefinition> plugins = 
            new ArrayList<LicensedSoftwareDefinition>();
    /**
     * Compared case-insensitively against each tag's creator regid; the no-argument setter can
     * derive it from the first SWID definition.
     */
    private String swidCreatorRegID = "";
    private List<LicensedSoftwareSWIDDefinition> swidDefs = 
            new ArrayList<LicensedSoftwareSWIDDefinition>();
    /**
     * Accepted activation states; an empty list accepts any state, including tags that have no
     * license linkage.
     */
    private List<SWIDActivationStatus> swidActivationStatuses =
            new ArrayList<SWIDActivationStatus>();
    /**
     * Records that supersede this one, the mirror image of iSupersede. calculateCompetition keeps
     * the pair consistent on both objects.
     */
    private List<LicensedSoftware> supersededBy = new ArrayList<LicensedSoftware>();
    private List<LicensedSoftware> iSupersede = new ArrayList<LicensedSoftware>();
    /**
     * IDs of computers counted against this record; because it is a set, adding the same ID twice
     * leaves the size unchanged.
     */
    private Set<Integer> computerIDs = new HashSet<Integer>();
    /**
     * Usage count set from outside; getRemaining subtracts it from the total license count.
     */
    private int matches = 0;

    /**
     * Sets the privilege names and flags the base class relies on; both constructors call this
     * first.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Licensed Software";
        privilegeRead = "Read Licensed Software";
        privilegeUpdate = "Update Licensed Software";
        privilegeDelete = "Delete Licensed Software";
        siteAware = true;
        availableToDashboard = true;
        humanReadableName = "Licensed Software";
        humanReadableNamePlural = "Licensed Software";
    }

    /**
     * A new record starts with the Serialized and Fully Licensed activation statuses preselected,
     * so SWID matching is not open to every state by default.
     */
    public LicensedSoftware() {
        init();
        swidActivationStatuses.add(new SWIDActivationStatus("Serialized"));
        swidActivationStatuses.add(new SWIDActivationStatus("Fully Licensed"));
    }

    /**
     * Loads only the scalar columns. Licenses, definitions, SWID data and supersession lists stay
     * empty here, and the SWID status list starts empty as well, unlike the default constructor.
     */
    public LicensedSoftware(ResultSet rs) throws SQLException {
        init();
        this.id = rs.getInt("licensed_software_id");
        this.name = rs.getString("display_name");
        // Integer flag columns are read as true only when they equal 1; any other value, including
        // 0, gives false.
        this.sendNotification = (rs.getInt("send_notification") == 1);
        this.publisher = rs.getString("publisher");
        this.platform = rs.getString("platform");
        this.notes = rs.getString("notes");
        this.removeTitlesFromReports = (rs.getInt("remove_titles") == 1);
        this.identificationMethod = rs.getInt("identification_method");
        this.excludeMacAppStoreApps = (rs.getInt("exclude_mac_app_store_apps") == 1);
    }

    /**
     * The hash depends only on the name, and a null name hashes as 0, giving a result of 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }
    
    /**
     * Each CRUD call delegates to a fresh LicensedSoftwareHelper; read looks the record up by the
     * current ID rather than changing this object.
     */
    @Override
    public boolean create(Account user) {
        return new LicensedSoftwareHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new LicensedSoftwareHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new LicensedSoftwareHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new LicensedSoftwareHelper().delete(this, user);
    }

    public int getID() {
        return id;
    }

    /**
     * Fixed type code that identifies this kind of object within the shared object constants.
     */
    public int getObjectID() {
        return ObjectConstants.TYPE_LICENSED_SOFTWARE;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setID(int i) {
        this.id = i;
    }

    @Override
    public void setName(String s) {
        this.name = s;
    }

    public boolean isSendNotification() {
        return sendNotification;
    }
    
    public int getIdentificationMethod() {
        return identificationMethod;
    }

    public void setIdentificationMethod(int identificationMethod) {
        this.identificationMethod = identificationMethod;
    }

    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isRemoveTitlesFromReports() {
        return removeTitlesFromReports;
    }

    public void setRemoveTitlesFromReports(boolean removeTitlesFromReports) {
        this.removeTitlesFromReports = removeTitlesFromReports;
    }

    public boolean isExcludeMacAppStoreApps() {
        return excludeMacAppStoreApps;
    }

    public void setExcludeMacAppStoreApps(boolean excludeMacAppStoreApps) {
        this.excludeMacAppStoreApps = excludeMacAppStoreApps;
    }

    public List<LicensedSoftwareLicense> getSoftwareLicenses() {
        return softwareLicenses;
    }

    /**
     * Appends without checking for duplicates; the same license can be counted twice.
     */
    public void addSoftwareLicense(LicensedSoftwareLicense l) {
        softwareLicenses.add(l);
    }

    /**
     * Removes by position, so an index outside the list throws IndexOutOfBoundsException from the
     * list.
     */
    public void removeSoftwareLicense(int index) {
        softwareLicenses.remove(index);
    }

    /**
     * Sums license counts across all licenses, so licenses of 5 and 10 give 15; with no licenses
     * the total is 0.
     */
    public int getTotalLicenseCount() {
        int total = 0;
        
        for (LicensedSoftwareLicense lsl : getSoftwareLicenses()) {
            total = total + lsl.getLicenseCount();
        }
        
        return total;
    }

    public List<LicensedSoftwareDefinition> getApplications() {
        return applications;
    }

    /**
     * Sorts a definition into the list for its concrete type; a definition that is none of the
     * three types is silently dropped.
     */
    public void addLicensedSoftwareDefinition(LicensedSoftwareDefinition fso) {
        if (fso instanceof LicensedApplication) {
            applications.add(fso);
        } else if (fso instanceof LicensedFont) {
            fonts.add(fso);
        } else if (fso instanceof LicensedPlugin) {
            plugins.add(fso);
        }
    }

    /**
     * Appends without a type check, unlike addLicensedSoftwareDefinition.
     */
    public void addApplication(LicensedSoftwareDefinition fso) {
        applications.add(fso);
    }

    public List<LicensedSoftwareDefinition> getFonts() {
        return fonts;
    }

    public void addFont(LicensedSoftwareDefinition fso) {
        fonts.add(fso);
    }

    public List<LicensedSoftwareDefinition> getPlugins() {
        return plugins;
    }

    public void addPlugin(LicensedSoftwareDefinition fso) {
        plugins.add(fso);
    }

    public int getMatches() {
        return matches;
    }

    /**
     * Can go negative: with 15 licenses and 16 matches it returns -1.
     */
    public int getRemaining() {
        return getTotalLicenseCount() - getMatches();
    }

    public void setMatches(int matches) {
        this.matches = matches;
    }

    /**
     * Returns a synchronized view over the same list, so changes made through it affect this
     * record.
     */
    public List<LicensedSoftware> getSupersededBy() {
        return Collections.synchronizedList(supersededBy);
    }

    /**
     * Reorders the stored iSupersede list in place before returning a synchronized view of it.
     */
    public List<LicensedSoftware> getiSupersede() {

        synchronized (iSupersede) {

            for (LicensedSoftware ls : iSupersede) {
                // Runs populateCompetition on each superseded entry before sorting, because the
                // comparator reads each entry's own iSupersede list through supersedes.
                LicensedSoftwareHelper.populateCompetition(ls);
            }

            // Puts an entry ahead of any entry it supersedes; unrelated pairs compare as 0, and
            // because Collections.sort is stable their current order is kept.
            Collections.sort(iSupersede, new Comparator<LicensedSoftware>() {

                @Override
                public int compare(LicensedSoftware o1, LicensedSoftware o2) {
                    if (o1.supersedes(o2)) {
                        return -1;
                    } else if (o2.supersedes(o1)) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });

        }

        return Collections.synchronizedList(iSupersede);
    }

    public Set<Integer> getComputerIDs() {
        return computerIDs;
    }

    /**
     * Replaces the set reference itself, so the caller's set is the one addComputer and
     * removeComputer change afterwards.
     */
    public void setComputerIDs(Set<Integer> computerIDs) {
        this.computerIDs = computerIDs;
    }

    /**
     * Returns whether the ID was new to the set. The ID -1 is refused and returns false without
     * being recorded.
     */
    public boolean addComputer(int id) {
        if (id != -1) {
            boolean output = computerIDs.add(id);
            // Compared after the add, so with 15 licenses the sixteenth distinct computer triggers
            // a notice, and every later call does too while the set stays over the limit, even a
            // call that repeats a known ID.
            if (isSendNotification() && getTotalLicenseCount() < computerIDs.size()) {
                sendEmailViolationNotice(id);
            }
            return output;
        } else {
            return false;
        }
    }

    /**
     * Same -1 guard as addComputer; the argument is boxed to Integer, so Set.remove removes by
     * value.
     */
    public boolean removeComputer(int id) {
        if (id != -1) {
            return computerIDs.remove(id);
        } else {
            return false;
        }
    }
    
    public String getSwidCreatorRegID() {
        return swidCreatorRegID;
    }

    /**
     * Copies the creator ID from the first SWID definition and leaves the current value unchanged
     * when there are none.
     */
    public void setSwidCreatorRegID() {
        if (!swidDefs.isEmpty()) {
            swidCreatorRegID = swidDefs.get(0).getCreatorRegID();
        }
    }
    
    public void setSwidCreatorRegID(String swidCreatorRegID) {
        this.swidCreatorRegID = swidCreatorRegID;
    }

    public List<LicensedSoftwareSWIDDefinition> getSwidDefs() {
        return swidDefs;
    }
    
    public List<SWIDActivationStatus> getSwidActivationStatuses() {
        return swidActivationStatuses;
    }
    
    /**
     * Matches by display name, so two status objects with the same name count as the same checked
     * status.
     */
    public boolean isSWIDStatusChecked(SWIDActivationStatus status) {
        for (SWIDActivationStatus targetStatus : swidActivationStatuses) {
            if (targetStatus.getDisplayName().equals(status.getDisplayName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when at least one of the computer's tags matches the creator ID, one of the tag IDs and
     * an accepted activation status; a record that does not use SWID identification never matches.
     */
    public boolean isComputerSWIDMember(Computer c) {
    
        if (getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_SWID_TAGS) {
            
            for (SoftwareIdentificationTag tag : c.getSoftwareIdentificationTags()) {
                try {
                    // A null anywhere along this chain throws, and the catch at the bottom treats
                    // that tag as a non-match and moves on.
                    boolean matchesCreatorID = tag.getTag().getSoftwareId().getTagCreatorRegid().getValue().equalsIgnoreCase(getSwidCreatorRegID());
                    // The unique-ID check runs only after the creator ID matches, and it stops at
                    // the first SWID definition whose ID equals the tag's ID, ignoring case.
                    boolean matchesUniqueID = false;
                    if (matchesCreatorID) {
                        for (LicensedSoftwareSWIDDefinition swidDef : swidDefs) {
                            if (swidDef.getUniqueID().equalsIgnoreCase(tag.getTag().getSoftwareId().getUniqueId().getValue())) {
                                matchesUniqueID = true;
                                break;
                            }
                        }
                    }
                    // An empty accepted list accepts every state. Otherwise a tag without license
                    // linkage passes only if the list holds a status equal to one built from null,
                    // using SWIDActivationStatus's own equality.
                    boolean matchesActivation = swidActivationStatuses.isEmpty();
                    if (!matchesActivation && tag.getTag().getLicenseLinkage() == null) {
                        matchesActivation = swidActivationStatuses.contains(new SWIDActivationStatus(null));
                    }
                    // If the linkage is null at this point the call below throws and the tag is
                    // skipped, so such a tag cannot match through this branch.
                    if (matchesCreatorID && matchesUniqueID && !matchesActivation) {
                        List<Token> activationStatuses = tag.getTag().getLicenseLinkage().getActivationStatus();
                        for (Token computerAS : activationStatuses) {
                            // Each activation token on the tag is wrapped in a status object and
                            // looked up in the accepted list; one hit is enough.
                            if (swidActivationStatuses.contains(new SWIDActivationStatus(computerAS.getValue()))) {
                                matchesActivation = true;
                                break;
                            }
                        }
                    }
                    if (matchesCreatorID && matchesUniqueID && matchesActivation) {
                        return true;
                    }
                } catch(Exception e) {
                   // do nothing, keep going through the rest of the tags
                }
            }
            
        }
        
        return false;
    }

    //copy the parameter list and, if 'removeTitlesFromReports' is set, remove the licensed titles from the copy.
    public <T extends FileSystemObject> List<T> cleanTitles(List<T> installedFiles) {

        // A LinkedList copy keeps the caller's list untouched; the index-based removals below then
        // run only on the copy.
        List<T> output = new LinkedList<T>();
        output.addAll(installedFiles);

        // When the flag is off, the copy is returned unchanged.
        if (removeTitlesFromReports) {
            removeTitlesFromArray(applications, output);
            removeTitlesFromArray(fonts, output);
            removeTitlesFromArray(plugins, output);
        }

        return output;
    }

    /**
     * Removes from installedFiles every entry that matches any definition by name, ignoring case,
     * and by the definition's version rule. An empty definition version matches every version.
     */
    private <T extends FileSystemObject> void removeTitlesFromArray(List<LicensedSoftwareDefinition> definitionsFiles, List<T> installedFiles) {
        for (LicensedSoftwareDefinition fso : definitionsFiles) {
            for (int cnt = 0; cnt < installedFiles.size(); cnt++) {
                
                T installedCopy = installedFiles.get(cnt);
                boolean foundMatch = false;
                
                if (fso.getName().equalsIgnoreCase(installedCopy.getName())) {
                    if (fso.getVersion().equals("")) {
                        foundMatch = true;
                    } else {
                        // IS requires the same version text, ignoring case.
                        if (fso.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS && fso.getVersion().equalsIgnoreCase(installedCopy.getVersion())) {
                            foundMatch = true;
                        } else if (fso.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE && fso.getVersion().toLowerCase().indexOf(installedCopy.getVersion().toLowerCase()) != -1) {
                            foundMatch = true;
                        }
                    }
                }

                // step back one index so the element shifted into this slot is checked too
                if (foundMatch) {
                    installedFiles.remove(cnt);
                    cnt--;
                }
            }
        }
    }

    /**
     * Builds a readable attribute list, either HTML or plain text depending on the flag, for
     * display or logging.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", getSite());
        description.addAttribute("Platform", platform, false);
        description.addAttribute("Publisher", publisher, false);
        description.addAttribute("Remove Titles from Reports", removeTitlesFromReports);
        description.addAttribute("Exclude Mac App Store Apps", excludeMacAppStoreApps);

        // Only the definition set that matches the identification method is listed. Any method
        // value other than 0 falls through to the SWID branch.
        if (identificationMethod == IDENTIFY_USING_FILE_SYSTEM_OBJECTS) {
            for (LicensedSoftwareDefinition def : applications) {
                description.addAttribute("Application", def.getName() + " " + def.getVersion(), false);
            }
            for (LicensedSoftwareDefinition def : fonts) {
                description.addAttribute("Font", def.getName() + " " + def.getVersion(), false);
            }
            for (LicensedSoftwareDefinition def : plugins) {
                description.addAttribute("Plug-in", def.getName() + " " + def.getVersion(), false);
            }
        } else {
            // SWID mode lists the creator ID, then every tag ID and every accepted activation
            // status.
            description.addAttribute("SWID Creator Reg ID", swidCreatorRegID, false);
            for (LicensedSoftwareSWIDDefinition def : swidDefs) {
                description.addAttribute("SWID Tag", def.getUniqueID(), false);
            }
            for (SWIDActivationStatus def : swidActivationStatuses) {
                description.addAttribute("Activation Status", def.getDisplayName(), false);
            }
        }
        
        return description.toString();
    }
    
    /**
     * Returns null, after logging, if cloning throws; the copy comes from this class's clone,
     * which calls the superclass clone.
     */
    public LicensedSoftware getCopy() {
        LicensedSoftware o = null;
        try {
            o = (LicensedSoftware) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("LicensedSoftware CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }
    
    /**
     * Helper used in this file only to apply the nested site element in set_licensed_software.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    /**
     * Applies API fields by name and returns an empty string on success or an error message.
     * Unknown names are ignored, and each top-level field runs in its own try, so one failing
     * field does not stop the rest.
     */
    @SuppressWarnings("unchecked")
	public String set_licensed_software(List<XMLObjectPair> fields) {

        String fieldName;
        Object fieldValue;
        String worked = "";

        // worked keeps the value of whichever step assigned it last, so a later site or SWID
        // result replaces an earlier message.
        for (XMLObjectPair field : fields) {
            fieldName = field.getFirst();
            fieldValue = field.getSecond();

            try {
                if ("general".equals(fieldName)) {
                    String fieldName2;
                    Object fieldValue2;
                    for (XMLObjectPair field2 : (List<XMLObjectPair>) fieldValue) {
                        fieldName2 = field2.getFirst();
                        fieldValue2 = field2.getSecond();
                        // The ID is never taken from the payload; the record keeps the ID it
                        // already has.
                        if ("id".equals(fieldName2)) {
                            continue;
                        } else if ("name".equals(fieldName2)) {
                            this.setName((String) fieldValue2);
                        } else if ("publisher".equals(fieldName2)) {
                            this.setPublisher((String) fieldValue2);
                        } else if ("platform".equals(fieldName2)) {
                            this.setPlatform((String) fieldValue2);
                        } else if ("send_email_on_violation".equals(fieldName2)) {
                            // Boolean flags are true only for the exact text true; every other
                            // value, including True, gives false.
                            this.setSendNotification(fieldValue2.equals("true"));
                        } else if ("remove_titles_from_inventory_reports".equals(fieldName2)) {
                            this.setRemoveTitlesFromReports(fieldValue2.equals("true"));
                        } else if ("exclude_titles_purchased_from_app_store".equals(fieldName2)) {
                            this.setExcludeMacAppStoreApps(fieldValue2.equals("true"));
                        } else if ("notes".equals(fieldName2)) {
                            this.setNotes((String) fieldValue2);
                        } else if ("site".equals(fieldName2)) {
                            // Site assignment is delegated to the helper, and its return string
                            // becomes the current result.
                            worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue2);
                        }
                    }

                } else if ("software_definitions".equals(fieldName)) {
                    // Each definition section first replaces its list, so the payload defines the
                    // full set for that kind and any earlier entries are dropped.
                    this.applications = new ArrayList<LicensedSoftwareDefinition>();
                    for (XMLObjectPair definition : (List<XMLObjectPair>) fieldValue) {
						// Child elements not named definition are skipped.
						if ("definition".equals(definition.getFirst().toString())) {
	                        LicensedApplication la = new LicensedApplication();
	                        parseDefinitionInto(definition, la);
	                        this.addLicensedSoftwareDefinition(la);
						}
                    }
                } else if ("font_definitions".equals(fieldName)) {
                    this.fonts = new ArrayList<LicensedSoftwareDefinition>();
                    for (XMLObjectPair definition : (List<XMLObjectPair>) fieldValue) {
						if ("definition".equals(definition.getFirst().toString())) {
	                        LicensedFont lf = new LicensedFont();
	                        parseDefinitionInto(definition, lf);
	                        addFont(lf);
						}
                    }
                } else if ("plugin_definitions".equals(fieldName)) {
                    this.plugins = new ArrayList<LicensedSoftwareDefinition>();
                    for (XMLObjectPair definition : (List<XMLObjectPair>) fieldValue) {
						if ("definition".equals(definition.getFirst().toString())) {
	                        LicensedPlugin lp = new LicensedPlugin();
	                        parseDefinitionInto(definition, lp);
	                        addPlugin(lp);
						}
                    }
                } else if ("swid_definitions".equals(fieldName)) {
                    worked = this.set_swid_definitions((List<XMLObjectPair>) fieldValue);

                } else if ("licenses".equals(fieldName)) {
                    // Licenses are rebuilt from scratch. A license element with no children still
                    // adds a license with default values.
                    this.softwareLicenses = new ArrayList<LicensedSoftwareLicense>();

                    for (XMLObjectPair field2 : (List<XMLObjectPair>) fieldValue) {
                        String fieldName2 = field2.getFirst();
                        Object fieldValue2 = field2.getSecond();

                        if ("license".equals(fieldName2)) {
                            LicensedSoftwareLicense lsl = new LicensedSoftwareLicense();

                            for (XMLObjectPair p : (List<XMLObjectPair>) fieldValue2) {
                                String fieldName3 = p.getFirst();
                                // Each value is turned to text before matching, so nested
                                // purchasing data is read again from p.getSecond() below instead
                                // of from this string.
                                String fieldValue3 = p.getSecond().toString();

                                if ("serial_number_1".equals(fieldName3)) {
                                    lsl.setSerialNumber1(fieldValue3);
                                } else if ("serial_number_2".equals(fieldName3)) {
                                    lsl.setSerialNumber2(fieldValue3);
                                } else if ("organization_name".equals(fieldName3)) {
                                    lsl.setOrganizationName(fieldValue3);
                                } else if ("registered_to".equals(fieldName3)) {
                                    lsl.setRegisteredTo(fieldValue3);
                                } else if ("license_type".equals(fieldName3)) {
                                    lsl.setLicenseType(fieldValue3);
                                } else if ("license_count".equals(fieldName3)) {
                                    // Non-numeric text throws NumberFormatException, which the
                                    // outer catch turns into the generic assignment error.
                                    lsl.setLicenseCount(Integer.parseInt(fieldValue3));
                                } else if ("notes".equals(fieldName3)) {
                                    lsl.setNotes(fieldValue3);

                                } else if ("purchasing".equals(fieldName3)) {
                                    // Purchasing data is a nested list of pairs; a parse failure
                                    // inside it also reaches the outer catch.
                                    List<XMLObjectPair> purchasing = (List<XMLObjectPair>) p.getSecond();
                                    PurchasingInformation pi = parsePurchasingInfo(purchasing);
                                    lsl.setPurchasingInformation(pi);
                                }
                            }
                            this.addSoftwareLicense(lsl);

                        } else if ("attachments".equals(fieldName2)) {
                        }
                    }

                }
            } catch (Exception e) {
                // The exception is logged with its stack trace before the generic message replaces
                // any earlier result.
                jamfLog.error(e, e);
                worked = "Problem in assignment to licensed software";
            }
        }

        return worked;
    }
    
    /**
     * Processes the SWID children in order and stops at the first field after which the result is
     * non-blank, so a failing tag list prevents any later activation status from being read.
     */
    public String set_swid_definitions(List<XMLObjectPair> fields) {
        String worked = "";
        String fieldName;
        Object fieldValue;

        for (XMLObjectPair field : fields) {
            fieldName = field.getFirst();
            fieldValue = field.getSecond();

            try {
                if ("registration_identifier".equals(fieldName)) {
                    this.setSwidCreatorRegID((String) fieldValue);
                } else if ("software_id_tags".equals(fieldName)) {
                    // Tag definitions are cleared before they are parsed, so a failure leaves only
                    // the tags added before the bad one.
                    this.swidDefs = new ArrayList<LicensedSoftwareSWIDDefinition>();
                    worked = set_software_id_tags((List<XMLObjectPair>) fieldValue);
                } else if ("activation_status".equals(fieldName)) {
                    // Statuses are also cleared first; a payload with an empty activation_status
                    // element therefore accepts every state in isComputerSWIDMember.
                    this.swidActivationStatuses = new ArrayList<SWIDActivationStatus>();
                    worked = set_activation_status((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with swid_definitions";
            }
        }

        return worked;
    }
    
    /**
     * Adds one SWID definition for each non-blank tag value and stops at the first blank one,
     * keeping the tags already added.
     */
    public String set_software_id_tags(List<XMLObjectPair> fields) {
        String worked = "";
        String fieldName;
        Object fieldValue;

        for (XMLObjectPair field : fields) {
            fieldName = field.getFirst();
            fieldValue = field.getSecond();

            try {
                if ("tag".equals(fieldName)) {
                    // A non-string value throws ClassCastException, which is reported as a
                    // software_id_tags problem.
                    String value = (String)fieldValue;
                    if (StringUtils.isNotBlank(value)) {
                        LicensedSoftwareSWIDDefinition tag = new LicensedSoftwareSWIDDefinition();
                        tag.setUniqueID(value);
                        this.getSwidDefs().add(tag);
                    } else {
                        worked = "Problem with blank tag";
                    }
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with software_id_tags";
            }
        }

        return worked;
    }
    
    /**
     * Adds a status for each value found in statusValueList and stops at the first value that is
     * not in it.
     */
    public String set_activation_status(List<XMLObjectPair> fields) {
        String worked = "";
        String fieldName;
        Object fieldValue;

        for (XMLObjectPair field : fields) {
            fieldName = field.getFirst();
            fieldValue = field.getSecond();

            try {
                if ("status".equals(fieldName)) {
                    String value = (String)fieldValue;
                    // Matching is exact and case-sensitive, so trial is rejected while Trial is
                    // accepted.
                    if (statusValueList.contains(value)) {
                        SWIDActivationStatus swidStatus = new SWIDActivationStatus(value);
                        this.getSwidActivationStatuses().add(swidStatus);
                    } else {
                        worked = "Problem with status value in activation_status";
                    }
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with activation_status";
            }
        }

        return worked;
    }

    /**
     * Copies compare_type, name and version from the definition's children into the given object;
     * other child names are ignored.
     */
    @SuppressWarnings("unchecked")
	private void parseDefinitionInto(XMLObjectPair definition,
			LicensedSoftwareDefinition la) {

		for (XMLObjectPair p : (List<XMLObjectPair>) definition.getSecond()) {
			String name = p.getFirst();
			String value = p.getSecond().toString();
			if ("compare_type".equals(name)) {
				// Only the exact text is gives IS; any other value, including an empty one, gives
				// LIKE.
				LicensedSoftwareDefinition.LicensedSoftwareCompareType type = value.equals("is") ? LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS
						: LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE;
				la.setCompareType(type);
			} else if ("name".equals(name)) {
				la.setName(value);
			} else if ("version".equals(name)) {
				la.setVersion(value);
			}
		}
	}

    /**
     * Builds purchasing details from name/value pairs and rethrows parse errors to the caller.
     */
    @SuppressWarnings("unchecked")
	private PurchasingInformation parsePurchasingInfo(
			List<XMLObjectPair> purchasing) throws Exception {
		PurchasingInformation pi = new PurchasingInformation();
		for (XMLObjectPair op : purchasing) {
			String name = op.getFirst();
			String value = op.getSecond().toString();
			if ("is_perpetual".equals(name)) {
				pi.setPurchased("true".equals(value));
			} else if ("is_annual".equals(name)) {
				pi.setLeased("true".equals(value));
			} else if ("po_number".equals(name)) {
				pi.setPoNumber(value);
			} else if ("vendor".equals(name)) {
				pi.setVendor(value);
			} else if ("purchase_price".equals(name)) {
				pi.setPurchasePrice(value);
			} else if ("purchasing_account".equals(name)) {
				pi.setPurchasingAccount((value));
			} else if ("po_date".equals(name) && StringUtils.isNotBlank(value)) {
				pi.setPoDate(APIUtils.getStandardDate(value));
			} else if ("po_date_epoch".equals(name)
					&& StringUtils.isNotBlank(value)) {
				pi.setPoDate(Long.parseLong((value)));
			} else if ("po_date_utc".equals(name)
					&& StringUtils.isNotBlank(value)) {
				pi.setPoDate(APIUtils.getUTCDateTime(value));
			} else if ("license_expires".equals(name)
					&& StringUtils.isNotBlank(value)) {
				pi.setWarrantyDate(APIUtils.getStandardDate(value));
			} else if ("license_expires_epoch".equals(name)
					&& StringUtils.isNotBlank(value)) {
				pi.setWarrantyDate(Long.parseLong((value)));
			} else if ("license_expires_utc".equals(name)
					&& StringUtils.isNotBlank(value)) {
				pi.setWarrantyDate(APIUtils.getUTCDateTime(value));
			} else if ("life_expectancy".equals(name)) {
				// Integer.valueOf throws on blank or non-numeric text, which ends the whole
				// license with the generic error.
				pi.setLifeExpectancy(Integer.valueOf(value));
			} else if ("purchasing_contact".equals(name)) {
				pi.setPurchasingContact((value));
			}
		}
		return pi;
	}

    /**
     * Membership uses equals, so a different instance with the same ID counts as superseded.
     */
    public boolean supersedes(LicensedSoftware ls) {

        synchronized (iSupersede) {
            return iSupersede.contains(ls);
        }

    }

    /**
     * The four mutators lock the list they change; getiSupersede locks the same iSupersede object
     * while it reorders it.
     */
    private void removeFromISupersede(LicensedSoftware ls) {
        synchronized (iSupersede) {
            iSupersede.remove(ls);
        }
    }

    private void addToISupersede(LicensedSoftware ls) {
        synchronized (iSupersede) {
            iSupersede.add(ls);
        }
    }

    private void removeFromSupersededBy(LicensedSoftware ls) {
        synchronized (supersededBy) {
            supersededBy.remove(ls);
        }
    }

    private void addToSupersededBy(LicensedSoftware ls) {
        synchronized (supersededBy) {
            supersededBy.add(ls);
        }
    }

    /**
     * Returns true only when a supersession was recorded. Any earlier relationship between the two
     * records is removed first, so a false result also leaves them unrelated.
     */
    public boolean calculateCompetition(LicensedSoftware ls) {
        //clear any existing relationship between the two, in both directions
        removeFromISupersede(ls);
        removeFromSupersededBy(ls);
        ls.removeFromISupersede(this);
        ls.removeFromSupersededBy(this);

        // Only distinct records, by ID, on the same site are compared; any other pair stays
        // unrelated.
        if (getID() != ls.getID() && ls.getSite().getID() == getSite().getID()) {

            if (getSite().getID() == ls.getSite().getID()) {

                //do not claim that a software definition, which has no definitions, supersedes or is superseded by any other.
                if (!applications.isEmpty() || !fonts.isEmpty() || !plugins.isEmpty()) {
                    // The competitor must also have at least one definition.
                    if (!(ls.applications.isEmpty() && ls.fonts.isEmpty() && ls.plugins.isEmpty())) {

                        // Each kind is compared separately. Two empty lists of the same kind count
                        // as related with direction 0, so they do not affect the vote.
                        Tuple<Boolean, Integer> appsTuple = filesHaveCompetition(applications, ls.applications);
                        Tuple<Boolean, Integer> fontsTuple = filesHaveCompetition(fonts, ls.fonts);
                        Tuple<Boolean, Integer> pluginsTuple = filesHaveCompetition(plugins, ls.plugins);

                        //Each array has a relationship of some kind with the competitor array
                        if (appsTuple.x && fontsTuple.x && pluginsTuple.x) {

                            // Each direction is 1 when this record has more definitions of that
                            // kind, -1 when it has fewer and 0 when the counts are equal.
                            LinkedList<Integer> directions = new LinkedList<Integer>();
                            directions.add(appsTuple.y);
                            directions.add(fontsTuple.y);
                            directions.add(pluginsTuple.y);

                            //ask which array is bigger or the same, then take a vote.
                            //if this side is bigger somewhere, claim the relationship;
                            //if the competitor is bigger somewhere, let the competitor claim it.

                            if (directions.contains(1) && directions.contains(-1)) {
                                return false;//split decision.
                            } else {
                                // For example, this record has apps A and B, the competitor has
                                // app A, and both have no fonts or plug-ins: directions 1, 0 and 0
                                // make this record supersede the competitor.
                                if (directions.contains(1)) {
                                    this.addToISupersede(ls);
                                    ls.addToSupersededBy(this);

                                    return true;
                                } else if (directions.contains(-1)) {
                                    this.addToSupersededBy(ls);
                                    ls.addToISupersede(this);

                                    return true;
                                } else {
                                    return false;//neutral decision from start to finish.
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first value is true when every definition in the shorter list has a matching definition
     * in the longer one; the second gives the direction, which only matters when the first value
     * is true.
     */
    private Tuple<Boolean, Integer> filesHaveCompetition(List<LicensedSoftwareDefinition> myFiles, List<LicensedSoftwareDefinition> competitorFiles) {

        // With equal sizes, myFiles is used as the smaller list.
        List<LicensedSoftwareDefinition> smallerArray = myFiles.size() > competitorFiles.size() ? competitorFiles : myFiles;
        List<LicensedSoftwareDefinition> biggerArray = myFiles.size() > competitorFiles.size() ? myFiles : competitorFiles;
        for (LicensedSoftwareDefinition myFile : smallerArray) {
            boolean foundFile = false;
            boolean isMatch = false;
            for (LicensedSoftwareDefinition competitorFile : biggerArray) {
                // Only the first name match in the bigger list is checked. If its version does not
                // match, later entries with the same name are not tried.
                if (myFile.getName().equalsIgnoreCase(competitorFile.getName())) {
                    foundFile = true;

                    // The rule is taken from the smaller-list definition: is requires equal
                    // versions, ignoring case, and anything else uses containment.
                    if (myFile.getCompareType().toString().equals("is")) {
                        if (myFile.getVersion().equalsIgnoreCase(competitorFile.getVersion())) {
                            isMatch = true;
                        }
                    } else if (myFile.getVersion().toLowerCase().indexOf(competitorFile.getVersion().toLowerCase()) != -1) {
                        isMatch = true;
                    }
                }
                if (foundFile) {
                    break;
                }
            }
            // A name missing from the bigger list, or a version that does not match, ends the
            // comparison with no relationship.
            if (!foundFile || (foundFile && !isMatch)) {
                return new Tuple<Boolean, Integer>(false, -1);
            }
        }

        // An empty smaller list reaches this point directly, so it counts as related to any list
        // of the same kind.
        if (myFiles.size() > competitorFiles.size()) {
            return new Tuple<Boolean, Integer>(true, 1);
        } else if (myFiles.size() < competitorFiles.size()) {
            return new Tuple<Boolean, Integer>(true, -1);
        } else {
            return new Tuple<Boolean, Integer>(true, 0);
        }

    }

    /**
     * Identity depends on the ID alone, so two unsaved records, both with ID -1, are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LicensedSoftware) {
            return ((LicensedSoftware) o).getID() == getID();
        } else {
            return false;
        }
    }

    /**
     * True only when the computer passes the site and platform filters and has every application,
     * font and plug-in definition; a record with no definitions never matches.
     */
    public boolean meetsCriteria(Computer c) {

        // A site ID of -1 on the record accepts computers from any site.
        if (getSite().getID() != -1 && getSite().getID() != c.getSite().getID()) {
            return false;
        }

        // An empty platform, or Any in any case, accepts every platform; otherwise the computer's
        // platform text must match, ignoring case.
        if (!platform.equals("") && !platform.equalsIgnoreCase("any") && !platform.equalsIgnoreCase(c.getPlatform().toString())) {
            return false;
        }

        if (applications.isEmpty() && fonts.isEmpty() && plugins.isEmpty()) {
            return false;
        }

        // All definitions must be present: a single plug-in, application or font that cannot be
        // found fails the whole check.
        for (int i = 0; i < plugins.size(); i++) {
            LicensedSoftwareDefinition so = plugins.get(i);
            boolean missing = true;

            for (ComputerPlugin p : c.getPlugins()) {
                if (so.getName().equalsIgnoreCase(p.getName())) {
                    // An empty definition version accepts any installed version of that name.
                    if (so.getVersion().equals("")) {
                        missing = false;
                        
                        break;
                    } else {
                        if (so.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS) {
                            if (so.getVersion().equalsIgnoreCase(p.getVersion())) {
                                missing = false;
                                break;
                            }
                        } else {
                            // LIKE here passes when the installed version contains the definition
                            // version. For example, definition 5 matches installed 5.1 and also
                            // 15.0.
                            if (p.getVersion().toLowerCase().indexOf(so.getVersion().toLowerCase()) != -1) {
                                missing = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (missing) {
                return false;
            }
        }

        for (int i = 0; i < applications.size(); i++) {

            LicensedSoftwareDefinition so = applications.get(i);
            boolean missing = true;

            for (ComputerApplication a : c.getApplications()) {
                if (so.getName().equalsIgnoreCase(a.getName())) {

                    // Skipping a store-flagged copy lets another copy with the same name still
                    // satisfy the definition.
                    if (isExcludeMacAppStoreApps() && a.isMacAppStore()) {
                        continue;
                    }

                    if (so.getVersion().equals("")) {
                        missing = false;
                        break;
                    } else {
                        if (so.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS) {
                            if (so.getVersion().equalsIgnoreCase(a.getVersion())) {
                                missing = false;
                                break;
                            }
                        } else {
                            if (a.getVersion().toLowerCase().indexOf(so.getVersion().toLowerCase()) != -1) {
                                missing = false;
                                break;
                            }

                        }
                    }
                }
            }

            if (missing) {
                return false;
            }
        }



        // Fonts follow the same name and version rules as plug-ins, with no store exclusion.
        for (int i = 0; i < fonts.size(); i++) {
            LicensedSoftwareDefinition so = fonts.get(i);
            boolean missing = true;

            for (ComputerFont f : c.getFonts()) {
                if (so.getName().equalsIgnoreCase(f.getName())) {

                    if (so.getVersion().equals("")) {
                        missing = false;
                        break;
                    } else {
                        if (so.getCompareType() == LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS) {
                            if (so.getVersion().equalsIgnoreCase(f.getVersion())) {
                                missing = false;
                                break;
                            }
                        } else {
                            if (f.getVersion().toLowerCase().indexOf(so.getVersion().toLowerCase()) != -1) {
                                missing = false;
                                break;
                            }

                        }
                    }
                }
            }

            if (missing) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends the license violation event for this record, naming the computer whose addition went
     * over the limit.
     */
    private void sendEmailViolationNotice(final int computerID) {
        // The notification service takes its subject and message from the callback. The counts are
        // read at the moment getMessage runs, not when the notice is queued.
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.SOFTWARE_LICENSE_VIOLATION, this, new UserNotificationService.UserNotificationCallback() {

            public String getSubject() {
                return "Licensed Software Violation: " + LicensedSoftware.this.getName();
            }

            public String getMessage() {
                int totalLicenses = LicensedSoftware.this.getTotalLicenseCount();
                int totalComputers = LicensedSoftware.this.getComputerIDs().size();
                // For example, 16 tracked computers and 15 licenses give an overage of 1, and the
                // plural s is dropped when a count equals 1.
                int totalOverage = totalComputers - totalLicenses;
                // The computer lookup can return null; the sentence naming it is then left out.
                ComputerShell violater = ComputerHelper.getComputerByID(computerID);
                StringBuilder message = new StringBuilder();

                message.append("The licensed software named \"");
                message.append(LicensedSoftware.this.getName());
                message.append("\" indicates that your organization owns ");
                message.append(totalLicenses);
                message.append(" license");
                message.append(totalLicenses != 1 ? "s" : "");
                message.append(". The JSS is now tracking ");
                message.append(totalComputers);
                message.append(" computer");
                message.append(totalComputers != 1 ? "s" : "");
                message.append(" that meet the criteria for \"");
                message.append(LicensedSoftware.this.getName());
                message.append("\". You are over your license count by ");
                message.append(totalOverage);
                message.append(" license");
                message.append(totalOverage != 1 ? "s" : "");
                message.append(".");

                if (violater != null) {
                    message.append(" The computer named \"");
                    message.append(violater.getName());
                    message.append("\" was the last computer to count against ");
                    message.append(totalLicenses != 1 ? "these" : "this");
                    message.append(" license");
                    message.append(totalLicenses != 1 ? "s" : "");
                    message.append(".");
                }

                return message.toString();
            }
        });
    }

    /**
     * Widens access for getCopy; the object is cloned by the superclass implementation.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean isUploadAllowed() {
        return true;
    }

    /**
     * Accepts only names ending in .xml, matched case-sensitively, and fills this record from the
     * uploaded template. Parse and read failures both report the same message.
     */
    @Override
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
        if (fileItem.getName().endsWith(".xml")) {
            try {
                LicensedSoftwareHelper.createLicensedSoftwareFromTemplate(fileItem.getInputStream(), this);
                return true;
            } catch (JAXBException e) {
                fileUploadInformation.setErrorMessage("The file could not be parsed.");
                return false;
            } catch (IOException e) {
                fileUploadInformation.setErrorMessage("The file could not be parsed.");
                return false;
            }
        } else {
            fileUploadInformation.setErrorMessage("The file must have a .xml file extension");
            return false;
        }
    }

    /**
     * True when any license type equals Site License exactly, including case.
     */
    public boolean hasSiteLicenses() {
        for (LicensedSoftwareLicense lsl : softwareLicenses) {
            if ("Site License".equals(lsl.getLicenseType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> getDashboardData(DashboardContext context) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * For example, ID 7 gives licensedSoftware.html?id=7&o=r.
     */
    @Override
    public String getDashboardObjectLink() {
        return "licensedSoftware.html?id=" + getID() + "&o=r";
    }
}
