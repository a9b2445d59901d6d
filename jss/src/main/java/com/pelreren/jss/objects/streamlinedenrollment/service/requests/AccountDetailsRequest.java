/*
 * Builds a GET request to the account endpoint and parses the reply into an
 * AccountDetailsResponseBean; it needs no body or parameters, so it supplies only the method, the
 * path and the response type.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramRequest;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.AccountDetailsResponseBean;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class AccountDetailsRequest extends DeviceEnrollmentProgramRequest<AccountDetailsResponseBean> {
	@Override
	protected HttpMethod rawHttpMethod() {
		return new GetMethod();
	}

	@Override
	protected String urlEndpoint() {
		return "account";
	}
	@Override
	protected Class<AccountDetailsResponseBean> getResponseType() {
		return AccountDetailsResponseBean.class;
	}
}
