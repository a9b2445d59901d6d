/*
 * Declares one contract: build a JSON datatable reply for an account and request, possibly
 * throwing JSONException.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.user.Account;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public interface DatatableResponse {
	
	public JSONObject getDatatableResponse(Account user, HttpServletRequest request) throws JSONException;

}
