package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This class is a helper class to organize the policies by category. <br/>
 * <br/>
 * First, a category needs to be set, <br/>
 * <br/>
 * Then for each policy that's associated with the category, addPolicy(Policy) needs to be called. <br/>
 * From there the policies can be extracted and other functions on the display can be called.
 */
public class DisplayPoliciesByCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setCategory gets a non-null category.
     */
    private int categoryID = -1;


    /**
     * Only IDs are stored, keeping the serialized form small; policies are looked up again on
     * every getPolicies call.
     */
    List<Integer> policies = new ArrayList<Integer>();

    private boolean packages;
    private boolean swu;
    private boolean scripts;
    private boolean printers;
    private boolean dock;
    private boolean accounts;
    private boolean bindings;
    private boolean advanced;

    public void addPolicy(Policy p) {
        if (p != null)
            policies.add(p.getID());
    }

    public void setCategory(Category c) {
        if (c != null)
            categoryID = c.getID();
    }

    public Category getCategory() {
        return CategoryHelper.getCategoryByID(categoryID);
    }

    /**
     * This will return the policies that have been added to this category and can still be looked up.
     *
     * @return The policies for this category that could be found.
     */
    public List<Policy> getPolicies() {
        List<Policy> output = new ArrayList<Policy>();
        for (Integer id : policies) {
            Policy p = PolicyHelper.getPolicyById(id);
            if (p != null)
                output.add(p);
        }

        return output;
    }

    /**
     * Flags only ever go from false to true, so calling this again after adding policies is
     * harmless. Nothing here sets advanced, so it stays false.
     */
    public void intializeDisplay() {
        for (Policy p : getPolicies()) {
            if (p.getPackages().size() > 0)
                packages = true;

            if (p.isRunSWU())
                swu = true;

            if (p.getScripts().size() > 0)
                scripts = true;

            if (p.getPrinters().size() > 0)
                printers = true;

            if (p.getDockItems().size() > 0)
                dock = true;

            if (p.getLocalAccounts().size() > 0)
                accounts = true;

            if (p.getDirectoryBindings().size() > 0)
                bindings = true;
        }
    }

    /**
     * A category with ID Integer.MIN_VALUE always sorts first. Otherwise the lower priority comes
     * first, and equal priorities fall back to the name, ignoring case.
     */
    public static Comparator<Category> ComparePriority = new Comparator<Category>() {
        public int compare(Category c1, Category c2) {
            if (c1.getID() == Integer.MIN_VALUE) {
                return -1;
            } else if (c2.getID() == Integer.MIN_VALUE) {
                return 1;
            }

            // Plain subtraction; the result is only correct while the difference between
            // priorities fits in an int.
            int i = c1.getPriority() - c2.getPriority();
            if (i == 0) {
                return c1.getName().compareToIgnoreCase(c2.getName());
            } else {
                return i;
            }
        }
    };

    public boolean getDisplayPackages() {
        return packages;
    }

    public boolean getDisplaySwu() {
        return swu;
    }

    public boolean getDisplayScripts() {
        return scripts;
    }

    public boolean getDisplayPrinters() {
        return printers;
    }

    public boolean getDisplayDock() {
        return dock;
    }

    public boolean getDisplayAccounts() {
        return accounts;
    }

    public boolean getDisplayBindings() {
        return bindings;
    }

    public boolean getDisplayAdvanced() {
        return advanced;
    }
}
