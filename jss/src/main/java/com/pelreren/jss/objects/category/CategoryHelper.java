/*
 * Runs the SQL for categories and their links to self-service objects, and keeps three static
 * caches of all categories: a list in name order, a map by ID and a map by lowercased name.
 * refresh rebuilds the caches from the categories table. The static lookups read the caches only,
 * so they return stale data until the next refresh. updateCategoriesForObject rewrites one
 * object's rows in category_objects, then refreshes. readCategoriesForObject fills an object's
 * category sets from those rows.
 */
package com.pelreren.jss.objects.category;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CategoryHelper extends CRUDHelper<Category> {
    private static final Logger jamfLog = Logger.getLogger(CategoryHelper.class);

    public CategoryHelper() {
        super( new Category() );
    }

    /**
     * These stay null until refresh or addCategory runs. Before then, getters that copy or iterate
     * the cache throw NullPointerException.
     */
    private static List<Category> categories = null;

    private static Map<Integer, Category> categoriesByID = null;

    /**
     * Keys are lowercased names, so lookups ignore case. Two rows whose names differ only in case
     * share one key, and the later row in name order wins.
     */
    private static Map<String, Category> categoriesByName = null;

    /**
     * overridden method to create data and add it to database
     * @param category
     * @return boolean for success
     */
    @Override
    protected boolean create(Category category) {
        // Returns false when the insert or the follow-up update fails; the failure is logged.
        PreparedStatement ps = null;
        try {
            final String STATEMENT_INSERT = "INSERT INTO categories () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            category.setID(DataSource.executeInsertAndReturnAutoID(ps));
            if (!update(category)) {
                return false;
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * overridden method used to load a single category from record set
     * @param id AKA the primary key
     */
    @Override
    protected Category read(int id) {
        Category category = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM categories WHERE category_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            // If several rows matched, the last one would win. The result is null when there is no
            // row or when an error occurs.
            while (rs.next()) {
                category = new Category(rs);
            }

        } catch (Exception e) {
            jamfLog.error(e, e);
            return category;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return category;
    }

    /**
     * overridden method used to update records in the database
     * @param category is the object the helper object is supposed updated for database
     * @return boolean for success
     */
    @Override
    protected boolean update(Category category) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            final String STATEMENT_UPDATE =
                "UPDATE categories SET category_name=?, " +
                "category_priority=? " +
                "WHERE category_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, category.getName());
            ps.setInt(2, category.getPriority());
            ps.setInt(3, category.getID());
            DataSource.execute(ps);
            // Reached only if execute did not throw, so true means the statement ran without
            // error.
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    /**
     * overridden method used to delete a category in the database
     * @param category is the object being deleted from the database
     * @return boolean for success
     */
    @Override
    protected boolean delete(Category category) {
        PreparedStatement ps = null;
        boolean output = false;
        try {
            final String STATEMENT_DELETE = "DELETE FROM categories WHERE category_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, category.getID());
            DataSource.execute(ps);
            // Reached only if execute did not throw, so true means the statement ran without
            // error.
            output = true;
        } catch (Exception e) {
            jamfLog.error(e, e);
            return output;
        } finally {
            DataSource.closeStatement(ps);
        }
        return output;
    }

    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The caches are built in temporary collections and assigned only after every row has
            // loaded. Readers therefore never see a half-filled cache, and an exception leaves the
            // previous caches in place.
            List<Category> categoriesTmp = new ArrayList<Category>();
            Map<Integer, Category> categoriesByIDTmp = new HashMap<Integer, Category>();
            Map<String, Category> categoriesByNameTmp = new HashMap<String, Category>();
            final String STATEMENT_SELECT_ALL = "SELECT * FROM categories ORDER BY category_name";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                Category b = new Category(rs);
                categoriesTmp.add(b);
                categoriesByIDTmp.put(b.getID(), b);
                categoriesByNameTmp.put(b.getName().toLowerCase(), b);
            }
            categories = categoriesTmp;
            categoriesByID = categoriesByIDTmp;
            categoriesByName = categoriesByNameTmp;
            // run the automatic refresh includes dependents method
            super.refresh();
        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    public static synchronized List<Category> getCategories() {
        return categories;
    }

    /**
     * Sorts a copy by the case-sensitive NameComparator. NO_CATEGORY is appended after sorting, so
     * it always ends up last.
     */
    public static synchronized List<Category> getCategoriesSortedByName(boolean includeUnassignedCategory) {
        List<Category> sortedCategories = new ArrayList<Category>(getCategories());
        Collections.sort(sortedCategories, new Category.NameComparator());
        if (includeUnassignedCategory) {
            sortedCategories.add(Category.NO_CATEGORY);
        }
        return sortedCategories;
    }

    public static synchronized List<Category> getCategories(List<Integer> categoryIDs) {
        List<Category> categories = new ArrayList<Category>();
        for (Integer id : categoryIDs) {
            // getCategoryByID(int) substitutes NO_CATEGORY for an unknown ID, so an unknown ID
            // shows up as that sentinel in the result.
            Category c = getCategoryByID(id);
            if (c != null)
                categories.add(c);
        }
        return sortByName(categories);
    }


    public static Map<Integer, Category> getCategoriesByID() {
        return categoriesByID;
    }

    private static Map<String, Category> getCategoriesByName() {
        return categoriesByName;
    }

    /**
     * An unknown ID returns the NO_CATEGORY sentinel. The String overload below returns null
     * instead.
     */
    public static Category getCategoryByID(int id) {
        Category c = getCategoriesByID().get(id);
        return c == null? Category.NO_CATEGORY: c;
    }

    /**
     * Non-numeric input such as "abc" leaves id at -1. The lookup of -1 then returns null unless a
     * category cached through addCategory carries that ID.
     */
    public static Category getCategoryByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
        }
        return getCategoriesByID().get(id);
    }

    public static Category getCategoryByName(String name) {
        // Lowercasing makes the lookup case-insensitive. A null name throws NullPointerException.
        return getCategoriesByName().get(name.toLowerCase());
    }

    public static boolean nameExists(Category category) {
        Category existing = getCategoryByName(category.getName());
        // Example: editing category 4 with the name "apps" finds cached category 4 "Apps", whose
        // ID is the same, so the result is false. A new category with ID -1 and the same name gets
        // true.
        return existing != null && existing.getID() != category.getID();
    }

    public static InputField.SelectOptions getCategoriesAsSelectOptions(boolean includeNoCategory) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (includeNoCategory) {
            // -1 is the value submitted when "None" is chosen.
            options.addOption(-1, "None");
        }
        for (Category o : getCategories()) {
            options.addOption(o.getID(), o.getName());
        }
        return options;
    }

    public static void addCategory(int i, Category cat) {
        if (categories == null) {
            categories = new ArrayList<Category>();
            categoriesByID = new HashMap<Integer, Category>();
            categoriesByName = new HashMap<String, Category>();
        }
        // Inserts at index i, which must be between 0 and the list's size or List.add throws
        // IndexOutOfBoundsException. The two maps are keyed the same way as in refresh.
        categories.add(i, cat);
        categoriesByID.put(cat.getID(), cat);
        categoriesByName.put(cat.getName().toLowerCase(), cat);
    }

    public static Collection<Category> getCategoriesSortedByPriority(){
        // Sorts a copy of the cache list, so callers of getCategories() keep seeing name order.
        List<Category> sortedCategories = new ArrayList<Category>(getCategories());
        // Collections.sort is stable, so categories with equal priority keep the cache's name
        // order.
        Collections.sort(sortedCategories, new Category.PriorityComparator());
        return sortedCategories;
    }

    public List<FreqWrapper> getFrequencyDistributionMetric() {
       // The query returns a single row holding the total category count, with an empty metric
       // type.
       return buildFrequencyDistributionList("SELECT COUNT(*) as cnt, '' as metricType FROM categories");
    }


    /**
     * Returns true if successful, otherwise false
     */
    public static boolean updateCategoriesForObject(SelfServiceObject object) {
        PreparedStatement ps = null;
        try {
            // All of the object's links are deleted first, then its current category IDs are
            // batch-inserted. This makes the stored rows match the object's sets exactly.
            final String STATEMENT_DELETE = "DELETE FROM category_objects WHERE object_type=? AND object_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, object.getObjectID());
            ps.setInt(2, object.getID());
            DataSource.execute(ps);

            final String STATEMENT_INSERT = "INSERT INTO category_objects (object_type, object_id, category_id, featured, primary_category) VALUES(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            for (int cat : object.getCategoryIDs()) {
                ps.setInt(1, object.getObjectID());
                ps.setInt(2, object.getID());
                ps.setInt(3, cat);
                // featured is 1 when the category is in the object's featured set.
                // primary_category is 1 only for the ID equal to the object's main category ID.
                ps.setInt(4, object.getFeaturedCategoryIDs().contains(cat) ? 1 : 0);
                ps.setInt(5, cat == object.getCategoryID() ? 1 : 0);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);
        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        // These run only after the batch succeeds, because a SQLException returns false before
        // this point.
        new CategoryHelper().updateClustersLastUpdateEpoch();
        new CategoryHelper().refresh();
        return true;
    }

    /**
     * Adds to the object's existing sets without clearing them. If several rows are flagged
     * primary, the last one read wins. Returns false on error, possibly after some IDs were
     * already added.
     */
    public static boolean readCategoriesForObject(SelfServiceObject object) {
        final String sql = "SELECT category_id, featured, primary_category FROM category_objects WHERE object_id=? AND object_type=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, object.getID());
            ps.setInt(2, object.getObjectID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                int category = rs.getInt("category_id");
                object.getCategoryIDs().add(category);
                if (rs.getInt("featured") == 1) {
                    object.getFeaturedCategoryIDs().add(category);
                }
                if (rs.getInt("primary_category") == 1) {
                    object.setCategoryID(category);
                }
            }
        } catch (Exception t) {
            jamfLog.error("Error looking up categories for object", t);
            return false;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return true;
    }
}
