/*
 * Serves the AJAX requests that list the computers, mobile devices, users and groups the current
 * user can still add to a deployable object's scope. generateInternalAJAXResponse maps the request
 * parameter to one of six private handlers. Each handler asks getDeployableObject for the
 * candidates visible to the current user, turns each candidate into a JSON row of HTML-encoded
 * cells followed by two button cells, and writes all rows to the response in one JSON object.
 * Computer, mobile device and user rows are built at the same time on ThreadPool and gathered
 * through a CountDownLatch before writing, while group rows are built in the calling thread.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.HTMLEncoding;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeployableObjectHTMLResponse<T extends DeployableObject> extends HTMLResponse<T>
{

    private static Logger jamfLog = Logger.getLogger(DeployableObjectHTMLResponse.class);
    /**
     * These are the values understood by generateInternalAJAXResponse. Each is compared ignoring
     * case, so "available_mds" selects the same handler as AVAILABLE_MDS.
     */
    public static final String AVAILABLE_MDS = "AVAILABLE_MDS";
    public static final String AVAILABLE_MDGROUPS = "AVAILABLE_MDGROUPS";
    public static final String AVAILABLE_COMPUTERS = "AVAILABLE_COMPUTERS";
    public static final String AVAILABLE_COMPUTERGROUPS = "AVAILABLE_COMPUTERGROUPS";
    public static final String AVAILABLE_USERS = "AVAILABLE_USERS";
    public static final String AVAILABLE_USERGROUPS = "AVAILABLE_USERGROUPS";
    /**
     * This is the name of a separate request parameter, read only when the computer list is
     * requested.
     */
    public static final String EXCLUDE_MDM_INCAPABLE = "EXCLUDE_MDM_INCAPABLE";

    /**
     * Supplies the object whose available scope targets are listed. Each handler calls it twice,
     * once for the null check and once for the lookup, and only logs an error when it returns
     * null.
     */
    public abstract T getDeployableObject();

    /**
     * Returns a new handler for each call, or null for an unmatched or null parameter, because
     * equalsIgnoreCase(null) is false. Only AvailableComputers reads the request when it is built;
     * the other handlers read the inherited user field only when process runs.
     */
    @Override
    public InternalAJAXResponse generateInternalAJAXResponse(String requestParameter)
    {
        if (AVAILABLE_MDS.equalsIgnoreCase(requestParameter))
        {
            return new AvailableMobileDevices();
        }
        else if (AVAILABLE_MDGROUPS.equalsIgnoreCase(requestParameter))
        {
            return new AvailableMobileDeviceGroups();
        }
        else if (AVAILABLE_COMPUTERS.equalsIgnoreCase(requestParameter))
        {
            // The null check comes first because getParameter returns null for an absent
            // parameter. For example, absent gives false, "TRUE" gives true and "yes" gives false.
            return new AvailableComputers(request.getParameter(EXCLUDE_MDM_INCAPABLE) != null && request.getParameter(EXCLUDE_MDM_INCAPABLE).equalsIgnoreCase("true"));
        }
        else if (AVAILABLE_USERS.equalsIgnoreCase(requestParameter))
        {
            return new AvailableUsers();
        }
        else if (AVAILABLE_USERGROUPS.equalsIgnoreCase(requestParameter))
        {
            return new AvailableUserGroups();
        }
        else if (AVAILABLE_COMPUTERGROUPS.equalsIgnoreCase(requestParameter))
        {
            return new AvailableComputerGroups();
        }
        return null;
    }

    /**
     * Lists the computers. The flag from the constructor is passed unchanged to
     * getAvailableComputers together with the current user.
     */
    private class AvailableComputers implements InternalAJAXResponse
    {

        private boolean mdmCapable = false;

        public AvailableComputers(boolean mdmCapable)
        {
            this.mdmCapable = mdmCapable;
        }

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<Computer> devices = getDeployableObject().getAvailableComputers(user, mdmCapable);
                // The latch counts one per computer. With three computers the count is 3, and
                // await returns after all three tasks have called countDown. With an empty list
                // the count is 0, so await returns at once and an empty aaData list is written.
                final CountDownLatch latch = new CountDownLatch(devices.size());
                // Worker threads add to this list at the same time, and Vector's methods are
                // synchronized. Rows are therefore stored in the order the tasks finish, not in
                // the order of the devices list.
                final Vector<JSONArray> deviceResponse = new Vector<JSONArray>();

                for (final Computer d : devices)
                {
                    ThreadPool.submit(new PriorityRunnable()
                    {

                        @Override
                        public void run()
                        {
                            // countDown follows appendDevice, so the row is already in the Vector
                            // before the latch can reach zero.
                            appendDevice(d, deviceResponse);
                            latch.countDown();
                        }
                    });
                }
                // If the waiting thread is interrupted, the wait ends early and only the rows
                // collected up to that moment are written.
                try
                {
                    // Wait for the latch to alert us that our threads
                    // have completed their execution.
                    latch.await();
                }
                catch (InterruptedException e)
                {
                    // Do Nothing
                }

                // Computer and mobile device rows go out through writeAOData, while user and group
                // rows go out through writeData.
                writeAOData(deviceResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableComputers InternalAJAXResponse. Deployable Object was null.");
            }

            // REDIRECT_ALREADY_SENT is returned on both branches, including after the null-object
            // error is logged.
            return REDIRECT_ALREADY_SENT;
        }

    }

    /**
     * Follows the same concurrent flow as AvailableComputers but takes no flag, because
     * getAvailableMobileDevices needs only the current user.
     */
    private class AvailableMobileDevices implements InternalAJAXResponse
    {

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<MobileDevice> devices = getDeployableObject().getAvailableMobileDevices(user);
                final CountDownLatch latch = new CountDownLatch(devices.size());
                final Vector<JSONArray> deviceResponse = new Vector<JSONArray>();

                for (final MobileDevice d : devices)
                {
                    ThreadPool.submit(new PriorityRunnable()
                    {

                        @Override
                        public void run()
                        {
                            appendDevice(d, deviceResponse);
                            latch.countDown();
                        }
                    });
                }
                try
                {
                    // Wait for the latch to alert us that our threads
                    // have completed their execution.
                    latch.await();
                }
                catch (InterruptedException e)
                {
                    // Do Nothing
                }

                writeAOData(deviceResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableMobileDevices InternalAJAXResponse. Deployable Object was null.");
            }

            return REDIRECT_ALREADY_SENT;
        }
    }

    /**
     * Follows the same concurrent flow, building its rows with appendUser and writing them through
     * writeData.
     */
    private class AvailableUsers implements InternalAJAXResponse
    {

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<User> users = getDeployableObject().getAvailableUsers(user);
                final CountDownLatch latch = new CountDownLatch(users.size());
                final Vector<JSONArray> userResponse = new Vector<JSONArray>();

                for (final User u : users)
                {
                    ThreadPool.submit(new PriorityRunnable()
                    {

                        @Override
                        public void run()
                        {
                            appendUser(u, userResponse);
                            latch.countDown();
                        }
                    });
                }
                try
                {
                    // Wait for the latch to alert us that our threads
                    // have completed their execution.
                    latch.await();
                }
                catch (InterruptedException e)
                {
                    // Do Nothing
                }

                writeData(userResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableUsers InternalAJAXResponse. Deployable Object was null.");
            }

            return REDIRECT_ALREADY_SENT;
        }

    }

    /**
     * Group rows are built one after another in the request thread, so they keep the order of the
     * returned list and need no latch.
     */
    private class AvailableUserGroups implements InternalAJAXResponse
    {

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<UserGroup> userGroups = getDeployableObject().getAvailableUserObjectGroups(user);
                final Vector<JSONArray> userGroupResponse = new Vector<JSONArray>();

                for (final UserGroup ug : userGroups)
                {
                    appendUserGroup(ug, userGroupResponse);
                }

                writeData(userGroupResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableUserGroups InternalAJAXResponse. Deployable Object was null.");
            }

            return REDIRECT_ALREADY_SENT;
        }
    }

    /**
     * This is the sequential group handler for computer groups; an empty list writes an empty
     * aaData list.
     */
    private class AvailableComputerGroups implements InternalAJAXResponse
    {

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<ComputerGroup> computerGroups = getDeployableObject().getAvailableComputerGroups(user);
                final Vector<JSONArray> computerGroupResponse = new Vector<JSONArray>();

                for (final ComputerGroup cg : computerGroups)
                {
                    appendComputerGroup(cg, computerGroupResponse);
                }

                writeData(computerGroupResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableComputerGroups InternalAJAXResponse. Deployable Object was null.");
            }

            return REDIRECT_ALREADY_SENT;
        }
    }

    /**
     * This is the sequential group handler for mobile device groups and has the same row layout as
     * the other group lists.
     */
    private class AvailableMobileDeviceGroups implements InternalAJAXResponse
    {

        @Override
        public int process() throws IOException
        {
            if (getDeployableObject() != null)
            {
                final List<MobileDeviceGroup> mdGroups = getDeployableObject().getAvailableMobileDeviceGroups(user);
                final Vector<JSONArray> mdGroupResponse = new Vector<JSONArray>();

                for (final MobileDeviceGroup mdg : mdGroups)
                {
                    appendMobileDeviceGroup(mdg, mdGroupResponse);
                }

                writeData(mdGroupResponse);
            }
            else
            {
                jamfLog.error("Unable to process AvailableMobileDeviceGroups InternalAJAXResponse. Deployable Object was null.");
            }

            return REDIRECT_ALREADY_SENT;
        }
    }

    /**
     * Builds one row with the encoded UID, the encoded list name, one encoded cell per field in
     * the user's default mobile device scope headings, and then two button cells that pass the
     * encoded UID to addObjectFromDataTable and addObjectExcludeFromDataTable. With three headings
     * the row has 2 + 3 + 2 = 7 cells, so the column count depends on the user's heading settings.
     */
    private void appendDevice(MobileDevice d, List<JSONArray> deviceResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(d.getUID()));
        array.put(HTMLEncoding.encodeHTML(d.getNameForList()));

        // The same user object is read by every worker thread that builds rows during one request.
        for (ReconField field : user.getDefaultMobileDeviceHeadingsForScope())
        {
            array.put(HTMLEncoding.encodeHTML(field.getValue(d)));
        }
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(d.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(d.getUID()) + "\")'>");
        deviceResponse.add(array);
    }

    /**
     * This is the computer version of the row builder above. Its middle cells come from the user's
     * default computer scope headings instead.
     */
    private void appendDevice(Computer d, List<JSONArray> deviceResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(d.getUID()));
        array.put(HTMLEncoding.encodeHTML(d.getNameForList()));

        for (ReconField field : user.getDefaultComputerHeadingsForScope())
        {
            array.put(HTMLEncoding.encodeHTML(field.getValue(d)));
        }
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(d.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(d.getUID()) + "\")'>");
        deviceResponse.add(array);
    }

    /**
     * User rows always have six cells: UID, username, real name, email and the two button cells.
     */
    private void appendUser(User u, List<JSONArray> userResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(u.getUID()));
        array.put(HTMLEncoding.encodeHTML(u.getUsername()));
        array.put(HTMLEncoding.encodeHTML(u.getRealname()));
        array.put(HTMLEncoding.encodeHTML(u.getEmail()));
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(u.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(u.getUID()) + "\")'>");
        userResponse.add(array);
    }

    /**
     * Group rows have four cells: UID, name and the two button cells. The three group builders
     * differ only in the type of group they accept.
     */
    private void appendUserGroup(UserGroup ug, List<JSONArray> userGroupResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(ug.getUID()));
        array.put(HTMLEncoding.encodeHTML(ug.getName()));
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(ug.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(ug.getUID()) + "\")'>");
        userGroupResponse.add(array);
    }

    private void appendComputerGroup(ComputerGroup cg, List<JSONArray> computerGroupResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(cg.getUID()));
        array.put(HTMLEncoding.encodeHTML(cg.getName()));
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(cg.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(cg.getUID()) + "\")'>");
        computerGroupResponse.add(array);
    }

    private void appendMobileDeviceGroup(MobileDeviceGroup mdg, List<JSONArray> mdGroupResponse)
    {
        final JSONArray array = new JSONArray();
        array.put(HTMLEncoding.encodeHTML(mdg.getUID()));
        array.put(HTMLEncoding.encodeHTML(mdg.getName()));
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectFromDataTable(\"" + HTMLEncoding.encodeHTML(mdg.getUID()) + "\")'>");
        array.put("<input type='button' class='insideTableButton' value='Add' onclick='javascript:addObjectExcludeFromDataTable(\"" + HTMLEncoding.encodeHTML(mdg.getUID()) + "\")'>");
        mdGroupResponse.add(array);
    }

    /**
     * Stores the row list in a JSON object under the key aaData and writes the object's string
     * form to the response body in EncodingUtils.DEFAULT_CHARSET.
     */
    protected void writeData(List<JSONArray> deviceResponse) throws IOException
    {
        JSONObject jsObj = new JSONObject();
        try
        {
            jsObj.put("aaData", deviceResponse);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), EncodingUtils.DEFAULT_CHARSET));
            bw.append(jsObj.toString());
            // Closing the writer flushes the buffered text and also closes the response output
            // stream, so nothing more can be written to this response.
            bw.close();

        }
        catch (JSONException e)
        {
            // put runs before the writer is created, so when it throws, the stack trace is printed
            // and no body is written.
            e.printStackTrace();
        }
    }
}
