/*
 * Builds the read-only history view of one mobile device as a tree of XMLObjectPair entries, and
 * rejects every other operation. The device is looked up by the same URI variables
 * MobileDeviceResource uses, then mapObjectToXML turns the "subset" URI variable into a bit mask
 * and emits one section per set bit. The sections are general identity, management commands, user
 * location, audits, applications and ebooks. Create, update and list produce nothing, and DELETE
 * answers 400.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.audit.JSSAudit;
import com.pelreren.jss.objects.audit.JSSAuditHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

/**
 * Only GET output is implemented: mapObjectToXML holds all the logic, and the remaining overrides
 * return empty lists, null, or a 400 status.
 */
public class MobileDeviceHistoryResource extends APIResource<MobileDevice>
{
	/**
	 * Section flags for the subset mask: each constant is a distinct single bit, so several can be
	 * ORed together, and all six together make 0x3F.
	 */
	private static final int Management = 0x1;
	private static final int UserLocation = 0x2;
	private static final int Audit = 0x4;
	private static final int Applications = 0x8;
	private static final int EBooks = 0x10;
	private static final int General = 0x20;

	
	/**
	 * Passes the base class a fresh, empty device from the default helper together with that
	 * helper.
	 */
	public MobileDeviceHistoryResource()
	{
		super(MobileDeviceHelper.getDefaultInstance().createNewObject(), MobileDeviceHelper.getDefaultInstance());
	}
	
	/**
	 * Delegates the lookup to a new MobileDeviceResource, so this resource resolves ids and other
	 * URI variables exactly as the main device resource does.
	 */
	@Override
	protected MobileDevice getObject(Map<String, Object> uriVariables)
	{
		MobileDevice o = (new MobileDeviceResource()).getObject(uriVariables);
		
		return o;
	}
	
	@Override
	protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
	{
		MobileDevice mobileDevice = crudObject;
		
		// Matching is by substring on the lowercased value, so separators do not matter. For
		// example, "General,Apps" becomes "general,apps" and sets General (0x20) and Applications
		// (0x8), giving 0x28.
		String subsets = (String) uriVariables.get("subset");
		// A missing or blank subset ORs in 0xFFF, which covers all six section bits, so every
		// section is emitted.
		if(StringUtils.isBlank(subsets))
			subset |= 0xFFF;
		else
		{
			subsets = subsets.toLowerCase();
			if(subsets.indexOf("general") != -1)
				subset |= General;
			if(subsets.indexOf("management") != -1 || subsets.indexOf("commands") != -1)
				subset |= Management;
			// Any value containing "userlocation" also contains "location", so the first test
			// alone already sets this bit for both spellings.
			if(subsets.indexOf("location") != -1 || subsets.indexOf("userlocation") != -1)
				subset |= UserLocation;
			if(subsets.indexOf("audit") != -1)
				subset |= Audit;
			if(subsets.indexOf("applications") != -1 || subsets.indexOf("apps") != -1)
				subset |= Applications;
			if(subsets.indexOf("ebooks") != -1)
				subset |= EBooks;
		}
		
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		// The first pair is the root entry, and its value is this same list, so each section
		// appended below ends up inside it.
		objectXML.add(new XMLObjectPair("mobile_device_history", objectXML));
		
		// The general section carries only the identity fields: id, name, UDID, serial number and
		// MAC address.
		if((subset & General) != 0x0)
		{
			// Each child list is added to its parent before it is filled. This works because the
			// parent holds a reference to the list, not a copy.
			List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("general", generalXML));
			generalXML.add(new XMLObjectPair("id", mobileDevice.getID()));
			generalXML.add(new XMLObjectPair("name", mobileDevice.getName()));
			generalXML.add(new XMLObjectPair("udid", mobileDevice.getUdid()));
			generalXML.add(new XMLObjectPair("serial_number", mobileDevice.getSerialNumber()));
			generalXML.add(new XMLObjectPair("mac_address", mobileDevice.getMacAddress()));
		}
		
