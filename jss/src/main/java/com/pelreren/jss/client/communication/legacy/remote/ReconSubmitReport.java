/*
 * Handles an inventory report that a legacy client posts as servlet request parameters. The
 * parameters describe one computer's hardware, applications, fonts, plug-ins, user location,
 * disks, package receipts, synced mobile devices, usage logs and disk-encryption key. process()
 * first matches an existing computer by UDID or MAC address, and checks the caller's credentials
 * only when nothing matches. It then fills a fresh Computer from the parameters, saves it,
 * refreshes location data from LDAP when configured, and applies the report. The saved computer ID
 * reaches success() through a request attribute, while failWhale() writes the bad-credentials
 * reply.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.eventnotifications.events.ComputerInventoryCompleted;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionType;
import com.pelreren.jss.objects.diskencryption.FileVault2Certificate;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.SpeedUtils;
import com.pelreren.jss.utils.Tuple;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Overrides three Action hooks: process() returns the outcome of a report, and success() and
 * failWhale() each write a small XML reply to the given stream.
 */
public class ReconSubmitReport extends Action
{

	// Create a category for logging
	private static final Logger jamfLog = Logger.getLogger(ReconSubmitReport.class);

	/**
	 * Returns false when the caller is neither a matched computer nor an account with the needed
	 * privilege, or when updateWithReport fails; otherwise returns true. Almost every parameter is
	 * optional, and each setter runs only when its parameter is present. Malformed numbers are
	 * swallowed, so the field keeps whatever the new Computer already holds.
	 */
	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		boolean result = true;
		ComputerShell computerShell = null;
		// This is a new object, not the stored record. Only the identity, management and bar-code
		// fields copied below carry over, so a field the report omits is not filled from the
		// database.
		Computer computer = new Computer();
		Computer detailedComputer = null;
		Account authenticatedUser = null;

		// variables to be used to search for a computer.
		String mac = "";
		String altMac = "";
		String udid = "";

		// The computer is looked up by UDID first, then by MAC address.
		if (request.getParameter("udid") != null)
		{
			udid = request.getParameter("udid");
		}

		// The MAC addresses are set on the computer before any match is known, so they come from
		// the report even when a stored record is found.
		if (request.getParameter("macAddress") != null)
		{
			mac = request.getParameter("macAddress");
			computer.setMacAddress(mac);
		}

		if (request.getParameter("altMacAddress") != null)
		{
			altMac = request.getParameter("altMacAddress");
			computer.setAltMacAddress(altMac);
		}

		// A blank UDID skips the UDID lookup. The MAC lookup also runs when a UDID was given but
		// matched nothing.
		if (StringUtils.isNotBlank(udid))
		{
			computerShell = ComputerHelper.getComputerByUDID(udid);
		}

		if (computerShell == null)
		{
			// Both addresses go to the lookup, and each is an empty string when its parameter was
			// absent.
			computerShell = ComputerHelper.getComputerByMACAddress(mac, altMac);
		}

		//if we have a database match then grab the managment and stuff.
		if (computerShell != null)
		{
			// Besides supplying the two bar codes below, the detailed record is used again later
			// to seed the extension attribute values.
			detailedComputer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
			computer.setID(computerShell.getID());
			computer.setLocationID(computerShell.getLocationID());
			computer.setUdid(computerShell.getUdid());
			computer.setDeviceCertificate(computerShell.getDeviceCertificate());
			computer.setManagementUsername(computerShell.getManagementUsername());
			computer.setManagementPassword(computerShell.getManagementPassword());
			computer.setApnToken(computerShell.getPushToken());
			computer.setPushMagic(computerShell.getPushMagic());
			computer.setAssetTag(computerShell.getAssetTag());
			computer.setBarCode1(detailedComputer.getBarCode1());
			computer.setBarCode2(detailedComputer.getBarCode2());
		}
		// Both timestamps are the server's current time, not a value supplied by the client.
		computer.setLastContactTime(new GregorianCalendar());
		computer.setLastReportDate(new GregorianCalendar());
		computer.updateManagedState();

		// if we do not have an object then we should attempt to authenticate
		if (computer.getID() == -1)
		{
			try
			{
				// Invalid login parameters are only logged; authenticatedUser stays null, and the
				// check below then rejects an unmatched computer.
				authenticatedUser = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
			}
			catch (InvalidLoginParameters e)
			{
				jamfLog.error("Login parameters were invalid", e);
			}
		}

