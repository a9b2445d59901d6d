/*
 * Reduces each group value, read as an LDAP distinguished name, to the value of the RDN whose type
 * matches the group RDN key from the SSO settings. parse reads that key on every call and passes
 * each entry through extractGroupName and then extractRdnName. An entry is dropped if it is blank,
 * is not a valid DN, or has no matching RDN.
 */
package com.pelreren.jss.sso.saml.group;

import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class LdapGroupNameParser implements GroupNameParser {
    private static final Logger jamfLog = Logger.getLogger(LdapGroupNameParser.class);

    @Override
    public List<String> parse(List<String> inputList) {
        List<String> outputList = new ArrayList<>();
        String rdnKey = SSOSettingsHelper.getSsoSettings().getGroupRdnKey();
        // A blank key turns this step off: the list is returned unchanged, so a null input comes
        // back as null rather than as an empty list.
        if (StringUtils.isBlank(rdnKey)) {
            return inputList;
        }
        if (inputList != null) {
            for (String inputString : inputList) {
                String groupName = extractGroupName(rdnKey, inputString);
                if (!StringUtils.isEmpty(groupName)) {
                    outputList.add(groupName);
                }
            }
        }
        return outputList;
    }

    private String extractGroupName(String rdnKey, String inputString) {
        String groupName = "";
        if (!StringUtils.isBlank(inputString)) {
            groupName = extractRdnName(rdnKey, inputString);
        }
        return groupName;
    }

    private String extractRdnName(String rdnKey, String inputString) {
        try {
            LdapName ldapName = new LdapName(inputString);
            List<Rdn> rdns = ldapName.getRdns();
            if (rdns != null && !rdns.isEmpty()) {
                // LdapName stores RDNs right to left, so index size-1 is the leftmost RDN in the
                // string, and walking downward returns the leftmost match. With key "cn",
                // "CN=Admins,OU=Groups,DC=example,DC=com" gives Admins.
                for (int i = rdns.size() - 1; i >= 0; i--) {
                    Rdn groupNameRdn = rdns.get(i);
                    if (groupNameRdn != null && groupNameRdn.getType() != null && groupNameRdn.getType().equalsIgnoreCase(rdnKey)) {
                        Object groupNameValue = groupNameRdn.getValue();
                        return groupNameValue != null ? groupNameValue.toString() : "";
                    }
                }
                return "";
            }
            return "";
        } catch (InvalidNameException e) {
            // A value that is not a valid DN is logged only at debug level and yields an empty
            // name, which parse then drops.
            jamfLog.debug("Unable to parse group name as LDAP name", e);
            return "";
        }
    }
}
