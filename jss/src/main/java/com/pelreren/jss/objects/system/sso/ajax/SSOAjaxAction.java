/*
 * Common contract for SSO AJAX actions: process appends its response under root in xmldoc and
 * returns an int status for the caller.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOSettings;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface SSOAjaxAction
{
    int process(Document xmldoc, Element root, SSOSettings ssoSettings, HttpServletRequest request);
}
