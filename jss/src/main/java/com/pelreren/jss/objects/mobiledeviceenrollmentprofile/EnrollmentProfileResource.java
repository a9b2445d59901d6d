/*
 * Serves mobile device enrollment profiles through the API. It finds one profile by name,
 * invitation or numeric id, and it renders that profile, or the list of all profiles, as nested
 * XMLObjectPair trees. It also parses request XML back into such trees and builds profiles for
 * create and update, checking that the name is present and unique. mapObjectToXML fills the subset
 * bitmask from the "subset" URI variable, and the mask picks which sections are written. The
 * parse_ methods follow the same section layout, and createObject and updateObject report problems
 * through CRUDStatus messages.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnrollmentProfileResource extends APIResource<MobileDeviceEnrollmentProfile> {

    /**
     * Section flags are distinct powers of two, so they can be ORed into one mask and tested
     * separately; for example "general,purchasing" yields 1 | 4 = 5.
     */
    private static final int General = 1;
    private static final int Location = 2;
    private static final int Purchasing = 4;
    private static final int Attachments = 8;

    /**
     * Starts at 0 and only ever gains bits, since the code in this class ORs into it and never
     * resets it after construction.
     */
    private int subset;

    public EnrollmentProfileResource() {
        super(new MobileDeviceEnrollmentProfile(),MobileDeviceEnrollmentProfileHelper.getInstance());
        subset = 0;
    }

    @Override
    protected MobileDeviceEnrollmentProfile getObject(Map<String, Object> uriVariables) {
        MobileDeviceEnrollmentProfile profile = null;
        String name = (String) uriVariables.get("name");
        String invitation = (String) uriVariables.get("invitation");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // URL decoding turns "Sales+Team" or "Sales%20Team" into "Sales Team" before the
                // lookup. UTF-8 is a charset every Java platform must support, so the raw value is
                // kept only in the catch, which should not be reached.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            profile = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByName(name);
        } else if (StringUtils.isNotBlank(invitation)) {
            try {
                invitation = URLDecoder.decode(invitation, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            profile = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByInvitation(invitation);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            profile = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByID(id);
        }
        return profile;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // The inherited loaded object is read only through EnrollmentProfile getters.
        EnrollmentProfile o = crudObject;
        // The host identifier prefixes each attachment URI built below.
        String host = request.getHostRef().getHostIdentifier();
        String subsets = (String) uriVariables.get("subset");
        // A missing or blank subset sets 0xfff, which covers all four flag bits (1, 2, 4 and 8),
        // so every section is written.
        if (StringUtils.isBlank(subsets)) {
            subset |= 0xfff;
        } else {
            // Matching is case-insensitive and by substring, so "General&Location" and
            // "general,location" both select two sections. Any text that contains a keyword also
            // matches.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= General;
            }
            if (subsets.indexOf("location") != -1) {
                subset |= Location;
            }
            if (subsets.indexOf("purchasing") != -1) {
                subset |= Purchasing;
            }
            if (subsets.indexOf("attachments") != -1) {
                subset |= Attachments;
            }
        }

        List<XMLObjectPair> objectXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("mobile_device_enrollment_profile", objectXML));

        if ((subset & General) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("invitation", o.getInvitation()));
            generalXML.add(new XMLObjectPair("uuid", o.getUuid()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("description", o.getDescription()));
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }
        // When the location is null, an empty location element is still written, so the tag
        // appears whenever the section is requested.
        if ((subset & Location) != 0) {
            LocationInformation locationInfo = o.getLocation();
            if (locationInfo != null) {
                List<XMLObjectPair> locationXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("location", locationXML));

                locationXML.add(new XMLObjectPair("username", locationInfo.getUsername()));
                locationXML.add(new XMLObjectPair("real_name", locationInfo.getRealname()));
                locationXML.add(new XMLObjectPair("email_address", locationInfo.getEmail()));
                locationXML.add(new XMLObjectPair("position", locationInfo.getPosition()));
                locationXML.add(new XMLObjectPair("phone", locationInfo.getPhone()));
                locationXML.add(new XMLObjectPair("department", locationInfo.getDepartment().getName()));
                locationXML.add(new XMLObjectPair("building", locationInfo.getBuilding().getName()));
                locationXML.add(new XMLObjectPair("room", locationInfo.getRoom()));
            } else {
                objectXML.add(new XMLObjectPair("location", ""));
            }
        }
        // The purchasing section works the same way as location: a null value gives an empty
        // element.
        if ((subset & Purchasing) != 0) {
            PurchasingInformation purchasingInfo = o.getPurchasing();
            if (purchasingInfo != null) {
                List<XMLObjectPair> purchasingXML = new ArrayList<>();
                objectXML.add(new XMLObjectPair("purchasing", purchasingXML));

                purchasingXML.add(new XMLObjectPair("is_purchased", purchasingInfo.isPurchased()));
                purchasingXML.add(new XMLObjectPair("is_leased", purchasingInfo.isLeased()));
                purchasingXML.add(new XMLObjectPair("po_number", purchasingInfo.getPoNumber()));
                purchasingXML.add(new XMLObjectPair("vendor", purchasingInfo.getVendor()));
                purchasingXML.add(new XMLObjectPair("applecare_id", purchasingInfo.getAppleCareID()));
                purchasingXML.add(new XMLObjectPair("purchase_price", purchasingInfo.getPurchasePrice()));
                purchasingXML.add(new XMLObjectPair("purchasing_account", purchasingInfo.getPurchasingAccount()));
                // Each purchasing date is written three ways: as a legacy display string, as epoch
                // milliseconds from the Calendar, and as a UTC display string.
                purchasingXML.add(new XMLObjectPair("po_date", APIUtils.getLegacyDateDisplay(purchasingInfo.getPoDate(), null)));
                purchasingXML.add(new XMLObjectPair("po_date_epoch", purchasingInfo.getPoDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("po_date_utc", APIUtils.getUTCDateTimeDisplay(purchasingInfo.getPoDate(), null)));
                purchasingXML.add(new XMLObjectPair("warranty_expires", APIUtils.getLegacyDateDisplay(purchasingInfo.getWarrantyDate(), null)));
                purchasingXML.add(new XMLObjectPair("warranty_expires_epoch", purchasingInfo.getWarrantyDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("warranty_expires_utc", APIUtils.getUTCDateTimeDisplay(purchasingInfo.getWarrantyDate(), null)));
                purchasingXML.add(new XMLObjectPair("lease_expires", APIUtils.getLegacyDateDisplay(purchasingInfo.getLeaseDate(), null)));
                purchasingXML.add(new XMLObjectPair("lease_expires_epoch", purchasingInfo.getLeaseDate().getTimeInMillis()));
                purchasingXML.add(new XMLObjectPair("lease_expires_utc", APIUtils.getUTCDateTimeDisplay(purchasingInfo.getLeaseDate(), null)));
                purchasingXML.add(new XMLObjectPair("life_expectancy", purchasingInfo.getLifeExpectancy()));
                purchasingXML.add(new XMLObjectPair("purchasing_contact", purchasingInfo.getPurchasingContact()));
            } else {
                objectXML.add(new XMLObjectPair("purchasing", ""));
            }
        }
        // The attachments container is written whenever its bit is set. It stays empty if the
        // profile has no attachment list.
        if ((subset & Attachments) != 0) {
            List<FileAttachment> attachments = o.getAttachments();
            List<XMLObjectPair> attachmentsXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("attachments", attachmentsXML));
            if (attachments != null) {
                for (FileAttachment attachment : attachments) {
                    String filename = attachment.getName();
                    // For an attachment with id 7, the URI becomes host +
                    // "/attachment.html?id=7&o=r".
                    String uri = host + "/attachment.html?id=" + attachment.getID() + "&o=r";

                    List<XMLObjectPair> attachmentXML = new ArrayList<>();
                    attachmentsXML.add(new XMLObjectPair("attachment", attachmentXML));

                    attachmentXML.add(new XMLObjectPair("id", attachment.getID()));
                    attachmentXML.add(new XMLObjectPair("filename", filename));
                    attachmentXML.add(new XMLObjectPair("uri", uri));
                }
            }
        }

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try {
            List<MobileDeviceEnrollmentProfile> results = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfiles();

            objectListXML.add(new XMLObjectPair("mobile_device_enrollment_profiles", objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (MobileDeviceEnrollmentProfile profile : new SiteIterable<MobileDeviceEnrollmentProfile>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                objectListXML.add(new XMLObjectPair("mobile_device_enrollment_profile", objectXML));
                objectXML.add(new XMLObjectPair("id", profile.getID()));
                objectXML.add(new XMLObjectPair("name", profile.getName()));
                objectXML.add(new XMLObjectPair("invitation", profile.getInvitation()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in EnrollmentProfile mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Parsing starts at the root's children, so the root element itself adds no pair.
        List<XMLObjectPair> elements = parse_enrollment_profile(root.getChildNodes());
        return elements;
    }

    /**
     * Every parse_ method follows one pattern. Nodes named "#text" (whitespace between elements)
     * are skipped, and known container names recurse. An element with no children becomes an empty
     * string. An element with exactly one child becomes that child's trimmed text, so "<name> Foo
     * </name>" gives ("name", "Foo"). Any other element with two or more children is dropped
     * without a message.
     */
    protected List<XMLObjectPair> parse_enrollment_profile(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }
            if ("general".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general(children)));
            } else if ("location".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_location(children)));
            } else if ("purchasing".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_purchasing(children)));
            } else if ("attachments".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_attachments(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                // The single child may itself be an element. Its whole text content is then taken,
                // so "<a><b>x</b></a>" yields ("a", "x").
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Under general, only fields and site are treated as containers, and every other child is read
     * as a leaf value.
     */
    protected List<XMLObjectPair> parse_general(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }
            if ("fields".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_fields(children)));
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_site(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Each field element becomes its own nested list. Other children of fields are read as leaves.
     */
    protected List<XMLObjectPair> parse_fields(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }
            if ("field".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_field(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Handles one field. Its children are read only as leaves, so any deeper nesting is dropped by
     * the two-or-more-children rule.
     */
    protected List<XMLObjectPair> parse_field(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }
            if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Reads site children as flat leaf values.
     */
    protected List<XMLObjectPair> parse_site(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Reads location children as flat leaf values.
     */
    protected List<XMLObjectPair> parse_location(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Reads purchasing children as flat leaf values, kept as trimmed strings without conversion.
     */
    protected List<XMLObjectPair> parse_purchasing(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Each attachment element becomes a nested list. Other children are read as leaves.
     */
    protected List<XMLObjectPair> parse_attachments(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }
            if ("attachment".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_attachment(children)));
            } else if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }

    /**
     * Reads one attachment's children as flat leaf values.
     */
    protected List<XMLObjectPair> parse_attachment(NodeList nodeList) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NodeList children = node.getChildNodes();
            String nodeName = node.getNodeName();
            if ("#text".equals(nodeName)) {
                continue;
            }

            if (children.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (children.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, node.getFirstChild().getTextContent().trim()));
            }//ignore
        }
        return arguments;
    }


    @Override
    protected CRUDStatus<MobileDeviceEnrollmentProfile> createObject(List<XMLObjectPair> elements) {
        MobileDeviceEnrollmentProfile enrollmentProfile = new MobileDeviceEnrollmentProfile();
        CRUDStatus<MobileDeviceEnrollmentProfile> status = new CRUDStatus<>(true, enrollmentProfile);
        String worked = enrollmentProfile.set_enrollment_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // checkRequiredFields changes and returns the same status object. A later duplicate
            // message replaces its message.
            status = checkRequiredFields(status);
            EnrollmentProfile check = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByName(enrollmentProfile.getName());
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
    protected CRUDStatus<MobileDeviceEnrollmentProfile> updateObject(MobileDeviceEnrollmentProfile crudObject, List<XMLObjectPair> elements) {
        // Changes are applied to a copy, so the loaded object is left unchanged when validation
        // fails.
        MobileDeviceEnrollmentProfile enrollmentProfile = crudObject.getCopy();
        CRUDStatus<MobileDeviceEnrollmentProfile> status = new CRUDStatus<>(true, enrollmentProfile);
        String worked = enrollmentProfile.set_enrollment_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            EnrollmentProfile check = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByName(enrollmentProfile.getName());
            // A name match on the profile's own id is not a duplicate, so an update that keeps the
            // current name passes.
            if (check != null && check.getID() != enrollmentProfile.getID()) {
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
     * Name is the only required field. isBlank also rejects names made only of whitespace, such as
     * "  ".
     */
    private CRUDStatus<MobileDeviceEnrollmentProfile> checkRequiredFields(CRUDStatus<MobileDeviceEnrollmentProfile> status) {
        MobileDeviceEnrollmentProfile enrollment_profile = status.getCrudObject();
        if (StringUtils.isBlank(enrollment_profile.getName())) {
            status.setSuccessful(false);
            status.setMessage("EnrollmentProfile name is required");
        }
        return status;
    }
}
