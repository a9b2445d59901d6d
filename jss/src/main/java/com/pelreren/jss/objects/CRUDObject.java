package com.pelreren.jss.objects;

import com.google.common.base.Function;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.site.MultiSiteable;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteDelegate;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;

/**
 * Base of every stored object. A subclass names its privileges and display names in init(), and
 * stores and reads itself through its CRUDHelper from create, read, update and delete. An object
 * that is not yet stored has the ID -1.
 */
public abstract class CRUDObject implements MultiSiteable {

    private static Logger jamfLog = Logger.getLogger(CRUDObject.class);

    /**
     * For Guava transforms, e.g. the IDs of objects for an IN list.
     */
    public static final Function<CRUDObject, Integer> TO_ID = new Function<CRUDObject, Integer>() {
        @Override
        public Integer apply(CRUDObject input) {
            return input.getID();
        }
    };

    public static final Function<CRUDObject, String> TO_NAME = new Function<CRUDObject, String>() {
        @Override
        public String apply(CRUDObject input) {
            return input.getName();
        }
    };

    /**
     * The privileges an account needs for each operation; an empty privilege is not checked.
     */
    protected String privilegeCreate = "";
    protected String privilegeRead = "";
    protected String privilegeUpdate = "";
    protected String privilegeDelete = "";

    /**
     * Used in log and error messages and as the API name when apiResourceName is empty.
     */
    protected String humanReadableName = "";
    protected String humanReadableNamePlural = "";

    /**
     * The name of the object in the API; the human readable name when left empty.
     */
    protected String apiResourceName = "";

    /**
     * Whether the object can belong to sites.
     */
    protected boolean siteAware = false;

    protected boolean availableToDashboard = false;

    /**
     * Another object whose privileges stand for this object's, or null.
     */
    private CRUDObject inheritPrivilegesFromObject = null;

    /**
     * The sites being edited; null while the stored sites apply.
     */
    private SiteDelegate siteDelegateForEdit = null;

    /**
     * getDisplayFieldValues returns this list itself, so callers fill it in place.
     */
    private List<Object> displayFieldValues = new ArrayList<Object>();
    private boolean displayFieldEnabled = true;

    /**
     * Null until CRUDObjectHistory.getLastModified finds a history row for this object.
     */
    private CRUDObjectHistory lastChangeManagement = null;

    private String randomIdentifier = null;

    /**
     * Sets the privileges and the display names.
     */
    protected abstract void init();

    public abstract boolean create(Account userAccount);

    public abstract CRUDObject read(Account userAccount);

    public abstract boolean update(Account userAccount);

    /**
     * Updates the object, telling its helper what changed; without an override a plain update.
     */
    public boolean update(Account userAccount, CRUDHelper.UpdateCriteria... criteria) {
        // The criteria are ignored unless a subclass overrides this.
        return update(userAccount);
    }

    public abstract boolean delete(Account userAccount);

    public abstract int getID();

    public abstract void setID(int id);

    public abstract String getName();

    public abstract void setName(String name);

    /**
     * The type ID of the object (see ObjectConstants).
     */
    public abstract int getObjectID();

    /**
     * A description of the object for logs and history, in HTML when html is true.
     */
    public abstract String getObjectDescription(boolean html);

    /**
     * Creates the object when it is not stored yet (ID -1), else updates it.
     */
    public boolean save(Account userAccount) {
        // Only -1 counts as unsaved. An ID of 0 or another negative goes to update.
        if (getID() == -1) {
            return create(userAccount);
        }
        return update(userAccount);
    }

    /**
     * A shallow copy made by clone, or null when the class cannot be cloned.
     */
    public CRUDObject getCopy() {
        try {
            // Object.clone throws unless the subclass implements Cloneable. The copy shares
            // displayFieldValues, the edit delegate and the inherit-from object with the original.
            return (CRUDObject) clone();
        } catch (CloneNotSupportedException e) {
            jamfLog.error("Unable to copy " + getHumanReadableName() + " " + getID() + ": " + e);
            return null;
        }
    }

    /**
     * Stored objects are equal when they are of the same class and have the same ID, however often
     * they were read; an object not stored yet (ID -1) is equal only to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class must match, so a subclass instance never equals a parent-class instance
        // with the same ID.
        if (obj == null || getClass() != obj.getClass() || getID() == -1) {
            return false;
        }
        return getID() == ((CRUDObject) obj).getID();
    }

    @Override
    public int hashCode() {
        // Matches equals: unsaved objects use the identity hash and stored ones their ID. An
        // object placed in a hash set at ID -1 and then given ID 12 gets a new hash and is no
        // longer found there.
        return getID() == -1 ? super.hashCode() : getID();
    }

    // ---------------------------------------------------------------------------------------------
    // Names
    // ---------------------------------------------------------------------------------------------

    public String getHumanReadableName() {
        return humanReadableName;
    }

    public String getHumanReadableNamePlural() {
        return humanReadableNamePlural;
    }

    public String getAPIResourceName() {
        // An empty apiResourceName falls back to humanReadableName, so both empty gives "".
        return apiResourceName.isEmpty() ? getHumanReadableName() : apiResourceName;
    }

    public String getLocalizedName(HttpServletRequest request) {
        return LocalizationUtils.getLocalizedName(this, request);
    }

    public String getLocalizedPluralName(HttpServletRequest request) {
        return LocalizationUtils.getLocalizedPluralName(this, request);
    }

    /**
     * The name shown in lists.
     */
    public String getNameForList() {
        return getName();
    }

