/*
 * Keeps an in-memory two-way index between mobile device ids and classroom ids, with three slots
 * per entry, and turns change notifications into per-device update requests for a push service.
 * The public update and delete methods only enqueue EduEvent objects, and they drop them while
 * disabled. A single monitor task drains the queue. With the processor on, it diffs looked-up
 * associations against the index and queues every affected device with pushService; with it off,
 * it writes each event to the event repository. Starting with the processor loads the index,
 * submits one pushService.process task per available processor, and can also schedule a cluster
 * task that pulls stored events back into the queue. start and stop are guarded by taskLock and
 * are meant to be paired: stop cancels the tasks and clears the index and the queue.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Eager singleton: the constructor is private and getInstance returns the one instance built in
 * the static field below.
 */
public class EducationProfileMonitorImpl implements EducationProfileMonitor
{
    private static final Logger log = Logger.getLogger(EducationProfileMonitorImpl.class);
    /**
     * Seconds the executor waits for its threads to terminate when it is destroyed.
     */
    private static final int SHUTDOWN_TIME = 10;
    /**
     * Built during class initialization, before FEATURE_LOCK is assigned; the constructor never
     * touches FEATURE_LOCK, so this ordering is harmless.
     */
    private static EducationProfileMonitor instance = new EducationProfileMonitorImpl(new EducationLookupServiceImpl(),
            new EducationPushServiceImpl(), new EducationProfileEventRepositoryImpl());
    /**
     * Fallback delay in seconds between cluster polls when the knob has no value.
     */
    private static final int EDU_PROFILE_CLUSTER_MONITOR_SECONDS = 10;
    /**
     * Number of pushService.process tasks to run; also sizes processorTasks and the executor.
     */
    private final int processorLimit;
    /**
     * Static lock that serializes enableEduFeature and disableEduFeature, so two callers cannot
     * both pass the enabled check; it is separate from taskLock.
     */
    private static final ReentrantLock FEATURE_LOCK = new ReentrantLock();

    /**
     * Monitor for start, stop and restart; synchronized is reentrant, so restart can call stop and
     * start while holding it.
     */
    private final Object taskLock = new Object();
    private final ThreadPoolTaskExecutor executor;
    private Future<?> monitorTask = null;
    private Future<?> clusterTask = null;
    /**
     * One slot per processor task; null means that slot is not running, and startProcessor and
     * stopProcessor rely on this.
     */
    private final Future<?>[] processorTasks;
    private final EducationLookupService lookupService;
    private final EducationPushService pushService;
    private final EducationProfileEventRepository educationProfileEventRepository;
    /**
     * Unbounded queue, so add never blocks and never fails for lack of capacity; the monitor task
     * is its only consumer.
     */
    private final BlockingQueue<EduEvent> eduEventQueue = new LinkedBlockingQueue<EduEvent>();
    /**
     * Device id mapped to three classroom-id sets, indexed by device type 0, 1 and 2;
     * associateWithClassroom and dissociateFromClassroom keep it mirrored with
     * classroomToMobileDevices.
     */
    private final Map<Integer, Set<Integer>[]> mobileDeviceToClassrooms = new HashMap<Integer, Set<Integer>[]>();
    private final Map<Integer, Set<Integer>[]> classroomToMobileDevices = new HashMap<Integer, Set<Integer>[]>();

    /**
     * Set by start and cleared by stop; addEduEvent and addEduEventAll discard events while it is
     * false.
     */
    private boolean enabled = false;



