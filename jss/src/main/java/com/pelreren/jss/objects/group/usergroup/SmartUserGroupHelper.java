/*
 * Tells whether a smart user group's computed membership differs from the member list stored for
 * that group. membershipChanged reruns the group's search SQL and loads the stored copy of the
 * group by ID. It then compares the two lists as sets of IDs.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.google.common.collect.Sets;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SmartUserGroupHelper extends UserGroupHelper<SmartUserGroup>
{

    private static final Logger jamfLog = Logger.getLogger(SmartUserGroupHelper.class);

    public SmartUserGroupHelper()
    {
        this(new SmartUserGroup());
    }

    public SmartUserGroupHelper(SmartUserGroup group)
    {
        super(group);
    }

    public boolean membershipChanged(UserGroup group)
    {
        // Static groups return false at once, without running a search.
        if (!group.isSmart())
            return false;

        boolean updated = false;

        try
        {
            group.invalidateSql();
            List<Integer> updatedIds = new ArrayList<Integer>();
            updatedIds = GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(group.getSqlText());

            Collection<Integer> currentIds = new ArrayList<Integer>();
            UserGroup existing = UserGroupHelper.getUserGroupById(group.getID());
            // When no stored group has this ID, the current list stays empty, so any matching user
            // counts as a change.
            if (existing != null)
                currentIds = existing.getTemporaryIdList();

            // Comparing sets ignores order and duplicates. For example, computed {1,2,3} against
            // stored {2,3,4} gives add {1} and remove {4}, so the result is true.
            Set<Integer> updatedIdsSet = new HashSet<Integer>(updatedIds);
            Set<Integer> currentIdsSet = new HashSet<Integer>(currentIds);
            List<Integer> add = new ArrayList<Integer>(Sets.difference(updatedIdsSet, currentIdsSet));
            List<Integer> remove = new ArrayList<Integer>(Sets.difference(currentIdsSet, updatedIdsSet));

            if (!add.isEmpty() || !remove.isEmpty())
                updated = true;
        }
        catch (Exception e)
        {
            jamfLog.error(e, e);
        }

        group.invalidateSql();
        return updated;
    }
}
