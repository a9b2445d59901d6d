package com.pelreren.jss.database.schema;

import com.pelreren.VersionUtils;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.server.initialization.InitializeServerThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

/**
 * Base for schema upgrade actions discovered through the VersionChange annotation; the natural
 * ordering is ascending priority, so lower numbers run first.
 */
public abstract class DatabaseVersionAction implements Comparable<DatabaseVersionAction> {

    private static final Logger jamfLog = Logger.getLogger(DatabaseVersionAction.class);

    /**
     * Defaults to the largest int so an action whose priority is never set sorts after every
     * prioritised one.
     */
    private int priority = Integer.MAX_VALUE;

    public abstract boolean process();

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(DatabaseVersionAction o) {
        // Compares explicitly rather than subtracting, so priorities near Integer.MIN_VALUE or
        // MAX_VALUE cannot overflow and flip the order.
        return (this.getPriority() > o.getPriority()) ? 1 : (this.getPriority() < o.getPriority()) ? -1 : 0;
    }

    /**
     * Handle the @VersionChange classes.  There are two basic things to be evaluated for each Version Change annotation.
     * <ul>
     * <li>Should the class run based on the current schema version</li>
     * <li>Should the class run based on the actions recorded as processed by the last schema update</li>
     * </ul>
     *
     * Actions of the given order that qualify are instantiated, sorted by priority and processed.  Actions with the
     * RUN_EVERY_UPGRADE frequency may also run regardless of whether they ran previously.
     *
     * @return status regarding success or failure of the method.  Failure happens if an action annotated to halt startup
     *         failed to process.  Other failing actions are only logged.
     */
    public static boolean execute(VersionActionOrder orderInChangeActionExecution, String dbSchemaVersion, VerifyDatabaseSchema schemaUpdate) {

        // Stays true unless a halt-startup action fails; failures of other actions only get
        // logged.
        boolean success = true;

        Reflections changeActionPackage = VerifyDatabaseSchema.getChangeActionPackage();

        Set<Class<?>> versionChangeActions = changeActionPackage.getTypesAnnotatedWith(VersionChange.class);

        LinkedList<DatabaseVersionAction> objectList = new LinkedList<>();

        //Keep track of whether a failure of each action should halt startup
        Map<String, Boolean> haltStartupMap = new HashMap<>();

        for (Class<?> versionChangeClass : versionChangeActions) {

            //Should run if the schema version matches the annotation AND the last schema update has not recorded this class
            //as having run, or if the action has not run and the JSS version does not exceed the annotation version.
            //Alternatively, the action should run if it specifies the RUN_EVERY_UPGRADE frequency
            VersionChange vc = versionChangeClass.getAnnotation(VersionChange.class);

            // Recorded for every annotated class, even ones that will not run, so the lookup after
            // processing always finds the entry.
            haltStartupMap.put(versionChangeClass.getCanonicalName(), vc.haltStartup());

            // The order must match before anything else; the version and history tests then decide
            // within that phase.
            if (vc.order() == orderInChangeActionExecution && (shouldRunBasedOnVersionAndSchemaMetadata(dbSchemaVersion, vc, schemaUpdate, versionChangeClass)
                    || shouldRunContinuingAction(vc, dbSchemaVersion))) {

                try {

                    // Needs a public no-argument constructor; a class that is annotated but not a
                    // DatabaseVersionAction throws ClassCastException here, which is not caught.
                    DatabaseVersionAction actionToProcess = (DatabaseVersionAction) versionChangeClass.newInstance();
                    actionToProcess.setPriority(vc.priority());

                    objectList.add(actionToProcess);

                } catch (InstantiationException e) {
                    jamfLog.error("Could not instantiate class: " + versionChangeClass.getCanonicalName(), e);
                } catch (IllegalAccessException e) {
                    jamfLog.error(e, e);
                }
            }
        }

        // The sort is stable, so actions with equal priority keep the iteration order of the
        // reflected set, which is not itself defined.
        Collections.sort(objectList);

        for (DatabaseVersionAction databaseVersionAction : objectList) {

            String canonicalName = databaseVersionAction.getClass().getCanonicalName();

            if (!databaseVersionAction.process()) {

                // containsKey guards the unboxing; a missing key would otherwise make the Boolean
                // null and throw.
                if (haltStartupMap.containsKey(canonicalName) && haltStartupMap.get(canonicalName)) {
                    InitializeServerThread.logFatalError("An action failed to run during the schema upgrade. A successful run of this action is critical to the "
                            + "integrity of the system. Action:" + canonicalName);
                    success = false;
                    // Stops at the first critical failure, so later actions in the sorted list are
                    // not attempted in this run.
                    break;
                }

                jamfLog.error("Error running action: " + canonicalName);
            } else {
                jamfLog.info("Processed action: " + canonicalName);

                // Only successful actions are recorded, so a failed non-critical action stays
                // eligible on the next run.
                schemaUpdate.getProcessedActionsThisRun().add(canonicalName);
            }
        }

        return success;
    }

