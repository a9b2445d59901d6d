/*
 * Holds one dock item's id, name, type, path and plist contents, and forwards create, read, update
 * and delete to a DockItemHelper fetched lazily from the Spring bridge. Equality and hashing use
 * the name alone. Contents can be set raw, from bytes, or generated from name, type and path, and
 * the helper regenerates them that way on every create and update. set_dock_item applies fields
 * parsed from API XML and returns the first problem as a message, with an empty string meaning
 * success.
 */
package com.pelreren.jss.objects.dockitem;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DockItem extends CRUDObject implements Cloneable {
    private static final Logger jamfLog = Logger.getLogger(DockItem.class);
    private DockItemHelper dockItemHelper;
    /**
     * -1 marks an item not yet saved; DockItemToDockItemEntityTransformer sends it as a null id,
     * and getDockItemByID returns null for it.
     */
    private int id = -1;
    private String name = "";
    private String type = "";
    private String path = "";
    private String contents = "";

    /**
     * Fills the privilege and display-name fields inherited from CRUDObject; both constructors
     * call it first.
     */
    protected void init() {
        privilegeCreate = "Create Dock Items";
        privilegeRead = "Read Dock Items";
        privilegeUpdate = "Update Dock Items";
        privilegeDelete = "Delete Dock Items";
        humanReadableName = "Dock Item";
        humanReadableNamePlural = "Dock Items";
    }

    public DockItem() {
        init();
    }

    public DockItem(Integer dockItemId, String dockItemType, String dockItemName, String dockItemPath, String dockItemContents) {
        init();
        this.id = dockItemId;
        this.type = dockItemType;
        this.name = dockItemName;
        this.path = dockItemPath;
        this.contents = dockItemContents;
    }

    /**
     * Uses only the name, as equals does, so two items with the same name but ids 3 and 7 hash and
     * compare as equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DockItem other = (DockItem) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public boolean create(Account user) {
        return getDockItemHelper().create(this, user);
    }

    /**
     * Returns the item the helper loads for this id instead of refreshing this instance.
     */
    public CRUDObject read(Account user) {
        return getDockItemHelper().read(getID(), user);
    }

    public boolean update(Account user) {
        return getDockItemHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return getDockItemHelper().delete(this, user);
    }

    public int getID() {
        return id;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_DOCK_ITEM;
    }

    public String getName() {
        return name;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContents() {
        return contents;
    }

    /**
     * Strips the two-character text sequences backslash-t and backslash-n, not real tab or newline
     * characters.
     */
    public String getViewableContents() {
        String ppd = new String(contents);
        ppd = ppd.replace("\\t", "");
        ppd = ppd.replace("\\n", "");
        return ppd;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public void setContents(byte[] contents) {
        String ppd = new String(contents);
        setContents(ppd);
    }

	/**
	 * Builds a dock tile plist from the arguments and replaces the contents with it; the name and
	 * path are XML-escaped, and the type argument only picks the tile type.
	 */
	public void setContents(String name, String type, String path) {
        String s = "<dict>";
        	s += "<key>GUID</key>";
        	s += "<integer>-91117049</integer>";
        	s += "<key>tile-data</key>";
        	s += "<dict>";
        		s += "<key>file-data</key>";
        		s += "<dict>";
        		s += "<key>_CFURLString</key>";
        		s += String.format("<string>%s</string>", StringEscapeUtils.escapeXml(path));
        		s += "<key>_CFURLStringType</key>";
        		s += "<integer>15</integer>";
        		s += "</dict>";
        		s += "<key>file-label</key>";
        		s += String.format("<string>%s</string>", StringEscapeUtils.escapeXml(name));
        	s += "</dict>";
        	s += "<key>tile-type</key>";
        	// Only an exact, case-sensitive match with the Folder option value gives
        	// directory-tile; App, File, any other text and null all give file-tile. The item's
        	// own type field is left unchanged.
        	if (DockItemHelper.DockItemTypeOptions.FOLDER.toValue().equals(type)) {
        		type = "directory-tile";
        	} else {
        		type = "file-tile";
        	}
        	s += String.format("<string>%s</string>", type);
       s += "</dict>";

        setContents(s);
	}


    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        return description.toString();
    }

    /**
     * Orders items by name, ignoring case; both names must be non-null.
     */
    public Comparator<DockItem> CompareDisplayName = new Comparator<DockItem>() {
        public int compare(DockItem s1, DockItem s2) {
            return s1.getName().compareToIgnoreCase(s2.getName());
        }
    };

    /**
     * Sorts the given list in place and returns that same list.
     */
    public List<DockItem> sortByDisplayName(List<DockItem> dockItems) {
        Collections.sort(dockItems, CompareDisplayName);
        return dockItems;
    }

    /**
     * Copies field references only; DockItemResource.updateObject then changes the copy through
     * setters, which leaves the original untouched. Logs and returns null if cloning fails.
     */
    public DockItem getCopy() {
        // shallow clone is okay
        DockItem o = null;
        try {
            o = (DockItem) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("Dock Item CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    /**
     * Applies name, type, path and contents pairs in list order and ignores id and any other
     * names. A bad type stops the loop at once, so later fields are not applied. A value that is
     * not a String is logged and reported as a general dock item problem.
     */
    public String set_dock_item(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) { // id is not settable
                } else if ("name".equals(fieldName)) {
                    setName((String) fieldValue);
                } else if ("type".equals(fieldName)) {
                    worked = setItemType((String) fieldValue);
                } else if ("path".equals(fieldName)) {
                    setPath((String) fieldValue);
                } else if ("contents".equals(fieldName)) {
                    setContents((String) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with dock_item";
            }
        }
        return worked;
    }

    /**
     * Matches the input against the option keys ignoring case, so folder becomes Folder while Dir
     * returns an error message; a blank input leaves the type unchanged and counts as success.
     */
    public String setItemType(String itemType) {
        String worked = "";
        if (StringUtils.isNotBlank(itemType)) {
            String found = DockItemHelper.DockItemTypeOptions.getDockItemValue(itemType);
            if (StringUtils.isNotBlank(found)) {
                this.setType(found);
            } else {
                worked = "Problem with dock item type";
            }
        }
        return worked;
    }

    /**
     * Fetched on first use, so items built with new outside Spring can still reach the helper.
     */
    private DockItemHelper getDockItemHelper() {
        if (dockItemHelper == null) {
            dockItemHelper = SpringBridge.beans().getDockItemHelper();
        }
        return dockItemHelper;
    }

    /**
     * A throwaway Policy serves only as the enclosing instance that the inner DockItemDeployment
     * needs; the deployment carries just this item's id.
     */
    public Policy.DockItemDeployment getDockItemDeployment() {
        Policy.DockItemDeployment did = (new Policy()).new DockItemDeployment();
        did.setDockItemID(getID());
        return did;
    }
}
