package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

/**
 * @param <T> The object which implements CRUDObject, ie: Computer
 */

public abstract class CRUDObjectSelector<T extends CRUDObject> extends CRUDObjectsSelector<T> {

    /**
     * Hash criteria used by CRUDConcurrentHashMap to match this selector; null by default.
     */
    public CRUDObjectHashCriteria<T> getHashCriteria() {
        return null;
    }
    
    /**
     * -1 is the default, meaning no key.
     */
    public int getHashKey() {
        return -1;
    }

}
