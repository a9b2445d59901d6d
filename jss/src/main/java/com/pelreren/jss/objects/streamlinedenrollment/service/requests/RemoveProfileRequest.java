/*
 * Builds a DELETE request whose JSON body lists device identifiers and sends it once to the
 * "profile/devices" endpoint. The reply is parsed into a RemoveProfileResponseBean. The class
 * overrides the base-class hooks rawHttpMethod, urlEndpoint and getResponseType, and its send
 * method combines the inherited getGson and sendOneTime into a single round trip.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeleteMethodWithBody;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.RemoveProfileResponseBean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public class RemoveProfileRequest extends DeviceEnrollmentProgramRequest<RemoveProfileResponseBean> {
    private String[] devices;

    public RemoveProfileRequest(String[] devices) {
        this.devices = devices;
    }

    @Override
    public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException{
        Gson gson = getGson();
        RequestBean requestBean = new RequestBean();
        // The array is stored by reference, not copied. A null array is left out of the body,
        // because Gson skips null fields by default, so the body becomes "{}".
        requestBean.devices = devices;
        String requestBody = gson.toJson(requestBean);
        String json = sendOneTime(client, oauthorizer, requestBody);
        // getResponseType is used here rather than a class literal, so the parse target stays the
        // same as what the override reports.
        RemoveProfileResponseBean bean = gson.fromJson(json, getResponseType());

        return bean;
    }

    @Override
    protected HttpMethod rawHttpMethod() {
        return new DeleteMethodWithBody();
    }

    @Override
    protected String urlEndpoint() {
        return "profile/devices";
    }

    @Override
    protected Class<RemoveProfileResponseBean> getResponseType() {
        return RemoveProfileResponseBean.class;
    }

    /**
     * The field name devices becomes the JSON key, so renaming it changes the request body.
     */
    private class RequestBean {
        String[] devices;
    }
}
