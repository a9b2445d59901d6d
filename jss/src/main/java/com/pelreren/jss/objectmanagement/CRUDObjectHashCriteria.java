package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

public abstract class CRUDObjectHashCriteria<K extends CRUDObject> {

    /**
     * Unique identifier for this selection method; two criteria are equal when their UIDs match.
     */
    public abstract int getUID();
    
    /**
     * The returned value is the map key used by CRUDConcurrentHashMap.
     */
    public abstract Integer getHashForObject(K o);
    
    /**
     * Equality uses only the UID, so subclasses with the same UID compare equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CRUDObjectHashCriteria)) {
            return false;
        }
        return this.getUID() == ((CRUDObjectHashCriteria)o).getUID();
    }
    
    /**
     * Uses only the UID, which keeps it consistent with equals.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.getUID();
        return result;
    }
}
