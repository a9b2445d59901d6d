/*
 * Turns a computer's inventory report into an updated computer record and persists it.
 * processContent reads the inventory bean from the request and starts a fresh Computer held in
 * updateComp. It copies the fields it keeps from the stored detailed record, overlays the reported
 * hardware, partition and encryption data, then fills the collections through the static build
 * helpers and updateFileVault2Info before calling updateWithReport. Only after a successful save
 * does it put the computer ID in the response and, for Mac reports, request an MDM inventory
 * update and send a check-in notification. getAfterEventNotification reads updateComp, so it
 * relies on processContent having run first on the same instance.
 */
package com.pelreren.jss.client.communication.actions.inventory;

import com.pelreren.communication.beans.Application;
import com.pelreren.communication.beans.CachedPackage;
import com.pelreren.communication.beans.ComputerInventoryRequest;
import com.pelreren.communication.beans.ComputerInventoryResponse;
import com.pelreren.communication.beans.Disk;
import com.pelreren.communication.beans.ExtensionAttribute;
import com.pelreren.communication.beans.Font;
import com.pelreren.communication.beans.InventoryPrinter;
import com.pelreren.communication.beans.InventorySoftwareUpdate;
import com.pelreren.communication.beans.MacAddress;
import com.pelreren.communication.beans.MobileDevice;
import com.pelreren.communication.beans.Partition;
import com.pelreren.communication.beans.PartitionType;
import com.pelreren.communication.beans.Platform;
import com.pelreren.communication.beans.Plugin;
import com.pelreren.communication.beans.Receipt;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Service;
import com.pelreren.communication.beans.UsageReport;
import com.pelreren.communication.beans.UserAccount;
import com.pelreren.eventnotifications.events.ComputerInventoryCompleted;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.operations.CRUDOperationException;
import com.pelreren.jss.objects.app.AppDeployment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.Computer.ApplicationUsage;
import com.pelreren.jss.objects.computer.Computer.FileVault2KeyType;
import com.pelreren.jss.objects.computer.Computer.FileVault2State;
import com.pelreren.jss.objects.computer.Computer.FileVault2Status;
import com.pelreren.jss.objects.computer.Computer.LocalUserAccount;
import com.pelreren.jss.objects.computer.Computer.Printer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computer.SoftwareIdentificationTag;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceipt;
import com.pelreren.jss.objects.computer.runningservice.RunningService;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdate;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.filesystem.installed.ComputerApplication;
import com.pelreren.jss.objects.filesystem.installed.ComputerFont;
import com.pelreren.jss.objects.filesystem.installed.ComputerPlugin;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.softwareidentificationtagging.SWIDException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.computerinventoryrequest")
public class ComputerInventoryCollectionAction extends InventoryCollectionAction
{
	private static final Logger jamfLog = Logger.getLogger(ComputerInventoryCollectionAction.class);
	/**
	 * Set only at the start of processContent and read later by getAfterEventNotification; it is
	 * null until processContent runs.
	 */
	private Computer updateComp;

	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		RequestContent requestContent = getRequestContent();
		ResponseContent responseContent = getResponseContent();
		// A fresh ResponseCommandData is attached first so that setComputerInventory near the end
		// has a container to write into.
		responseContent.setCommandData(new ResponseCommandData());
		// Server-side collection settings; only isIncludeSWID is read from this copy, and
		// buildLocationInfoList fetches the settings again on its own.
		ComputerInventoryCollection collectionPreferences = ComputerInventoryCollectionHelper.getComputerInventoryCollection();
		ComputerInventoryRequest inventoryBean = requestContent.getCommandData().getComputerInventory();
		ComputerInventoryResponse inventoryOutput = new ComputerInventoryResponse();

