/*
 * Posts a list of device serial numbers to the devices endpoint and parses the reply into a map
 * from key to DeviceBean. The serial numbers go into an inner bean whose single devices field is
 * serialized with getGson and sent once through sendOneTime.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceDetailsResponseBean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class DeviceDetailsRequest extends DeviceEnrollmentProgramRequest<DeviceDetailsResponseBean> {
	private RequestBean requestBean = new RequestBean();

	public DeviceDetailsRequest(String[] deviceSerialNumbers) {
		requestBean.devices = deviceSerialNumbers;
	}

	@Override
	public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException {
		Gson gson = getGson();
		String json = sendOneTime(client, oauthorizer, gson.toJson(requestBean, RequestBean.class));
		
		// Unlike AssignProfileRequest, this reply goes through the inherited fromJson helper
		// rather than the local Gson instance.
		return fromJson(json, getResponseType());
	}

	@Override
	protected HttpMethod rawHttpMethod() {
		return new PostMethod();
	}

	@Override
	protected String urlEndpoint() {
		return "devices";
	}

	@Override
	protected Class<DeviceDetailsResponseBean> getResponseType() {
		return DeviceDetailsResponseBean.class;
	}
	
	/**
	 * Inner, non-static holder whose only field is the serial-number array passed to the
	 * constructor.
	 */
	private class RequestBean {
		String devices[];
	}

}
