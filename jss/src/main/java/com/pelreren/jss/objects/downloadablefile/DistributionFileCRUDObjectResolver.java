/*
 * Finds or creates the domain object that an uploaded distribution file belongs to. It first looks
 * the object up by id through the helper for the file type. If nothing is found, it builds a new
 * object of that type named after the uploaded filename and persists it as the given account. A
 * null result means the type is not handled or creation failed.
 */
package com.pelreren.jss.objects.downloadablefile;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.user.Account;

public class DistributionFileCRUDObjectResolver {

	public CRUDObject getCRUDObject(DistributionServerFileType fileType, int objectID, String filename,
	        Account u) {
		CRUDObject output = null;

		if (fileType == DistributionServerFileType.EBOOK) {
			output = EBookHelper.getEBookByID(objectID);
		} else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
			output = MobileDeviceAppHelper.getMobileDeviceAppByID(objectID);
		} else if (fileType == DistributionServerFileType.PACKAGE) {
			output = PackageHelper.getPackageByID(objectID);
		} else if (fileType == DistributionServerFileType.SCRIPT) {
			output = ScriptHelper.getScriptByID(objectID);
		}

		// Reached when the lookup returns nothing, for example when the uploader passes -1 for a
		// missing id header and no object has that id.
		if (output == null) {
			// could not find one on the server so create it
			if (fileType == DistributionServerFileType.EBOOK) {
				EBook ebook = new EBook();
				ebook.setName(filename);
				output = ebook;
			} else if (fileType == DistributionServerFileType.MOBILE_DEVICE_APP) {
				MobileDeviceApp app = new MobileDeviceApp();
				// Apps also record the filename as their ipa name, while packages and scripts
				// record it as their file name.
				app.setIpaName(filename);
				app.setName(filename);
				output = app;
			} else if (fileType == DistributionServerFileType.PACKAGE) {
				com.pelreren.jss.objects.packages.Package pkg = new com.pelreren.jss.objects.packages.Package();
				pkg.setName(filename);
				pkg.setFileName(filename);
				output = pkg;
			} else if (fileType == DistributionServerFileType.SCRIPT) {
				Script script = new Script();
				script.setName(filename);
				script.setFileName(filename);
				output = script;
			}

			//Make sure that the new object was made successfully before trying to return it
			if (output != null) {
				// create reports failure by returning false. Null is then returned, so the
				// uploader answers 403 instead of using an unsaved object.
				if (!output.create(u)) {
					output = null;
				}
			}
		}

		return output;
	}

}
