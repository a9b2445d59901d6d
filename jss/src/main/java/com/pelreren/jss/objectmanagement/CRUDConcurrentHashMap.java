/*
 * Indexes CRUDObject wrappers by an Integer that a CRUDObjectHashCriteria computes from the
 * wrapped object, so inserts, lookups and removals all go through the same criteria. Two objects
 * with equal hashes share one slot, and the later put replaces the earlier one.
 */
package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @param <T> The object which implements CRUDObject, ie: Computer
 * @param <V> The container for the object.
 */
public class CRUDConcurrentHashMap<T extends CRUDObject, V extends CRUDObjectWrapper<T>> extends ConcurrentHashMap<Integer, V> {

    private static final long serialVersionUID = 1L;
    private CRUDObjectHashCriteria<T> hashCriteria;

    public CRUDConcurrentHashMap(CRUDObjectHashCriteria<T> hashCriteria, int size) {
        // Clamps a negative size to 0, since ConcurrentHashMap rejects a negative initial
        // capacity.
        super(size < 0 ? 0 : size);
        this.hashCriteria = hashCriteria;
    }
    
    public boolean matchesSelector(CRUDObjectSelector<T> s) {
        if (s == null || s.getHashCriteria() == null) {
            return false;
        }
        // Compares criteria UIDs only; a null selector, or one without criteria, never matches.
        return this.hashCriteria.getUID() == s.getHashCriteria().getUID();
    }
    
    public V put(V o) {
        return super.put(hashCriteria.getHashForObject(o.getCRUDObject()), o);
    }
    
    public boolean containsCRUDObject(V o) {
        return super.get(hashCriteria.getHashForObject(o.getCRUDObject())) != null;
    }
    
    public boolean containsCRUDObject(T o) {
        return super.get(hashCriteria.getHashForObject(o)) != null;
    }
    
    
    public V getCRUDObject(T o) {
        return super.get(hashCriteria.getHashForObject(o));
    }
    
    public V remove(V o) {
        return super.remove(hashCriteria.getHashForObject(o.getCRUDObject()));
    }

}