		// Starts from an empty Computer, not the stored one, so any stored field or collection
		// this method does not copy or rebuild is not carried into the object passed to
		// updateWithReport.
		updateComp = new Computer();
		// Only a ComputerShell device is handled; any other device type, or a null device
		// (instanceof is false for null), ends in DeviceNotFoundException.
		if (getDevice() instanceof ComputerShell)
		{
			// Full stored record for the same ID. It supplies fields the report does not carry and
			// serves as the before state for the partition encryption check and the application
			// diff.
			Computer commDevice = ComputerHelper.lookupDetailedComputer(getDevice().getID());
			updateComp.setID(getDevice().getID());
			updateComp.setLocationID(getDevice().getLocationID());
			updateComp.setUdid(getDevice().getUdid());

			updateComp.setLoggedInUsername(commDevice.getLoggedInUsername());
			updateComp.setDelayedUserMdm(commDevice.isDelayedUserMdm());
			updateComp.setiTunesStoreAccountActive(commDevice.isiTunesStoreAccountActive());
			updateComp.setiTunesStoreAccountHash(commDevice.getiTunesStoreAccountHash());
			updateComp.setOSXInstalledConfigurationProfiles(commDevice.getInstalledConfigurationProfiles());
			// Clearing before addAll leaves the list holding exactly the stored certificates and
			// nothing that the new Computer may have started with.
			updateComp.getCertificates().clear();
			updateComp.getCertificates().addAll(commDevice.getCertificates());
			updateComp.setFileVault2KeyType(commDevice.getFileVault2KeyType());
			updateComp.setDiskEncryptionConfiguration(commDevice.getDiskEncryptionConfiguration());
			updateComp.setPurchasingInformation(commDevice.getPurchasingInformation());
			// A no-argument GregorianCalendar is the current time, so last contact is stamped at
			// processing time rather than taken from the report.
			updateComp.setLastContactTime(new GregorianCalendar());
			updateComp.setLastEnrolledDate(commDevice.getLastEnrolledDate());
			updateComp.setLastPatchUpdate(commDevice.getLastPatchUpdate());
			updateComp.setLastCloudBackupDate(commDevice.getLastCloudBackupDate());

			updateComp.setActiveDirectoryStatus(inventoryBean.getAd());
			updateComp.setBatteryCapacity(inventoryBean.getBatteryCapacity());

			// Disks must be on updateComp before the SMART status loop below, which reads them
			// back through updateComp.getDisks().
			updateComp.addAllDisks(buildHardDriveList(inventoryBean));

			// Stored asset tag and bar codes are copied first as defaults; the checks below
			// replace them only when the report has a non-empty value.
			updateComp.setAssetTag(commDevice.getAssetTag());
			updateComp.setBarCode1(commDevice.getBarCode1());
			updateComp.setBarCode2(commDevice.getBarCode2());

			if (!StringUtils.isEmpty(inventoryBean.getAssetTag()))
			{
				updateComp.setAssetTag(inventoryBean.getAssetTag());
			}

			// The first reported barcode goes to BarCode1 and the second to BarCode2; any further
			// ones are ignored, and a single barcode leaves BarCode2 at the stored value.
			if (!inventoryBean.getBarcodes().getBarcode().isEmpty())
			{
				updateComp.setBarCode1(inventoryBean.getBarcodes().getBarcode().get(0).getCode());
				if (inventoryBean.getBarcodes().getBarcode().size() > 1)
				{
					updateComp.setBarCode2(inventoryBean.getBarcodes().getBarcode().get(1).getCode());
				}
			}

			// Null-safe unboxing: a missing Boolean in the report counts as false instead of
			// throwing on unboxing.
			boolean bleCapable = inventoryBean.isBleCapable() == null ? false : inventoryBean.isBleCapable();
			updateComp.setBleCapable(bleCapable);

			// bootPendingEncryption and hadEncryptedPartition describe the stored record,
			// hasEncryptedPartition describes the report; comparing the last two detects
			// encryption having gone away.
			boolean bootPendingEncryption = false;
			boolean hadEncryptedPartition = false;
			boolean hasEncryptedPartition = false;
			if (commDevice != null)
			{
				for (HardDrive disk : commDevice.getDisks())
				{
					for (HardDrivePartition partition : disk.getPartitions())
					{
						// The break only leaves the partition loop of the current stored disk;
						// later disks are still scanned and can still set hadEncryptedPartition.
						if (partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.PENDING)))
						{
							bootPendingEncryption = true;
							break;
						}
						else if (partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.ENCRYPTED)) || partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.ENCRYPTING)))
						{
							// A stored status of ENCRYPTED or ENCRYPTING marks the computer as
							// having had encryption before this report.
							hadEncryptedPartition = true;
						}
					}
				}
			}

			// Counters over reported partitions; eligiblePartitions counts only partitions on
			// disks whose type is "NO", and the two encryption counters count within that same
			// subset.
			int encryptingPartitions = 0;
			int encryptedPartitions = 0;
			int eligiblePartitions = 0;
			boolean bootEncrypted = false;
			// Each reported partition is matched to reported disks by device entry, ignoring case.
			// A partition whose parent entry matches no disk is not added at all, and one matching
			// two disks is added twice.
			for (Partition partition : inventoryBean.getPartitions().getPartition())
			{
				for (Disk disk : inventoryBean.getDisks().getDisk())
				{
					if (disk.getDevEntry().equalsIgnoreCase(partition.getParentDevEntry()))
					{
						HardDrivePartition hddp = new HardDrivePartition();
						hddp.setFileVault2Percent(partition.getFileVault2Percent());
						hddp.setFileVault2Status(partition.getFileVault2Status());
						hddp.setName(partition.getName());
						hddp.setPartitionType(partition.getPartitionType().value());
						hddp.setParentDevEntry(partition.getParentDevEntry());
						hddp.setPercentFull(partition.getPercentUsed());
						hddp.setSizeMB(partition.getSizeMB());

						if (partition.getFileVault2State() != null)
						{
							// The reported state enum is converted by its value string; a missing
							// state is recorded as UNKNOWN rather than left null.
							hddp.setFileVault2State(FileVault2State.fromString(partition.getFileVault2State().value()));
						}
						else
						{
							hddp.setFileVault2State(Computer.FileVault2State.UNKNOWN);
						}

						// LVM data if available
						if (!StringUtils.isEmpty(partition.getLvgUUID()))
						{
							// Each LVM identifier is copied only when non-empty, so an absent
							// value leaves the HardDrivePartition default in place.
							hddp.setLvgUUID(partition.getLvgUUID());
						}
						if (!StringUtils.isEmpty(partition.getLvUUID()))
						{
							hddp.setLvUUID(partition.getLvUUID());
						}
						if (!StringUtils.isEmpty(partition.getPvUUID()))
						{
							hddp.setPvUUID(partition.getPvUUID());
						}
						if (!StringUtils.isEmpty(partition.getLvfUUID()))
						{
							hddp.setLvfUUID(partition.getLvfUUID());
						}

						// LVM-managed means the lvf UUID has non-whitespace text; a
						// whitespace-only UUID is still copied by the isEmpty check above but
						// counts as not managed here.
						hddp.setLvmManaged(StringUtils.isNotBlank(partition.getLvfUUID()));

						// If boot partition, use this as main hard drive information.
						if (partition.getPartitionType() == PartitionType.BOOT)
						{
							// A BOOT partition fills the computer-level drive fields; if more than
							// one boot partition is reported, the last one processed wins.
							updateComp.setBootDrivePercentFull(partition.getPercentUsed());
							updateComp.setHardDriveSizeMB(disk.getSizeMB());
							// Available MB is computed from the percent and disk size just set on
							// updateComp, so the two setters above must run first.
							updateComp.setBootDriveAvailableMB(SizeUtils.inventorySizeUsedToMB(updateComp.getBootDrivePercentFull(), updateComp.getHardDriveSizeMB()));
							updateComp.setLvmManagedBootPartition(StringUtils.isNotBlank(partition.getLvfUUID()));
							// bootEncrypted is set from any boot partition, regardless of the disk
							// type check used for the eligible counters.
							if (partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.ENCRYPTED)))
							{
								bootEncrypted = true;
							}
							// Stored PENDING plus a reported 0 percent keeps the partition PENDING
							// and the flag true; with, say, 35 percent reported the partition
							// keeps its reported status and the flag is cleared, so it no longer
							// feeds the encrypting argument passed to updateFileVault2Info.
							if (bootPendingEncryption && partition.getFileVault2Percent() == 0)
							{
								hddp.setFileVault2Status(String.valueOf(Computer.FileVault2Status.PENDING));
							}
							else
							{
								// reset boolean for below calculations, encryption no longer pending
								bootPendingEncryption = false;
							}
						}
						// Only disks of this type are counted toward the computer-level FileVault
						// 2 status; the comparison ignores case.
						if (disk.getType().equalsIgnoreCase("NO"))
						{
							eligiblePartitions++;
							if (partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.ENCRYPTED)))
							{
								encryptedPartitions++;
							}
							else if (partition.getFileVault2Status().equals(String.valueOf(Computer.FileVault2Status.ENCRYPTING)))
							{
								encryptingPartitions++;
							}
						}

						// Any of ENCRYPTED, ENCRYPTING, PENDING or DECRYPTING counts as encryption
						// still present, on any disk type; partitions that matched no disk never
						// reach this check.
						if (partition.getFileVault2Status().equals(FileVault2Status.ENCRYPTED.getName()) || partition.getFileVault2Status().equals(FileVault2Status.ENCRYPTING.getName()) || partition.getFileVault2Status().equals(FileVault2Status.PENDING.getName()) || partition.getFileVault2Status().equals(FileVault2Status.DECRYPTING.getName()))
						{
							hasEncryptedPartition = true;
						}
						updateComp.addPartition(hddp);
					}
				}
			}
			// Encryption seen in the stored record but absent from the report clears the key type
			// and configuration and deletes the stored keys for this computer. A report with no
			// partitions at all also triggers this when the stored record had encryption.
			if (hadEncryptedPartition && !hasEncryptedPartition)
			{
				updateComp.setFileVault2KeyType(null);
				updateComp.setDiskEncryptionConfiguration("");
				FileVault2ComputerKeyHelper.deleteByComputerID(updateComp.getID());
			}
			// The cases are tried in order. With 3 eligible partitions: 0 encrypted gives
			// NOT_ENCRYPTED, 3 gives ALL_ENCRYPTED, 1 with the boot partition encrypted gives
			// BOOT_ENCRYPTED, and 2 gives SOME_ENCRYPTED. Partitions reported but none on an
			// eligible disk gives NOT_ENCRYPTED.
			if (inventoryBean.getPartitions().getPartition().isEmpty())
			{
				updateComp.setFileVault2Status(Computer.ComputerFileVault2Status.NOT_APPLICABLE);
			}
			else if (encryptedPartitions == 0)
			{
				updateComp.setFileVault2Status(Computer.ComputerFileVault2Status.NOT_ENCRYPTED);
			}
			else if (encryptedPartitions == eligiblePartitions)
			{
				updateComp.setFileVault2Status(Computer.ComputerFileVault2Status.ALL_ENCRYPTED);
			}
			else if (encryptedPartitions == 1 && bootEncrypted)
			{
				updateComp.setFileVault2Status(Computer.ComputerFileVault2Status.BOOT_ENCRYPTED);
			}
			else
			{
				updateComp.setFileVault2Status(Computer.ComputerFileVault2Status.SOME_ENCRYPTED);
			}

			updateComp.setBootRom(inventoryBean.getBootRom());
			updateComp.setBusSpeedMHZ(inventoryBean.getBusSpeedMHZ());
			updateComp.setCacheSizeKB(inventoryBean.getCacheSizeKB());
			// This value is replaced further down, where a non-positive reported ID falls back to
			// the stored one.
			updateComp.setDefaultSoftwareUpdateServerID(inventoryBean.getDefaultSoftwareUpdateServerID());

			// Smart status should be the first bad hdd encountered, or the last verified if none are bad.
			for (HardDrive disk : updateComp.getDisks())
			{
				// Disks with an empty SMART status are skipped. For statuses Verified, Failing,
				// Verified the loop stops at Failing. If every status is empty, no SMART status is
				// set on updateComp.
				if (disk.getSmartStatus().isEmpty())
				{
					continue;
				}
				else
				{
					updateComp.setSmartStatus(disk.getSmartStatus());
					if (!disk.getSmartStatus().equals("Verified"))
					{
						break;
					}
				}
			}

			// Stored client values are copied first, then the platform's reported values overwrite
			// them by ID. A report for any platform other than MAC or WINDOWS keeps only the
			// stored values.
			for (ComputerExtensionAttribute cea : commDevice.getExtensionAttributes())
			{
				updateComp.setExtensionAttributeValueOnClient(cea.getID(), cea.getValueOnClient());
			}

			if (inventoryBean.getPlatform() == Platform.MAC)
			{
				for (ExtensionAttribute ea : inventoryBean.getExtensionAttributes().getOsx())
				{
					updateComp.setExtensionAttributeValueOnClient(ea.getId(), ea.getValue());
				}
			}
			else if (inventoryBean.getPlatform() == Platform.WINDOWS)
			{
				for (ExtensionAttribute ea : inventoryBean.getExtensionAttributes().getWindows())
				{
					updateComp.setExtensionAttributeValueOnClient(ea.getId(), ea.getValue());
				}
			}

			// The connection's remote IP is used only when known; the IP the client reports about
			// itself is stored separately as the reported IP address.
			if (getRemoteIP() != null)
			{
				updateComp.setIpAddress(getRemoteIP());
			}

			updateComp.setJamfBinaryVersion(inventoryBean.getJamfBinaryVersion());

			// The response status timestamp goes through Date(long), so it is taken as epoch
			// milliseconds.
			updateComp.setLastReportDate(new Date(getResponseContent().getStatus().getTimestamp()));

			// Mac addresses: en0 is the primary, en1 the alternate
			List<MacAddress> macAddresses = getDeviceInformation().getMacAddresses().getMacAddress();
			// MAC addresses come from the device information, not the inventory bean. en0 is
			// formatted before storing, en1 is stored as received, and other interfaces are
			// ignored; if a name repeats, the last entry wins.
			for (MacAddress macAddress : macAddresses)
			{
				if (macAddress.getBsdName().equals("en0"))
				{
					updateComp.setMacAddress(com.pelreren.jss.utils.StringUtils.formatMACAddress(macAddress.getValue()));
				}
				else if (macAddress.getBsdName().equals("en1"))
				{
					updateComp.setAltMacAddress(macAddress.getValue());
				}
			}
			// Both certificates come from the device resolved for this request, not from the
			// report.
			updateComp.setDeviceCertificate(getDevice().getDeviceCertificate());

			updateComp.setMDMCertificate(getDevice().getMDMCertificate());

			updateComp.setMdmCertDirty(commDevice.isMDMCapable());

			updateComp.updateRequiresTokenUpdate(commDevice.isRequiresTokenUpdate());

			updateComp.setMake(inventoryBean.getMake());
			updateComp.setMasterPasswordSet(inventoryBean.isMasterPassword());
			updateComp.setModelIdentifier(inventoryBean.getModelIdentifier());
			updateComp.setName(inventoryBean.getComputerName());
			updateComp.setNicSpeed(inventoryBean.getNicSpeed());
			updateComp.setOpenRamSlots(inventoryBean.getOpenRamSlots());
			updateComp.setOperatingSystemBuild(inventoryBean.getOsBuild());
			updateComp.setOperatingSystemName(inventoryBean.getOsName());
			updateComp.setOperatingSystemVersion(inventoryBean.getOsVersion());
			updateComp.setOpticalDrive(inventoryBean.getOpticalDrive());
			updateComp.setPlatform(ComputerPlatform.fromBeanEnum(inventoryBean.getPlatform()));
			updateComp.setProcessorArchitecture(inventoryBean.getProcessorArchitecture());
			updateComp.setProcessorCount(inventoryBean.getProcessorCount());
			updateComp.setTotalCoreCount(inventoryBean.getTotalCoreCount());
			updateComp.setProcessorSpeedMHZ(inventoryBean.getProcessorSpeedMHZ());
			updateComp.setProcessorType(inventoryBean.getProcessorType());
			updateComp.setReportedIpAddress(inventoryBean.getReportedIP());
			updateComp.setSerialNumber(inventoryBean.getSerialNumber());
			updateComp.setServicePack(inventoryBean.getServicePack());
			updateComp.setSmcVersion(inventoryBean.getSmcVersion());
			updateComp.setTotalRamMB(inventoryBean.getTotalRamMB());
			updateComp.setReportTimeToGenerate(inventoryBean.getTotalSeconds());

			// If username/pass sent by client, then save sent username and password
			// if not, just save what is already there.
			if (inventoryBean.getSshUsername() != null && !inventoryBean.getSshUsername().isEmpty())
			{
				// A non-empty reported username replaces the stored one; null or empty keeps the
				// stored management username.
				updateComp.setManagementUsername(inventoryBean.getSshUsername());
			}
			else
			{
				updateComp.setManagementUsername(commDevice.getManagementUsername());
			}

			// Decided separately from the username, so one report can replace the password while
			// keeping the stored username, or the reverse.
			if (inventoryBean.getSshPassword() != null && !inventoryBean.getSshPassword().isEmpty())
			{
				updateComp.setManagementPassword(inventoryBean.getSshPassword());
			}
			else
			{
				updateComp.setManagementPassword(commDevice.getManagementPassword());
			}

			updateComp.updateManagedState();

			// The push token and push magic are never taken from the report; they are carried over
			// from the stored record.
			updateComp.setApnToken(commDevice.getPushToken());
			updateComp.setPushMagic(commDevice.getPushMagic());

			// A positive reported ID wins; zero or negative keeps the stored one. For example,
			// reported 0 and stored 4 leaves 4. The NetBoot and software update server IDs below
			// follow the same rule.
			if (inventoryBean.getDefaultFileServerID() > 0)
			{
				updateComp.setDefaultDistributionPointID(inventoryBean.getDefaultFileServerID());
			}
			else
			{
				updateComp.setDefaultDistributionPointID(commDevice.getDefaultDistributionPointID());
			}

			if (inventoryBean.getDefaultNetBootServerID() > 0)
			{
				updateComp.setDefaultNetBootServerID(inventoryBean.getDefaultNetBootServerID());
			}
			else
			{
				updateComp.setDefaultNetBootServerID(commDevice.getDefaultNetBootServerID());
			}

			if (inventoryBean.getDefaultSoftwareUpdateServerID() > 0)
			{
				updateComp.setDefaultSoftwareUpdateServerID(inventoryBean.getDefaultSoftwareUpdateServerID());
			}
			else
			{
				updateComp.setDefaultSoftwareUpdateServerID(commDevice.getDefaultSoftwareUpdateServerID());
			}

			// Tags are parsed only when the collection settings ask for them. A tag that throws
			// SWIDException is logged and skipped, and the remaining tags are still added.
			if (collectionPreferences.isIncludeSWID())
			{
				List<byte[]> tags = requestContent.getCommandData().getComputerInventory().getSoftwareIdentificationTags().getTag();
				if (tags != null)
				{
					for (byte[] tag : tags)
					{
						try
						{
							SoftwareIdentificationTag bean = new SoftwareIdentificationTag(tag);
							updateComp.getSoftwareIdentificationTags().add(bean);
						}
						catch (SWIDException e)
						{
							jamfLog.error("Error parsing software identification tags", e);
						}
					}
				}
			}

			// Must run after the ID and extension attributes are set above, since
			// buildLocationInfoList looks up stored location data by ID and passes the extension
			// attributes to LDAP lookups.
			updateComp.setLocationInformation(buildLocationInfoList(inventoryBean, updateComp));

			// Applications
			jamfLog.debug("Device ID " + updateComp.getID() + ": Applications (device before Recon) - " + updateComp.getApplications().size());
			// The list on the new Computer starts out empty, so after this call it holds exactly
			// the reported applications.
			updateComp.getApplications().addAll(buildApplicationList(inventoryBean, updateComp));

			// Check whether App Store apps were removed or added. If any were, deal with DAS statuses
			List<ComputerApplication> removedApplications = new ArrayList<ComputerApplication>(commDevice.getApplications());
			// removeAll relies on ComputerApplication equality: removed means stored minus
			// reported, and new means reported minus stored. Unchanged entries appear in neither
			// list.
			removedApplications.removeAll(updateComp.getApplications());
			List<ComputerApplication> newApplications = new ArrayList<ComputerApplication>(updateComp.getApplications());
			newApplications.removeAll(commDevice.getApplications());

			if (!removedApplications.isEmpty() || !newApplications.isEmpty())
			{
				// Retrieve MacApp list and save off info that's used by subsequent code
				Map<String, MacApp> appsByBundleId = new HashMap<String, MacApp>();
				// The MacApp list is fetched only when the application set changed. Apps are keyed
				// by bundle ID, and if two share one, the later app overwrites the earlier.
				for (MacApp app : MacAppHelper.getMacApps())
				{
					appsByBundleId.put(app.getBundleID(), app);
				}

				// Removed apps: for any App Store app, clear out any Device App Store status
				for (ComputerApplication app : removedApplications)
				{
					// Only App Store apps whose bundle ID matches a known MacApp affect deployment
					// status: removed ones have their queue status deleted, and new ones are
					// marked "Installed".
					if (app.isMacAppStore())
					{
						MacApp macApp = appsByBundleId.get(app.getBundleIdentifier());
						if (macApp != null)
						{
							AppDeployment.deleteStatusForAppDeploymentQueue(updateComp, macApp.getID());
						}
					}
				}

				// New apps: for any App Store app, mark status as Installed
				for (ComputerApplication app : newApplications)
				{
					if (app.isMacAppStore())
					{
						MacApp macApp = appsByBundleId.get(app.getBundleIdentifier());
						if (macApp != null)
						{
							AppDeployment.updateStatusForAppDeploymentQueue(updateComp, macApp.getID(), "Installed");
						}
					}
				}
			}
			jamfLog.debug("Device ID " + updateComp.getID() + ": Applications (device after Recon) - " + updateComp.getApplications().size());

			updateComp.getFonts().addAll(buildFontList(inventoryBean));
			updateComp.getPlugins().addAll(buildPluginList(inventoryBean));
			// Receipts and services are tagged with this computer's ID as they are built, unlike
			// fonts, plugins and printers.
			updateComp.addPackageReceipts(buildPackageReceiptList(updateComp.getID(), inventoryBean));

			// Printers
			updateComp.getPrinters().addAll(buildPrinterList(inventoryBean));

			// Running Services
			Collection<RunningService> services = buildServicesList(updateComp.getID(), inventoryBean);
			jamfLog.debug("Device ID " + updateComp.getID() + ": Running Services (device before Recon) - " + updateComp.getRunningServices().size());
			jamfLog.debug("Device ID " + updateComp.getID() + ": Running Services (from Recon) - " + services.size());
			updateComp.getRunningServices().addAll(services);
			jamfLog.debug("Device ID " + updateComp.getID() + ": Running Services (device after Recon) - " + updateComp.getRunningServices().size());

			// Local accounts must be added before updateFileVault2Info, which marks FileVault 2
			// users among getLocalUserAccounts.
			updateComp.getLocalUserAccounts().addAll(buildUserAccountList(inventoryBean));
			// True when stored pending boot encryption survived the boot partition check above, or
			// when any eligible reported partition is ENCRYPTING.
			updateFileVault2Info(updateComp, inventoryBean, bootPendingEncryption || encryptingPartitions > 0);
			updateComp.getSoftwareUpdates().addAll(buildSoftwareUpdateList(inventoryBean, updateComp.getID()));
			// Writes mobile device records directly, before the computer itself is saved, so those
			// updates happen even if updateWithReport fails later.
			updateSyncedMobileDevices(inventoryBean, updateComp);
			updateComp.getApplicationUsageLogs().addAll(buildApplicationUsageLogList(inventoryBean));
			updateComp.getCachedPackages().addAll(buildCachedPackageList(inventoryBean));

			inventoryOutput.setComputerID(updateComp.getID());

			// Only a successful save fills the response. A failed save throws
			// CRUDOperationException, leaving the response command data without inventory. MDM
			// follow-up is sent for Mac reports only.
			if (updateComp.updateWithReport(getUser()))
			{
				getResponseContent().getCommandData().setComputerInventory(inventoryOutput);
				if (inventoryBean.getPlatform() == Platform.MAC)
				{
					ComputerHelper.requestMDMInventoryUpdate(null, updateComp);
					MdmApnsConnectionHelper.sendCheckInNotification(updateComp);
				}
			}
			else
			{
				throw new CRUDOperationException();
			}

		}
		else
		{
			throw new DeviceNotFoundException("The requested device could not be found");
		}
		// return responseContent to ensure it gets transmitted back
		return CollectionUtils.arrayListWithObjects(getResponseContent());
	}

	/**
	 * A null cached-packages container yields an empty list; only the name is copied into each
	 * Package.
	 */
	protected static Collection<? extends Package> buildCachedPackageList(ComputerInventoryRequest inventoryBean)
	{
		List<Package> cachedPackages = new ArrayList<Package>();
		if (inventoryBean.getCachedPackages() != null)
		{
			for (CachedPackage commCachedPackage : inventoryBean.getCachedPackages().getCachedPackage())
			{
				Package cachedPackage = new Package();
				cachedPackage.setName(commCachedPackage.getName());
				cachedPackages.add(cachedPackage);
			}
		}
		return cachedPackages;
	}

	/**
	 * Updates the FileVault 2 information on the computer record and on its stored FileVault 2 keys
	 */
	protected void updateFileVault2Info(Computer updateComp, ComputerInventoryRequest inventoryBean, boolean encryptingPartitions)
	{
		// Defaults used when the report has no FileVault 2 section or a value is missing: status
		// UNKNOWN, no institutional key, no users, and an empty eligibility message.
		Computer.FileVault2ValidStatus status = Computer.FileVault2ValidStatus.UNKNOWN;
		Boolean institutionalKeyPresent = false;
		List<String> users = new ArrayList<String>();
		String eligibilityMessage = "";

		if (inventoryBean.getFileVault2Information() != null)
		{
			if (inventoryBean.getFileVault2Information().getIndividualKeyStatus() != null)
			{
				// The reported individual key status string is mapped onto the computer's
				// valid-status enum.
				status = Computer.FileVault2ValidStatus.findByRecoveryKeyStatus(inventoryBean.getFileVault2Information().getIndividualKeyStatus());
			}

			if (inventoryBean.getFileVault2Information().isInstitutionalKeyPresent() != null)
			{
				institutionalKeyPresent = inventoryBean.getFileVault2Information().isInstitutionalKeyPresent();
			}

			if (inventoryBean.getFileVault2Information().getUsers() != null)
			{
				for (String user : inventoryBean.getFileVault2Information().getUsers().getUsername())
				{
					users.add(user);
				}
			}

			if (inventoryBean.getFileVault2Information().getFileVault2EligibilityMessage() != null)
			{
				eligibilityMessage = inventoryBean.getFileVault2Information().getFileVault2EligibilityMessage();
			}
		}

		// The individual key status does not apply to an institutional key
		if (updateComp.getFileVault2KeyType() == FileVault2KeyType.INSTITUTIONAL)
		{
			// An institutional key type overrides any reported individual status. The key type
			// here is the stored one, or null if it was cleared because encryption disappeared.
			status = Computer.FileVault2ValidStatus.NOT_APPLICABLE;
			updateComp.setFileVault2Verified(Computer.FileVault2ValidStatus.NOT_APPLICABLE);
		}

		// Each stored key for this computer is written back only when its status or institutional
		// flag differs, so unchanged keys cause no update call.
		List<FileVault2ComputerKey> keys = FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(updateComp, null);

		for (FileVault2ComputerKey key : keys)
		{
			boolean changed = false;
			if (key.getStatus() != status)
			{
				key.setStatus(status);
				changed = true;
			}
			if (key.isInstitutionalKeyPresent() != institutionalKeyPresent)
			{
				key.setInstitutionalKeyPresent(institutionalKeyPresent);
				changed = true;
			}
			if (changed)
			{
				key.update(null);
			}
		}

		// The computer-level fields always receive the final status, even when no keys exist.
		updateComp.setFileVault2Verified(status);
		updateComp.setFileVault2InstitutionalKeyPresent(institutionalKeyPresent);
		updateComp.setFileVault2Users(users);
		updateComp.setFileVault2EligibilityMessage(eligibilityMessage);

		// An account is marked only on an exact, case-sensitive username match; unmatched accounts
		// are not set here and keep whatever flag they were built with.
		for (LocalUserAccount account : updateComp.getLocalUserAccounts())
		{
			for (String user : updateComp.getFileVault2Users())
			{
				if (account.getUsername().equals(user))
				{
					account.setFileVault2Enabled(true);
					break;
				}
			}
		}
	}

	/**
	 * One ApplicationUsage per usage report. The name is the report's last path component, and the
	 * log date is converted from an epoch value through DateUtils.
	 */
	protected static Collection<? extends ApplicationUsage> buildApplicationUsageLogList(ComputerInventoryRequest inventoryBean)
	{
		List<ApplicationUsage> appUsageLogs = new ArrayList<ApplicationUsage>();
		for (UsageReport commUsageReport : inventoryBean.getUsageReports().getReport())
		{
			ApplicationUsage usageLog = new ApplicationUsage();
			usageLog.setApplicationName(commUsageReport.getLastPathComponent());
			usageLog.setApplicationPath(commUsageReport.getPath());
			usageLog.setApplicationVersion(commUsageReport.getVersion());
			usageLog.setLogDate(DateUtils.getGCFromEpoch(commUsageReport.getDate()));
			usageLog.setMinutesForeground(commUsageReport.getForemost());
			usageLog.setMinutesOpen(commUsageReport.getOpen());
			usageLog.setUsername(commUsageReport.getUsername());

			appUsageLogs.add(usageLog);
		}
		return appUsageLogs;
	}

	protected static void updateSyncedMobileDevices(ComputerInventoryRequest inventoryBean, Computer associatedComputer)
	{
		// Only devices with a non-blank identifier and a positive last backup date are used;
		// identifiers that match no stored mobile device are skipped.
		for (MobileDevice commMobileDevice : inventoryBean.getMobileDevices().getMobileDevice())
		{
			if (StringUtils.isNotBlank(commMobileDevice.getDeviceIdentifier()) && commMobileDevice.getLastBackupDate() > 0)
			{
				MobileDeviceShell mds = MobileDeviceHelper.getMobileDevicesByUdid(commMobileDevice.getDeviceIdentifier());
				if (mds != null)
				{
					// The lookup by UDID returns a shell; the full device is then loaded by its ID
					// so that it can be updated and saved.
					com.pelreren.jss.objects.mobiledevice.MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(mds.getID());
					md.setLastBackupDate(DateUtils.getGCFromEpoch(commMobileDevice.getLastBackupDate()));
					md.setComputerID(associatedComputer.getID());
					// A failed save is not raised; it is logged, and only when trace logging is
					// enabled.
					boolean updateSucceeded = md.update(null);
					if (jamfLog.isTraceEnabled() && !updateSucceeded)
					{
						jamfLog.trace("Synced mobile device backup date update failed for udid: " + commMobileDevice.getDeviceIdentifier() + " and date: " + commMobileDevice.getLastBackupDate());
					}
				}
			}
		}
	}

	/**
	 * Each update carries the computer ID passed in, along with the reboot and recommended flags
	 * from the report.
	 */
	protected static Collection<? extends SoftwareUpdate> buildSoftwareUpdateList(ComputerInventoryRequest inventoryBean, int compId)
	{
		List<SoftwareUpdate> softwareUpdates = new ArrayList<SoftwareUpdate>();
		for (InventorySoftwareUpdate communicationSWUpdate : inventoryBean.getSoftwareUpdates().getUpdate())
		{
			SoftwareUpdate update = new SoftwareUpdate();
			update.setComputerId(compId);
			update.setDisplayName(communicationSWUpdate.getDisplayName());
			update.setName(communicationSWUpdate.getName());
			update.setVersion(communicationSWUpdate.getVersion());
			update.setRestartRequired(communicationSWUpdate.isRequiresReboot());
			update.setRecommended(communicationSWUpdate.isRecommended());
			softwareUpdates.add(update);
		}

		return softwareUpdates;
	}

	/**
	 * Builds UserAccount list for inventory record
	 */
	protected static Collection<? extends LocalUserAccount> buildUserAccountList(ComputerInventoryRequest inventoryBean)
	{
		List<LocalUserAccount> userAccounts = new ArrayList<LocalUserAccount>();
		for (UserAccount communicationAccount : inventoryBean.getUserAccounts().getAccount())
		{
			LocalUserAccount lua = new LocalUserAccount();
			lua.setAdmin(communicationAccount.isAdmin());
			lua.setFileVault1Enabled(communicationAccount.isUsingFileVault());
			lua.setHomeDirectory(communicationAccount.getHomeDirectory());
			lua.setHomeDirectorySizeMB(communicationAccount.getHomeDirectorySizeMB());
			lua.setRealname(communicationAccount.getRealName());
			lua.setUserID(communicationAccount.getUniqueID());
			lua.setUsername(communicationAccount.getUserName());
			userAccounts.add(lua);
		}

		return userAccounts;
	}

	/**
	 * Creates the services list for the inventory container
	 */
	protected static Collection<RunningService> buildServicesList(Integer id, ComputerInventoryRequest inventoryBean)
	{
		List<RunningService> runningServices = new ArrayList<RunningService>();
		for (Service communicationService : inventoryBean.getServices().getService())
		{
			RunningService service = new RunningService();
			service.setServiceName(communicationService.getName());
			service.setComputerId(id);
			runningServices.add(service);
		}

		return runningServices;

	}

	/**
	 * The printer's model from the report is stored as its type.
	 */
	protected static Collection<? extends Printer> buildPrinterList(ComputerInventoryRequest inventoryBean)
	{
		List<Printer> printers = new ArrayList<Printer>();
		for (InventoryPrinter commInventoryPrinter : inventoryBean.getPrinters().getPrinter())
		{
			Printer printer = new Printer();
			printer.setLocation(commInventoryPrinter.getLocation());
			printer.setPrinterName(commInventoryPrinter.getName());
			printer.setType(commInventoryPrinter.getModel());
			printer.setUri(commInventoryPrinter.getUri());

			printers.add(printer);
		}
		return printers;
	}

	/**
	 * Each receipt carries the computer ID passed in, along with its name and type.
	 */
	protected static Collection<PackageReceipt> buildPackageReceiptList(int updateCompId, ComputerInventoryRequest inventoryBean)
	{
		List<PackageReceipt> packageReceipts = new ArrayList<PackageReceipt>();
		for (Receipt communicationPackageReceipt : inventoryBean.getReceipts().getReceipt())
		{
			PackageReceipt receipt = new PackageReceipt();
			receipt.setPackageReceiptName(communicationPackageReceipt.getName());
			receipt.setType(communicationPackageReceipt.getType());
			receipt.setComputerId(updateCompId);
			packageReceipts.add(receipt);
		}
		return packageReceipts;
	}

	protected static Collection<? extends ComputerPlugin> buildPluginList(ComputerInventoryRequest inventoryBean)
	{
		List<ComputerPlugin> installedPlugins = new ArrayList<ComputerPlugin>();
		for (Plugin communicationPlugin : inventoryBean.getPlugins().getPlugin())
		{
			ComputerPlugin plugin = new ComputerPlugin();
			plugin.setName(communicationPlugin.getName());
			plugin.setPath(communicationPlugin.getPath());
			plugin.setVersion(communicationPlugin.getVersion());
			installedPlugins.add(plugin);
		}
		return installedPlugins;
	}

	/**
	 * Disks are built without partitions; processContent adds partitions separately through
	 * addPartition after matching them by device entry.
	 */
	protected static List<HardDrive> buildHardDriveList(ComputerInventoryRequest inventoryBean)
	{
		List<HardDrive> hardDriveList = new ArrayList<HardDrive>();
		for (Disk disk : inventoryBean.getDisks().getDisk())
		{
			HardDrive hdd = new HardDrive();
			hdd.setDevEntry(disk.getDevEntry());
			hdd.setModel(disk.getModel());
			hdd.setRevision(disk.getRevision());
			hdd.setSerialNumber(disk.getSerialNumber());
			hdd.setSizeMB(disk.getSizeMB());
			hdd.setSmartStatus(disk.getSmartStatus());
			hdd.setType(disk.getType());
			hardDriveList.add(hdd);
		}
		return hardDriveList;
	}

	/**
	 * Name, path and version are copied for each reported font.
	 */
	protected static Collection<? extends ComputerFont> buildFontList(ComputerInventoryRequest inventoryBean)
	{
		List<ComputerFont> installedFonts = new ArrayList<ComputerFont>();
		for (Font communicationFont : inventoryBean.getFonts().getFont())
		{
			ComputerFont font = new ComputerFont();
			font.setName(communicationFont.getName());
			font.setPath(communicationFont.getPath());
			font.setVersion(communicationFont.getVersion());
			installedFonts.add(font);
		}
		return installedFonts;
	}

	protected static Collection<? extends ComputerApplication> buildApplicationList(ComputerInventoryRequest inventoryBean, Computer comp)
	{
		List<ComputerApplication> installedApps = new ArrayList<ComputerApplication>();

		// A null computer is tolerated here; -1 is used only in the debug message.
		int computerID = comp != null ? comp.getID() : -1;
		jamfLog.debug("Device ID " + computerID + ": Applications (from Recon) - " + inventoryBean.getApplications().getApplication().size());

		for (Application communicationApp : inventoryBean.getApplications().getApplication())
		{
			ComputerApplication app = new ComputerApplication();
			app.setBundleIdentifier(communicationApp.getBundleID());
			app.setMacAppStore(communicationApp.isMacAppStore());
			app.setName(communicationApp.getName());
			app.setPath(communicationApp.getPath());
			app.setSizeMB(communicationApp.getSizeMB());
			app.setVersion(communicationApp.getVersion());
			installedApps.add(app);
		}

		return installedApps;
	}

	protected static LocationInformation buildLocationInfoList(ComputerInventoryRequest inventoryBean, Computer updateComp)
	{
		// Starts from the stored location information for this ID, or from an empty one. Each
		// reported text field below replaces the stored value only when non-blank after trimming.
		LocationInformation li = ComputerHelper.getComputerLocationInformation(updateComp.getID());

		if (li == null)
		{
			li = new LocationInformation();
		}

		if (!inventoryBean.getBuilding().trim().isEmpty())
		{
			BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
			// Building and department are resolved by name through the Spring-provided helpers
			// rather than stored as raw text.
			li.setBuilding(buildingHelper.getBuildingByName(inventoryBean.getBuilding()));
		}
		if (!inventoryBean.getDepartment().trim().isEmpty())
		{
			DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
			li.setDepartment(departmentHelper.getDepartmentByName(inventoryBean.getDepartment()));
		}
		// A reported LDAP server ID of -1 leaves the stored value.
		if (inventoryBean.getLdapServerID() != -1)
		{
			li.setLDAPServerID(inventoryBean.getLdapServerID());
		}
		if (!inventoryBean.getEmail().trim().isEmpty())
		{
			li.setEmail(inventoryBean.getEmail());
		}
		if (!inventoryBean.getPhone().trim().isEmpty())
		{
			li.setPhone(inventoryBean.getPhone());
		}
		if (!inventoryBean.getPosition().trim().isEmpty())
		{
			li.setPosition(inventoryBean.getPosition());
		}
		if (!inventoryBean.getRealname().trim().isEmpty())
		{
			li.setRealname(inventoryBean.getRealname());
		}
		if (!inventoryBean.getRoom().trim().isEmpty())
		{
			li.setRoom(inventoryBean.getRoom());
		}

		// The user ID is a string here, and "-1" leaves the stored UID unchanged.
		if (inventoryBean.getUserID() != null && !"-1".equals(inventoryBean.getUserID()))
		{
			li.setUid("" + inventoryBean.getUserID());
		}

		if (!inventoryBean.getEndUsername().trim().isEmpty())
		{
			li.setUsername(inventoryBean.getEndUsername());
		}

		// Now that we have most of the information, look up users
		if (ComputerInventoryCollectionHelper.getComputerInventoryCollection().isUpdateLDAPInfoOnComputerInventorySubmissions())
		{
			LDAPObject userObject = null;

			// Lookup order: UID when non-blank and not "0"; otherwise the reported end username;
			// otherwise the username already held in li. For example, UID "0" with no reported
			// username but a stored username looks up by the stored username.
			if (StringUtils.isNotBlank(li.getUid()) && !"0".equals(li.getUid()))
			{
				userObject = LDAPLookupHelper.lookupUserByUID(li.getUid());
			}
			else if (!inventoryBean.getEndUsername().isEmpty())
			{
				userObject = LDAPLookupHelper.lookupUserByUsername(inventoryBean.getEndUsername(), updateComp.getExtensionAttributes());
				jamfLog.debug("Lookup for user: " + inventoryBean.getEndUsername() + " (bean contained username)");
			}
			else if (li != null && li.getUsername() != null && !li.getUsername().isEmpty())
			{
				userObject = LDAPLookupHelper.lookupUserByUsername(li.getUsername(), updateComp.getExtensionAttributes());
				jamfLog.debug("Lookup for user: " + li.getUsername() + " (needed location lookup)");
			}

			if (userObject != null)
			{
				// The LDAP-derived location has li merged into it and then replaces li, so the
				// returned object is the LDAP one.
				LocationInformation li2 = userObject.toLocationInformation();
				li2.mergeLocationInformation(li);
				li = li2;
			}
		}

		// These two updates run whether or not the LDAP lookup is enabled or finds a user.
		NetworkSegmentHelper.updateComputerNetworkSegmentRetrieveCriteria(updateComp);

		UserHelper.updateUserForObjectWithLocation(updateComp, li);

		return li;
	}

	@Override
	public EventType getAfterEventNotification()
	{
		// Reads the updateComp set by processContent, so this is meaningful only after
		// processContent has run on this instance.
		return new ComputerInventoryCompleted(updateComp.getEventObject());
	}
}
