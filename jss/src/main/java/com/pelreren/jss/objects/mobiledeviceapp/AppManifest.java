/*
 * Builds the install manifest plist for a single app package. The manifest has one item, whose
 * assets list the package URL and a display image and whose metadata names the bundle, version and
 * title. Callers fill the fields through the setters and then call buildPlist, which reads them at
 * that moment. Fields never set are written as null, and the boolean shine flag as false.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlist;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistWrapper;

public class AppManifest extends PlistWrapper {

	private String ipaUrl = null;
	private String fullSizeImageUrl = null;
	private String displayImageUrl = null;
	private boolean imagesNeedShine = false;
	
	private String bundleId = null;
	private String bundleVersion = null;
	private String subtitle = null;
	private String title = null;
	
	@Override
	public Plist buildPlist() {
		// The nesting is: top dict, then the items array, then one item dict, which holds the
		// assets array and the metadata dict.
		JAXBPlist plist = new JAXBPlist();
		Dict plistDict = new LinkedHashMapDict();
		plist.setDict(plistDict);
		
		ArrayListArray itemsArray = new ArrayListArray();
		plistDict.setArray("items", itemsArray);
		
		// Exactly one item is added, so the manifest always describes one app.
		Dict innerDict = new LinkedHashMapDict();
		itemsArray.addDict(innerDict);
		
		ArrayListArray assetsArray = new ArrayListArray();
		innerDict.put("assets", assetsArray);
		
		Dict ipaDict = new LinkedHashMapDict();
		assetsArray.addDict(ipaDict);
		// Asset entries are told apart by their kind value: software-package for the package and
		// display-image for the icon.
		ipaDict.put("kind", "software-package");
		ipaDict.put("url", ipaUrl);
		
		Dict displayImageDict = new LinkedHashMapDict();
		assetsArray.addDict(displayImageDict);
		displayImageDict.put("kind", "display-image");
		// needs-shine is written as a boolean taken from imagesNeedShine, which defaults to false.
		displayImageDict.put("needs-shine", imagesNeedShine);
		displayImageDict.put("url", displayImageUrl);
	
		Dict metadata = new LinkedHashMapDict();
		innerDict.put("metadata", metadata);
		metadata.put("bundle-identifier", bundleId);
		metadata.put("bundle-version", bundleVersion);
		// kind is fixed to software. The other metadata values come from the setters.
		metadata.put("kind", "software");
		metadata.put("subtitle", subtitle);
		metadata.put("title", title);
		
		return plist;
	}

	@Override
	public void loadPlist(Plist plist) {
		
	}

	public String getIpaUrl() {
		return ipaUrl;
	}

	public void setIpaUrl(String ipaUrl) {
		this.ipaUrl = ipaUrl;
	}

	public String getFullSizeImageUrl() {
		return fullSizeImageUrl;
	}

	public void setFullSizeImageUrl(String fullSizeImageUrl) {
		this.fullSizeImageUrl = fullSizeImageUrl;
	}

	public String getDisplayImageUrl() {
		return displayImageUrl;
	}

	public void setDisplayImageUrl(String displayImageUrl) {
		this.displayImageUrl = displayImageUrl;
	}

	public boolean isImagesNeedShine() {
		return imagesNeedShine;
	}

	public void setImagesNeedShine(boolean imagesNeedShine) {
		this.imagesNeedShine = imagesNeedShine;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getBundleVersion() {
		return bundleVersion;
	}

	public void setBundleVersion(String bundleVersion) {
		this.bundleVersion = bundleVersion;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
