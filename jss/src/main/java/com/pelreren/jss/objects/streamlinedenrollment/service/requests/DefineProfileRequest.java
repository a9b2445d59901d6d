/*
 * Posts a prestage, converted by its toGsonBean method, to the profile endpoint and parses the
 * reply as a profile UUID with per-device results. Computer prestages go through a Gson built with
 * ComputerExclusionStrategy, and other device types use a plain Gson. The same instance that wrote
 * the body also reads the reply.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.service.ComputerExclusionStrategy;
import com.pelreren.jss.objects.streamlinedenrollment.service.DEPDeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.AssignProfileResponseBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DefineProfileResponseBean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class DefineProfileRequest extends DeviceEnrollmentProgramRequest<DefineProfileResponseBean> {
	DeviceEnrollmentPrestage prestage; 
	/**
	 * Built once per request object and reused for every computer send.
	 */
	private Gson computerGson = new GsonBuilder()
	.setExclusionStrategies(new ComputerExclusionStrategy()) 
	.create();
	
	public DefineProfileRequest(DeviceEnrollmentPrestage prestage) {
		this.prestage = prestage;
	}

	@Override
	public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException {
		Gson gson = null;

		// computer prestages are serialized with the computer exclusion strategy
		if(prestage.getDeviceType()==DEPDeviceType.Computer)
			gson = computerGson;
		else
			gson = new Gson();
				
		
		// The bean form of the prestage, not the prestage itself, is what gets serialized.
		String requestBody = gson.toJson(prestage.toGsonBean());
		String json = sendOneTime(client, oauthorizer, requestBody);
		
		// The reply is read as AssignProfileResponseBean, a subclass of DefineProfileResponseBean,
		// so callers can still treat it as the declared response type.
		return gson.fromJson(json, AssignProfileResponseBean.class);
	}

	@Override
	protected HttpMethod rawHttpMethod() {
		return new PostMethod();
	}

	@Override
	protected String urlEndpoint() {
		return "profile";
	}

	@Override
	protected Class<DefineProfileResponseBean> getResponseType() {
		return DefineProfileResponseBean.class;
	}


}
