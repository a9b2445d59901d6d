/*
 * Retrieves the full device list by posting to server/devices again and again, each time sending a
 * page limit and the cursor from the previous reply, until the reply says no more follow. The
 * pages are gathered into a list that getDevices exposes after send. The last page's response bean
 * is returned with its devices replaced by the whole collection.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.DeviceEnrollmentProgramException;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;
import com.pelreren.jss.objects.streamlinedenrollment.service.comm.OAuthorizer;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceBean;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.FetchDevicesResponseBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class FetchDevicesRequest extends DeviceEnrollmentProgramRequest<FetchDevicesResponseBean> {
	public static final int DEFAULT_LIMIT = 1000;
	private List<DeviceBean> devices = null;
	private int requestIterationCount = 0;
	private int perRequestLimit;
	
	public FetchDevicesRequest() {
		perRequestLimit = DEFAULT_LIMIT;
	}

	public FetchDevicesRequest(int requestLimit) {
		// Zero or negative limits fall back to DEFAULT_LIMIT, so new FetchDevicesRequest(-5) asks
		// for 1000 per page.
		perRequestLimit = (requestLimit > 0) ? requestLimit : DEFAULT_LIMIT;
	}
	
	public int getRequestIterationCount() { return requestIterationCount; }
	public List<DeviceBean> getDevices() { return devices; }

	@Override
	protected String urlEndpoint() {
		return "server/devices";
	}

	@Override
	protected HttpMethod rawHttpMethod() {
		return new PostMethod();
	}

	@Override
	public DeviceEnrollmentProgramResponse send(HttpClient client, OAuthorizer oauthorizer) throws DeviceEnrollmentProgramException {
		// The list is reset on every send, so a second call does not append to the first call's
		// results; requestIterationCount is not reset and keeps counting across calls.
		devices = new ArrayList<DeviceBean>();
		boolean notDone = true;
		String json = null;
		Gson gson = getGson();
		FetchDevicesRequestBean requestBean = new FetchDevicesRequestBean();
		FetchDevicesResponseBean bean = null;
		
		requestBean.limit = perRequestLimit;

		// page through the results using the returned cursor
		while (notDone) {
			json = sendOneTime(client, oauthorizer, gson.toJson(requestBean));
			bean = fromJson(json, FetchDevicesResponseBean.class);
			
			devices.addAll( Arrays.asList(bean.getDevices()) );
			
			notDone = bean.isMore_to_follow();
			// The first request goes out with a null cursor. For example, replies with
			// more_to_follow true, true, false make three requests and leave the count at 3.
			requestBean.cursor = bean.getCursor();
			requestIterationCount++;
		}
		
		bean.setDevices(getDevicesArray());
		return bean;
	}

	private class FetchDevicesRequestBean {
		private String cursor;
		private int limit;
	}

	@Override
	protected Class<FetchDevicesResponseBean> getResponseType() {
		return FetchDevicesResponseBean.class;
	}
	
	private DeviceBean[] getDevicesArray() {
		return devices.toArray(new DeviceBean[devices.size()]);
	}
}
