/*
 * Holds a patch-tracked software title: the summary fields inherited from SoftwareTitleSummary
 * plus a local id, a category id and four notification flags. setSoftwareTitleSummary copies
 * remote summary fields onto the title, while getSoftwareTitleSummary hands back the same object
 * rather than a copy. Equality and hashing cover every local field on top of the superclass, and
 * ordering is by name. Two static helpers let lists of titles be indexed by name id or grouped by
 * category id.
 */
package com.pelreren.jss.patch;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.List;

import javax.annotation.Nullable;

public class BaseSoftwareTitle extends SoftwareTitleSummary implements Comparable<BaseSoftwareTitle>
{
    /**
     * Both ids stay at -1 until set, so titles never given a category are grouped under key -1 by
     * getSoftwareTitlesByCategoryID.
     */
    private int id = -1;
    private int categoryID = -1;
    private boolean notifyForNewPatch = false;
    private boolean updateForNewPatch = false;
    /**
     * Web and email notifications default on, while the two new-patch flags default off.
     */
    private boolean webNotificationForUpdatedSoftware = true;
    private boolean emailNotificationForUpdatedSoftware = true;

    public BaseSoftwareTitle()
    {
        init();
    }

    public SoftwareTitleSummary getSoftwareTitleSummary()
    {
        // Returns this object itself, so setters called on the result change this title.
        return this;
    }

    public void setSoftwareTitleSummary(SoftwareTitleSummary softwareTitleSummary)
    {
        // Copies seven summary fields; the id, category and notification flags of this title are
        // left as they were.
        setNameId(softwareTitleSummary.getNameId());
        setName(softwareTitleSummary.getName());
        setPublisher(softwareTitleSummary.getPublisher());
        setLastUpdated(softwareTitleSummary.getLastUpdated());
        setLatestVersion(softwareTitleSummary.getLatestVersion());
        setAppName(softwareTitleSummary.getAppName());
        setBundleId(softwareTitleSummary.getBundleId());
    }

    public void setCategoryID(int categoryID)
    {
        this.categoryID = categoryID;
    }

    public int getCategoryID()
    {
        return categoryID;
    }

    public boolean isNotifyForNewPatch()
    {
        return notifyForNewPatch;
    }

    public void setNotifyForNewPatch(boolean notifyForNewPatch)
    {
        this.notifyForNewPatch = notifyForNewPatch;
    }

    public boolean isUpdateForNewPatch()
    {
        return updateForNewPatch;
    }

    public void setUpdateForNewPatch(boolean updateForNewPatch)
    {
        this.updateForNewPatch = updateForNewPatch;
    }

    public boolean isWebNotificationForUpdatedSoftware()
    {
        return webNotificationForUpdatedSoftware;
    }

    public void setWebNotificationForUpdatedSoftware(boolean webNotificationForUpdatedSoftware)
    {
        this.webNotificationForUpdatedSoftware = webNotificationForUpdatedSoftware;
    }

    public boolean isEmailNotificationForUpdatedSoftware()
    {
        return emailNotificationForUpdatedSoftware;
    }

    public void setEmailNotificationForUpdatedSoftware(boolean emailNotificationForUpdatedSoftware)
    {
        this.emailNotificationForUpdatedSoftware = emailNotificationForUpdatedSoftware;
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
    public int getObjectID()
    {
        // Every instance reports the software-title object type, whatever its category or id.
        return ObjectConstants.TYPE_SOFTWARE_TITLE;
    }

    @Override
    public boolean isViewableInSites()
    {
        return true;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // The description lists ID, name and the category looked up by id, then a section break,
        // then the web and email flags; the two new-patch flags are not included.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        
        description.addAttribute("ID", getID());
        description.addAttribute("Name", getName(), false);
        description.addAttribute("Category", CategoryHelper.getCategoryByID(getCategoryID()));

        description.addSectionBreak();

        description.addAttribute("JSS Notification", isWebNotificationForUpdatedSoftware());
        description.addAttribute("Email Notification", isEmailNotificationForUpdatedSoftware());

        return description.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + categoryID;
        // Booleans use the 1231/1237 pair that Boolean.hashCode uses, so true and false contribute
        // distinct values.
        result = prime * result + (emailNotificationForUpdatedSoftware ? 1231 : 1237);
        result = prime * result + id;
        result = prime * result + (notifyForNewPatch ? 1231 : 1237);
        result = prime * result + (updateForNewPatch ? 1231 : 1237);
        result = prime * result + (webNotificationForUpdatedSoftware ? 1231 : 1237);
        result = prime * result + super.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Compares classes exactly rather than using instanceof, so an instance of a subclass
        // never equals a BaseSoftwareTitle even with identical fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        BaseSoftwareTitle other = (BaseSoftwareTitle) obj;
        
        // Every local field must match; the superclass comparison covers the inherited summary
        // fields.
        if (categoryID != other.categoryID)
        {
            return false;
        }
        if (emailNotificationForUpdatedSoftware != other.emailNotificationForUpdatedSoftware)
        {
            return false;
        }
        if (id != other.id)
        {
            return false;
        }
        if (notifyForNewPatch != other.notifyForNewPatch)
        {
            return false;
        }
        if (updateForNewPatch != other.updateForNewPatch)
        {
            return false;
        }
        if (webNotificationForUpdatedSoftware != other.webNotificationForUpdatedSoftware)
        {
            return false;
        }

        return super.equals(obj);
    }

    /**
     * Key function for indexing titles by name id, for example with Maps.uniqueIndex as
     * PatchNationService does to find titles already in use.
     */
    public static final Function<BaseSoftwareTitle, String> TO_SOFTWARE_NAME_ID =
        new Function<BaseSoftwareTitle, String>()
        {

            @Override
            public String apply(BaseSoftwareTitle input)
            {
                return input.getNameId();
            }

        };

    /**
     * Creates an ImmutableListMultimap organized by category id.
     */
    public static ImmutableListMultimap<Integer, BaseSoftwareTitle> getSoftwareTitlesByCategoryID(
        List<BaseSoftwareTitle> softwareTitles)
    {
        // Multimaps.index keeps input order within each key and returns an immutable result; the
        // int category id is boxed, so the key is never null. Titles with categories 3, -1, 3 give
        // key 3 mapping to the first and third titles and key -1 to the second.
        return Multimaps.index(softwareTitles, new Function<BaseSoftwareTitle, Integer>()
        {

            @Override
            @Nullable
            public Integer apply(@Nullable BaseSoftwareTitle softwareTitle)
            {
                return softwareTitle.getCategoryID();
            }
        });
    }

    @Override
    public int compareTo(BaseSoftwareTitle other)
    {
        // Uses String.compareTo, which is case-sensitive: uppercase letters sort before lowercase,
        // so "Zebra" comes before "acme".
        return getName().compareTo(other.getName());
    }
    
}
