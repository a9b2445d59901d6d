/*
 * Handles the mobile device invitation API resource over XML. A POST body is parsed into
 * name/value pairs, filled into a blank invitation, site-checked, and then passed to
 * MobileDeviceInvitationHelper, which creates the stored invitation whose id and invitation string
 * are returned. Reads find one invitation by invitation string or by numeric id, or list all
 * invitations through SiteIterable with the current user, and render them as XMLObjectPair lists.
 * The single and list views both use the same year test to show far-future or unreadable
 * expiration dates as Unlimited. Updates are always refused.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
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

public class MobileDeviceInvitationResource extends APIResource<MobileDeviceInvitation>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceInvitationResource.class);
    public static final DateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final String USER_UUID = "B87E9AA8-C3DE-4034-821E-1B7D51FD4956";


    public MobileDeviceInvitationResource()
    {
        super(new MobileDeviceInvitation(), new MobileDeviceInvitationHelper());
    }

    /**
     * The post method for the mobile_device_invitation.
     *
     * @param entity
     * An xml representation of the invitation.
     * @return Representation
     * An xml representation containing the new invitation's id and invitation string, or null on error.
     */
    @Override
    @Post("xml")
    public Representation createJSSObject(Representation entity) throws IOException

    {
        //create blank return representation
        Representation returnRep = null;

        //check to make sure we have a valid representation
        MediaType t = entity.getMediaType();

        //get the xml representation of this object either directly or via form
        List<XMLObjectPair> form = null;
        // Only a body without a form media type is parsed. A form body gets 400 and leaves form
        // null, so neither branch below runs and null is returned.
        if (t == null || !t.toString().contains("form"))
            form = createFormFromXml(entity);
        else
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Object must be specified as an xml file.");

        //if the invitation was in valid xml
        if (form != null && !form.isEmpty())
        {
            //create the object from xml
            CRUDStatus<MobileDeviceInvitation> crudStatus = createObject(form);

            // On success the crud object is the invitation returned by the helper in createObject,
            // not the parsed input, so the id sent back is the stored one.
            if (crudStatus.isSuccessful())
            {
                //setup the return xml
                MobileDeviceInvitation o = crudStatus.getCrudObject();
                returnRep = getReturnInvitationRep(o.getID(), o.getInvitation());

            } else
                setStatus(Status.CLIENT_ERROR_CONFLICT, "Error: " + crudStatus.getMessage());

        } else if (form != null)
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Error in XML file");

        // returnRep stays null on every error path, and the status set above carries the reason.
        return returnRep;
    }

    /**
     * Builds a small XML reply with a mobile_device_invitation root that holds only id and
     * invitation. If an IOException occurs, it is logged and the representation as assigned so far
     * is returned, which is null if the constructor itself failed.
     */
    private Representation getReturnInvitationRep(int returnID, String returnInvite)
    {
        DomRepresentation representation = null;
        try
        {
            representation = new DomRepresentation(MediaType.TEXT_XML);
            Document d = representation.getDocument();

            Element element = d.createElementNS(null, "mobile_device_invitation");
            d.appendChild(element);

            element.appendChild(APIUtils.getValue("id", returnID, d));
            element.appendChild(APIUtils.getValue("invitation", returnInvite, d));

            d.normalizeDocument();
        } catch (IOException e)
        {
            jamfLog.error("Computer Invitation Return Exception:" + e);
        }

        return representation;
    }

    @Override
    protected MobileDeviceInvitation getObject(Map<String, Object> uriVariables)
    {
        MobileDeviceInvitation o = null;

        // Both keys come from the URI variables. A blank or missing invitation falls through to
        // the id branch, so the invitation string takes precedence when both are given.
        String invitation = (String) uriVariables.get("invitation");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(invitation))
        {
            try
            {
                // The value is URL-decoded as UTF-8 and then trimmed, so "%20abc%20" becomes
                // "abc". If decoding throws, the raw, untrimmed value is looked up instead.
                invitation = URLDecoder.decode(invitation, "UTF-8").trim();
            } catch (UnsupportedEncodingException e)
            {
            }
            o = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            // isNumeric accepts digits only, so an id such as "-5" or "1.0" gives null here.
            o = MobileDeviceInvitationHelper.getMobileDeviceInvitationByID(id);
        }

        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        /*
        <mobile_device_invitations>
              <size>4</size>
            <mobile_device_invitation>
                <id>6</id>
                <invitation>abcdefabc</invitation>
                <invitation_type>URL</invitation_type>
                <last_action>USED</last_action>
                 <expiration_date>2013-06-28 10:17:29</expiration_date>
                <expiration_date_utc>2013-06-28T15:17:29.002+0000</expiration_date_utc>
                <expiration_date_epoch>1372432649</expiration_date_epoch>
             </mobile_device_invitation>
             ...
         */
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try
        {
            // Every invitation is loaded first. Site scoping happens only through objectCount and
            // SiteIterable below, both given the current user.
            List<MobileDeviceInvitation> results = MobileDeviceInvitationHelper.getAllInvitations();

            //basic wrapper for list of invitations
            objectListXML.add(new XMLObjectPair("mobile_device_invitations",
                    objectListXML));

            // The size comes from APIUtils.objectCount on the full results with the user, so it is
            // counted in the same scope that SiteIterable walks.
            objectListXML.add(new XMLObjectPair(
                    "size",
                    APIUtils.objectCount(
                            results,
                            user)));

            // Each invitation gets its own child list, wrapped in a mobile_device_invitation pair
            // that takes that list as its value.
            for (MobileDeviceInvitation o : new SiteIterable<MobileDeviceInvitation>(results, user))
            {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("mobile_device_invitation",
                        objectXML));

                objectXML.add(new XMLObjectPair("id",
                        o.getID()));
                objectXML.add(new XMLObjectPair("invitation",
                        o.getInvitation()));
                objectXML.add(new XMLObjectPair("invitation_type",
                        o.getInvitationType().name()));
                objectXML.add(new XMLObjectPair("last_action",
                        o.getLastAction().toString()));

                String expiration;
                try
                {
                    // The year is the text before the first '-' of the legacy display. For
                    // example, "2013-06-28 10:17:29" gives 2013, which is kept, while a year such
                    // as 2200 is over 2100 and becomes Unlimited.
                    expiration = APIUtils.getLegacyDateTimeDisplay(o.getExpirationDate(), null);
                    jamfLog.debug("expiration:" + expiration);
                    String yearString = expiration.substring(0, expiration.indexOf('-'));
                    int year = Integer.parseInt(yearString);
                    if (year > 2100)
                    {            // 2100 is a made up value for unlimited
                        expiration = "Unlimited";
                    }
                } catch (Exception e)
                {
                    // A null date, a display with no '-' (indexOf gives -1 and substring throws),
                    // or a non-numeric year all end up as Unlimited.
                    expiration = "Unlimited";
                }

                // For Unlimited, all three expiration fields carry the same word instead of a UTC
                // string and an epoch.
                if ("unlimited".equalsIgnoreCase(expiration))
                {
                    objectXML.add(new XMLObjectPair("expiration_date",
                            expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_utc",
                            expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_epoch",
                            expiration));
                } else
                {
                    objectXML.add(new XMLObjectPair("expiration_date",
                            expiration));
                    objectXML.add(new XMLObjectPair("expiration_date_utc",
                            APIUtils.getUTCDateTimeDisplay(o.getExpirationDate(), null)));
                    objectXML.add(new XMLObjectPair("expiration_date_epoch",
                            o.getExpirationDateEpoch()));
                }
            }
        } catch (Exception e)
        {
            // Any exception stops the list early; the entries added before it are still returned.
            jamfLog.debug("Exception in mobile_device invitations mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // Renders the single invitation that the inherited crudObject field holds, not anything
        // looked up from uriVariables.
        MobileDeviceInvitation o = crudObject;

        String expiration;
        try
        {
            // The year test matches the one in the list view: a year over 2100 or any exception
            // gives Unlimited.
            expiration = APIUtils.getLegacyDateTimeDisplay(o.getExpirationDate(), null);
            jamfLog.debug("expiration:" + expiration);
            String yearString = expiration.substring(0, expiration.indexOf('-'));
            int year = Integer.parseInt(yearString);
            if (year > 2100)
            {            // 2100 is a made up value for unlimited
                expiration = "Unlimited";
            }
        } catch (Exception e)
        {
            expiration = "Unlimited";
        }

        List<XMLObjectPair> inviteXML = new ArrayList<>();
        // The wrapper pair takes the list itself as its value, and every field pair is then
        // appended to that same list.
        inviteXML.add(new XMLObjectPair("mobile_device_invitation",
                inviteXML));
        inviteXML.add(new XMLObjectPair("id",
                o.getID()));
        inviteXML.add(new XMLObjectPair("invitation",
                o.getInvitation()));
        inviteXML.add(new XMLObjectPair("mobile_device_id",
                o.getMobileDeviceID()));
        inviteXML.add(new XMLObjectPair("sent_to",
                o.getSentTo()));
        inviteXML.add(new XMLObjectPair("sent_from",
                o.getSentFrom()));
        inviteXML.add(new XMLObjectPair("reply_to",
                o.getReplyTo()));
        inviteXML.add(new XMLObjectPair("subject",
                o.getSubject()));
        inviteXML.add(new XMLObjectPair("message",
                o.getMessage()));
        inviteXML.add(new XMLObjectPair("username",
                o.getUsername()));
        inviteXML.add(new XMLObjectPair("last_action",
                o.getLastAction().toString()));
        inviteXML.add(new XMLObjectPair("invitation_type",
                o.getInvitationType().name()));
        inviteXML.add(new XMLObjectPair("error_message",
                o.getErrorMessage()));
        inviteXML.add(new XMLObjectPair("login_required",
                o.isLoginRequired()));
        inviteXML.add(new XMLObjectPair("multiple_uses_allowed",
                o.isMultipleUseAllowed()));
        inviteXML.add(new XMLObjectPair("date_sent",
                APIUtils.getLegacyDateTimeDisplay(o.getSentDate(), null)));
        inviteXML.add(new XMLObjectPair("date_sent_utc",
                APIUtils.getUTCDateTimeDisplay(o.getSentDate(), null)));
        // This epoch is taken straight from the calendar in milliseconds, while the expiration
        // epoch below comes from the getter.
        inviteXML.add(new XMLObjectPair("date_sent_epoch",
                o.getSentDate().getTimeInMillis()));
        if ("unlimited".equalsIgnoreCase(expiration))
        {
            inviteXML.add(new XMLObjectPair("expiration_date",
                    expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_utc",
                    expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_epoch",
                    expiration));
        } else
        {
            inviteXML.add(new XMLObjectPair("expiration_date",
                    expiration));
            inviteXML.add(new XMLObjectPair("expiration_date_utc",
                    APIUtils.getUTCDateTimeDisplay(o.getExpirationDate(), null)));
            inviteXML.add(new XMLObjectPair("expiration_date_epoch",
                    o.getExpirationDateEpoch()));
        }
        // The enroll site is looked up by its stored id, whereas the site element below uses the
        // invitation's own site object.
        inviteXML.add(new XMLObjectPair("enroll_into_site",
                APIScopeSiteUtils.getSiteXML(SiteHelper.getSiteByID(o.getEnrollIntoSiteID()))));
        // This element carries a SINCE attribute pair alongside its boolean value.
        inviteXML.add(new XMLObjectPair("keep_existing_site_membership",
                o.isKeepExistingSiteMembership(),
                new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.SINCE, "9.4")));
        inviteXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        // Uses the OS display string, so iOS7 is written as "iOS 7".
        inviteXML.add(new XMLObjectPair("target_ios",
                o.getMobileDeviceOS().toString()));

        return inviteXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements = parse_mobile_device_invitation(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_mobile_device_invitation(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();

        // Walks only the direct children of the root element. Text nodes are skipped, and each
        // element becomes at most one pair.
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if (!"#text".equals(nodeName))
            {
                // Both site elements are parsed into nested pairs by APIScopeSiteUtils.parse_site
                // from their own children.
                if ("enroll_into_site".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName,
                            new APIScopeSiteUtils().parse_site(x)));
                } else if ("site".equals(nodeName))
                {
                    arguments.add(new XMLObjectPair(nodeName,
                            new APIScopeSiteUtils().parse_site(x)));
                } else if (x.getLength() == 0)
                {
                    arguments.add(new XMLObjectPair(nodeName,
                            ""));
                } else if (x.getLength() == 1)
                {
                    arguments.add(new XMLObjectPair(nodeName,
                            n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    @Override
    protected CRUDStatus<MobileDeviceInvitation> createObject(List<XMLObjectPair> elements)
    {
        MobileDeviceInvitation o = new MobileDeviceInvitation();
        CRUDStatus<MobileDeviceInvitation> status = new CRUDStatus<>(true, o);
        // set_mobile_device_invitation returns a blank string on success and an error message
        // otherwise, and that message becomes the failure message below.
        String worked = o.set_mobile_device_invitation(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            //check that the user has privileges for the invitation's site
            status = checkRequiredFields(status);

            // The site check is the only validation done here; the stored invitation is created
            // only after it passes.
            if (status.isSuccessful())
            {
                // This treats the epoch as milliseconds and converts the remaining time to
                // seconds. For example, an expiration 3,600,000 ms from now gives 3600, and a past
                // date gives a negative value.
                long inviteLifetime = (o.getExpirationDateEpoch() - System.currentTimeMillis()) / 1000;

                // The helper builds the stored invitation from the parsed fields. It replaces the
                // parsed object as the crud object, so callers see the helper's result.
                MobileDeviceInvitation invitation = MobileDeviceInvitationHelper.createInvitation(
                        inviteLifetime,
                        o.getSentTo(),
                        o.getSubject(),
                        o.getReplyTo(),
                        o.getSentFrom(),
                        o.getMessage(),
                        o.isLoginRequired(),
                        o.isMultipleUseAllowed(),
                        o.getMobileDeviceOS(),
                        o.getUsername(),
                        o.getInvitationType(),
                        o.getEnrollIntoSiteID(),
                        o.isKeepExistingSiteMembership());
                status.setCrudObject(invitation);
            }
        } else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<MobileDeviceInvitation> updateObject(MobileDeviceInvitation crudObject, List<XMLObjectPair> elements)
    {
        MobileDeviceInvitation o = crudObject;
        // The status starts out successful and is then failed at once, so every update returns
        // "Put is not supported".
        CRUDStatus<MobileDeviceInvitation> status = new CRUDStatus<>(true, o);
        status.setSuccessful(false);
        status.setMessage("Put is not supported");
        return status;
    }

    private CRUDStatus<MobileDeviceInvitation> checkRequiredFields(CRUDStatus<MobileDeviceInvitation> status)
    {
        MobileDeviceInvitation invitation = status.getCrudObject();

        // Users with full access, and all users when the server is not site aware, skip the site
        // check.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS)
        {
            Site site = SiteHelper.getSiteForObject(invitation);
            // Fails when the invitation's site is unassigned or differs from the user's current
            // site id.
            if (!site.isAssigned() || user.getCurrentSiteID() != site.getID())
            {
                status.setSuccessful(false);
                status.setMessage("You do not have privileges for this site.");
            }
        }

        return status;
    }
}
