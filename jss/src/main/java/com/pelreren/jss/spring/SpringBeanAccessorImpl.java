/*
 * Implements SpringBeanAccessor as a Spring component whose fields are filled by @Autowired field
 * injection, and each getter returns its field unchanged. Injection happens after construction, so
 * a getter returns null only on an instance created outside Spring. Inside the context every field
 * is required, so a missing or ambiguous bean stops the context from starting.
 * SpringBridge.beans() finds this class by its interface type.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered through component scanning. It must remain the only SpringBeanAccessor bean, because
 * a by-type lookup of the interface fails when more than one bean matches.
 */
@Component
public class SpringBeanAccessorImpl implements SpringBeanAccessor
{
    @Autowired
    private MemcachedConnectionHelper memcachedConnectionHelper;

    @Autowired
    private JssCacheConfigurationService jssCacheConfigurationService;

    @Autowired
    private JssCacheTypeVerificationService jssCacheTypeVerificationService;

    @Autowired
    private JssCacheConfigurationSynchronizationService jssCacheConfigurationSynchronizationService;

    /**
     * The cache services above and the object helpers below are injected the same way; Spring
     * decides the order in which they are created, not the order of these fields.
     */
    @Autowired
    private CacheFlushingService cacheFlushingService;

    /**
     * Injected by type like the helpers, so the context must expose a single DataSource bean or
     * mark one as primary.
     */
    @Autowired
    private DataSource dataSource;

    @Autowired
    private BuildingHelper buildingHelper;

    @Autowired
    private IBeaconHelper iBeaconHelper;

    @Autowired
    private DepartmentHelper departmentHelper;

    @Autowired
    private DirectoryBindingHelper directoryBindingHelper;

    @Autowired
    private JSSAuditHelper jssAuditHelper;

    @Autowired
    private FileAttachmentHelper fileAttachmentHelper;

    @Autowired
    private RunningServiceHelper runningServiceHelper;

    @Autowired
    private DockItemHelper dockItemHelper;

    @Autowired
    private PrinterHelper printerHelper;

    @Autowired
    private WebhookHelper webhookHelper;

    @Autowired
    private AttachmentAssignmentHelper attachmentAssignmentHelper;

    @Autowired
    private BYOProfileHelper byoProfileHelper;

    @Autowired
    private GSXConnectionHelper gsxConnectionHelper;

    @Autowired
    private BYOProfileConfigurationHelper byoProfileConfigurationHelper;

    @Autowired
    private JSSServerURLHelper jssServerURLHelper;

    @Autowired
    private HardDriveHelper hardDriveHelper;

    @Autowired
    private PackageReceiptHelper packageReceiptHelper;

    @Autowired
    private HardDrivePartitionHelper hardDrivePartitionHelper;

    @Autowired
    private JsamHelper jsamHelper;

    /**
     * The factory is injected independently of JsamHelper, and neither getter relies on the other.
     */
    @Autowired
    private JsamCommandFactory jsamCommandFactory;

    @Autowired
    private LpsServerSettingsHelper lpsServerSettingsHelper;

    @Autowired
    private SoftwareUpdateHelper softwareUpdateHelper;

    @Autowired
    private PatchService patchService;

    /**
     * Each getter returns the same field reference on every call, so all callers of this accessor
     * share whatever instance Spring injected.
     */
    @Override
    public MemcachedConnectionHelper getMemcachedConnectionHelper()
    {
        return this.memcachedConnectionHelper;
    }

    @Override
    public JssCacheConfigurationService getJssCacheConfigurationService()
    {
        return jssCacheConfigurationService;
    }

    @Override
    public JssCacheTypeVerificationService getJssCacheTypeVerificationService()
    {
        return jssCacheTypeVerificationService;
    }

    @Override
    public JssCacheConfigurationSynchronizationService getJssCacheConfigurationSynchronizationService()
    {
        return jssCacheConfigurationSynchronizationService;
    }

    @Override
    public CacheFlushingService getCacheFlushingService()
    {
        return cacheFlushingService;
    }

    /**
     * The DataSource is returned directly, so callers that open connections from it must close
     * them themselves.
     */
    @Override
    public DataSource getDataSource()
    {
        return dataSource;
    }

    @Override
    public PackageReceiptHelper getPackageReceiptHelper()
    {
        return packageReceiptHelper;
    }

    @Override
    public BYOProfileHelper getBYOProfileHelper()
    {
        return byoProfileHelper;
    }

    @Override
    public BYOProfileConfigurationHelper getBYOProfileConfigurationHelper()
    {
        return byoProfileConfigurationHelper;
    }

    @Override
    public JSSServerURLHelper getJSSServerURLHelper()
    {
        return jssServerURLHelper;
    }

    @Override
    public IBeaconHelper getIBeaconHelper()
    {
        return iBeaconHelper;
    }

    @Override
    public BuildingHelper getBuildingHelper()
    {
        return buildingHelper;
    }

    @Override
    public DirectoryBindingHelper getDirectoryBindingHelper()
    {
        return directoryBindingHelper;
    }

    @Override
    public DepartmentHelper getDepartmentHelper()
    {
        return departmentHelper;
    }

    @Override
    public PrinterHelper getPrinterHelper()
    {
        return printerHelper;
    }

    @Override
    public WebhookHelper getWebhookHelper()
    {
        return webhookHelper;
    }

    @Override
    public JSSAuditHelper getJSSAuditHelper()
    {
        // Some getters read the field through this and some do not; either way the result is the
        // same field.
        return this.jssAuditHelper;
    }

    @Override
    public JsamHelper getJsamHelper()
    {
        return this.jsamHelper;
    }

    @Override
    public FileAttachmentHelper getFileAttachmentHelper()
    {
        return fileAttachmentHelper;
    }

    @Override
    public RunningServiceHelper getRunningServiceHelper()
    {
        return runningServiceHelper;
    }

    @Override
    public JsamCommandFactory getJsamCommandFactory()
    {
        return this.jsamCommandFactory;
    }

    @Override
    public AttachmentAssignmentHelper getAttachmentAssignmentHelper()
    {
        return this.attachmentAssignmentHelper;
    }

    @Override
    public DockItemHelper getDockItemHelper()
    {
        return dockItemHelper;
    }

    @Override
    public HardDriveHelper getHardDriveHelper()
    {
        return hardDriveHelper;
    }

    @Override
    public HardDrivePartitionHelper getHardDrivePartitionHelper()
    {
        return this.hardDrivePartitionHelper;
    }

    @Override
    public GSXConnectionHelper getGSXConnectionHelper()
    {
        return this.gsxConnectionHelper;
    }

    @Override
    public LpsServerSettingsHelper getLpsServerSettingsHelper()
    {
        return this.lpsServerSettingsHelper;
    }

    @Override
    public SoftwareUpdateHelper getSoftwareUpdateHelper()
    {
        return softwareUpdateHelper;
    }

    @Override
    public PatchService getPatchService()
    {
        // The getters here are not in the interface's order, which Java does not require, so match
        // new getters to the interface by name rather than by position.
        return patchService;
    }
}
