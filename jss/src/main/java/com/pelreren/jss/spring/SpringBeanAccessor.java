/*
 * Declares one getter for each Spring-managed service, helper or DataSource that code outside
 * Spring needs, so that code can fetch them through SpringBridge.beans() without depending on
 * Spring itself. SpringBridge looks the implementation up by this interface type, so the context
 * must hold exactly one bean implementing it. Adding a dependency means adding a getter here, plus
 * an injected field and an overriding getter in SpringBeanAccessorImpl.
 */
package com.pelreren.jss.spring;

import com.pelreren.jss.core.service.PatchService;
import com.pelreren.jss.dal.cache.service.CacheFlushingService;
import com.pelreren.jss.dal.configuration.helper.MemcachedConnectionHelper;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationService;
import com.pelreren.jss.dal.configuration.service.JssCacheConfigurationSynchronizationService;
import com.pelreren.jss.dal.configuration.service.JssCacheTypeVerificationService;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignmentHelper;
import com.pelreren.jss.objects.audit.JSSAuditHelper;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.byoprofile.BYOProfileHelper;
import com.pelreren.jss.objects.byoprofileconfiguration.BYOProfileConfigurationHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDriveHelper;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartitionHelper;
import com.pelreren.jss.objects.computer.packagereceipt.PackageReceiptHelper;
import com.pelreren.jss.objects.computer.runningservice.RunningServiceHelper;
import com.pelreren.jss.objects.computer.softwareupdate.SoftwareUpdateHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionHelper;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.jsam.JsamCommandFactory;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.webhook.WebhookHelper;

import javax.sql.DataSource;

public interface SpringBeanAccessor
{
    /**
     * The cache-related getters come first: MemcachedConnectionHelper, then the JssCache
     * configuration, type verification and synchronization services, then CacheFlushingService.
     */
    MemcachedConnectionHelper getMemcachedConnectionHelper();

    JssCacheConfigurationService getJssCacheConfigurationService();

    JssCacheTypeVerificationService getJssCacheTypeVerificationService();

    JssCacheConfigurationSynchronizationService getJssCacheConfigurationSynchronizationService();

    CacheFlushingService getCacheFlushingService();

    AttachmentAssignmentHelper getAttachmentAssignmentHelper();

    HardDriveHelper getHardDriveHelper();

    BuildingHelper getBuildingHelper();

    BYOProfileConfigurationHelper getBYOProfileConfigurationHelper();

    BYOProfileHelper getBYOProfileHelper();

    DepartmentHelper getDepartmentHelper();

    DirectoryBindingHelper getDirectoryBindingHelper();

    DockItemHelper getDockItemHelper();

    FileAttachmentHelper getFileAttachmentHelper();

    GSXConnectionHelper getGSXConnectionHelper();

    IBeaconHelper getIBeaconHelper();

    JSSAuditHelper getJSSAuditHelper();

    JSSServerURLHelper getJSSServerURLHelper();
 
    PackageReceiptHelper getPackageReceiptHelper();
 
    PrinterHelper getPrinterHelper();
 
    RunningServiceHelper getRunningServiceHelper();
 
    /**
     * Returns the DataSource bean from the context, so code outside Spring can open database
     * connections through the same object the Spring beans are given.
     */
    DataSource getDataSource();

    HardDrivePartitionHelper getHardDrivePartitionHelper();

    LpsServerSettingsHelper getLpsServerSettingsHelper();

    /**
     * JsamHelper and JsamCommandFactory are separate beans with separate getters, and callers
     * fetch each one independently.
     */
    JsamHelper getJsamHelper();

    JsamCommandFactory getJsamCommandFactory();

    WebhookHelper getWebhookHelper();

    SoftwareUpdateHelper getSoftwareUpdateHelper();

    /**
     * PatchService comes from the core service package, unlike the helpers from the objects
     * packages, but is reached the same way.
     */
    PatchService getPatchService();
}
