package com.pelreren.applerosterservice.client;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleClass;
import com.pelreren.applerosterservice.dto.AppleCourse;
import com.pelreren.applerosterservice.dto.AppleLocation;
import com.pelreren.applerosterservice.dto.ApplePerson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Client of the school roster service. Each get method starts a download in the background and
 * returns at once: the download runs on the executor, each record is handed to the callback
 * (also on the executor), and retries wait on the scheduler. The callback is the download's
 * future.
 */
public interface RosterClient
{
    /**
     * @param baseUrl URL the resource names are appended to, ending with "/"
     */
    void setBaseUrl(String baseUrl);

    /**
     * Sends the requests through an HTTP proxy; the user name may be blank when the proxy needs
     * no login.
     */
    void initializeProxy(String host, int port, String username, String password);

    /**
     * Returns before any record arrives; call get on the callback to wait for the end. The
     * executor must keep running until the callback is done, since both the download and each
     * record's handling run on it. The scheduler must also stay alive, or a retry is never run.
     */
    void getPersons(MultipartCallbackFuture<ApplePerson> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getCourses(MultipartCallbackFuture<AppleCourse> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getLocations(MultipartCallbackFuture<AppleLocation> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);

    void getClasses(MultipartCallbackFuture<AppleClass> callback, ExecutorService executor, ScheduledExecutorService scheduler, OAuthTokenProvider tokenProvider);
}
