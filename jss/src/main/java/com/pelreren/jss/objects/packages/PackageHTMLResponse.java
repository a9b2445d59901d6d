/*
 * Serves the package pages by filling in HTMLResponse hooks. The constructor names the pages and
 * builds an empty Package, and castObject gives the other overrides a typed pakage. The prepare
 * methods put list columns, upload settings or file contents into the request.
 * readObjectChangesFromRequest copies and checks form fields into pakage, collecting every error
 * rather than stopping at the first. processAJAXRequest answers live duplicate checks on display
 * and file name with XML maps, and invokeUpload switches to a status update when the cloud
 * distribution point takes direct uploads.
 */
package com.pelreren.jss.objects.packages;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmSettingsHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.client.FileStatus;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileType;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.NumberUtils;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageHTMLResponse extends HTMLResponse<Package>
{
	private static Logger jamfLog = Logger.getLogger(PackageHTMLResponse.class);

	public static final String TAB_GENERAL = "General";
	public static final String FIELD_DISPLAY_NAME = "name";
	public static final String FIELD_CATEGORY_ID = "categoryID";
	public static final String FIELD_DISTRIBUTION_POINT_TEXT = "distributionPointText";
	public static final String FIELD_FILE_NAME = "fileName";
	public static final String FIELD_FILE_NAME_FOR_DIST_POINTS = "FIELD_FILE_NAME_FOR_DIST_POINTS";
	public static final String FIELD_INFO = "info";
	public static final String FIELD_NOTES = "notes";
	public static final String FIELD_UPLOAD_FILE_BUTTON = "FIELD_UPLOAD_FILE_BUTTON";

	public static final String TAB_OPTIONS = "Options";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_FUT = "fut";
	public static final String FIELD_FEU = "feu";
	public static final String FIELD_REBOOT_REQUIRED = "rebootRequired";
	public static final String FIELD_BOOT_VOLUME_REQUIRED = "bootVolumeRequired";
	public static final String FIELD_OPTIONS_NOT_AVAILABLE_TEXT = "optionsNotAvailable";

	public static final String TAB_LIMITATIONS = "Limitations";
	public static final String FIELD_OS_REQUIREMENTS = "osRequirements";
	public static final String FIELD_UNINSTALL = "uninstall";
	public static final String FIELD_IF_SWU = "ifswu";
	public static final String FIELD_INSTALL_ONLY_IF_PROCESSOR = "installOnlyIfProcessor";
	public static final String FIELD_REQUIRED_PROCESSOR = "requiredProcessor";
	public static final String FIELD_SWITCH_WITH_PACKAGEID = "switchWithPackageID";

	public static final String TAB_SELF_HEALING = "Self Healing";
	public static final String FIELD_SELF_HEALING_TEXT = "selfHealingText";
	public static final String FIELD_SELF_HEALING_NOT_INDEXED_TEXT = "selfHealingNotIndexedText";
	public static final String FIELD_SELF_HEALING_ACTION = "selfHealingAction";
	public static final String FIELD_NOTIFY = "notify";

	public static final String FIELD_DUPLICATE_NAME = "FIELD_DUPLICATE_NAME";
	public static final String FIELD_NO_RESPONSE = "FIELD_NO_RESPONSE";
	public static final String FIELD_PACKAGE_ID = "FIELD_PACKAGE_ID";

	/**
	 * Element names of the AJAX reply: each MAP holds an ID naming a page element, an ACTION of
	 * SHOW or HIDE, and a TEXT message.
	 */
	public static final String FIELD_XML_MAP = "MAP";
	public static final String FIELD_XML_SHOW = "SHOW";
	public static final String FIELD_XML_HIDE = "HIDE";
	public static final String FIELD_XML_ID = "ID";
	public static final String FIELD_XML_ACTION = "ACTION";
	public static final String FIELD_XML_TEXT = "TEXT";
	
	public static final String FIELD_PENDING_MESSAGE = "FIELD_PENDING_MESSAGE";
	public static final String FIELD_ERROR_MESSAGE = "FIELD_ERROR_MESSAGE";
	public static final String FIELD_REFRESH = "FIELD_REFRESH";

	public static final String FIELD_SERVER_ERROR_MESSAGE = "FIELD_SERVER_ERROR_MESSAGE";

	/**
	 * Typed view of targetObject set by castObject; every other override here reads it, so it must
	 * be set before them.
	 */
	Package pakage;

	public enum PackageContentTypes
	{
		plugin, font, application
	}

	public PackageHTMLResponse()
	{
		respondToURI = "packages.html";
		redirectParentURI = "packages.html";
		includePageListObjects = "packages.jsp";
		includePageCRUDForObject = "package.jsp";
		includePageObjectContents = "packageContents.jsp";
		targetObject = new Package();
		parentTabURI = "view/settings/all";

		// The upload URL is set only when a cloud distribution point is enabled or a master
		// distribution server exists; if the database lookup fails, the error is logged and
		// uploadURL keeps its inherited value.
		try
		{
			if (CloudDistributionPointHelper.isCloudDistributionPointEnabled() || DistributionServerHelper.isMasterPresent())
			{
				uploadURL = getDefaultUploadURL();
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Unable to lookup if a master distribution server is present", e);
		}
	}

	@Override
	protected void castObject()
	{
		pakage = (Package) targetObject;
	}

	@Override
	protected int prepareListView()
	{
		listHeadings.add("Name");
		listHeadings.add("Category");
		listHeadings.add("Priority");
		listHeadings.add("FUT");
		listHeadings.add("FEU");
		listHeadings.add("Indexed");

		// Display values are cleared before refilling so a package object reused across listings
		// does not pile up extra values; the five values follow the five headings after Name, in
		// the same order.
		for (Package p : PackageHelper.getPackages())
		{
			listObjects.add(p);
			p.getDisplayFieldValues().clear();
			p.getDisplayFieldValues().add(p.getCategoryName());
			p.getDisplayFieldValues().add(Integer.toString(p.getPriority()));
			p.getDisplayFieldValues().add(p.isFillUserTemplate() ? "Yes" : "No");
			p.getDisplayFieldValues().add(p.isFillExistingUsers() ? "Yes" : "No");
			p.getDisplayFieldValues().add(p.isIndexed() ? "Yes" : "No");
		}

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		// Direct upload settings go into the request only when the cloud distribution point is the
		// master technology and accepts direct uploads; the URL joins the CCM URL, "/api/file/v1/"
		// and the bucket ID.
		if (CloudDistributionPointHelper.isMasterDistributionTechnology() && CloudDistributionPointHelper.isCloudDistributionPointDirectUploadCapable())
		{
			String url = CloudDistributionPointHelper.getCloudDistributionPointObject().getCcmSettings().getCcmUrl() + "/api/file/v1/" + CloudDistributionPointHelper.getCloudDistributionPointObject().getCcmSettings().getBucketId();
			request.setAttribute("directUploadUrl", url);
			request.setAttribute("uploadToken", CcmSettingsHelper.getInstance().getCcmSettings().getReadWriteToken());
			request.setAttribute("supportedFileExts", StringUtils.join(Package.SUPPORTED_FILE_EXTENSIONS, ','));

			int fileObjectId = pakage.getId();
			FileStatus fileStatus = CloudDistributionPointHelper.lookupFileStatus(fileObjectId, DistributionServerFileType.PACKAGE);

			// statusID stays null for any status other than PENDING or ERROR, so no message ID is
			// set then.
			String statusID = null;
			if (fileStatus == FileStatus.PENDING)
			{
				// file is still pending at the cloud distribution point
				statusID = FIELD_PENDING_MESSAGE;
			}
			else if (fileStatus == FileStatus.ERROR)
			{
				// file is in an error state at the cloud distribution point
				statusID = FIELD_ERROR_MESSAGE;
			}
			request.setAttribute("statusID", statusID);
		}
		
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	public int processAJAXRequest(HttpServletRequest req, HttpServletResponse res, Account u, Document xmldoc, Element root)
	{
		String dispName = req.getParameter(FIELD_DISPLAY_NAME);
		String fileName = req.getParameter(FIELD_FILE_NAME);
		String idStr = req.getParameter(FIELD_PACKAGE_ID);

		// Requests that lack either name or a numeric package ID are left to the inherited
		// handler.
		if (StringUtils.isBlank(dispName) || StringUtils.isBlank(fileName) || !NumberUtils.isNumber(idStr))
		{
			return super.processAJAXRequest(req, res, u, xmldoc, root);
		}

		int id = Integer.parseInt(idStr);
		// An ID of -1 marks a package not yet saved.
		boolean editing = id != -1;

		Package pkgByDispName = PackageHelper.getPackageByName(dispName);
		Package pkgByFileName = PackageHelper.getPackageByFilename(fileName);

		boolean dispNameTest;
		boolean fileNameTest;

		// A name held by another package is a duplicate, but when editing, a match on the
		// package's own ID passes. Editing ID 7 with a name owned by ID 7 passes and one owned by
		// ID 9 fails, while a new package fails on any match.
		if (editing)
		{
			dispNameTest = pkgByDispName == null || (pkgByDispName != null && pkgByDispName.getID() == id);
			fileNameTest = pkgByFileName == null || (pkgByFileName != null && pkgByFileName.getID() == id);
		}
		else
		{
			dispNameTest = pkgByDispName == null;
			fileNameTest = pkgByFileName == null;
		}

		String duplicateMessage = new InputField().getField(new Package(), FIELD_DUPLICATE_NAME, req).getTitle();
		String dispNameAction, dispNameMsg, fileNameAction, fileNameMsg;

		// A name that passes gets HIDE and empty text; a duplicate gets SHOW and the duplicate
		// message taken from the field's title.
		if (dispNameTest)
		{
			if (StringUtils.isBlank(dispName))
			{
				dispNameAction = FIELD_XML_SHOW;
				dispNameMsg = "";
			}
			else
			{
				dispNameAction = FIELD_XML_HIDE;
				dispNameMsg = "";
			}
		}
		else
		{
			dispNameAction = FIELD_XML_SHOW;
			dispNameMsg = duplicateMessage;
		}

		if (fileNameTest)
		{
			if (StringUtils.isBlank(fileName))
			{
				fileNameAction = FIELD_XML_SHOW;
				fileNameMsg = "";
			}
			else
			{
				fileNameAction = FIELD_XML_HIDE;
				fileNameMsg = "";
			}
		}
		else
		{
			fileNameAction = FIELD_XML_SHOW;
			fileNameMsg = duplicateMessage;
		}

		Element dispNameElemText = xmldoc.createElement(FIELD_XML_TEXT);
		dispNameElemText.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML(dispNameMsg)));

		Element fileNameElemText = xmldoc.createElement(FIELD_XML_TEXT);
		fileNameElemText.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML(fileNameMsg)));

		Element dispNameElemAction = xmldoc.createElement(FIELD_XML_ACTION);
		dispNameElemAction.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML(dispNameAction)));

		Element fileNameElemAction = xmldoc.createElement(FIELD_XML_ACTION);
		fileNameElemAction.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML(fileNameAction)));

		Element dispNameElemErrorID = xmldoc.createElement(FIELD_XML_ID);
		dispNameElemErrorID.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML("nameError")));

		Element dispNameElemWarnID = xmldoc.createElement(FIELD_XML_ID);
		dispNameElemWarnID.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML("nameWarning")));

		Element fileNameElemErrorID = xmldoc.createElement(FIELD_XML_ID);
		fileNameElemErrorID.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML("fileNameError")));

		Element fileNameElemWarnID = xmldoc.createElement(FIELD_XML_ID);
		fileNameElemWarnID.appendChild(xmldoc.createTextNode(HTMLEncoding.encodeXML("fileNameWarning")));

		Element dispNameElemError = xmldoc.createElement(FIELD_XML_MAP);
		dispNameElemError.appendChild(dispNameElemErrorID);
		dispNameElemError.appendChild(dispNameElemAction);
		dispNameElemError.appendChild(dispNameElemText);

		// The error and warning maps for one field carry the same action and text. A DOM node can
		// have only one parent, so the second map gets deep clones, because appending the
		// originals again would move them out of the first map.
		Element dispNameElemWarn = xmldoc.createElement(FIELD_XML_MAP);
		dispNameElemWarn.appendChild(dispNameElemWarnID);
		dispNameElemWarn.appendChild(dispNameElemAction.cloneNode(true));
		dispNameElemWarn.appendChild(dispNameElemText.cloneNode(true));

		Element fileNameElemError = xmldoc.createElement(FIELD_XML_MAP);
		fileNameElemError.appendChild(fileNameElemErrorID);
		fileNameElemError.appendChild(fileNameElemAction);
		fileNameElemError.appendChild(fileNameElemText);

		Element fileNameElemWarn = xmldoc.createElement(FIELD_XML_MAP);
		fileNameElemWarn.appendChild(fileNameElemWarnID);
		fileNameElemWarn.appendChild(fileNameElemAction.cloneNode(true));
		fileNameElemWarn.appendChild(fileNameElemText.cloneNode(true));

		// The reply holds four maps in this order: nameError, nameWarning, fileNameError,
		// fileNameWarning.
		root.appendChild(dispNameElemError);
		root.appendChild(dispNameElemWarn);
		root.appendChild(fileNameElemError);
		root.appendChild(fileNameElemWarn);

		return 0;
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		jamfLog.debug("Updating package from request...");
		// ok turns false on any failed check, but the method keeps going, so every invalid field
		// gets its error added to the request in one pass.
		boolean ok = true;

		String name = request.getParameter(FIELD_DISPLAY_NAME);
		if (StringUtils.isBlank(name))
		{
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
		}
		else
		{
			pakage.setName(name.trim());
		}

		// Checked against pakage's current name, which keeps its earlier value if the submitted
		// name was blank.
		if (PackageHelper.nameExists(pakage))
		{
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate", TAB_GENERAL, null, null, null);
		}

		// categoryID must be an integer; Integer.parseInt throws NumberFormatException otherwise,
		// and this method does not catch it.
		pakage.setCategoryID(Integer.parseInt(request.getParameter(FIELD_CATEGORY_ID)));

		// if this is a master & it's also not cloud ccm capable => file upload please
		if ((CloudDistributionPointHelper.isMasterDistributionTechnology() && !CloudDistributionPointHelper.isCloudDistributionPointDirectUploadCapable()) || DistributionServerHelper.isMasterDistributionTechnology())
		{
			// Here the file name comes from the uploaded file item. A package that already has a
			// file name keeps it when nothing new is uploaded, and only a package with neither
			// gets an error.
			String fileNameObject = pakage.getFileUploadHolder() == null ? null : pakage.getFileUploadHolder().getFileItem().getName();
			if (StringUtils.isBlank(fileNameObject) && StringUtils.isBlank(pakage.getFileName()))
			{
				addErrorToRequest(FIELD_FILE_NAME_FOR_DIST_POINTS, "", TAB_GENERAL, null, null, null);
				ok = false;
			}
			else if (!StringUtils.isBlank(fileNameObject))
			{
				pakage.setFileName(fileNameObject.trim());
			}
		}
		else
		{
			// Otherwise the file name comes from a text field and is required.
			String fileNameField = request.getParameter(FIELD_FILE_NAME);
			if (StringUtils.isBlank(fileNameField))
			{
				addErrorToRequest(FIELD_FILE_NAME, "", TAB_GENERAL, null, null, null);
				ok = false;
			}
			else
			{
				pakage.setFileName(fileNameField.trim());
			}
		}

		pakage.setInfo(request.getParameter(FIELD_INFO));
		pakage.setNotes(request.getParameter(FIELD_NOTES));

		// A missing or non-numeric priority is logged at debug level and leaves the previous
		// priority unchanged.
		try
		{
			Integer priority = Integer.parseInt(request.getParameter(FIELD_PRIORITY));
			pakage.setPriority(priority.intValue());
		}
		catch (Exception e)
		{
			jamfLog.debug("Error parsing priority field");
		}

		// Checkbox fields become true only when their parameter is present and not blank.
		pakage.setFillUserTemplate(StringUtils.isNotBlank(request.getParameter(FIELD_FUT)));
		pakage.setFillExistingUsers(StringUtils.isNotBlank(request.getParameter(FIELD_FEU)));
		pakage.setRebootRequired(StringUtils.isNotBlank(request.getParameter(FIELD_REBOOT_REQUIRED)));
		pakage.setBootVolumeRequired(StringUtils.isNotBlank(request.getParameter(FIELD_BOOT_VOLUME_REQUIRED)));

		// A missing osRequirements parameter leaves the stored value unchanged, unlike the
		// checkboxes, which turn false.
		String osRequirements = request.getParameter(FIELD_OS_REQUIREMENTS);
		if (osRequirements != null)
		{
			pakage.setOsRequirements(osRequirements.trim());
		}

		pakage.setUninstall(StringUtils.isNotBlank(request.getParameter(FIELD_UNINSTALL)));

		pakage.setIfSWU(StringUtils.isNotBlank(request.getParameter(FIELD_IF_SWU)));

		// Without the processor option, the processor resets to "None" and the switch package ID
		// to -1; with it, switchWithPackageID must parse as an integer.
		if (request.getParameter(FIELD_INSTALL_ONLY_IF_PROCESSOR) != null)
		{
			pakage.setRequiredProcessor(request.getParameter(FIELD_REQUIRED_PROCESSOR));
			pakage.setSwitchWithPackageID(Integer.parseInt(request.getParameter(FIELD_SWITCH_WITH_PACKAGEID)));
		}
		else
		{
			pakage.setRequiredProcessor("None");
			pakage.setSwitchWithPackageID(-1);
		}

		return ok;
	}

	@Override
	protected int prepareContentsView()
	{
		request.setAttribute("PACKAGE_CONTENTS", pakage.getPackageFiles());
		return INCLUDE_PAGE_OBJECT_CONTENTS;
	}

	@Override
	protected void invokeUpload(Uploadable u)
	{
		// When the cloud distribution point is master and takes direct uploads, the inherited
		// upload is skipped and a PackageStatusUpdateRunnable is run in its place by calling
		// run().
		if (!CloudDistributionPointHelper.isCloudDistributionPointMasterAndDirectUpload())
		{
			super.invokeUpload(u);
		}
		else
		{
			// Direct upload: run the package status update instead
			new PackageStatusUpdateRunnable().run();
		}
	}

	@Override
	protected boolean isContentAvailable()
	{
		return PackageHelper.packageFilesExist(pakage);
	}

	@Override
	public boolean isCloneable()
	{
		return false;
	}

}
