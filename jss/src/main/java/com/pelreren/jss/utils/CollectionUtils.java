package com.pelreren.jss.utils;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collection helpers
 */

public class CollectionUtils
{
    /**
     * Creates an ArrayList holding the given objects.
     *
     * @param list
     * @param <T>
     * @return
     */
    public static <T> ArrayList<T> arrayListWithObjects(T... list)
    {
        // Presized to the argument count to avoid regrowth.
        ArrayList<T> output = new ArrayList(list.length);
        fillCollectionWithObjects(output, list);
        return output;
    }

    public static <T> LinkedList<T> linkedListWithObjects(T... list)
    {
        LinkedList<T> output = new LinkedList();
        fillCollectionWithObjects(output, list);
        return output;
    }

    public static <T> HashSet<T> hashSetWithObjects(T... list)
    {
        HashSet<T> output = new HashSet();
        fillCollectionWithObjects(output, list);
        return output;
    }

    private static <T> void fillCollectionWithObjects(Collection<T> collection, T... list)
    {
        for (T t : list) {
            collection.add(t);
        }
    }

    /**
     * Returns true if the collection is not null and has no elements.
     *
     * @param collection
     * @return
     */
    public static <T> boolean isEmpty(Collection<T> collection)
    {
        // A null collection counts as not empty, so null returns false.
        return ((collection != null) && (collection.isEmpty()));
    }

    /**
     * Add an element <T> to a collection.
     * This method ensures that it is not a null element.
     *
     * @param collection
     * @param element
     * @param <T>
     * @return
     */
    public static <T> boolean addIfNonNull(Collection<T> collection, T element)
    {
        // Returns false for null or when the collection refuses the element, such as a duplicate
        // in a set.
        return (((element != null) && (collection.add(element))));
    }

