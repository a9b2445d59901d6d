/*
 * Holds the unique identifiers of the persons, locations, courses and classes seen during a sync.
 * They are kept as the key sets of concurrent maps, so callbacks on several threads can add at
 * once. The same id added twice keeps one entry, and ConcurrentHashMap rejects a null id.
 */
package com.pelreren.jss.edu.sync;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AppleDataMap
{
    /**
     * A shared placeholder value; only the keys carry meaning.
     */
    private static final Object OBJECT = new Object();

    private ConcurrentMap<String, Object> persons = new ConcurrentHashMap<String, Object>();
    private ConcurrentMap<String, Object> locations = new ConcurrentHashMap<String, Object>();
    private ConcurrentMap<String, Object> courses = new ConcurrentHashMap<String, Object>();
    private ConcurrentMap<String, Object> classes = new ConcurrentHashMap<String, Object>();

    public AppleDataMap()
    {
    }

    public void addPersonId(String id)
    {
        persons.put(id, OBJECT);
    }

    public void addLocationId(String id)
    {
        locations.put(id, OBJECT);
    }

    public void addCourseId(String id)
    {
        courses.put(id, OBJECT);
    }

    public void addClassId(String id)
    {
        classes.put(id, OBJECT);
    }

    public Set<String> getPersonIds()
    {
        // Returns the live key set rather than a copy, so ids added later show up in it; the other
        // getters work the same way.
        return persons.keySet();
    }

    public Set<String> getLocationIds()
    {
        return locations.keySet();
    }

    public Set<String> getCourseIds()
    {
        return courses.keySet();
    }

    public Set<String> getClassIds()
    {
        return classes.keySet();
    }
}
