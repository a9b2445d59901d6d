/*
 * Drives the NetBoot server pages: it lists all cached servers and copies an edit form's fields
 * into the target server. The list view reads NetbootServerHelper's cache and adds each server's
 * address as an extra column. The edit path checks each parameter, records an error for each bad
 * field and reports success only if every check passed. The configuration type decides which
 * further fields are read, so fields belonging to the other types keep their earlier values.
 */
package com.pelreren.jss.objects.netbootserver;

import com.pelreren.jss.frontend.HTMLResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NetbootServerHTMLResponse extends HTMLResponse<NetbootServer>
{
    private static Logger jamfLog = Logger.getLogger(NetbootServerHTMLResponse.class);

    public static final String FIELD_DISPLAY_NAME = "name";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_CONFIG_TYPE = "configType";
    public static final String FIELD_PLATFORM = "platform";
    public static final String FIELD_SHAREPOINT = "sharePoint";
    public static final String FIELD_SET = "setName";
    public static final String FIELD_IMAGE = "imageName";
    public static final String FIELD_PROTOCOL = "protocol";
    public static final String FIELD_BOOT_ARGS = "bootArgs";
    public static final String FIELD_BOOT_FILE = "bootFile";
    public static final String FIELD_BOOT_DEVICE = "bootDevice";

    /**
     * Holds targetObject cast to NetbootServer; castObject assigns it, and the request-reading
     * method uses it.
     */
    NetbootServer netbootServer;

    public NetbootServerHTMLResponse()
    {
        super();

        respondToURI = "netbootServers.html";
        redirectParentURI = "netbootServers.html";

        includePageListObjects = "netbootServers.jsp";
        includePageCRUDForObject = "netbootServer.jsp";

        targetObject = new NetbootServer();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        netbootServer = (NetbootServer) targetObject;
    }

    /**
     * Each server gets its address added as a display value, which fills the Address column.
     */
    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("Address");

        for (NetbootServer server : NetbootServerHelper.getNetbootServers())
        {
            listObjects.add(server);
            server.getDisplayFieldValues().add(server.getAddress());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Every check runs even after one fails, so all bad fields can be reported together; ok turns
     * false on any failure. Blank values are errors, and accepted values are trimmed before they
     * are stored.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating netboot object from request...");

        boolean ok = true;

        {
            String name = request.getParameter("name");
            if (StringUtils.isBlank(name))
            {
                ok = false;
                addErrorToRequest("name", "");
            } else
            {
                netbootServer.setName(name.trim());
            }
        }

        // This runs after the new name is set, so it tests the name just submitted. The match
        // ignores case and does not count this server's own ID.
        if(NetbootServerHelper.nameExists(netbootServer))
        {
            ok = false;
            addErrorToRequest("name", "Duplicate");
        }

        {
            String address = request.getParameter("address");
            if (StringUtils.isBlank(address))
            {
                ok = false;
                addErrorToRequest("address", "");
            } else
            {
                netbootServer.setAddress(address.trim());
            }
        }

        // Only a missing parameter is an error here; an unrecognised value is accepted and
        // setConfigType turns it into the default type.
        String configType = request.getParameter("configType");
        if (configType == null)
        {
            ok = false;
            addErrorToRequest("configType", "");
        } else
        {
            netbootServer.setConfigType(configType);
        }

        // Branches on the type as stored after that mapping, so a default-type server reads none
        // of the image or manual fields. setPlatform maps the platform parameter to ppc or x86.
        if (NetbootServer.IMAGE_SPECIFIC.equals(netbootServer.getConfigType()))
        {
            //only specific images provide these fields
            netbootServer.setPlatform(request.getParameter("platform"));

            {
                String sharePoint = request.getParameter("sharePoint");
                if (StringUtils.isBlank(sharePoint))
                {
                    ok = false;
                    addErrorToRequest("sharePoint", "");
                } else
                {
                    netbootServer.setSharePoint(sharePoint.trim());
                }
            }

            {
                String setName = request.getParameter("setName");
                if (StringUtils.isBlank(setName))
                {
                    ok = false;
                    addErrorToRequest("setName", "");
                } else
                {
                    netbootServer.setSetName(setName.trim());
                }
            }

            {
                String imageName = request.getParameter("imageName");
                if (StringUtils.isBlank(imageName))
                {
                    ok = false;
                    addErrorToRequest("imageName", "");
                } else
                {
                    netbootServer.setImageName(imageName.trim());
                }
            }
            // The protocol is taken straight from the request parameter.
            netbootServer.setProtocol(request.getParameter("protocol"));


        } else if (NetbootServer.IMAGE_MANUAL.equals(netbootServer.getConfigType()))
        {
            //only advanced boot server provide these fields
            {
                String bootArgs = request.getParameter("bootArgs");
                if (StringUtils.isBlank(bootArgs))
                {
                    ok = false;
                    addErrorToRequest("bootArgs", "");
                } else
                {
                    netbootServer.setBootArgs(bootArgs.trim());
                }
            }

            {
                String bootFile = request.getParameter("bootFile");
                if (StringUtils.isBlank(bootFile))
                {
                    ok = false;
                    addErrorToRequest("bootFile", "");
                } else
                {
                    netbootServer.setBootFile(bootFile.trim());
                }
            }

            {
                // setBootDevice also sets platform from this value: a value containing enet gives
                // ppc, and anything else gives x86.
                String bootDevice = request.getParameter("bootDevice");
                if (StringUtils.isBlank(bootDevice))
                {
                    ok = false;
                    addErrorToRequest("bootDevice", "");
                } else
                {
                    netbootServer.setBootDevice(bootDevice.trim());
                }
            }
        }

        return ok;
    }
}