		if((subset & Management) != 0x0)
		{
			// Called before the three command lists are read, so those getters see whatever this
			// call sets on the device.
			MobileDeviceHelper.fillMDMCommands(mobileDevice);
			List<MobileDeviceManagementCommand> commandHistory = mobileDevice.getCommandHistory();
			List<MobileDeviceManagementCommand> pendingCommands = mobileDevice.getPendingCommands();
			List<MobileDeviceManagementCommand> failedCommands = mobileDevice.getFailedCommands();
			
			List<XMLObjectPair> managementXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("management_commands", managementXML));
			
			// Completed, pending and failed groups are always written once this section is
			// selected, even when a list is empty. In that case only the group element appears.
			List<XMLObjectPair> completedXML = new ArrayList<XMLObjectPair>();
			managementXML.add(new XMLObjectPair("completed", completedXML));
			for(MobileDeviceManagementCommand command : commandHistory)
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				completedXML.add(new XMLObjectPair("command", commandXML));
				
				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				// Each time is emitted twice: as a display string from DateUtils, and as epoch
				// milliseconds in the matching *_epoch element.
				commandXML.add(new XMLObjectPair("date_time_completed", DateUtils.getDisplayDateTime(command.getDateCompleted(), null)));
				commandXML.add(new XMLObjectPair("date_time_completed_epoch", command.getDateCompleted().getTimeInMillis()));
			}
			
			List<XMLObjectPair> pendingXML = new ArrayList<XMLObjectPair>();
			managementXML.add(new XMLObjectPair("pending", pendingXML));
			// Pending commands add the formatted push status, and take their date_time_failed
			// value from the last push notification sent.
			for(MobileDeviceManagementCommand command : pendingCommands)
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				pendingXML.add(new XMLObjectPair("command", commandXML));
				
				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				commandXML.add(new XMLObjectPair("status", command.getApnsResultStatusFormated()));
				commandXML.add(new XMLObjectPair("date_time_issued", DateUtils.getDisplayDateTime(command.getDateSent(), null)));
				commandXML.add(new XMLObjectPair("date_time_issued_epoch", command.getDateSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("date_time_failed", DateUtils.getDisplayDateTime(command.getLastPushNotificationSent(), null)));
				commandXML.add(new XMLObjectPair("date_time_failed_epoch", command.getLastPushNotificationSent().getTimeInMillis()));
			}

			List<XMLObjectPair> failedXML = new ArrayList<XMLObjectPair>();
			managementXML.add(new XMLObjectPair("failed", failedXML));
			// Failed commands carry the same issue and last-push times as pending ones, plus a
			// human-readable error instead of a status.
			for(MobileDeviceManagementCommand command : failedCommands)
			{
				List<XMLObjectPair> commandXML = new ArrayList<XMLObjectPair>();
				failedXML.add(new XMLObjectPair("command", commandXML));
				
				commandXML.add(new XMLObjectPair("name", command.getCommandDisplay()));
				commandXML.add(new XMLObjectPair("date_time_issued", DateUtils.getDisplayDateTime(command.getDateSent(), null)));
				commandXML.add(new XMLObjectPair("date_time_issued_epoch", command.getDateSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("date_time_failed", DateUtils.getDisplayDateTime(command.getLastPushNotificationSent(), null)));
				commandXML.add(new XMLObjectPair("date_time_failed_epoch", command.getLastPushNotificationSent().getTimeInMillis()));
				commandXML.add(new XMLObjectPair("error", command.getHumanReadableError()));
			}
		}
		
		if((subset & UserLocation) != 0x0)
		{
			// Runs before getLocationHistory is read, so the map iterated below reflects this
			// lookup.
			MobileDeviceHelper.lookupLocationHistory(mobileDevice);
			
			List<XMLObjectPair> userLocationXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("user_location", userLocationXML));
			// Entries follow the key order of the location history map; each value is fetched
			// again by its date key.
			for(GregorianCalendar date : mobileDevice.getLocationHistory().keySet())
			{
				LocationInformation location = mobileDevice.getLocationHistory().get(date);
				List<XMLObjectPair> locationXML = new ArrayList<XMLObjectPair>();
				userLocationXML.add(new XMLObjectPair("location", locationXML));
				locationXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(date, null)));
				locationXML.add(new XMLObjectPair("date_time_epoch", date.getTimeInMillis()));
				locationXML.add(new XMLObjectPair("username", location.getUsername()));
				locationXML.add(new XMLObjectPair("full_name", location.getRealname()));
				locationXML.add(new XMLObjectPair("email_address", location.getEmail()));
				locationXML.add(new XMLObjectPair("phone_number", location.getPhone()));
				// Department and building are written by name, so both must be non-null objects
				// for every location entry.
				locationXML.add(new XMLObjectPair("department", location.getDepartment().getName()));
				locationXML.add(new XMLObjectPair("building", location.getBuilding().getName()));
				locationXML.add(new XMLObjectPair("room", location.getRoom()));
				locationXML.add(new XMLObjectPair("position", location.getPosition()));
			}
		}
		
		
		if((subset & Audit) != 0x0)
		{
			// The audit helper is taken from the Spring bean registry through SpringBridge rather
			// than from the device.
			JSSAuditHelper jssAuditHelper = SpringBridge.beans().getJSSAuditHelper();
			List<JSSAudit> audits = jssAuditHelper.lookupAuditHistoryForChildObject(mobileDevice);
			
			List<XMLObjectPair> auditsXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("audits", auditsXML));
			for(JSSAudit audit : audits)
			{
				List<XMLObjectPair> auditXML = new ArrayList<XMLObjectPair>();
				auditsXML.add(new XMLObjectPair("audit", auditXML));
				
				auditXML.add(new XMLObjectPair("event", audit.getHumanReadableDescription()));
				auditXML.add(new XMLObjectPair("username", audit.getWho()));
				// getWhen() is epoch milliseconds, so it is converted to a GregorianCalendar only
				// to format the display string; the raw value goes out unchanged as
				// date_time_epoch.
				auditXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(audit.getWhen()), null)));
				auditXML.add(new XMLObjectPair("date_time_epoch", audit.getWhen()));
			}
		}
		
		// Installed apps come from three device lists, each under its own element. In-house apps
		// go to in_house_from_mobile_device_app_catalog, recommended App Store apps to
		// app_store_from_mobile_device_app_catalog, and the plain App Store list to other. Pending
		// and failed apps sit beside "installed", not inside it.
		if((subset & Applications) != 0x0)
		{
			List<InstalledApplication> inHouseApplications = mobileDevice.getInHouseApplications();
			List<InstalledApplication> recommendedAppStoreApplications = mobileDevice.getRecommendedAppStoreApplications();
			List<InstalledApplication> appStoreApplications = mobileDevice.getAppStoreApplications();
			List<InstalledApplication> pendingApplications = mobileDevice.getPendingApplications();
			List<InstalledApplication> failedApplications = mobileDevice.getFailedApplications();

			List<XMLObjectPair> applicationsXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("applications", applicationsXML));

			List<XMLObjectPair> installedXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("installed", installedXML));
			
			List<XMLObjectPair> inHouseXML = new ArrayList<XMLObjectPair>();
			installedXML.add(new XMLObjectPair("in_house_from_mobile_device_app_catalog", inHouseXML));
			for(InstalledApplication app : inHouseApplications)
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				inHouseXML.add(new XMLObjectPair("app", appXML));
				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("short_version", app.getApplicationShortVersion()));
				appXML.add(new XMLObjectPair("management_status", app.getStatus()));
				// Bundle and dynamic sizes are converted from bytes to display strings by
				// SizeUtils. No raw byte count is emitted.
				appXML.add(new XMLObjectPair("bundle_size", SizeUtils.bytesToDisplaySize(app.getBundleSizeBytes())));
				appXML.add(new XMLObjectPair("dynamic_size", SizeUtils.bytesToDisplaySize(app.getDynamicSizeBytes())));
			}

			List<XMLObjectPair> appStoreXML = new ArrayList<XMLObjectPair>();
			installedXML.add(new XMLObjectPair("app_store_from_mobile_device_app_catalog", appStoreXML));
			for(InstalledApplication app : recommendedAppStoreApplications)
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				appStoreXML.add(new XMLObjectPair("app", appXML));
				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("short_version", app.getApplicationShortVersion()));
				appXML.add(new XMLObjectPair("management_status", app.getStatus()));
				appXML.add(new XMLObjectPair("bundle_size", SizeUtils.bytesToDisplaySize(app.getBundleSizeBytes())));
				appXML.add(new XMLObjectPair("dynamic_size", SizeUtils.bytesToDisplaySize(app.getDynamicSizeBytes())));
			}

			List<XMLObjectPair> otherXML = new ArrayList<XMLObjectPair>();
			installedXML.add(new XMLObjectPair("other", otherXML));
			for(InstalledApplication app : appStoreApplications)
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				otherXML.add(new XMLObjectPair("app", appXML));
				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("short_version", app.getApplicationShortVersion()));
				appXML.add(new XMLObjectPair("management_status", app.getStatus()));
				appXML.add(new XMLObjectPair("bundle_size", SizeUtils.bytesToDisplaySize(app.getBundleSizeBytes())));
				appXML.add(new XMLObjectPair("dynamic_size", SizeUtils.bytesToDisplaySize(app.getDynamicSizeBytes())));
			}

			List<XMLObjectPair> pendingXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("pending", pendingXML));
			// Pending and failed apps carry only name, version and management status: no short
			// version and no sizes.
			for(InstalledApplication app : pendingApplications)
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				pendingXML.add(new XMLObjectPair("app", appXML));
				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("management_status", app.getStatus()));
			}

			List<XMLObjectPair> failedXML = new ArrayList<XMLObjectPair>();
			applicationsXML.add(new XMLObjectPair("failed", failedXML));
			for(InstalledApplication app : failedApplications)
			{
				List<XMLObjectPair> appXML = new ArrayList<XMLObjectPair>();
				failedXML.add(new XMLObjectPair("app", appXML));
				appXML.add(new XMLObjectPair("name", app.getApplicationName()));
				appXML.add(new XMLObjectPair("version", app.getApplicationVersion()));
				appXML.add(new XMLObjectPair("management_status", app.getStatus()));
			}
		}

		if((subset & EBooks) != 0x0)
		{
			List<InstalledEBook> eBooks = mobileDevice.getManagedEBooks();
			// The two installed ebook lists are built here by splitting the managed ebooks. Books
			// for which isBookstore() is true go to ibookstore, and all others go to inhouse.
			List<InstalledEBook> inHouseEBooks = new ArrayList<InstalledEBook>();
			List<InstalledEBook> ibookstoreEBooks = new ArrayList<InstalledEBook>();
			List<InstalledEBook> pendingEBooks = mobileDevice.getPendingEBooks();
			List<InstalledEBook> failedEBooks = mobileDevice.getFailedEBooks();

			for(InstalledEBook eBook : eBooks)
			{
				if(eBook.isBookstore())
					ibookstoreEBooks.add(eBook);
				else
					inHouseEBooks.add(eBook);
			}
			
			
			List<XMLObjectPair> ebooksXML = new ArrayList<XMLObjectPair>();
			objectXML.add(new XMLObjectPair("ebooks", ebooksXML));

			List<XMLObjectPair> installedXML = new ArrayList<XMLObjectPair>();
			ebooksXML.add(new XMLObjectPair("installed", installedXML));
			
			List<XMLObjectPair> inHouseXML = new ArrayList<XMLObjectPair>();
			installedXML.add(new XMLObjectPair("inhouse", inHouseXML));
			for(InstalledEBook ebook : inHouseEBooks)
			{
				List<XMLObjectPair> ebookXML = new ArrayList<XMLObjectPair>();
				inHouseXML.add(new XMLObjectPair("ebook", ebookXML));
				ebookXML.add(new XMLObjectPair("title", ebook.getTitle()));
				ebookXML.add(new XMLObjectPair("author", ebook.getAuthor()));
				ebookXML.add(new XMLObjectPair("version", ebook.getVersion()));
				ebookXML.add(new XMLObjectPair("kind", ebook.getKind().toString()));
				ebookXML.add(new XMLObjectPair("management_status", ebook.getManagedState().getName()));
			}

			List<XMLObjectPair> ibookstoreXML = new ArrayList<XMLObjectPair>();
			installedXML.add(new XMLObjectPair("ibookstore", ibookstoreXML));
			// Bookstore ebooks emit only title and management status. The in-house, pending and
			// failed ebook groups also include author, version and kind.
			for(InstalledEBook ebook : ibookstoreEBooks)
			{
				List<XMLObjectPair> ebookXML = new ArrayList<XMLObjectPair>();
				ibookstoreXML.add(new XMLObjectPair("ebook", ebookXML));
				ebookXML.add(new XMLObjectPair("title", ebook.getTitle()));
				ebookXML.add(new XMLObjectPair("management_status", ebook.getManagedState().getName()));
			}

			List<XMLObjectPair> pendingXML = new ArrayList<XMLObjectPair>();
			ebooksXML.add(new XMLObjectPair("pending", pendingXML));
			for(InstalledEBook ebook : pendingEBooks)
			{
				List<XMLObjectPair> ebookXML = new ArrayList<XMLObjectPair>();
				pendingXML.add(new XMLObjectPair("ebook", ebookXML));
				ebookXML.add(new XMLObjectPair("title", ebook.getTitle()));
				ebookXML.add(new XMLObjectPair("author", ebook.getAuthor()));
				ebookXML.add(new XMLObjectPair("version", ebook.getVersion()));
				ebookXML.add(new XMLObjectPair("kind", ebook.getKind().toString()));
				ebookXML.add(new XMLObjectPair("management_status", ebook.getManagedState().getName()));
			}

			List<XMLObjectPair> failedXML = new ArrayList<XMLObjectPair>();
			ebooksXML.add(new XMLObjectPair("failed", failedXML));
			for(InstalledEBook ebook : failedEBooks)
			{
				List<XMLObjectPair> ebookXML = new ArrayList<XMLObjectPair>();
				failedXML.add(new XMLObjectPair("ebook", ebookXML));
				ebookXML.add(new XMLObjectPair("title", ebook.getTitle()));
				ebookXML.add(new XMLObjectPair("author", ebook.getAuthor()));
				ebookXML.add(new XMLObjectPair("version", ebook.getVersion()));
				ebookXML.add(new XMLObjectPair("kind", ebook.getKind().toString()));
				ebookXML.add(new XMLObjectPair("management_status", ebook.getManagedState().getName()));
			}
		}
		
		return objectXML;
	}
	
	/**
	 * There is no list form of history, so the collection view is always empty.
	 */
	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
	{
		return Collections.emptyList();
	}
	
	/**
	 * History is read-only: incoming XML maps to nothing, and create and update below return null.
	 */
	@Override
	protected List<XMLObjectPair> mapXMLToObject(Element root)
	{
		return Collections.emptyList();
	}
	
	@Override
	protected CRUDStatus<MobileDevice> createObject(List<XMLObjectPair> elements)
	{
		return null;
	}
	
	@Override
	protected CRUDStatus<MobileDevice> updateObject(MobileDevice crudObject, List<XMLObjectPair> elements)
	{
		return null;
	}
	
	/**
	 * DELETE is answered with 400 Bad Request and a short message, and no device data is touched.
	 */
	@Override
	@Delete("xml")
	public Representation deleteJSSObject()
	{
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "DELETE not supported");
		return null;
	}
}
