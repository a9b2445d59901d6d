/*
 * Servlet that reports whether a named file of a given distribution type already exists, replying
 * with a fragment such as <exists>true</exists>. doGet needs a logged-in account in the session
 * and both request parameters. It then parses the type code and passes it to doesFileExist, which
 * asks the helper for that type.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class FileExists extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {

	String fileName = request.getParameter("name");
	String fileTypeString = request.getParameter("fileType");

	Account user = null;
	// Tries each login type's session attribute in order and keeps the first account found.
	for (AccountHelper.UserLoginType type : AccountHelper.UserLoginType.values()) {
	    user = (Account) request.getSession().getAttribute(type.toString());
	    if (user != null) {
		break;
	    }
	}
	// A missing or blank name or type, or no account, gives status 400 with an empty body.
	if (fileName == null || StringUtils.isBlank(fileName) ||
		fileTypeString == null || StringUtils.isBlank(fileTypeString) || user == null) {
	    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	}
	boolean exists;
	try {
	    // A non-numeric type such as "abc" throws NumberFormatException, which also gives 400.
	    int fileType = Integer.parseInt(fileTypeString);
	    DistributionServerFileType type = DistributionServerFileType.getTypeForValue(fileType);
	    exists = doesFileExist(type, fileName);
	} catch (NumberFormatException e) {
	    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	}

	String output = "<exists>" + (exists) + "</exists>";
	OutputStream os = response.getOutputStream();
	os.write(output.getBytes());
	os.close();
    }

    public static boolean doesFileExist(DistributionServerFileType type, String fileName) {
	boolean exists=false;

	// Each branch counts a non-null lookup result as existing. NONE, null or any other type falls
	// through and returns false.
	if (type == DistributionServerFileType.EBOOK) {
	    exists = (EBookHelper.getEBookByName(fileName) != null);
	} else 	if (type == DistributionServerFileType.MOBILE_DEVICE_APP) {
	    exists = (MobileDeviceAppHelper.getMobileDeviceAppByIpaName(fileName) != null);
	} else if (type == DistributionServerFileType.PACKAGE) {
	    exists = (PackageHelper.getPackageByFilename(fileName) != null);
	} else if (type == DistributionServerFileType.SCRIPT) {
	    exists =(ScriptHelper.getScriptByName(fileName) != null);
	}  else if (type == DistributionServerFileType.NONE) {
	}

	return exists;
    }

}
