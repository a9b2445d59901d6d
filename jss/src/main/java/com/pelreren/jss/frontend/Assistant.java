package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ControllerUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for sequential, multi-page operations on a CRUDObject. It manages
 * the flow through the pages, holds the state of the object being worked on and
 * checks requests for CSRF safety.
 * 
 * An instance of a CRUDObject is set as the 'target.' This is the object being
 * edited/created/configured. It is stored in the session scope, keyed by its
 * class name and random identifier, using {@link #addObjectToSession() addObjectToSession()}
 * and {@link #readObjectFromSession() readObjectFromSession()}.
 * 
 * The page to load comes from {@link #getIncludePage() getIncludePage()} and is
 * set automatically from the {@link AssistantStep AssistantStep} chosen as the next
 * step. The available steps are kept in stagesAndPages; the first one is shown
 * when a new operation starts.
 * 
 * If an id parameter is passed in, it is set on the target object.
 * 
 * The initial request comes into {@link #process(HttpServletRequest, HttpServletResponse, Account) process(request,response,user)}.
 * An object ID that cannot be parsed results in a 400.
 * 
 * CSRF is also handled via this class and all subclasses of it get the
 * benefit.
 * 
 * @param <T>
 *            Which CRUDObject is the target?
 */
public abstract class Assistant<T extends CRUDObject>
{

	/** The logger. */
	private static org.apache.log4j.Logger jamfLog = org.apache.log4j.Logger.getLogger(Assistant.class);


	public interface AssistantStep
	{

		public String getJsp();
		public String getStageIdentifier();
	}

	public final static String CSRF_PREVENTION_TOKEN = "session-token";
	public final static int REQUEST_PROCESSED_SUCCESSFULLY = 0;
	public final static String OBJECT_IDENTIFIER = "object";
	/** The OBJECT_RANDOM_IDENTIFIER. */
	public static final String OBJECT_RANDOM_IDENTIFIER = "OBJECT_RANDOM_IDENTIFIER";
	
	/** The Constant USER_ACTION_BACK. */
	public static final String USER_ACTION_BACK = "Back";
	/** The Constant USER_ACTION_CANCEL. */
	public static final String USER_ACTION_CANCEL = "Cancel";
	/** The Constant USER_ACTION_NEXT. */
	public static final String USER_ACTION_NEXT = "Next";
	/** The Constant USER_ACTION_DONE. */
	public static final String USER_ACTION_DONE = "Done";
	/** The Constant USER_ACTION_SAVE. */
	public static final String USER_ACTION_SAVE = "Save";
	/** The Constant USER_ACTION_AUXILARY. */
	public static final String USER_ACTION_AUXILARY = "auxillaryButtonLabel";

	
	public final static String UPLOADED_WALLPAPER = "UPLOADED_WALLPAPER";
	
	public final static int REDIRECT_TO_PARENT_URI = 10;

	public final static int REDIRECT_ALREADY_SENT = 307;
	public final static int BAD_REQUEST = 400;
	public final static int ACCESS_DENIED_OUT_OF_SCOPE = 401;
	public final static int ACCESS_DENIED_PRODUCT = 402;
	
	public final static int OBJECT_NOT_FOUND = 404;

	protected String userAction = null;
	protected String ajaxAction = null;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected HttpSession session;
	protected Account user;
	protected Site currentSite;

	protected String respondToURI = null;
	protected String redirectParentURI = null;

	protected boolean showSideNavigation = true;

	protected String parentTabURI = null;
	protected String selectedSideNavigationURI = null;
	protected String includePage = null;

	protected boolean showBackButton = false;

	protected boolean showAuxillaryButton = false;
	protected String auxillaryButtonLabel = "";
	protected boolean showSaveButton = false;
	protected boolean showNextButton = false;
	protected boolean showDoneButton = false;
	protected boolean showCancelButton = true;

	protected boolean responseAlreadyWritten = false;
	private T targetObject;
	protected String pageTitle = "";
	protected List<AssistantStep> stagesAndPages = new ArrayList();
	
	protected void setTargetObject(T targetObject) {
		this.targetObject = targetObject;
	}
	
	protected T getTargetObject() {
		return targetObject;
	}

	
	private AssistantStep lastStep = null;
	private AssistantStep nextStep = null;

	
	public final boolean lastStepEquals(AssistantStep step) {
		// Throws NullPointerException when no last step was loaded; check lastStepIsNull first.
		return lastStep.equals(step);
	}
	
	public final boolean nextStepEquals(AssistantStep step) {
		return !nextStepIsNull() && nextStep.equals(step);
	}
	
	public final boolean lastStepIsNull() {
		return null==lastStep;
	}
	
	public final boolean nextStepIsNull() {
		return null==nextStep;
	}
	
	public final void setNextStep(AssistantStep step) {
		nextStep = step;
	}
	
	public final void lastStepDebug(Logger log) {
		log.debug("LastStep=" + lastStep);
	}
	
	public final void lastStepDebug(Logger log, String strtPath) {
		// Also dereferences lastStep and so needs a non-null last step.
		log.debug("LastStep=" + lastStep + " " + strtPath + lastStep.getStageIdentifier());
	}
	
	public final void nextStepDebug(Logger log, String strtPath) {
		// Needs a non-null next step.
		log.debug("NextStep=" + nextStep + " " + strtPath + nextStep.getStageIdentifier());
	}
	
	
	/**
	 * Process ajax request.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param user
	 *            the user
	 * @param xmldoc
	 *            the xmldoc
	 * @param root
	 *            the root
	 * 
	 * @return the int
	 */
	public int processAJAXRequest(HttpServletRequest request, HttpServletResponse response,
			Account user, Document xmldoc, Element root)
	{
		this.request = request;
		this.response = response;
		this.session = request.getSession();
		this.user = user;

		ajaxAction = request.getParameter("ajaxAction");

		// Set the current site
		if (user.getAccessLevel() != Account.FULL_ACCESS)
		{
			currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
		}
		else
		{
			currentSite = null;
		}

		if(request.getParameter(OBJECT_RANDOM_IDENTIFIER)!=null) {
			targetObject.setRandomIdentifer(request.getParameter(OBJECT_RANDOM_IDENTIFIER));
			jamfLog.debug("Found id: "+targetObject.getRandomIdentifier());
		}
		// Must run after the random identifier is applied, because the session key is built from
		// class name and that identifier.
		readObjectFromSession();
		
		// The CSRF check follows the session read, so a rejected request has still looked up, but
		// not changed, the stored object.
		if (!requestIsCSRFSafe())
		{
			jamfLog.warn("CSRF risk found (AJAX). Denying request.");
			return BAD_REQUEST;
		}
		
		if(ajaxAction==null) {
			jamfLog.debug("No AJAX Action found. Denying request.");
			return BAD_REQUEST;
		}
		
		return respondToAJAXRequest(xmldoc, root);
	}

	
	
	
	
	protected boolean isPrivileged(Account user) {
		return user.isPrivilegedCreate(targetObject);
	}
	
	
	/**
	 * Process.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param user
	 *            the user
	 * 
	 * @return the int
	 */
	public int process(HttpServletRequest request, HttpServletResponse response, Account user)
	{
		jamfLog.debug("Requested URI: " + request.getRequestURI() + ControllerUtils.getRequestParameters(request));
		this.request = request;
		this.response = response;
		this.session = request.getSession();
		this.user = user;
		
		/*
		 * Determine whether or not the user is privileged to create an
		 * instance.
		 */
		if(!isPrivileged(user)) {
			return ACCESS_DENIED_OUT_OF_SCOPE;
		}

		// Set the current site
		if (user.getAccessLevel() != Account.FULL_ACCESS)
		{
			currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
		}
		else
		{
			currentSite = null;
		}

		request.setAttribute("editingEnabled", true);

		if (!assistantCanBeRun())
		{
			return REDIRECT_TO_PARENT_URI;
		}


		// User pushed a button.
		if (request.getParameter("action") != null)
		{
			userAction = request.getParameter("action");

			// User cancelled
			if (userAction.equals(USER_ACTION_CANCEL))
			{
				jamfLog.debug("Processing cancel!");
				removeObjectFromSession();
				return processCancel();
			}

			// User is done
			if (userAction.equals(USER_ACTION_DONE))
			{
				responseComplete();
				return REDIRECT_TO_PARENT_URI;
			}
		}
	
		// loadLastStep only matches against stagesAndPages as it stands now; if the list is still
		// empty here, lastStep stays null and the request is treated as a new operation.
		loadLastStep();
		
		/* 
		 * Populate the parent action list to fill in the navigation.
		 */
		 if(this.parentTabURI!=null && HTMLController.htmlResponders.containsKey(this.parentTabURI)) {
			 try {
			 
				 // A fresh instance of the parent responder is built by reflection so its
				 // privilege checks fill in navigation; any failure is only logged at debug and
				 // the assistant carries on.
				 HTMLResponse<? extends CRUDObject> parentAction = 
						 (HTMLResponse<? extends CRUDObject>) HTMLController.htmlResponders.get(this.parentTabURI).getClass().newInstance();					
				 jamfLog.debug("Processing parent action list to populate navigation: "+parentAction.getClass().getSimpleName());
				 parentAction.request = request;
				 parentAction.user = this.user;
				 parentAction.doPrivilegeChecks();
			 } catch (Exception e) {
				 jamfLog.debug(e.toString());
			 }			 
		 }
		
		 
		 
		/*
		 * An id parameter selects an existing object to work on.
		 */
		if (request.getParameter("id") != null)
		{
			try
			{
				
				// A non-numeric or out-of-range id ends the request with 400 before any session
				// state is touched.
				int objectID = Integer.parseInt(request.getParameter("id"));
				targetObject.setID(objectID);
			}
			catch (Exception e)
			{
				return BAD_REQUEST;
			}
		}

		
		
		// The random identifier from the form must be set before readObjectFromSession, which keys
		// the stored object by it.
		if (request.getParameter(OBJECT_RANDOM_IDENTIFIER) != null)
		{
			targetObject.setRandomIdentifer(request.getParameter(OBJECT_RANDOM_IDENTIFIER));
			jamfLog.debug("Found id: " + targetObject.getRandomIdentifier());
		}
        
		/*
		 * No last step! Start off a new operation.
		 */
		if (lastStep == null) {
			
			applyInitialState();
			
			generateSteps();
			// Throws IndexOutOfBoundsException if generateSteps or the subclass left
			// stagesAndPages empty.
			nextStep = stagesAndPages.get(0);
			// A fresh random identifier is made for every new operation, so each run gets its own
			// session key even for the same class.
			targetObject.generateRandomIdentifier();
			applyInitialPageButtons();
			
		} else {
			/*
			 * We have a last step! User already entered some data. So lets load
			 * the object and process the request.
			 */
			
			
			if (!requestIsCSRFSafe())
				return BAD_REQUEST;
			boolean storedObjectFound = readObjectFromSession();
			/*
			 * Save creates the object and ends the assistant.
			 */
			if (userAction != null)
			{
				if (userAction.equals(USER_ACTION_SAVE))
				{
					// Save creates the object and drops its session copy, so a repeated Save finds
					// no stored object.
					if (!storedObjectFound)
					{
						return OBJECT_NOT_FOUND;
					}
					targetObject.create(user);
					
					removeObjectFromSession();
					return REDIRECT_TO_PARENT_URI;
				}
			}

			processRequest();
		}

		// Subclasses set responseAlreadyWritten when processRequest has written output itself; no
		// page or session update follows then.
		if (responseAlreadyWritten)
		{
			return REDIRECT_ALREADY_SENT;
		}

		generateSteps();
		// The object is stored after every successful step, replacing the previous copy under the
		// same key.
		addObjectToSession();

		if (nextStep == null)
		{
			 jamfLog.error("Did not receive a NextStep from the Assistant.");
			// With no next step the last page is shown again; if lastStep is also null this throws
			// NullPointerException.
			includePage = lastStep.getJsp();
		}
		else
		{
			includePage = nextStep.getJsp();
		}

		responseComplete();

		jamfLog.debug("Next Step: " + nextStep + " Stages from request: " + request.getAttribute("stages"));

		request.setAttribute("HIDE_MOBILE_NAVIGATION", true);

		return REQUEST_PROCESSED_SUCCESSFULLY;
	}

	
	/**
	 * The JSP name posted back as INCLUDE_PAGE_VARIABLE picks the step; if several steps share a
	 * JSP, the last match wins.
	 */
	protected void loadLastStep() {
		String lastPage = request.getParameter("INCLUDE_PAGE_VARIABLE");
		if (lastPage != null)
		{
			for (AssistantStep ag: stagesAndPages)
			{
				if (lastPage.equals( ag.getJsp()))
				{
					lastStep = ag;
				}
			}
		}
	}
	
	
	/**
	 * Gets the respond to uri.
	 * 
	 * @return the respond to uri
	 */
	public String getRespondToURI()
	{
		return respondToURI;
	}

	/**
	 * Gets the page title.
	 * 
	 * @return the page title
	 */
	public String getPageTitle()
	{
		return pageTitle;
	}

	/**
	 * Checks if is show side navigation.
	 * 
	 * @return true, if is show side navigation
	 */
	public boolean isShowSideNavigation()
	{
		return showSideNavigation;
	}

	/**
	 * Gets the redirect parent uri.
	 * 
	 * @return the redirect partent uri
	 */
	public String getRedirectParentURI()
	{
		return redirectParentURI;
	}

	/**
	 * Gets the include page.
	 * 
	 * @return the include page
	 */
	public String getIncludePage()
	{
		return includePage;
	}

	/**
	 * Read object from session; true when one was stored under the key.
	 */
	private boolean readObjectFromSession()
	{
		jamfLog.debug("Reading object from session: " + targetObject.getClass().getName() + ":"
				+ targetObject.getRandomIdentifier());
		// When nothing is stored under the key, the current target stays as it is, so a stale or
		// unknown identifier silently continues with the in-memory object.
		if (session.getAttribute(targetObject.getClass().getName() + ":" + targetObject.getRandomIdentifier()) != null)
		{
			setTargetObject((T)(CRUDObject) session.getAttribute(targetObject.getClass().getName() + ":"
					+ targetObject.getRandomIdentifier()));
			return true;
		}
		else
		{
			jamfLog.debug("Could not find object!");
		}
		return false;
	}

	private void removeObjectFromSession()
	{
		jamfLog.debug("Removing object from session: " + targetObject.getClass().getName() + ":"
				+ targetObject.getRandomIdentifier());
		if (session.getAttribute(targetObject.getClass().getName() + ":" + targetObject.getRandomIdentifier()) != null)
		{
			session.removeAttribute(targetObject.getClass().getName() + ":" + targetObject.getRandomIdentifier());
		}
	}

	/**
	 * Adds the object to session.
	 */
	private void addObjectToSession()
	{
		jamfLog.debug("Adding object to session: " + targetObject.getClass().getName() + ":"
				+ targetObject.getRandomIdentifier());
		addObjectToRequest();

		// A default title is set only when a subclass left pageTitle empty.
		if (pageTitle.equals(""))
		{
			pageTitle = targetObject.getHumanReadableName() + " Assistant";
		}
		// Key format is class name, a colon, and the random identifier.
		session.setAttribute(targetObject.getClass().getName() + ":" + targetObject.getRandomIdentifier(), targetObject);
	}

	/**
	 * Adds the object to request.
	 */
	private void addObjectToRequest()
	{
		request.setAttribute(OBJECT_IDENTIFIER, targetObject);
		
		if (showBackButton)
			request.setAttribute("showBackButton", true);

		if (showCancelButton)
			request.setAttribute("showCancelButton", true);

		if (showNextButton)
			request.setAttribute("showNextButton", true);

		if (showDoneButton)
			request.setAttribute("showDoneButton", true);

		if (showSaveButton)
			request.setAttribute("showSaveButton", true);

		if (showAuxillaryButton)
		{
			request.setAttribute("showAuxillaryButton", true);
			request.setAttribute("auxillaryButtonLabel", auxillaryButtonLabel);
		}
	}

	/**
	 * Respond to ajax request.
	 * 
	 * @param xmldoc
	 *            the xmldoc
	 * @param root
	 *            the root
	 * 
	 * @return the int
	 */
	public int respondToAJAXRequest(Document xmldoc, Element root)
	{
		// Subclasses that take AJAX calls override this; by default every AJAX action gets 503.
		return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
	}

	/**
	 * Request is csrf safe.
	 * 
	 * @return true, if successful
	 */
	public boolean requestIsCSRFSafe()
	{
		// The token parameter must equal the user's session token exactly; a missing parameter
		// fails.
		return request.getParameter(Assistant.CSRF_PREVENTION_TOKEN) != null
				&& request.getParameter(Assistant.CSRF_PREVENTION_TOKEN).equals(user.getSessionToken());
	}

	
	protected void init(HttpServletRequest request)
	{
		// Clear any previously uploaded wallpaper
		request.getSession().removeAttribute(UPLOADED_WALLPAPER);
	}
	
	/**
	 * Process request.
	 */
	protected abstract void processRequest();

	/**
	 * Process cancel.
	 * 
	 * @return the int
	 */
	protected int processCancel()
	{
		return REDIRECT_TO_PARENT_URI;
	}

	/**
	 * Assistant can be run.
	 * 
	 * @return true, if successful
	 */
	protected boolean assistantCanBeRun()
	{
		return true;
	}

	/**
	 * Generate steps.
	 */
	protected void generateSteps()
	{
		List<String> stages = new ArrayList();
		for (AssistantStep ag: stagesAndPages)
		{
			// Stage identifiers are listed once each in first-seen order, so several pages can
			// share one stage.
			if (!stages.contains( ag.getStageIdentifier()))
				stages.add(ag.getStageIdentifier());

			// Relies on the step's equals; with no match selectedStage is not set.
			if (ag.equals(nextStep))
			{
				request.setAttribute("selectedStage", ag);
			}
		}

		request.setAttribute("stages", stages);
	}

	/**
	 * Response complete.
	 */
	protected void responseComplete()
	{

	}

	protected void addErrorToRequest(String variableName, String text)
	{
		request.setAttribute(variableName + "Error", text);
	}
	
	protected void applyInitialPageButtons() {
		
	};
	
	protected void applyInitialState() {
		
	}
}
