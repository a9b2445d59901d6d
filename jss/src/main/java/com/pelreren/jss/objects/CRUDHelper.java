/*
 * Wraps the persistence a subclass supplies for one CRUDObject type with privilege checks, audit
 * and change-management logging, history events and refresh bookkeeping. Each public create, read,
 * update or delete first checks the account against a privilege taken from the parent object. It
 * then calls the matching protected abstract method and, on success, runs side effects in a set
 * order: scope handling, management framework ID increment, audit, cluster epoch update, refresh,
 * the post-refresh hook, and logging. Static maps shared by every helper hold the last refresh
 * time and a registry of helpers, both keyed by the parent object's object ID. The class also
 * builds frequency-distribution metrics from SQL queries that return metricType and cnt columns.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.changemanagement.CMLogManager;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.Dependency;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.computermanagementframework.ManagementFrameworkID;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * T is the managed object type; the parent object acts as a prototype that supplies the privilege
 * names and the object ID used as key in the static maps.
 */
public abstract class CRUDHelper<T extends CRUDObject> implements Dependency {

    private static Logger jamfLog = Logger.getLogger(CRUDHelper.class);

    /**
     * Static, so every helper instance for the same object ID shares one refresh timestamp.
     */
    private static ConcurrentHashMap<Integer, Long> lastInternalRefreshEpoch = new ConcurrentHashMap<Integer, Long>();
    /**
     * Keyed by the parent object's object ID, so registering a second helper with the same object
     * ID replaces the first.
     */
    private static Map<Integer, CRUDHelper<? extends CRUDObject>> allCRUDHelpers = new HashMap<Integer, CRUDHelper<? extends CRUDObject>>();
    private T parentObject = null;
    /**
     * Becomes true on the first refresh and is reported through isInitialized for the Dependency
     * contract.
     */
    private boolean initialized = false;


    /**
     * The parent object is dereferenced for the debug message, so a null argument fails here with
     * a NullPointerException.
     */
    public CRUDHelper(T object) {
        jamfLog.debug("Setting parent object: " + object.getHumanReadableName());
        parentObject = object;
    }

    public T getParentObject() {
        return parentObject;
    }

