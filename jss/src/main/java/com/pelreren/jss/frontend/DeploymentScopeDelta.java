/*
 * Holds one change to a deployment scope: the changed object's name and human-readable type, plus
 * the scope and action strings given by the caller.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;

public class DeploymentScopeDelta<T extends CRUDObject>
{

    private String target;
    private String scope;
    private String type;
    private String action;

    /**
     * The name and type are read once here, so later changes to the object do not change the
     * stored text.
     */
    public DeploymentScopeDelta(T crudObject, String scope, String action)
    {
        super();
        target = crudObject.getName();
        type = crudObject.getHumanReadableName();
        this.scope = scope;
        this.action = action;
    }

    public String getTarget()
    {
        return target;
    }

    public String getScope()
    {
        return scope;
    }

    public String getType()
    {
        return type;
    }

    public String getAction()
    {
        return action;
    }
}
