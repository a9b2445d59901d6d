package com.pelreren.jss.objects;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Holds the list of scoped objects and its count as well as any error
 * that occurred while looking them up
 *
 * @param <T>
 */
public class ScopeCount<T> {

    /**
     * Never replaced, so getObjectList never returns null; callers fill the returned list in
     * place.
     */
    private List<T> objectList = new ArrayList<T>();
    private Exception lookupError = null;

    public ScopeCount() {
        super();
    }

    /**
     * Constructing with a non-null error makes isLookupError true and the count description report
     * an error, whatever the list holds.
     */
    public ScopeCount(Exception lookupError) {
        super();
        this.lookupError = lookupError;
    }

    public List<T> getObjectList() {
        return objectList;
    }

    /**
     * set the returned error if there is an error looking up the list of scoped objects.
     *
     * @param lookupError
     */
    public void setLookupError(Exception lookupError) {
        this.lookupError = lookupError;
    }

    public boolean isLookupError() {
        return lookupError != null;
    }

    public String getCountDescription() {
        if (isLookupError()) {
            return "Error calculating scope";
        } else {
            return objectList.size() + " in scope";
        }
    }

    /**
     * Returns an empty string, not null, when there is no error; NamingException is singled out as
     * an LDAP lookup failure.
     */
    public String getLookupErrorDescription() {
        //No General error
        if (lookupError == null) {
            return "";
            //Specific NamingException error for LDAP Server
        } else if (lookupError instanceof NamingException) {
            return "Check that your LDAP server is properly configured and accessible";
            //finally if the error is unknown just say so
        } else {
            return "An unknown error has occurred";
        }
    }
}
