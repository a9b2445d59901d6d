/*
 * Serves the static mobile device group pages: a list of all static groups with member counts, one
 * group's member table, edits posted from the form, and a redirect that shows the members as a
 * mobile device search. castObject sets the mobileDeviceGroup view of targetObject that every
 * other method reads, so it has to run before them. Edits set the name, members and site and
 * report problems through addErrorToRequest, returning false when any check fails. When the group
 * has a site, members outside that site are passed to MobileDeviceGroupScopeCalculator as removed.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.threading.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StaticMobileDeviceGroupHTMLResponse extends HTMLResponse<StaticMobileDeviceGroup>
{
    private static Logger jamfLog = Logger.getLogger(StaticMobileDeviceGroupHTMLResponse.class);

    public static final String ERROR_NAME = "errorName";
    public static final String TAB_MOBILE_DEVICE_GROUP = "Mobile Device Group";
    public static final String FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME = "FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME";
    public static final String FIELD_STATIC_MOBILE_DEVICE_GROUP_SITE = "FIELD_STATIC_MOBILE_DEVICE_GROUP_SITE";
    public static final String FIELD_STATIC_MOBILE_DEVICE_GROUP_MATCH = "FIELD_STATIC_MOBILE_DEVICE_GROUP_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    public static final String TAB_ASSIGNMENTS = "Assignments";
    public static final String FIELD_MOBILE_DEVICE = "FIELD_MOBILE_DEVICE";

    /**
     * Null until castObject runs; after that it refers to the same object as targetObject.
     */
    MobileDeviceGroup mobileDeviceGroup;

    public StaticMobileDeviceGroupHTMLResponse()
    {
        respondToURI = "staticMobileDeviceGroups.html";
        redirectParentURI = "staticMobileDeviceGroups.html";
        includePageListObjects = "mobileDeviceSearchResults.jsp";
        includePageCRUDForObject = "staticMobileDeviceGroup.jsp";

        targetObject = new StaticMobileDeviceGroup();
        parentTabURI = "mobileDevices.html";
    }

    @Override
    protected void castObject()
    {
        mobileDeviceGroup = (MobileDeviceGroup) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("Count");

        for (MobileDeviceGroup group : MobileDeviceGroupHelper.getStaticMobileDeviceGroups())
        {
            this.listObjects.add(group);
            // Clearing first keeps the count as the only display value, so building the list twice
            // does not stack counts.
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        jamfLog.debug("prepareObjectView");

        listHeadings.add("Device Name");
        listHeadings.add("Serial Number");
        listHeadings.add("UDID");
        listHeadings.add("Username");

        List<Integer> ids = new ArrayList<>();
        // Personal devices are left out of the table; for each other device, the serial number,
        // UDID and username are added as display values in the order of the last three headings.
        for (MobileDeviceShell c : MobileDeviceHelper.getDefaultInstance().getDeviceShells(mobileDeviceGroup.getObjectIDs()))
        {
            if (!c.isPersonal())
            {
                ids.add(c.getID());
                listObjects.add(c);
                c.getDisplayFieldValues().add(c.getSerialNumber());
                c.getDisplayFieldValues().add(c.getUdid());
                c.getDisplayFieldValues().add(c.getLocationInformation().getUsername());
            }
        }

        request.setAttribute("LIST_HEADINGS", listHeadings);
        request.setAttribute("LIST_VALUES", listObjects);
        // The view button is offered only when the page is opened for reading ('r').
        if (this.operation == 'r')
        {
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating mobile device group object from request...");

        boolean ok = true;
        String oldName = mobileDeviceGroup.getName();
        String name = request.getParameter(FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME);
        // A blank name leaves the old name in place and records an error with an empty message;
        // the duplicate check below still runs against whatever name the group now has.
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "", TAB_MOBILE_DEVICE_GROUP, null, null, null);
        }
        else
        {
            mobileDeviceGroup.setName(name.trim());
        }
        if (MobileDeviceGroupHelper.nameExists(mobileDeviceGroup))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME, "Duplicate", TAB_MOBILE_DEVICE_GROUP, null, null, null);
        }

        String mobileDevices = request.getParameter(FIELD_MOBILE_DEVICE);
        List<Integer> mobileDeviceIds = new ArrayList<>();
        // The field is a comma-separated ID list, and entries that do not parse are dropped
        // silently: "12, 7" gives [12] because " 7" fails parseInt. An empty or missing field
        // replaces the members with an empty list.
        if (!StringUtils.isEmpty(mobileDevices))
        {
            for (String id : mobileDevices.split(","))
            {
                try
                {
                    mobileDeviceIds.add(Integer.parseInt(id));
                }
                catch (NumberFormatException ignored) {}
            }
        }
        mobileDeviceGroup.getDelta().replace(mobileDeviceIds);

        // The site is changed only when the parameter is present, so a form without it keeps the
        // current site.
        if (request.getParameter(FIELD_STATIC_MOBILE_DEVICE_GROUP_SITE) != null)
        {
            mobileDeviceGroup.setSiteForEdit(request.getParameter(FIELD_STATIC_MOBILE_DEVICE_GROUP_SITE));
        }

        // A site ID of zero or less counts as no site, so no members are removed for it.
        if (mobileDeviceGroup.getSite() != null && mobileDeviceGroup.getSite().getID() > 0)
        {
            // Members that are not assigned to the group's site are recalculated as removed
            Site site = mobileDeviceGroup.getSite();
            List<Integer> ids = mobileDeviceGroup.getObjectIDs();
            ids.removeAll(site.getMobileDeviceIDs());

            // With the setting on, which is the default when it is unset, the recalculation is
            // queued on the thread pool; otherwise it finishes here before the method returns.
            if (Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true))
            {
                ThreadPool.submit(new MobileDeviceGroupScopeCalculator(mobileDeviceGroup, new ArrayList<Integer>(), ids));
            }
            else
            {
                new MobileDeviceGroupScopeCalculator(mobileDeviceGroup, new ArrayList<Integer>(), ids).updateDeviceMemberships();
            }
        }

        if (ok)
        {
            Set<MobileDeviceGroup> dependentGroups = MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria(
                    TAB_MOBILE_DEVICE_GROUP, oldName);
            // Renaming is refused when other groups have criteria that name the old group; the old
            // name is put back and the error lists those groups.
            if (!dependentGroups.isEmpty() && !oldName.equals(mobileDeviceGroup.getName()))
            {
                String dependentGroupNameMessage = "";
                for (CRUDObject mdg : dependentGroups)
                {
                    dependentGroupNameMessage += mdg.getName() + ", ";
                }
                // Drops the trailing ", " and makes the verb agree: groups A and B give "A, B
                // depend on the group name Old", and a single group A gives "A depends on the
                // group name Old".
                dependentGroupNameMessage = dependentGroupNameMessage.substring(0, dependentGroupNameMessage.length() - 2) + " depend";
                dependentGroupNameMessage += (dependentGroups.size() == 1) ? "s" : "";
                dependentGroupNameMessage += " on the group name " + oldName;
                mobileDeviceGroup.setName(oldName);

                ok = false;
                addErrorToRequest(FIELD_STATIC_MOBILE_DEVICE_GROUP_DISPLAY_NAME, dependentGroupNameMessage, TAB_MOBILE_DEVICE_GROUP, null, null, null);
            }
        }

        return ok;
    }

    @Override
    protected int processViewButton()
    {
        jamfLog.debug("Responding to Static MD Group View Request... ");

        // The title is singular only for exactly one member: 1 gives "1 Mobile Device in ...",
        // while 0 or 3 give "Mobile Devices".
        if (mobileDeviceGroup.getObjectIDs().size() == 1)
        {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Device in \"" + mobileDeviceGroup.getName() + "\"";
        }
        else
        {
            pageTitle = mobileDeviceGroup.getObjectIDs().size() + " Mobile Devices in \"" + mobileDeviceGroup.getName() + "\"";
        }

        // Columns come from the user's saved mobileDeviceDisplayHeadings preference.
        List<ReconField> displayList = ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings"));
        MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
        mobileDeviceSearchResult.initializeWithIDs(mobileDeviceGroup.getObjectIDs(), pageTitle, displayList);

        request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
        request.removeAttribute("object");

        try
        {
            // The redirect carries only the search result's UUID; a failure to send it is ignored,
            // and SC_TEMPORARY_REDIRECT (307) is still returned.
            response.sendRedirect("mobileDevices.html?uuid=" + mobileDeviceSearchResult.getUUID());
        }
        catch (Exception ignored) {}

        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }
}
