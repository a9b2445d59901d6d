package com.pelreren.jss.objects.networkintegration.endpoint;

import com.pelreren.jss.api.JSSVerifier;
import com.pelreren.jss.objects.networkintegration.NetworkIntegrationType;
import com.pelreren.jss.objects.networkintegration.cisco.CiscoIseActionResource;
import com.pelreren.jss.objects.networkintegration.cisco.CiscoIseDeviceAttributeQueryResource;
import com.pelreren.jss.objects.networkintegration.cisco.CiscoIseMdmInfoResource;
import com.pelreren.jss.objects.networkintegration.cisco.CiscoIseSendMessageResource;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CharacterSet;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

/**
 * Restlet application used as the root of all Network Integration API calls.
 */
public class NetworkIntegrationEndpoint extends Application
{
	private static final Logger jamfLog = Logger.getLogger(NetworkIntegrationEndpoint.class);

	/**
	 * One shared verifier instance serves every authenticator built by this application.
	 */
	private static final JSSVerifier JSS_VERIFIER = new JSSVerifier();

	/**
	 * Callback used by Restlet to create the inbound root.
	 * This method is the core of the Routing system for Restlet.
	 *
	 * @return Router for handling inbound requests
	 */
	@Override
	public Restlet createInboundRoot()
	{
		// set character encoding for all requests to match JSS web app
		getMetadataService().setDefaultCharacterSet(CharacterSet.UTF_8);

		// establish router for API endpoint (starts-with matching, best-match routing)
		final Router router = new Router(getContext());
		// Matching mode 1 makes a template match when it is a prefix of the remaining path, so
		// "/{typeId}" here captures every deeper ISE path and hands the rest to the authenticator.
		router.setDefaultMatchingMode(1);
		// Routing mode 1 picks the attached route with the best score rather than the first one
		// that scores at all.
		router.setRoutingMode(1);

		// create authenticating router for Network Integration requests
		final Router iseRouter = createRouter();
		// The empty template also catches a request to the bare type prefix, which then resolves
		// no mapping and is rejected in doInit.
		iseRouter.attach("", CiscoIseMdmInfoResource.class);
		iseRouter.attach("/{mapping}/ciscoise/mdminfo", CiscoIseMdmInfoResource.class);
		// The single-device and batch routes share one resource; the batch form has no {value}
		// segment, so that resource must tolerate its absence.
		iseRouter.attach("/{mapping}/ciscoise/devices/{paging}/{queryCriteriaCategory}/{value}/{attributeFilter}", CiscoIseDeviceAttributeQueryResource.class);
		iseRouter.attach("/{mapping}/ciscoise/batchdevices/{paging}/{queryCriteriaCategory}/{attributeFilter}", CiscoIseDeviceAttributeQueryResource.class);
		iseRouter.attach("/{mapping}/ciscoise/action/{actionType}", CiscoIseActionResource.class);
		iseRouter.attach("/{mapping}/ciscoise/sendmessage", CiscoIseSendMessageResource.class);

		// attach all the Network Integration paths to the router
		attach(router, createAuthenticator(iseRouter), "/" + NetworkIntegrationType.CiscoISE.getTypeId());

		return router;
	}

	/**
	 * Create default router with no Verifier
	 *
	 * @return Router for handling inbound requests
	 */
	private final Router createRouter()
	{
		final Router router = new Router(this.getContext());
		return router;
	}

	/**
	 * Create a basic HTTP authenticator that will run the JSSVerifier on
	 * all subsequent requests.
	 *
	 * @param router Router to pass authenticated requests to
	 * @return Authenticator guarding the given router
	 */
	private final <T extends ServerResource> ChallengeAuthenticator createAuthenticator(final Router router)
	{
		// Every ISE route sits behind this guard, so requests reach the resources only after the
		// verifier accepts the Basic credentials.
		ChallengeAuthenticator guard = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, "Restful JSS Access -- Please supply your credentials");
		guard.setVerifier(JSS_VERIFIER);
		guard.setNext(router);

		return guard;
	}

	/**
	 * Attach an authenticator to the specified paths
	 *
	 * @param parent        Router to attach paths to
	 * @param authenticator Authenticator to attach
	 * @param paths         Paths to associate with Authenticator
	 */
	private final void attach(final Router parent, final ChallengeAuthenticator authenticator, final String... paths)
	{
		// Each path gets the same authenticator instance, so all of them share one verifier and
		// one downstream router.
		for (String path : paths)
		{
			parent.attach(path, authenticator);
		}
	}

}
