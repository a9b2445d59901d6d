/*
 * Connects the roster user-matching page to a UserImportPreview across requests.
 * populateUserImportAttributesForRequest renders each RosterUserMatch as a JSON row: encoded
 * roster fields, radio buttons for its candidate local users plus a create-new choice, and the
 * candidate match text. processMatching then reads the submitted choice for each match, updates
 * the preview's matched and added users, and records per-field errors as request attributes.
 * setMatcherForRequest exposes the matcher, plus the extension attribute when matching uses one.
 * The helper keeps no state between calls.
 */
package com.pelreren.jss.edu.rosterimport;

import com.google.common.collect.BiMap;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserExtensionAttributeHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserMatcher;
import com.pelreren.jss.objects.users.roster.UserColumn;
import com.pelreren.jss.utils.HTMLEncoding;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class UserAssistantMatchHelper {

    /**
     * The submitted choice is read from the parameter made of this prefix, the roster user's id
     * and FIELD_USER_MATCH_SUFFIX. Prefix plus id alone names the radio inputs and, with "Error"
     * appended, the error attribute. Example: roster user 12 reads
     * "FIELD_USER_MATCH_12_HIDDEN_RESULT" and reports to "FIELD_USER_MATCH_12Error".
     */
    public static final String FIELD_USER_MATCH_PREFIX = "FIELD_USER_MATCH_";
    public static final String FIELD_USER_MATCH_SUFFIX = "_HIDDEN_RESULT";

    public static final String ATTR_USER_MATCH_PREFIX = "ATTR_USER_MATCH_";

    public static final String ATTRIBUTE_EXTENSION_ATTR = "ATTRIBUTE_EXTENSION_ATTR";
    public static final String ATTRIBUTE_USER_MATCH_PREVIEW = "ATTRIBUTE_USER_MATCH_PREVIEW";
    public static final String ATTRIBUTE_USER_MATCH_ARRAY = "ATTRIBUTE_USER_MATCH_ARRAY";
    public static final String ATTRIBUTE_MATCHER = "ATTRIBUTE_MATCHER";

    /**
     * The &= form calls processFieldForMatch for every match even after a failure, so all errors
     * land on the request in one pass; the shared set stops two roster users from choosing the
     * same local user.
     */
    public boolean processMatching(HttpServletRequest request, UserImportPreview userImportPreview) {
        boolean success = true;

        Set<Integer> matches = new HashSet<>();
        for (RosterUserMatch match : userImportPreview.getMatches()) {
            success &= processFieldForMatch(request, matches, match, userImportPreview.getUsersMatched(), userImportPreview.getUsersAdded());
        }
        return success;
    }

    public void populateUserImportAttributesForRequest(HttpServletRequest request, UserImportPreview userImportPreview) {
        JSONArray jsonArray = new JSONArray();

        for (RosterUserMatch match : userImportPreview.getMatches()) {
            JSONArray entry = new JSONArray();
            // Columns in order: name, managed Apple ID, source system identifier, radio options,
            // match text. The last two are HTML whose user text is already encoded inside, so they
            // go through encodeHTMLIgnore instead of encodeHTML.
            entry.put(HTMLEncoding.encodeHTML(match.getRosterUser().getName()));
            entry.put(HTMLEncoding.encodeHTML(match.getRosterUser().getManagedAppleId()));
            entry.put(HTMLEncoding.encodeHTML(match.getRosterUser().getSourceSystemIdentifier()));
            entry.put(HTMLEncoding.encodeHTMLIgnore(addSelectOptionsForUser(match)));
            entry.put(HTMLEncoding.encodeHTMLIgnore(getMatchesString(match)));
            jsonArray.put(entry);
        }
        request.setAttribute(ATTRIBUTE_USER_MATCH_ARRAY, jsonArray);
    }

    /**
     * Joins the candidates' match texts, each followed by a block-styled line break, in HashMap
     * value order; with no candidates the result is an empty string.
     */
    private String getMatchesString(RosterUserMatch rosterUserMatch) {
        StringBuilder string = new StringBuilder();
        for (UserMatch match : rosterUserMatch.getUserMatches().values()) {
            string.append(HTMLEncoding.encodeHTML(match.getMatch()));
            string.append("<br style=\"display:block;margin:10px 0;\"/>");
        }
        return string.toString();
    }

    /**
     * Emits one radio per candidate, valued with its user ID and checked when it is the current
     * matched user, then a final radio valued -1 for creating a new user. The -1 radio is checked
     * only when no candidate was checked. Example: with candidates 3 and 9 and matched user 9,
     * radio 9 is checked; with no matched user, -1 is checked.
     */
    private String addSelectOptionsForUser(RosterUserMatch match) {
        StringBuilder selectOptions = new StringBuilder();

        boolean createNewUser = true;
        for (UserMatch userMatch : match.getUserMatches().values()) {

            boolean matchesUser = (match.getMatchedUser() != null) && (match.getMatchedUser().getID() == userMatch.getUser().getID());

            selectOptions.append("<input type=\"radio\" name=\"FIELD_USER_MATCH_" + match.getRosterUser().getId() + "\" id=\"FIELD_USER_MATCH_" + match.getRosterUser().getId() + "\" value=\"" + userMatch.getUser().getID() + "\"");
            if (matchesUser) {
                createNewUser = false;
                selectOptions.append(" checked=\"\"");
            }
            selectOptions.append(">");
            selectOptions.append("<span class=\"\">" + HTMLEncoding.encodeHTML(userMatch.getUser().getName()) + "</span>");
            selectOptions.append("<br style=\"display:block;margin:10px 0;\">");
        }
        selectOptions.append("<input type=\"radio\" name=\"FIELD_USER_MATCH_" + match.getRosterUser().getId() + "\" id=\"FIELD_USER_MATCH_" + match.getRosterUser().getId() + "\" value=\"-1\"");
        if (createNewUser) {
            selectOptions.append("checked=\"\"");
        }
        selectOptions.append(">");
        selectOptions.append("<span class=\"\">Create new user</span>");

        return selectOptions.toString();
    }

    /**
     * A -1 choice moves the roster user to usersAdded and drops any match. Any other id must be
     * one of this roster user's candidates and not already taken earlier in the pass.
     */
    private boolean processFieldForMatch(HttpServletRequest request, Set<Integer> matches, RosterUserMatch match, BiMap<RosterUser, User> userMatches, List<RosterUser> usersAdded) {
        String value = request.getParameter(FIELD_USER_MATCH_PREFIX + match.getRosterUser().getId() + FIELD_USER_MATCH_SUFFIX);

        try {
            // Removed before parsing, so a -1 choice re-adds it exactly once and every other
            // outcome leaves it out of the added list.
            usersAdded.remove(match.getRosterUser());
            int userId = Integer.parseInt(value);

            if (userId == -1) {
                usersAdded.add(match.getRosterUser());
                userMatches.remove(match.getRosterUser());
                return true;
            }

            // matches holds the ids already chosen earlier in this pass, so a second roster user
            // picking the same id gets "User already selected."
            if (!matches.contains(userId)) {
                // An id that is not among this user's candidates has no entry, so no user is
                // matched.
                UserMatch userMatch = match.getUserMatches().get(userId);
                match.setMatchedUser(userMatch == null ? null : userMatch.getUser());

                if (match.getMatchedUser() != null) {
                    matches.add(userId);
                    // Removing through the inverse view unbinds this local user from any other
                    // roster user, so the BiMap put that follows cannot be rejected for a
                    // duplicate value; put replaces this roster user's own old pair.
                    userMatches.inverse().remove(match.getMatchedUser());
                    userMatches.put(match.getRosterUser(), match.getMatchedUser());

                    return true;
                } else {
                    addErrorToRequest(request, FIELD_USER_MATCH_PREFIX + match.getRosterUser().getId(), "Invalid selection.");
                    return false;
                }
            } else {
                addErrorToRequest(request, FIELD_USER_MATCH_PREFIX + match.getRosterUser().getId(), "User already selected.");
                return false;
            }
        } catch (NumberFormatException e) {
            addErrorToRequest(request, FIELD_USER_MATCH_PREFIX + match.getRosterUser().getId(), "Invalid selection.");
            return false;
        }
    }

    /**
     * Stores the message in a request attribute named identifier plus "Error", for the page to
     * show beside that field.
     */
    protected void addErrorToRequest(HttpServletRequest request, String identifier, String error) {
        request.setAttribute(identifier + "Error", error);
    }

    /**
     * The extension attribute is looked up only when matching on UserColumn.ExtensionAttribute;
     * otherwise ATTRIBUTE_EXTENSION_ATTR stays unset.
     */
    public void setMatcherForRequest(HttpServletRequest request, RosterUserMatcher rosterUserMatcher) {
        request.setAttribute(ATTRIBUTE_MATCHER, rosterUserMatcher);
        if (rosterUserMatcher.getUserColumn() == UserColumn.ExtensionAttribute) {
            request.setAttribute(ATTRIBUTE_EXTENSION_ATTR, UserExtensionAttributeHelper.getUserExtensionAttributeByID(rosterUserMatcher.getUserExtensionAttributeId()));
        }
    }
}
