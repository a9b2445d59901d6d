package com.pelreren.jss.objects.system.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Active Directory LDAP lookup service code. Group membership values are read
 * in ranges of MAX_VAL_RANGE values using the attribute range syntax, until the
 * last range has been returned.
 *
 */
public class AdLDAPLookupService extends DefaultLDAPLookupService
{
    private static Logger jamfLog = Logger.getLogger(AdLDAPLookupService.class);
    /**
     * A page size for range retrieval; a window starting at 0 covers values 0-999.
     */
    private static int MAX_VAL_RANGE = 1000; 

    @Override
    protected List<String> usersAreInGroupObjectStoredInGroupObject(LDAPServer server, List<LDAPObject> groups, List<String> names) throws NamingException
    {
        NamingEnumeration<SearchResult> results = null;
        DirContext ctx = null;
        List<String> members = new ArrayList<>();
        List<String> allMatchingUsers = new ArrayList<>();
        boolean isLdapQuerySuccess = false;

        try
        {
            ctx = openLDAPConnection(server);

            List<String> groupNames = new ArrayList<>();
            for(LDAPObject group : groups)
                groupNames.add(group.getName());
            String filter = server.getUserGroupObject().getFilterForNames(groupNames);
            jamfLog.debug("Search Filter: " + filter);

            int startRange = 0;
            int endRange = 0;
            String memberAttrRange = "";
            String altAttrRange = "";
            boolean end = false;

            do
            {
                // Each pass asks for the next fixed window of values, e.g. 1000-1999 on the second
                // pass.
                endRange = startRange + MAX_VAL_RANGE - 1;

                // Specify the ids of the attributes to return
                memberAttrRange = server.getUserGroupMemembershipMapUserMembershipToFieldInGroup() + ";range=" + startRange + "-" + endRange;
                // If the group contains less values within the range a different attribute range must
                // be queried. Create an alternative attribute.
                altAttrRange = server.getUserGroupMemembershipMapUserMembershipToFieldInGroup() + ";range=" + startRange + "-*";
                server.getUserGroupSearchControls().setReturningAttributes(new String[]
                {
                    memberAttrRange
                });

                results = ctx.search(server.getUserGroupObject().getSearchBase(), filter, server.getUserGroupSearchControls());
                
                // Stops when the search returns no entries, so an unmatched filter cannot loop
                // forever.
                if(results == null || !results.hasMore())
                {
                    end = true;
                }

                boolean moreRanges = false;
                while(results != null && results.hasMore())
                {
                    SearchResult sr = results.next();
                    Attributes attributes = sr.getAttributes();

                    Attribute attr = attributes.get(memberAttrRange);

                    if(attr == null)
                    {
                        // Check for attribute with just start index. This would be the case for last set of results
                        attr = attributes.get(altAttrRange);
                        // Last range reached for this group
                        end = true;
                    }
                    else
                    {
                        moreRanges = true;
                    }
                    
                    if(attr != null)
                    {
                        NamingEnumeration<?> memberNames = attr.getAll();
                        // Loop through all the usernames and store them in a list.
                        while(memberNames != null && memberNames.hasMore())
                        {
                            allMatchingUsers.add(memberNames.next().toString());
                        }    
                    }
                }

                // Keep going while any group still has further ranges
                if(moreRanges)
                {
                    end = false;
                }

                // Increase the startRange index to the previous endRange + 1 for the next set of results
                startRange = endRange + 1;

            } while(!end);
            // A PartialResultException counts as success, keeping the members read before it.
            isLdapQuerySuccess = true;
        }
        catch(PartialResultException prex)
        {
            isLdapQuerySuccess = true;
            jamfLog.debug("PartialResultException was handled.");
        }
        finally
        {
            closeLDAPConnection(results, ctx, server, isLdapQuerySuccess);
        }

        // When the group stores DNs, members are matched against the looked-up users' DNs and
        // mapped back to user names.
        if(server.isUserGroupMemembershipMapUserMembershipToFieldInGroupUseDN())
        {
            List<LDAPObject> users = lookupUsersByUsernames(server, names);

            for(String member : allMatchingUsers)
            {
                for(LDAPObject user : users)
                {
                    if(member.equalsIgnoreCase(user.getDistinguishedName()))
                        members.add(user.getName());
                }
            }
        }
        else
        {
            // Make sure the members retrieved from the ldap server matches at least one of
            // the usernames passed in.
            for(String member : allMatchingUsers)
            {
                for(String name : names)
                {
                    // A name can be added more than once if the group lists a member more than
                    // once.
                    if(member.equalsIgnoreCase(name))
                        members.add(name);
                }
            }
        }

        return members;
    }
}
