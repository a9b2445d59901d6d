/*
 * Handles a device's reply to the CertificateList command and saves the certificates it reports.
 * loadPlist turns each dictionary in the reply's CertificateList array into an
 * InstalledCertificate. processUpdate, which the inherited acknowledged-response path calls, then
 * picks the target record by manageable type. It copies each certificate into that record's own
 * certificate type and saves only the certificate data. A user-channel reply is stored against the
 * user's computer under that user's short name.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.certs.ComputerInstalledCertificate;
import com.pelreren.jss.objects.certs.InstalledCertificate;
import com.pelreren.jss.objects.certs.MobileDeviceInstalledCertificate;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CertificateList extends InventoryResponse
{
	private static Logger jamfLog = Logger.getLogger(CertificateList.class);

	/**
	 * Filled by loadPlist and read by both updateCertificateList overloads, so loadPlist must run
	 * before processUpdate.
	 */
	private List<InstalledCertificate> installedCertificates;

	public CertificateList(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
	{
		super(mdmSignature, requestContent, device, plist);
	}

	@Override
	public boolean processUpdate(HttpServletRequest request, HttpServletResponse response)
	{
		boolean success = false;
		// Any manageable type other than the three cases leaves success false and changes nothing.
		switch (getDevice().getManageableType())
		{
			case COMPUTER:
				Computer computer = ComputerHelper.lookupDetailedComputer(getDevice().getID());
				success = updateCertificateList(computer, null);
				break;
			case IOS:
				MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
				success = updateCertificateList(md);
				break;
			case USER:
				UserPushToken upt = (UserPushToken) getDevice();
				// A user token needs both a non-blank short name and a linked computer; otherwise
				// nothing is saved and false is returned.
				if (StringUtils.isNotBlank(upt.getUserShortName()) && upt.getComputer() != null)
				{
					Computer comp = ComputerHelper.lookupDetailedComputer(upt.getComputer().getID());
					success = updateCertificateList(comp, upt.getUserShortName());
				}
				else
				{
					success = false;
				}
				break;
		}
		return success;
	}

	private boolean updateCertificateList(final Computer computer, final String username)
	{
		// The clear runs before the loop, so the saved set matches this reply rather than adding
		// to the old one.
		computer.clearCertificates(username);
		for (InstalledCertificate ic : installedCertificates)
		{
			final ComputerInstalledCertificate cic = new ComputerInstalledCertificate();
			cic.setCertificate(ic.getCertificate());
			cic.setCommonName(ic.getCommonName());
			cic.setIdentity(ic.isIdentity());
			// The computer channel passes null here, which is stored as an empty username, so
			// computer-level entries carry "" rather than null.
			cic.setUsername(username == null ? "" : username);
			computer.getCertificates().add(cic);
		}

		return computer.update(null, CRUDHelper.UpdateCriteria.CERTIFICATES);
	}

	private boolean updateCertificateList(final MobileDevice md)
	{
		md.clearCertificates();
		for (InstalledCertificate ic : installedCertificates)
		{
			try
			{
				final MobileDeviceInstalledCertificate mdic = new MobileDeviceInstalledCertificate();
				// Mobile device records keep the DER-encoded bytes, not the certificate object.
				mdic.setCertificateData(ic.getCertificate().getEncoded());
				mdic.setCommonName(ic.getCommonName());
				mdic.setIdentity(ic.isIdentity());
				md.addCertificate(mdic);
			}
			catch (CertificateEncodingException e)
			{
				// A certificate that cannot be encoded is logged and skipped; the remaining
				// certificates are still added and saved.
				jamfLog.error("Error encoding certificate", e);
			}
		}
        
        // During a pending inventory run, InventoryResponse recalculates once when the run ends,
        // so recalculation is requested here only for a standalone reply.
        if(isUpdatePending())
    		return md.update(null, CRUDHelper.UpdateCriteria.CERTIFICATES);
        else
            return md.update(null, CRUDHelper.UpdateCriteria.CERTIFICATES, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadPlist(Plist plist)
	{
		super.loadPlist(plist);
		installedCertificates = new ArrayList<InstalledCertificate>();
		Array certificateList = plist.getDict().getArray("CertificateList");
        for (Object o : certificateList)
		{
            // Entries that are not dictionaries are ignored. Entries that fail to parse are logged
            // at debug level and dropped, so one bad entry does not lose the rest.
            if (o instanceof Dict)
			{
                Dict item = (Dict) o;
                try
				{
                    // Parsing goes through the computer type for every device. The mobile path
                    // later copies only the encoded certificate, common name and identity flag.
                    installedCertificates.add(new ComputerInstalledCertificate(item));
                }
				catch (Exception e)
				{
                    jamfLog.debug("Error parsing installed certificate", e);
                }
            }
        }
	}

	public List<InstalledCertificate> getInstalledCertificates()
	{
		return installedCertificates;
	}

	@Override
	public MDMCommand getMDMCommand()
	{
		return MDMCommand.CertificateList;
	}

}
