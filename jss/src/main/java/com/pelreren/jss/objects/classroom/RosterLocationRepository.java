/*
 * Declares the lookup, insert, update and delete operations on roster locations, including the
 * dep-wide prune that RosterLocationRepositoryImpl runs against the database.
 */
package com.pelreren.jss.objects.classroom;

import java.util.Set;

public interface RosterLocationRepository {

    RosterLocation lookupRosterLocationByUniqueId(String uniqueIdentifier);

    boolean insertRosterLocation(RosterLocation roomUpdate);

    boolean updateRosterLocation(RosterLocation updatedRoom);

    boolean deleteRosterLocation(String uniqueIdentifier);

    void deleteRosterLocationsNotIn(int depId, Set<String> allLocations);
}
