/*
 * Runs a Casper Focus classroom command for a teacher. process authenticates the account and its
 * matching user, sorts the requested devices into those in the user's classes and those outside
 * them, and derives an expiration time from the current meeting of the given class. The chosen
 * command then writes its assignment records and picks a CasperFocusCommandSet. queueCommands puts
 * that set on the MDM queue for the in-scope devices, check-in pushes follow, and writeXmlResponse
 * returns the device-to-command map together with the rejected device IDs.
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactory;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandFactoryImpl;
import com.pelreren.jss.client.communication.focus.CasperFocusCommandSet;
import com.pelreren.jss.client.communication.legacy.remote.Action;
import com.pelreren.jss.focus.FocusMonitorHelper;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WhitelistedBookmark;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommandDelayWrapper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.TimeZoneUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to administer commands to one or more Casper Focus devices in the classes of the authenticated user.
 * 
 * <pre>
 * Required parameters:
 * 		command: one of { UrlLock, AppLock, ClearPasscode, RequestMirroring, StopMirroring, AddEBook, EyesUp }
 * 		username: User running command
 * 		password: Password of the user
 * 		
 * Optional parameters:
 * 		classID: Class whose current meeting time sets the expiration of the lock
 * 		deviceID: Device(s) to send the command to
 * 		timezoneOffset: Offset from UTC in seconds
 * 
 * Note: the command is sent to the given devices only if they are members of one of the user's classes;
 * 		the other devices are reported as failed commands.
 * 
 * 		humanReadable: Formats XML response with carriage returns and tabs
 * 
 * Command description:
 *  UrlLock:
 * 		url: URL to lock to
 * 		title: Title to show on device
 * 
 * 	AppLock:
 * 		appIdentifier: Bundle identifier of the app to lock to; if missing, the app lock is removed
 * 
 * 	ClearPasscode:
 * 		No parameters - clears passcode on device
 * 
 * 	RequestMirroring:
 * 		appleTVID: AppleTV ID to mirror to
 * 
 * 	StopMirroring:
 * 		No parameters
 * 
 * 	AddEbook:
 * 		country: two-character store country
 * 		ebookID: Store ID of an ibook
 * 		classID: Class(es) to add the ebook to
 * 
 * 	EyesUp:
 * 		eyesUpMode: TRUE to enable, otherwise disables
 * 		eyesUpMessage: Message to show on device
 * 
 * 
 * Response:
 * 		XML response of the form:
 * 			<jamfServlet version="..." server="...">
 * 				<epoch> ... </epoch>
 * 				<commands>
 * 					<command> - one per device handled
 * 						<device_id> ... </device_id>
 *  					<command_id> ... </command_id>
 * 					</command>
 * 				</commands>
 * 				<failed_commands>
 * 					<failed_command> - list of deviceID's which were not part of the user's classes
 * 						<device_id> ... </device_id>
 *  				</failed_command>
 * 				</failed_commands>
 * 			</jamfServlet>
 * </pre>
 */
public class CasperFocusSendCommand extends Action
{

    private static final Logger jamfLog = Logger.getLogger(CasperFocusSendCommand.class);

    /**
     * An appIdentifier equal to this text is treated like a missing one, so the AppLock command
     * removes the lock instead of installing it.
     */
    private static final String COCOA_NIL_FORMATTED_AS_A_STRING = "(null)";

    /**
     * Builds the command sets for every command except AddEBook. It is taken from the factory's
     * shared instance when the object is created.
     */
    private CasperFocusCommandFactory commandFactory = CasperFocusCommandFactoryImpl.getInstance();

    /**
     * Accepted command names. A request must match a constant name exactly, including case.
     */
    private enum Command
    {
        AppLock, UrlLock, ClearPasscode, RequestMirroring, StopMirroring, AddEBook, EyesUp, Invalid;