    /**
     * A null user skips the privilege check entirely; a denied user gets a warning log entry and
     * false, and nothing is persisted.
     */
    public boolean create(T object, Account user) {
        jamfLog.debug("Verifying CREATE privileges for " + parentObject.getHumanReadableName());
        if (!(user == null)) {
            if (!user.isPrivileged(parentObject.getPrivilegeCreate())) {
                CMLogManager.warn(user, "CREATE", object);
                return false;
            }
        }

        if (create(object)) {
            // These side effects run only after the subclass create returned true, so a failed
            // insert leaves scope, framework ID and logs untouched.
            if (object instanceof DeployableObject) {
                ((DeployableObject) object).enterScope();
            }
            if (object instanceof ComputerManagementFrameworkIncrementer) {
                try {
                    ManagementFrameworkID.incrementID();
                } catch (SQLException e) {
                    jamfLog.error("Unable to update Management Framework ID", e);
                }
            }

            // Auditing happens only when the class carries @Auditable with create() enabled; an
            // audit failure is logged and does not turn the create into a failure.
            if (object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).create()) {
                try {
                    SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Create (CRUD Level)");
                } catch (Exception e) {
                    jamfLog.warn("Unable to audit object");
                    jamfLog.debug("Exception", e);
                }
            }

            // The cluster epoch is bumped before refresh, and createAfterRefresh runs after it so
            // overrides see the helper in its refreshed state.
            updateClustersLastUpdateEpoch();

            refresh();

            createAfterRefresh(object);

            CMLogManager.log(user, "CREATE", object);
            CRUDObjectHistory.addEvent(object, user, "Created");
            return true;
        }
        return false;
    }

    /**
     * An ID of -1 marks an object not yet stored: for example, a new object with ID -1 goes to
     * create, while one with ID 42 goes to update with every UpdateCriteria value.
     */
    public boolean save(T object, Account user) {
        if (object == null) {
            return false;
        }

        if (object.getID() == -1) {
            return create(object, user);
        } else {
            return update(object, user);
        }
    }

    /**
     * Returns null both when the user lacks the read privilege and when the subclass read finds
     * nothing, so callers cannot tell the two apart from the result.
     */
    public T read(int id, Account user) {
        jamfLog.debug("Verifying READ privileges for " + parentObject.getHumanReadableName());
        if (!(user == null)) {
            if (!user.isPrivileged(parentObject.getPrivilegeRead())) {
                CMLogManager.warn(user, "READ", parentObject);
                return null;
            }
        }

        T object;
        // call the method which reads right from the database
        object = read(id);

        // instanceof is false for null, so scope lookup is skipped when the read returned nothing.
        if (object instanceof DeployableObject) {
            ((DeployableObject) object).lookupScope();
        }
        if (object != null) {
            readyForObjectView(object);
        }

        if (object != null && object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).read()) {
            try {
                SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Read (CRUD Level)");
            } catch (Exception e) {
                jamfLog.warn("Unable to audit object");
                jamfLog.debug("Exception", e);
            }
        }

        if (object != null) {
            CMLogManager.log(user, "READ", object);
            return object;
        } else {
            return null;
        }
    }

    /**
     * Passes every UpdateCriteria value, so a full update touches all categories.
     */
    public boolean update(T object, Account user) {
        return update(object, user, UpdateCriteria.values());
    }

    /**
     * The criteria reach both the protected update and updateAfterRefresh; with the default
     * protected update they are ignored and the whole object is saved.
     */
    public boolean update(T object, Account user, UpdateCriteria... criteria) {
        jamfLog.debug("Verifying UPDATE privileges for " + parentObject.getHumanReadableName());
        if (!(user == null)) {
            if (!user.isPrivileged(parentObject.getPrivilegeUpdate())) {
                CMLogManager.warn(user, "UPDATE", object);
                jamfLog.warn("User does not have UPDATE privileges for " + parentObject.getHumanReadableName());
                System.out.println("Cannot update because of privs");
                return false;
            }
        }

        if (update(object, criteria)) {

            // After scope is re-entered the LDAP group cache is cleared, so group membership is
            // looked up again rather than served from the cache.
            if (object instanceof DeployableObject) {
                ((DeployableObject) object).enterScope();
                LDAPLookupHelper.clearGroupCache();
            }
            if (object instanceof ComputerManagementFrameworkIncrementer) {
                try {
                    ManagementFrameworkID.incrementID();
                } catch (SQLException e) {
                    jamfLog.error("Unable to update Management Framework ID", e);
                }
            }

            if (object.getClass().isAnnotationPresent(Auditable.class) && object.getClass().getAnnotation(Auditable.class) != null && object.getClass().getAnnotation(Auditable.class).update()) {
                try {
                    SpringBridge.beans().getJSSAuditHelper().log(null, user, object, "Update (CRUD Level)");
                } catch (Exception e) {
                    jamfLog.warn("Unable to audit object");
                    jamfLog.debug("Exception", e);
                }
            }

            // Same order as in create: cluster epoch, then refresh, then the post-refresh hook
            // that receives the criteria.
            updateClustersLastUpdateEpoch();

            refresh();

            updateAfterRefresh(object, criteria);

            // Unlike create and delete, a history event is recorded here only when a user is
            // given.
            if (user != null) {
                CRUDObjectHistory.addEvent(object, user, "Edited");
            }
            CMLogManager.log(user, "UPDATE", object);

            return true;
        } else {
            jamfLog.warn("Update failed");
        }
        return false;
    }

    /**
     * Same privilege rule as create: a null user bypasses the check, a denied user yields false
     * with a warning log entry.
     */
    public boolean delete(T crudObject, Account user) {
        jamfLog.debug("Verifying DELETE privileges for " + parentObject.getHumanReadableName());

        if (!(user == null)) {
            if (!user.isPrivileged(parentObject.getPrivilegeDelete())) {
                CMLogManager.warn(user, "DELETE", crudObject);
                return false;
            }
        }

        if (delete(crudObject)) {
            // Scope is deleted only after the subclass delete succeeded.
            if (crudObject instanceof DeployableObject) {
                ((DeployableObject) crudObject).deleteScope();
            }
            if (crudObject instanceof ComputerManagementFrameworkIncrementer) {
                try {
                    ManagementFrameworkID.incrementID();
                } catch (SQLException e) {
                    jamfLog.error("Unable to update Management Framework ID", e);
                }
            }

            if (crudObject.getClass().isAnnotationPresent(Auditable.class) && crudObject.getClass().getAnnotation(Auditable.class) != null && crudObject.getClass().getAnnotation(Auditable.class).delete()) {
                try {
                    SpringBridge.beans().getJSSAuditHelper().log(null, user, crudObject, "Delete (CRUD Level)");
                } catch (Exception e) {
                    jamfLog.warn("Unable to audit object");
                    jamfLog.debug("Exception", e);
                }
            }
            // Site-aware objects also lose their site assignment, done before the refresh.
            if (crudObject.isSiteAware()) {
                SiteHelper.removeSiteForObject(crudObject);
            }

            updateClustersLastUpdateEpoch();
            refresh();
            CRUDObjectHistory.addEvent(crudObject, user, "Deleted");
            CMLogManager.log(user, "DELETE", crudObject);
            // Pending UI error notifications keyed by this object's type ID and instance ID are
            // cleared last, after the delete is logged.
            UINotificationHelper.clearAllErrors(crudObject.getObjectID(), crudObject.getID());
            return true;
        }
        return false;
    }

    protected abstract boolean create(T object);

    protected abstract T read(int id);

    protected abstract boolean update(T object);

    /**
     * Default ignores the criteria; helpers that can save partial updates override this.
     */
    protected boolean update(T object, UpdateCriteria... criteria) {
        return update(object);
    }

    protected void updateAfterRefresh(T object, UpdateCriteria... criteria) {
        // default implementation does nothing. Override for specific helpers.
    }

    protected void createAfterRefresh(T object) {
        // default implementation does nothing. Override for specific helpers.
    }

    protected abstract boolean delete(T crudObject);

    /**
     * Records the refresh time under the parent's object ID and marks the helper initialized.
     */
    public void refresh() {
        updateLastRefreshEpoch();
        initialized = true;
    }

    /**
     * Returns -1 when no helper for this object ID has refreshed yet.
     */
    public long getLastRefreshEpoch() {
        Long l = lastInternalRefreshEpoch.get(parentObject.getObjectID());
        if (l == null) {
            return -1;
        }
        return l.longValue();
    }

    private void updateLastRefreshEpoch() {
        lastInternalRefreshEpoch.put(parentObject.getObjectID(), DateUtils.now());
    }

    /**
     * Records the current time for this object ID with the clustering helper, called on every
     * successful create, update and delete.
     */
    protected void updateClustersLastUpdateEpoch() {
        ClusteringHelper.updateLastRefreshTime(parentObject.getObjectID(), DateUtils.now());
    }

    /**
     * Selects which categories of an object an update covers; the full set is used when no
     * criteria are given.
     */
    public enum UpdateCriteria {
        LOCATION_INFORMATION,
        PURCHASING_INFO,
        APPLICATIONS,
        INSTALLED_PROFILES,
        CERTIFICATES,
        RECALCULATE,
        EXTENSION_ATTRIBUTES,
        MDM_RECALCULATE,
        SOFTWARE_UPDATES,
        EBOOKS,
        SECURITY,
        PROVISIONING_PROFILES,
        SHARED_USERS,
        HARDWARE,
        OPERATING_SYSTEM,
        FONTS,
        PLUGINS,
        HARD_DRIVES,
        PERIPHERALS,
        FV2_USERS,
        PACKAGE_RECEIPTS,
        USER_RECEIPTS,
        PRINTERS,
        SERVICES,
        CACHED_PACKAGES,
        SWID,
        LISCENSED_SOFTWARE
    }

    public static Map<Integer, CRUDHelper<? extends CRUDObject>> getCRUDHelperMap() {
        return Collections.unmodifiableMap(allCRUDHelpers);
    }

    /**
     * Scans the registry for an exact class match, so a subclass of the requested class does not
     * match; returns null if none is registered, and the cast is unchecked.
     */
    public static <T extends CRUDObject, U extends CRUDHelper<T>> U getCRUDHelper(Class<U> clazz) {
        for (CRUDHelper<?> helper : getCRUDHelpers()) {
            if (helper.getClass().equals(clazz)) {
                return (U) helper;
            }
        }
        return null;
    }

    public static Collection<CRUDHelper<? extends CRUDObject>> getCRUDHelpers() {
        return Collections.unmodifiableCollection(allCRUDHelpers.values());
    }

    /**
     * Synchronized so concurrent registrations do not corrupt the underlying HashMap.
     */
    public static synchronized void addCRUDHelperToCache(CRUDHelper<? extends CRUDObject> helper) {
        allCRUDHelpers.put(helper.getParentObject().getObjectID(), helper);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public void readyForObjectView(T object) {
        // Do nothing. We do this so that any object type can override it when necessary.
    }

    /**
     * Default reports no dependent objects; helpers whose objects reference others override this.
     */
    public List<T> getDependsOn(CRUDObject dependency) {
        return new ArrayList<T>();
    }

    /**
     * Compares names ignoring case, so "alpha" sorts before "Beta".
     */
    public static <T extends CRUDObject> List<T> sortByName(List<T> list) {
        return sort(list, new Comparator<T>() {
            @Override
            public int compare(CRUDObject o1, CRUDObject o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    /**
     * Sorts the given list in place and returns the same instance, so the list must be mutable.
     */
    public static <T extends CRUDObject> List<T> sort(List<T> list, Comparator<T> comparator) {
        Collections.sort(list, comparator);
        return list;
    }

    public abstract List<FreqWrapper> getFrequencyDistributionMetric();

    public List<FreqWrapper> buildFrequencyDistributionList(String queryString) {
        // None has an empty value, so the type string becomes just the parent object's simple
        // class name.
        return buildFrequencyDistributionList(MetricTypeQualifier.None, queryString);
    }

    public List<FreqWrapper> buildFrequencyDistributionList(MetricTypeQualifier typeQualifier, String queryString) {
        // The type string is the qualifier value followed by the class name, for example Managed
        // on a parent class named Foo gives "ManagedFoo".
        return buildFrequencyDistributionList(queryString, typeQualifier.getValue() + getParentObject().getClass().getSimpleName());
    }

    /**
     * The query must return columns named metricType and cnt; any exception is logged and the rows
     * read so far are returned, and the statement and result set are closed in every case.
     */
    public static List<FreqWrapper> buildFrequencyDistributionList(String queryString, String typeString) {
        List<FreqWrapper> metrics = new ArrayList<FreqWrapper>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = DataSource.prepareStatementForExecuteQuery(queryString);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                metrics.add(new FreqWrapper(typeString, rs.getString("metricType"), rs.getInt("cnt")));
            }
        } catch (Exception t) {
            jamfLog.error(t, t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return metrics;
    }


    /**
     * Each constant carries the string prefixed to metric type names; the value equals the
     * constant name except for None, whose value is empty.
     */
    public static enum MetricTypeQualifier {

        // Management State
        Managed("Managed"),
        Unmanaged("Unmanaged"),
        None(""),

        // Mobile Device Types
        ManagediPhone("ManagediPhone"),
        UnmanagediPhone("UnmanagediPhone"),
        ManagediPod("ManagediPod"),
        UnmanagediPod("UnmanagediPod"),
        ManagediPad("ManagediPad"),
        UnmanagediPad("UnmanagediPad"),
        ManagedAppleTV("ManagedAppleTV"),
        UnmanagedAppleTV("UnmanagedAppleTV"),
        ManagedAndroid("ManagedAndroid"),
        UnmanagedAndroid("UnmanagedAndroid"),

        // IBook Types
        PDF("PDF"),
        ePub("ePub"),
        iBook("iBook"),

        Shared("Shared"),

        Unknown("Unknown");

        /**
         * Built during class initialization, after the constants exist; since every value differs,
         * each constant gets its own entry.
         */
        private static final Map<String, MetricTypeQualifier> lookup = getLookupMap();

        private static Map<String, MetricTypeQualifier> getLookupMap() {
            final Map<String, MetricTypeQualifier> tempLookup = new HashMap<String, MetricTypeQualifier>();
            for (MetricTypeQualifier enumVal : EnumSet.allOf(MetricTypeQualifier.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private String value;

        private MetricTypeQualifier(String value) {
            this.value = value;
        }

        /**
         * Backed by the lookup map, so the set reflects exactly the constants' values.
         */
        public static Set<String> getValues() {
            return lookup.keySet();
        }

        public static Collection<MetricTypeQualifier> getTypes() {
            return lookup.values();
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-sensitive lookup that returns null for any unknown string; an empty string yields
         * None.
         */
        public static MetricTypeQualifier fromValue(String value) {
            return lookup.get(value);
        }
    }
}
