/*
 * Runs a two-step wizard for adding a Mac App Store app: a prompt page that searches the iTunes
 * store, then a results page where the user picks one entry. processRequest branches on the last
 * step shown and on the submitted button label. Across requests it keeps the app being built as
 * the target object and passes search results through the session attribute macAppResults. Each
 * path that leaves the wizard for editing goes through redirectToEdit.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.NewAppChoice;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MacAppAssistant extends Assistant<MacApp> {
	private static Logger jamfLog = Logger.getLogger(MacAppAssistant.class);
	
	public static final String UPLOAD_VPP_CODES_FOR_ASSISTANT = "UPLOAD_VPP_CODES_FOR_ASSISTANT";
	public static final String UPLOAD_IPA_FOR_ASSISTANT = "UPLOAD_IPA_FOR_ASSISTANT";
	public static final String FIELD_SEARCH = "FIELD_SEARCH";
	public static final String FIELD_STORE = "FIELD_STORE";
	public static final String FIELD_HEADING_UPLOAD_VPP = "FIELD_HEADING_UPLOAD_VPP";
	public static final String FIELD_HEADING_UPLOAD_IPA = "FIELD_HEADING_UPLOAD_IPA";

	/**
	 * Each step pairs the JSP that renders it with its stage identifier; lastStepEquals and
	 * setNextStep take these constants.
	 */
	private enum Step implements Assistant.AssistantStep {
		SEARCH_PROMPT ("macAppAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"),
		SEARCH_RESULTS ("macAppSearchResults.jsp", "STAGE_SEARCH_RESULTS");
		private final String jsp;
		private final String stageIdentifier;
		Step (String jsp, String stageIdentifier) {
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}
		@Override public String getJsp() {
			return jsp;
		}
		@Override public String getStageIdentifier() {
			return stageIdentifier;
		}
	}
	
	public MacAppAssistant() {
		respondToURI = "macAppAssistant.html";
		setTargetObject(new MacApp());
		parentTabURI = "computers.html";
		selectedSideNavigationURI = "macApps.html";
		redirectParentURI = "macApps.html";
		
		stagesAndPages.add(Step.SEARCH_PROMPT);
		stagesAndPages.add(Step.SEARCH_RESULTS);
		showNextButton = true;
	}

	/**
	 * Main processing code
	 */
	@Override
	protected void processRequest() {
		lastStepDebug (jamfLog, "Processing: " + userAction + "/");
		// Back is acted on only from the results step; any other action, including none, takes
		// this forward branch.
		if (userAction == null || !userAction.equals("Back")) {
			// This label is the one given to the auxiliary button, and it skips searching by
			// sending the current target, marked as an App Store app, straight to editing.
			if (userAction != null && userAction.equals("Enter Manually")) {
				getTargetObject().setType(App.AppType.AppStore);
				redirectToEdit();
				return;
			}
			if (lastStepEquals(Step.SEARCH_PROMPT)) {
				// On this path the search uses the target's existing name and drops other sellers'
				// results. Exactly one match is built and edited directly, while zero or several
				// go to the results page.
				if (userAction == null) {
					//No user action: the targetObject is partially complete but we need to search iTunes
					List<AppStoreSearchResult> macAppResults = ITunesStoreUtils.performMacAppSearch(request.getParameter(FIELD_STORE), getTargetObject().getName());
					filterResultsBySeller(macAppResults);
					if (macAppResults.size() == 1) {
						setTargetObject(new MacAppHelper().buildFromAppStoreSearchResult(macAppResults.get(0)));
						redirectToEdit();
						return;
					} else {
						session.setAttribute("macAppResults", macAppResults);
						prepareStepsForAppStoreApp();
						setNextStep(Step.SEARCH_RESULTS);
						showBackButton = true;
						showNextButton = false;
					}
				} else {
					//We've come from the assistant prompt search itunes
					List<AppStoreSearchResult> allSearchResults = ITunesStoreUtils.performMacAppSearch(request.getParameter(FIELD_STORE), request.getParameter(FIELD_SEARCH));
					// A search the user typed is not filtered by seller, so even a single result
					// is listed rather than opened.
					session.setAttribute("macAppResults", allSearchResults);
					setNextStep(Step.SEARCH_RESULTS);
					showBackButton = true;
					showNextButton = false;
					prepareStepsForAppStoreApp();
				}
			} else if (lastStepEquals(Step.SEARCH_RESULTS)) {
				//The user has selected an appStore app from the list
				int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
				// resultSet names the session list and arrayIndex is a position in it. A missing
				// or non-numeric index makes parseInt throw NumberFormatException, and an
				// out-of-range one makes get throw IndexOutOfBoundsException.
				String resultSet = request.getParameter("resultSet");
				List<AppStoreSearchResult> results = (List<AppStoreSearchResult>) session.getAttribute(resultSet);
				AppStoreSearchResult result = results.get(arrayIndex);
				setTargetObject(new MacAppHelper().buildFromAppStoreSearchResult(result));

				String purchaseMethod = request.getParameter("purchaseMethod");
				// A purchase method that is not a number is logged and ignored, leaving the value
				// the built app already has.
				if (purchaseMethod != null) {
					try {
						getTargetObject().setPurchaseMethod(PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod)));
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing purchase method", e);
					}
				}
				redirectToEdit();
			}
		} else {
			if (lastStepEquals(Step.SEARCH_RESULTS)) {
				String purchaseMethod = request.getParameter("purchaseMethod");
				PurchaseMethod pm = null;
				if (purchaseMethod != null) {
					try {
						pm = PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod));
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing purchase method", e);
					}
				}
				// Going back discards the app picked so far. Unless the purchase method is
				// VPPLicense, the prompt also gets the back and Enter Manually buttons.
				setTargetObject(new MacApp());
				if (pm != null && pm == PurchaseMethod.VPPLicense) {
					setNextStep(Step.SEARCH_PROMPT);
				} else {
					setNextStep(Step.SEARCH_PROMPT);
					showBackButton = true;
					showAuxillaryButton = true;
					auxillaryButtonLabel = "Enter Manually";
					prepareStepsForAppStoreApp();
				}
			}
		}
	}

	/**
	 * Filters the list in place, keeping only results whose company exactly equals the target's
	 * seller; an empty seller keeps everything. Matches are gathered first and removed afterwards,
	 * since removing inside the for-each would throw ConcurrentModificationException. Example:
	 * seller A with results A, B, A leaves the two A entries.
	 */
	protected void filterResultsBySeller(List<AppStoreSearchResult> macAppResults) {
		if (!getTargetObject().getSeller().isEmpty()) {
			List<AppStoreSearchResult> resultsToRemove = new ArrayList<>();
			for (AppStoreSearchResult result : macAppResults) {
				if (!result.getCompany().equals(getTargetObject().getSeller())) {
					resultsToRemove.add(result);
				}
			}
			macAppResults.removeAll(resultsToRemove);
		}
	}

	/**
	 * If the assistant is cancelled.
	 */
	@Override
	protected int processCancel() {
		return REDIRECT_TO_PARENT_URI;
	}

	/**
	 * Method stub. This system does not support using AJAX calls to trigger any assistant actions. Always returns 400
	 */
	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		return BAD_REQUEST;
	}
	
	
	/**
	 * Clearing first means the list always holds the two steps once each, prompt before results,
	 * however often this runs.
	 */
	private void prepareStepsForAppStoreApp() {
		stagesAndPages.clear();
		stagesAndPages.add(Step.SEARCH_PROMPT);
		stagesAndPages.add(Step.SEARCH_RESULTS);
	}

	/**
	 * Builds the edit URL from the edit page's URI plus the target's ID, e.g.
	 * macApps.html?id=5&o=u&rfs for ID 5.
	 */
	private void redirectToEdit() {
		if (currentSite != null) {
			getTargetObject().setSiteForEdit(currentSite.getID());
		}

		
		if (session.getAttribute("macAppResults") != null) {
			session.removeAttribute("macAppResults");
		}
		session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());
		try {
			response.sendRedirect(new MacAppHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID() + "&o=u&rfs");
		} catch (Exception e) {

		}
		responseAlreadyWritten = true;
	}

	public static InputField.SelectOptions getNewAppChoices() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(NewAppChoice.VppCodeApp.getValue(), "App Store app");
		options.addOption(NewAppChoice.InHouseApp.getValue(), "In-house app");
		return options;
	}

    /**
     * The label set here is the userAction string that processRequest checks to skip the search.
     */
    @Override
    public void applyInitialPageButtons() {
		showAuxillaryButton = true;
		auxillaryButtonLabel = "Enter Manually";
    }
}
