/*
 * Gates the SCEP step for tethered enrollment. The step runs only when the request plist carries a
 * non-blank UDID and an enrollment profile was supplied. The processing itself is inherited from
 * SCEPEnrollmentStep.
 */
package com.pelreren.jss.frontend.enrollment.ota;

import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSSignedData;

public class TetheredProfileSCEPStep extends SCEPEnrollmentStep
{
    private static Logger jamfLog = Logger.getLogger(TetheredProfileSCEPStep.class);
    /**
     * Profile resolved by the caller; null means no profile was found for the challenge.
     */
    private EnrollmentProfile ep;
    
    public TetheredProfileSCEPStep(HttpServletRequest request,
                                   HttpServletResponse response,
                                   CMSSignedData requestData,
                                   TetheredEnrollmentHelper helper,
                                   EnrollmentProfile ep)
    {
        super(request, response, requestData, helper);
        this.ep = ep;
    }
    
    @Override
    public boolean shouldProcessStep()
    {
        // A missing UDID key gives null, which isBlank treats as blank just like an empty or
        // whitespace-only value.
        String udid = (String) getPlist().get("UDID");
        
        if (StringUtils.isBlank(udid))
        {
            jamfLog.warn("Cannot read device udid. Unable to create or lookup deivce");
            return false;
        }
        
        // Checked after the UDID, so a request lacking both logs only the UDID warning.
        if (ep == null)
        {
            jamfLog.warn("Cannot find enrollment profile for challenge. Unable to create or lookup deivce");
            return false;
        }
        
        
        return true;
    }
}
