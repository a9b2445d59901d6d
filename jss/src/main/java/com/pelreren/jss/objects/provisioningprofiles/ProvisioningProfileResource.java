/*
 * Serves mobile device provisioning profiles as a REST resource: it looks one up by name, UUID or
 * numeric id, renders one profile or a site-filtered list as XML, and turns incoming XML into a
 * created or updated profile. Incoming XML is flattened into nested XMLObjectPair lists by three
 * parse methods, one per level (root, general, profile). createObject and updateObject pass that
 * result through getObjectDefinition to the profile's setter. The single-object mapper reads the
 * inherited crudObject, so that field must be set before it runs. Both write paths end with a
 * required-name check and a duplicate-name check.
 */
package com.pelreren.jss.objects.provisioningprofiles;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProvisioningProfileResource extends APIResource<ProvisioningProfile> {
    public ProvisioningProfileResource() {
        super(new ProvisioningProfile(), new ProvisioningProfileHelper());
    }

    @Override
    protected ProvisioningProfile getObject(Map<String, Object> uriVariables) {
        ProvisioningProfile o = null;
        // The keys are checked in a fixed order: a non-blank name wins over uuid, and uuid wins
        // over id, so a request carrying both name and id looks up by name only.
        String name = (String) uriVariables.get("name");
        String uuid = (String) uriVariables.get("uuid");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // A value such as "My%20Profile" becomes "My Profile" and is then trimmed; if
                // decoding throws, the raw, untrimmed value is used for the lookup.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            o = ProvisioningProfileHelper.getProvisioningProfileByName(name);
        } else if (StringUtils.isNotBlank(uuid)) {
            try {
                uuid = URLDecoder.decode(uuid, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            o = ProvisioningProfileHelper.getProvisioningProfileByUUID(uuid);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = ProvisioningProfileHelper.getProvisioningProfileByID(id);
        }
        // This is null when no usable key was given or the helper found no match.
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        ProvisioningProfile o = crudObject;

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

        objectXML.add(
                new XMLObjectPair("mobile_device_provisioning_profile", objectXML));    // main root element

        List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("general", generalXML));

        generalXML.add(new XMLObjectPair("id", o.getID()));
        generalXML.add(new XMLObjectPair("name", o.getName()));
        // display_name repeats the profile name, and each utc/epoch pair below carries the same
        // getter value.
        generalXML.add(new XMLObjectPair("display_name", o.getName()));
        generalXML.add(new XMLObjectPair("uuid", o.getUUID()));
        generalXML.add(new XMLObjectPair("creation_date_utc", o.getCreated()));
        generalXML.add(new XMLObjectPair("creation_date_epoch", o.getCreated()));
        generalXML.add(new XMLObjectPair("expiration_date_utc", o.getExpires()));
        generalXML.add(new XMLObjectPair("expiration_date_epoch", o.getExpires()));

        List<XMLObjectPair> profileXML = new ArrayList<XMLObjectPair>();
        generalXML.add(new XMLObjectPair("profile", profileXML));

        // id, name and uri are always sent empty
        profileXML.add(new XMLObjectPair("id", ""));
        profileXML.add(new XMLObjectPair("name", ""));
        profileXML.add(new XMLObjectPair("uri", ""));

        // The profile contents are sent as base64 text; if encoding throws, the data element is
        // sent as an empty string and the response still succeeds.
        String data = "";
        try {
            byte[] byteData = EncodingUtils.base64Encode(o.getProfileContents());
            data = new String(byteData);
        } catch (Exception e) {
        }
        profileXML.add(new XMLObjectPair("data", data));

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try {
            List<ProvisioningProfile> results = ProvisioningProfileHelper.getProvisioningProfiles();

            objectListXML.add(new XMLObjectPair("mobile_device_provisioning_profiles", objectListXML));
            // The size comes from APIUtils.objectCount with the current user, while the entries
            // come from what SiteIterable yields for that same user.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (ProvisioningProfile o : new SiteIterable<ProvisioningProfile>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("mobile_device_provisioning_profile", objectXML));

                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
                objectXML.add(new XMLObjectPair("display_name", o.getName()));
                objectXML.add(new XMLObjectPair("uuid", o.getUUID()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in provisioning profiles mapXMLObjectsToList" + e, e);
        }

        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_mobile_device_provisioning_profile(root.getChildNodes());
        return elements;
    }

    /**
     * Whitespace "#text" nodes between elements are skipped. An element with no children maps to
     * "", and one with a single child maps to that child's trimmed text, so <name> Foo </name>
     * gives ("name", "Foo"). Apart from general, an element with two or more children is dropped.
     */
    protected List<XMLObjectPair> parse_mobile_device_provisioning_profile(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            // Only general is parsed as a nested level at the root; everything else is handled as
            // a leaf.
            if ("general".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
            } else {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            // Inside general, only profile nests a further level.
            if ("profile".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_profile(x)));
            } else {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * This is the deepest level, so every child element is handled as a leaf under the same
     * empty/single-child rules.
     */
    protected List<XMLObjectPair> parse_profile(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<ProvisioningProfile> createObject(List<XMLObjectPair> elements) {
        ProvisioningProfile provisioning_profile = new ProvisioningProfile();
        CRUDStatus<ProvisioningProfile> status = new CRUDStatus<ProvisioningProfile>(true, provisioning_profile);
        // The setter returns a blank string on success, or an error text that becomes the failure
        // message.
        String worked = provisioning_profile.set_mobile_device_provisioning_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // The duplicate check runs after the required check, so when both fail the message
            // ends up as "Duplicate name".
            status = checkRequiredFields(status);
            ProvisioningProfile check = ProvisioningProfileHelper
                    .getProvisioningProfileByName(provisioning_profile.getName());
            if (check != null) {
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
    protected CRUDStatus<ProvisioningProfile> updateObject(ProvisioningProfile crudObject,
                                                           List<XMLObjectPair> elements) {
        // The XML is applied to the object from getCopy rather than to crudObject itself, and that
        // object is the one returned in the status.
        ProvisioningProfile provisioning_profile = crudObject.getCopy();
        CRUDStatus<ProvisioningProfile> status = new CRUDStatus<ProvisioningProfile>(true, provisioning_profile);
        String worked = provisioning_profile.set_mobile_device_provisioning_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            ProvisioningProfile check = ProvisioningProfileHelper
                    .getProvisioningProfileByName(provisioning_profile.getName());
            // A name match counts as a conflict only when it belongs to a different id, so saving
            // a profile under its own current name passes.
            if (check != null && check.getID() != provisioning_profile.getID()) {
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
     * Only the name is required. A blank name marks the same status object as failed and keeps its
     * profile.
     */
    private CRUDStatus<ProvisioningProfile> checkRequiredFields(CRUDStatus<ProvisioningProfile> status) {
        ProvisioningProfile provisioning_profile = status.getCrudObject();
        if (StringUtils.isBlank(provisioning_profile.getName())) {
            status.setSuccessful(false);
            status.setMessage("ProvisioningProfile name is required");
        }
        return status;
    }
}
