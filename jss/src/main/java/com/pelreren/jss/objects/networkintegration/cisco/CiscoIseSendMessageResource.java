/*
 * Sends a self-service message to devices named in an ise_api XML body. PUT reads identifier
 * elements (MAC addresses, usernames) and message elements (type, header, body) in one pass over
 * the root's children. If the header fits in 140 characters, one notification is created and
 * CiscoIseHelper sends it for each MAC address, then each username. Otherwise, or when the
 * notification cannot be created, every MAC address gets a failure result and nothing is sent. GET
 * and POST return null.
 */
package com.pelreren.jss.objects.networkintegration.cisco;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.SelfServiceNotification;
import com.pelreren.jss.objects.networkintegration.endpoint.NetworkIntegrationResource;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CiscoIseSendMessageResource extends NetworkIntegrationResource {
    private static final Logger jamfLog = Logger.getLogger(CiscoIseSendMessageResource.class);

    @Override
    protected Representation get(Map<String, Object> uriVariables) {
        return null;
    }

    @Override
    protected Representation post(Map<String, Object> uriVariables, Representation entity) {
        return null;
    }

    @Override
    protected Representation put(Map<String, Object> uriVariables, Representation entity) {
        Representation result = null;

        List<XMLObjectPair> list = handleMessageRequest(uriVariables, entity);
        result = getRepresentation(list);

        return result;
    }

    /**
     * Identifiers and message fields are collected in full before anything is validated or sent.
     */
    private List<XMLObjectPair> handleMessageRequest(Map<String, Object> uriVariables, Representation entity) {

        List<String> macaddresses = new LinkedList<String>();
        List<String> usernames = new LinkedList<String>();

        // Defaults apply when the message element or a child is missing. If a field appears more
        // than once, the last occurrence wins.
        CiscoIseHelper.MessageType msgType = CiscoIseHelper.MessageType.None;
        String header = "";
        String body = "";

        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            // Entity references in the posted XML are not expanded while parsing.
            xmlRep.setExpandingEntityRefs(false);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            if (root != null && root.getNodeName().equals("ise_api")) {
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
      /*
      <ise_api>
        <identifier>
          <macaddress/>
          <username/>
        </identifier>
        <message>
          <message_type/>
          <message_header/>
          <message_body/>
        </message>
      </ise_api>
      */
                    Node n = root.getChildNodes().item(i);
                    String nName = n.getNodeName();
                    if (nName != null && nName.equals("identifier")) {
                        for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                            Node m = n.getChildNodes().item(j);
                            String mName = m.getNodeName();

                            if (mName != null) {
                                if (mName.equals("macaddress")) {
                                    macaddresses.add(m.getTextContent().trim());
                                } else if (mName.equals("username")) {
                                    usernames.add(m.getTextContent().trim());
                                }
                            }

                        }
                    }
                    // Tested independently of the identifier branch, so identifier and message
                    // elements may appear in any order and several identifier elements accumulate.
                    if (nName != null && nName.equals("message")) {
                        for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                            Node m = n.getChildNodes().item(j);
                            String mName = m.getNodeName();

                            if (mName != null) {
                                if (mName.equals("message_type")) {
                                    // The trimmed type text is mapped through MessageType.getType.
                                    msgType = CiscoIseHelper.MessageType.getType(m.getTextContent().trim());
                                } else if (mName.equals("message_header")) {
                                    header = m.getTextContent().trim();
                                } else if (mName.equals("message_body")) {
                                    body = m.getTextContent().trim();
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any parse failure becomes an internal server error carrying the exception's message.
            jamfLog.error("createFormFromXml exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }

        List<CiscoIseHelper.ActionResult> actionResults = new LinkedList<CiscoIseHelper.ActionResult>();

        CiscoIseHelper helper = new CiscoIseHelper(getNetworkIntegration(), getAccount(), getCurrentSite());

        // The limit applies to the trimmed header. With 141 characters, each MAC address gets a
        // false result with this reason, no notification is created, and usernames add no entries.
        if (header.length() > 140) {
            for (String macAddress : macaddresses) {
                CiscoIseHelper.ActionResult result = new CiscoIseHelper.ActionResult();
                result.failureReason = "Message subject can not be longer than 140 characters";
                result.result = false;
                result.macAddress = macAddress;
                actionResults.add(result);
            }
        } else {

            // If they want to send the same message to 100 people, we should only create one notification
            boolean success = true;
            // A single notification is created and shared by every recipient, so each send call
            // receives the same object.
            SelfServiceNotification notification = new SelfServiceNotification();
            notification.setSubject(header);
            notification.setMessage(body);
            notification.setEnabled(true);
            // The notification must be created successfully before any send is attempted; create
            // returns whether it succeeded.
            success = notification.create(null);
            if (success) {
                // It would be good to make this async
                for (String macAddress : macaddresses) {
                    // Each helper call returns a collection, so one identifier can add several
                    // results. MAC addresses are handled before usernames.
                    actionResults.addAll(helper.sendMessageForMacAddress(macAddress, msgType, notification));
                }
                for (String username : usernames) {
                    actionResults.addAll(helper.sendMessageForUsername(username, msgType, notification));
                }
            } else {
                // On creation failure only MAC address identifiers receive a failure entry.
                for (String macAddress : macaddresses) {
                    CiscoIseHelper.ActionResult result = new CiscoIseHelper.ActionResult();
                    result.failureReason = "Could not create notification";
                    result.result = false;
                    result.macAddress = macAddress;
                    actionResults.add(result);
                }
            }
        }

        return buildResult(actionResults);
    }

    /**
     * Same layout as the action response, but named sendmessage and with failure_reason written
     * for every device, even when null.
     */
    private List<XMLObjectPair> buildResult(List<CiscoIseHelper.ActionResult> actionResults) {
        List<XMLObjectPair> result = new LinkedList<XMLObjectPair>();

        result.add(new XMLObjectPair("name", CiscoIseHelper.NameType.sendmessage.getType(), EMPTY_ARGS));
        result.add(new XMLObjectPair("api_version", CiscoIseHelper.API_VERSION, EMPTY_ARGS));

        List<XMLObjectPair> deviceList = new LinkedList<XMLObjectPair>();
        result.add(new XMLObjectPair("deviceList", deviceList, EMPTY_ARGS));

        for (CiscoIseHelper.ActionResult actionResult : actionResults) {
            List<XMLObjectPair> device = new LinkedList<XMLObjectPair>();
            deviceList.add(new XMLObjectPair("device", device, EMPTY_ARGS));

            device.add(new XMLObjectPair("macaddress", actionResult.macAddress, EMPTY_ARGS));
            List<XMLObjectPair> res = new LinkedList<XMLObjectPair>();
            device.add(new XMLObjectPair("result", res, EMPTY_ARGS));

            res.add(new XMLObjectPair("action_status", actionResult.result, EMPTY_ARGS));
            res.add(new XMLObjectPair("failure_reason", actionResult.failureReason, EMPTY_ARGS));
        }
        return result;
    }

}
