package com.pelreren.applerosterservice.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The result of a download that arrives in parts. The client hands each part to
 * {@link #onReceived} after counting it with {@link #incrementReceived()}; the subclass handles the
 * part and then calls {@link #decrementReceived()}, also when handling fails. The download is
 * done once the client has sent its last part ({@link #allPartsSent()}) and every part has been
 * handled, or when it failed or was cancelled.
 *
 * @param <T> type of the parts
 */
public abstract class MultipartCallbackFuture<T> implements Future<Void>
{
    /**
     * Completion needs pending at or below zero, so a surplus decrement still completes the
     * future.
     */
    private int pending = 0;
    private boolean allSent = false;
    private boolean done = false;
    private boolean cancelled = false;
    private Throwable failure = null;

    /**
     * Handles one part. Must call {@link #decrementReceived()} when finished with it.
     */
    public abstract void onReceived(T part);

    /**
     * Counts a part that is about to be handed over.
     */
    public synchronized void incrementReceived()
    {
        pending++;
    }

    /**
     * A part has been handled.
     */
    public synchronized void decrementReceived()
    {
        pending--;
        completeIfFinished();
    }

    /**
     * The client has handed over its last part.
     */
    public synchronized void allPartsSent()
    {
        allSent = true;
        completeIfFinished();
    }

    /**
     * The download or the handling of a part failed; the future is done and {@link #get()}
     * throws.
     */
    public synchronized void failed(Throwable cause)
    {
        // The first of failure, cancellation or completion wins. Later calls are ignored, so the
        // first cause is kept.
        if (!done)
        {
            failure = cause;
            done = true;
            notifyAll();
        }
    }

    /**
     * True when every part arrived and was handled.
     */
    public synchronized boolean isSuccess()
    {
        // False while the download is still running.
        return done && !cancelled && failure == null;
    }

    private void completeIfFinished()
    {
        // Needs allPartsSent, so handled parts alone never complete the future early.
        if (!done && allSent && pending <= 0)
        {
            done = true;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        // The mayInterruptIfRunning flag is ignored. The download notices the cancellation only at
        // its next page.
        if (done)
        {
            return false;
        }
        cancelled = true;
        done = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone()
    {
        return done;
    }

    @Override
    public synchronized Void get() throws InterruptedException, ExecutionException
    {
        while (!done)
        {
            // Waits in a loop, which covers spurious wakeups; every path that sets done calls
            // notifyAll.
            wait();
        }
        return result();
    }

    @Override
    public synchronized Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        // A fixed deadline keeps wakeups from stretching the total wait beyond the timeout.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!done)
        {
            long left = deadline - System.nanoTime();
            if (left <= 0)
            {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private Void result() throws ExecutionException
    {
        if (cancelled)
        {
            throw new CancellationException();
        }
        if (failure != null)
        {
            throw new ExecutionException(failure);
        }
        return null;
    }
}
