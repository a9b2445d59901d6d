/*
 * Answers AJAX requests from the cloud distribution point test page by running a connection test
 * and writing the outcome into the supplied XML document. The outcome is a status element, plus an
 * error element when the test fails. The constructor wires the page to its URI, its JSP and a
 * parent redirect. List requests are redirected to the read view, and object requests include the
 * test JSP. Cloning, editing and deleting are all switched off, and no request data is read into
 * the target object.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CloudDistributionPointTestHTMLResponse extends HTMLResponse<CloudDistributionPoint>
{
	public static final String FIELD_TEST_LABEL = "FIELD_TEST_LABEL";
	public static final String FIELD_CLOUD_CONTAINER = "FIELD_CLOUD_CONTAINER";

	public static final String AJAX_ACTION_TEST_RACKSPACE = "AJAX_ACTION_TEST_RACKSPACE";
	public static final String AJAX_ACTION_TEST_AMAZON = "AJAX_ACTION_TEST_AMAZON";
	public static final String AJAX_ACTION_TEST_AKAMAI = "AJAX_ACTION_TEST_AKAMAI";
	public static final String AJAX_ACTION_TEST_CCM = "AJAX_ACTION_TEST_CCM";

	CloudDistributionPoint distributionPoint;

	/**
	 * Marks this responder as not primary for the CRUD object, and seeds the target with a new,
	 * empty CloudDistributionPoint.
	 */
	public CloudDistributionPointTestHTMLResponse()
	{
		respondToURI = "cloudDistributionPointTest.html";
		redirectParentURI = "cloudDistributionPoint.html?id=0&o=r";

		includePageListObjects = "";
		includePageCRUDForObject = "cloudDistributionPointTest.jsp";

		targetObject = new CloudDistributionPoint();
		parentTabURI = "view/settings/all";
		primaryResponderForCrudObject = false;
	}

	protected void castObject()
	{
		distributionPoint = (CloudDistributionPoint) targetObject;
	}

	protected int prepareListView()
	{
		// There is no list page here, so the list view issues a redirect to the read view and
		// reports through its return code that the response has already been sent.
		redirectRequestToRead();
		return REDIRECT_ALREADY_SENT;
	}

	protected int prepareObjectView()
	{
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	protected boolean readObjectChangesFromRequest()
	{
		// Returns success without reading any request parameters, so nothing from the request is
		// applied to the target object.
		return true;
	}

	public boolean isCloneable()
	{
		return false;
	}

	public boolean isEditable()
	{
		return false;
	}

	public boolean isDeleteable()
	{
		return false;
	}

	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		// Each of the four branches fetches the same configured connection from
		// CloudDistributionPointHelper and calls testConnection. The branches differ only in the
		// error text added on failure.
		if (ajaxAction.equals(AJAX_ACTION_TEST_RACKSPACE))
		{
			CloudDistributionPointConnection test =
					CloudDistributionPointHelper.getCloudDistributionPoint();
			if (test.testConnection())
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
			}
			else
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
				XMLUtils.addElementToDocument(
						xmldoc,
						root,
						"error",
						"Cannot contact Rackspace Cloud Server");
			}
		}
		else if (ajaxAction.equals(AJAX_ACTION_TEST_AMAZON))
		{
			CloudDistributionPointConnection test =
					CloudDistributionPointHelper.getCloudDistributionPoint();
			if (test.testConnection())
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
			}
			else
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
				XMLUtils.addElementToDocument(
						xmldoc,
						root,
						"error",
						"Cannot contact Amazon S3 Server");
			}
		}
		else if (ajaxAction.equals(AJAX_ACTION_TEST_AKAMAI))
		{
			CloudDistributionPointConnection test =
					CloudDistributionPointHelper.getCloudDistributionPoint();
			if (test.testConnection())
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
			}
			else
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
				XMLUtils.addElementToDocument(
						xmldoc,
						root,
						"error",
						"Cannot contact Akamai Server");
			}
		}
		else if (ajaxAction.equals(AJAX_ACTION_TEST_CCM))
		{
			CloudDistributionPointConnection test =
					CloudDistributionPointHelper.getCloudDistributionPoint();
			if (test.testConnection())
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
			}
			else
			{
				XMLUtils.addElementToDocument(xmldoc, root, "status", "failed");
				XMLUtils.addElementToDocument(
						xmldoc,
						root,
						"error",
						"Cannot contact CCM Server");
			}
		}

		// Returns 0 for every action; an unrecognised action adds nothing to root.
		return 0;
	}
}
