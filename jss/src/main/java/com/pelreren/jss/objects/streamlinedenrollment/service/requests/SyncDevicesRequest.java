/*
 * Fetches device changes from the "devices/sync" endpoint with POST, following the cursor page by
 * page until the service reports no more to follow. send posts a body holding the cursor and the
 * page limit. It appends each page's devices to a shared list and then advances the cursor. It
 * returns the last page's bean with its devices replaced by the whole collected list. getDevices
 * is null until send has run, and getRequestIterationCount reports how many pages were fetched.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.SyncDevicesResponseBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class SyncDevicesRequest extends DeviceEnrollmentProgramRequest<SyncDevicesResponseBean> {
    private List<DeviceBean> devices = null;
    private int requestIterationCount = 0;
    private int perRequestLimit;
    /**
     * token for paging response
     */
    private String cursor;

    public SyncDevicesRequest(String cursor, int requestLimit) {
        // A zero or negative limit falls back to FetchDevicesRequest.DEFAULT_LIMIT. For example, 0
        // gives the default and 200 stays 200.
        perRequestLimit = (requestLimit > 0) ? requestLimit : FetchDevicesRequest.DEFAULT_LIMIT;
        this.cursor = cursor;
    }

    public int getRequestIterationCount() {
        return requestIterationCount;
    }

    public List<DeviceBean> getDevices() {
        return devices;
    }

    @Override
    protected String urlEndpoint() {
        return "devices/sync";
    }

    @Override
    protected HttpMethod rawHttpMethod() {
        return new PostMethod();
    }

    @Override
    public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException {
        // The list is rebuilt on each send, so devices from an earlier call are dropped.
        // requestIterationCount is not reset, so it keeps totalling across calls.
        devices = new ArrayList<DeviceBean>();
        boolean notDone = true;
        String json = null;
        Gson gson = getGson();
        SyncDevicesRequestBean requestBean = new SyncDevicesRequestBean();
        requestBean.cursor = cursor;
        requestBean.limit = perRequestLimit;
        SyncDevicesResponseBean bean = null;

        while (notDone) {
            // One request bean is reused for every page. Only its cursor changes between rounds,
            // and the limit stays fixed.
            json = sendOneTime(client, oauthorizer, gson.toJson(requestBean));
            bean  = fromJson(json, SyncDevicesResponseBean.class);
            devices.addAll(Arrays.asList(bean.getDevices()));
            // The loop stops after the first page that reports more_to_follow false. For example,
            // three pages leave requestIterationCount at 3.
            notDone = bean.isMore_to_follow();
            requestBean.cursor = bean.getCursor();
            requestIterationCount++;
        }

        // The cursor and more_to_follow of the returned bean come from the final page, while its
        // devices cover every page.
        bean.setDevices(getDevicesArray());
        return bean;
    }

    /**
     * The field names cursor and limit become the JSON keys of the request body.
     */
    private class SyncDevicesRequestBean {
        private String cursor;
        private int limit;
    }

    @Override
    protected Class<SyncDevicesResponseBean> getResponseType() {
        return SyncDevicesResponseBean.class;
    }

    private DeviceBean[] getDevicesArray() {
        return devices.toArray(new DeviceBean[devices.size()]);
    }
}
