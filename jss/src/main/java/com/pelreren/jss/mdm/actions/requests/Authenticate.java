package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationUsage;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.DateUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class gets called when the remote client initiates a new conversation.
 * It is the clients initiation of check in.
 *
 **/
public class Authenticate extends MDMRequestPlistAction
{
	private static final Logger jamfLog = Logger.getLogger(Authenticate.class);
	private String topic;

    private final String invitation;

    /**
     * Constructor for Authenticate class
     *
     * **/
    public Authenticate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist,
                        String invitation)
    {
        // Devices reaching the public constructor skip request signature verification; only
        // subclasses can ask for it.
        this(mdmSignature, requestContent, device, plist, false, invitation);
    }

    protected Authenticate(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist,
                        boolean verifySignature, String invitation)
    {
        super(mdmSignature, requestContent, device, verifySignature, plist);
        this.invitation = invitation;
    }


    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        boolean success = false;
	    // A null device is routed here: an unknown device can only be an iOS enrollment carrying
	    // an invitation, since isDeviceRequired is false.
	    if(getDevice() == null || getDevice().getManageableType() == DeviceType.IOS)
	    {
		    // Apple TVs skip invitation and enrollment bookkeeping and only need the topic to
		    // match the push certificate.
		    if (getDevice() instanceof AppleTV)
		    {
			    MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails(((MobileDevice)getDevice()));
			    success = authenticate();
		    }
            else
            {
                // if invitation is set, it's enrollment, else it's check-in

			    if(StringUtils.isNotBlank(invitation)) {
                    // Enrollment succeeds purely on the invitation resolving to a profile; the
                    // topic is not checked on this path.
                    success = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByInvitation(invitation) != null;
			    } else if(getDevice() != null) {
				    MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails(((MobileDevice)getDevice()));
				    success = authenticate((MobileDevice)getDevice());
			    }

                // With an invitation but no device yet, nothing is stamped; the device record does
                // not exist until later.
                if (success && getDevice() != null)
                {
                    // Set the lastEnrolledDate for iOS devices.
                    MobileDeviceShell md = (MobileDeviceShell) getDevice();
                    md.setLastEnrolledDate(DateUtils.now());

                    // The enrolled date is saved before any flushing, so it is stored even if
                    // clearing history or location fails.
                    md.update(null);

                    // enrollment settings decide whether command history and location data are cleared
                    Enrollment enrollment = EnrollmentHelper.getEnrollment();
	                if (enrollment.isFlushPolicyHistoryEnabled()) {
		                MDMHelper.deleteCommandHistory(md);
	                }

	                if (enrollment.isFlushLocationInformationEnabled()) {
		                LocationInformationHelper.clearLocation(md);
	                }
                }
            }

	    }
	    else if(getDevice().getManageableType() == DeviceType.COMPUTER)
	    {
		    // Computers are always checked by topic only, with no invitation handling.
		    success = authenticate();
	    }
        if(success && getDevice() != null)
        {
	        // Every successful authenticate of a known device forces it to send a fresh TokenUpdate
	        // before pushes are used again.
	        getDevice().updateRequiresTokenUpdate(true);
	        if(getDevice().getManageableType() == DeviceType.COMPUTER) {
                //get rid of the dirty flag
		        ComputerShell computer = (ComputerShell)getDevice();
    	        // Clearing the dirty flag only when set avoids a database write on every check-in.
    	        if(computer.isMdmCertDirty()) {
                    ComputerHelper.updateMdmCertDirty(false, computer.getID());
    	        }
            }
        }
        return success;
    }

    /**
     * Checks the requested topic against the MDM push certificate topic
     **/
    private boolean authenticate()
    {
        // Throws NullPointerException if loadPlist found no Topic, because topic is the receiver
        // here.
        return this.topic.equals( getPushNotificationUID() );
    }

    /**
     * Retrieves the topic from the MDM push certificate
     *
     * @return the topic value
     **/
    private String getPushNotificationUID()
    {
        PushNotificationKeystore pns = PushNotificationKeystoreHelper.getMdmKeystore();

        try {
            // An empty string is returned on every failure, so a request with an empty Topic would
            // compare equal to it.
            if (pns.getPushCertificate() == null)  {
                    return "";
            } else {
                // Example: a subject of "UID=com.apple.mgmt.x, CN=..." yields "com.apple.mgmt.x".
                String dn = pns.getPushCertificate().getSubjectDN().toString();
                String uid;

                //Parse the UID from the push cert
                //UID line starts with 'UID=', we'll find that, then cut everything after the next ','
                if (dn.indexOf("UID=") == -1) {
                    return "";
                } else {
                    uid = dn.substring(dn.indexOf("UID=") + 4);
                    // If UID is the last attribute there is no following comma; indexOf returns
                    // -1, substring throws and the catch returns "".
                    uid = uid.substring(0, uid.indexOf(","));
                    return uid;
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error parsing MDM topic - " + e.toString());
            jamfLog.debug("Error parsing MDM topic", e);
            return "";
        }
    }

    /**
     * Checks the topic and marks the device's invitation, if any, as completed
     **/
    private boolean authenticate(MobileDevice md)
    {
	    // The invitation is looked up even when the topic fails, but only touched on success.
	    boolean success = this.topic.equals(getPushNotificationUID());
	    // the device may still be tied to a MobileDeviceInvitation, so handle the invitation usage here
	    MobileDeviceInvitation mdi = MobileDeviceInvitationHelper.getMobileDeviceInvitationByMobileDeviceID(md.getId());
	    if(success && mdi != null) {
		    mdi.setLastAction(MobileDeviceInvitationLastAction.EnrollmentComplete);
		    mdi.setLastActionDateEpoch(System.currentTimeMillis());
		    // The result now reflects the invitation save, not just the topic match; usage is
		    // recorded even if that save fails.
		    success = mdi.update(null);
			//also adds row to track fixed invitation usage
		    MobileDeviceInvitationUsage.addUsageForDevice(md, mdi);
	    }
        return success;
    }



    /**
     * Reads the topic from the request
     *
     * @param plist the request plist
     */
    @Override
    public void loadPlist(Plist plist)
    {
        Dict dictionary = plist.getDict();

        // Left null when the request has no Topic key.
        this.topic = dictionary.getString("Topic");
    }

    /**
     * Accessor for topic
     *
     * @return the topic
     */
    protected String getTopic()
    {
        return topic;
    }

	@Override
	public boolean isDeviceRequired() {
		// enrollment requests are accepted without a known device
		return false;
	}
}
