/*
 * Handles the SCEP stage of an over-the-air enrollment request. The constructor wraps the unsigned
 * payload of the signed request as a DefaultData plist, so subclasses can read fields from it.
 * processStep then either writes the identity profile and links the resulting device to the
 * enrollment object, or answers 403 when processDevice reports failure.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.enrollment.MobileDeviceEnrollmentHelper;
import com.pelreren.jss.mdm.enrollment.IdentityProfileWriter;
import com.pelreren.jss.mdm.ipcu.DefaultData;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public abstract class SCEPEnrollmentStep extends OTAEnrollmentStep
{
    private static Logger jamfLog = Logger.getLogger(SCEPEnrollmentStep.class);

    public SCEPEnrollmentStep(HttpServletRequest request,
            HttpServletResponse response,
            CMSSignedData requestData,
            MobileDeviceEnrollmentHelper helper)
    {
        super(request, response, requestData, helper);
        // Set in the constructor so the subclasses' shouldProcessStep can read keys such as UDID
        // through getPlist.
        setPlist(new DefaultData(getUnsigedRequestData()));
    }

    @Override
    public void processStep() throws IOException, ServletException 
    {
        if (processDevice()) 
        {
            // The profile is written before the association is made, and both use the helper's
            // final object only after processDevice returned true.
            IdentityProfileWriter.writeProfile(getRequest(), getResponse());
            EnrollmentAssociationHelper.createAssociation(getHelper().getFinalObject(), getHelper().getEnrollmentObject());
        }
        else
        {
            jamfLog.debug("Unable to authenticate request");
            // Only the status is set here; no body is written for the refusal.
            getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
