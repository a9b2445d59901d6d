/*
 * Registers and unregisters the application's management beans on the platform MBean server, and
 * hooks annotated counter beans to event notifications. One shared helper records the ObjectNames
 * it registered, so unregisterJamfMBeans removes only those. Names are built from the web context
 * path, the bean's management interface and its class name. getMemoryStats is a separate static
 * helper that sums heap pool usage.
 */
package com.pelreren.jss.managementextensions;

import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.mbeantypes.JamfMBean;
import com.pelreren.jss.managementextensions.util.EventCounterFor;
import com.pelreren.jss.utils.ServerUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JamfMBeanHelper {
	// logger
    private static final Logger jamfLog = Logger.getLogger(JamfMBeanHelper.class);

    // object name list
    private List<ObjectName> registeredMBeansObjectNames = new ArrayList<ObjectName>();

    // private constructor
    private JamfMBeanHelper() {
    }

    // holder
    private static class JamfMBeanHelperHolder {
        /**
         * The holder class loads on the first getInstance call, so the helper is created lazily
         * and only once, guarded by class initialization.
         */
        public static JamfMBeanHelper instance = new JamfMBeanHelper();
    }

    // static getter
    public static JamfMBeanHelper getInstance() {
        return JamfMBeanHelperHolder.instance;
    }

    /**
     * Instantiates each non-abstract class through its no-argument constructor, names it and
     * registers it. A name is recorded only after its registration succeeds. An exception for one
     * class is logged and the loop moves on.
     */
    public void registerJamfMBeans(Set<Class<? extends JamfMBean>> mbeans) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        ObjectName objectName = null;
        for (Class<? extends JamfMBean> mbean : mbeans) {
            try {
                if (!Modifier.isAbstract(mbean.getModifiers())) {
                    JamfMBean jmbean = (JamfMBean) mbean.newInstance();
                    objectName = createObjectName(mbean, jmbean);
                    mbs.registerMBean(jmbean, objectName);
                    registeredMBeansObjectNames.add(objectName);
                }
            } catch (Exception e) {
                jamfLog.error("Registering mbean", e);
            }
        }
    }

    public void unregisterJamfMBeans() {
        if (registeredMBeansObjectNames == null || registeredMBeansObjectNames.isEmpty()) {
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // A single try covers the whole loop, so an exception from one unregistration stops the
        // remaining ones.
        try {
            for (ObjectName name : registeredMBeansObjectNames) {
                mbs.unregisterMBean(name);
            }
        } catch (Exception e) {
            jamfLog.error("Unregistering mbean", e);
        }
    }

    // create the counter listeners
    public void createEventCountListeners(Set<Class<? extends CounterMBean>> counterMBeans) {
        // Null entries and classes without EventCounterFor are skipped. Each remaining class gets
        // a new instance, which is handed with its annotation to the notification center; a
        // failure is logged and the loop continues.
        EventCounterFor tempECF = null;
        for (Class<? extends CounterMBean> counter : counterMBeans) {
            if (counter != null && counter.isAnnotationPresent(EventCounterFor.class)) {
                try {
                    CounterMBean counterInstance = counter.newInstance();
                    tempECF = counter.getAnnotation(EventCounterFor.class);
                    JAMFEventNotificationCenter.getInstance().addCounter(counterInstance, tempECF);
                } catch (Exception e) {
                    jamfLog.error("Problem instantiating and adding counter: " + counter.getSimpleName(), e);
                }
            }
        }
    }

    // create the object name
    protected ObjectName createObjectName(Class<? extends JamfMBean> mbean, JamfMBean jmbean) {
        // Builds names such as
        // com.pelreren:Context=/app,Type=CounterMBean,Name=com.pelreren.jss.managementextensions.EventLogCounterMBean
        // for context path app. A class with no plain interface in its hierarchy raises
        // IllegalArgumentException, and a malformed name is logged and returns null.
        ObjectName objectName = null;
        StringBuilder nameString = new StringBuilder();
        nameString.append("com.pelreren:");
        nameString.append("Context=").append("/").append(ServerUtils.getContext().getContextPath()).append(",");

        Class<?> mbeanType = findMBeanType(mbean);
        if (mbeanType == null) {
            throw new IllegalArgumentException("Cound not find MBean type of " + mbean);
        }
        nameString.append("Type=").append(mbeanType.getSimpleName()).append(",");
        nameString.append("Name=").append(jmbean.getClass().getCanonicalName());

        try {
            objectName = new ObjectName(nameString.toString());
        } catch (MalformedObjectNameException e) {
            jamfLog.error(e, e);
        }

        return objectName;
    }

    // sums max and used memory over all heap memory pools
    public static MemoryStatistics getMemoryStats() {
        // Only HEAP pools count. MemoryUsage.getMax returns -1 for a pool without a defined
        // maximum, and that -1 is added as is.
        long heapMax = 0;
        long heapUsage = 0;
        for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
            if (mp.getType() == MemoryType.HEAP) {
                MemoryUsage usage = mp.getUsage();
                heapMax += usage.getMax();
                heapUsage += usage.getUsed();
            }
        }
        return new MemoryStatistics(heapMax, heapUsage);
    }

    // ////////////////////////////////////////////////////////////////////////
    // //////////////////////// PRIVATE UTILITIES
    // ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    private Class<?> findMBeanType(Class<?> cls) {
        // Takes the first declared interface if it is a plain Class, otherwise climbs to the
        // superclass; for KnobsMBean this yields JssCustomSettingMBean. Null comes back when the
        // search runs out of superclasses.
        Type[] ifaces = cls.getGenericInterfaces();
        if (ifaces.length > 0 && ifaces[0] instanceof Class<?>) {
            return (Class<?>) ifaces[0];
        }

        Class<?> parent = cls.getSuperclass();
        if (parent != null) {
            return findMBeanType(parent);
        }

        return null;
    }
}
