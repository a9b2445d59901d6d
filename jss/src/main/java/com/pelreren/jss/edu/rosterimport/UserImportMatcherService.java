/*
 * Pairs roster users that lack a linked user with existing users, one to one, by the smallest
 * Levenshtein distance between their matched values. The query methods fetch candidate rows.
 * extractResults groups those rows into one RosterUserMatch per roster user, each holding its
 * UserMatch candidates. matchUsers numbers every roster user and candidate user, then solves the
 * assignment with HungarianAlgorithm over cost blocks sized to fit the free heap. Results are
 * written back onto each RosterUserMatch through setMatchedUser, so the maps passed in are changed
 * rather than returned.
 */
package com.pelreren.jss.edu.rosterimport;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserCriteria;
import com.pelreren.jss.objects.users.roster.RosterUserMatcher;
import com.pelreren.jss.objects.users.roster.RosterUserMatcherQueryUtil;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.objects.users.roster.UserColumn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UserImportMatcherService {

    private static Logger jamfLog = Logger.getLogger(UserImportMatcherService.class);
    /**
     * Supplies the user column and extension attribute ID that decide the query and its
     * parameters.
     */
    RosterUserMatcher matcher;

    public UserImportMatcherService(RosterUserMatcher rosterUserMatcher) {
        matcher = rosterUserMatcher;
    }

    /**
     * Indices follow the map's iteration order. Roster users get 0 to r-1. Each distinct candidate
     * user gets the next free index the first time it is seen, so a user shared by several roster
     * users holds one column.
     */
    void matchUsers(Map<Integer, RosterUserMatch> rosterUserToUser) {

        BiMap<RosterUserMatch, Integer> rtoi = HashBiMap.create(rosterUserToUser.size());
        BiMap<User, Integer> utoi = HashBiMap.create();

        int r = 0, u = 0;
        // construct rtoi and utoi: maps from rosteruser/user to int
        for (RosterUserMatch match : rosterUserToUser.values()) {
            rtoi.put(match, r);
            ++r;

            for (UserMatch userMatch : match.getUserMatches().values()) {
                // Every candidate gets its distance here, before any cost matrix reads it;
                // identical values give 0, the cheapest cost.
                userMatch.setLevenshteinDistance(StringUtils.getLevenshteinDistance(match.getRosterMatch(), userMatch.getMatch()));
                if (!utoi.containsKey(userMatch.getUser())) {
                    utoi.put(userMatch.getUser(), u);
                    ++u;
                }
            }
        }

        matchUsersCalc(rtoi, utoi);
    }

    private void matchUsersCalc(BiMap<RosterUserMatch, Integer> rtoi, BiMap<User, Integer> utoi) {
        int numberOfRosterUsers = rtoi.size();
        int numberOfUsers = utoi.size();

        int maxDim = getMaxDim();

        int numRuParts = 1;
        int numUParts = 1;
        // Division rounded up gives the number of full blocks, each no larger than maxDim; the rows
        // or columns left over go to the trailing "last" blocks. Example: 2500 roster users with
        // maxDim 1000 gives 3 parts of 833 rows and 1 left over.
        if (numberOfRosterUsers > maxDim) {
            numRuParts = (numberOfRosterUsers - 1) / maxDim + 1;
        }
        if (numberOfUsers > maxDim) {
            numUParts = (numberOfUsers - 1) / maxDim + 1;
        }

        // When a count fits in one block, parts is 1, so the block takes every row or column and
        // the remainder is 0. The calls with a zero size then do nothing, leaving a single n by m
        // solve.
        int ruDim = numberOfRosterUsers / numRuParts;
        int uDim = numberOfUsers / numUParts;
        int lastRuDim = numberOfRosterUsers % numRuParts;
        int lastUDim = numberOfUsers % numUParts;

        // Shared by all blocks: once a roster user or user is paired in one block, later blocks
        // cannot pair it again, so pairings from earlier blocks win.
        Set<RosterUserMatch> matchedRosterUsers = new HashSet<>(numberOfRosterUsers);
        Set<User> matchedUsers = new HashSet<>(numberOfUsers);
        int rOffset = 0;
        // Blocks are visited one row band at a time; within a band the full-size column blocks
        // come first, then the leftover column block.
        for (int ruPart = 0; ruPart < numRuParts; ruPart++) {
            int uOffset = 0;
            for (int uPart = 0; uPart < numUParts; uPart++) {
                matchUserSubset(rtoi, utoi, rOffset, uOffset, ruDim, uDim, matchedRosterUsers, matchedUsers);
                uOffset += uDim;
            }
            matchUserSubset(rtoi, utoi, rOffset, uOffset, ruDim, lastUDim, matchedRosterUsers, matchedUsers);
            rOffset += ruDim;
        }

        //last round
        int uOffset = 0;
        for (int uPart = 0; uPart < numUParts; uPart++) {
            matchUserSubset(rtoi, utoi, rOffset, uOffset, lastRuDim, uDim, matchedRosterUsers, matchedUsers);
            uOffset += uDim;
        }
        // The corner block of leftover rows against leftover columns; it is skipped when either
        // remainder is 0.
        matchUserSubset(rtoi, utoi, rOffset, uOffset, lastRuDim, lastUDim, matchedRosterUsers, matchedUsers);
    }

    /**
     * Solves one block: roster indices rOffset to rOffset+ruDim-1 against user indices uOffset to
     * uOffset+uDim-1. A block with either size at 0 is skipped.
     */
    private void matchUserSubset(BiMap<RosterUserMatch, Integer> rtoi, BiMap<User, Integer> utoi, int rOffset, int uOffset, int ruDim, int uDim, Set<RosterUserMatch> matchedRosterUsers, Set<User> matchedUsers) {
        if (ruDim > 0 && uDim > 0) {
            // build the matrix
            double[][] costs = new double[ruDim][uDim];
            for (int i = 0; i < ruDim; ++i) {
                int ru_i = i + rOffset;
                // Cells start at Integer.MAX_VALUE so the solver avoids users that are not this
                // roster user's candidates.
                Arrays.fill(costs[i], Integer.MAX_VALUE);
                for (UserMatch um : rtoi.inverse().get(ru_i).getUserMatches().values()) {
                    int match_ui = utoi.get(um.getUser());
                    // Only candidates whose column falls inside this block's window get a real
                    // cost; the rest are handled by other column blocks.
                    if (match_ui >= uOffset && match_ui < uOffset + uDim) {
                        costs[i][match_ui - uOffset] = um.getLevenshteinDistance();
                    }
                }
            }
            // execute algorithm
            HungarianAlgorithm ha = new HungarianAlgorithm(costs);
            int[] res = ha.execute();

            for (int ridx = 0; ridx < res.length; ++ridx) {
                RosterUserMatch match = rtoi.inverse().get(ridx + rOffset);
                // Result entries are column indices within the block, so adding uOffset turns them
                // back into user indices.
                User user = utoi.inverse().get(res[ridx] + uOffset);
                // An assignment is kept only if neither side was paired in an earlier block, the
                // result is not -1, and the user is one of the roster user's candidates by user
                // ID. That last test rejects pairings the solver made through a filler cell.
                if (!matchedRosterUsers.contains(match) && !matchedUsers.contains(user) && res[ridx] > -1 && match.getUserMatches().containsKey(user.getID())) {
                    match.setMatchedUser(user);
                    matchedRosterUsers.add(match);
                    matchedUsers.add(user);
                }
            }
        }
    }

    /**
     * Picks a side length for a square matrix of doubles from the heap still obtainable. It takes
     * maxMemory minus what is in use, times the configured percent (80 by default), then divides
     * by 8 bytes per double and again by 2. Example: 1 GiB available at 80 percent gives sqrt(0.8
     * × 1073741824 / 16) ≈ 7327.
     */
    private int getMaxDim() {
        final long allocatedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        final long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
        final double percentFreeMemory = Knobs.getIntegerValue(SettingsKeys.ASM_USER_MATCH_MEMORY_LIMIT_PERCENT, 80) / 100d;

        final double maxDim = Math.sqrt(percentFreeMemory * presumableFreeMemory / 8d / 2d);
        // Caps the value so a very large heap cannot overflow the int cast.
        return maxDim > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxDim;
    }

    /**
     * Parameters are positional, so their order must follow the placeholders. The extension
     * attribute ID comes first, and only when matching on an extension attribute; depId follows.
     */
    public List<RosterUserMatchResult> getMatchResultsForCriteria(Collection<RosterUserCriteria> rosterUserCriteria, int depId) {
        final List<Object> params = new ArrayList<>();
        if (matcher.getUserColumn() == UserColumn.ExtensionAttribute) {
            params.add(matcher.getUserExtensionAttributeId());
        }
        params.add(depId);
        StringBuilder sql = new StringBuilder(RosterUserMatcherQueryUtil.buildQuery(matcher, false));
        // With no criteria the matcher query runs unfiltered. Otherwise roster users are limited
        // to those the criteria subquery selects, and the same params list goes to the builder so
        // any values it adds come after the ones above.
        if (!rosterUserCriteria.isEmpty()) {
            sql.append(" AND ru_search.roster_user_id IN ( ");
            sql.append(RosterUserRepositoryImpl.getInstance().buildSelectFromCriteria(RosterUserRepositoryImpl.SELECT_ROSTER_ID, rosterUserCriteria, params, depId));
            sql.append(" )");
        }
        return DataSource.runSelect(sql.toString(), jamfLog, new RsFunction<List<RosterUserMatchResult>>() {
            @Override
            public List<RosterUserMatchResult> apply(ResultSet rs) throws SQLException {
                final List<RosterUserMatchResult> results = new ArrayList<>();
                while (rs.next()) {
                    // Each row is one candidate pairing of a user's ID and value with a roster
                    // user's ID and value; one roster user can appear on several rows.
                    results.add(new RosterUserMatchResult(rs.getInt("user_object_id"), rs.getString("user_value"),
                            rs.getInt("roster_user_id"), rs.getString("roster_value")));
                }
                return results;
            }
        }, params.toArray());
    }

    /**
     * Same row mapping as getMatchResultsForCriteria, but RosterUserMatcherQueryUtil runs a
     * candidate query scoped to the given roster classes.
     */
    public List<RosterUserMatchResult> getMatchResultsForClasses(Set<Integer> rosterClassIds, final int depId) {
    	return RosterUserMatcherQueryUtil.runSelect(matcher, rosterClassIds, new RsFunction<List<RosterUserMatchResult>>() {
    		@Override
    		public List<RosterUserMatchResult> apply(ResultSet rs) throws SQLException {
    			final List<RosterUserMatchResult> results = new ArrayList<>();
    			while (rs.next()) {
    				results.add(new RosterUserMatchResult(rs.getInt("user_object_id"), rs.getString("user_value"),
                            rs.getInt("roster_user_id"), rs.getString("roster_value")));
    			}
    			return results;
    		}
    	}, jamfLog, depId);
    }

    /**
     * Rows whose roster user is not in users are dropped. The first row for a roster user creates
     * its RosterUserMatch with that row's roster value. Every row then adds a UserMatch keyed by
     * user ID, so a repeated user ID replaces the earlier candidate. Roster users with no rows get
     * no entry in rosterUserToUser.
     */
    public void extractResults(Map<Integer, RosterUser> users, Map<Integer, RosterUserMatch> rosterUserToUser, List<RosterUserMatchResult> matchResults) {
        for (RosterUserMatchResult result : matchResults) {
            if (users.containsKey(result.getRosterUserId())) {
                RosterUser rosterUser = users.get(result.getRosterUserId());
                if (!rosterUserToUser.containsKey(result.getRosterUserId())) {
                    rosterUserToUser.put(result.getRosterUserId(), new RosterUserMatch(rosterUser, result.getRosterValue()));
                }
                rosterUserToUser.get(result.getRosterUserId()).getUserMatches().put(result.getUserObjectId(), new UserMatch(UserHelper.getUserById(result.getUserObjectId()), result.getUserValue()));
            }
        }
    }
}
