/*
 * Builds SamlUserGroup objects from the credential attribute named in the SSO settings. Its values
 * go through the delimiter parser and then the LDAP parser, so with RDN key CN the value
 * "CN=A,OU=G;CN=B,OU=G" becomes groups A and B.
 */
package com.pelreren.jss.sso.saml.group;

import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.security.saml.SAMLCredential;

public class SamlUserGroupFactory {
    private List<GroupNameParser> parsers = new ArrayList<>();

    public SamlUserGroupFactory() {
        parsers.add(new DelimitedGroupNameParser());
        parsers.add(new LdapGroupNameParser());
    }

    public List<SamlUserGroup> create(SAMLCredential credential) {
        List<SamlUserGroup> samlUserGroupList = new ArrayList<>();
        String groupAttributeName = SSOSettingsHelper.getSsoSettings().getGroupAttributeName();
        String[] groupAttributeValue = credential.getAttributeAsStringArray(groupAttributeName);
        // If the credential returns null for the attribute, the result is an empty list.
        if (groupAttributeValue != null) {
            List<String> groups = parseGroupNames(Arrays.asList(groupAttributeValue));
            for (String groupName : groups) {
                samlUserGroupList.add(new SamlUserGroup(groupName));
            }
        }
        return samlUserGroupList;
    }

    private List<String> parseGroupNames(List<String> groups) {
        List<String> parsedGroups = groups;
        // Each parser reads the previous parser's output, so the order of adds in the constructor
        // decides the result.
        for (GroupNameParser groupNameParser : parsers) {
            parsedGroups = groupNameParser.parse(parsedGroups);
        }
        return parsedGroups;
    }
}
