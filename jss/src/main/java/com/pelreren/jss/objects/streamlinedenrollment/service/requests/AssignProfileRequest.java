/*
 * Sends a PUT to profile/devices carrying one profile UUID and a list of devices, and parses the
 * reply into an AssignProfileResponseBean, which holds the UUID and a map from each device to its
 * result string. The constructor fills an inner bean, and send serializes that bean as the request
 * body.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.AssignProfileResponseBean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class AssignProfileRequest extends DeviceEnrollmentProgramRequest<AssignProfileResponseBean> {
	private RequestBean requestBean = new RequestBean(); 
	/**
	 * The array is stored by reference, so changes made to it before send appear in the body.
	 */
	public AssignProfileRequest(String profileUuid, String[] devices) {
		requestBean.devices = devices;
		requestBean.profile_uuid = profileUuid;
	}

	@Override
	public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException {
		Gson gson = getGson();
		String json = sendOneTime(client, oauthorizer, gson.toJson(requestBean, RequestBean.class));

		// The reply is parsed directly with the same Gson instance that wrote the body.
		return gson.fromJson(json, getResponseType());
	}

	@Override
	protected HttpMethod rawHttpMethod() {
		return new PutMethod();
	}

	@Override
	protected String urlEndpoint() {
		return "profile/devices";
	}

	@Override
	protected Class<AssignProfileResponseBean> getResponseType() {
		return AssignProfileResponseBean.class;
	}
	private class RequestBean {
		private String profile_uuid;
		private String[] devices;
	}
}
