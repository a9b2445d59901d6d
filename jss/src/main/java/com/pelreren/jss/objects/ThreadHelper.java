package com.pelreren.jss.objects;

import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.threading.ThreadSchedule;

import java.util.concurrent.Future;

public abstract class ThreadHelper<T extends PriorityRunnable> {

    private T thread = null;
    private Future<?> future = null;

    /**
     * Runs update() from the constructor, so a subclass's update sees fields the subclass
     * constructor has not yet assigned; pass suppressUpdate true to defer it.
     */
    protected ThreadHelper(T thread) {
        this(thread, false);
    }

    protected ThreadHelper(T thread, boolean suppressUpdate) {
        this.thread = thread;
        if (!suppressUpdate) update();
    }

    protected T getThread() {
        return thread;
    }

    public abstract boolean update();

    /**
     * Reflects if the task should run.
     */
    public abstract boolean isEnabled();

    /**
     * Cancels first so at most one schedule is ever held; when disabled the task ends up
     * unscheduled. Always returns true.
     */
    protected boolean updateSchedule(ThreadSchedule schedule){
        //Cancel current schedule
        cancel();

        //Only schedule again when enabled
        if (isEnabled())
            future = ThreadPool.submitSchedule(thread, schedule);

        return true;
    }

    /**
     * Cancels the internal scheduled task.  No future updates will be made
     * to the schedule unless update is invoked.
     *
     * @return if the cancellation request was succesful
     */
    public boolean cancel() {
        boolean success = false;
        //Previous schedule is canceled (or no schedule was setup)
        if (future != null) {
            // Passing false lets a run already in progress finish; only future runs are stopped.
            // Returns false when nothing was scheduled.
            success = future.cancel(false);
            future = null;
        }
        return success;
    }

    public boolean isScheduled(){
       return future != null && !future.isDone() && !future.isCancelled();
    }

    /**
     * Finalization only cancels a live schedule; it is not a dependable way to stop the task, so
     * call cancel explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        if (isScheduled())
            cancel();
        super.finalize();
    }

}
