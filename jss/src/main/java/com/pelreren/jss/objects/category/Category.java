/*
 * Models a category record with an ID, a name and a priority. Its CRUD methods each hand the
 * object to a newly built CategoryHelper, which runs the SQL and keeps the shared static caches.
 * Three sentinel instances are anonymous subclasses that override only some getters. Equality and
 * hashing use the name alone. set_category applies name/value pairs parsed from API XML and
 * reports a problem through its returned string.
 */
package com.pelreren.jss.objects.category;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Category extends CRUDObject implements Cloneable {

    private static Logger jamfLog = Logger.getLogger(Category.class);

    /**
     * Only getName is overridden, so this sentinel keeps the defaults of ID -1 and priority 9.
     * Being an anonymous subclass, it never equals a plain Category, because equals compares
     * classes.
     */
    public static final Category NO_CATEGORY =
    new Category() {
        public String getName() {
            return "No category assigned";
        }
    };

    public static final int FEATURED_CATEGORY_ID = Integer.MIN_VALUE;

    public static final Category FEATURED_CATEGORY =
    new Category() {
        public String getName() {
            return "Featured";
        }
        public int getID() {
            return FEATURED_CATEGORY_ID;
        }
    };

    public static final int BLANK_CATEGORY_PRIORITY = 18;
    public static final int BLANK_CATEGORY_ID = Integer.MIN_VALUE+1;

    public static final Category BLANK_CATEGORY =
    new Category() {
        public String getName() {
            return "";
        }
        public int getID() {
            return BLANK_CATEGORY_ID;
        }
        public int getPriority() {
            return BLANK_CATEGORY_PRIORITY;
        }
    };


    /** An unique identifier used as a Primary Key */
    private int id = -1;
    /** name of the category */

    private String name = "";

    /**
     * This default stays until a database row or a setter replaces it. The web form offers
     * priorities 1 to 20.
     */
    private int priority = 9;

    @Override
    protected void init() {
        privilegeCreate = "Create Categories";
        privilegeRead = "Read Categories";
        privilegeUpdate = "Update Categories";
        privilegeDelete = "Delete Categories";
        humanReadableName = "Category";
        humanReadableNamePlural = "Categories";
    }

    public Category() {
        init();
    }

    /**
     * Reads the row the ResultSet currently points at, so the caller must already have advanced it
     * with next().
     */
    public Category(ResultSet rs) throws SQLException {
        init();
        this.id = rs.getInt("category_id");
        this.name = rs.getString("category_name");
        this.priority = rs.getInt("category_priority");
    }

    /**
     * Only the name is hashed, to stay consistent with equals. Renaming a category while it sits
     * in a hash-based collection makes it unfindable there. Matching is case-sensitive, unlike the
     * lowercase name cache in CategoryHelper.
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
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps the anonymous sentinels, such as BLANK_CATEGORY, from ever
        // equaling a loaded Category.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Category other = (Category) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean create(Account user) {
        return new CategoryHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new CategoryHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new CategoryHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new CategoryHelper().delete(this, user);
    }

    public int getID() {
        return id;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_CATEGORY;
    }

    public String getName() {
        return name;
    }

    public void setID(int i) {
        id = i;
    }

    public void setName(String s) {
        name = s;
    }

    public int getPriority(){
        return this.priority;
    }

    public void setPriority(int i){
        this.priority = i;
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Priority", priority, false);
        return description.toString();
    }

    /**
     * Uses Object.clone, which makes a field-by-field copy. Returns null, after logging, if
     * cloning throws.
     */
    public Category getCopy() {
        Category o = null;
        try {
            o = (Category)this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("Category CloneNotSupportedException " + cnse);
        }
        return o;
    }

    /**
     * Returns "" when the fields applied and "Problem with category" when a field's handling
     * threw. For example, a name value that is not a String throws ClassCastException. Any id
     * field is ignored, so the category keeps its own ID.
     */
    public String set_category(List<XMLObjectPair> fields){
        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    // the id is not taken from the input
                } else if ("name".equals(fieldName)) {
                    setName( (String)fieldValue );
                } else if ("priority".equals(fieldName)){
                    try{
                        // A bad priority is only logged and leaves the previous priority in place.
                        // For example, "abc" throws NumberFormatException here, is caught, and the
                        // priority stays 9 on a new category.
                        setPriority(Integer.parseInt((String)fieldValue));
                    } catch(Exception e){
                        jamfLog.debug("Error parsing category priority", e);
                    }
                }
                if(StringUtils.isNotBlank(worked)){
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with category";
            }
        }
        return worked;
    }

    public static class PriorityComparator implements Comparator<Category> {
        public int compare(Category c1, Category c2) {
            // Sorts by ascending priority. For example, priorities 3 and 9 give 3 - 9 = -6, so the
            // 3 comes first.
            return c1.getPriority() - c2.getPriority();
        }
    }

    public static class NameComparator implements Comparator<Category> {
        public int compare(Category c1, Category c2) {
            // The comparison is case-sensitive, so "Zeta" sorts before "apple". A null name throws
            // NullPointerException.
            return c1.getName().compareTo(c2.getName());
        }
    }
}
