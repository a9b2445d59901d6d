/*
 * Carries the patch service's description of one software title and plugs it into the generic
 * CRUDObject handling. init names the privileges and display names. create, update and delete each
 * build a new SoftwareTitleSummaryHelper and pass it this object with the acting account; read
 * passes only the id. Equality and hashing use the seven summary fields and ignore the id.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Objects;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import org.joda.time.Instant;

/**
 * What the patch service tells about a software title before it is added: its id there (nameId),
 * name, publisher, when it last changed, its latest version and the application it stands for.
 * Summaries are only held in memory (SoftwareTitleSummaryHelper); the id is the title's place in
 * the last listing.
 */
public class SoftwareTitleSummary extends CRUDObject
{
    /**
     * Stays -1 until setID assigns a value; read passes this value to the helper.
     */
    private int id = -1;
    private String nameId;
    private String name;
    private String publisher;
    private Instant lastUpdated;
    private String latestVersion;
    private String appName;
    private String bundleId;

    /**
     * This form leaves every summary field null and only runs init.
     */
    public SoftwareTitleSummary()
    {
        init();
    }

    public SoftwareTitleSummary(String nameId, String name, String publisher, Instant lastUpdated, String latestVersion,
                                String appName, String bundleId)
    {
        // init runs here too, before the fields are set, so the privilege names are present
        // however the object is made.
        init();
        this.nameId = nameId;
        this.name = name;
        this.publisher = publisher;
        this.lastUpdated = lastUpdated;
        this.latestVersion = latestVersion;
        this.appName = appName;
        this.bundleId = bundleId;
    }

    @Override
    protected void init()
    {
        privilegeCreate = "Create Patch Management Software Titles";
        privilegeRead = "Read Patch Management Software Titles";
        privilegeUpdate = "Update Patch Management Software Titles";
        privilegeDelete = "Delete Patch Management Software Titles";

        humanReadableName = "Software Title";
        humanReadableNamePlural = "Software Titles";
    }

    @Override
    public boolean create(Account user)
    {
        // A new helper is created for each call; the summary keeps no helper of its own.
        return new SoftwareTitleSummaryHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // Looks the summary up through the helper by getID() alone and returns that object; this
        // instance is not changed.
        return new SoftwareTitleSummaryHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new SoftwareTitleSummaryHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new SoftwareTitleSummaryHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_PATCH_SOFTWARE_TITLE_SUMMARY;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Only name, publisher and latest version appear. nameId, lastUpdated, appName and
        // bundleId are left out.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Publisher", getPublisher(), false);
        description.addAttribute("Latest Version", getLatestVersion(), false);
        return description.toString();
    }

    public String getNameId()
    {
        return nameId;
    }

    public void setNameId(String nameId)
    {
        this.nameId = nameId;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public Instant getLastUpdated()
    {
        return lastUpdated;
    }

    public void setLastUpdated(Instant lastUpdated)
    {
        this.lastUpdated = lastUpdated;
    }

    public String getLatestVersion()
    {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion)
    {
        this.latestVersion = latestVersion;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getBundleId()
    {
        return bundleId;
    }

    public void setBundleId(String bundleId)
    {
        this.bundleId = bundleId;
    }

    /**
     * Covers the summary fields only, not the id, which is just a position in a listing.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(nameId, name, publisher, lastUpdated, latestVersion, appName, bundleId);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can equal a
        // plain summary when all seven fields match.
        if (!(obj instanceof SoftwareTitleSummary))
        {
            return false;
        }
        SoftwareTitleSummary other = (SoftwareTitleSummary) obj;
        // lastUpdated is compared with Instant.equals, so the two times must fall on the same
        // millisecond.
        return Objects.equal(nameId, other.nameId) && Objects.equal(name, other.name)
                && Objects.equal(publisher, other.publisher) && Objects.equal(lastUpdated, other.lastUpdated)
                && Objects.equal(latestVersion, other.latestVersion) && Objects.equal(appName, other.appName)
                && Objects.equal(bundleId, other.bundleId);
    }

    @Override
    public String toString()
    {
        // appName and bundleId are not part of the string form.
        return "SoftwareTitleSummary [nameId=" + nameId + ", name=" + name + ", publisher=" + publisher
                + ", lastUpdated=" + lastUpdated + ", latestVersion=" + latestVersion + "]";
    }
}