    private EducationProfileMonitorImpl(EducationLookupService lookupService, EducationPushService pushService,
            EducationProfileEventRepository eventRepository)
    {
        this.lookupService = lookupService;
        this.pushService = pushService;
        this.educationProfileEventRepository = eventRepository;
        // Math.max keeps at least one processor task even if the runtime reports zero processors.
        processorLimit = Math.max(1, Runtime.getRuntime().availableProcessors());
        processorTasks = new Future[processorLimit];
        executor = new ThreadPoolTaskExecutor();
        // One thread for each processor task plus one for the monitor task; for example, 4
        // processors give 5 threads. The cluster task runs on ThreadPool, not on this executor.
        executor.setCorePoolSize(processorLimit + 1);
        executor.setMaxPoolSize(processorLimit + 1);
        executor.setQueueCapacity(processorLimit + 1);
        executor.setAwaitTerminationSeconds(SHUTDOWN_TIME);
        executor.setThreadNamePrefix("EduMonitor");
        // Daemon threads do not keep the JVM alive, and shutdown does not wait for running tasks.
        executor.setDaemon(true);
        executor.setWaitForTasksToCompleteOnShutdown(false);
        // Must run after all the setters; the pool is created with whatever settings are in place
        // at this point.
        executor.initialize();
    }

    public static EducationProfileMonitor getInstance()
    {
        return instance;
    }

    @Override
    public void updateUser(User user)
    {
        updateUser(user.getID());
    }

