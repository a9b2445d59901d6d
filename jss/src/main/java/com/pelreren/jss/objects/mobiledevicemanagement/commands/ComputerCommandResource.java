/*
 * Serves a REST resource for device-management commands sent to computers. GET reports stored
 * commands as XML or JSON, and POST queues lock, erase, unmanage or blank-push commands for a list
 * of computers. doInit runs first on each request: it decodes path attributes, builds the subset
 * bitmask, checks roles and, for GET, loads the single command or command list that toXml later
 * renders. POST input comes from an XML body or, when there is none, from URL attributes; both are
 * built into the same nested XMLObjectPair tree, which MobileDeviceManagementCommand reads. A
 * static map ties each accepted command to the privilege name a caller needs in order to send it.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance handles one request: fields filled in doInit are read afterwards by the GET and
 * POST handlers.
 */
public class ComputerCommandResource extends ServerResource {

    private static Logger jamfLog = Logger.getLogger(ComputerCommandResource.class);
    /**
     * Bit flags combined into subset: 1 selects the general block of a single-command reply and 2
     * selects its computers block.
     */
    private static final int General = 1;
    private static final int Devices = 2;

    /**
     * Set by doInit for a GET by id, uuid or statusuuid. When it is non-null, toXml renders it;
     * otherwise toXml renders the commands list.
     */
    private MobileDeviceManagementCommand command = null;
    /**
     * Set only for a GET by name, and then holds every command the helper found under that name.
     */
    private List<MobileDeviceManagementCommand> commands = null;
    private String jssId = "";
    private String commandText = "";
    /**
     * When non-blank after decoding, a GET answers with the short status reply instead of the full
     * command.
     */
    private String statusUuid = "";
    /**
     * Starts at 0 and only gains bits through the OR operations in doInit.
     */
    private int subset = 0;
    private Request request;
    /**
     * Read from the response attributes under "user". It drives site filtering of listed computers
     * and the site check on POST.
     */
    private Account user;

