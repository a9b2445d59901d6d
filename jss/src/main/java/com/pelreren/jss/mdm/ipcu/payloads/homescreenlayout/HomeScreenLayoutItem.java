/*
 * Base for the entries of a home screen layout, storing type, display name and a type-specific
 * identifier in its DefaultData map. The static from methods pick the subclass by the Type value,
 * and each subclass maps the identifier to its own key. Equality and hashing use only type and
 * identifier, which container lookups, duplicate checks and set differences in this package depend
 * on.
 */
package com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("GwtInconsistentSerializableClass")
public abstract class HomeScreenLayoutItem extends DefaultData
{
    private static final long serialVersionUID = 1L;

    protected HomeScreenLayoutItem(DefaultData data)
    {
        // The Identifier value is passed only as a fallback; each subclass first looks for its own
        // key, BundleID, URL or DisplayName.
        this.setType((String) data.get("Type"));
        this.setDisplayName((String) data.get("DisplayName"));
        this.setIdentifier(data, (String) data.get("Identifier"));
    }

    public static HomeScreenLayoutItem from(Node n)
    {
        return from(new DefaultData(n));
    }

    public static HomeScreenLayoutItem from(String type, String bundleId, String displayName)
    {
        DefaultData defaultData = new DefaultData();
        defaultData.put("Type", type);
        defaultData.put("Identifier", bundleId);
        defaultData.put("DisplayName", displayName);
        return from(defaultData);
    }

    public static HomeScreenLayoutItem from(DefaultData data)
    {
        String type = (String) data.get("Type");
        // Type matching is exact and case-sensitive; any other value, including null, yields null,
        // which callers skip.
        if ("Application".equals(type))
        {
            return new Application(data);
        }
        else if ("WebClip".equals(type))
        {
            return new WebClip(data);
        }
        else if ("Folder".equals(type))
        {
            return new Folder(data);
        }

        return null;
    }

    public abstract String
    getIdentifier();

    public abstract void
    setIdentifier(DefaultData data, String defaultIdentifier);

    public abstract void
    writeSetting(Document xmldoc, Element root);

    public HomeScreenLayoutItem
    copyOf(HomeScreenLayoutItem other)
    {
        this.setDisplayName(other.getDisplayName());
        // Reads the subclass's own key from other, so an Application copies other's BundleID.
        this.setIdentifier(other, " "); // never set identifier to null
        return this;
    }

    public String
    getType()
    {
        return (String) get("Type");
    }

    public void
    setType(String type)
    {
        put("Type", type);
    }

    public String
    getDisplayName()
    {
        return (String) get("DisplayName");
    }

    public void
    setDisplayName(String displayName)
    {
        put("DisplayName", displayName);
    }

    @SuppressWarnings({"MethodWithMoreThanThreeNegations", "InstanceofInterfaces", "LawOfDemeter"})
    @Override
    public boolean
    equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Requiring the same runtime class means an Application and a WebClip never compare equal,
        // even with the same identifier.
        if (obj == null || this.getClass() != obj.getClass())
        {
            return false;
        }

        if ((obj instanceof HomeScreenLayoutItem))
        {
            HomeScreenLayoutItem other = (HomeScreenLayoutItem) obj;
            return this.getType().equals(other.getType()) && this.getIdentifier().equals(other.getIdentifier());
        }

        return false;
    }

    @SuppressWarnings("LawOfDemeter")
    @Override
    public int
    hashCode()
    {
        final int prime = 31;
        // Mirrors equals by hashing only type and identifier, 31 times the type's hash plus the
        // identifier's hash, so equal items fall into the same hash bucket.
        int result = getType() == null ? 0 : this.getType().hashCode();
        result = prime * result + (getIdentifier() == null ? 0 : this.getIdentifier().hashCode());
        return result;
    }
}
