/*
 * Builds the escrowKeyUnlock request. getUrl puts the device identifiers in the query string, and
 * getData returns a form-encoded body holding the bypass code, the institution name and a new
 * random guid.
 */
package com.pelreren.jss.activationlock;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClearActivationLockRequest extends ActivationLockRequest
{
	private static final Logger jamfLog = Logger.getLogger(ActivationLockService.class);

	private static String REQUEST_COMMAND = "escrowKeyUnlock";
	
	private final MobileDevice md;
	
	public ClearActivationLockRequest(MobileDevice md)
	{
		this.md = md;
	}
	
	@Override
	public String getUrl()
	{	
		// Serial and model are appended without URL encoding. IMEI and MEID are added only when
		// not blank, with spaces removed, so "12 34" becomes "1234".
		String url = REQUEST_URL
			+ REQUEST_COMMAND
			+ "?serial=" + md.getSerialNumber()
			+ "&productType=" + md.getModelIdentifier();
		
		// only add imei if it exists
		if (StringUtils.isNotBlank(md.getImei()))
		{
			// get rid of any spaces in the value
			url += "&imei=" + md.getImei().replace(" ", "");
		}
		
		// only add meid if it exists
		if (StringUtils.isNotBlank(md.getMeid()))
		{
			// get rid of any spaces in the value
			url += "&meid=" + md.getMeid().replace(" ", "");
		}
		
		return url;
	}
	
	@Override
	public String getData()
	{
		StringBuilder data = new StringBuilder();
		
		try
		{
			// Each call draws a new UUID, so repeated calls give different bodies.
			data.append("escrowKey=").append(URLEncoder.encode(md.getActivationLockBypassCode(), "UTF-8"))
				.append("&orgName=").append(URLEncoder.encode(ActivationCodeHelper.getActivationCode().getInstitutionName(), "UTF-8"))
				.append("&guid=").append(URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// If encoding fails, the partly built body is still returned.
			jamfLog.warn("Failed to encode activation lock clear URL for device " + md);
		}
		
		return data.toString();
	}

}
