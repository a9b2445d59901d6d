/*
 * Exposes computer invitations over the REST API as XML and uses ComputerInvitationHelper for
 * lookups. A POST body is parsed by parse_computer_invitations into name/value pairs, loaded onto
 * a scratch ComputerInvitation and checked for site privileges. A fresh invitation is then built
 * through ComputerInvitation.createInvite, and its ID and invitation code are returned. Lookups
 * resolve an invitation by its URL-decoded invitation code or by numeric ID, and the list and
 * single-object mappers turn invitations into XMLObjectPair trees, showing expirations past year
 * 2100 as Unlimited. PUT is refused.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.api.XMLObjectPair.XMLAttribute;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComputerInvitationResource extends APIResource<ComputerInvitation> {

    private static Logger jamfLog = Logger.getLogger(ComputerInvitationResource.class);

    public final static DateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Fixed value emitted as invited_user_uuid for every invitation in the single-object output.
     */
    public final static String USER_UUID = "B87E9AA8-C3DE-4034-821E-1B7D51FD4956";

    public ComputerInvitationResource() {
        super(new ComputerInvitation(), new ComputerInvitationHelper());
    }

    @Post("xml")
    @Override
    public Representation createJSSObject(Representation entity)
            throws IOException {
        Representation returnRep = null;
        List<XMLObjectPair> form = null;
        MediaType t = entity.getMediaType();
        // A media type containing "form", such as application/x-www-form-urlencoded, is rejected
        // with 400; form then stays null and the method returns null.
        if (t != null && t.toString().contains("form")) {
            // currently we don't create objects from submitted html forms
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                    "Object must be specified as an xml file.");
        } else {
            form = createFormFromXml(entity);
        }

        // createFormFromXml can also yield null, and then no response body is built here.
        if (form == null) {
            return returnRep;
        }

        // An empty list means the XML gave no usable elements and is reported as a bad request; a
        // failure from createObject, including the site privilege check, is reported as 409 with
        // its message.
        if (!form.isEmpty()) {
            CRUDStatus<ComputerInvitation> crudStatus = createObject(form);
            if (crudStatus.isSuccessful()) {
                ComputerInvitation o = crudStatus.getCrudObject();
                // The body carries only the id and invitation of the object createInvite produced,
                // not of the parsed request object.
                returnRep = getReturnInvitationRep(o.getID(), o.getInvitation());
            } else {
                setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + crudStatus.getMessage());
            }
        } else {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                    "Error in XML file");
        }
        return returnRep;
    }

    /**
     * Builds a computer_invitation element with id and invitation children; if the DOM setup
     * throws IOException, the error is logged and null is returned.
     */
    private Representation getReturnInvitationRep(int returnID, String returnInvite) {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);
            // Generate the DOM representation
            Document d = representation.getDocument();
            Element element = d.createElementNS(null, "computer_invitation");
            d.appendChild(element);

            element.appendChild(APIUtils.getValue("id", returnID, d));
            element.appendChild(APIUtils.getValue("invitation", returnInvite, d));

            // Ends the process of building the DOM representation
            d.normalizeDocument();
        } catch (IOException e) {
            jamfLog.error("Computer Invitation Return Exception:" + e);
        }
        return representation;
    }

    @Override
    protected ComputerInvitation getObject(Map<String, Object> uriVariables) {
        ComputerInvitation o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // A name takes precedence over an id; a name that fails to URL-decode is used as given and
        // is not trimmed.
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // do nothing
            }
            o = ComputerInvitationHelper.getByInvitation(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            // isNumeric accepts only digits, so "-1" is never looked up, while a digit string too
            // large for int still reaches the helper, which then returns null.
            o = new ComputerInvitationHelper().getInvitationByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try {
            List<ComputerInvitation> results = ComputerInvitationHelper.getInvitations();

            // The first pair names the wrapping element and holds this same list as its content,
            // the pattern mapObjectToXML also uses; the size pair follows it.
            objectListXML.add(new XMLObjectPair("computer_invitations", objectListXML));
            // The size comes from APIUtils.objectCount and the entries come from SiteIterable, and
            // both are given the requesting user.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (ComputerInvitation o : new SiteIterable<ComputerInvitation>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();

                objectListXML.add(new XMLObjectPair("computer_invitation", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("invitation", o.getInvitation()));
                // A null invitation type throws here, and because the catch wraps the whole loop,
                // the listing ends with the entries built so far.
                objectXML.add(new XMLObjectPair("invitation_type", o.getComputerInvitationType().name()));
                String expiration;
                try {
                    expiration = APIUtils.getLegacyDateTimeDisplay(o.getExpirationDate(), null);
                    jamfLog.debug("expiration:" + expiration);
                    // The year is the text before the first '-' of the legacy display, so a
                    // display starting "2150-" gives 2150, which is over 2100 and becomes
                    // Unlimited, while 2030 keeps its date. A null date, a display with no '-'
                    // (indexOf returns -1 and substring throws) or a non-numeric year also fall to
                    // Unlimited through the catch.
                    String yearString = expiration.substring(0, expiration.indexOf('-'));
                    int year = Integer.parseInt(yearString);
                    if (year > 2100) {
                        expiration = "Unlimited";
                    }
                } catch (Exception e) {
                    expiration = "Unlimited";
                }
                // For Unlimited, all three expiration fields carry that word in place of the
                // display date, the UTC string and the epoch number.
                if ("unlimited".equalsIgnoreCase(expiration)) {
                    objectXML.add(new XMLObjectPair("expiration_date", expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_utc", expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_epoch", expiration));
                } else {
                    objectXML.add(new XMLObjectPair("expiration_date", expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_utc", APIUtils.getUTCDateTimeDisplay(o.getExpirationDate(), null)));
                    objectXML.add(new XMLObjectPair("expiration_date_epoch", o.getExpirationEpoch()));
                }
            }
        } catch (Exception e) {
            // Logged at debug level only, and the partial list is still returned.
            jamfLog.debug("Exception in computer invitations mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        // crudObject is the field inherited from APIResource that holds the current invitation.
        ComputerInvitation o = crudObject;
        String expiration;
        try {
            // Same over-2100 rule as the list mapper, so both outputs agree on which invitations
            // show as Unlimited.
            expiration = APIUtils.getLegacyDateTimeDisplay(o.getExpirationDate(), null);
            jamfLog.debug("expiration:" + expiration);
            String yearString = expiration.substring(0, expiration.indexOf('-'));
            int year = Integer.parseInt(yearString);
            if (year > 2100) {
                expiration = "Unlimited";
            }
        } catch (Exception e) {
            expiration = "Unlimited";
        }

        List<XMLObjectPair> inviteXML = new ArrayList<XMLObjectPair>();
        inviteXML.add(new XMLObjectPair("computer_invitation", inviteXML));
        inviteXML.add(new XMLObjectPair("id", o.getID()));
        inviteXML.add(new XMLObjectPair("invitation", o.getInvitation()));
        // Unlike in the list mapper, status and type are dereferenced outside any try, so a null
        // status or type throws out of this method.
        inviteXML.add(new XMLObjectPair("invitation_status", o.getInvitationStatus().toString()));
        inviteXML.add(new XMLObjectPair("invitation_type", o.getComputerInvitationType().name()));

        if ("unlimited".equalsIgnoreCase(expiration)) {
            inviteXML.add(new XMLObjectPair("expiration_date", expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_utc", expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_epoch", expiration));
        } else {
            inviteXML.add(new XMLObjectPair("expiration_date", expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_utc", APIUtils.getUTCDateTimeDisplay(o.getExpirationDate(), null)));
            inviteXML.add(new XMLObjectPair("expiration_date_epoch", o.getExpirationEpoch()));
        }

        inviteXML.add(new XMLObjectPair("ssh_username", o.getUsername()));

        // The password is passed to XMLObjectPair with HashUtils.HashAlgorithm.SHA256 and a SINCE
        // attribute, unlike the plain values around it.
        inviteXML.add(new XMLObjectPair("ssh_password", o.getPassword(), HashUtils.HashAlgorithm.SHA256,
                new Pair<XMLAttribute, String>(XMLAttribute.SINCE, "9.23")));

        inviteXML.add(new XMLObjectPair("multiple_uses_allowed", o.isMultipleUsesAllowed()));
        inviteXML.add(new XMLObjectPair("times_used", o.getUseCount()));
        inviteXML.add(new XMLObjectPair("create_account_if_does_not_exist", o.isCreateAccountIfDoesNotExist()));
        inviteXML.add(new XMLObjectPair("hide_account", o.isHideAccount()));
        inviteXML.add(new XMLObjectPair("lock_down_ssh", o.isLockDownSsh()));

        // Adding to get the proper "invited_user_uuid" field
        inviteXML.add(new XMLObjectPair("invited_user_uuid",USER_UUID));
        
        // The stored site ID is resolved through SiteHelper and rendered by
        // APIScopeSiteUtils.getSiteXML, the same way as the invitation's own site below.
        inviteXML.add(new XMLObjectPair("enroll_into_site", APIScopeSiteUtils.getSiteXML(SiteHelper.getSiteByID(o.getEnrollIntoSiteID()))));
        inviteXML.add(new XMLObjectPair("keep_existing_site_membership", o.isKeepExistingSiteMembership(), new Pair<XMLAttribute,String>(XMLAttribute.SINCE, "9.4")));
        
        inviteXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));

        return inviteXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        // Only the direct children of the root element are read.
        List<XMLObjectPair> elements = parse_computer_invitations(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_computer_invitations(NodeList nl) {
        Node n;
        NodeList x;
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            x = n.getChildNodes();

            String nodeName = n.getNodeName();
            // Text nodes, such as whitespace between elements, are skipped by their node name.
            if (!"#text".equals(nodeName)) {
                if ("enroll_into_site".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if ("site".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if (x.getLength() == 0) {
                    // An empty element such as ssh_username with no content yields an empty
                    // string; elements with two or more child nodes match no branch and are
                    // dropped.
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    // A single child is taken as the element's value, trimmed of surrounding
                    // whitespace.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                    jamfLog.debug("nodeName:" + nodeName);
                    // The password value is masked in the debug log, while other values are logged
                    // in full.
                    if ("ssh_password".equals(nodeName)) {
                        jamfLog.debug("nodeValue:MASKED ########");
                    } else {
                        jamfLog.debug("nodeValue:" + n.getFirstChild().getTextContent().trim());
                    }
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<ComputerInvitation> createObject(List<XMLObjectPair> elements) {
        // o is a scratch object filled from the request; the invitation returned on success is the
        // separate one built by createInvite.
        ComputerInvitation o = new ComputerInvitation();
        CRUDStatus<ComputerInvitation> status = new CRUDStatus<ComputerInvitation>(true, o);

        // set_computer_invitation returns a blank string on success and an error message
        // otherwise, which becomes the failure message.
        String worked = o.set_computer_invitation(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            if (status.isSuccessful()) {
                // Converts the absolute expiration in milliseconds into remaining seconds: an
                // expiration 3,600,000 ms after now gives 3600, and an expiration already past
                // gives a negative lifetime.
                long inviteLifetime = (o.getExpirationEpoch() - System.currentTimeMillis()) / 1000;
                // Only the listed fields carry over to the new invitation; the parsed invitation
                // code, use count, status and site element are not passed to createInvite.
                ComputerInvitation yetAnotherCI = ComputerInvitation.createInvite(inviteLifetime,
                        o.isMultipleUsesAllowed(),  // Multi-invite
                        o.getUsername(),        // Username
                        o.getPassword(),        // Password
                        o.isCreateAccountIfDoesNotExist(),  // Create account if it does not exist
                        o.isHideAccount(),                  // Hide account
                        o.isLockDownSsh(),                  // Lock down SSH
                        o.getComputerInvitationType(),      // Invite type
                        o.getInvitationUser(),              // Invitation user
                        o.getEnrollIntoSiteID(),        // Site ID to enroll into
                        o.isKeepExistingSiteMembership()); // Flag that allows the Computer to keep it's existing site membership.
                status.setCrudObject(yetAnotherCI);
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<ComputerInvitation> updateObject(ComputerInvitation crudObject, List<XMLObjectPair> elements) {
        ComputerInvitation o = crudObject;
        CRUDStatus<ComputerInvitation> status = new CRUDStatus<ComputerInvitation>(true, o);
        // PUT always fails with this message, and this method does not change the object.
        status.setSuccessful(false);
        status.setMessage("Put is not supported");
        return status;
    }

    private CRUDStatus<ComputerInvitation> checkRequiredFields(CRUDStatus<ComputerInvitation> status) {
        ComputerInvitation invitation = status.getCrudObject();
        // The check runs only when sites are enabled and the user lacks full access. It fails when
        // the enrollment site ID resolves to no site, or when the user's privilege map has no
        // entry for that ID, as when enrolling into site 5 with privileges only for site 3;
        // otherwise the status is returned unchanged.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
            Site site = SiteHelper.getSiteByID(invitation.getEnrollIntoSiteID());
            if (site == null || user.getPrivilegesBySiteID().get(invitation.getEnrollIntoSiteID()) == null) {
                status.setSuccessful(false);
                status.setMessage("You do not have privileges for this site.");
            }
        }
        return status;
    }
}