    @Override
    protected void doInit() throws ResourceException {
        request = getRequest();
        ClientInfo clientInfo = request.getClientInfo();
        user = (Account)this.getResponse().getAttributes().get("user");

        // Unlike uuid, statusuuid and command, the id attribute is not URL-decoded. On a POST
        // without a body, createFormFromURL reads the same attribute again as a comma-separated id
        // list.
        this.jssId = (String) request.getAttributes().get("id");
        this.commandText = (String) request.getAttributes().get("command");
        this.statusUuid = (String) request.getAttributes().get("statusuuid");
        String name = (String) request.getAttributes().get("name");
        String uuid = (String) request.getAttributes().get("uuid");
        // Decoding and trimming happen only for a non-blank value. If decoding were to fail, the
        // raw value would be kept untrimmed, but Java always supports UTF-8.
        if (StringUtils.isNotBlank(uuid)) {
            try {
                uuid = URLDecoder.decode(uuid, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
        }

        if (StringUtils.isNotBlank(statusUuid)) {
            try {
                this.statusUuid = URLDecoder.decode(statusUuid, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
        }

        if (StringUtils.isNotBlank(commandText)) {
            try {
                this.commandText = URLDecoder.decode(commandText, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
        }

        String subset = (String) request.getAttributes().get("subset");
        // A blank subset sets 0xfff, which covers both the General (1) and Devices (2) bits.
        if (StringUtils.isBlank(subset)) {
            // no subset requested: include everything
            this.subset |= 0xfff;
        } else {
            // The match is a substring test on the lowered text. For example, "General&Computers"
            // gives 1|2 = 3, "general" alone gives 1, and text containing neither word leaves 0,
            // so toXml writes an empty computer_command element.
            subset = subset.toLowerCase();
            if (subset.indexOf("general") != -1) {
                this.subset |= General;
            }
            if (subset.indexOf("computers") != -1) {
                this.subset |= Devices;
            }
        }


        setStatus(Status.SUCCESS_OK);
        // Every method first needs the privilege that APIResource derives from a Computer object
        // and the HTTP method name.
        if(!APIUtils.isInRole(clientInfo.getRoles(), APIResource.getPrivilege(new Computer(), request.getMethod().getName())))
            setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        else if (request.getMethod() == Method.GET) {
            // Lookups are tried in the order id, uuid, statusuuid, name, and only the first
            // non-blank attribute is used.
            if (StringUtils.isNotBlank(jssId)) {
                this.command = getComputerCommand(jssId);
                if (this.command == null) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                }
            } else if (StringUtils.isNotBlank(uuid)) {
                this.command = getComputerCommandByUuid(uuid);
                if (this.command == null) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                }
            } else if (StringUtils.isNotBlank(statusUuid)) {
                // No 404 is set here, because getReturnStatusRep reports a missing command as
                // "Canceled".
                this.command = getComputerCommandByUuid(statusUuid);
            } else if (StringUtils.isNotBlank(name)) {
                this.commands = getComputerCommands(name);
                if (commands.size() == 0) {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                }
            }
        }
        else if(request.getMethod() == Method.POST) {
        	// A POST also needs the privilege named in computerActionMap for the command given in
        	// the URL, but BlankPush skips this check. createComputerCommand checks again for the
        	// command actually parsed from the request.
        	MDMCommand command = MDMCommand.fromString(commandText);
            if (MDMCommand.BlankPush != command) {
        		if(!APIUtils.isInRole(clientInfo.getRoles(), getUserAction(command)))
        			setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            }
        }
    }

    /**
     * Builds the XML reply from what doInit loaded. With statusuuid it returns the status-only
     * reply. With a single command it writes one computer_command whose blocks depend on subset.
     * Otherwise it writes a computer_commands list in which each entry carries all fields and its
     * computers, ignoring subset. It returns null if building the DOM throws IOException.
     */
    @Get("xml")
    public Representation toXml() {

        // if it's a request for the status of a command UUID send a different reply
        if (StringUtils.isNotBlank(this.statusUuid)) {
            return getReturnStatusRep();
        }

        try {
            DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
            Document document = representation.getDocument();
            if (this.command != null) {
                Element childRoot = null;

                childRoot = document.createElementNS(null, "computer_command");
                document.appendChild(childRoot);
                // Both udid and uuid carry the command's UUID.
                if ((this.subset & General) != 0) {
                    Element general = document.createElementNS(null, "general");
                    childRoot.appendChild(general);
                    general.appendChild(APIUtils.getValue("id", command.getID(), document));
                    general.appendChild(APIUtils.getValue("command", command.getCommandName(), document));
                    general.appendChild(APIUtils.getValue("udid", command.getUuid(), document));
                    general.appendChild(APIUtils.getValue("uuid", command.getUuid(), document));
                    general.appendChild(APIUtils.getValue("profile_id", command.getProfileID(), document));
                    // The send date appears three ways: legacy display text, epoch milliseconds
                    // and UTC display text.
                    general.appendChild(APIUtils.getValue("date_sent", APIUtils.getLegacyDateTimeDisplay(
                            command.getDateSent(), null), document));
                    general.appendChild(APIUtils.getValue("date_sent_epoch", command.getDateSent().getTimeInMillis(),
                            document));
                    general.appendChild(APIUtils.getValue("date_sent_utc", APIUtils.getUTCDateTimeDisplay(
                            command.getDateSent(), null), document));
                    general.appendChild(APIUtils.getValue("apns_result_status", command.getApnsResultStatus(),
                            document));
                    general.appendChild(APIUtils.getValue("profile_udid", command.getProfileUDID(), document));
                }

                if ((this.subset & Devices) != 0) {
                    Element computers = document.createElementNS(null, "computers");
                    childRoot.appendChild(computers);
                    // SiteIterable lists only computers in sites visible to the current user, and
                    // the size element is counted by APIUtils.objectCount with the same user.
                    List<Computer> siteCheckList = this.command.getComputers();
                    computers.appendChild(APIUtils.getValue("size", APIUtils.objectCount(siteCheckList, this.user),
                            document));
                    for (Computer comp : new SiteIterable<Computer>(siteCheckList, this.user)) {
                        Element computerXml = document.createElementNS(null, "computer");
                        computers.appendChild(computerXml);
                        computerXml.appendChild(APIUtils.getValue("id", comp.getID(), document));
                        computerXml.appendChild(APIUtils.getValue("udid", comp.getUdid(), document));
                        computerXml.appendChild(APIUtils.getValue("serial_number", comp.getSerialNumber(),
                                document));
                    }
                }
            } else {
                // List branch, taken when no single command was set. Each element repeats the
                // single-command fields and then the site-filtered computers.
                Element childRoot = null;
                childRoot = document.createElementNS(null, "computer_commands");
                document.appendChild(childRoot);
                childRoot.appendChild(APIUtils.getValue("size", commands.size(), document));
                for (int i = 0; i < commands.size(); i++) {
                    MobileDeviceManagementCommand command = commands.get(i);
                    Element profileXML = document.createElementNS(null, "computer_command");
                    childRoot.appendChild(profileXML);

                    profileXML.appendChild(APIUtils.getValue("id", command.getID(), document));
                    profileXML.appendChild(APIUtils.getValue("command", command.getCommandName(), document));
                    profileXML.appendChild(APIUtils.getValue("udid", command.getUuid(), document));
                    profileXML.appendChild(APIUtils.getValue("uuid", command.getUuid(), document));
                    profileXML.appendChild(APIUtils.getValue("profile_id", command.getProfileID(), document));
                    profileXML.appendChild(APIUtils.getValue("date_sent", APIUtils.getLegacyDateTimeDisplay(
                            command.getDateSent(), null), document));
                    profileXML.appendChild(APIUtils.getValue("date_sent_epoch", command.getDateSent()
                            .getTimeInMillis(), document));
                    profileXML.appendChild(APIUtils.getValue("date_sent_utc", APIUtils.getUTCDateTimeDisplay(
                            command.getDateSent(), null), document));
                    profileXML.appendChild(APIUtils.getValue("apns_result_status", command.getApnsResultStatus(),
                            document));
                    profileXML.appendChild(APIUtils.getValue("profile_udid", command.getProfileUDID(), document));

                    Element computersXML = document.createElementNS(null, "computers");
                    profileXML.appendChild(computersXML);
                    List<Computer> siteCheckList = command.getComputers();
                    computersXML.appendChild(APIUtils.getValue("size", APIUtils.objectCount(siteCheckList, this.user),
                            document));

                    for (Computer comp : new SiteIterable<Computer>(siteCheckList, this.user)) {
                        Element computerXml = document.createElementNS(null, "computer");
                        computersXML.appendChild(computerXml);

                        computerXml.appendChild(APIUtils.getValue("id", comp.getID(), document));
                        computerXml.appendChild(APIUtils.getValue("udid", comp.getUdid(), document));
                        computerXml.appendChild(APIUtils.getValue("serial_number", comp.getSerialNumber(),
                                document));
                    }
                }
            }
            document.normalizeDocument();
            return representation;
        } catch (IOException e) {
            jamfLog.error(" toXML:" + e);
        }
        return null;
    }

    /**
     * Reuses toXml and converts its serialized text with org.json's XML.toJSONObject, so the JSON
     * mirrors the XML, including the status-only reply. Any exception, such as one caused by a
     * null XML result, is logged and null is returned.
     */
    @Get("json")
    public Representation toJSOn() {
        JsonRepresentation jsonReturn = null;

        Representation rep = toXml();
        try {
            JSONObject object = XML.toJSONObject(rep.getText());
            jsonReturn = new JsonRepresentation(object);
        } catch (Exception e) {
            jamfLog.error("ComputerCommand toJSOn:" + e);
        }
        return jsonReturn;
    }

    /**
     * Parses the request into an XMLObjectPair tree and validates it step by step. worked holds
     * the first error message, and a blank value means no error so far. It then inserts one
     * command per computer and sends each computer a check-in push. The reply is 201 with the list
     * from getReturnRep, 401 when the caller lacks the command's privilege, or 400 with the error
     * text.
     */
    @Post
    public Representation createComputerCommand(Representation entity) throws IOException {
        Representation returnRep = null;
        List<XMLObjectPair> form = null;
        // Success is assumed here and replaced by an error status below when a step fails.
        this.setStatus(Status.SUCCESS_CREATED);

        // A request body takes precedence. Without one, the command, passcode and ids come from
        // URL attributes.
        if (entity != null) {
            form = createFormFromXml(entity);
        } else { // no xml passed during a POST found, look for url
            form = createFormFromURL();
        }

        if (form != null) {
            MobileDeviceManagementCommand newCommand = new MobileDeviceManagementCommand(MDMCapableType.Computer);
            // Declared outside the loop, so it keeps its last value between computers. For
            // BlankPush no branch assigns it, and it stays null.
            AbstractCommand mdmCommand = null;

            String worked = "";
            List<AbstractCommand> commands = new ArrayList<>();

            // The value of the first pair holds the root's parsed children. createFormFromXml adds
            // that pair only when the root name matches. set_computer_command returns an error
            // message, or a blank one when it accepts the tree.
            worked = newCommand.set_computer_command((List<XMLObjectPair>) form.get(0).getSecond());
            if (StringUtils.isBlank(worked)) {
                // When the body names no recognizable command, the decoded command text from the
                // URL is used instead.
                if (newCommand.getCommand() == MDMCommand.UnknownCommand) {
                    newCommand.setCommand(this.commandText);
                }
                // Every computer must be managed and, for a user without full access, must be in
                // the user's current site.
                worked = checkRequiredFields(newCommand);

                if (StringUtils.isBlank(worked)) {
                    // Only the four commands keyed in computerActionMap are accepted, and at least
                    // one computer is required.
                    if (!isValidComputerCommand(newCommand.getCommand()) || newCommand.getComputers().isEmpty()) {
                        worked = "Invalid command or device list";
                    } else if (MDMCommand.BlankPush != newCommand.getCommand()
                            && !APIUtils.isInRole(request.getClientInfo().getRoles(),
                                    getUserAction(newCommand.getCommand()))) {
                        // Returns 401 with no body, before anything has been inserted.
                        this.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
                        return null;
                    } else {
                        if (StringUtils.isBlank(worked)) {
                            // insert the command for each device in the list.
                            for (Computer computer : newCommand.getComputers()) {
                                // Insert an appropriate command
                                if (newCommand.getCommand() == MDMCommand.DeviceLock) {
                                    // The passcode is shared by all computers, so a missing one
                                    // fails on the first computer before any command is inserted.
                                    // Later iterations skip insertion because worked is no longer
                                    // blank.
                                    if (StringUtils.isNotBlank(newCommand.getPasscode())) {
                                        mdmCommand = new LockCommand(MDMCapableType.Computer, newCommand
                                                .getPasscode());
                                        mdmCommand.setDeviceId(computer.getID());
                                    } else {
                                        worked = "Passcode required for DeviceLock";
                                    }
                                } else if (newCommand.getCommand() == MDMCommand.EraseDevice) {
                                    if (StringUtils.isNotBlank(newCommand.getPasscode())) {
                                        mdmCommand = new EraseDeviceCommand(MDMCapableType.Computer, newCommand
                                                .getPasscode());
                                        mdmCommand.setDeviceId(computer.getID());
                                    } else {
                                        worked = "Passcode required for EraseDevice";
                                    }
                                } else if (newCommand.getCommand() == MDMCommand.UnmanageDevice) {
                                    // Unmanage takes no passcode. CommandFactory builds the
                                    // command for this device id.
                                    mdmCommand = CommandFactory.createCommand(MDMCapableType.Computer,
                                            MDMCommand.UnmanageDevice, computer.getID());
                                }

                                if (StringUtils.isBlank(worked)) {
                                    // Logs "BlankPush" when no command object exists, which is the
                                    // case only for a blank push.
                                    jamfLog.debug("Sending command via API: " + (mdmCommand == null ? "BlankPush" : mdmCommand.getName()) + " to device: " + computer.getName());
                                    
                                    // No command means it's a blank push, do nothing here
                                    boolean commandSuccess = mdmCommand == null ? true : CommandFactory.insertCommand(mdmCommand, this.user);

                                    // A push is sent only after a stored command or a blank push.
                                    // If the first call reports failure, a warning is logged and
                                    // the call is retried once with the flag set to true; the
                                    // retry's result is ignored.
                                    if (commandSuccess
                                            && !PushNotificationUtility.sendCheckInNotification(computer, false)) {
                                        jamfLog.warn("Failed to send APNS check in notification");
                                        PushNotificationUtility.sendCheckInNotification(computer, true);
                                    }

                                    // For a blank push a null is added here. getReturnRep then
                                    // lists newCommand's computers instead of this list. A command
                                    // that was not stored (e.g. the same one still pending) is
                                    // left out.
                                    if (commandSuccess) {
                                        commands.add(mdmCommand);
                                    }
                                }
                            }
                            // When no computer ended with a stored command, the request fails with
                            // 400 instead of returning an empty list.
                            if (StringUtils.isBlank(worked) && commands.isEmpty()) {
                                worked = "Command may be pending.";
                            }
                        }
                    }
                }
            }
            // Any message in worked becomes the reason phrase of a 400 response.
            if (StringUtils.isBlank(worked)) {
                // Parse out the UUID of the new command, we're going to return this to the user
                returnRep = getReturnRep(newCommand, commands);
            } else {
                this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, worked);
            }
        } else {
            this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Unable to parse posted XML");
        }

        return returnRep;
    }

    /**
     * Returns the first problem found as a message, or an empty string when every computer passes
     * or the list is null. For example, a user without full access whose current site differs from
     * a computer's site gets the site message naming that computer's id and name.
     */
    private String checkRequiredFields(MobileDeviceManagementCommand command) {
        String worked = "";
        if (command.getComputers() != null) {
            for (Computer computer : command.getComputers()) {
                
                // Check for device management
                if(!computer.isManaged()) {
                    return "Computer id " + computer.getID() + " is not managed";
                }
                
                // Check for site enablement
                Site computerSite = SiteHelper.getSiteForObject(computer);
                // Users with full access skip the site comparison entirely.
                if (user.getAccessLevel() != Account.FULL_ACCESS
                        && user.getCurrentSiteID() != computerSite.getID()) {
                    return "Computer (ID:" + computer.getID() + ", Name:" + computer.getName()
                            + ") is not site-enabled for this user";
                }
            }
        }
        return worked;
    }

    /**
     * Describes what was sent. For BlankPush it writes one entry per requested computer with only
     * the name and computer id, because no command objects exist. Otherwise it writes one entry
     * per stored command with its name, UUID and device id, which callers can later use as
     * statusuuid.
     */
    private Representation getReturnRep(MobileDeviceManagementCommand newCommand, List<AbstractCommand> mdmCommands) {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);
            Document document = representation.getDocument();

            Element childRoot = null;

            childRoot = document.createElementNS(null, "computer_command");
            document.appendChild(childRoot);

            if (MDMCommand.BlankPush == newCommand.getCommand()) {
                for (Computer computer : newCommand.getComputers()) {
                    Element profileXML = document.createElementNS(null, "command");
                    childRoot.appendChild(profileXML);
                    profileXML.appendChild(APIUtils.getValue("name", MDMCommand.BlankPush.getCommandName(), document));
                    profileXML.appendChild(APIUtils.getValue("computer_id", computer.getID(), document));
                }
            } else {
                for (AbstractCommand command: mdmCommands) {
                    Element profileXML = document.createElementNS(null, "command");
                    childRoot.appendChild(profileXML);
                    profileXML.appendChild(APIUtils.getValue("name", command.getName(), document));
                    profileXML.appendChild(APIUtils.getValue("command_uuid", command.getUuid(), document));
                    profileXML.appendChild(APIUtils.getValue("computer_id", command.getDeviceId(), document));
                }
            }
            document.normalizeDocument();
        } catch (IOException e) {
            jamfLog.error("ComputerCommand Return Exception:" + e);
        }
        return representation;

    }

    /**
     * Echoes the requested statusuuid. For a found command it adds the command name and its APNS
     * result, and a blank result is reported as "Pending".
     */
    private Representation getReturnStatusRep() {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);
            Document document = representation.getDocument();

            Element childRoot = null;

            childRoot = document.createElementNS(null, "computer_command");
            document.appendChild(childRoot);

            childRoot.appendChild(APIUtils.getValue("uuid", this.statusUuid, document));

            if (this.command != null) {
                childRoot.appendChild(APIUtils.getValue("command", command.getName(), document));
                String status = "Pending";
                if (StringUtils.isNotBlank(command.getApnsResultStatus())) {
                    status = command.getApnsResultStatus();
                }
                childRoot.appendChild(APIUtils.getValue("status", status, document));
            } else {
                // if we can't find this UUID in the commands table it may have been canceled, or never sent
                // so send back "Canceled"
                childRoot.appendChild(APIUtils.getValue("status", "Canceled", document));
            }
            document.normalizeDocument();
        } catch (IOException e) {
            jamfLog.error("ComputerCommand Return Exception:" + e);
        }
        return representation;
    }

    /**
     * Builds the same tree shape that createFormFromXml yields: general holds command and an
     * optional passcode, and computers holds one computer per comma-separated piece of the id
     * attribute. For example, "3,7" gives ids "3" and "7". Pieces are not trimmed, so "3, 7"
     * yields " 7". Any exception becomes a 500 ResourceException.
     */
    public List<XMLObjectPair> createFormFromURL() {
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        try {
            objectXML.add(new XMLObjectPair("computer_command", objectXML));

            List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("general", generalXML));

            generalXML.add(new XMLObjectPair("command", commandText));

            // The passcode is added only when non-blank, so a blank one fails the DeviceLock and
            // EraseDevice passcode checks later.
            String passcode = (String) request.getAttributes().get("passcode");
            if (StringUtils.isNotBlank(passcode)) {
                generalXML.add(new XMLObjectPair("passcode", passcode));
            }

            List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("computers", computersXML));

            String ids = (String) request.getAttributes().get("id");
            for (String id :  ids.split(",")) {
                List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
                computersXML.add(new XMLObjectPair("computer", computerXML));

                computerXML.add(new XMLObjectPair("id", id));
            }

        } catch (Exception e) {
            jamfLog.error("createFormFromURL exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }

        return objectXML;

    }

    /**
     * Accepts only a root whose name equals APIUtils.getXMLLabel("computer_command"). Any other
     * root gives an empty list, and parse errors become a 500 ResourceException.
     */
    public List<XMLObjectPair> createFormFromXml(Representation entity) throws ResourceException {
        List<XMLObjectPair> arguments = new ArrayList<>();
        String rootName = null;

        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            rootName = APIUtils.getXMLLabel("computer_command");
            if (root != null && root.getNodeName().equals(rootName)) {
                arguments.add(new XMLObjectPair(rootName, mapXMLToObject(root)));
            }
        } catch (Exception e) {
            jamfLog.error("createFormFromXml exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
        return arguments;
    }

    @SuppressWarnings("unchecked")
    protected void printElements(List<XMLObjectPair> elements) {
        for (XMLObjectPair e : elements) {
            Object o = e.getSecond();
            if (o.getClass().equals(String.class)) {
                jamfLog.debug(e.getFirst() + " = " + o.toString());
            } else {
                jamfLog.debug("Composite: " + e.getFirst());
                printElements((List<XMLObjectPair>) o);
            }
        }
    }

    /**
     * Maps the children of the root element, not the root itself, into pairs.
     */
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements;

        elements = parse_computer_command(root.getChildNodes());

        return elements;
    }

    /**
     * Converts the root's children into pairs. general and computers get nested lists from their
     * own parsers. An empty element gives "", and an element with exactly one child node gives
     * that child's trimmed text. Elements with more child nodes are dropped, and text nodes
     * directly under the root, such as indentation, are skipped.
     */
    protected List<XMLObjectPair> parse_computer_command(NodeList elements) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int index = 0; index < elements.getLength(); index++) {
            Node node = elements.item(index);
            NodeList children = node.getChildNodes();
            String key = node.getNodeName();

            if ("#text".equals(key)) {
            } else if ("general".equals(key)) {
                arguments.add(new XMLObjectPair(key, parse_general(children)));
            } else if ("computers".equals(key)) {
                arguments.add(new XMLObjectPair(key, parse_computers(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(key, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(key, node.getFirstChild().getTextContent().trim()));
            }

        }
        return arguments;
    }

    /**
     * Handles the general block flatly, so every child element becomes a leaf pair. For example,
     * <id>5</id><passcode/> gives (id, "5") and (passcode, "").
     */
    protected List<XMLObjectPair> parse_general(NodeList elements) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int index = 0; index < elements.getLength(); index++) {
            Node node = elements.item(index);
            NodeList children = node.getChildNodes();
            String key = node.getNodeName();

            if ("#text".equals(key)) {
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(key, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(key, node.getFirstChild().getTextContent().trim()));
            }

        }
        return arguments;
    }

    /**
     * Each computer element becomes a nested list from parse_computer, and other children are read
     * as leaves by the same empty or single-child rule.
     */
    protected List<XMLObjectPair> parse_computers(NodeList elements) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int index = 0; index < elements.getLength(); index++) {
            Node node = elements.item(index);
            NodeList children = node.getChildNodes();
            String key = node.getNodeName();

            if ("#text".equals(key)) {
            } else if ("computer".equals(key)) {
                arguments.add(new XMLObjectPair(key, parse_computer(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(key, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(key, node.getFirstChild().getTextContent().trim()));

            }

        }
        return arguments;
    }

    /**
     * Reads a computer's fields as leaves. For example, <id> 5 </id> gives (id, "5") after
     * trimming.
     */
    protected List<XMLObjectPair> parse_computer(NodeList elements) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int index = 0; index < elements.getLength(); index++) {
            Node node = elements.item(index);
            NodeList children = node.getChildNodes();
            String key = node.getNodeName();

            if ("#text".equals(key)) {
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(key, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(key, node.getFirstChild().getTextContent().trim()));
            }

        }
        return arguments;
    }

    /**
     * Only all-digit ids are looked up. Any other value, such as "-1" or "abc", gives null, which
     * doInit turns into a 404.
     */
    private MobileDeviceManagementCommand getComputerCommand(String jssId) {
        MobileDeviceManagementCommand command = null;
        if (StringUtils.isNotBlank(jssId) && StringUtils.isNumeric(jssId)) {
            command = MDMHelper.getCommandByJSSID(jssId);
        }
        return command;
    }

    /**
     * Used for both the uuid and the statusuuid lookups. A blank value returns null without
     * querying.
     */
    private MobileDeviceManagementCommand getComputerCommandByUuid(String uuid) {
        MobileDeviceManagementCommand command = null;
        if (StringUtils.isNotBlank(uuid)) {
            command = MDMHelper.getCommandByUUID(uuid);
        }
        return command;
    }

    /**
     * Returns null on a blank name, but doInit calls it only with a non-blank name.
     */
    private List<MobileDeviceManagementCommand> getComputerCommands(String name) {
        List<MobileDeviceManagementCommand> commandList = null;
        if (StringUtils.isNotBlank(name)) {
        	MDMHelper helper = new MDMHelper();
            commandList = helper.LookupComputerCommandsByCommand(name);
        }
        return commandList;
    }
    
    /**
     * Maps each command this resource accepts to the privilege name a caller must hold to send it.
     * Its four keys are the full set that isValidComputerCommand accepts.
     */
    private static Map<MDMCommand, String> computerActionMap;
    static {
    	computerActionMap = new HashMap<MDMCommand, String>();
    	computerActionMap.put(MDMCommand.DeviceLock, "Send Computer Remote Lock Command");
    	computerActionMap.put(MDMCommand.EraseDevice, "Send Computer Remote Wipe Command");
    	computerActionMap.put(MDMCommand.UnmanageDevice, "Send Computer Unmanage Command");
    	computerActionMap.put(MDMCommand.BlankPush, "Send Computer Blank Push");
    }
    
    public static boolean isValidComputerCommand(MDMCommand c) {
    	return computerActionMap.keySet().contains(c);
    }

    /**
     * Returns null for any command outside computerActionMap, including UnknownCommand.
     */
    public static String getUserAction(MDMCommand command) {
    	if (isValidComputerCommand(command)) {
    		return computerActionMap.get(command);
    	}
    	return null;
    }
}
