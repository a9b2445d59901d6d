/*
 * Drives a multi-step wizard for adding user accounts and groups. The first step reads a numeric
 * type. The two standard types redirect at once to the account or group edit page in create mode,
 * while the two LDAP types lead to a search step, which stores the matches in the HTTP session and
 * moves to a results step. Picking a result by its list index converts it to an Account or group,
 * stores it in the session under its own session identifier and redirects to the edit page. Back
 * moves one step toward the type choice without processing any input.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AccountAssistant extends Assistant<CRUDObject> {
    private static Logger jamfLog = org.apache.log4j.Logger.getLogger(AccountAssistant.class);

    /**
     * These are the option values offered by getNewAccountChoices and read back as the type
     * request parameter in the CHOOSE_TYPE step, so the two places must use the same numbers.
     */
    private static final int JSS_USER = 0;
    private static final int JSS_GROUP = 1;
    private static final int LDAP_USER = 2;
    private static final int LDAP_GROUP = 3;

    public static final String FIELD_SEARCH_USERS = "FIELD_SEARCH_USERS";
    public static final String FIELD_SEARCH_GROUPS = "FIELD_SEARCH_GROUPS";

    private enum Step implements Assistant.AssistantStep {
        /**
         * The two search steps share one stage identifier and the two result steps share another,
         * so users and groups report the same stage at each point of the wizard.
         */
        CHOOSE_TYPE("accountAssistantType.jsp", "STAGE_CHOOSE_TYPE"),
        SEARCH_USERS("accountAssistantSearchUsers.jsp", "STAGE_SEARCH"),
        SEARCH_GROUPS("accountAssistantSearchGroups.jsp", "STAGE_SEARCH"),
        SEARCH_USER_RESULTS("accountAssistantSearchUserResults.jsp", "STAGE_SEARCH_RESULTS"),
        SEARCH_GROUP_RESULTS("accountAssistantSearchGroupResults.jsp", "STAGE_SEARCH_RESULTS");
        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp() {
            return jsp;
        }

        @Override
        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    public AccountAssistant() {
        respondToURI = "accountAssistant.html";
        setTargetObject(new Account());
        parentTabURI = "view/settings/all";
        selectedSideNavigationURI = "settings.html?system";
        redirectParentURI = "accounts.html";
        stagesAndPages.add(Step.CHOOSE_TYPE);
        stagesAndPages.add(Step.SEARCH_USERS);
        stagesAndPages.add(Step.SEARCH_GROUPS);
        stagesAndPages.add(Step.SEARCH_USER_RESULTS);
        stagesAndPages.add(Step.SEARCH_GROUP_RESULTS);
        showNextButton = true;
    }

    @Override
    protected void processRequest() {
        if (lastStepIsNull()) {
            return; // we're not ready to do anything yet
        }

        // Back is handled before any step logic, so the current page's inputs are not read. The
        // step to return to is chosen from the last step shown.
        if (userAction != null && userAction.equals("Back")) {
            if (lastStepEquals(Step.SEARCH_USERS)) {
                setNextStep(Step.CHOOSE_TYPE);
            } else if (lastStepEquals(Step.SEARCH_GROUPS)) {
                setNextStep(Step.CHOOSE_TYPE);
            } else if (lastStepEquals(Step.SEARCH_USER_RESULTS)) {
                setNextStep(Step.SEARCH_USERS);
                // Only a return to a search page turns the back button on; returning to
                // CHOOSE_TYPE leaves it as it was.
                showBackButton = true;
            } else if (lastStepEquals(Step.SEARCH_GROUP_RESULTS)) {
                setNextStep(Step.SEARCH_GROUPS);
                showBackButton = true;
            }
            return;
        }
        if (lastStepEquals(Step.CHOOSE_TYPE)) {
            // A value outside 0–3 matches no branch below, so no next step is set.
            int type = Integer.parseInt(request.getParameter("type"));
            // 0 - User
            // 1 - Group
            // 2 - LDAP User
            // 3 - LDAP Group
            if (type == JSS_USER) {
                try {
                    // Any exception from the redirect is swallowed, and responseAlreadyWritten is
                    // set whether or not the redirect succeeded.
                    response.sendRedirect(new AccountHTMLResponse().getRespondToURI() + "?id=-1&o=c");
                } catch (Exception e) {
                }
                responseAlreadyWritten = true;
            } else if (type == JSS_GROUP) {
                try {
                    response.sendRedirect(new AccountGroupHTMLResponse().getRespondToURI() + "?id=-1&o=c");
                } catch (Exception e) {
                }
                responseAlreadyWritten = true;
            } else if (type == LDAP_USER) {
                showBackButton = true;
                setNextStep(Step.SEARCH_USERS);
            } else if (type == LDAP_GROUP) {
                showBackButton = true;
                setNextStep(Step.SEARCH_GROUPS);
            }
        } else if (lastStepEquals(Step.SEARCH_USERS)) {
            // This searches every configured LDAP server. Each match is converted to an Account,
            // and the list is kept in the session for the results step, whose arrayIndex parameter
            // indexes into it.
            List<LocationInformation> usersLI = LDAPLookupHelper.searchForUserLocationInAllServers(request.getParameter(FIELD_SEARCH_USERS), true, true);
            List<Account> users = new ArrayList<>();
            for (LocationInformation u : usersLI) {
                users.add(u.toAccount());
                jamfLog.debug("Found user: " + u.toAccount().getName());
            }
            session.setAttribute("userSearchResults", users);
            setNextStep(Step.SEARCH_USER_RESULTS);
            showBackButton = true;
            showNextButton = false;
        } else if (lastStepEquals(Step.SEARCH_GROUPS)) {
            List<LDAPObject> groupsLI = LDAPLookupHelper.searchForGroupInAllServers(request.getParameter(FIELD_SEARCH_GROUPS), true);
            // Group matches are stored unconverted; each is turned into a group only when it is
            // selected.
            session.setAttribute("groupSearchResults", groupsLI);
            setNextStep(Step.SEARCH_GROUP_RESULTS);
            showBackButton = true;
            showNextButton = false;
        } else if (lastStepEquals(Step.SEARCH_USER_RESULTS)) {
            // This reads the list saved by the SEARCH_USERS step. arrayIndex must be a position in
            // that list, so the session must still hold the same search results.
            List<Account> users = (List<Account>) session.getAttribute("userSearchResults");
            setTargetObject(users.get(Integer.parseInt(request.getParameter("arrayIndex"))));
            // The chosen object is stored in the session under its own identifier before the
            // redirect, and the redirect carries its id.
            session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());
            try {
                response.sendRedirect(new AccountHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID() + "&o=u&rfs");
            } catch (Exception e) {
            }
            responseAlreadyWritten = true;
        } else if (lastStepEquals(Step.SEARCH_GROUP_RESULTS)) {
            List<LDAPObject> groupsLI = (List<LDAPObject>) session.getAttribute("groupSearchResults");
            // This mirrors the user branch, using the list saved by the SEARCH_GROUPS step and
            // converting only the chosen entry with toGroup.
            LDAPObject group = groupsLI.get(Integer.parseInt(request.getParameter("arrayIndex")));
            setTargetObject(group.toGroup());
            session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());
            try {
                response.sendRedirect(new AccountGroupHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID() + "&o=u&rfs");
            } catch (Exception e) {
            }
            responseAlreadyWritten = true;
        }
    }

    /**
     * This builds the choices for the first step. The two LDAP options are added only when
     * LDAPServerHelper reports an authenticated LDAP server configured.
     */
    public static InputField.SelectOptions getNewAccountChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(JSS_USER, "Create Standard Account");
        options.addOption(JSS_GROUP, "Create Standard Group");
        if (LDAPServerHelper.haveAuthenticatedLDAPServerConfigured()) {
            options.addOption(LDAP_USER, "Add LDAP Account");
            options.addOption(LDAP_GROUP, "Add LDAP Group");
        }
        return options;
    }
}
