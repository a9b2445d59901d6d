package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//implemented by Payload classes that answer ajax calls not triggered by a page load
public interface PayloadAjaxResponder
{
	/**
	 * Called with the payload being edited; implementations skip payloads of other types.
	 */
	public void respond(HttpServletRequest request, String ajaxAction, Document xmldoc, Element root, Payload payload);
}