    /**
     * The type and ID together, such as "3_12" (see JamfUID).
     */
    public String getUID() {
        return JamfUID.toString(getID(), getObjectID());
    }

    /**
     * Tells apart the runs of an assistant on objects of one class kept in the session; null until
     * a run starts.
     */
    public String getRandomIdentifier() {
        return randomIdentifier;
    }

    public void setRandomIdentifer(String randomIdentifier) {
        this.randomIdentifier = randomIdentifier;
    }

    public void generateRandomIdentifier() {
        randomIdentifier = UUID.randomUUID().toString();
    }

    /**
     * The key under which the object is kept in the session while it is edited.
     */
    public String getSessionIdentifier() {
        // Every unsaved object of one class gets the same key, ending in ":-1", so two new objects
        // of one class collide here.
        return getClass().getName() + ":" + getID();
    }

    /**
     * The link to the object's page, e.g. "policies.html?id=3&o=r"; null when no page shows this
     * kind of object.
     */
    public String getHyperlink() {
        return getHyperlink('r');
    }

    /**
     * The link to the object's page in the given operation ('r' read, 'u' update...), with the
     * extra parameters.
     */
    public String getHyperlink(char operation, NameValuePair... parameters) {
        HTMLResponse<? extends CRUDObject> response = HTMLResponse.getHTMLResponse(this);
        if (response == null) {
            return null;
        }
        // An unsaved object gets "?id=-1".
        StringBuilder link = new StringBuilder(response.getRespondToURI())
                .append("?id=").append(getID())
                .append("&o=").append(operation);
        // Null or empty parameters add nothing. Otherwise they are form-encoded in UTF-8 and
        // follow the o parameter.
        if (parameters != null && parameters.length > 0) {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            for (NameValuePair parameter : parameters) {
                list.add(parameter);
            }
            link.append("&").append(URLEncodedUtils.format(list, "UTF-8"));
        }
        return link.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Privileges
    // ---------------------------------------------------------------------------------------------

    public String getPrivilegeCreate() {
        // Follows the inherit-from chain to its end, so the chain must not loop back on itself.
        return inheritPrivilegesFromObject != null ? inheritPrivilegesFromObject.getPrivilegeCreate() : privilegeCreate;
    }

    public String getPrivilegeRead() {
        return inheritPrivilegesFromObject != null ? inheritPrivilegesFromObject.getPrivilegeRead() : privilegeRead;
    }

    public String getPrivilegeUpdate() {
        return inheritPrivilegesFromObject != null ? inheritPrivilegesFromObject.getPrivilegeUpdate() : privilegeUpdate;
    }

    public String getPrivilegeDelete() {
        return inheritPrivilegesFromObject != null ? inheritPrivilegesFromObject.getPrivilegeDelete() : privilegeDelete;
    }

    /**
     * The four privileges, create, read, update and delete, in that order.
     */
    public List<String> getCRUDPrivileges() {
        List<String> privileges = new ArrayList<String>();
        privileges.add(getPrivilegeCreate());
        privileges.add(getPrivilegeRead());
        privileges.add(getPrivilegeUpdate());
        privileges.add(getPrivilegeDelete());
        return privileges;
    }

    /**
     * True when one privilege stands for every operation.
     */
    public boolean isPrivilegesAreEqual() {
        // All four empty also counts as equal.
        return getPrivilegeCreate().equals(getPrivilegeRead())
                && getPrivilegeCreate().equals(getPrivilegeUpdate())
                && getPrivilegeCreate().equals(getPrivilegeDelete());
    }

    /**
     * True for objects whose privileges come from an action rather than their own.
     */
    public boolean isPrivilegesFromAction() {
        return false;
    }

    public CRUDObject getInheritPrivilegesFromObject() {
        return inheritPrivilegesFromObject;
    }

    public void setInheritPrivilegesFromObject(CRUDObject inheritPrivilegesFromObject) {
        this.inheritPrivilegesFromObject = inheritPrivilegesFromObject;
    }

    /**
     * A one-to-one object is a single setting that exists once: it is read and updated, but never
     * created or deleted, so it has no create or delete privilege.
     */
    public boolean isOneToOneObject() {
        // For example, create "" and delete "" with a non-empty update privilege gives true. Read
        // is not considered.
        return getPrivilegeCreate().isEmpty() && getPrivilegeDelete().isEmpty() && !getPrivilegeUpdate().isEmpty();
    }

    // ---------------------------------------------------------------------------------------------
    // Sites
    // ---------------------------------------------------------------------------------------------

    /**
     * The sites of the object, looked up by the object's own type and ID; subclasses whose sites
     * follow another object return a delegate for that object.
     */
    public SiteDelegate getSiteDelegate() {
        // Builds a new delegate on each call; only the edit delegate is kept.
        return new SiteDelegate(getID(), getObjectID(), siteAware);
    }

    private SiteDelegate getSiteDelegateForEdit() {
        // The first edit call fixes the delegate. No method here clears it, so from then on reads
        // see the edited sites.
        if (siteDelegateForEdit == null) {
            siteDelegateForEdit = getSiteDelegate();
        }
        return siteDelegateForEdit;
    }

    private SiteDelegate getSiteDelegateForRead() {
        // Reading never creates the edit delegate, so sites that are only read are not kept.
        return siteDelegateForEdit != null ? siteDelegateForEdit : getSiteDelegate();
    }

    @Override
    public boolean isSiteAware() {
        return siteAware;
    }

    @Override
    public boolean isViewableInSites() {
        return isSiteAware();
    }

    /**
     * Starts an edit from the stored sites.
     */
    @Override
    public void initializeSitesForEdit() {
        getSiteDelegateForEdit().initializeSitesForEdit();
    }

    @Override
    public Site getSite() {
        return getSiteDelegateForRead().getSite();
    }

    @Override
    public Sites getSites() {
        return getSiteDelegateForRead().getSites();
    }

    @Override
    public void setSiteForEdit(Site site) {
        getSiteDelegateForEdit().setSiteForEdit(site);
    }

    /**
     * -1 stands for no site.
     */
    public void setSiteForEdit(int siteID) {
        getSiteDelegateForEdit().setSiteForEdit(siteID);
    }

    public void setSiteForEdit(String siteID) {
        getSiteDelegateForEdit().setSiteForEdit(siteID);
    }

    @Override
    public void setSitesForEdit(Sites sites) {
        getSiteDelegateForEdit().setSitesForEdit(sites);
    }

    @Override
    public boolean containsSite(Site site) {
        return getSites().containsSite(site);
    }

    @Override
    public SiteDependencies getSiteDependencies() {
        return getSiteDelegateForRead().getSiteDependencies();
    }

    /**
     * For devices: when the device's sites are refreshed, the device leaves the individual scope
     * of every deployable object that belongs to a site it is no longer in.
     */
    public class DeviceSiteDependency implements SiteDependency {
        @Override
        public void processDependency(User user, Sites sites) {
            // Null sites leave every scope unchanged.
            if (sites == null) {
                return;
            }
            for (CRUDHelper<? extends CRUDObject> helper : CRUDHelper.getCRUDHelpers()) {
                // Only helpers whose parent object is deployable are processed; all others are
                // skipped.
                if (helper.getParentObject() instanceof DeployableObject) {
                    DeployableObject.removeFromScopesOutsideSites(helper, CRUDObject.this, sites);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Lists, dependencies, uploads and history
    // ---------------------------------------------------------------------------------------------

    /**
     * The values shown in the columns of the object's list page (text, links, dates).
     */
    public List<Object> getDisplayFieldValues() {
        return displayFieldValues;
    }

    public boolean isDisplayFieldEnabled() {
        return displayFieldEnabled;
    }

    /**
     * Whether the object's row in the list page is shown as enabled.
     */
    public void setDisplayFieldEnabled(boolean displayFieldEnabled) {
        this.displayFieldEnabled = displayFieldEnabled;
    }

    public boolean isAvailableToDashboard() {
        return availableToDashboard;
    }

    /**
     * The stored objects that depend on this one, as the CRUD helpers report them; an object with
     * dependencies cannot simply be deleted.
     */
    public List<? extends CRUDObject> getDependencies() {
        List<CRUDObject> dependencies = new ArrayList<CRUDObject>();
        for (CRUDHelper<? extends CRUDObject> helper : CRUDHelper.getCRUDHelpers()) {
            // Results are concatenated in helper order without removing duplicates, so one object
            // reported by two helpers appears twice.
            dependencies.addAll(helper.getDependsOn(this));
        }
        return dependencies;
    }

    /**
     * Whether files can be uploaded to the object.
     */
    public boolean isUploadAllowed() {
        return false;
    }

    /**
     * Takes a file uploaded to the object while it is edited. Objects that accept files override
     * this; the others report the upload as failed.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadStats, Map<String, String> parameters) {
        // Nothing is stored. The caller sees only the error message set on fileUploadStats.
        jamfLog.warn(getHumanReadableName() + " does not accept the uploaded file " + fileItem.getName());
        fileUploadStats.setErrorMessage("Files cannot be uploaded to this " + getHumanReadableName());
    }

    /**
     * Fills the object from an uploaded file; false when the object cannot be made from a file.
     */
    public boolean initFromFile(FileItem fileItem, FileUploadListener.FileUploadStats fileUploadStats) {
        fileUploadStats.setErrorMessage("A " + getHumanReadableName() + " cannot be created from a file");
        return false;
    }

    public CRUDObjectHistory getLastChangeManagement() {
        return lastChangeManagement;
    }

    public void setLastChangeManagement(CRUDObjectHistory lastChangeManagement) {
        this.lastChangeManagement = lastChangeManagement;
    }
}
