/*
 * Exposes notifications through the APIResource XML layer, with NotificationHelper doing the
 * lookups and the database work. A single read picks its lookup from the name, id or udid URI
 * variable. A list read returns either full records for the UDID given as match, or an id, name
 * and udid summary of all active notifications. Incoming XML is flattened into name/value pairs by
 * parse_message and applied to a Notification by set_message. The result is then checked for a
 * name and for a duplicate name before the status goes back to the caller.
 */
package com.pelreren.jss.objects.messaging.notifications;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationResource extends APIResource<Notification> {

    /**
     * Element names for the XML output: MESSAGE_HEADER wraps list responses and MESSAGE wraps each
     * notification.
     */
    private static final String MESSAGE_HEADER = "message_notifications";
    private static final String MESSAGE = "notification";
    
    private static final String NOTIFICATION_ID = "id";
    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_CONTENTS = "message_contents";
    private static final String MESSAGE_ENTRY_TIME_EPOCH = "entry_time_epoch";
    private static final String MESSAGE_READ_TIME_EPOCH = "read_time_epoch";
    private static final String MESSAGE_RECEIVED_TIME_EPOCH = "received_time_epoch";
    
    private static final String MESSAGE_BADGE = "badge";
    private static final String MESSAGE_SOUND = "sound";
    
    public NotificationResource() {
        super(new Notification(), new NotificationHelper());
    }

    @Override
    protected Notification getObject(Map<String, Object> uriVariables) {
        Notification o = null;
		String name = (String) uriVariables.get("name");
		String id = (String) uriVariables.get("id");
		String udid = (String) uriVariables.get("udid");
		
		// The name is used before id, and id before udid, when several are present. If none is
		// usable the result stays null.
		if (StringUtils.isNotBlank(name)) {
			try {
				// The name is URL-decoded as UTF-8 and then trimmed, so "My%20Note " looks up "My
				// Note".
				name = URLDecoder.decode(name, "UTF-8").trim();
			} catch (UnsupportedEncodingException ex) {
                //this will never happen
            }
			o = NotificationHelper.getNotificationByName(name);
		} else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
			o = NotificationHelper.getNotificationByID(id);
		} else if (StringUtils.isNotBlank(udid)) {
			o = NotificationHelper.getNotificationByUDID(udid);
		}
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // Renders crudObject, the object held by the base class; uriVariables is not read in this
        // method.
        Notification o =  crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The first pair names the notification element and carries this same list as its value,
        // the same pattern the list method uses with its header.
        objectXML.add(new XMLObjectPair(MESSAGE, objectXML));
        objectXML.add(new XMLObjectPair(NOTIFICATION_ID, o.getID()));
        objectXML.add(new XMLObjectPair(MESSAGE_ID, o.getMessageID()));
        objectXML.add(new XMLObjectPair(MESSAGE_BADGE, o.isBadge()));
        objectXML.add(new XMLObjectPair(MESSAGE_SOUND, o.isSound()));
        objectXML.add(new XMLObjectPair(MESSAGE_TYPE, o.getMessageType()));
        objectXML.add(new XMLObjectPair(MESSAGE_CONTENTS, o.getMessageContents()));
        // Each of the entry, read and received dates is written three ways: epoch milliseconds,
        // the legacy display text and the UTC display text.
        objectXML.add(new XMLObjectPair(MESSAGE_ENTRY_TIME_EPOCH,o.getEntryDate().getTimeInMillis()));    
        objectXML.add(new XMLObjectPair("entry_time",APIUtils.getLegacyDateTimeDisplay(o.getEntryDate(), null)));    
        objectXML.add(new XMLObjectPair("entry_time_utc",APIUtils.getUTCDateTimeDisplay(o.getEntryDate(), null)));
        jamfLog.debug("Set Read Time: M:" + o.getReadDate().getTimeInMillis() + " L:" + APIUtils.getLegacyDateTimeDisplay(o.getReadDate(), null ));
        objectXML.add(new XMLObjectPair(MESSAGE_READ_TIME_EPOCH, o.getReadDate().getTimeInMillis()));
        objectXML.add(new XMLObjectPair("read_time", APIUtils.getLegacyDateTimeDisplay(o.getReadDate(), null)));    
        objectXML.add(new XMLObjectPair("read_time_utc", APIUtils.getUTCDateTimeDisplay(o.getReadDate(), null)));    
        objectXML.add(new XMLObjectPair(MESSAGE_RECEIVED_TIME_EPOCH, o.getReceivedDate().getTimeInMillis()));
        objectXML.add(new XMLObjectPair("received_time", APIUtils.getLegacyDateTimeDisplay(o.getReceivedDate(), null)));
        objectXML.add(new XMLObjectPair("received_time_utc", APIUtils.getUTCDateTimeDisplay(o.getReceivedDate(), null))); 
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair>  objectListXML = new ArrayList<XMLObjectPair>();

        // A match variable is treated as a UDID. If it is blank the list stays empty, without even
        // the header pair.
        if (uriVariables.containsKey("match")) {
            String id = (String) uriVariables.get("match");
            if (StringUtils.isNotBlank(id)) {
                List<Notification> matchingNotifications = NotificationHelper.getNotificationsByUDID(id);
                objectListXML.add(new XMLObjectPair(MESSAGE_HEADER, objectListXML));
                for (Notification o : matchingNotifications) {
                    List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                    objectListXML.add(new XMLObjectPair(MESSAGE, objectXML));
                    objectXML.add(new XMLObjectPair(NOTIFICATION_ID, o.getID()));
                    objectXML.add(new XMLObjectPair(MESSAGE_ID, o.getMessageID()));
                    objectXML.add(new XMLObjectPair(MESSAGE_BADGE, o.isBadge()));
                    objectXML.add(new XMLObjectPair(MESSAGE_SOUND, o.isSound()));
                    objectXML.add(new XMLObjectPair(MESSAGE_TYPE, o.getMessageType()));
                    objectXML.add(new XMLObjectPair(MESSAGE_CONTENTS, o.getMessageContents()));
                    objectXML.add(new XMLObjectPair(MESSAGE_ENTRY_TIME_EPOCH,o.getEntryDate().getTimeInMillis()));    
                    objectXML.add(new XMLObjectPair("entry_time",APIUtils.getLegacyDateTimeDisplay(o.getEntryDate(), null)));    
                    objectXML.add(new XMLObjectPair("entry_time_utc",APIUtils.getUTCDateTimeDisplay(o.getEntryDate(), null)));
                    jamfLog.debug("Set Read Time: M:" + o.getReadDate().getTimeInMillis() + " L:" + APIUtils.getLegacyDateTimeDisplay(o.getReadDate(), null ));
                    objectXML.add(new XMLObjectPair(MESSAGE_READ_TIME_EPOCH, o.getReadDate().getTimeInMillis()));
                    objectXML.add(new XMLObjectPair("read_time", APIUtils.getLegacyDateTimeDisplay(o.getReadDate(), null)));    
                    objectXML.add(new XMLObjectPair("read_time_utc", APIUtils.getUTCDateTimeDisplay(o.getReadDate(), null)));    
                    objectXML.add(new XMLObjectPair(MESSAGE_RECEIVED_TIME_EPOCH, o.getReceivedDate().getTimeInMillis()));
                    objectXML.add(new XMLObjectPair("received_time", APIUtils.getLegacyDateTimeDisplay(o.getReceivedDate(), null)));
                    objectXML.add(new XMLObjectPair("received_time_utc", APIUtils.getUTCDateTimeDisplay(o.getReceivedDate(), null))); 
                } 
            }
        } else {
            // Without match, every active notification is listed in short form, with only its id,
            // name and udid.
            List<Notification> results = NotificationHelper.getNotifications();
            objectListXML.add(new XMLObjectPair(MESSAGE_HEADER, objectListXML));
            for (Notification o : results) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair(MESSAGE, objectXML));
                objectXML.add(new XMLObjectPair(NOTIFICATION_ID, o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
                objectXML.add(new XMLObjectPair("udid", o.getUID()));
            }
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Only the direct children of the root element are read.
        List<XMLObjectPair> elements = parse_message(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_message(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            // Whitespace between elements arrives as #text nodes, which are skipped.
            if (!("#text").equals(nodeName)) {
                // An empty element gives an empty value, and a single child gives that child's
                // trimmed text, so <name> Alert </name> yields (name, Alert). An element with two
                // or more children is dropped.
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }

            }
        }

        return arguments;
    }

    @Override
    protected CRUDStatus<Notification> createObject(List<XMLObjectPair> elements) {
        Notification o = new Notification();
        CRUDStatus<Notification> status = new CRUDStatus<Notification>(true, o);

        // set_message returns blank on success and error text otherwise, and that text becomes the
        // failure message.
        String worked = o.set_message(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            // Any existing notification with this name fails the create, and "Duplicate name"
            // replaces any message set by checkRequiredFields.
            Notification check = NotificationHelper.getNotificationByName(o.getName());
            if (check != null) {  // Is there another message with this name?
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        
        return status;
    }
                 
    @Override
    protected CRUDStatus<Notification> updateObject(Notification crudObject, List<XMLObjectPair> elements) {
        // set_message is applied to getCopy() rather than to crudObject itself, and the returned
        // status carries that copy.
        Notification o = crudObject.getCopy();
        CRUDStatus<Notification> status = new CRUDStatus<Notification>(true, o);

        String worked = o.set_message(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            Notification check = NotificationHelper.getNotificationByName(o.getName());
            // A name match with the same ID is this notification itself, so only a different
            // holder counts as a duplicate.
            if (check != null && check.getID() != o.getID()) {  // Is there another message with this name?
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    /**
     * Only the name is required here. A blank name marks the status failed, and the same status
     * object is returned for the caller's later checks.
     */
    private CRUDStatus<Notification> checkRequiredFields(CRUDStatus<Notification> status) {
        Notification o = status.getCrudObject();

        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Message name is required");
        }
        
        return status;
    }
}
