/*
 * Wraps a SAML-authenticated Spring Security Authentication as a user. The principal becomes the
 * name ID, and when SAML credentials are present, the groups the group factory builds from them
 * are collected into the list exposed to callers.
 */
package com.pelreren.jss.sso.saml;

import com.pelreren.jss.sso.saml.group.SamlUserGroup;
import com.pelreren.jss.sso.saml.group.SamlUserGroupFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;

public class SamlUser
{
    private String nameId;
    private List<SamlUserGroup> userGroups;
    private SamlUserGroupFactory samlUserGroupFactory;

    protected SamlUser(Authentication authentication)
    {
        userGroups = new ArrayList<>();
        samlUserGroupFactory = new SamlUserGroupFactory();

        // Precondition: the principal must be a String and the credentials a SAMLCredential or
        // null, or these casts throw ClassCastException.
        nameId = (String) authentication.getPrincipal();
        SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
        // Without credentials the user keeps an empty, non-null group list.
        if (credential != null)
        {
            userGroups.addAll(samlUserGroupFactory.create(credential));
        }
    }

    public String getNameId()
    {
        return nameId;
    }

    public List<SamlUserGroup> getUserGroups()
    {
        return userGroups;
    }
}
