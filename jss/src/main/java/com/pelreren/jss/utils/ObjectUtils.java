package com.pelreren.jss.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Null handling, callbacks and copying of objects.
 */
public class ObjectUtils
{
    /**
     * Work to run on an object.
     */
    public interface ObjectCallback<T>
    {
        void callback(T object) throws Exception;
    }

    /**
     * Work that produces a result.
     */
    public interface ResultCallback<R>
    {
        R callback() throws Exception;
    }

    /**
     * Work that turns an input into a result.
     */
    public interface ProcessorCallback<I, O>
    {
        O callback(I input);
    }

    /**
     * Runs the callback on the object only when there is one.
     */
    public static <T> void ifNotNull(T object, ObjectCallback<T> callback) throws Exception
    {
        if (object != null)
        {
            callback.callback(object);
        }
    }

    /**
     * The value, or the default when the value is null.
     */
    public static <T> T ifNull(T value, T defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    /**
     * Copies the object field by field into a new instance of its class, made with its no-argument
     * constructor. Collections, maps and arrays are copied all the way down, so the copy can be
     * refilled without touching the original; the other objects they and the fields hold are
     * shared with the original. Objects that appear more than once stay shared within the copy.
     */
    public static Object deepCopy(Object object) throws Exception
    {
        return copy(object, new IdentityHashMap<Object, Object>(), true);
    }

    /**
     * Only the top-level call has copyFields true. Nested objects that are not arrays, collections
     * or maps come back as the same instance. Each copy goes into the identity map before it is
     * filled, so a cycle resolves to the copy being built instead of recursing without end.
     */
    private static Object copy(Object object, Map<Object, Object> copies, boolean copyFields) throws Exception
    {
        if (object == null)
        {
            return null;
        }
        // Lookup is by identity, so two equal but distinct originals get two copies.
        Object done = copies.get(object);
        if (done != null)
        {
            return done;
        }

        Class<?> clazz = object.getClass();
        if (clazz.isArray())
        {
            int length = Array.getLength(object);
            Object array = Array.newInstance(clazz.getComponentType(), length);
            copies.put(object, array);
            for (int i = 0; i < length; i++)
            {
                // Primitive elements are copied by value. Object elements go through copy, so
                // nested arrays and collections are also renewed.
                Array.set(array, i, clazz.getComponentType().isPrimitive() ? Array.get(object, i) : copy(Array.get(object, i), copies, false));
            }
            return array;
        }
        if (object instanceof Collection)
        {
            // A sorted copy re-sorts its elements as they are added, using the comparator the new
            // instance was built with.
            Collection<Object> collection = newCollection((Collection<?>) object);
            copies.put(object, collection);
            for (Object element : (Collection<?>) object)
            {
                collection.add(copy(element, copies, false));
            }
            return collection;
        }
        if (object instanceof Map)
        {
            Map<Object, Object> map = newMap((Map<?, ?>) object);
            copies.put(object, map);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
            {
                // Keys are copied as well. A key that is itself a collection or map becomes a new
                // instance in the copy.
                map.put(copy(entry.getKey(), copies, false), copy(entry.getValue(), copies, false));
            }
            return map;
        }
        if (!copyFields)
        {
            return object;
        }

        // The class needs a declared no-argument constructor, or getDeclaredConstructor throws
        // NoSuchMethodException. Its body runs before the fields are overwritten.
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object result = constructor.newInstance();
        copies.put(object, result);
        // Walking up to, but excluding, Object copies private fields declared in superclasses too.
        // Static fields stay with the class.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()))
                {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(object);
                field.set(result, field.getType().isPrimitive() ? value : copy(value, copies, false));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> newCollection(Collection<?> original)
    {
        try
        {
            // Sorted sets with a comparator are rebuilt through a comparator constructor of the
            // same class, so their ordering survives. Everything else needs a public no-argument
            // constructor.
            if (original instanceof SortedSet && ((SortedSet<?>) original).comparator() != null)
            {
                return (Collection<Object>) original.getClass().getConstructor(java.util.Comparator.class).newInstance(((SortedSet<?>) original).comparator());
            }
            return (Collection<Object>) original.getClass().getConstructor().newInstance();
        }
        catch (Exception e)
        {
            // unmodifiable and other views have no public constructor; keep the kind of collection
            if (original instanceof SortedSet)
            {
                // A null comparator gives a TreeSet with natural ordering.
                return new TreeSet<Object>((java.util.Comparator<Object>) ((SortedSet<?>) original).comparator());
            }
            if (original instanceof Set)
            {
                return new LinkedHashSet<Object>();
            }
            if (original instanceof List)
            {
                return new ArrayList<Object>();
            }
            // Any other collection, such as a queue, becomes an ArrayList and loses its original
            // type.
            return new ArrayList<Object>();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> newMap(Map<?, ?> original)
    {
        try
        {
            if (original instanceof SortedMap && ((SortedMap<?, ?>) original).comparator() != null)
            {
                return (Map<Object, Object>) original.getClass().getConstructor(java.util.Comparator.class).newInstance(((SortedMap<?, ?>) original).comparator());
            }
            return (Map<Object, Object>) original.getClass().getConstructor().newInstance();
        }
        catch (Exception e)
        {
            if (original instanceof SortedMap)
            {
                return new TreeMap<Object, Object>((java.util.Comparator<Object>) ((SortedMap<?, ?>) original).comparator());
            }
            // Insertion order is kept only for LinkedHashMap originals.
            return original instanceof LinkedHashMap ? new LinkedHashMap<Object, Object>() : new HashMap<Object, Object>();
        }
    }
}