    /**
     * Evaluates the cases in which actions should run:<ul> <li>The database schema version is at least the annotation version, the JSS version is
     * below the annotation version AND the {@link VersionChange} action has not been recorded as processed</li> <li>The {@link VersionChange} action
     * has not been recorded as processed AND the JSS version is less than or equal to the annotation version</li></ul>
     */
    protected static boolean shouldRunBasedOnVersionAndSchemaMetadata(String dbSchemaVersion, VersionChange vc, VerifyDatabaseSchema schemaUpdate, Class<?> clazz) {
        // True if either clause holds; both require that the last schema update has not recorded
        // the class.
        return ((versionIsCorrect(dbSchemaVersion, vc.version()) && !actionHasRun(schemaUpdate, clazz.getCanonicalName())) || (runActionBasedOnPreviousRun(schemaUpdate, clazz, vc)));
    }

    /**
     * Actions annotated with the RUN_EVERY_UPGRADE frequency run whenever the database schema version is greater than the JSS version,
     * regardless of whether they have run before.
     *
     * @param vc                {@link VersionChange} annotation
     * @param dbSchemaVersion   Schema version of the database being upgraded
     * @return                  true | false
     */
    protected static boolean shouldRunContinuingAction(VersionChange vc, String dbSchemaVersion) {
        // For example, a database at 9.2 with a JSS at 9.1 qualifies; equal versions do not.
        return vc.frequency() == VersionActionFrequency.RUN_EVERY_UPGRADE && VersionUtils.isJAMFVersionGreaterThan(dbSchemaVersion, Versions.getJssVersion());
    }

    /**
     * Tests whether the database schema version is at least the annotation value while the JSS version is below it.
     *
     * @param dbSchemaVersion       Schema version of the database being upgraded
     * @param changeActionVersion   Annotation schema version value
     * @return                      true | false
     */
    protected static boolean versionIsCorrect(String dbSchemaVersion, String changeActionVersion) {
        // Inclusive: a database already at the annotation version still qualifies.
        boolean greaterThan = VersionUtils.isJAMFVersionGreaterThanOrEqual(dbSchemaVersion, changeActionVersion);
        // Strict: when the JSS version equals the annotation version this test fails, and only
        // runActionBasedOnPreviousRun can still select the action.
        boolean lessThan = VersionUtils.isJAMFVersionLessThan(Versions.getJssVersion(), changeActionVersion);

        return (greaterThan && lessThan);
    }

    /**
     * Determines whether the action should run based on the actions recorded by the last schema update: it runs if it has not
     * been recorded as processed and the JSS version is less than or equal to the annotation version.
     *
     * @param schemaUpdate  Verify database schema status handler
     * @param clazz         Action specific data
     * @param vc            Action annotation values
     * @return              true | false
     */
    protected static boolean runActionBasedOnPreviousRun(VerifyDatabaseSchema schemaUpdate, Class<?> clazz, VersionChange vc) {

        // The JSS version test here is inclusive; the database version is not consulted at all.
        boolean runAction = (!actionHasRun(schemaUpdate, clazz.getCanonicalName())
                             && (VersionUtils.isJAMFVersionLessThan(Versions.getJssVersion(), vc.version())
                                 || VersionUtils.isVersionEqual(Versions.getJssVersion(), vc.version())));

        return runAction;
    }

    /**
     * Checks whether the last schema update recorded this action as processed.
     *
     * @param schemaUpdate  Schema object encapsulating current update state
     * @param className     Class name from the annotated class
     * @return              true | false
     */
    protected static boolean actionHasRun(VerifyDatabaseSchema schemaUpdate, String className) {
        // Matches by canonical name, so renaming or moving an action class makes it look
        // unprocessed and it may run again.
        return schemaUpdate.getLastSchemaUpdate().getProcessedActions().contains(className);
    }

}
