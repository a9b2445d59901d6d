/*
 * Issues a GET for a single profile, naming it by UUID in the query string, and parses the reply
 * into a ProfileBean.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.ProfileBean;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class FetchProfileRequest extends DeviceEnrollmentProgramRequest<ProfileBean> {
	private String profileUuid;
	public FetchProfileRequest(String profileUuid) {
		this.profileUuid = profileUuid;
	}

	@Override
	protected HttpMethod rawHttpMethod() {
		return new GetMethod();
	}
	@Override
	protected String urlEndpoint() {
		// The UUID is appended as given, so "abc" yields profile?profile_uuid=abc, and a null UUID
		// yields the text null.
		return "profile?profile_uuid=" + profileUuid;
	}
	@Override
	protected Class<ProfileBean> getResponseType() {
		return ProfileBean.class;
	}
}
