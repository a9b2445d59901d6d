package com.pelreren.jss.objects.networkintegration.endpoint;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.networkintegration.NetworkIntegration;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationApiMappingHelper;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationHelper;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationType;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class NetworkIntegrationResource extends ServerResource
{
	private static final Logger jamfLog = Logger.getLogger(NetworkIntegrationResource.class);

	private Account account = null;
	private Site currentSite = null;
	private NetworkIntegration networkIntegration = null;


	protected static final List<Pair<XMLObjectPair.XMLAttribute, String>> EMPTY_ARGS = new ArrayList<Pair<XMLObjectPair.XMLAttribute, String>>();

	/**
	 * @see ServerResource#doInit()
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		final Request request = getRequest();
		// The "user" response attribute is expected to be set during authentication; without it
		// the request is refused before any lookup.
		account = (Account) getResponse().getAttributes().get("user");

		if (account == null)
		{
			jamfLog.error("Account is null");
			setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			// doInit only sets a status and returns on failure, so the checks after it run only
			// for requests that passed every earlier check.
			return;
		}

		final Map<String, Object> uriVariables = request.getAttributes();

		initNetworkIntegration(uriVariables.get("mapping"));

		if (networkIntegration == null)
		{
			jamfLog.error("No NetworkIntegration instance found for mapping: " + uriVariables.get("mapping"));
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}

		// The read privilege is checked before the type and site checks, so an unprivileged caller
		// gets 403 even for a non-ISE integration.
		if (!account.isPrivileged(networkIntegration.getPrivilegeRead()))
		{
			jamfLog.error("Invalid permissions");
			setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			return;
		}

		// only allow Cisco ISE style Network Integrations
		if (networkIntegration.getNetworkIntegrationType() != NetworkIntegrationType.CiscoISE)
		{
			jamfLog.error("NetworkIntegration " + networkIntegration.getID() + " is not enabled");
			// A non-ISE integration answers 404, the same as an unknown mapping, rather than 403.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}

		currentSite = SiteHelper.getSiteForObject(networkIntegration);

		// Accounts without full access pass only when the integration's site is assigned and
		// equals their current site; an unassigned site blocks them.
		if (account.getAccessLevel() != Account.FULL_ACCESS
				&& (!(currentSite.isAssigned() && account.getCurrentSiteID() == currentSite.getID())))
		{
			jamfLog.error("Improper site");
			setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			return;
		}
	}

	/**
	 * Called by doGet to handle GET
	 *
	 * @param uriVariables - incoming request URI paths and variables
	 * @return Representation containing XML output
	 */
	protected abstract Representation get(final Map<String, Object> uriVariables);

	/**
	 * Called by doPost to handle POST
	 *
	 * @param uriVariables  - incoming request URI paths and variables
	 * @param inputPayload  - incoming request payload
	 * @return Representation containing XML output
	 */
	protected abstract Representation post(final Map<String, Object> uriVariables, final Representation inputPayload);

	/**
	 * Called by doPut to handle PUT
	 *
	 * @param uriVariables  - incoming request URI paths and variables
	 * @param inputPayload  - incoming request payload
	 * @return Representation containing XML output
	 */
	protected abstract Representation put(final Map<String, Object> uriVariables, final Representation inputPayload);

	/**
	 * Called by doDelete to handle DELETE
	 *
	 * @param uriVariables  - incoming request URI paths and variables
	 * @return Representation containing XML output
	 */
	protected Representation delete(final Map<String, Object> uriVariables)
	{
		// Default for resources that do not support DELETE; returns no body.
		return null;
	}

	/**
	 * Get the NetworkIntegration instance that is represented by the request being processed in this Resource
	 *
	 * @return NetworkIntegration instance that is represented by the request being processed
	 */
	protected NetworkIntegration getNetworkIntegration()
	{
		return networkIntegration;
	}

	/**
	 * Get the Account instance that is making the request being processed in this Resource
	 *
	 * @return Account instance that is making the request being processed
	 */
	protected Account getAccount()
	{
		return account;
	}

	/**
	 * Get the Site instance referenced by the request being processed in this Resource
	 *
	 * @return Site instance referenced by the request being processed
	 */
	protected Site getCurrentSite()
	{
		return currentSite;
	}

	/**
	 * Initialize the Network Integration instance (if any) using the input parameter
	 *
	 * @param mappingObj Mapping object referencing Network Integration
	 */
	private void initNetworkIntegration(final Object mappingObj)
	{
		// A missing or non-String mapping leaves networkIntegration null, which doInit turns into
		// 404.
		String mapping = "";

		// if a mapping object has been set, attempt to resolve it
		if (mappingObj instanceof String)
		{
			// cast variable as String
			mapping = (String) mappingObj;

			// get Network Integration ID from mapping
			int networkIntegrationId = NetworkIntegrationApiMappingHelper.getNetworkIntegrationIdForSubPath(mapping);

			// look up Network Integration instance
			networkIntegration = NetworkIntegrationHelper.getNetworkIntegrationById(networkIntegrationId);
		}
	}

	/**
	 * Handles GET requests by delegating to get
	 */
	@Get("xml")
	public Representation doGet()
	{
		final Request request = getRequest();
		final Map<String, Object> uriVariables = request.getAttributes();

		// return XML response
		return get(uriVariables);
	}

	/**
	 * Handles POST requests by delegating to post
	 */
	@Post("xml")
	public Representation doPost(final Representation entity)
	{
		final Request request = getRequest();
		final Map<String, Object> uriVariables = request.getAttributes();

		// return XML response
		return post(uriVariables, entity);
	}


	/**
	 * Handles PUT requests by delegating to put
	 */
	@Put("xml")
	public Representation doPut(final Representation entity)
	{
		final Request request = getRequest();
		final Map<String, Object> uriVariables = request.getAttributes();

		// return XML response
		return put(uriVariables, entity);
	}

	/**
	 * Handles DELETE requests by delegating to delete
	 */
	@Delete("xml")
	public Representation doDelete()
	{
		final Request request = getRequest();
		final Map<String, Object> uriVariables = request.getAttributes();

		// return XML response
		return delete(uriVariables);
	}

	/**
	 * The first item names the root element and is removed from the caller's list, so the list
	 * must be non-empty and mutable and is changed by this call. Example: [("Computer", ...), a,
	 * b] gives <computer> holding a and b.
	 */
	protected final Representation getRepresentation(final List<XMLObjectPair> items)
	{
		try
		{
			final DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
			final Document document = representation.getDocument();
			final Element element = document.createElement(APIUtils.getXMLLabel(items.get(0).getFirst().toLowerCase()));
			document.appendChild(element);
			items.remove(0);
			parseXML(element, items, document);
			document.normalizeDocument();
			return representation;
		}
		catch (final IOException e)
		{
			jamfLog.error("to XML Exception:" + e);
		}
		// Null is returned only when building the DOM fails with IOException.
		return null;
	}

	/**
	 * Nested List values recurse into child elements; a value whose type is not List, Integer,
	 * Long or Boolean is cast to String, which throws for other types.
	 */
	protected final Element parseXML(final Element element, final List<XMLObjectPair> items, final Document document)
	{
		Element newElement;

		try
		{
			for (final XMLObjectPair item : items)
			{
				newElement = null;

				// A null value throws here; the catch below logs it and stops processing the
				// remaining items, returning the partly built element.
				if (List.class.isAssignableFrom(item.getSecond().getClass()))
				{
					element.appendChild(newElement = document.createElement(APIUtils.getXMLLabel(item.getFirst())));
					parseXML(newElement, (List<XMLObjectPair>) item.getSecond(), document);
				}
				else if (item.getSecond().getClass().equals(Integer.class))
				{
					element.appendChild(newElement = APIUtils.getValue(item.getFirst(), (Integer) item.getSecond(), document));
				}
				else if (item.getSecond().getClass().equals(Long.class))
				{
					element.appendChild(newElement = APIUtils.getValue(item.getFirst(), (Long) item.getSecond(), document));
				}
				else if (item.getSecond().getClass().equals(Boolean.class))
				{
					element.appendChild(newElement = APIUtils.getValue(item.getFirst(), (Boolean) item.getSecond(), document));
				}
				else
				{
					element.appendChild(newElement = APIUtils.getValue(item.getFirst(), (String) item.getSecond(), document));
				}
				// Attributes are applied only when the value helper returned an element.
				if (newElement != null)
				{
					for (Pair<XMLObjectPair.XMLAttribute, String> attr : item.getAttributes())
					{
						newElement.setAttribute(attr.getFirst().getName(), attr.getSecond());
					}
				}
			}
		}
		catch (final Exception e)
		{
			jamfLog.error("parseXML Exception:", e);
		}
		return element;
	}

	protected void addIfNotNull(final List<XMLObjectPair> attributesRes, final String label, final Object value)
	{
		if (value != null)
		{
			// All items added here share the one EMPTY_ARGS list, so it must never be modified.
			attributesRes.add(new XMLObjectPair(label, value, EMPTY_ARGS));
		}
	}
}
