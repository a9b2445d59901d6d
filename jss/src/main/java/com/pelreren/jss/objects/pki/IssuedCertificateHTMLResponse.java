/*
 * Serves a read-only web view of issued certificates: a list of all of them and a detail page
 * whose only action is revocation. Creating, editing, cloning and deleting are switched off, and
 * request changes are never read. The Revoke button appears only for certificates not yet revoked
 * and only for users with IssuedCertificate's update privilege.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.frontend.HTMLResponse;

public class IssuedCertificateHTMLResponse extends HTMLResponse<IssuedCertificate> {
	
	public static final String FIELD_SERIAL_NUMBER =  "FIELD_SERIAL_NUMBER";
	public static final String FIELD_SUBJECT =  "FIELD_SUBJECT";
	public static final String FIELD_STATUS = "FIELD_STATUS";
	/*
	 * "Issued" is not the same as Expired -- it's a valid status label.
	 * Expired is when the notValidAfter gregorian is before the gregorian right now.
	 */
	public static final String FIELD_DATE_ISSUED = "FIELD_DATE_ISSUED";
	public static final String FIELD_DATE_REVOKED = "FIELD_DATE_REVOKED";
	/*
	 * Expired is different than Revoked.
	 */
	public static final String FIELD_EXPIRATION_DATE = "FIELD_EXPIRATION_DATE";

	/**
	 * Typed view of targetObject, set by castObject.
	 */
	IssuedCertificate cert;
	
	public IssuedCertificateHTMLResponse() {
		respondToURI =				"issuedCertificates.html";
		redirectParentURI =			"issuedCertificates.html";
		redirectListParentURI =		"pki.html"; 
		includePageListObjects =	"issuedCertificates.jsp";
		includePageCRUDForObject =	"issuedCertificate.jsp";
		targetObject =				new IssuedCertificate();
		parentTabURI = 				"view/settings/all";
	}

	
	@Override
	protected void castObject() {
		cert = (IssuedCertificate) targetObject;
	}

	
	/**
	 * Certificates come in the helper's order, newest issue date first, and each gets its subject,
	 * status and issue date as display values.
	 */
	@Override
	protected int prepareListView() {
		listHeadings.add("Serial Number");
		listHeadings.add("Subject Name");
		listHeadings.add("Status");
		listHeadings.add("<span class='sortableDate'>Date/Time Issued</span>");
		for (IssuedCertificate cert : IssuedCertificateHelper.getIssuedCertificates()) {
			listObjects.add(cert);
			cert.getDisplayFieldValues().add(cert.getSubjectName());
			cert.getDisplayFieldValues().add(cert.getStatus());
			cert.getDisplayFieldValues().add(cert.getDateIssued());
		}

		request.removeAttribute("suppressListBackButton");
		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView() {
		//add support for revocation, if user has privileges
		if (!cert.isRevoked() && user.isPrivileged(new IssuedCertificate().getPrivilegeUpdate()))
			request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Revoke");
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		return false;
	}

	@Override
	public boolean isCloneable() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isCreateable() {
		return false;
	}

	@Override
	public boolean isDeleteable() {
		return false;
	}

	/**
	 * The privilege is checked again here, not only when the button is shown, so a Revoke posted
	 * by a user without it is ignored. The result of update is not checked, and the detail page is
	 * shown either way.
	 */
	@Override
	protected int respondToCustomAction() {
		//don't respond to a revocation if the user doesn't have privileges
		if (userAction.equals("Revoke") && user.isPrivileged(new IssuedCertificate().getPrivilegeUpdate())) {
			cert.setRevoked(true);
			cert.update(user);
		}
		
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}
}