    /**
     * This method removes a group of elements T that match the selection condition.
     *
     * @param collection
     * @param selector
     * @param <T>
     *
     * @return A list of the objects removed
     */
    public static <T> List<T> remove(Collection<T> collection, Selector<T> selector)
    {
        List<T> objectsToRemove = new LinkedList();
        for (T o : collection) {
            if (selector.matches(o)) {
                objectsToRemove.add(o);
            }
        }

        // Removing through the iterator preserves the original order of the remaining elements.
        try {
            for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
                if (selector.matches(iterator.next())) {
                    iterator.remove();
                }
            }
        } catch (UnsupportedOperationException e) {
            // Fall back to removing the matched objects directly
            collection.removeAll(objectsToRemove);
        }
        return objectsToRemove;
    }

    /**
     * Removes the elements matching the selector and returns them.
     *
     * @param collection
     * @param selector
     * @param <T>
     * @return
     */
    @Deprecated
    public static <T> List<T> removeGeneric(Collection<? extends T> collection, Selector<T> selector)
    {
        List<T> objectsToRemove = new LinkedList();
        for (T o : collection) {
            if (selector.matches(o)) {
                objectsToRemove.add(o);
            }
        }
        collection.removeAll(objectsToRemove);
        return objectsToRemove;
    }

    /**
     * Adds the elements that do not match the selector to results,
     * leaving the collection itself unchanged.
     */
    public static <T> void remove(Collection<T> collection, Selector<T> selector, Collection<T> results)
    {
        // Despite the name, nothing is removed; only non-matching elements are copied to results.
        for (T o : collection) {
            if (!selector.matches(o)) {
                results.add(o);
            }
        }
    }

    public static <T> T get(Collection<T> collection, Selector<T> selector)
    {
        for (T o : collection) {
            if (selector.matches(o)) {
                return o;
            }
        }
        return null;
    }

    public static <T> boolean contains(Collection<T> collection, Selector<T> selector)
    {
        // A matching null element still gives false.
        return (get(collection, selector) != null);
    }

    public static <T> List<T> getAll(Collection<T> collection, Selector<T> selector)
    {
        List<T> output = new LinkedList();
        for (T o : collection) {
            if (selector.matches(o)) {
                output.add(o);
            }
        }
        return output;
    }

    /**
     * Sums the sizes of the given collections.
     *
     * @param collections
     */
    public static int size(Collection<?>... collections)
    {
        int size = 0;
        for (Collection collection : collections) {
            // Summing can overflow int for huge totals; any null argument throws.
            size+= collection.size();
        }
        return size;
    }

    /**
     * Gets the intersection of two collections.
     * @param c1
     * @param c2
     * @param selector
     * @param <T>
     * @return Collection<T> of intersection of objects c1 and c2 where the selector determines equality.
     *  This implementation is O(n^2).
     */
    public static <T> Collection<T> intersection(Collection<T> c1, Collection<T> c2, EqualitySelector<T> selector)
    {
        Collection<T> intersection = new LinkedList();

        for (T t1 : c1) {
            for (T t2 : c2) {
                if (selector.equals(t1, t2)) {
                    intersection.add(t1);
                    // Each element of c1 is added at most once, but duplicates in c1 each appear.
                    break;
                }
            }
        }
        return intersection;
    }

    /**
     * Applies the selector's method to each object and collects the results.
     *
     * @param objects
     * @param selector
     * @return
     */
    public static <T, K> Collection<K> getCollectionFromCollection(Collection<T> objects, MethodSelector<T, K> selector)
    {
        Collection<K> output = new LinkedList();

        for (T o : objects) {
            output.add(selector.performMethod(o));
        }
        return output;
    }

    /**
     * Applies the selector's method to each object and returns the results as an array.
     *
     * @param objects
     * @param selector
     * @return
     */
    public static <T, K> K[] getArrayFromCollection(Collection<T> objects, MethodSelector<T, K> selector, K[] arrayWithOutputSize)
    {
        return getCollectionFromCollection(objects, selector).toArray(arrayWithOutputSize);
    }

    /**
     * Given a collection return the first element. Assumes a collection with ordering.
     * @param c
     * @param <T>
     * @return The first element or null if unable to obtain the first element
     */
    public static <T> T getFirstElement(Collection<T> c)
    {
        if (c == null) {
            return null;
        }

        Iterator<T> iterator = c.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            return null;
        }
    }

    /**
     * Limits the list to the given size by removing the elements beyond it.
     * @param c
     * @param size
     * @return the removed elements
     */
    public static <T> Collection<T> limitSize(List<T> c, int size)
    {
        List<T> removed = new LinkedList();
        if (size < 0) {
            return removed;
        }

        // Removes from the tail end by index; a size of 0 empties the list.
        while (c.size() > size) {
            removed.add(c.remove(size));
        }
        return removed;
    }

    /**
     * Iterates through c and applies transformer.
     * Returns a new collection with the transformed values of t.
     *
     * @param c
     * @param transformer
     * @param <T>
     * @param <K>
     */
    public static <T, K> Collection<K> transform(Collection<T> c, Transformer<T, K> transformer)
    {
        Collection<K> output = new LinkedList<K>();
        for (T t : c) {
            output.add(transformer.transform(t));
        }
        return output;
    }

    /**
     * removes all duplicate elements in the specified collection.
     * @param collection
     */
    public static <T> void removeDuplicates(Collection<T> collection)
    {
        for (Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
            T object = iterator.next();
            // Removes earlier copies while iterating, keeping the last occurrence of each value;
            // cost is O(n^2).
            if (Collections.frequency(collection, object) > 1) {
                iterator.remove();
            }
        }
    }

    /**
     * Function that parses a String into an Integer.
     */
    public static final Function<String, Integer> TO_INTEGER = new Function<String, Integer>() {
        @Override
        public Integer apply(String input)
        {
            // Throws NumberFormatException for non-numeric or null input.
            return Integer.parseInt(input);
        }
    };

    /**
     * Creates an empty ArrayList, with the element type inferred from the assignment.
     *
     * @param <T>
     */
    public static <T> ArrayList<T> newArrayList()
    {
        return new ArrayList();
    }

    public static <T> LinkedList<T> newLinkedList()
    {
        return new LinkedList();
    }

    public static <T> HashSet<T> newHashSet()
    {
        return new HashSet();
    }
}
