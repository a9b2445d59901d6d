package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents an object of a user logged in through SAML.
 */
public class SamlTokenUser
{
    private String username;
    private List<Integer> accountGroups = new ArrayList<Integer>();

    /**
     * Constructor
     * @param username the name of the user
     * @param accountGroups the account group IDs of the user
     */
    public SamlTokenUser( String username, List<Integer> accountGroups )
    {
        this.username = username;
        // Stores the caller's list reference, replacing the initial empty list. A null argument
        // leaves accountGroups null.
        this.accountGroups = accountGroups;
    }

    public String getUsername()
    {
        return username;
    }

    public List<Integer> getAccountGroups()
    {
        return accountGroups;
    }

}
