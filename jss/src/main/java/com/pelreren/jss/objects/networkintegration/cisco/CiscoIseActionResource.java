/*
 * Runs a device action for each identifier posted in an ise_api XML body. POST parses MAC
 * addresses and usernames from every identifier element. It passes each one, with the action named
 * by the actionType URI variable, to a CiscoIseHelper. The collected per-device results are then
 * turned into a nested XMLObjectPair list that getRepresentation renders. GET and PUT return null.
 * MAC addresses are processed before usernames, so their results come first in the device list.
 */
package com.pelreren.jss.objects.networkintegration.cisco;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationDeviceAction;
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

public class CiscoIseActionResource extends NetworkIntegrationResource {
    private static final Logger jamfLog = Logger.getLogger(CiscoIseActionResource.class);

    @Override
    protected Representation get(Map<String, Object> uriVariables) {
        Representation result = null;
        return result;
    }

    @Override
    protected Representation post(Map<String, Object> uriVariables, Representation entity) {
        Representation result = null;

        List<XMLObjectPair> list = handleActionRequest(uriVariables, entity);
        result = getRepresentation(list);

        return result;
    }

    @Override
    protected Representation put(Map<String, Object> uriVariables, Representation entity) {
        return null;
    }


    /**
     * Parses all identifiers before running any action, so a malformed body aborts the request
     * before the helper touches a single device.
     */
    private List<XMLObjectPair> handleActionRequest(Map<String, Object> uriVariables, Representation entity) {

        String actionType = (String) uriVariables.get("actionType");
        // The action is resolved once and reused for every identifier in the request.
        NetworkIntegrationDeviceAction action = NetworkIntegrationDeviceAction.getAction(actionType);

        List<String> macaddresses = new LinkedList<String>();
        List<String> usernames = new LinkedList<String>();

        try {
            DomRepresentation xmlRep = new DomRepresentation(entity);
            // Keeps entity references in the posted XML from being expanded while the DOM is
            // built.
            xmlRep.setExpandingEntityRefs(false);
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            // Any other root element leaves both lists empty, and the response then carries only
            // the header fields and an empty deviceList.
            if (root != null && root.getNodeName().equals("ise_api")) {
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    Node n = root.getChildNodes().item(i);
                    String nName = n.getNodeName();
                    // Only direct children named identifier are read; whitespace text nodes and
                    // other elements are skipped by the name checks.
                    if (nName != null && nName.equals("identifier")) {
                        for (int j = 0; j < n.getChildNodes().getLength(); j++) {
                            Node m = n.getChildNodes().item(j);
                            String mName = m.getNodeName();
                            if (mName != null) {
                                if (mName.equals("macaddress")) {
                                    // Text is trimmed, so an empty macaddress element still adds
                                    // an empty string to the list.
                                    macaddresses.add(m.getTextContent().trim());
                                } else if (mName.equals("username")) {
                                    usernames.add(m.getTextContent().trim());
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure becomes an internal server error whose message is the exception's
            // message.
            jamfLog.error("createFormFromXml exception: " + e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }

        List<CiscoIseHelper.ActionResult> actionResults = new LinkedList<CiscoIseHelper.ActionResult>();

        // One helper per request, bound to this resource's integration, account and site.
        CiscoIseHelper helper = new CiscoIseHelper(getNetworkIntegration(), getAccount(), getCurrentSite());

        // It would be good to make this async
        for (String macAddress : macaddresses) {
            // The helper returns a collection for each identifier, so one identifier can
            // contribute zero or more device entries.
            actionResults.addAll(helper.performActionForMacAddress(action, macAddress));
        }
        for (String username : usernames) {
            actionResults.addAll(helper.performActionForUsername(action, username));
        }

        return buildResult(actionResults);
    }

    /**
     * Lays out name and api_version, then a deviceList with one device per ActionResult, in the
     * order the results were gathered.
     */
    private List<XMLObjectPair> buildResult(List<CiscoIseHelper.ActionResult> actionResults) {
        List<XMLObjectPair> result = new LinkedList<XMLObjectPair>();

        result.add(new XMLObjectPair("name", CiscoIseHelper.NameType.action.getType(), EMPTY_ARGS));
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
            // failure_reason is left out when null, so successful devices carry only
            // action_status.
            addIfNotNull(res, "failure_reason", actionResult.failureReason);
        }


        return result;
    }

}