    @Override
    public void updateUser(int userId)
    {
        // Only enqueues the event; the lookup and diff happen later on the monitor thread in
        // process.
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.USER, userId));
    }

    /**
     * Gathers each user's classrooms from two lookups (second argument 0 and 2) into one set,
     * re-diffs those classrooms through doUpdateClassroom, and returns every device touched.
     */
    private Set<Integer> doUpdateUser(Set<Integer> userIds)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        for (int userId : userIds)
        {
            Set<Integer> classrooms = lookupService.lookupClassroomsForUser(userId, 0);
            // Merges into the set returned by the first lookup, so a classroom found by both
            // lookups is processed once.
            classrooms.addAll(lookupService.lookupClassroomsForUser(userId, 2));
            impactedDevices.addAll(doUpdateClassroom(classrooms));
        }
        return impactedDevices;
    }

    @Override
    public void deleteUser(Set<Integer> mobileDeviceIds)
    {
        // Queued as a DEVICE update. Processing re-reads each device's memberships from the lookup
        // service, so associations that no longer exist drop out of the index.
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.DEVICE, mobileDeviceIds));
    }

    @Override
    public void updateClassroom(Classroom classroom)
    {
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.CLASSROOM, classroom.getID()));
    }

    /**
     * For each classroom, replaces every cached device set with the looked-up one. It returns the
     * union of old and new devices, so devices that left also get an update. Example: cached
     * {1,2}, looked up {2,3}; the index becomes {2,3} and the impacted set is {1,2,3}.
     */
    private Set<Integer> doUpdateClassroom(Set<Integer> classroomIds)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        for (int classroomId : classroomIds)
        {
            Set<Integer> oldTeacherMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 0);
            Set<Integer> oldSharedMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 1);
            Set<Integer> oldOTOMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 2);
            Set<Integer> newTeacherMobileDeviceIds = lookupService.lookupMobileDevicesForClass(classroomId, 0);
            Set<Integer> newSharedMobileDeviceIds = lookupService.lookupMobileDevicesForClass(classroomId, 1);
            Set<Integer> newOTOMobileDeviceIds = lookupService.lookupMobileDevicesForClass(classroomId, 2);
            // Every old association is removed before the new ones are added, so a device present
            // in both sets ends up associated.
            addRemoveIds(oldTeacherMobileDeviceIds, newTeacherMobileDeviceIds, classroomId, 0);
            addRemoveIds(oldSharedMobileDeviceIds, newSharedMobileDeviceIds, classroomId, 1);
            addRemoveIds(oldOTOMobileDeviceIds, newOTOMobileDeviceIds, classroomId, 2);
            impactedDevices.addAll(oldTeacherMobileDeviceIds);
            impactedDevices.addAll(newTeacherMobileDeviceIds);
            impactedDevices.addAll(oldSharedMobileDeviceIds);
            impactedDevices.addAll(newSharedMobileDeviceIds);
            impactedDevices.addAll(oldOTOMobileDeviceIds);
            impactedDevices.addAll(newOTOMobileDeviceIds);
        }
        return impactedDevices;
    }

    @Override
    public void deleteClassroom(final Classroom classroom)
    {
        addEduEvent(new EduEvent(EduEventType.DELETE, EduObjectType.CLASSROOM, classroom.getID()));
    }

    /**
     * Uses only the cached index and no lookups. It removes the classroom from each formerly
     * linked device, drops the classroom entry, and returns those devices as impacted.
     */
    private Set<Integer> doDeleteClassroom(Set<Integer> classroomIds)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        for (int classroomId : classroomIds)
        {
            Set<Integer> oldTeacherMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 0);
            Set<Integer> oldSharedMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 1);
            Set<Integer> oldOTOMobileDeviceIds = getStoredMobileDevicesForClass(classroomId, 2);
            // Only the device side is edited here; the classroom side is discarded wholesale by
            // the remove below.
            removeClassromIds(oldTeacherMobileDeviceIds, classroomId, 0);
            removeClassromIds(oldSharedMobileDeviceIds, classroomId, 1);
            removeClassromIds(oldOTOMobileDeviceIds, classroomId, 2);
            classroomToMobileDevices.remove(classroomId);
            impactedDevices.addAll(oldTeacherMobileDeviceIds);
            impactedDevices.addAll(oldSharedMobileDeviceIds);
            impactedDevices.addAll(oldOTOMobileDeviceIds);
        }
        return impactedDevices;
    }

    @Override
    public void updateDevice(final int deviceId)
    {
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.DEVICE, deviceId));
    }

    /**
     * Snapshots the device's cached classrooms, refreshes the cache from the lookup service, then
     * unions old and new, so classrooms the device left or joined both count. It then fans out per
     * slot: a slot-0 classroom impacts devices in all three slots, a slot-1 classroom impacts
     * slots 0 and 1, and a slot-2 classroom impacts slot 0 only. Example: device 7 moves from
     * slot-2 classroom 4 to classroom 5, which impacts the slot-0 devices of 4 and 5, plus 7.
     */
    private Set<Integer> doUpdateDevice(Set<Integer> deviceIds)
    {
        Set<Integer> impactedMobileDevices = new HashSet<Integer>();
        for (int deviceId : deviceIds)
        {
            Set<Integer> teacherClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 0);
            Set<Integer> sharedClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 1);
            Set<Integer> oneToOneClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 2);
            // Must sit between the two reads; the first read is the pre-update snapshot and the
            // second picks up new memberships.
            updateDeviceCache(deviceId);
            teacherClassroomIds.addAll(getStoredClassroomsForMobileDevice(deviceId, 0));
            sharedClassroomIds.addAll(getStoredClassroomsForMobileDevice(deviceId, 1));
            oneToOneClassroomIds.addAll(getStoredClassroomsForMobileDevice(deviceId, 2));
            for (int classroomId : teacherClassroomIds)
            {
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 0));
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 1));
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 2));
            }
            for (int classroomId : sharedClassroomIds)
            {
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 0));
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 1));
            }
            for (int classroomId : oneToOneClassroomIds)
            {
                impactedMobileDevices.addAll(getStoredMobileDevicesForClass(classroomId, 0));
            }
            // The device itself is always queued, even when it belongs to no classroom.
            impactedMobileDevices.add(deviceId);
        }
        return impactedMobileDevices;
    }

    /**
     * Applies only the differences per slot. The add set is new minus old, and the old set is
     * trimmed to old minus new, which are the classrooms to leave. Example: cached {1,2}, looked
     * up {2,3}; it associates 3 and dissociates 1. The old sets are copies, so removeAll on them
     * leaves the index untouched.
     */
    private void updateDeviceCache(int deviceId)
    {
        Set<Integer> newTeacherClasses = lookupService.lookupClassroomsForMobileDevice(deviceId, (short) 0);
        Set<Integer> newSharedClasses = lookupService.lookupClassroomsForMobileDevice(deviceId, (short) 1);
        Set<Integer> newOneToOneClasses = lookupService.lookupClassroomsForMobileDevice(deviceId, (short) 2);
        Set<Integer> oldTeacherClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 0);
        Set<Integer> oldSharedClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 1);
        Set<Integer> oldOneToOneClassroomIds = getStoredClassroomsForMobileDevice(deviceId, 2);
        Set<Integer> tToAdd = new HashSet<Integer>(newTeacherClasses);
        tToAdd.removeAll(oldTeacherClassroomIds);
        Set<Integer> sToAdd = new HashSet<Integer>(newSharedClasses);
        sToAdd.removeAll(oldSharedClassroomIds);
        Set<Integer> oToAdd = new HashSet<Integer>(newOneToOneClasses);
        oToAdd.removeAll(oldOneToOneClassroomIds);
        oldTeacherClassroomIds.removeAll(newTeacherClasses);
        oldSharedClassroomIds.removeAll(newSharedClasses);
        oldOneToOneClassroomIds.removeAll(newOneToOneClasses);
        // Within a slot the add and remove sets are disjoint, so running the associations first
        // cannot undo any dissociation.
        for (int classId : tToAdd)
        {
            associateWithClassroom(deviceId, classId, 0);
        }
        for (int classId : sToAdd)
        {
            associateWithClassroom(deviceId, classId, 1);
        }
        for (int classId : oToAdd)
        {
            associateWithClassroom(deviceId, classId, 2);
        }
        for (int classId : oldTeacherClassroomIds)
        {
            dissociateFromClassroom(deviceId, classId, 0);
        }
        for (int classId : oldSharedClassroomIds)
        {
            dissociateFromClassroom(deviceId, classId, 1);
        }
        for (int classId : oldOneToOneClassroomIds)
        {
            dissociateFromClassroom(deviceId, classId, 2);
        }
    }

    @Override
    public void deleteDevice(final int deviceId)
    {
        addEduEvent(new EduEvent(EduEventType.DELETE, EduObjectType.DEVICE, deviceId));
    }

    @Override
    public void updateMobileDeviceGroup(final int mobileDeviceGroupId)
    {
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.GROUP, mobileDeviceGroupId));
    }

    /**
     * Refreshes every classroom that the lookup links to each group, through the same diff as a
     * classroom update.
     */
    private Set<Integer> doUpdateMobileDeviceGroup(Set<Integer> mobileDeviceGroupIds)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        for (int mobileDeviceGroupId : mobileDeviceGroupIds)
        {
            Set<Integer> studentClassrooms = lookupService.lookupClassroomsForMobileDeviceGroup(mobileDeviceGroupId);
            impactedDevices.addAll(doUpdateClassroom(studentClassrooms));
        }
        return impactedDevices;
    }

    @Override
    public void deleteMobileDeviceGroup(Set<Integer> classrooms)
    {
        // The caller supplies the affected classroom ids. They are queued as a CLASSROOM update,
        // so they are re-diffed against the lookup service rather than removed from the index.
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.CLASSROOM, classrooms));
    }

    @Override
    public void updateAppleEduCert(SigningCertificate cert)
    {
        // The event carries no ids; processing targets every device key in the index.
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.CERTIFICATE, new HashSet<Integer>()));
    }

    @Override
    public void updatePhotoServer()
    {
        // The event carries no ids; processing targets the devices cached in slots 0 and 1.
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.PHOTOSERVER, new HashSet<Integer>()));
    }

    /**
     * enabled is set first, so events submitted while starting are kept. The index, the processor
     * tasks and the cluster monitor start only with startProcessor, so startClusterMonitor has no
     * effect without it. The monitor task always starts, and without the processor it writes
     * events to the repository instead of processing them.
     */
    @Override
    public void start(boolean startProcessor, boolean startClusterMonitor)
    {
        synchronized (taskLock)
        {
            enabled = true;
            if (startProcessor)
            {
                // The index has to be loaded before the monitor task starts, or the first events
                // would be diffed against an empty cache.
                initialize();
                startProcessor();
                if (startClusterMonitor)
                {
                    startClusterMonitor();
                }
            }
            startEduMonitor(startProcessor);
        }
    }

    /**
     * Disabling first stops new events from entering. If any task fails to stop, an
     * IllegalStateException leaves the remaining steps unrun, including the clearing of the index
     * and queue. Otherwise everything is cleared, so the next start reloads from scratch.
     */
    @Override
    public void stop()
    {
        synchronized (taskLock)
        {
            enabled = false;
            stopProcessor();
            stopClusterMonitor();
            stopEduMonitor();
            classroomToMobileDevices.clear();
            mobileDeviceToClassrooms.clear();
            eduEventQueue.clear();
        }
    }

    @Override
    public void updateUserGroup(int userGroupId)
    {
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.USERGROUP, userGroupId));
    }

    private Set<Integer> doUpdateUserGroup(Set<Integer> userGroupIds)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        for (int userGroupId : userGroupIds)
        {
            Set<Integer> studentClassrooms = lookupService.lookupClassroomsForUserGroup(userGroupId);
            impactedDevices.addAll(doUpdateClassroom(studentClassrooms));
        }
        return impactedDevices;
    }

    @Override
    public void deleteUserGroup(Set<Integer> classrooms)
    {
        addEduEvent(new EduEvent(EduEventType.UPDATE, EduObjectType.CLASSROOM, classrooms));
    }

    @Override
    public void restart(boolean startProcessor, boolean startClusterMonitor)
    {
        synchronized (taskLock)
        {
            // Both calls re-enter taskLock, so no other start or stop can run between them.
            stop();
            start(startProcessor, startClusterMonitor);
        }
    }

    /**
     * Silently drops the event while the monitor is disabled.
     */
    private void addEduEvent(EduEvent eduEvent)
    {
        if (enabled)
        {
            eduEventQueue.add(eduEvent);
        }
    }

    /**
     * Batch form used by the cluster task, with the same disabled check.
     */
    private void addEduEventAll(Collection<EduEvent> eduEvents)
    {
        if (enabled)
        {
            eduEventQueue.addAll(eduEvents);
        }
    }

    /**
     * Acts only when currently disabled. The keys passed to enableAll come from the index that
     * start just loaded; if runProcessor is false, the index was not loaded and the set is empty.
     */
    @Override
    public void enableEduFeature(boolean runProcessor, boolean runClusterMonitor)
    {
        try
        {
            FEATURE_LOCK.lock();
            if (!enabled)
            {
                start(runProcessor, runClusterMonitor);
                pushService.enableAll(mobileDeviceToClassrooms.keySet());
            }
        } finally
        {
            FEATURE_LOCK.unlock();
        }
    }

    @Override
    public void disableEduFeature()
    {
        // Acts only when currently enabled; stop clears the index before disableAll, which takes
        // no ids.
        try
        {
            FEATURE_LOCK.lock();
            if (enabled)
            {
                stop();
                pushService.disableAll();
            }
        } finally
        {
            FEATURE_LOCK.unlock();
        }
    }

    /**
     * The loop blocks on take and ends when cancel(true) interrupts the thread. A RuntimeException
     * from one event is logged and the loop continues, so one bad event does not stop the monitor.
     * startProcessor is captured once and fixes the mode for the life of the task.
     */
    private void startEduMonitor(final boolean startProcessor)
    {
        if (monitorTask != null)
        {
            // just in case being called without stop being called first
            stopEduMonitor();
        }
        monitorTask = executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                log.info("Starting Education Profile Monitor...");
                while (!Thread.currentThread().isInterrupted())
                {
                    try
                    {
                        EduEvent event = eduEventQueue.take();
                        if (startProcessor)
                        {
                            process(event);
                            log.debug("Processed edu event " + eduEventQueue.size() + " remaining");
                        } else
                        {
                            writeEvent(event);
                            log.debug("Wrote edu event to database " + eduEventQueue.size() + " remaining");
                        }
                    } catch (InterruptedException e)
                    {
                        log.info("Exiting Education Profile Monitor...");
                        // Restores the interrupt flag cleared by the InterruptedException before
                        // leaving the loop.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (RuntimeException e)
                    {
                        log.error("Error processing edu event", e);
                    }
                }
            }
        });
    }

    /**
     * Throws if the task could not be cancelled, leaving monitorTask set; a null task counts as
     * stopped.
     */
    private void stopEduMonitor()
    {
        log.info("Stopping Education Profile Monitor...");
        if (!stopTask(monitorTask))
        {
            throw new IllegalStateException("Unable to stop Education Profile monitor");
        }
        monitorTask = null;
    }

    /**
     * Scheduled on the shared ThreadPool with no initial delay, then with a fixed delay taken from
     * the knob, or 10 seconds by default. Each run pops the stored events and enqueues them, and
     * they are dropped if the monitor is disabled.
     */
    private void startClusterMonitor()
    {
        if (clusterTask != null)
        {
            // just in case being called without stop being called first
            stopClusterMonitor();
        }
        log.info("Starting Education Profile Clustering Monitor...");
        clusterTask = ThreadPool.submitScheduleWithFixedDelay(new PriorityRunnable()
        {
            @Override
            public void run()
            {
                addEduEventAll(educationProfileEventRepository.popEvents());
            }
        }, 0L, Knobs.getIntegerValue(SettingsKeys.EDU_PROFILE_CLUSTER_MONITOR_SECONDS,
                EDU_PROFILE_CLUSTER_MONITOR_SECONDS), TimeUnit.SECONDS);
    }

    private void stopClusterMonitor()
    {
        log.info("Stopping Education Profile Clustering Monitor...");
        if (!stopTask(clusterTask))
        {
            throw new IllegalStateException("Unable to stop Education Monitor cluster sync task.");
        }
        clusterTask = null;
    }

    /**
     * Fills every slot with a task that calls pushService.process; together with the monitor task
     * this uses the processorLimit + 1 threads the pool was sized for.
     */
    private void startProcessor()
    {
        for (int i = 0; i < processorLimit; i++)
        {
            if (processorTasks[i] != null)
            {
                // just in case being called without stop being called first
                stopProcessor(i);
            }
            log.info("Starting Education Profile Processor " + i + "...");
            processorTasks[i] = executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    pushService.process();
                }
            });
        }
    }

    /**
     * Succeeds if there is no task, if cancel(true) succeeds, or if the task had already finished.
     */
    private boolean stopTask(Future<?> f)
    {
        return f == null || f.cancel(true) || f.isDone();
    }

    private void stopProcessor()
    {
        for (int i = 0; i < processorLimit; i++)
        {
            stopProcessor(i);
        }
    }

    /**
     * Clearing the slot lets startProcessor treat it as free; a failed cancel throws and leaves
     * the slot set.
     */
    private void stopProcessor(int i)
    {
        log.info("Stopping Education Profile Processor " + i + "...");
        if (!stopTask(processorTasks[i]))
        {
            throw new IllegalStateException("Unable to stop Education Monitor processor task " + i);
        }
        processorTasks[i] = null;
    }

    /**
     * Used when the monitor runs without the processor; the stored events go to the repository
     * that the cluster task drains with popEvents.
     */
    private void writeEvent(final EduEvent event)
    {
        educationProfileEventRepository.pushEvent(event);
    }

    /**
     * Each lookup maps classroom ids to device-id sets. Teacher, shared and student devices fill
     * slots 0, 1 and 2. It only adds entries, so it relies on stop having cleared the maps.
     */
    private void initialize()
    {
        Map<Integer, Set<Integer>> teachers = lookupService.lookupAllTeacherDevices();
        Map<Integer, Set<Integer>> shared = lookupService.lookupAllSharedDevices();
        Map<Integer, Set<Integer>> oneToOne = lookupService.lookupAllStudentDevices();
        for (Map.Entry<Integer, Set<Integer>> entry : teachers.entrySet())
        {
            for (int deviceId : entry.getValue())
            {
                associateWithClassroom(deviceId, entry.getKey(), 0);
            }
        }
        for (Map.Entry<Integer, Set<Integer>> entry : shared.entrySet())
        {
            for (int deviceId : entry.getValue())
            {
                associateWithClassroom(deviceId, entry.getKey(), 1);
            }
        }
        for (Map.Entry<Integer, Set<Integer>> entry : oneToOne.entrySet())
        {
            for (int deviceId : entry.getValue())
            {
                associateWithClassroom(deviceId, entry.getKey(), 2);
            }
        }
    }

    /**
     * The executor is destroyed even if stop throws.
     */
    public void die()
    {
        try
        {
            stop();
        } finally
        {
            executor.destroy();
        }
    }

    /**
     * Dispatches on object type. DELETE for USER, DEVICE, GROUP and USERGROUP takes the same
     * re-read path as UPDATE, and only CLASSROOM has a separate delete path. The impacted ids are
     * gathered into one set, so each device is queued at most once per event.
     */
    private void process(EduEvent event)
    {
        Set<Integer> impactedDevices = new HashSet<Integer>();
        switch (event.getObject())
        {
            case USER:
                if (event.getEvent() == EduEventType.UPDATE || event.getEvent() == EduEventType.DELETE)
                {
                    impactedDevices.addAll(doUpdateUser(event.getIds()));
                }
                break;

            case CLASSROOM:
                if (event.getEvent() == EduEventType.UPDATE)
                {
                    impactedDevices.addAll(doUpdateClassroom(event.getIds()));
                } else if (event.getEvent() == EduEventType.DELETE)
                {
                    impactedDevices.addAll(doDeleteClassroom(event.getIds()));
                }
                break;

            case DEVICE:
                if (event.getEvent() == EduEventType.UPDATE || event.getEvent() == EduEventType.DELETE)
                {
                    impactedDevices.addAll(doUpdateDevice(event.getIds()));
                }
                break;

            case GROUP:
                if (event.getEvent() == EduEventType.UPDATE || event.getEvent() == EduEventType.DELETE)
                {
                    impactedDevices.addAll(doUpdateMobileDeviceGroup(event.getIds()));
                }
                break;

            case USERGROUP:
                if (event.getEvent() == EduEventType.UPDATE || event.getEvent() == EduEventType.DELETE)
                {
                    impactedDevices.addAll(doUpdateUserGroup(event.getIds()));
                }
                break;

            case CERTIFICATE:
                if (event.getEvent() == EduEventType.UPDATE)
                {
                    // queue every known device
                    impactedDevices.addAll(mobileDeviceToClassrooms.keySet());
                }
                break;

            case PHOTOSERVER:
                if (event.getEvent() == EduEventType.UPDATE)
                {
                    // Slot 2 devices are not included in a photo server update.
                    impactedDevices.addAll(getAllDevicesForType(1));
                    impactedDevices.addAll(getAllDevicesForType(0));
                }
                break;

            default:
                break;
        }
        queueEduProfileUpdates(impactedDevices);
        log.debug("Processed edu event: " + event + ", adding " + impactedDevices);
    }

    /**
     * Issues one queue call per distinct device id; an empty set queues nothing.
     */
    private void queueEduProfileUpdates(Set<Integer> mobileDeviceIds)
    {
        for (int id : mobileDeviceIds)
        {
            pushService.queueMobileDeviceUpdate(id);
        }
    }

    /**
     * Java cannot create a generic array directly, so a wildcard array is built and cast. All
     * three slots are always non-null sets, which lets the other methods index any slot from 0 to
     * 2 without a null check.
     */
    private Set<Integer>[] newHashSetArray()
    {
        final Set<?>[] ret = new Set<?>[3];
        ret[0] = new HashSet<Integer>();
        ret[1] = new HashSet<Integer>();
        ret[2] = new HashSet<Integer>();
        return (Set<Integer>[]) ret;
    }

    /**
     * Returns a copy, so callers may add to or remove from it without changing the index; an
     * unknown classroom yields an empty set.
     */
    private Set<Integer> getStoredMobileDevicesForClass(int classroomId, int deviceType)
    {
        if (classroomToMobileDevices.containsKey(classroomId))
        {
            Set<Integer> ids = classroomToMobileDevices.get(classroomId)[deviceType];
            if (ids != null)
            {
                return new HashSet<Integer>(ids);
            }
        }
        return new HashSet<Integer>();
    }

    /**
     * Same copy rule as for classrooms; callers such as updateDeviceCache mutate the result
     * freely.
     */
    private Set<Integer> getStoredClassroomsForMobileDevice(int mobileDeviceId, int deviceType)
    {
        if (mobileDeviceToClassrooms.containsKey(mobileDeviceId))
        {
            Set<Integer> classroomIds = mobileDeviceToClassrooms.get(mobileDeviceId)[deviceType];
            if (classroomIds != null)
            {
                return new HashSet<Integer>(classroomIds);
            }
        }
        return new HashSet<Integer>();
    }

    /**
     * Creates map entries lazily and writes both directions, so the two maps stay mirrored.
     * Entries are never removed when their sets become empty; only doDeleteClassroom removes a
     * classroom key, and device keys stay until stop clears the maps.
     */
    private void associateWithClassroom(int mobileDeviceId, int classroomId, int deviceType)
    {
        if (!mobileDeviceToClassrooms.containsKey(mobileDeviceId))
        {
            mobileDeviceToClassrooms.put(mobileDeviceId, newHashSetArray());
        }
        mobileDeviceToClassrooms.get(mobileDeviceId)[deviceType].add(classroomId);
        if (!classroomToMobileDevices.containsKey(classroomId))
        {
            classroomToMobileDevices.put(classroomId, newHashSetArray());
        }
        classroomToMobileDevices.get(classroomId)[deviceType].add(mobileDeviceId);
    }

    /**
     * Removes both directions where entries exist and leaves the emptied entries in place.
     */
    private void dissociateFromClassroom(int mobileDeviceId, int classroomId, int deviceType)
    {
        if (mobileDeviceToClassrooms.containsKey(mobileDeviceId))
        {
            mobileDeviceToClassrooms.get(mobileDeviceId)[deviceType].remove(classroomId);
        }
        if (classroomToMobileDevices.containsKey(classroomId))
        {
            classroomToMobileDevices.get(classroomId)[deviceType].remove(mobileDeviceId);
        }
    }

    /**
     * Edits only the device-to-classroom side; doDeleteClassroom then removes the whole classroom
     * entry.
     */
    private void removeClassromIds(Set<Integer> deviceIds, int classroomId, int deviceType)
    {
        for (int mobileDeviceId : deviceIds)
        {
            if (mobileDeviceToClassrooms.containsKey(mobileDeviceId))
            {
                mobileDeviceToClassrooms.get(mobileDeviceId)[deviceType].remove(classroomId);
            }
        }
    }

    /**
     * Dissociation runs before association. Reversed, a device in both sets would be added and
     * then removed. Example: old {2}, new {2}; device 2 is removed and then re-added.
     */
    private void addRemoveIds(Set<Integer> oldIds, Set<Integer> newIds, int classroomId, int deviceType)
    {
        for (int id : oldIds)
        {
            dissociateFromClassroom(id, classroomId, deviceType);
        }
        for (int id : newIds)
        {
            associateWithClassroom(id, classroomId, deviceType);
        }
    }

    /**
     * Unions one slot across every classroom entry; devices with no remaining classroom are not
     * counted.
     */
    private Set<Integer> getAllDevicesForType(int deviceType)
    {
        Set<Integer> ret = new HashSet<Integer>();
        for (Set<Integer>[] deviceSet : classroomToMobileDevices.values())
        {
            ret.addAll(deviceSet[deviceType]);
        }
        return ret;
    }
}
