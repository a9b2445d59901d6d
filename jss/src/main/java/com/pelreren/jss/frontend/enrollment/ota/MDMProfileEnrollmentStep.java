/*
 * Base step for the last stage of an over-the-air enrollment. At construction it pulls the signer
 * certificate and the signed property list out of the CMS request. When both were obtained,
 * processStep saves the device and answers with an MDM profile tied to that certificate. Failures
 * during construction are logged, not thrown, and leave the field null so that shouldProcessStep
 * refuses the request.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.MDMEnrollmentDeviceHelper;
import com.pelreren.jss.mdm.enrollment.MDMProfileWriter;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.UpdateMDMCommandQueue;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class MDMProfileEnrollmentStep extends OTAEnrollmentStep
{
    private static Logger jamfLog = Logger.getLogger(MDMProfileEnrollmentStep.class);

    protected X509Certificate signingCertificate;

    public MDMProfileEnrollmentStep(HttpServletRequest request, HttpServletResponse response, CMSSignedData requestData, MDMEnrollmentDeviceHelper<? extends MDMEnrollable> helper)
    {
        super(request, response, requestData, helper);
        try
        {
            List<X509Certificate> signingCertificates = SecurityUtils.getSigningCertificate(getRequestData());
            // Only the first certificate is kept; with none, signingCertificate stays null.
            if (signingCertificates.size() > 0)
                signingCertificate = signingCertificates.get(0);
        }
        catch (CertificateException e)
        {
            jamfLog.error("Unable to retrieve signing certificate from request", e);
        }

        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            getRequestData().getSignedContent().write(stream);
            // Decoded with the platform default charset before parsing into DefaultData.
            String requestContent = new String(stream.toByteArray());

            setPlist(new DefaultData(requestContent));
        }
        catch (IOException e)
        {
            jamfLog.error("Unable to parse request", e);
        }
        catch (CMSException e)
        {
            jamfLog.error("Unable to parse request", e);
        }
    }

    @Override
    public void processStep() throws IOException, ServletException
    {
        if (processDevice())
        {
            UpdateMDMCommandQueue.clearMDMQueue((AppleMDMCapable)getHelper().getFinalObject());
            // The profile is built for the certificate that signed this request.
            MDMProfileWriter.writeProfile(getResponse(), getHelper().getFinalObject(), signingCertificate);
            getHelper().mdmProfileWritten();
            EnrollmentAssociationHelper.createAssociation(getHelper().getFinalObject(), getHelper().getEnrollmentObject());
        }
    }

    @Override
    public boolean shouldProcessStep()
    {
        // Both values come from the constructor, and a null in either means the request could not
        // be read. The inherited processRejection then sends no reply of its own.
        return signingCertificate != null && getPlist() != null;
    }
}