		// The report is rejected in two cases: the computer is unmatched and no account
		// authenticated, or an account authenticated but lacks the legacy "Add Hardware"
		// privilege. A matched computer sent with no credentials passes, because authenticatedUser
		// stays null.
		if ((computer.getID() == -1 && authenticatedUser == null) ||
		    (authenticatedUser != null && !authenticatedUser.isLegacyPrivileged("Add Hardware")))
		{
			result = false;
		}
		else
		{
			jamfLog.debug("Processing report for computer ID: " + computer.getID());

			if (request.getParameter("version") != null)
			{
				computer.setJamfBinaryVersion(request.getParameter("version"));
			}

			if (request.getParameter("computerName") != null)
			{
				computer.setName(request.getParameter("computerName"));
			}

			// The socket's remote address is always stored. The client's own view of its IP is
			// kept separately as reportedIP, because the two can differ.
			computer.setIpAddress(request.getRemoteAddr());

			if (request.getParameter("reportedIP") != null)
			{
				computer.setReportedIpAddress(request.getParameter("reportedIP"));
			}

			if (request.getParameter("platform") != null)
			{
				computer.setPlatform(ComputerPlatform.fromString(request.getParameter("platform")));
			}

			if (request.getParameter("totalSeconds") != null)
			{
				try
				{
					// Any parse failure, not only a number-format one, leaves the generation time
					// unset.
					computer.setReportTimeToGenerate(Integer.parseInt(request.getParameter("totalSeconds")));
				}
				catch (Exception e)
				{}
			}

			if (request.getParameter("bootRom") != null)
			{
				computer.setBootRom(request.getParameter("bootRom"));
			}

			if (request.getParameter("busSpeed") != null)
			{
				try
				{
					String busSpeed = request.getParameter("busSpeed");

					// append MHZ if field is numeric but missing the megahertz suffix
					if (StringUtils.isNumeric(busSpeed) && busSpeed.length() < 7)
					{
						busSpeed += "MHZ";
					}

					// For example, "2400" becomes "2400MHZ" before conversion. A value of seven or
					// more digits, such as "2400000", gets no suffix and is converted as sent. The
					// converted value is cast to long.
					computer.setBusSpeedMHZ((long) SpeedUtils.convertHumanReadableToMegaHertz(busSpeed));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("cacheSize") != null)
			{
				try
				{
					// The cache size goes to the kilobyte converter unchanged, with no suffix
					// added. The result is cast to int, and a NumberFormatException leaves the
					// field unset.
					computer.setCacheSizeKB((int) SizeUtils.convertHumanReadableToKiloBytes(request.
					    getParameter("cacheSize")));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("model") != null)
			{
				computer.setModelIdentifier(request.getParameter("model"));
			}

			if (request.getParameter("make") != null)
			{
				computer.setMake(request.getParameter("make"));
			}

			if (request.getParameter("openRamSlots") != null)
			{
				try
				{
					computer.setOpenRamSlots(Integer.parseInt(request.getParameter("openRamSlots")));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("opticalDrive") != null)
			{
				computer.setOpticalDrive(request.getParameter("opticalDrive"));
			}

			if (request.getParameter("osName") != null)
			{
				computer.setOperatingSystemName(request.getParameter("osName"));
			}

			if (request.getParameter("osBuild") != null)
			{
				computer.setOperatingSystemBuild(request.getParameter("osBuild"));
			}

			if (request.getParameter("osVersion") != null)
			{
				computer.setOperatingSystemVersion(request.getParameter("osVersion"));
			}

			if (request.getParameter("ad") != null)
			{
				computer.setActiveDirectoryStatus(request.getParameter("ad"));
			}

			if (request.getParameter("masterPassword") != null)
			{
				// Only the exact lowercase string "true" sets the flag; any other value, including
				// "TRUE", clears it.
				computer.setMasterPasswordSet(request.getParameter("masterPassword").equals("true"));
			}

			if (request.getParameter("servicePack") != null)
			{
				computer.setServicePack(request.getParameter("servicePack"));
			}

			if (request.getParameter("processorCount") != null)
			{
				try
				{
					computer.setProcessorCount(Integer.parseInt(request.getParameter("processorCount")));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("totalCoreCount") != null)
			{
				try
				{
					computer.setTotalCoreCount(Integer.parseInt(request.getParameter("totalCoreCount")));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("processorSpeed") != null)
			{
				try
				{
					String processorSpeed = request.getParameter("processorSpeed");

					// append MHZ if field is numeric but missing the megahertz suffix
					if (StringUtils.isNumeric(processorSpeed) && processorSpeed.length() < 7)
					{
						processorSpeed += "MHZ";
					}

					// This follows the same suffix rule as the bus speed: "3200" is converted as
					// "3200MHZ".
					computer.setProcessorSpeedMHZ((long) SpeedUtils.convertHumanReadableToMegaHertz(processorSpeed));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("processorType") != null)
			{
				computer.setProcessorType(request.getParameter("processorType"));
			}

			if (request.getParameter("processorArchitecture") != null)
			{
				computer.setProcessorArchitecture(request.getParameter("processorArchitecture"));
			}

			if (request.getParameter("serialNumber") != null)
			{
				computer.setSerialNumber(request.getParameter("serialNumber"));
			}

			if (request.getParameter("totalRam") != null)
			{
				try
				{
					String totalRam = request.getParameter("totalRam");

					// append MB if field is numeric but missing the megabyte suffix
					if (StringUtils.isNumeric(totalRam) && totalRam.length() < 9)
					{
						totalRam += "MB";
					}

					// For example, "16384" becomes "16384MB". A numeric value of nine or more
					// digits is passed to the converter without the suffix.
					computer.setTotalRamMB(SizeUtils.convertHumanReadableToMegaBytes(totalRam));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("nicSpeed") != null)
			{
				computer.setNicSpeed(request.getParameter("nicSpeed"));
			}

			if (request.getParameter("smcVersion") != null)
			{
				computer.setSmcVersion(request.getParameter("smcVersion"));
			}

			if (request.getParameter("batteryCapacity") != null)
			{
				try
				{
					computer.setBatteryCapacity(Integer.parseInt(request.getParameter("batteryCapacity")));
				}
				catch (NumberFormatException e)
				{}
			}

			if (request.getParameter("applicationName") != null)
			{
				// These arrays are parallel: index cnt of each describes one application, so they
				// must match in length and order.
				String[] names = request.getParameterValues("applicationName");
				String[] versions = request.getParameterValues("applicationVersion");
				String[] paths = request.getParameterValues("applicationPath");

				String[] size;
				String[] copyright;
				String[] date;
				String[] bundleID;
				String[] permissions;

				boolean detailedApps = false;

				// The presence of appSize switches on the detailed fields. Otherwise the detail
				// arrays all refer to names and are never read, because detailedApps stays false.
				if (request.getParameter("appSize") != null)
				{
					detailedApps = true;
					size = request.getParameterValues("appSize");
					copyright = request.getParameterValues("appCopyright");
					date = request.getParameterValues("appDate");
					bundleID = request.getParameterValues("appBundleID");
					permissions = request.getParameterValues("appPermissions");
				}
				else
				{
					size = names;
					copyright = names;
					date = names;
					bundleID = names;
					permissions = names;
				}

				// One try block wraps the whole loop, so the first bad entry stops the parsing. A
				// shorter paths array or a non-numeric size is such an entry. Applications added
				// before it remain on the computer.
				try
				{
					for (int cnt = 0; cnt < names.length; cnt++)
					{
						ComputerApplication app = new ComputerApplication();

						app.setName(names[cnt]);
						app.setPath(paths[cnt]);
						app.setVersion(versions[cnt]);

						if (detailedApps)
						{
							// Each detail array can still be null when its own parameter is
							// missing, so each one is checked separately.
							if (size != null)
							{
								app.setSizeMB(Long.parseLong(size[cnt]));
							}
							if (copyright != null)
							{
								app.setCopyright(copyright[cnt]);
							}
							if (bundleID != null)
							{
								app.setBundleIdentifier(bundleID[cnt]);
							}
						}
						computer.getApplications().add(app);
					}
				}
				catch (Exception t)
				{
					jamfLog.error("Error parsing apps: " + t.toString());
					jamfLog.debug("Error parsing apps", t);
				}
			}

			if (request.getParameter("fontName") != null)
			{
				// Fonts use the same parallel-array shape as applications. If fontPath or
				// fontVersion is missing, getParameterValues returns null, so the first entry
				// throws and no fonts are kept.
				String[] names = request.getParameterValues("fontName");
				String[] versions = request.getParameterValues("fontVersion");
				String[] paths = request.getParameterValues("fontPath");

				try
				{
					for (int cnt = 0; cnt < names.length; cnt++)
					{
						ComputerFont font = new ComputerFont();

						font.setName(names[cnt]);
						font.setPath(paths[cnt]);
						font.setVersion(versions[cnt]);

						computer.getFonts().add(font);
					}
				}
				catch (Exception t)
				{
					jamfLog.error("Error parsing fonts: " + t.toString());
					jamfLog.debug("Error parsing fonts", t);
				}
			}

			if (request.getParameter("pluginName") != null)
			{
				// Plug-ins follow the same pattern. A failing index ends the loop, and plug-ins
				// added before it are kept.
				String[] names = request.getParameterValues("pluginName");
				String[] versions = request.getParameterValues("pluginVersion");
				String[] paths = request.getParameterValues("pluginPath");

				try
				{
					for (int cnt = 0; cnt < names.length; cnt++)
					{
						ComputerPlugin plugin = new ComputerPlugin();

						plugin.setName(names[cnt]);
						plugin.setPath(paths[cnt]);
						plugin.setVersion(versions[cnt]);

						computer.getPlugins().add(plugin);
					}
				}
				catch (Exception t)
				{
					jamfLog.error("Error parsing Plug-ins: " + t.toString());
					jamfLog.debug("Error parsing Plug-ins", t);
				}
			}

			// Empty values are ignored, so a blank asset tag or bar code in the report keeps the
			// value copied from the stored record.
			if (!StringUtils.isEmpty(request.getParameter("assetTag")))
			{
				computer.setAssetTag(request.getParameter("assetTag"));
			}

			if (!StringUtils.isEmpty(request.getParameter("barCode1")))
			{
				computer.setBarCode1(request.getParameter("barCode1"));
			}

			if (!StringUtils.isEmpty(request.getParameter("barCode2")))
			{
				computer.setBarCode2(request.getParameter("barCode2"));
			}

			// Blank credentials do not replace the management username and password copied from
			// the stored record. Afterwards the managed state is recomputed, because these values
			// may have changed.
			if (request.getParameter("sshUsername") != null && StringUtils.isNotBlank(request.getParameter("sshUsername")))
			{
				computer.setManagementUsername(request.getParameter("sshUsername"));
			}

			if (request.getParameter("sshPassword") != null && StringUtils.isNotBlank(request.getParameter("sshPassword")))
			{
				computer.setManagementPassword(request.getParameter("sshPassword"));
			}

			// update managed state
			computer.updateManagedState();

			// Each of the three default server IDs is parsed on its own; a bad value leaves only
			// that ID unset.
			if (request.getParameter("defaultFileServerID") != null)
			{
				try
				{
					computer.setDefaultDistributionPointID(Integer.parseInt(request.getParameter("defaultFileServerID")));
				}
				catch (Exception e)
				{}
			}

			if (request.getParameter("defaultNetBootServerID") != null)
			{
				try
				{
					computer.setDefaultNetBootServerID(Integer.parseInt(request.getParameter("defaultNetBootServerID")));
				}
				catch (Exception e)
				{}
			}

			if (request.getParameter("defaultSoftwareUpdateServerID") != null)
			{
				try
				{
					computer.setDefaultSoftwareUpdateServerID(Integer.parseInt(request.getParameter(
					    "defaultSoftwareUpdateServerID")));
				}
				catch (Exception e)
				{}
			}

			jamfLog.debug("Processing user info for computer ID: " + computer.getID());
			// Collects the end-user fields reported by the client into a location record.
			LocationInformation user = new LocationInformation();
			if (request.getParameter("endUsername") != null)
			{
				user.setUsername(request.getParameter("endUsername"));
			}

			if (request.getParameter("realname") != null)
			{
				user.setRealname(request.getParameter("realname"));
			}

			if (request.getParameter("phone") != null)
			{
				user.setPhone(request.getParameter("phone"));
			}

			if (request.getParameter("email") != null)
			{
				user.setEmail(request.getParameter("email"));
			}

			if (request.getParameter("position") != null)
			{
				user.setPosition(request.getParameter("position"));
			}

			// A department of "None", or one made only of whitespace, is skipped. Otherwise the
			// trimmed name is resolved through the helper obtained from the Spring bridge.
			if (request.getParameter("department") != null && !request.getParameter("department").equals("None") &&
			    !request.getParameter("department").trim().isEmpty())
			{
				DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
				user.setDepartment(departmentHelper.getDepartmentByName(request.getParameter("department").trim()));
			}

			// The building follows the same rules as the department: "None" and blank values are
			// skipped, and the trimmed name is looked up.
			if (request.getParameter("building") != null && !request.getParameter("building").equals("None") &&
			    !request.getParameter("building").trim().isEmpty())
			{
				jamfLog.debug("Building string for computer ID: " + computer.getID() + " - " +
				              request.getParameter("building"));
				BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
				user.setBuilding(buildingHelper.getBuildingByName(request.getParameter("building").trim()));
				jamfLog.debug("Building ID for computer ID: " + computer.getID() + " - " + user.getBuilding().getID());
			}

			if (request.getParameter("room") != null)
			{
				user.setRoom(request.getParameter("room"));
			}

			if (request.getParameter("ldapServerID") != null)
			{
				try
				{
					// A non-numeric LDAP server ID is ignored, and the location keeps its existing
					// server ID.
					user.setLDAPServerID(Integer.parseInt(request.getParameter("ldapServerID")));
				}
				catch (Exception e)
				{}
			}

			if (request.getParameter("userID") != null)
			{
				user.setUid(request.getParameter("userID"));
			}

			if (request.getParameter("disk") != null)
			{
				List<HardDrive> hardDrives = new ArrayList<HardDrive>();
				List<HardDrivePartition> partitions = new ArrayList<HardDrivePartition>();

				boolean useSmart = false;

				String[] disk = request.getParameterValues("disk");
				String[] diskModel = request.getParameterValues("diskModel");
				String[] diskVersion = request.getParameterValues("diskVersion");
				String[] diskSerial = request.getParameterValues("diskSerial");
				String[] diskType = request.getParameterValues("diskType");
				String[] diskSize = request.getParameterValues("diskSize");
				String[] diskSmartStatus = request.getParameterValues("disk");

				// A SMART status is copied onto each drive only when a diskSmart parameter is
				// present.
				if (request.getParameter("diskSmart") != null)
				{
					diskSmartStatus = request.getParameterValues("diskSmart");
					useSmart = true;
				}
				try
				{
					// The disk arrays are parallel by index, and sizes go through the megabyte
					// converter. The first failure ends the loop, and drives parsed before it are
					// kept.
					for (int cnt = 0; cnt < disk.length; cnt++)
					{
						HardDrive hd = new HardDrive();
						hd.setDevEntry(disk[cnt]);
						hd.setModel(diskModel[cnt]);
						hd.setRevision(diskVersion[cnt]);
						hd.setSerialNumber(diskSerial[cnt]);
						hd.setType(diskType[cnt]);
						hd.setSizeMB(SizeUtils.convertHumanReadableToMegaBytes(diskSize[cnt]));
						if (useSmart)
						{
							hd.setSmartStatus(diskSmartStatus[cnt]);
						}

						hardDrives.add(hd);
					}

				}
				catch (Exception e)
				{
					jamfLog.error("Error Parsing Hard Drives: " + e.toString());
					jamfLog.debug("Error Parsing Hard Drives", e);
				}

				if (request.getParameter("partitionDisk") != null)
				{
					String[] partitionDisk = request.getParameterValues("partitionDisk");
					String[] partitionName = request.getParameterValues("partitionName");
					String[] partitionSize = request.getParameterValues("partitionSize");
					String[] partitionUsed = request.getParameterValues("partitionUsed");

					String[] partitionFileVaultStatus = null;
					String[] partitionFileVaultPercent = null;

					// FileVault partition fields are read only when partitionFileVaultStatus is
					// present. partitionFileVaultPercent is then read at the same index.
					if (request.getParameter("partitionFileVaultStatus") != null)
					{
						partitionFileVaultStatus = request.getParameterValues("partitionFileVaultStatus");
						partitionFileVaultPercent = request.getParameterValues("partitionFileVaultPercent");
					}

					try
					{
						for (int cnt = 0; cnt < partitionDisk.length; cnt++)
						{
							HardDrivePartition part = new HardDrivePartition();
							part.setParentDevEntry(partitionDisk[cnt]);
							part.setName(partitionName[cnt]);
							part.setSizeMB(SizeUtils.convertHumanReadableToMegaBytes(partitionSize[cnt]));
							// partitionUsed must be an integer percentage. A non-numeric value
							// throws and stops the remaining partitions.
							part.setPercentFull(Integer.parseInt(partitionUsed[cnt]));
							if (request.getParameter("partitionFileVaultStatus") != null)
							{
								part.setFileVault2Status(partitionFileVaultStatus[cnt]);
								part.setFileVault2Percent(Integer.parseInt(partitionFileVaultPercent[cnt]));
							}

							partitions.add(part);
						}
					}
					catch (Exception e)
					{
						jamfLog.error("Parsing Partitions: " + e.toString());
						jamfLog.debug("Parsing Partitions", e);
					}
				}

				// Partitions are attached only when at least one drive and at least one partition
				// were parsed.
				if (!hardDrives.isEmpty() && !partitions.isEmpty())
				{
					for (HardDrivePartition partition : partitions)
					{
						for (HardDrive hdd : hardDrives)
						{
							// Matching is by device entry, ignoring case. A partition whose parent
							// matches no drive is dropped, and one that matches several drives is
							// added to each of them.
							if (partition.getParentDevEntry().equalsIgnoreCase(hdd.getDevEntry()))
							{
								hdd.getPartitions().add(partition);
							}
						}
					}
				}
				// Drives are added to the computer even when no partitions were parsed.
				computer.getDisks().addAll(hardDrives);
			}

			// Start with the extension attribute values stored previously, then apply the ones the client reported.
			if (detailedComputer != null)
			{
				for (ComputerExtensionAttribute cea : detailedComputer.getExtensionAttributes())
				{
					computer.setExtensionAttributeValueOnClient(cea.getID(), cea.getValueOnClient());
				}
			}

			// Every defined attribute is checked for a parameter named "ea" followed by its ID,
			// for example "ea7" for attribute 7. A present value overrides the stored one, and an
			// absent one leaves the stored value in place.
			for (ComputerExtensionAttribute cea : ComputerExtensionAttributeHelper.getComputerExtensionAttributes())
			{
				if (request.getParameter("ea" + cea.getID()) != null)
				{
					computer.setExtensionAttributeValueOnClient(cea.getID(), request.getParameter("ea" + cea.getID()));
				}
			}

			if (request.getParameter("receipt") != null)
			{
				if (request.getParameter("receipt") != null)
				{
					// The receipt arrays are parallel. Here the try block sits inside the loop, so
					// a bad entry, such as a shorter receiptType array, skips only that entry.
					String[] receipt = request.getParameterValues("receipt");
					String[] receiptType = request.getParameterValues("receiptType");

					for (int cnt = 0; cnt < receipt.length; cnt++)
					{
						try
						{
							PackageReceipt pr = new PackageReceipt();

							pr.setPackageReceiptName(receipt[cnt]);
							pr.setType(receiptType[cnt]);
							// The receipt takes the computer ID held at this point, before save().
							pr.setComputerId(computer.getID());

							computer.getPackageReceipts().add(pr);
						}
						catch (Exception e)
						{
							jamfLog.error("Error parsing package receipts: " + e.toString());
							jamfLog.debug("Error parsing package receipts", e);
						}
					}
				}
			}

			// Synced devices are numbered from zero: iPhoneUDID0, iPhoneUDID1 and so on. The loop
			// stops at the first missing index, so if 0, 1 and 3 are sent, only 0 and 1 are read.
			int i = 0;
			String suffix = "" + i;

			while (request.getParameter("iPhoneUDID" + suffix) != null)
			{
				String udidPhone = request.getParameter("iPhoneUDID" + suffix).trim();
				// An existing device with this UDID is reused; otherwise a new object is created
				// through the default helper instance.
				MobileDevice md = MobileDeviceHelper.getInstance(MobileIOSDeviceHelper.class)
				    .getMobileDeviceByUDID(udidPhone);
				if (md == null)
					md = MobileDeviceHelper.getDefaultInstance().createNewObject();

				if (request.getParameter("iPhoneLastBackupDate" + suffix) != null)
				{
					try
					{
						// The date is parsed with the JVM's default-locale date format. A string
						// that does not parse is logged at debug level and the backup date is left
						// unchanged.
						md.setLastBackupDate(DateFormat.getDateInstance().parse(
						    request.getParameter("iPhoneLastBackupDate" + suffix).trim()));
					}
					catch (ParseException e)
					{
						jamfLog.debug("Error parsing date string: " +
						              request.getParameter("iPhoneLastBackupDate" + suffix), e);
					}
				}
				md.setUdid(udidPhone);
				// The device is linked to the computer's current ID, before save() runs.
				md.setComputerID(computer.getID());
				computer.getSyncedMobileDevices().add(md);
				i++;
				suffix = "" + i;
			}

			//Save the object
			computer.save(authenticatedUser);
			// Read by success() to build the response.
			request.setAttribute("computerID", Integer.toString(computer.getID()));

			//Finished updating basic things, update the locations from LDAP
			if (ComputerInventoryCollectionHelper.getComputerInventoryCollection()
			    .isUpdateLDAPInfoOnComputerInventorySubmissions())
			{
				// The LDAP refresh runs only when the inventory collection setting enables it and
				// the computer's location record reports a change.
				jamfLog.debug("Verifying LDAP information is up to date...");
				if (computer.getLocationInformation().isChanged())
				{
					// The lookup uses the username from the location record together with the
					// computer's extension attributes.
					Account newUser = LDAPLookupHelper.lookupUserByUsername(computer.getLocationInformation().getUsername(),
					    computer.getExtensionAttributes()).toAccount();
					if (newUser != null)
					{
						// When the LDAP account has no department or building (-1), it takes them
						// from the location record.
						if (newUser.getDepartmentID() == -1)
							newUser.setDepartmentID(computer.getLocationInformation().getDepartment().getID());
						if (newUser.getBuildingID() == -1)
							newUser.setBuildingID(computer.getLocationInformation().getBuilding().getID());

						jamfLog.info("Updating user information from LDAP for computer ID " + computer.getID());
						// The location record is stored first, so that its ID can be copied onto
						// the computer on the next line.
						LocationInformationHelper.enterLocation(computer.getLocationInformation(), computer);
						computer.setLocationID(computer.getLocationInformation().getID());
						//LDAP needs to be updated for child devices also
						for (MobileDevice syncedMd : computer.getSyncedMobileDevices())
						{
							// Only unmanaged synced devices take the computer's location change;
							// managed devices keep their own location.
							if (syncedMd.isManaged() == false)
							{
								jamfLog.debug("Entering Location Change for Mobile Device from Computer...");
								LocationInformationHelper.enterLocation(syncedMd.getLocationInformation(), syncedMd);
								syncedMd.setLocationID(syncedMd.getLocationInformation().getID());
							}
							else
							{
								jamfLog.debug("Skipping location change for managed mobile device...");
							}
						}
					}
					else
					{
						jamfLog.debug("User not found in ldap.");
					}

				}
				else
				{
					jamfLog.debug("User information has not changed.");
				}
			}

			//Begin Parsing Application Usage Logs and Inserting as Needed.
			try
			{
				// The usage arrays are parallel by index. The outer try means an index error in
				// any of them stops the remaining entries, while bad dates or minute counts are
				// handled per entry.
				if (request.getParameter("useA") != null)
				{
					String[] useA = request.getParameterValues("useA"); //Applications
					String[] useP = request.getParameterValues("useP"); //Path
					String[] useV = request.getParameterValues("useV"); //Versions
					String[] useD = request.getParameterValues("useD"); //Date of Log
					String[] useU = request.getParameterValues("useU"); //Username
					String[] useO = request.getParameterValues("useO"); //Minutes Open
					String[] useF = request.getParameterValues("useF"); //Minutes in Foreground

					for (int cnt = 0; cnt < useA.length; cnt++)
					{
						Computer.ApplicationUsage appUsage = new Computer.ApplicationUsage();
						appUsage.setApplicationName(useA[cnt]);
						appUsage.setApplicationPath(useP[cnt]);
						appUsage.setApplicationVersion(useV[cnt]);
						// The log date starts as the current time and keeps that value if the
						// reported date does not parse.
						GregorianCalendar logDate = new GregorianCalendar();
						try
						{
							logDate.setTime(DateFormat.getDateInstance().parse(useD[cnt]));
						}
						catch (Exception e1)
						{
							jamfLog.error("Error parsing application usage log date: " + useD[cnt], e1);
						}
						appUsage.setLogDate(logDate);
						appUsage.setUsername(useU[cnt]);

						try
						{
							// A missing or non-numeric value leaves the minutes unset, and the
							// entry is still added.
							appUsage.setMinutesOpen(Integer.parseInt(useO[cnt]));
						}
						catch (Exception e)
						{
							jamfLog.warn("Error parsing minutes open from Recon form");
							jamfLog.debug("Exception", e);
						}
						try
						{
							appUsage.setMinutesForeground(Integer.parseInt(useF[cnt]));
						}
						catch (Exception e)
						{
							jamfLog.warn("Error parsing minutes in foreground from Recon form");
							jamfLog.debug("Exception", e);
						}

						computer.getApplicationUsageLogs().add(appUsage);
					}
				}
			}
			catch (Exception e)
			{
				jamfLog.error("Error parsing Application Usage: " + e.toString());
				jamfLog.debug("Error parsing Application Usage", e);
			}
			//END Application Usage Logs

			//Add the FileVault 2 Key, is Key is available
			if (request.getParameter("fv2Key") != null && StringUtils.isNotBlank(request.getParameter("fv2Key")) &&
			    request.getParameter("fv2Id") != null && StringUtils.isNotBlank(request.getParameter("fv2Id")))
			{
				// Any failure while decoding or creating the key is logged with the computer ID
				// and does not change result.
				try
				{
					String fv2ID = request.getParameter("fv2Id");
					String fv2Key = request.getParameter("fv2Key");

					// decodeID splits the reported identifier into an encryption type (x) and a
					// numeric ID (y).
					Tuple<DiskEncryptionType, Integer> typeAndID = DiskEncryptionHelper.decodeID(fv2ID);

					// Only FileVault 2 identifiers produce a key; any other type is logged as
					// unknown.
					if (typeAndID.x == DiskEncryptionType.FILEVAULT2)
					{
						FileVault2ComputerKey fv2ComputerKey = new FileVault2ComputerKey();
						fv2ComputerKey.setComputerId(computer.getID());
						fv2ComputerKey.setFileVault2Id(typeAndID.y);
						fv2ComputerKey.setIndividualKey(fv2Key);

						DiskEncryption fv2 = DiskEncryptionHelper.getDiskEncryptionByID(typeAndID.y);
						if (fv2 != null)
						{
							FileVault2Certificate fv2Cert = fv2.getFv2Certificate();
							// A certificate ID is recorded only when the encryption configuration
							// has a certificate whose ID is not -1.
							if (fv2Cert != null && fv2Cert.getID() != -1)
							{
								fv2ComputerKey.setFileVault2CertificateId(fv2Cert.getID());
							}
						}
						jamfLog.debug("New FileVault 2 Computer Key:\n" + fv2ComputerKey);

						fv2ComputerKey.create(authenticatedUser);
					}
					else
					{
						jamfLog.warn("Unknown disk encryption key type: " + fv2ID + "(" + typeAndID.x + ")");
					}
				}
				catch (Exception e)
				{
					jamfLog.error("Unable to submit FileVault 2 key info for computer: " + computer.getID());
					jamfLog.debug("Exception", e);
				}
			}

			// updateWithReport runs only after all the parsing, saving and LDAP work above. For an
			// accepted caller, a false return from it is what makes process() return false.
			if (result)
			{
				if (!computer.updateWithReport(authenticatedUser))
				{
					result = false;
				}
			}
			// The event is built and sent only when monitors are registered for it, so
			// getEventObject is not called otherwise.
			if (JAMFEventNotificationCenter.getInstance()
			    .areMonitorsRegisteredFor(EventType.EventTypeIdentifier.ComputerInventoryCompleted))
			{
				JAMFEventNotificationCenter.getInstance().eventOccurred(
				    new ComputerInventoryCompleted(computer.getEventObject()));
			}
		}
		return result;
	}

	/**
	 * Reads the computer ID that process() stored as a request attribute and writes it in a
	 * computer_id element. A missing or non-numeric attribute is caught and logged. The stream is
	 * closed in every case, close errors are ignored, and the method returns true on both paths.
	 */
	@Override
	public boolean success(HttpServletRequest request, OutputStream out)
	{
		try
		{
			int computerID = Integer.parseInt((String) request.getAttribute("computerID"));
			out.write(getXml("computer_id", computerID).getBytes(EncodingUtils.DEFAULT_CHARSET));
			return true;
		}
		catch (Exception e)
		{
			jamfLog.error("Error writing computer inventory response", e);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{}
		}

		return true;
	}

	/**
	 * Writes a fixed bad-credentials message in a response element and then closes the stream,
	 * ignoring close errors. Like success(), it returns true even when the write fails.
	 */
	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{

		try
		{
			out.write(getXml("response", "Bad username or password").getBytes(EncodingUtils.DEFAULT_CHARSET));

			return true;
		}
		catch (Exception e)
		{
			jamfLog.error("Error writing computer inventory response", e);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{}
		}

		return true;
	}
}
