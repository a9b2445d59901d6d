package com.pelreren.jss.frontend;

import java.util.HashSet;
import java.util.Set;

/**
 * Splits two sets of IDs into those added and those removed. The inputs are copied, so later
 * changes to them have no effect.
 */
public class DeploymentScopeDiff
{

    private Set<Integer> itemsAdded = new HashSet<Integer>();
    private Set<Integer> itemsRemoved = new HashSet<Integer>();

    public DeploymentScopeDiff(Set<Integer> current, Set<Integer> previous)
    {
        Set<Integer> currentItems = new HashSet<Integer>(current);
        Set<Integer> itemsInDatabase = new HashSet<Integer>(previous);

        // With both empty, the result sets simply stay empty.
        if (currentItems.size() == 0 && itemsInDatabase.size() == 0)
        {
            return;
        }

        // An ID in both sets appears in neither result. Example: current {1,2}, previous {2,3}
        // gives added {1} and removed {3}.
        computeItemsAdded(currentItems, itemsInDatabase);
        computeItemsRemoved(currentItems, itemsInDatabase);
    }

    private void computeItemsAdded(Set<Integer> currentItems, Set<Integer> itemsInDatabase)
    {

        // Subtract the database items from the current items to get the difference
        Set<Integer> tempItems = new HashSet<Integer>();
        tempItems.addAll(currentItems);
        tempItems.removeAll(itemsInDatabase);

        // Add the difference to the itemsAdded object.
        itemsAdded.addAll(tempItems);
    }

    private void computeItemsRemoved(Set<Integer> currentItems, Set<Integer> itemsInDatabase)
    {

        // Subtract the current items from the database items to get the difference
        Set<Integer> tempItems = new HashSet<Integer>();
        tempItems.addAll(itemsInDatabase);
        tempItems.removeAll(currentItems);

        // Add the difference to the itemsRemoved object.
        itemsRemoved.addAll(tempItems);
    }

    /**
     * Returns the live set itself, not a copy.
     */
    public Set<Integer> getItemsAdded()
    {
        return itemsAdded;
    }

    public Set<Integer> getItemsRemoved()
    {
        return itemsRemoved;
    }
}
