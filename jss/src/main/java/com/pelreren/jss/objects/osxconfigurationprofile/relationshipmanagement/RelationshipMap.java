/*
 * Holds an ordered group of ProfileRelationship entries that are treated as belonging together;
 * containsPayloadType tests membership and iteration yields every entry.
 */
package com.pelreren.jss.objects.osxconfigurationprofile.relationshipmanagement;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RelationshipMap implements Iterable<ProfileRelationship>
{

    private List<ProfileRelationship> relationships;

    public RelationshipMap(ProfileRelationship... relations)
    {
        relationships = new LinkedList<ProfileRelationship>();
        Collections.addAll(relationships, relations);
    }

    /**
     * Linear scan with an exact, case-sensitive match; an empty group always returns false.
     */
    public boolean containsPayloadType(String type)
    {
        for (ProfileRelationship r : relationships)
        {
            if (r.getPayloadType().equals(type))
            {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public Iterator<ProfileRelationship> iterator() {
        return relationships.iterator();
    }
}