        /**
         * Maps the command parameter to a constant. Null, empty or unknown names such as urllock
         * all give Invalid instead of throwing, so process can answer 400.
         */
        public static Command lookup(String command)
        {
            if (StringUtils.isEmpty(command))
            {
                return Invalid;
            }
            try
            {
                return valueOf(command);
            }
            catch (IllegalArgumentException iae)
            {
                return Invalid;
            }
        }
    }

    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        // Authentication runs first, but its result is only checked after the timezone offset has
        // been parsed.
        Account account = AccountHelper.authenticate(request.getParameter("username"), request.getParameter("password"), request.getRemoteAddr(), AccountHelper.UserLoginType.CasperFocus, false);

        // Stays null when timezoneOffset is absent or non-numeric. A bad value is logged, and the
        // default timezone is used later.
        Integer timezoneOffsetSeconds = null;
        String timezoneOffsetString = request.getParameter("timezoneOffset");
        if (timezoneOffsetString != null)
        {
            try
            {
                timezoneOffsetSeconds = Integer.valueOf(timezoneOffsetString);
            }
            catch (NumberFormatException e)
            {
                jamfLog.error("Unable to parse timezone offset information from Casper Focus", e);
            }
        }

        User user = null;
        if (account != null)
        {
            // A valid account must also resolve to a User with the same name, because classrooms
            // are looked up per User. If either is missing, the request gets 401.
            user = UserHelper.getUserByUsername(account.getName());
        }

