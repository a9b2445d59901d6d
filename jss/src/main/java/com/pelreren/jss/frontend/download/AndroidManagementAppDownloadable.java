/*
 * Serves the Android management app package file for download and, once the download has been
 * written, records the session's Android enrollment invitation as having downloaded the app. Every
 * request is accepted, and the version argument is not used.
 */
package com.pelreren.jss.frontend.download;

import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class AndroidManagementAppDownloadable implements Downloadable
{
	@Override
	public boolean isValid(HttpServletRequest request) { 
		return true; 
	}

	@Override
	public void downloadFinished(HttpServletRequest request) {
		// The invitation may be absent from the session; in that case only the attribute cleanup
		// below runs.
		MobileDeviceInvitation invite = (MobileDeviceInvitation) request.getSession().getAttribute("androidEnrollmentInvitation");
		if (invite != null) {
			invite.setLastAction(MobileDeviceInvitationLastAction.ManagementAppDownloaded);
		}
		// Both attributes are removed whether or not an invitation was found.
		request.getSession().removeAttribute("androidEnrollmentInvitation");
		request.getSession().removeAttribute(AccountHelper.UserLoginType.AndroidEnrollLogin.toString());
	}

	@Override
	public InputStream getContent(String version) throws IOException
	{
		// The returned stream is left open for the caller; ContentDownloadServlet closes it after
		// copying.
		String filePath = ServerUtils.getPathOfFile("bin/byoandroid.apk");
		
		return new FileInputStream(filePath);
	}

	@Override
	public String getContentType()
	{
		return "application/vnd.android.package-archive";
	}

	@Override
	public String getFileName()
	{
		return "byoandroid.apk";
	}
}
