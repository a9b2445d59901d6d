/*
 * Serves iOS Self Service download and progress requests posted by a device. Each uid parameter is
 * "classID_objectID", optionally followed by "|" and a tracking UUID, and getResourceForUID turns
 * it into an app, a configuration profile, an eBook or the MDM-profile-update resource. With a
 * monitor parameter, the servlet asks each UUID-tagged resource for progress. Otherwise it first
 * checks App Store apps and iBookstore eBooks for a pending VPP invitation and, if one is found,
 * replies with that invitation alone. Failing that, every resource's downloadRequested answer is
 * marshalled into one MDSSResponses document using a lazily built shared JAXBContext.
 */
package com.pelreren.jss.frontend.iosselfservice;

import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponse;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponses;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSStatus;
import com.pelreren.jss.mdm.actions.responses.InstallApplication;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SelfServiceDownloadURL extends HttpServlet {
    private static Logger jamfLog = Logger.getLogger(SelfServiceDownloadURL.class);

    private static final long serialVersionUID = 1L;
    private static JAXBContext jaxbContext;

    /**
     * This is matched before the numeric parse, so this exact UID always selects
     * MDMProfileUpdateResource.
     */
    public static String MDMProfileUpdateUID = "-1_0";

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String[] uids = request.getParameterValues("uid");
        // Maps the UUID after "|" to its resolved resource, so only UUID-tagged uids take part in
        // monitoring. If a UUID repeats, the last resource given for it is kept.
        Map<String, IOSSelfServiceResource> uuids = new HashMap<String, IOSSelfServiceResource>(uids != null ? uids.length : 0);
        MobileDevice md = SelfServiceWebClipServlet.getMobileDevice(request);
        String username = (String) request.getSession().getAttribute("username");

        List<IOSSelfServiceResource> resources = new LinkedList<IOSSelfServiceResource>();
        for (int i = 0; uids != null && i < uids.length; i++) {
            // Example: "23_57|abc" resolves app 57 through class ID 23, adds it to the list and
            // stores it under UUID abc. "22_9" adds profile 9 with no UUID. A uid that resolves to
            // null is dropped without any error.
            IOSSelfServiceResource r = getResourceForUID(uids[i].split("\\|")[0]);

            if (r != null) {
                resources.add(r);
                if (uids[i].split("\\|").length > 1)
                    uuids.put(uids[i].split("\\|")[1], r);
            }
        }

        // Only the presence of the parameter counts; its value is ignored.
        boolean installAllInHouse = request.getParameter("installAllInHouse") != null;
        if (request.getParameter("monitor") != null) {
            MobileDeviceHelper.fillMDMCommands(md);     // need to hydrate the md
            processMonitor(response, uuids, md);
        } else {
            // A username with no stored user still gets a transient User carrying that name, so
            // the purchase-method check below always has a user object.
            User user = UserHelper.getUserByUsername(username);
            if (user == null) {
                user = new User();
                user.setUsername(username);
            }

            boolean inviteNeeded = false;
            for (IOSSelfServiceResource resource : resources) {
                if (resource instanceof MobileDeviceApp) {
                    final MobileDeviceApp currentApp = (MobileDeviceApp) resource;
                    if (App.AppType.AppStore == currentApp.getType()) {
                        // The || short-circuits, so once one invitation is found no later resource
                        // is checked and only one invitation reply is written to the stream.
                        inviteNeeded = inviteNeeded || checkIfInvitationNeeded(user, currentApp.getiTunesID(), resource, response, md);
                    }
                } else {
                    if (resource instanceof EBook) {
                        final EBook eBook = (EBook) resource;
                        if (eBook.isIBookstore()) {
                            inviteNeeded = inviteNeeded || checkIfInvitationNeeded(user, eBook.getITunesID(), resource, response, md);
                        }
                    }
                }
            }
            // The invitation reply has already been written, so no download response follows, even
            // for resources in the same request that need no invitation.
            if (inviteNeeded) {
                return;
            }

            process(response, resources, username, md, installAllInHouse);
        }
    }


    /**
     * Returns true only when the user would receive the item through a VPP license and
     * checkVppStatus gives a non-empty invitation URL. In that case it writes an INVITATION_ERROR
     * reply carrying that URL and the item's UID, and it also calls downloadRequested, whose
     * result is discarded.
     */
    private boolean checkIfInvitationNeeded(final User user, final String iTunesId, final IOSSelfServiceResource resource,
                                            final HttpServletResponse response, final MobileDevice md) {
        PurchaseMethod appPM = InstallApplication.getPurchaseMethodForUserAndApp(user, iTunesId);
        if (appPM == PurchaseMethod.VPPLicense) {
            String invite = VPPInvitationUsageHelper.checkVppStatus(user, Long.valueOf(iTunesId));
            if (!StringUtils.isEmpty(invite)) {
                try {
                    Marshaller jaxbMarshaller = getJAXBContext().createMarshaller();
                    jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
                    jaxbMarshaller.marshal(createInvitationError(invite, resource.getUID()), response.getOutputStream());
                    resource.downloadRequested(md, user.getUsername()); //notify mdm of download request
                } catch (final Exception e) {
                    jamfLog.error("", e);
                }
                // True is returned even if marshalling threw, so doPost stops either way.
                return true;
            }
        }
        return false;
    }

    /*
     * Add the monitoring responses for the resources being monitored (marshalled by JAXB)
     *
     * @param response
     * @param resources
     * @param md
     */
    private void processMonitor(HttpServletResponse response, Map<String, IOSSelfServiceResource> resources, MobileDevice md) {
        // Builds one response per UUID, in HashMap key order. With no UUID-tagged uids, an empty
        // MDSSResponses document is written instead of an error status, unlike process.
        MDSSResponses downloadResponses = new MDSSResponses();

        for (String uuid : resources.keySet()) {
            downloadResponses.getResponses().add(resources.get(uuid).downloadMonitor(md, uuid));
        }

        try {
            Marshaller jaxbMarshaller = getJAXBContext().createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            jaxbMarshaller.marshal(downloadResponses, response.getOutputStream());
        } catch (Exception e) {
            jamfLog.error("Unable to marshall content for Self Service", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Add an XML entry to the current responses object to initiate the self-service download for the given resource by UID
     * (marshalled by JAXB)
     *
     * @param response
     * @param resources
     * @param username
     * @param md
     * @throws IOException
     */
    private void process(HttpServletResponse response, List<IOSSelfServiceResource> resources, String username, MobileDevice md, boolean installAllInHouse) throws IOException {
        MDSSResponses downloadResponses = new MDSSResponses();

        if (username == null) {
            username = "";
        }

        // Without a device nothing is requested, which leaves the list empty and leads to the 400
        // below.
        if (!resources.isEmpty() && md != null) {
            for (IOSSelfServiceResource r : resources) {
                downloadResponses.getResponses().add(r.downloadRequested(md, username));
            }
        }

        // Status 400 with no body covers every case where no resource was resolved or no device
        // was found for the request.
        if (downloadResponses.getResponses().isEmpty()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else {

            try {
                Marshaller jaxbMarshaller = getJAXBContext().createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
                jaxbMarshaller.marshal(downloadResponses, response.getOutputStream());
            } catch (Exception e) {
                jamfLog.error("Unable to marshall content for Self Service", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        }
    }

    /**
     * Get the IOSSelfServiceResource object for a given UID
     *
     * @param uid
     */
    private IOSSelfServiceResource getResourceForUID(String uid) {
        // The fixed UID is tested before splitting because "-1_0" would parse as class -1 and
        // match no branch below.
        if (StringUtils.isNotBlank(uid) && uid.equals(MDMProfileUpdateUID)) {
            return new MDMProfileUpdateResource();
        } else if (StringUtils.isNotBlank(uid)) {
            String[] split = uid.split("_");
            // Anything other than exactly one underscore, such as "23_5_1" or "23", gives null,
            // and so does a non-numeric part.
            if (split.length == 2) {
                try {
                    int classID = Integer.parseInt(split[0]);
                    int objectID = Integer.parseInt(split[1]);

                    // Class ID 23 selects a mobile device app, 22 a configuration profile and 24
                    // an eBook. Any other class ID falls through to null.
                    if (23 == classID) {
                        return MobileDeviceAppHelper.getMobileDeviceAppByID(objectID);
                    } else if (22 == classID) {
                        return IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(objectID);
                    } else if (24 == classID) {
                        return EBookHelper.getEBookByID(objectID);
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent requests build the context at most once. If creation fails,
     * the field stays null, the error is logged, and the next call tries again.
     */
    private static synchronized JAXBContext getJAXBContext() {
        if (jaxbContext == null) {
            try {
                jaxbContext = JAXBContext.newInstance(MDSSResponses.class);
            } catch (JAXBException e) {
                jamfLog.error("Unable to create JAXB context for Self Service", e);
            }
        }

        return jaxbContext;
    }

    /**
     * Stand-in class for updating the MDM profile installed on a device via self-service
     */
    private class MDMProfileUpdateResource implements IOSSelfServiceResource {

        /**
         * Instead of installing anything itself, this redirects the device to the server's HTTPS
         * /updateMDMProfile page.
         */
        @Override
        public MDSSResponse downloadRequested(MobileDevice md, String username) {
            MDSSResponse response = new MDSSResponse();
            response.setStatus(MDSSStatus.REDIRECT);
            response.setUid(getUID());
            response.setUrl(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/updateMDMProfile");
            return response;
        }

        @Override
        public String getUID() {
            return MDMProfileUpdateUID;
        }

        /**
         * Progress is never tracked for this resource, so monitoring it always reports FAILED.
         */
        @Override
        public MDSSResponse downloadMonitor(MobileDevice md, String uuid) {
            MDSSResponse response = new MDSSResponse();
            response.setStatus(MDSSStatus.FAILED);
            response.setUid(getUID());
            return response;
        }
    }

    /**
     * Wraps a single INVITATION_ERROR entry so the device gets the same MDSSResponses shape it
     * gets for downloads, with the invitation URL in the url field.
     */
    private MDSSResponses createInvitationError(String inviteUrl, String uid) {
        MDSSResponses responses = new MDSSResponses();
        MDSSResponse response = new MDSSResponse();
        response.setStatus(MDSSStatus.INVITATION_ERROR);
        response.setUrl(inviteUrl);
        response.setUid(uid);
        responses.getResponses().add(response);
        return responses;
    }

}
