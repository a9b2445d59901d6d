/*
 * Serves the web page for static computer groups: it lists each static group with its member
 * count, shows one group's member computers, reads edits from the submitted form, and hands a
 * group's members to the computer search page. The base response class drives the flow. castObject
 * fixes the computerGroup field from targetObject, and the other overrides read and change that
 * shared object. An edit keeps the old name so that a rename can be refused, and undone, when
 * other groups use that name in their criteria. Members can be limited to the group's site before
 * saving.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StaticComputerGroupHTMLResponse extends HTMLResponse<StaticComputerGroup>
{
    private static Logger jamfLog = Logger.getLogger(StaticComputerGroupHTMLResponse.class);

    public static final String ERROR_NAME = "errorName";
    /**
     * Tab name passed with each validation error raised on this page.
     */
    public static final String TAB_COMPUTER_GROUP = "Computer Group";
    /**
     * Form parameter holding the group name; errors about the name are also keyed by it.
     */
    public static final String FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME = "FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME";
    /**
     * Form parameter with the site; when present, its value goes to setSiteForEdit.
     */
    public static final String FIELD_STATIC_COMPUTER_GROUP_SITE = "FIELD_STATIC_COMPUTER_GROUP_SITE";
    public static final String FIELD_STATIC_COMPUTER_GROUP_MATCH = "FIELD_STATIC_COMPUTER_GROUP_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";

    public static final String TAB_ASSIGNMENTS = "Assignments";
    /**
     * Form parameter holding member computer IDs as a comma-separated list.
     */
    public static final String FIELD_COMPUTER = "FIELD_COMPUTER";

    /**
     * Same object as targetObject, typed as ComputerGroup by castObject; the other overrides work
     * on it, so the cast must have run first.
     */
    ComputerGroup computerGroup;

    /**
     * Wires this response to its page, the list and edit JSPs and the parent tab, and sets a new
     * empty StaticComputerGroup as the target.
     */
    public StaticComputerGroupHTMLResponse()
    {
        respondToURI = "staticComputerGroups.html";
        redirectParentURI = "staticComputerGroups.html";
        includePageListObjects = "computerSearchResults.jsp";
        includePageCRUDForObject = "staticComputerGroup.jsp";
        targetObject = new StaticComputerGroup();
        parentTabURI = "computers.html";
    }

    @Override
    protected void castObject()
    {
        computerGroup = (ComputerGroup) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("Count");

        for (ComputerGroup group : ComputerGroupHelper.getStaticComputerGroups())
        {
            listObjects.add(group);
            // Clearing first leaves the member count as the group's only display value, under the
            // Count heading.
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
        }


        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        jamfLog.debug("prepareObjectView");

        listHeadings.add("Computer Name");
        listHeadings.add("Serial Number");
        listHeadings.add("UDID");
        listHeadings.add("Username");

        List<Integer> ids = new ArrayList<Integer>();

        // Looks up the computers for the group's member IDs; each one gets serial number, UDID and
        // username as display values, three values for the last three headings.
        for(ComputerShell c : ComputerHelper.getComputers(computerGroup.getObjectIDs()))
        {
            ids.add(c.getID());

            listObjects.add(c);

            c.getDisplayFieldValues().add(c.getSerialNumber());
            c.getDisplayFieldValues().add(c.getUdid());
            c.getDisplayFieldValues().add(c.getLocationInformation().getUsername());
        }


        // Headings and rows are also set as request attributes for the edit JSP.
        request.setAttribute("LIST_HEADINGS", listHeadings);
        request.setAttribute("LIST_VALUES", listObjects);

        // 'r' is the read operation
        if (this.operation == 'r')
            request.setAttribute("VIEW_BUTTON_ENABLED", true);

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;

    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating computer group object from request...");
        // Any failed check clears this, but checking goes on, so every error is shown at once.
        boolean ok = true;
        // Kept before the name is changed: the dependency check below searches by it, and a
        // refused rename restores it.
        String oldName = computerGroup.getName();

        String name = request.getParameter(FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME);

        // Check the name field
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME, "", TAB_COMPUTER_GROUP, null, null, null);
        }
        else
        {
            computerGroup.setName(name.trim());
        }

        // Checked against the name now on the object, which stays the old one when the submitted
        // name was blank.
        if (ComputerGroupHelper.nameExists(this.computerGroup))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME, "Duplicate", TAB_COMPUTER_GROUP, null, null, null);
        }

        String computers = request.getParameter(FIELD_COMPUTER);

        List<Integer> computerIds = new ArrayList<Integer>();

        // Tokens that aren't plain integers are dropped with no error: "12,abc, 7" gives [12],
        // because Integer.parseInt rejects " 7" with its space.
        if (!StringUtils.isEmpty(computers)) {
            for (String id : computers.split(","))
                try {
                    computerIds.add(Integer.parseInt(id));
                } catch (NumberFormatException nfe) {
                }
        }

        // The submitted list replaces the whole membership; an empty or missing parameter leaves
        // the group with no members.
        computerGroup.setObjectIDs(computerIds);

        /*
        Site related validation
         */
        if (request.getParameter(FIELD_STATIC_COMPUTER_GROUP_SITE) != null) {
            this.computerGroup.setSiteForEdit(request.getParameter(FIELD_STATIC_COMPUTER_GROUP_SITE));
        }

        // Only a group with a site ID above 0 is limited by site.
        if (computerGroup.getSite() != null && computerGroup.getSite().getID() > 0) {

            Site site = computerGroup.getSite();
            List<Integer> originalIds = computerGroup.getObjectIDs();
            // The filter runs on a copy so the original list can be compared against it
            // afterwards.
            List<Integer> ids = new ArrayList<Integer>(originalIds);

            site.filterArrayListOfIDs(ids, site.getComputerIDs());

            List<Integer> removalList = new LinkedList<>();
            // Each ID the filter dropped from the copy is removed from the group; gathering them
            // first keeps removeComputerIDs out of the loop over originalIds.
            for (Integer id : originalIds) {
                if (!ids.contains(id)) {
                    removalList.add(id);
                }
            }

            computerGroup.removeComputerIDs(removalList);
        }

        // only look for dependent groups once the other validation has passed
        if(ok)
        {
            Set<ComputerGroup> dependentGroups = ComputerGroupHelper.getComputerGroupsWithCriteria("Computer Group", oldName); // make sure that no other computer groups depend on this group's name before allowing it to be changed.

            if(!dependentGroups.isEmpty())
            {
                // A group that keeps its name passes even when others depend on it; only a rename
                // is refused.
                if(!oldName.equals(this.computerGroup.getName()))
                {
                    String dependentGroupNameMessage = "";

                    for (CRUDObject cg : dependentGroups)
                    {
                        dependentGroupNameMessage += cg.getName() + ", ";
                    }

                    // For groups A and B, the text "A, B, " loses its trailing ", " and becomes
                    // "A, B depend on the group name Old"; a single group A gives "A depends on
                    // the group name Old".
                    dependentGroupNameMessage = dependentGroupNameMessage.substring(0, dependentGroupNameMessage.length() - 2) + " depend";

                    dependentGroupNameMessage += dependentGroups.size() == 1 ? "s" : "";

                    dependentGroupNameMessage += " on the group name " + oldName;

                    this.computerGroup.setName(oldName); // revert to original name

                    ok = false;
                    addErrorToRequest(FIELD_STATIC_COMPUTER_GROUP_DISPLAY_NAME, dependentGroupNameMessage, TAB_COMPUTER_GROUP, null, null, null);
                }
            }
        }

        return ok;
    }

    @Override
    protected int processViewButton()
    {
        jamfLog.debug("Responding to Static Computer Group View Request... ");
        // The title uses the singular only for exactly one member: 1 gives "1 Computer in "Lab"",
        // while 0 or 3 give "0 Computers" or "3 Computers".
        if (computerGroup.getObjectIDs().size() == 1)
            this.pageTitle = computerGroup.getObjectIDs().size() + " Computer in \"" + computerGroup.getName() + "\"";
        else
            this.pageTitle = computerGroup.getObjectIDs().size() + " Computers in \"" + computerGroup.getName() + "\"";

        // Columns come from the user's saved computerDisplayHeadings default.
        List<ReconField> displayList = ReconFieldHelper.getComputerInstances(
                DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings")
        );

        // Builds a search result over the member IDs and sends the browser to the computers page,
        // which finds the result by its UUID.
        ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
        computerSearchResult.initializeWithIDs(
                computerGroup.getObjectIDs(),
                this.pageTitle,
                displayList
        );
        request.setAttribute("computerSearchResult", computerSearchResult);
        request.removeAttribute("object");
        // A failed redirect is caught and dropped; REDIRECT_ALREADY_SENT is returned either way.
        try {
            response.sendRedirect("computers.html?uuid=" + computerSearchResult.getUUID());
        } catch (Exception e) { }

        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected void getClone(CRUDObject original)
    {
        jamfLog.debug("Cloning static computer group...");
        ((ComputerGroup)original).resetTemporaryComputerIdList();
        for(Integer id : ((ComputerGroup)original).getObjectIDs())
            ((ComputerGroup)original).getTemporaryComputerIdList().add(id);
        super.getClone(original);
    }
}
