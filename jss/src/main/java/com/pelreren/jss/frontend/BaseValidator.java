package com.pelreren.jss.frontend;

import com.pelreren.jss.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for validating HTML request object.
 */
public class BaseValidator<T>
{

	/** The request. */
	protected HttpServletRequest request;

	/**
	 * The object that the request object is validating.
	 */
	protected T crudObject;

	/** The user action. */
	protected String userAction;

	/** The identifiers of the errors found in the request. */
	protected Set<String> errorsInRequest;

	/**
	 * Instantiates a new base validator.
	 * 
	 * @param request
	 *            the wrapped HttpRequest that was provided during validation
	 * @param crudObject
	 *            the object being edited
	 * @param userAction
	 *            the actual user action (it's part of the parameters that get
	 *            routed through the request). This is purely a utility; you
	 *            could also call request.getParameter(...)
	 */
	protected BaseValidator(HttpServletRequest request, T crudObject, String userAction)
	{
		this.request = request;
		this.crudObject = crudObject;
		this.userAction = userAction;
		// Errors are kept as a set of identifiers, so the count reflects distinct fields, not
		// calls.
		errorsInRequest = new HashSet();
	}

	/**
	 * Checks if is valid.
	 * 
	 * @return true, if is valid
	 */
	public boolean isValid()
	{
		return errorsInRequest.size() == 0;
	}

	/**
	 * Adds the error.
	 * 
	 * @param identifier
	 *            Provides you with a reference for which error your are referring
	 *            too. Only the first error for an identifier is recorded, which
	 *            keeps things from being overwritten.
	 * @param error
	 *            the error
	 */
	protected void addErrorToRequest(String identifier, String error)
	{
		// The first message for an identifier wins; later ones are dropped and the request
		// attribute is not overwritten.
		if (errorsInRequest.contains(identifier))
		{
			return;
		}

		errorsInRequest.add(identifier);
		request.setAttribute(identifier + "Error", error);
	}

	/**
	 * Adds the error.
	 * 
	 * @param identifier
	 *            Provides you with a reference for which error your are referring
	 *            too. Only the first error for an identifier is recorded, which
	 *            keeps things from being overwritten.
	 * @param error
	 *            the error
	 * @param requestedTab
	 *            the requested tab; null leaves it unset
	 * @param navigationHeading
	 *            Force the side navigation to reside on a specific heading section.
	 *            Null leaves it unset.
	 * @param subTabSet
	 *            Force the sub-tab heading to be focused on a specific set. Null
	 *            leaves it unset.
	 * @param subTab
	 *            Force the sub-tab to be focused on a specific tab inside the
	 *            subTabSet. Null leaves it unset.
	 */
	protected void addErrorToRequest(String identifier, String error, String requestedTab, String navigationHeading,
			String subTabSet, String subTab)
	{
		addErrorToRequest(identifier, error);
		// Tab focus attributes are set only on a Save action; other actions record the error
		// without moving the view.
		if (userAction != null && userAction.equals("Save"))
		{

			if (requestedTab != null)
				request.setAttribute("ERROR_TAB_ATTRIBUTE", requestedTab);

			if (navigationHeading != null)
				request.setAttribute("ERROR_SIDE_TAB_ATTRIBUTE", navigationHeading.replace(' ', '_'));

			// A sub-tab is focused only when both the set and the tab are given; one alone is
			// ignored.
			if (subTabSet != null && subTab != null)
			{
				request.setAttribute("ERROR_SUB_TAB_ATTRIBUTE", subTab);
				request.setAttribute("ERROR_SUB_TAB_SET_ATTRIBUTE", subTabSet);
			}
		}
	}

	/**
	 * Reject if blank.
	 * 
	 * @param identifier
	 *            the request parameter to check, also used as the error
	 *            identifier.
	 * @param error
	 *            the error string if that data didn't validate.
	 */
	protected void rejectIfBlank(String identifier, String error)
	{
		// The parameter name doubles as the error identifier, so the message attribute is the
		// parameter name plus "Error".
		if (StringUtils.isBlank( request.getParameter(identifier)))
			addErrorToRequest(identifier, error);
	}

	/**
	 * Reject if blank.
	 * 
	 * @param identifier
	 *            the request parameter to check, also used as the error
	 *            identifier.
	 * @param error
	 *            the error
	 * @param requestedTab
	 *            the requested tab; null leaves it unset
	 * @param navigationHeading
	 *            Force the side navigation to reside on a specific heading section.
	 *            Null leaves it unset.
	 * @param subTabSet
	 *            Force the sub-tab heading to be focused on a specific set. Null
	 *            leaves it unset.
	 * @param subTab
	 *            Force the sub-tab to be focused on a specific tab inside the
	 *            subTabSet. Null leaves it unset.
	 */
	protected void rejectIfBlank(String identifier, String error, String requestedTab, String navigationHeading,
			String subTabSet, String subTab)
	{
		if (StringUtils.isBlank( request.getParameter(identifier)))
			addErrorToRequest(identifier, error, requestedTab, navigationHeading, subTabSet, subTab);
	}

}
