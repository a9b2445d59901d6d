/*
 * Handles the web form for one account group. The constructor wires the page URIs and a blank
 * AccountGroup into the HTMLResponse base, and castObject exposes that target as group.
 * readObjectChangesFromRequest copies request parameters onto the group before save hands it to
 * the base save. The list view is not rendered here; it redirects to the account page instead, and
 * the object view recomputes privileges for preset levels before the CRUD page is included. Two
 * static helpers build the select options for access and privilege levels.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.privilege.PrivilegeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountGroupHTMLResponse extends HTMLResponse<AccountGroup> {

    /**
     * Typed view of targetObject; it is assigned only in castObject and is null until that has
     * run.
     */
    private AccountGroup group;

    public AccountGroupHTMLResponse() {
        this.respondToURI = "groups.html";
        this.redirectParentURI = "groups.html";
        this.includePageListObjects = "groups.jsp";
        this.includePageCRUDForObject = "group.jsp";
        this.targetObject = new AccountGroup();
        this.parentTabURI = "view/settings/all";
    }

    @Override
    protected boolean save() {
        if (user.getGroupMembershipIDs().contains(group.getID())) {
        }


        // The result of the base save is returned unchanged.
        boolean saved = super.save();

        return saved;
    }

    @Override
    protected void castObject() {
        group = (AccountGroup) targetObject;
    }

    @Override
    protected int prepareListView() {
        try {
            // Groups have no list page of their own, so the browser is sent to the URI of an
            // AccountHTMLResponse. REDIRECT_ALREADY_SENT is returned whether or not sendRedirect
            // throws.
            response.sendRedirect(new AccountHTMLResponse().getRespondToURI());
        } catch (Exception e) {
        }
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected int prepareObjectView() {
        // For any level other than CUSTOM, the stored privileges are rebuilt from that level so
        // the page shows the preset set. Custom groups keep their own list.
        if (group.getPrivilegeLevel() != AccountGroup.CUSTOM) {
            group.applyPrivilegesForPrivilegeLevel();
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Tab labels and request parameter names shared with the group page. FIELD_USER_ID is used as
     * a prefix, followed by an underscore and an account ID.
     */
    public static final String TAB_GROUP = "Group";
    public static final String FIELD_GROUP_NAME = "FIELD_GROUP_NAME";
    public static final String FIELD_ACCESS_LEVEL = "FIELD_ACCESS_LEVEL";
    public static final String FIELD_PRIVILEGE_LEVEL = "FIELD_PRIVILEGE_LEVEL";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String TAB_PRIVILEGES = "Privileges";
    public static final String TAB_MEMBERS = "Members";
    public static final String FIELD_USER_ID = "FIELD_USER_ID";

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;

        group.setName(request.getParameter(FIELD_GROUP_NAME));
        // An empty name gives an error on the Group tab. A name used by another group, ignoring
        // case, gives "Duplicate". Reading continues after either error so every field is still
        // copied, and only the return value reports the failure.
        if (group.getName().equals("")) {
            addErrorToRequest(FIELD_GROUP_NAME, "", TAB_GROUP, null, null, null);
            ok = false;
        } else if (AccountGroupHelper.nameExists(group)) {
            addErrorToRequest(FIELD_GROUP_NAME, "Duplicate", TAB_GROUP, null, null, null);
            ok = false;
        }

        // LDAP Server ID not set via request properties.

        if (!group.isDirectoryGroup()) {
            // For non-directory groups the member list is rebuilt from checkboxes: each known
            // account whose parameter is present is added. For example, FIELD_USER_ID_7 adds
            // account 7. Directory groups keep their members untouched.
            group.getMemberUserIDs().clear();
            for (Account u : AccountHelper.getUsers()) {
                String parameter = request.getParameter(FIELD_USER_ID + "_" + u.getID());
                if (parameter != null) group.getMemberUserIDs().add(u.getID());
            }
        }

        // Access level and site change only when the access level field is sent. With no site
        // parameter, the site ID becomes -1.
        if (request.getParameter(FIELD_ACCESS_LEVEL) != null) {
            group.setAccessLevel(Integer.parseInt(request.getParameter(FIELD_ACCESS_LEVEL)));
            if (request.getParameter(FIELD_SITE) == null)
                group.setSiteID(-1);
            else
                group.setSiteID(Integer.parseInt(request.getParameter(FIELD_SITE)));
        }

        // Privileges are cleared first so the result reflects only this request. The privilege
        // level is parsed as an int, so a missing or non-numeric value makes parseInt throw.
        group.clearPrivileges();
        group.setPrivilegeLevel(Integer.parseInt(request.getParameter(FIELD_PRIVILEGE_LEVEL)));
        if (group.getPrivilegeLevel() == AccountGroup.CUSTOM) {
            // For CUSTOM groups, each listed checkbox name may carry several values, and each
            // value is added as one Privilege.
            String[] crud = new String[]{"objectsCreate", "objectsRead", "objectsUpdate", "objectsDelete", "settingsRead", "settingsUpdate", "jssPrivilege", "reconPrivilege", "remotePrivilege", "imagingPrivilege"};

            for (String parameterName : crud) {
                if (request.getParameter(parameterName) != null) {
                    String[] privileges = request.getParameterValues(parameterName);
                    for (String privilege : privileges)
                        group.addPrivilege(new Privilege(privilege));
                }
            }
            // Only the adminPrivilege key maps to privilege sets. privilegeSetChanged names what
            // was toggled: either the key itself, meaning the whole list, or one set name inside a
            // list. Checked values under each key are gathered into privilegeSetsChecked.
            Map<String, List<PrivilegeSet>> privilegeSets = new HashMap<>();
            privilegeSets.put("adminPrivilege", PrivilegeHelper.getCasperAdminPrivilegeSets());
            String privilegeSetChangedName = request.getParameter("privilegeSetChanged");
            PrivilegeSet privilegeSetChanged = null;
            List<PrivilegeSet> privilegeSetsChanged = new ArrayList<>();
            List<String> privilegeSetsChecked = new ArrayList<>();
            for (Map.Entry<String, List<PrivilegeSet>> e : privilegeSets.entrySet()) {
                if (request.getParameter(e.getKey()) != null) {
                    String[] privileges = request.getParameterValues(e.getKey());
                    for (String privilege : privileges)
                        privilegeSetsChecked.add(privilege);
                }
                if (e.getKey().equals(privilegeSetChangedName)) {
                    privilegeSetsChanged.addAll(e.getValue());
                } else {
                    for (PrivilegeSet ps : e.getValue()) {
                        if (ps.getName().equals(privilegeSetChangedName))
                            privilegeSetChanged = ps;
                    }
                }
            }
            // A single toggled set is granted if its name is among the checked values and revoked
            // otherwise.
            if (privilegeSetChanged != null) {
                boolean privilegeSetRemoved = true;
                for (String priv : privilegeSetsChecked)
                    if (priv.equals(privilegeSetChanged.getName()))
                        privilegeSetRemoved = false;
                if (privilegeSetRemoved)
                    privilegeSetChanged.revokePrivilegeSet(group);
                else
                    privilegeSetChanged.setPrivilegeSet(group);
            } else if (!privilegeSetsChanged.isEmpty()) {
                // When the whole list was toggled, every set in it is granted if any one of them
                // is checked, and all are revoked otherwise. For example, one checked name out of
                // three grants all three.
                boolean privilegeSetsRemoved = true;
                for (PrivilegeSet ps : privilegeSetsChanged) {
                    if (privilegeSetsChecked.contains(ps.getName()))
                        privilegeSetsRemoved = false;
                }
                for (PrivilegeSet ps : privilegeSetsChanged) {
                    if (privilegeSetsRemoved)
                        ps.revokePrivilegeSet(group);
                    else
                        ps.setPrivilegeSet(group);
                }
            }
        }

        return ok;
    }

    /**
     * Option values are the codes of the Account level constants; the labels are the text shown.
     */
    public static InputField.SelectOptions getAccountTypeSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(Account.FULL_ACCESS.getCode(), "Full Access");
        options.addOption(Account.SITE_ACCESS.getCode(), "Site Access");
        return options;
    }

    public static InputField.SelectOptions getPrivilegeLevelSelectOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(Account.ADMINISTRATOR.getCode(), "Administrator");
        options.addOption(Account.AUDITOR.getCode(), "Auditor");
        options.addOption(Account.ENROLLMENT.getCode(), "Enrollment Only");
        options.addOption(Account.CUSTOM.getCode(), "Custom");
        return options;
    }

}
