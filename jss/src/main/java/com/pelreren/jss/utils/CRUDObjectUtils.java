/*
 * Maps CRUD objects to their IDs, and finds an object by ID with a linear scan of a list.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.objects.CRUDObject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class CRUDObjectUtils
{
    public static List<Integer> getIDs(Collection<? extends CRUDObject> objects)
    {
        List<Integer> output = new LinkedList();
        for (CRUDObject o : objects) {
            output.add(o.getID());
        }
        return output;
    }

    public static <T extends CRUDObject> T getByID(int id, List<T> objects)
    {
        for (T object : objects) {
            // The first match wins, so with duplicate IDs the later objects are never returned; no
            // match gives null.
            if (object.getID() == id) {
                return object;
            }
        }
        return null;
    }
}
