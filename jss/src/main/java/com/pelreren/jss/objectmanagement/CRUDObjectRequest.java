package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.objects.CRUDObject;

/**
 * @param <T> The object which implements CRUDObject, ie: Computer
 */

public abstract class CRUDObjectRequest<T extends CRUDObject> {

    /**
     * Each call returns the requested object of type T.
     */
    public abstract T requestObject();
}