        if ((account == null) || (user == null))
        {
            jamfLog.debug("Could not authenticate user.");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        Command command = Command.lookup(request.getParameter("command"));
        if (command == Command.Invalid)
        {
            jamfLog.debug("Invalid Command: " + request.getParameter("command"));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return false;
        }

        jamfLog.debug("Running command: " + command);

        // output
        Map<Integer, Integer> commandIDs;

        // Stays -1 when classID is absent or non-numeric. With several classID values, only the
        // first is read here.
        int classID = -1;

        if (request.getParameter("classID") != null)
        {
            try
            {
                classID = Integer.parseInt(request.getParameter("classID"));
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        // mobileDevices and mobileDeviceIDs hold the same in-scope devices in request order. The
        // shells go to queueing and push, and the IDs go to the ClassroomHelper record calls.
        List<AppleMDMCapable> mobileDevices = new ArrayList<AppleMDMCapable>();
        List<Integer> mobileDeviceIDsOutOfScope = new ArrayList<Integer>();
        List<Integer> mobileDeviceIDs = new ArrayList<Integer>();
        List<Integer> mobileDeviceIDInScope = new ArrayList<Integer>();
        List<Classroom> classrooms = ClassroomHelper.getInstance().getClassrooms(user);
        ClassroomHelper classroomHelper = ClassroomHelper.getInstance();
        Set<Integer> classMobileDeviceIds;
        CasperFocusCommandSet commandsToSend = null;
        Classroom.MeetingTime meetingTime = null;
        Classroom classroom = null;

        // Builds the scope as the union of device IDs across all the user's classrooms. A device
        // in two classes is added twice, which does not change the contains checks.
        for (Classroom classroom1 : classrooms)
        {
            jamfLog.debug("Checking Active Class " + classroom1.getName());
            classMobileDeviceIds = classroomHelper.getMobileDeviceIDsForClassroom(classroom1);
            mobileDeviceIDInScope.addAll(classMobileDeviceIds);

            jamfLog.debug("Mobile Device IDs: " + classMobileDeviceIds);
        }

        if (request.getParameter("deviceID") != null)
        {
            String deviceIDs[] = request.getParameterValues("deviceID");

            // Parse any Device Id's that were submitted with the command
            for (String s : deviceIDs)
            {
                try
                {
                    int id = Integer.parseInt(s);

                    if (mobileDeviceIDInScope.contains(id))
                    {
                        mobileDeviceIDs.add(id);
                        mobileDevices.add(MobileDeviceHelper.getDefaultInstance().getDeviceShell(id));
                    }
                    else
                    {
                        mobileDeviceIDsOutOfScope.add(id);
                    }
                }
                catch (Exception e)
                {
                    // Do nothing.
                }
            }
        }

        // The lookup runs even for classID -1. Only a non-null classroom supplies a meeting time.
        classroom = ClassroomHelper.getInstance().getClassroomByID(classID);
        DateTimeZone timezone = adjustedTimezoneForOffset(timezoneOffsetSeconds);
        if (classroom != null)
        {
            meetingTime = classroom.currentMeetingTimeForTimeZone(timezone);
        }
        // Expiration is null when there is no class or no current meeting, and that null is passed
        // on to the lock builders and record writers.
        DateTime expirationDate = adjustedExpirationTimeForMeetingTime(timezone, meetingTime);

        // Actually do the command stuff.
        boolean someDevicesAreEyesUp = ClassroomHelper.getInstance().someDevicesAreCurrentlyEyesUp(mobileDeviceIDs);
        // Each branch writes its records and picks a command set, or returns 400 before anything
        // is queued. AddEBook leaves commandsToSend null.
        switch (command)
        {
        case AppLock:
            jamfLog.debug("AppLock profile!");

            final String appIdentifier = request.getParameter("appIdentifier");

            final boolean someDevicesAreUrlLocked = ClassroomHelper.getInstance().someDevicesAreCurrentlyUrlLocked(mobileDeviceIDs);
            // Installing needs a non-blank identifier other than "(null)". A missing, blank or
            // "(null)" appIdentifier removes the app lock.
            final boolean installingAppLock = StringUtils.isNotBlank(appIdentifier) && (!appIdentifier.equals(COCOA_NIL_FORMATTED_AS_A_STRING));
            if (installingAppLock)
            {
                // Assignment records are written before the install command set is built, and both
                // use the same expiration.
                ClassroomHelper.getInstance().writeAppLockAssignmentRecordsAndClearFocusRelatedMdmCommands(mobileDeviceIDs, appIdentifier, expirationDate);
                commandsToSend = commandFactory.buildInstallAppLockCommandSet(someDevicesAreUrlLocked, someDevicesAreEyesUp, expirationDate);
            }
            else
            {
                ClassroomHelper.getInstance().clearFocusAssignemntsAndMdmCommandsFromQueue(mobileDeviceIDs);
                commandsToSend = commandFactory.buildRemoveAppLockCommandSet(someDevicesAreUrlLocked, someDevicesAreEyesUp);
            }
            break;
        case UrlLock:
            jamfLog.debug("UrlLock profile!");

            String bookmarkUrl = request.getParameter("url");
            // A missing or empty url ends the request with 400 before any record is written.
            if (StringUtils.isEmpty(bookmarkUrl))
            {
                jamfLog.debug("UrlLock command requires a URL");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }

            String bookmarkTitle = request.getParameter("title");
            // A missing or empty title falls back to the url text.
            if (StringUtils.isEmpty(bookmarkTitle))
            {
                bookmarkTitle = bookmarkUrl;
            }

            jamfLog.debug("Creating UrlLock Profile!");

            ClassroomHelper.getInstance().queueUrlLockAndWriteAssignmentRecords(mobileDeviceIDs, new WhitelistedBookmark(bookmarkUrl, "", bookmarkTitle), expirationDate);
            commandsToSend = commandFactory.buildUrlLockCommandSet(someDevicesAreEyesUp, expirationDate);
            break;
        case ClearPasscode:
            commandsToSend = commandFactory.buildClearPasscodeCommandSet();
            break;

        case RequestMirroring:
            // Stays -1 unless the parsed ID is among the Apple TVs of one of the user's
            // classrooms. A numeric ID from another class therefore still ends in 400.
            int appleTVID = -1;
            if (request.getParameter("appleTVID") != null)
            {
                try
                {
                    int tmpAppleTVID = Integer.parseInt(request.getParameter("appleTVID"));

                    for (Classroom cr : classrooms)
                    {
                        if (cr.getAppleTVIDs().contains(tmpAppleTVID))
                        {
                            appleTVID = tmpAppleTVID;
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric appleTVID is logged here and then also ends in 400 below.
                    jamfLog.error(e, e);
                }
            }

            if (appleTVID == -1)
            {
                jamfLog.debug("Unsupported command: " + command);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }

            commandsToSend = commandFactory.buildRequestMirroringCommandSet(appleTVID);
            break;
        case StopMirroring:
            commandsToSend = commandFactory.buildStopMirroringCommandSet();
            break;
        case AddEBook:
            String country = request.getParameter("country");
            String id = request.getParameter("ebookID");

            jamfLog.debug("Lookup ebook: " + id + " in " + country);
            // Ebook and textbook results are concatenated. If neither lookup finds anything, the
            // request fails with 400.
            List<AppStoreSearchResult> results = ITunesStoreUtils.lookup(country, id, StoreSearchEntity.EBook);
            results.addAll(ITunesStoreUtils.lookup(country, id, StoreSearchEntity.Textbook)); // ebooks and textbooks
                                                                                              // are looked up separately

            if (results.isEmpty())
            {
                jamfLog.debug("Invalid parameters: " + command + ", country: " + country + ", id: " + id);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }

            // Unlike the earlier single classID read, every classID value is read here.
            String classIDs[] = request.getParameterValues("classID");
            if (classIDs == null)
            {
                jamfLog.debug("Invalid parameters: " + command + ", no classID given");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }
            List<String> userClassIDs = new ArrayList<String>();

            // Only the user's own classes receive the ebook
            for (String s : classIDs)
            {
                // Non-numeric IDs, unknown classes and classes the user does not own are logged
                // and skipped. The ebook is still saved even if none remain.
                Classroom requestedClassroom = null;
                try
                {
                    requestedClassroom = ClassroomHelper.getInstance().getClassroomByID(Integer.parseInt(s));
                }
                catch (NumberFormatException e)
                {
                    // not a class ID; reported below
                }
                if ((requestedClassroom != null) && classrooms.contains(requestedClassroom))
                {
                    userClassIDs.add(s);
                }
                else
                {
                    jamfLog.debug("Class " + s + " is not one of the user's classes");
                }
            }

            // Only the first store result is used. No MDM command set is chosen, so the response's
            // commands element comes back empty.
            addEbookToClasses(results.get(0), userClassIDs.toArray(new String[userClassIDs.size()]), account);

            break;
        case EyesUp:

            jamfLog.debug("All Eyez On Me!");

            final String eyesUpModeString = request.getParameter("eyesUpMode");
            final String eyesUpMessage = request.getParameter("eyesUpMessage");
            final boolean someDevicesUrlLocked = ClassroomHelper.getInstance().someDevicesAreCurrentlyUrlLocked(mobileDeviceIDs);
            // Only the exact string TRUE enables Eyes Up. The values true, missing or anything
            // else disable it.
            if ("TRUE".equals(eyesUpModeString))
            {
                // Eyes Up is recorded as an app lock to the Self Service app's bundle ID, bounded
                // by the same expiration as the other locks.
                ClassroomHelper.getInstance().writeAppLockEyesUpAssignmentRecordsAndClearFocusRelatedMdmCommands(mobileDeviceIDs, MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID(),
                        expirationDate);
                commandsToSend = commandFactory.buildEnableEyesUpCommandSet(someDevicesUrlLocked, expirationDate, eyesUpMessage);
            }
            else
            {
                ClassroomHelper.getInstance().clearFocusAssignemntsAndMdmCommandsFromQueue(mobileDeviceIDs);
                commandsToSend = commandFactory.buildDisableEyesUpCommandSet(someDevicesUrlLocked);
            }
            break;
        default:
            jamfLog.debug("Unsupported command: " + command);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return false;
        }

        // Runs for every command that gets this far, including AddEBook, whose null set yields an
        // empty map.
        commandIDs = queueCommands(mobileDevices, commandsToSend);

        // Pushes go out after queueing, so the commands are already on the queue when devices
        // check in. An empty device list means nothing is queued or pushed.
        PushNotificationUtility.sendCheckInNotifications(mobileDevices, false);

        try
        {
            // Commands are already queued when the response is written, so a write failure here
            // returns false without undoing them.
            writeXmlResponse(commandIDs, mobileDeviceIDsOutOfScope, request.getParameter("humanReadable") != null, response.getOutputStream());
            return true;
        }
        catch (Exception e)
        {
            jamfLog.error("Exception: ", e);
            return false;
        }
    }

    /**
     * Returns device ID to command ID for the primary command only. Auxiliary commands are queued
     * after it with their own delays but are not reported. A null set, or one without a primary
     * command, gives an empty map.
     */
    private Map<Integer, Integer> queueCommands(List<AppleMDMCapable> mobileDevices, CasperFocusCommandSet commandSet)
    {
        Map<Integer, Integer> ret = null;

        if (commandSet != null)
        {
            if (commandSet.getPrimaryCommand() != null)
            {
                Map<AppleMDMCapable, String> commandUuids = MDMHelper.addToQueue(
                        commandSet.getPrimaryCommand().getCommand(), mobileDevices, commandSet.getPrimaryCommand().getDelay());

                // UUIDs of the queued primary commands are stored for Focus monitoring before the
                // command IDs are read back.
                FocusMonitorHelper.getInstance().addPrimaryCommandsToDatabase(commandUuids);

                ret = MDMHelper.getQueuedCommandForFocus(commandSet.getPrimaryCommand().getCommand(), mobileDevices);
            }

            for (MobileDeviceManagementCommandDelayWrapper mdmc : commandSet.getAuxCommands())
            {
                MDMHelper.addToQueue(mdmc.getCommand(), mobileDevices, mdmc.getDelay());
            }
        }

        if (ret == null)
        {
            ret = new HashMap<Integer, Integer>(0);
        }

        return ret;
    }

    /**
     * Builds the same jamfServlet envelope as the status action. The commands element is always
     * present, even when empty, while failed_commands appears only when some device was out of
     * scope.
     */
    private void writeXmlResponse(Map<Integer, Integer> commandIDs, List<Integer> mobileDeviceIDsOutOfScope, boolean humanReadable, OutputStream outStream) throws Exception
    {
        // create the XML document
        Element section;
        Element subsection;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();

        Document xmldoc = impl.createDocument(null, "jamfServlet", null);

        Element root = xmldoc.getDocumentElement();

        root.setAttribute("version", Versions.getJAMFBinaryVersion());
        root.setAttribute("server", Versions.getJssVersion());

        root.appendChild(getValue("epoch", "" + (System.currentTimeMillis() / 1000), xmldoc));

        // First add the commands
        section = xmldoc.createElementNS(null, "commands");

        // Writes one command element per map entry, in the map's iteration order.
        for (int deviceID : commandIDs.keySet())
        {
            subsection = xmldoc.createElementNS(null, "command");
            subsection.appendChild(getValue("device_id", deviceID, xmldoc));
            subsection.appendChild(getValue("command_id", commandIDs.get(deviceID), xmldoc));
            section.appendChild(subsection);
        }
        root.appendChild(section);

        // then add any failed commands
        if (!mobileDeviceIDsOutOfScope.isEmpty())
        {
            section = xmldoc.createElementNS(null, "failed_commands");

            for (int deviceID : mobileDeviceIDsOutOfScope)
            {
                subsection = xmldoc.createElementNS(null, "failed_command");
                subsection.appendChild(getValue("device_id", deviceID, xmldoc));
                section.appendChild(subsection);
            }

            root.appendChild(section);
        }

        DOMSource domSource = new DOMSource(xmldoc);
        StreamResult streamResult = new StreamResult(outStream);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        // Indentation is on when humanReadable is set. A factory that rejects indent-number is
        // ignored.
        if (humanReadable)
        {
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            try
            {
                tf.setAttribute("indent-number", 4);
            }
            catch (Exception e)
            {
                // nothing.
            }
        }
        else
        {
            serializer.setOutputProperty(OutputKeys.INDENT, "no");
        }

        serializer.transform(domSource, streamResult);
    }

    /**
     * Saves the store item as an ebook scoped to the given classes, building a new one when none
     * exists for its iTunes ID. The caller passes only IDs that already parsed, so parseInt here
     * does not fail on them.
     */
    private void addEbookToClasses(AppStoreSearchResult appStoreResult, String[] classIDs, Account user)
    {
        EBook ebook = EBookHelper.getEBookByITunesID(appStoreResult.getItunesID());

        if (ebook == null)
        {
            // build it
            ebook = new EBookHelper().buildFromAppStoreSearchResult(appStoreResult);
            ebook.setType(EBook.Type.IBOOKSTORE);
        }

        // An account tied to a site puts the ebook in that site. NO_SITE leaves the ebook's site
        // unchanged.
        if (!user.getSite().equals(Site.NO_SITE))
        {
            ebook.setSiteForEdit(user.getSite().getID());
        }

        ebook.lookupScope();

        for (String s : classIDs)
        {
            jamfLog.debug("Add class: " + s);
            Classroom room = ClassroomHelper.getInstance().getClassroomByID(Integer.parseInt(s));
            ebook.addObject(room);
        }

        // Limits the scope to the added classes instead of all mobile devices.
        ebook.setAllMobileDevices(false);

        // Create and update privileges for the ebook are granted to the account before either save
        // call runs.
        user.addPrivilege(new Privilege(ebook.getPrivilegeCreate()));
        user.addPrivilege(new Privilege(ebook.getPrivilegeUpdate()));

        // A positive ID means an existing ebook was found and is updated. A newly built one is
        // created.
        if (ebook.getID() > 0)
        {
            ebook.update(user);
        }
        else
        {
            ebook.create(user);
        }
    }

    private Element getValue(String lab, int i, Document xmldoc)
    {
        return getValue(lab, Integer.toString(i), xmldoc);
    }

    /**
     * Creates a detached element named lab with a single text child in the given document.
     */
    private Element getValue(String lab, String val, Document xmldoc)
    {
        Element value = xmldoc.createElementNS(null, lab);
        Node n = xmldoc.createTextNode(val);
        value.appendChild(n);

        return value;
    }

    /**
     * Returns true without writing anything to out.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out)
    {
        return true;
    }

    /**
     * Returns true without writing anything to out.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out)
    {
        return true;
    }

    /**
     * Builds today's end-of-meeting time in the given zone: an end of 14:30 gives 14:30:00 on the
     * current date there. Without a meeting time it returns null. clockhourOfDay accepts 1 to 24,
     * so Joda throws for an end hour outside that range.
     */
    public DateTime adjustedExpirationTimeForMeetingTime(DateTimeZone timezone, Classroom.MeetingTime mt)
    {
        if (mt == null)
        {
            return null;
        }
        MutableDateTime expirationDate = new MutableDateTime(timezone);
        expirationDate.set(DateTimeFieldType.clockhourOfDay(), mt.getEndHour());
        expirationDate.set(DateTimeFieldType.minuteOfHour(), mt.getEndMinute());
        expirationDate.set(DateTimeFieldType.secondOfMinute(), 0);
        return new DateTime(expirationDate);
    }

    /**
     * A null offset uses TimeZoneUtils' default zone. Otherwise the offset in seconds, such as
     * -18000, is converted to a zone by TimeZoneUtils.
     */
    public DateTimeZone adjustedTimezoneForOffset(Integer timezoneOffsetSeconds)
    {
        DateTimeZone timeZone = null;
        if (timezoneOffsetSeconds == null)
        {
            timeZone = TimeZoneUtils.getDefaultTimezone();
        }
        else
        {
            timeZone = TimeZoneUtils.timezoneForOffsetFromUTC(timezoneOffsetSeconds);
        }
        return timeZone;
    }
}
