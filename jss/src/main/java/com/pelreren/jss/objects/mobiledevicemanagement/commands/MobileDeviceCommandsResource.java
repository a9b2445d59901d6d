/*
 * Serves the MDM command list as a Restlet resource in XML or JSON. doInit stores the user account
 * from the response attributes. It then sets the response status by checking whether the client's
 * roles include the privilege that a mobile device object names for the request's HTTP method.
 * toXml fetches the commands from MDMHelper and writes one element per command, holding its fields
 * and the devices shown for that user. toJSOn turns that XML text into JSON, so both formats share
 * one layout. getPrivilege maps GET, PUT, POST and DELETE to the read, update, create and delete
 * privilege names.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceCommandsResource extends ServerResource {
    private static Logger jamfLog = Logger.getLogger(MobileDeviceCommandsResource.class);
    /**
     * The account read at init; every device list in the output is counted and walked with it.
     */
    private Account user;

    @Override
    protected void doInit() throws ResourceException {
        Request request = getRequest();
        ClientInfo cli = request.getClientInfo();
        // Map lookup under the key "user"; yields null if no such attribute was set.
        user = (Account) getResponse().getAttributes().get("user");
        jamfLog.debug("User:" + user);
        // A new mobile device object supplies the privilege names, and the method name picks one
        // of them. For example, a GET checks the read privilege, while a method that getPrivilege
        // does not list yields the empty string.
        if (APIUtils.isInRole(cli.getRoles(), getPrivilege(MobileDeviceHelper.getDefaultInstance().createNewObject(), request.getMethod().getName())) == false) {
            setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        } else {
            setStatus(Status.SUCCESS_OK);
        }
    }

    @Get("xml")
    public Representation toXml() {
        List<MobileDeviceManagementCommand> commands = new MDMHelper().LookupMDMCommands();
        try {
            DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
            Document d = representation.getDocument();

            // The root element is created with no namespace, like every element below it.
            Element element = d.createElementNS(null, "mobile_device_commands");
            d.appendChild(element);

            // This size is the full command count, while each device list's size below is computed
            // with the user account.
            element.appendChild(APIUtils.getValue("size", commands.size(), d));

            for (int i = 0; i < commands.size(); i++) {
                MobileDeviceManagementCommand command = commands.get(i);
                Element nestedElement = d.createElementNS(null, "mobile_device_command");
                element.appendChild(nestedElement);
                nestedElement.appendChild(APIUtils.getValue("id", command.getID(), d));
                nestedElement.appendChild(APIUtils.getValue("command", command.getCommandName(), d));
                nestedElement.appendChild(APIUtils.getValue("udid", command.getUuid(), d));
                nestedElement.appendChild(APIUtils.getValue("profile_id", command.getProfileID(), d));
                // lock_message is written only for DeviceLock commands; every other kind omits the
                // element.
                if (MDMCommand.DeviceLock == command.getCommand()) {
                    nestedElement.appendChild(APIUtils.getValue("lock_message", command.getLockMessage(), d));
                }

                Element nestedElement1 = d.createElementNS(null, "mobile_devices");
                nestedElement.appendChild(nestedElement1);
                List<MobileDevice> devices = command.getDevices();
                // The count is taken by APIUtils.objectCount with the user account, the same
                // account the SiteIterable loop below is given.
                nestedElement1.appendChild(APIUtils.getValue("size", APIUtils.objectCount(devices, user), d));
                // Walks the command's devices through SiteIterable with the user account, so only
                // the devices it yields for that user get a mobile_device element.
                for (MobileDevice mobileDevice : new SiteIterable<>(command.getDevices(), user)) {
                    Element nestedElement2 = d.createElementNS(null, "mobile_device");
                    nestedElement1.appendChild(nestedElement2);
                    nestedElement2.appendChild(APIUtils.getValue("id", mobileDevice.getID(), d));
                    nestedElement2.appendChild(APIUtils.getValue("udid", mobileDevice.getUdid(), d));
                    nestedElement2.appendChild(APIUtils.getValue("serial_number", mobileDevice.getSerialNumber(), d));
                    nestedElement2.appendChild(APIUtils.getValue("phone_number", mobileDevice.getPhoneNumber(), d));
                    nestedElement2.appendChild(APIUtils.getValue("wifi_mac_address", mobileDevice.getWifiMacAddress(), d));
                }
            }
            // Merges adjacent text nodes and drops empty ones before the document is handed back.
            d.normalizeDocument();

            return representation;
        } catch (IOException e) {
            // If building the DOM throws IOException, the error is logged and the method falls
            // through to return null.
            jamfLog.error("mobile_device_commands toXML:" + e);
        }
        return null;
    }

    @Get("json")
    public Representation toJSOn() {
        JsonRepresentation representation = null;
        // Reuses the XML output so the JSON keeps the same nesting. XML.toJSONObject makes the
        // root element a key, giving a shape such as
        // {"mobile_device_commands":{"size":...,"mobile_device_command":...}}.
        Representation d = toXml();
        try {
            JSONObject j = XML.toJSONObject(d.getText());
            representation = new JsonRepresentation(j);
        } catch (Exception e) {
            // Any exception during the conversion is logged and the still-null representation is
            // returned.
            jamfLog.error("mobile_device_commands toJSOn:" + e);
        }
        return representation;
    }

    /**
     * Matching is exact and case-sensitive. A lowercase "get", or a method such as HEAD, matches
     * no branch and returns the empty string.
     */
    public static String getPrivilege(CRUDObject object, String privilege) {
        String s = "";
        if ("GET".equals(privilege)) {
            s = object.getPrivilegeRead();
        } else if ("PUT".equals(privilege)) {
            s = object.getPrivilegeUpdate();
        } else if ("POST".equals(privilege)) {
            s = object.getPrivilegeCreate();
        } else if ("DELETE".equals(privilege)) {
            s = object.getPrivilegeDelete();
        }
        jamfLog.debug("Check API Privilege: " + s);
        return s;
    }
}
