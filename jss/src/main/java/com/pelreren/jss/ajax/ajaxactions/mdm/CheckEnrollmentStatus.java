/*
 * Answers an AJAX poll with an XML document holding the numeric last action of the mobile device
 * invitation named by the "invitation" request parameter. One JAXB context for the nested status
 * class is built when the class loads and shared by all requests to marshal the reply. Once the
 * reply is written, the HTTP session is invalidated if the last action is EnrollmentComplete. A
 * request without the parameter gets the content type and no-cache headers but no body.
 */
package com.pelreren.jss.ajax.ajaxactions.mdm;

import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Handle the simple AJAX request from the mobile enrollment dialog for the device
 * to get the current value of the last action from the related MobileDeviceInvitation
 * object.
 */
public class CheckEnrollmentStatus
{
    private static final Logger jamfLog = Logger.getLogger(CheckEnrollmentStatus.class);
    /**
     * Built once when the class loads; initContext logs the JAXB failure and returns null instead
     * of throwing.
     */
    private static final JAXBContext ctx = initContext();


    private static JAXBContext initContext()
    {
        try {
            return JAXBContext.newInstance(MdmEnrollmentStatus.class);
        } catch (JAXBException e) {
            jamfLog.error("Error initializing enrollment status JAXB context", e);
            return null;
        }
    }


    public static void process(HttpServletRequest request, HttpServletResponse response)
    {
        jamfLog.debug("Writing enrollment status...");
        // The session is taken before the reply is written so it can be invalidated at the end
        // when enrollment has finished.
        HttpSession session = request.getSession();

        String invitation = request.getParameter("invitation");
        response.setContentType("text/xml");
        // Both no-cache headers are sent so each poll reaches the server instead of reusing a
        // cached status.
        response.setHeader("cache-control", "no-cache");
        response.setHeader("pragma", "no-cache");

        if (invitation != null)
        {
            jamfLog.debug("Sending enrollment status for invitation: " + invitation);
            MobileDeviceInvitation mdi = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString(invitation);

            try
            {
                PrintWriter out = response.getWriter();
                MdmEnrollmentStatus mdmes = new MdmEnrollmentStatus();

                // The enum's numeric value, not its name, becomes the currentAction element of the
                // XML reply.
                mdmes.setCurrentAction(mdi.getLastAction().getValue());
                jamfLog.debug("Last action: " + mdi.getLastAction().toString());

                // Use JAXB to generate the XML to send:
                Marshaller m = ctx.createMarshaller();
                m.marshal(mdmes, out);

                // If we've completed enrollment, we no longer need the session; destroy it
                if (mdi.getLastAction() == MobileDeviceInvitationLastAction.EnrollmentComplete) {
                    jamfLog.debug("Invalidating enrollment session.");
                    // Invalidation runs only after marshalling, so the final status still goes out
                    // in this response.
                    session.invalidate();
                }
            }
            catch (Exception e)
            {
                // The error level gets a one-line summary and the full stack trace appears only at
                // debug level.
                jamfLog.error("CheckEnrollementStatus error: " + e.toString());
                jamfLog.debug("CheckEnrollmentStatus error:", e);
            }
        }
    }

    /**
     * With JAXB's default naming the root element is mdmEnrollmentStatus and it holds a single
     * currentAction element.
     */
    @XmlRootElement
    public static class MdmEnrollmentStatus
    {
        /**
         * Stays 0 until process sets it from the invitation.
         */
        private Integer currentAction = 0;

        public Integer getCurrentAction() {
            return currentAction;
        }

        public void setCurrentAction(Integer currentAction) {
            this.currentAction = currentAction;
        }
    }
}
