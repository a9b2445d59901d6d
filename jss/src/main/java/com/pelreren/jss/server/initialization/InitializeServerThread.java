/*
 * Runs the server's start-up sequence on a background thread and answers web requests while that
 * sequence is running or after it has stopped on an error. run() reads the XML settings files,
 * checks the crypto policy and any errors recorded during Spring start-up, connects the database,
 * verifies the schema, builds the URL-to-handler maps, fills and refreshes every helper cache in
 * dependency order, and then starts the monitors and scheduled jobs. Progress, warnings and
 * failures are stored as attributes on one static ServletContext. The static request handlers read
 * those attributes to choose a startup, error or setup-assistant page. The constructor must run
 * before any static method, because every one of them uses the context field it assigns.
 */
package com.pelreren.jss.server.initialization;

import com.pelreren.eventnotifications.JAMFEventNotificationMonitor;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.JSSStartup;
import com.pelreren.jss.appmaintenance.inhouseappvalidator.InhouseAppValidatorMonitor;
import com.pelreren.jss.appmaintenance.updater.catalog.CatalogUpdaterFactory;
import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.client.communication.JAMFHttpServlet;
import com.pelreren.jss.client.communication.legacy.remote.LegacyCommunicationHelper;
import com.pelreren.jss.client.communication.mapping.ActionAnnotationScanner;
import com.pelreren.jss.dal.exception.CacheConfigurationException;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.database.schema.changeactions._8_64.UpgradeTo864;
import com.pelreren.jss.database.schema.changeactions._9_0.CreateRetentionPolicies;
import com.pelreren.jss.database.schema.changeactions._9_0.CreateRetentionPolicyRules;
import com.pelreren.jss.database.schema.changeactions._9_0.CreateRetentionPolicySettings;
import com.pelreren.jss.database.schema.changeactions._9_0.CreateRetentionPolicyTables;
import com.pelreren.jss.database.schema.changeactions._9_3.MigrateUserObjects;
import com.pelreren.jss.database.schema.changeactions._9_6_4.GenerateProfileEventLogs;
import com.pelreren.jss.database.schema.changeactions._9_7.AddDefaultStatupMessages;
import com.pelreren.jss.database.schema.changeactions._9_7.GenerateCMAccessLogFlushing;
import com.pelreren.jss.dependency.Dependency;
import com.pelreren.jss.dependency.DependencyProcessor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.edu.sync.AsmSyncJob;
import com.pelreren.jss.edu.sync.AsmSyncMonitor;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.eventnotification.eventobjects.JSSEvent;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.focus.FocusMonitorHelper;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.managementextensions.JamfMBeanHelper;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.mbeantypes.JamfMBean;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPointHelper;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmStatsUpdateRunnable;
import com.pelreren.jss.objects.clouddistributionpoint.ccm.CcmTokenRefresh;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettings;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.metrics.JSSMetricsHelper;
import com.pelreren.jss.objects.mobiledevice.DefaultMobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandQueueMonitor;
import com.pelreren.jss.objects.packages.PackageStatusRunnable;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.pushproxy.PushProxyTokenRefresh;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.system.changemanagement.ChangeManagementHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.objects.users.migration.UserMigration;
import com.pelreren.jss.objects.vppservice.VppEmailMonitor;
import com.pelreren.jss.objects.vppservice.VppLicenseMonitor;
import com.pelreren.jss.objects.webhook.Webhook;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.patch.SoftwareTitleMonitor;
import com.pelreren.jss.patch.calculations.PatchCalculationQueueMonitor;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.certificateauthority.renewal.RenewalMonitor;
import com.pelreren.jss.server.ContextExceptionChecker;
import com.pelreren.jss.server.TimeBasedGroupUpdater;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.AppContextManager;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.ServerUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.softwareidentificationtagging.SWIDFactory;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.EncoderConstants;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class InitializeServerThread implements Runnable {
    /**
     * Shared by the instance steps and the static request handlers, so all start-up messages go to
     * one logger category.
     */
    private static final Logger jamfLog = Logger.getLogger(InitializeServerThread.class);
    /**
     * Owner of this thread; its finishStartupThread() is called on the exits of run() that return
     * control to it.
     */
    private final InitializeServer initializeServer;

    /**
     * Keys for ServletContext attributes, shared with the handlers below and with other classes.
     * FLAG_INITIALIZING_IN_PROGRESS is set as run() begins and removed only once every cache and
     * monitor step has passed. FLAG_INITIALIZATION_FAILED holds the message written by
     * logFatalError.
     */
    public static String FLAG_SETUP_ASSISTANT_NECESSARY = "FLAG_SETUP_ASSISTANT_NECESSARY";
    public static String FLAG_INITIALIZING_IN_PROGRESS = "FLAG_INITIALIZING_IN_PROGRESS";
    public static String FLAG_INITIALIZATION_COMPLETE = "FLAG_INITIALIZATION_COMPLETE";
    public static String FLAG_INITIALIZATION_FAILED = "FLAG_INITIALIZATION_FAILED";
    public static String INITIALIZATION_FAILURE_DETAILS = "INITIALIZATION_FAILURE_DETAILS";
    public static String CURRENT_INITIALIZATION_STEP = "CURRENT_INITIALIZATION_STEP";
    public static String CURRENT_INITIALIZATION_WARNING = "CURRENT_INITIALIZATION_WARNING";
    /**
     * Holds the percentage as a String, because the int overloads convert with Integer.toString
     * before storing it.
     */
    public static String CURRENT_INITIALIZATION_PERCENT = "currentInitializationPercent";
    public static String CERTIFICATE_AUTHORITY_ERROR = "caError";
    public static String DATABASE_ERROR = "dbError";
    public static String DATABASE_ERROR_COULD_NOT_WRITE_TO_DATABASE_XML = "DATABASE_ERROR_COULD_NOT_WRITE_TO_DATABASE_XML";

    /**
     * These pages live under WEB-INF, which the servlet container does not serve directly, so they
     * are reached only through a request dispatcher include.
     */
    private static final String DATABASE_ERROR_PAGE = "/WEB-INF/frontend/startup/databaseError.jsp";
    private static final String DATABASE_EDIT_PAGE = "/WEB-INF/frontend/startup/databaseEditConnection.jsp";
    private static final String ASSISTANT_WRAPPER_PAGE = "/WEB-INF/frontend/setupAssistantWrapper.jsp";

    /**
     * The value stored under this key is the message built in verifyAndSyncCacheConfiguration, and
     * didAnySpringInitializationExceptionsOccur checks it at the next start.
     */
    public static final String CACHE_CONFIGURATION_ERROR = "cacheConfigError";
    private static final String CACHE_CONFIGURATION_ERROR_PAGE = "/WEB-INF/frontend/startup/cacheConfigurationError.jsp";

    public static final String MEMCACHED_ERROR = "mcdError";
    private static final String MEMCACHED_ERROR_PAGE = "/WEB-INF/frontend/startup/memcachedError.jsp";

    public static final String EHCACHE_ERROR = "ecError";
    private static final String EHCACHE_ERROR_PAGE = "/WEB-INF/frontend/startup/ehcacheError.jsp";

    public static String CHILD_NODE_STARTUP_ERROR = "CHILD_NODE_STARTUP_ERROR";
    public static final String CHILD_NODE_STATUP_ERROR_PAGE = "/WEB-INF/frontend/startup/childNodeStartupError.jsp";

    private static final String INITIALIZATION_FAILURE_PAGE = "/WEB-INF/frontend/startup/initializationFailure.jsp";

    /**
     * A relative page name rather than a WEB-INF path; includeStartupPage passes it to the wrapper
     * as the "includePage" request attribute.
     */
    private static final String STARTUP_PAGE = "startup.jsp";
    private static final String STARTUP_PAGE_WRAPPER = "/WEB-INF/frontend/startup/startupWrapper.jsp";

    /**
     * Static, so the static request handlers can reach it without an instance. It is assigned only
     * in the constructor, so each new instance replaces the context used by all of them.
     */
    private static ServletContext context = null;

    public InitializeServerThread(InitializeServer initializeServer, ServletContext servletContext) {
        context = servletContext;
        this.initializeServer = initializeServer;
    }

    /**
     * Changes only the step text. The last percentage and warning stay in the context, so the
     * progress display keeps its previous value.
     */
    public static void updateInitializationStatus(String status) {
        context.setAttribute(CURRENT_INITIALIZATION_STEP, status);
        jamfLog.debug(status);
    }

    /**
     * The warning is written first and the percentage last. Each value replaces what the previous
     * call stored, including an empty warning.
     */
    public static void updateInitializationStatus(String status, String percent, String warning) {
        context.setAttribute(InitializeServerThread.CURRENT_INITIALIZATION_WARNING, warning);
        context.setAttribute(CURRENT_INITIALIZATION_STEP, status);
        context.setAttribute(CURRENT_INITIALIZATION_PERCENT, percent);
        jamfLog.debug(status);
    }

    /**
     * Passes an empty warning, so any earlier warning is cleared. For example, ("Initializing...",
     * 1) stores the step text, the percentage "1" and "".
     */
    public static void updateInitializationStatus(String status, int percent) {
        updateInitializationStatus(status, Integer.toString(percent), "");
    }

    /**
     * Same conversion as the two-argument form, but keeps the caller's warning instead of blanking
     * it.
     */
    public static void updateInitializationStatus(String status, int percent, String warning) {
        updateInitializationStatus(status, Integer.toString(percent), warning);
    }

    /**
     * Puts the target page and title on the request and includes the startup wrapper. Any failure
     * is only logged, so the response keeps whatever was written before the error.
     */
    public static void includeStartupPage(HttpServletRequest request, HttpServletResponse response, String page, String titleForPage) {
        try {
            request.setAttribute("includePage", page);
            request.setAttribute("pageTitle", titleForPage);
            request.getRequestDispatcher(STARTUP_PAGE_WRAPPER).include(request, response);
        } catch (Exception e) {
            jamfLog.error("Exception with startup.jsp: " + e.toString());
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
    public void run() {
        // The context is given to ServerUtils before the path lookups and debug settings that
        // follow.
        ServerUtils.setContext(context);

        JAMFCloudHelper.setHosted(null);

        // Never reassigned in run(), so the encryption-key condition below reduces to whether the
        // install is fresh.
        boolean promptedForKey = false;

        // Logging and debug options are applied before the first status update, which itself logs
        // at debug level.
        setDevelopmentLogLevel();
        setDebugLevel();
        // Set before any check can return early, so a request that arrives during the steps below
        // sees start-up as in progress.
        context.setAttribute(FLAG_INITIALIZING_IN_PROGRESS, true);

        updateInitializationStatus("Initializing...", 1);
        // Versions are read first so the version log line and later steps can use them.
        Versions.readVersions(ServerUtils.getPathOfFile("WEB-INF/xml/version.xml"));

        jamfLog.info("JSS Version: " + Versions.getJssVersion());

        InitializationFunctions.setDebugLevels(ServerUtils.getPathOfFile("WEB-INF/xml/DebugLevels.xml"));

        // Clears the Reflections library's static logger before the package scan further down.
        Reflections.log = null;

        InitializationFunctions.setSystemProperties(ServerUtils.getPathOfFile("WEB-INF/xml/SystemProperties.xml"));

        InitializationFunctions.setJAMFNationProperties(ServerUtils.getPathOfFile("WEB-INF/xml/JAMFNation.xml"));

        // Requires AES keys longer than 128 bits. The failure is recorded as fatal and the owner
        // is told the thread is finished.
        if (!verifyJCE()) {
            logFatalError("Java Cryptography Extensions Not Installed");
            initializeServer.finishStartupThread();
            return;
        }

        // A Spring error found here is left in its context attribute, so the matching error-page
        // handler below can show it. Start-up then stops until a restart.
        if (didAnySpringInitializationExceptionsOccur()) {
            jamfLog.error("An exception occurred during spring initialization. JSS should prompt to fix issue. JSS will need to be restarted.");
            initializeServer.finishStartupThread();
            return;
        }

        // With no database connection, the Spring context is refreshed before stopping;
        // refreshSpringContext acts only when AppContextManager has no context yet.
        if (!DataSource.createDataSource(context)) {
            jamfLog.debug("No database connection. JSS should prompt to connect");
            refreshSpringContext();
            initializeServer.finishStartupThread();
            return;
        }

        // Start-up messages are exposed to pages during initialization and removed again just
        // before the owner is told the thread is done.
        context.setAttribute("startupMessages", InitializationFunctions.getStartupMessages());

        if (!PasswordService.readKeyFromDatabase()) {
        }

        // SQL warnings are logged only around schema verification and the fresh-install changes,
        // and switched off again once the retention migration finishes.
        ServerUtils.setDebug(true, ServerUtils.DebugOption.SQLWarnings);

        // A false result from verify ends run() at this point, before any handler maps or caches
        // are built.
        VerifyDatabaseSchema vrfy = new VerifyDatabaseSchema();
        if (!vrfy.verify(ServerUtils.getPathOfFile("WEB-INF/xml/PelreRenServerDatabaseSchema.xml"))) {
            return;
        }

        // On a fresh install a new AES-256 key is generated from the key seed, before any of the
        // fresh-install records below are written.
        if (vrfy.isFreshInstall() && !promptedForKey) {
            PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, true);
        }

        // A fresh install runs these change actions directly to create retention, event-log,
        // flushing and start-up message records and inventory defaults. It then migrates user
        // objects and marks the UserMigration record as migrated.
        if (vrfy.isFreshInstall()) {
            new CreateRetentionPolicies().process();
            new CreateRetentionPolicyRules().process();
            new CreateRetentionPolicySettings().process();
            new CreateRetentionPolicyTables().process();
            new GenerateProfileEventLogs().process();
            new GenerateCMAccessLogFlushing().process();
            new AddDefaultStatupMessages().process();
            new ComputerInventoryCollectionHelper().populateDefaults();

            new MigrateUserObjects().process();
            UserMigration migration = (UserMigration) new UserMigration().read(null);
            migration.setMigrated(true);
            migration.update(null);
        }
        // Runs on every start, not only on fresh installs.
        EventLogHelper.getInstance().migrateRetentionPolicies();

        ServerUtils.setDebug(false, ServerUtils.DebugOption.SQLWarnings);

        updateInitializationStatus("Analyzing web application...");
        // One package scan is reused later for response handlers, assistants, helpers, event
        // counters and management beans, so the scan cost is paid once.
        Reflections reflections = new Reflections("com.pelreren.jss", new Scanner[0]);
        ServerUtils.enforceUTF8URIEncoding();

        FileUtils.init(context);

        updateInitializationStatus("Populating navigation system...");
        // URI-keyed maps. Responses from ServiceLoader go in first, and reflection-found responses
        // with the same URI then replace them. For example, if both supply "x.html", the scanned
        // one is kept.
        Map<String, HTMLResponse<? extends CRUDObject>> actions = new HashMap<String, HTMLResponse<? extends CRUDObject>>();
        Map<String, Class<? extends Assistant>> assistants = new HashMap<String, Class<? extends Assistant>>();

        actions.putAll(loadExtendedHTMLResponses());

        List<HTMLResponse<? extends CRUDObject>> responseClasses = new ArrayList<HTMLResponse<? extends CRUDObject>>(HTMLResponse.initResponseMap(reflections));
        for (HTMLResponse action : responseClasses) {
            jamfLog.debug("Found action: " + action.getClass().getSimpleName() + " for " + action.getRespondToURI());
            actions.put(action.getRespondToURI(), action);
        }
        // Published as static fields on HTMLController, which replaces any maps from an earlier
        // run.
        HTMLController.htmlResponders = actions;

        // Each concrete assistant is built once only to read its URI. The map stores the class, so
        // processSetupAssistant creates a fresh instance per request. A constructor that throws
        // only drops that assistant, with a warning.
        Set<Class<? extends Assistant>> assistantClasses = reflections.getSubTypesOf(Assistant.class);
        for (Class<? extends Assistant> clazz : assistantClasses) {
            if (Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            try {
                Assistant assistant = clazz.newInstance();

                jamfLog.debug("Found assistant: " + clazz.getSimpleName() + " for " + assistant.getRespondToURI());
                assistants.put(assistant.getRespondToURI(), clazz);
            } catch (Throwable e) {
                jamfLog.warn("Exception finding Assistants: ", e);
            }
        }
        HTMLController.htmlAssistants = assistants;

        PrivilegeHelper.createPrivilegeMap();

        new SiteHelper().refresh();

        ReconFieldHelper.initializeReconFields();

        updateInitializationStatus("Populating objects...");
        // Progress during helper loading runs from 80 to 90 percent. The percentage is min + (10 *
        // currentStep) / totalSteps in integer arithmetic. With 50 helper types, totalSteps is
        // 100, and at step 30 the value is 80 + 300 / 100 = 83.
        int minPercentage = 80;
        int maxPercentage = 90;
        int currentStep = 0;

        Set<Class<? extends CRUDHelper>> subTypesHelpers = reflections.getSubTypesOf(CRUDHelper.class);
        int totalSteps = subTypesHelpers.size() * 2;

        // These three helpers are skipped by the loop below. The first two are added later through
        // their getInstance() methods, after plugin helpers are loaded.
        List<Class<? extends CRUDHelper<? extends CRUDObject>>> singletonClasses = new ArrayList<>();
        singletonClasses.add(SoftwareTitleHelper.class);
        singletonClasses.add(MobileDeviceEnrollmentProfileHelper.class);
        singletonClasses.add(DefaultMobileDeviceHelper.class);

        ApplicationContext contextManager = AppContextManager.getApplicationContext();
        // Each helper comes from the Spring context when a bean exists, and otherwise from its
        // no-argument constructor. Any Throwable skips that helper with only a debug log, and
        // currentStep does not advance for it.
        for (Class<? extends CRUDHelper> c : subTypesHelpers) {
            if (Modifier.isAbstract(c.getModifiers()) || singletonClasses.contains(c)) {
                continue;
            }
            try {
                CRUDHelper<?> helper;
                try {
                    helper = contextManager.getBean(c);
                } catch (NoSuchBeanDefinitionException e) {
                    helper = c.newInstance();
                    jamfLog.debug("No such bean for " + helper);
                }

                updateInitializationStatus("Initializing " + helper.getParentObject().getHumanReadableNamePlural() + "...", minPercentage + (((maxPercentage - minPercentage) * currentStep) / totalSteps));
                CRUDHelper.addCRUDHelperToCache(helper);
                currentStep++;
            } catch (Throwable e) {
                jamfLog.debug("Exception finding CRUDHelpers: ", e);
            }
        }

        // Plugin helpers from ServiceLoader are added both before and after
        // AppleConnectHelper.init(), and each call adds every discovered helper to the cache
        // again.
        loadPluginHelpers();
        AppleConnectHelper.init();
        loadPluginHelpers();

        CRUDHelper.addCRUDHelperToCache(MobileDeviceEnrollmentProfileHelper.getInstance());
        CRUDHelper.addCRUDHelperToCache(SoftwareTitleHelper.getInstance());

        // DependencyProcessor returns the cached helpers one at a time in the order it derives
        // from their dependencies, and each is refreshed in that order. Any exception records a
        // fatal error and ends run() with no further initialization.
        try {
            DependencyProcessor processor = new DependencyProcessor(CRUDHelper.getCRUDHelpers());
            Dependency dependency;
            while ((dependency = processor.next()) != null) {
                updateInitializationStatus("Initializing " + ((CRUDHelper) dependency).getParentObject().getHumanReadableNamePlural() + "...");
                ((CRUDHelper) dependency).refresh();
                currentStep++;
            }
        } catch (Exception e) {
            logFatalError("Error initializing object caches");
            jamfLog.error(e, e);
            return;
        }

        // Schema steps that need loaded caches run only now. The schema version is finalized only
        // if they succeed.
        if (!vrfy.runAfterHelpers()) {
            return;
        }

        vrfy.finalizeSchemaVersion();

        SWIDFactory.forceJAXBContextLoad();

        // Event monitors and webhook monitors are registered here, before the start-up event is
        // raised further down, so they can receive it.
        initializeJAMFEventNotificationMonitor();

        updateInitializationStatus("Verifying cache configuration...");

        // Cache type verification runs after the caches are loaded. A failure leaves its message
        // in the context for the cache error page and ends the thread.
        if (!verifyAndSyncCacheConfiguration()) {
            jamfLog.error("There was an error in the cache configuration. JSS should prompt to fix issue. JSS will need to be restarted.");
            initializeServer.finishStartupThread();
            return;
        }

        updateInitializationStatus("Initializing Change Management...", 92);
        CMLogManager.reset(ChangeManagementHelper.getChangeManagement());

        // Certificate authority creation failing is recorded as a fatal error, but start-up
        // continues, so later steps still run while the failure flag is set.
        try {
            JAMFCertificateAuthority.getInstance();
        }
        catch (CertificateAuthorityCreationException e){
            logFatalError("Error creating Certificate Authority");
        }

        updateInitializationStatus("Initializing Communication System...", 95);
        // Builds the action mappings and the marshaller before the legacy navigation load. A
        // failure there is only logged.
        initComm();
        try {
            LegacyCommunicationHelper.loadNavXML();
        } catch (Exception e) {
            jamfLog.error("Error loading legacy nav", e);
        }

        updateInitializationStatus("Initializing MDM Queue Monitor...", 97);

        // The result only chooses the log level. Start-up continues either way.
        if (startMDMCommandQueueMonitor()) {
            jamfLog.debug("MDMCommandQueueMonitor started");
        } else {
            jamfLog.warn("MDMCommandQueueMonitor failed to start");
        }

        Knobs.setupKnobs();

        CloudDistributionPointHelper.performSanityCheck();
        startDistributionTechnologyInventoryMonitor();

        startCloudContentManagerStatsMonitor();

        scriptsInDatabaseForNewInstall(vrfy.isFreshInstall());

        startStreamlinedDeviceEnrollmentMonitor();

        PushProxyTokenRefresh.startMonitor();

        CcmTokenRefresh.updateMonitor();

        // The attribute is present only when the upgrade step asked for it. Only smart groups with
        // a Building or Department criterion are recalculated, and the break keeps it to once per
        // group even if both criteria are present.
        if (context.getAttribute(UpgradeTo864.RECALCULATE_SMART_GROUPS) != null) {
            updateInitializationStatus("Calculating Smart Groups...", 98);
            for (ComputerGroup group : ComputerGroupHelper.getSmartComputerGroups()) {
                for (ReconField criteria : group.getCriteria()) {
                    if (criteria.getName().equals("Building") || criteria.getName().equals("Department")) {
                        group.recalculateMembership();
                        break;
                    }
                }
            }

            for (MobileDeviceGroup group : MobileDeviceGroupHelper.getSmartMobileDeviceGroups()) {
                for (ReconField criteria : group.getCriteria()) {
                    if (criteria.getName().equals("Building") || criteria.getName().equals("Department")) {
                        group.recalculateMembership();
                        break;
                    }
                }
            }
        }


        // A null collection means nothing was queued. Group IDs with no matching group are
        // skipped, and the queue is cleared afterwards so the same IDs are not recalculated at the
        // next start.
        Collection<Integer> computerGroupsToRecalc = InitializationRecalculationUtil.getComputerGroupIdsToRecalcOnStartup();
        if (computerGroupsToRecalc != null) {
            updateInitializationStatus("Calculating Smart Groups...", 98);
            for (int id : computerGroupsToRecalc) {
                ComputerGroup group = ComputerGroupHelper.getComputerGroupByID(id);
                if (group != null) {
                    group.recalculateMembership();
                }
            }

            InitializationRecalculationUtil.clearComputerGroupIdList();
        }

        // Same queued-recalculation pass as for computer groups, applied to mobile device groups.
        Collection<Integer> mobileDeviceGroupsToRecalc = InitializationRecalculationUtil.getMobileDeviceGroupIdsToRecalcOnStartup();
        if (mobileDeviceGroupsToRecalc != null) {
            updateInitializationStatus("Calculating Smart Groups...", 98);
            for (int id : mobileDeviceGroupsToRecalc) {
                MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                if (group != null) {
                    group.recalculateMembership();
                }
            }

            InitializationRecalculationUtil.clearMobileDeviceGroupIdList();
        }

        // The memcached check and cache flush run only after all recalculations, so stale cached
        // data from before start-up is not served afterwards.
        memcachedCheckConnectionAndNotify();

        flushCacheIfApplicable();

        // The in-progress flag is removed before the setup check, so requests from here on are
        // routed as normal or to the setup assistant.
        context.removeAttribute(FLAG_INITIALIZING_IN_PROGRESS);

        updateInitializationStatus("Initialization Complete", 99);

        // With no user accounts, the flag routes requests to processSetupAssistant. That method
        // removes the flag once an account exists.
        if (!jamfSetupDone()) {
            context.setAttribute(FLAG_SETUP_ASSISTANT_NECESSARY, FLAG_SETUP_ASSISTANT_NECESSARY);
        }

        // Scheduled at a fixed rate with no initial delay, repeating every
        // TimeBasedGroupUpdater.secondsToSleep seconds.
        ThreadPool.submitSchedule(new TimeBasedGroupUpdater(), 0, TimeBasedGroupUpdater.secondsToSleep, TimeUnit.SECONDS);

        startPatchServices();

        // The start-up event object is built only if some monitor is registered for that event
        // type.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.JSSStartup)) {
            JAMFEventNotificationCenter.getInstance().eventOccurred(new JSSStartup(new JSSEvent().getShellObject()));
        }

        CatalogUpdaterFactory.buildCatalogUpdaterFor(MacApp.class).start();
        CatalogUpdaterFactory.buildCatalogUpdaterFor(MobileDeviceApp.class).start();
        VppLicenseMonitor.getInstance().start();
        startVppEmailMonitor();
        new InhouseAppValidatorMonitor().start();

        EventLogHelper.startEventLogProcessor();

        JSSMetricsHelper.scheduleMetricsSubmission();

        FocusMonitorHelper.getInstance().scheduleFocusMonitor();

        PackageStatusRunnable.startScheduledTask();

        initializeJAMFEventCounters(reflections);

        registerManagementExtensions(reflections);

        RenewalMonitor.startRenewalMonitor();

        startEducationProfileMonitor();

        AsmSyncMonitor.startAsmSyncMonitor();
        AsmSyncJob.updateSync();

        sendStartupNotification();

        // Start-up messages are dropped before the owner is told the thread has finished.
        context.removeAttribute("startupMessages");

        initializeServer.finishStartupThread();

    }

    /**
     * On a clustered non-master node no patch services start. Otherwise the title monitor first
     * runs 30 seconds after start-up. It then repeats with the knob-defined delay, defaulting to 5
     * minutes (300 seconds), after each run ends.
     */
    private void startPatchServices() {
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) {
            return;
        }

        long period = Knobs.getLongValue(SettingsKeys.PATCH_MONITOR_RUN_PERIOD_SECONDS, TimeUnit.MINUTES.toSeconds(5));
        jamfLog.info("Starting patch monitor to run every " + period + " seconds.");
        ThreadPool.submitScheduleWithFixedDelay(new SoftwareTitleMonitor(), 30, period, TimeUnit.SECONDS);

        PatchCalculationQueueMonitor.getInstance().start();
    }


    /**
     * Any non-null value under these four keys counts as a failed Spring start-up, whatever the
     * value is.
     */
    private boolean didAnySpringInitializationExceptionsOccur() {
        boolean cacheConfigErrorOccur = context.getAttribute(CACHE_CONFIGURATION_ERROR) != null;
        boolean ehcacheErrorOccur = context.getAttribute(EHCACHE_ERROR) != null;
        boolean memcachedErrorOccur = context.getAttribute(MEMCACHED_ERROR) != null;
        boolean databaseErrorOccur = context.getAttribute(DATABASE_ERROR) != null;

        return cacheConfigErrorOccur || ehcacheErrorOccur || memcachedErrorOccur || databaseErrorOccur;
    }

    /**
     * The type check runs before the sync, so a type error stops both. On failure the shown
     * message becomes, for example, "Bad config Caused by: IOException: refused", with the root
     * cause appended only when one exists.
     */
    private boolean verifyAndSyncCacheConfiguration() {
        try {
            SpringBridge.beans().getJssCacheTypeVerificationService().verifyCacheType();
            SpringBridge.beans().getJssCacheConfigurationSynchronizationService().syncCacheConfiguration();
            return true;
        } catch (CacheConfigurationException e) {
            jamfLog.error("Cache configuration error during startup.", e);
            String errorMessageToDisplay = e.getMessage();
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause != null) {
                String rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
                errorMessageToDisplay += " Caused by: " + rootCauseMessage;
            }
            context.setAttribute(CACHE_CONFIGURATION_ERROR, errorMessageToDisplay);
        }
        return false;
    }


    /**
     * Runs only when the education profile setting is on. A non-clustered server gets (processor
     * on, cluster monitor off), a master node gets (on, on), and a child node gets (off, off).
     */
    private void startEducationProfileMonitor() {
        if (EduFeatureSettingsHelper.getInstance().getSettings().isEnableEducationProfile()) {
            boolean runProcessor = !ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode();
            boolean runClusterMonitor = ClusteringHelper.isClusteringEnabled() && ClusteringHelper.isMasterClusterNode();
            EducationProfileMonitorImpl.getInstance().start(runProcessor, runClusterMonitor);
        }
    }

    /**
     * Every JamfMBean subtype found by the shared scan is handed to the helper in one call.
     */
    private void registerManagementExtensions(Reflections reflections) {
        Set<Class<? extends JamfMBean>> mbeans = reflections.getSubTypesOf(JamfMBean.class);
        JamfMBeanHelper.getInstance().registerJamfMBeans(mbeans);
    }

    /**
     * Can only switch the four debug options on. When the debug option is false, nothing is
     * changed.
     */
    private void setDevelopmentLogLevel() {
        AtomicBoolean debugOn = new AtomicBoolean(ServerUtils.getJAMFDebugOption(ServerUtils.DebugOptions.DebugOn));
        if (debugOn.get()) {
            ServerUtils.setDebug(debugOn.get(), ServerUtils.DebugOption.DebugLogging, ServerUtils.DebugOption.LDAP, ServerUtils.DebugOption.NestedQueries, ServerUtils.DebugOption.ByteToCertificateErrors);
        }
    }

    private void setDebugLevel() {
        ServerUtils.initDebugLevel();
    }

    /**
     * Returns true only when the JVM allows AES keys longer than 128 bits. A limit of exactly 128,
     * or any exception from the lookup, gives false.
     */
    private boolean verifyJCE() {
        try {
            if (Cipher.getMaxAllowedKeyLength("AES") > 128) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Skipped on hosted servers. The callback builds the subject and body only when asked, reading
     * the server URL and the current time at that moment.
     */
    private void sendStartupNotification() {
        if (JAMFCloudHelper.isHosted()) {
            return;
        }

        UserNotificationService.notify(UserNotifications.UserNotificationEvent.JSS_SERVICE_RESTART, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {
                return "JSS Service Started";
            }

            @Override
            public String getMessage() {
                StringBuilder message = new StringBuilder();
                message.append("The JSS webapp has been started.\r\n\r\n");
                message.append("JSS Server: ").append(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()).append("\r\n");

                message.append("Time started: ").append(DateUtils.getCurrentTimeInFormat("yyyy/MM/dd HH:mm:ss z"));
                return message.toString();
            }
        });
    }

    /**
     * Runs only on non-hosted servers with memcached enabled, and passes the context to the helper
     * that sends the notification.
     */
    private void sendMemcachedEndpointWithExceptionFailureNotification() {
        if (JAMFCloudHelper.isHosted() || !isMemcachedEnabled()) {
            return;
        }

        SpringBridge.beans().getMemcachedConnectionHelper().sendMemcachedEndpointWithExceptionFailureNotification(true, context);
    }

    /**
     * The status text is shown only when memcached is configured, so other cache types skip this
     * step silently.
     */
    private void memcachedCheckConnectionAndNotify() {
        if (isMemcachedEnabled()) {
            updateInitializationStatus("Checking Memcached Endpoint(s) Connections...");
            sendMemcachedEndpointWithExceptionFailureNotification();
        }
    }

    private boolean isMemcachedEnabled() {
        return SpringBridge.beans().getJssCacheConfigurationService().isMemcached();
    }

    /**
     * Flushes only when the server is not hosted, memcached is used, and the schema check reported
     * changed data. A failed flush is logged as a warning and start-up continues.
     */
    private void flushCacheIfApplicable() {
        if (JAMFCloudHelper.isHosted() || !isMemcachedEnabled() || !VerifyDatabaseSchema.didDataChangeDuringStartup()) {
            return;
        }

        updateInitializationStatus("Flushing cache...");
        try {
            SpringBridge.beans().getCacheFlushingService().flushAllCache();
        } catch (Exception e) {
            jamfLog.warn("Unable to flush cache on startup. This may result in stale data.", e);
        }
    }

    /**
     * On a fresh install, marks script migration as complete in the distribution settings.
     */
    private void scriptsInDatabaseForNewInstall(boolean freshInstall) {
        if (freshInstall) {
            DistributionTechnologySettings dts = new DistributionTechnologySettings();
            dts.setScriptMigrationToJSSComplete(true);
            dts.update(null);
        }
    }

    /**
     * Scans action annotations before the communication marshaller is initialized.
     */
    private void initComm() {
        ActionAnnotationScanner.scan();
        JAMFHttpServlet.initCommMarshaller();
    }

    /**
     * Setup counts as done as soon as at least one user account exists.
     */
    public static boolean jamfSetupDone() {
        if (AccountHelper.getUsers().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Routes requests while the database is unreachable. Progress polls get the progress response,
     * and the two database pages act on their "action" parameter. Every other path is redirected
     * to the connection error page.
     */
    public static void processDatabaseConnectionErrorResponse(HttpServletRequest request, HttpServletResponse response, String requestedPage) throws ServletException {
        if (requestedPage.endsWith("monitorStartup.ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else if (requestedPage.endsWith("databaseConnectionError.html")) {
            // "Try Again" restarts initialization and redirects to index.html relative to the
            // current URL. Any other action value on this page gets no response here.
            if (request.getParameter("action") != null) {
                if (request.getParameter("action").equals("Try Again")) {
                    retryInitialization();

                    try {
                        response.sendRedirect("index.html");
                    } catch (Exception e) {
                        jamfLog.error("Exception with databaseError.jsp: " + e.toString());
                    }
                } else if (request.getParameter("action").equals("Edit Connection")) {
                    try {
                        response.sendRedirect("editDatabaseConnection.html");
                    } catch (Exception e) {
                        jamfLog.error("Exception with databaseError.jsp: " + e.toString());
                    }
                }
            } else {
                includeStartupPage(request, response, DATABASE_ERROR_PAGE, "Database Error");
            }
        } else if (requestedPage.endsWith("editDatabaseConnection.html")) {
            // "Cancel" returns to the error page. Any other action writes a new DataBase.xml from
            // the request, then restarts initialization.
            if (request.getParameter("action") != null) {
                if (request.getParameter("action").equals("Cancel")) {
                    sendRedirect(request, response, "databaseConnectionError.html");
                } else {
                    DataSource.writeNewDatabaseXML(request, response, context, ServerUtils.getPathOfFile("WEB-INF/xml/DataBase.xml"));
                    retryInitialization();

                    try {
                        response.sendRedirect("index.html");
                    } catch (Exception e) {
                        jamfLog.error("Exception with databaseError.jsp: " + e.toString());
                    }
                }
            } else {
                if (DataSource.isDatabaseConnectionHasBeenVerified()) {
                    request.setAttribute("", "");
                }
                includeStartupPage(request, response, DATABASE_EDIT_PAGE, "Edit Database Connection");
            }
        } else {
            sendRedirect(request, response, "databaseConnectionError.html");
        }
    }

    /**
     * Builds an absolute path from the context path. For example, a context path of "/app" with
     * "x.html" redirects to "/app/x.html". A failed redirect is only logged.
     */
    public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) {
        try {
            response.sendRedirect(StringUtils.join(new String[]{request.getContextPath(), "/", url}));
        } catch (Exception e) {
            jamfLog.error("Failed to redirect to " + url, e);
        }
    }

    /**
     * DATABASE_ERROR is cleared first, so the Spring-error check in the restarted run() does not
     * find the old error. A new InitializeServer then restarts initialization on the same context.
     */
    private static void retryInitialization() throws ServletException {
        context.removeAttribute(DATABASE_ERROR);

        refreshSpringContext();

        new InitializeServer().restartInit(context);
    }

    /**
     * Acts only when AppContextManager has no application context. A BeanCreationException during
     * refresh goes to ContextExceptionChecker with the context, so the failure can be recorded
     * there instead of propagating.
     */
    private static void refreshSpringContext() {
        if (AppContextManager.getApplicationContext() == null) {
            XmlWebApplicationContext springContext = (XmlWebApplicationContext)WebApplicationContextUtils.getRequiredWebApplicationContext(context);
            try {
                springContext.refresh();
            } catch (BeanCreationException e) {
                ContextExceptionChecker.getInstance().verify(context, e);
            }
        }
    }

    /**
     * Progress polls get the progress response and the error page is included. Every other path is
     * redirected to the memcached error page with a relative URL.
     */
    public static void processMemcachedErrorResponse(HttpServletRequest request, HttpServletResponse response, String requestedPage) throws ServletException {
        if (requestedPage.endsWith("monitorStartup.ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else if (requestedPage.endsWith("memcachedConfigurationError.html")) {
            includeStartupPage(request, response, MEMCACHED_ERROR_PAGE, "Memcached Error");
        } else {
            try {
                response.sendRedirect("memcachedConfigurationError.html");
            } catch (Exception e) {
                jamfLog.error("Exception with memcachedError.jsp: " + e.toString());
            }
        }
    }

    /**
     * Same routing as the memcached handler, for the Ehcache error page.
     */
    public static void processEhcacheErrorResponse(HttpServletRequest request, HttpServletResponse response, String requestedPage) throws ServletException {
        if (requestedPage.endsWith("monitorStartup.ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else if (requestedPage.endsWith("ehcacheConfigurationError.html")) {
            includeStartupPage(request, response, EHCACHE_ERROR_PAGE, "Ehcache Error");
        } else {
            try {
                response.sendRedirect("ehcacheConfigurationError.html");
            } catch (Exception e) {
                jamfLog.error("Exception with ehcacheError.jsp: " + e.toString());
            }
        }
    }

    /**
     * Same routing, for the cache configuration error page that shows the message from
     * verifyAndSyncCacheConfiguration.
     */
    public static void processCacheConfigurationErrorResponse(HttpServletRequest request, HttpServletResponse response, String requestedPage) throws ServletException {
        if (requestedPage.endsWith("monitorStartup.ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else if (requestedPage.endsWith("cacheConfigurationError.html")) {
            includeStartupPage(request, response, CACHE_CONFIGURATION_ERROR_PAGE, "Cache Configuration Error");
        } else {
            try {
                response.sendRedirect("cacheConfigurationError.html");
            } catch (Exception e) {
                jamfLog.error("Exception with cacheConfigurationError.jsp: " + e.toString());
            }
        }
    }

    /**
     * Same routing, for the child node start-up error page.
     */
    public static void processChildNodeStartupErrorResponse(HttpServletRequest request, HttpServletResponse response, String requestedPage) throws ServletException {
        if (requestedPage.endsWith("monitorStartup.ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else if (requestedPage.endsWith("childNodeStartupError.html")) {
            includeStartupPage(request, response, CHILD_NODE_STATUP_ERROR_PAGE, "Child Node Error");
        } else {
            try {
                response.sendRedirect("childNodeStartupError.html");
            } catch (Exception e) {
                jamfLog.error("Exception with childNodeStartupError.jsp: " + e.toString());
            }
        }
    }

    /**
     * The path is the request URI without the context path. Any .ajax request gets the progress
     * response, and other requests get the failure page with the message and details copied from
     * the context.
     */
    public static void processInitializationFailure(HttpServletRequest request, HttpServletResponse response) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.endsWith(".ajax")) {
            InitializationFunctions.ajaxProgress(request, response);
        } else {
            try {
                request.setAttribute("error", context.getAttribute(FLAG_INITIALIZATION_FAILED));
                request.setAttribute(INITIALIZATION_FAILURE_DETAILS, context.getAttribute(INITIALIZATION_FAILURE_DETAILS));
                includeStartupPage(request, response, INITIALIZATION_FAILURE_PAGE, "Initialization Failed");
            } catch (Exception e) {
                jamfLog.error("Exception with /WEB-INF/frontend/startup/initializationFailure.jsp: " + e.toString());
            }
        }
    }

    /**
     * If the progress response throws, the error is logged and the request falls through to the
     * startup page include.
     */
    public static void processRequestDuringStartup(HttpServletRequest request, HttpServletResponse response, String path) {
        if (path.endsWith("monitorStartup.ajax")) {
            try {
                InitializationFunctions.ajaxProgress(request, response);
                return;
            } catch (Exception e) {
                jamfLog.error("Exception processing startup progress", e);
            }
        }
        
        includeStartupPage(request, response, STARTUP_PAGE, "JSS Startup");
    }

    public static void logFatalError(String errorMessage) {
        logFatalError(errorMessage, null);
    }

    /**
     * The message and details are both stored in the context, and details may be null, as in the
     * one-argument form.
     */
    public static void logFatalError(String errorMessage, List<String> details) {
        jamfLog.fatal("Fatal error logged during server initialization: " + errorMessage);
        context.setAttribute(FLAG_INITIALIZATION_FAILED, errorMessage);
        context.setAttribute(INITIALIZATION_FAILURE_DETAILS, details);
    }


    /**
     * Once an account exists, the flag is removed and the request is redirected to index.html.
     * Otherwise only setupAssistant.html is processed, and every other path is redirected there.
     */
    public static void processSetupAssistant(HttpServletRequest request, HttpServletResponse response, String path) {
        if (jamfSetupDone()) {
            ServerUtils.getContext().removeAttribute(FLAG_SETUP_ASSISTANT_NECESSARY);
            try {
                response.sendRedirect("index.html");
            } catch (Exception e) {
                jamfLog.error("Exception with databaseError.jsp: " + e.toString());
            }
            return;
        }
        if (path.endsWith("setupAssistant.html")) {
            Account user;
            // The session keeps one placeholder account, created on the first visit with a random
            // 32-character alphanumeric session token and reused on later requests.
            if (request.getSession().getAttribute("setupAssistantUser") == null) {
                user = new Account();
                user.setSessionToken(ESAPI.randomizer().getRandomString(32, EncoderConstants.CHAR_ALPHANUMERICS));
                request.getSession().setAttribute("setupAssistantUser", user);
            } else {
                user = (Account) request.getSession().getAttribute("setupAssistantUser");
            }
            try {
                // A new assistant instance is created for each request from the class stored at
                // start-up. Its result code chooses between including the wrapper with the
                // assistant's page, redirecting, or doing nothing when the assistant already
                // redirected.
                Assistant responder = HTMLController.htmlAssistants.get("setupAssistant.html").newInstance();
                int result = responder.process(request, response, user);
                switch (result) {
                    case Assistant.REQUEST_PROCESSED_SUCCESSFULLY:
                        request.setAttribute("INCLUDE_PAGE_VARIABLE", responder.getIncludePage());
                        try {
                            request.getRequestDispatcher(ASSISTANT_WRAPPER_PAGE).include(request, response);
                        } catch (Exception e) {
                            jamfLog.error("Error including wrapper for assistant: ", e);
                        }
                        break;
                    case Assistant.REDIRECT_TO_PARENT_URI:
                        try {
                            response.sendRedirect(responder.getRedirectParentURI());
                        } catch (Exception e) {
                            jamfLog.error("Exception redirecting: " + e.toString());
                        }
                        break;
                    case Assistant.REDIRECT_ALREADY_SENT:
                        break;
                    default:
                        jamfLog.error("Error in Setup Assistant: Unhandled Case.");
                        break;
                }
            } catch (Exception e) {
                jamfLog.error("Error processing Setup Assistant: ", e);
            }
            return;
        }

        try {
            response.sendRedirect("setupAssistant.html");
        } catch (Exception e) {
            jamfLog.error("Exception with databaseError.jsp: " + e.toString());
        }
    }

    /**
     * Waits one second after starting the monitor. Any exception, including an interrupt during
     * the wait, makes the method return false.
     */
    private boolean startMDMCommandQueueMonitor() {
        boolean successful = true;
        try {
            new MDMCommandQueueMonitor().start();
            Thread.sleep(1000);
        } catch (Exception e) {
            jamfLog.error("Exception starting MDMCommandQueueMonitor:" + e);
            successful = false;
        }

        return successful;
    }

    /**
     * Same start-then-wait pattern as the MDM queue monitor. The boolean reports whether an
     * exception occurred.
     */
    private boolean startVppEmailMonitor() {
        boolean successful = true;
        try {
            new VppEmailMonitor().start();
            Thread.sleep(1000);
        } catch (Exception e) {
            jamfLog.error("Exception starting VppEmailMonitor:" + e);
            successful = false;
        }

        return successful;
    }

    private void startDistributionTechnologyInventoryMonitor() {
        new DistributionTechnologyHelper.DistributionTechnologyInventoryMonitor().start();
    }

    /**
     * A clustered non-master node starts nothing. Otherwise the stats updater starts only while
     * ThreadPool.shouldContinue() is true.
     */
    private void startCloudContentManagerStatsMonitor() {
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) {
        } else if (ThreadPool.shouldContinue()) {
            new CcmStatsUpdateRunnable().start();
        }
    }

    /**
     * Collects every HTMLResponse provider on the class path, keyed by URI, with a later provider
     * replacing an earlier one for the same URI. An exception stops the scan, but the entries
     * already found are still returned.
     */
    private static Map<String, HTMLResponse<? extends CRUDObject>> loadExtendedHTMLResponses() {
        Map<String, HTMLResponse<? extends CRUDObject>> actions = new HashMap<String, HTMLResponse<? extends CRUDObject>>();
        try {
            ServiceLoader<HTMLResponse> loader = ServiceLoader.load(HTMLResponse.class);
            if (loader != null) {
                Iterator<HTMLResponse> responseIterator = loader.iterator();

                while (responseIterator != null && responseIterator.hasNext()) {
                    HTMLResponse<? extends CRUDObject> response = responseIterator.next();
                    actions.put(response.getRespondToURI(), response);
                }
            }
        } catch (Exception e) {
            jamfLog.debug("Exception finding HTMLResponses", e);
        }
        return actions;
    }

    /**
     * Adds each CRUDHelper provider on the class path to the helper cache. An exception stops the
     * scan, with only a debug log, and helpers already added stay cached.
     */
    private static void loadPluginHelpers() {
        try {
            ServiceLoader<? extends CRUDHelper> loader = ServiceLoader.load(CRUDHelper.class);
            if (loader != null) {
                Iterator<? extends CRUDHelper> responseIterator = loader.iterator();

                while (responseIterator != null && responseIterator.hasNext()) {
                    CRUDHelper helper = responseIterator.next();
                    CRUDHelper.addCRUDHelperToCache(helper);
                    jamfLog.debug("Added Helper from JAR: " + helper);
                }
            }
        } catch (Exception e) {
            jamfLog.debug("Exception finding PluginHelpers", e);
        }
    }

    /**
     * Registers ServiceLoader monitors first, then one webhook monitor per stored webhook under
     * that webhook's event type. A single exception skips all the remaining registrations.
     */
    private static void initializeJAMFEventNotificationMonitor() {
        jamfLog.debug("Attempting to do JAMFEventNotificationMonitor Init");
        try {
            ServiceLoader<JAMFEventNotificationMonitor> loader = ServiceLoader.load(JAMFEventNotificationMonitor.class);
            if (loader != null) {
                Iterator<JAMFEventNotificationMonitor> monitorIterator = loader.iterator();

                while (monitorIterator != null && monitorIterator.hasNext()) {
                    JAMFEventNotificationMonitor monitor = monitorIterator.next();
                    jamfLog.info("JAMFEventNotificationMonitor loaded: " + monitor.getClass().getSimpleName());
                    JAMFEventNotificationCenter.getInstance().addMonitor(monitor);
                }
            }

            for (Webhook webhook : SpringBridge.beans().getWebhookHelper().getWebhooks()) {
                JAMFEventNotificationMonitor webhookMonitor = JAMFEventNotificationCenter.getInstance().createWebhookMonitor(webhook);
                JAMFEventNotificationCenter.getInstance().addWebhookMonitor(webhook.getEventType(), webhookMonitor);
            }
        } catch (Exception e) {
            jamfLog.warn("Exception loading JAMFEventNotificationMonitors", e);
        }
        jamfLog.debug("Done with JAMFEventNotificationMonitor Init");
    }

    /**
     * Event count listeners are created from every CounterMBean subtype found by the shared scan.
     * A failure is logged and start-up continues.
     */
    private static void initializeJAMFEventCounters(Reflections reflections) {
        try {
            Set<Class<? extends CounterMBean>> counterMBeans = reflections.getSubTypesOf(CounterMBean.class);
            JamfMBeanHelper.getInstance().createEventCountListeners(counterMBeans);
        } catch (Exception e) {
            jamfLog.error("Error initializing event counter listeners", e);
        }
    }


    /**
     * A clustered non-master node schedules nothing. Otherwise the enrollment task first runs
     * immediately and then again one hour after each run ends. Each run checks the last full fetch
     * and then updates devices for every enrollment instance.
     */
    private void startStreamlinedDeviceEnrollmentMonitor() {
        if (ClusteringHelper.isClusteringEnabled() && !ClusteringHelper.isMasterClusterNode()) {
        } else if (ThreadPool.shouldContinue()) {
            PriorityRunnable streamlinedEnrollment = new PriorityRunnable() {
                @Override
                public void run() {
                    Date start = new Date();
                    jamfLog.debug("DEP monitor starting");
                    for (DeviceEnrollmentProgramInstance account : DeviceEnrollmentProgramInstanceHelper.getInstances()) {
                        account.checkLastFullFetchDevices();
                        account.updateDevicesFromApple(false);
                    }
                    jamfLog.debug("DEP monitor completed after " + DateUtils.getElapsedTime(start));
                }
            };
            ThreadPool.submitScheduleWithFixedDelay(streamlinedEnrollment, 0, 1, TimeUnit.HOURS);
        }
    }

}
