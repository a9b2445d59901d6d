/*
 * Extends Spring's ContextLoaderListener so JVM-wide setup runs before the Spring web context is
 * built, and the application's services are stopped before that context is closed. On start it
 * points ESAPI at the folder of ESAPI.properties when no directory is set. It then loads the
 * Bouncy Castle provider under the system class loader and sets up default Log4j, and only after
 * that lets Spring refresh the context. On stop it raises a shutdown event when monitors want one
 * and sends a stop notification. It then stops caches, monitors, the push queue, the thread pool,
 * the data source and temporary files, removes the "BC" security provider, clears CRUD helper
 * fields by reflection and finally closes Spring's context. Bean creation failures during refresh
 * are caught and handed to ContextExceptionChecker.verify together with the servlet context.
 */
package com.pelreren.jss.server;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.JSSShutdown;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.DatabaseConnectorHelper;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.eventnotification.eventobjects.JSSEvent;
import com.pelreren.jss.exceptions.pushnotification.SlaveCannotSendPushNotificationException;
import com.pelreren.jss.managementextensions.JamfMBeanHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.cloud.JAMFCloudHelper;
import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCacheManager;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.pushnotification.connection.PushQueueManager;
import com.pelreren.jss.reference.PhantomReferenceQueue;
import com.pelreren.jss.server.initialization.InitializeDefaultLog4j;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.threading.ThreadPoolConfiguration;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Security;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class JssContextLoaderListener extends ContextLoaderListener{

    /**
     * System property that ESAPI reads to find its resource directory; it is set here only when
     * the JVM has not already set it.
     */
    private static final String ESAPI_RESOURCES = "org.owasp.esapi.resources";

    @Override
	public void contextInitialized(ServletContextEvent event) {
        // ESAPI reads its HTML policy (antisamy-esapi.xml) from the directory that this property
        // names, not from the web application's class path: the one of ESAPI.properties is named
        // unless the JVM names another.
        if (System.getProperty(ESAPI_RESOURCES) == null) {
            java.io.File esapiProperties = org.apache.commons.io.FileUtils.toFile(getClass().getResource("/ESAPI.properties"));
            // Commons IO toFile gives null when the resource is missing or its URL is not a file:
            // URL, as inside a jar; in that case the property stays unset.
            if (esapiProperties != null) {
                System.setProperty(ESAPI_RESOURCES, esapiProperties.getParent());
            }
        }
        // Both run before super.contextInitialized, so the provider and logging are in place while
        // Spring creates its beans.
        initializeBouncyCastle();
        InitializeDefaultLog4j.initialize();
        super.contextInitialized(event);
    }

    /**
     * Swaps the thread's context class loader for the system one while the provider is fetched;
     * any exception is only printed, so startup goes on without it.
     */
    private void initializeBouncyCastle() {
        ClassLoader currentClassloader = Thread.currentThread().getContextClassLoader();
        try {
            // Load the provider through the system classloader, then restore the original one.
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            SecurityUtils.getBouncyCastleProvider();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Restored in finally so the servlet thread keeps the web application's loader even
            // when loading the provider fails.
            Thread.currentThread().setContextClassLoader(currentClassloader);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // The event object is built only when some monitor is registered for JSSShutdown.
        if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.JSSShutdown))
        {
            JAMFEventNotificationCenter.getInstance().eventOccurred(
                    new JSSShutdown(new JSSEvent().getShellObject()));
        }
        // Runs while Spring's context is still open; the message reads a Spring bean, and
        // super.contextDestroyed is called only at the very end.
        sendShutdownNotification();
        JamfMBeanHelper.getInstance().unregisterJamfMBeans();
        DeployableObjectDataCacheManager.shutdown();
        PhantomReferenceQueue.getInstance().shutdown();
        ((EducationProfileMonitorImpl)EducationProfileMonitorImpl.getInstance()).die();
        try {
            // A node that cannot send push notifications throws here; shutdown goes on regardless.
            // It runs while the pool is up, since getInstance may hand the manager to the pool.
            PushQueueManager.getInstance().kill();
        } catch (SlaveCannotSendPushNotificationException e) {
            // No need to stress about this
        }
        try {
            // An interrupted wait is printed, and shutdown continues with the data source and
            // temporary files.
            ThreadPool.shutdownWait(2);
        } catch (InterruptedException e) {
            System.err.println("Exception while shutting down the ThreadPool");
            e.printStackTrace();
        }
        DataSource.closeDataSource();
        DatabaseConnectorHelper.performConnectorShutdownCleanup();
        FileUtils.destroyTemp();

        ThreadPoolConfiguration.shutdown();
        // Removes the provider registered under the name "BC"; the standard Security API does
        // nothing when no such provider is installed.
        Security.removeProvider("BC");

        // Helpers are cleared after the pool and data source are down and before Spring closes its
        // context.
        shutdownHelpers();
        super.contextDestroyed(event);
    }

    /**
     * Tells users the service stopped; on hosted instances it returns before sending anything.
     */
    private void sendShutdownNotification()
    {
        if (JAMFCloudHelper.isHosted())
        {
            return;
        }

        // isBackground returns false; the message gives the server's HTTPS URL and the stop time
        // in the pattern below, with CRLF line breaks.
        UserNotificationService.notify(UserNotifications.UserNotificationEvent.JSS_SERVICE_RESTART, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {
                return "JSS Service Stopped";
            }
            @Override
            public String getMessage() {
                StringBuilder message = new StringBuilder();
                message.append("The JSS webapp has been stopped.\r\n\r\n");
                message.append("JSS Server: ").append(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps()).append("\r\n");
                message.append("Time stopped: ").append(DateUtils.getCurrentTimeInFormat("yyyy/MM/dd HH:mm:ss z"));

                return message.toString();
            }

            @Override
            public boolean isBackground() {
                return false;
            }
        });
    }

    /**
     * For every registered CRUD helper, sets each field declared by the helper's own class to
     * null, skipping Logger fields; inherited fields are left alone. Static fields are set with a
     * null target, and instance fields are set on the helper. Any failure, such as a primitive
     * field that cannot take null or a static final field, prints the field name and moves on to
     * the next field.
     */
    private static void shutdownHelpers() {
        System.out.println("Starting deallocation");
        Collection<CRUDHelper<? extends CRUDObject>> helpers = CRUDHelper.getCRUDHelpers();
        for (CRUDHelper<?> crudHelper : helpers) {
            Field[] fields = crudHelper.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getType() != Logger.class) {
                    try {
                        if (Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            field.set(null, null);
                        } else {
                            field.setAccessible(true);
                            field.set(crudHelper, null);
                        }
                    } catch (Exception e) {
                        System.out.println("Error deallocating " + field.getName());
                    }
                }
            }
        }
        System.out.println("Deallocation complete");
    }

    /**
     * A BeanCreationException from the refresh is caught and passed to ContextExceptionChecker
     * with the servlet context; any other exception propagates as it would from Spring.
     */
    @Override
    protected void configureAndRefreshWebApplicationContext(ConfigurableWebApplicationContext wac, ServletContext sc) {
        try {
            super.configureAndRefreshWebApplicationContext(wac, sc);
        } catch (BeanCreationException e) {
            ContextExceptionChecker.getInstance().verify(sc, e);
        }
    }
}
