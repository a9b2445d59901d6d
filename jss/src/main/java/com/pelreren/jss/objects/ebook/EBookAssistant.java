/*
 * Drives a three-step wizard for adding an e-book: choose a source, search the store, then pick a
 * result, ending with a redirect to the e-book edit page. processRequest reads userAction and the
 * last step, then either picks the next Step and sets the button flags or hands off to
 * redirectToEdit. The session attribute "eBookResults" carries search results from the step that
 * builds them to the SEARCH_RESULTS step, which indexes into it. redirectToEdit removes that
 * attribute, puts the target e-book in the session under its own identifier, and marks the
 * response as written.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All e-book upload, search, and creation
 * 
 */
public class EBookAssistant extends Assistant<EBook> {
	private static Logger jamfLog = Logger.getLogger(EBookAssistant.class);

	// Ajax Actions
	public static final String AJAX_ACTION_MONITOR_SAVE = "AJAX_ACTION_MONITOR_SAVE";
	public static final String AJAX_ACTION_MONITOR_CLOUD_TRANSFER = "AJAX_ACTION_MONITOR_CLOUD_TRANSFER";
	public static final String AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER = "AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER";

	// Actions
	public static final String UPLOAD_VPP_CODES_FOR_ASSISTANT = "UPLOAD_VPP_CODES_FOR_ASSISTANT";
	public static final String UPLOAD_EBOOK_FOR_ASSISTANT = "UPLOAD_EBOOK_FOR_ASSISTANT";

	// Fields
	public static final String FIELD_HEADING_UPLOAD = "FIELD_HEADING_UPLOAD";
	public static final String FIELD_SEARCH = "FIELD_SEARCH";
	public static final String FIELD_STORE = "FIELD_STORE";
	public static final String FIELD_HEADING_UPLOAD_VPP = "FIELD_HEADING_UPLOAD_VPP";

	// Assistant Stages
	/**
	 * Ordered enum of assistant steps including the relevant jsp and stage
	 * identifier.
	 * 
	 */
	private enum Step implements Assistant.AssistantStep {
		/**
		 * The order in which the constructor adds these constants to stagesAndPages is the
		 * wizard's step order.
		 */
		CHOOSE_TYPE("eBookAssistantChooseType.jsp", "STAGE_CHOOSE_TYPE"), 
		SEARCH_PROMPT("eBookAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"), 
		SEARCH_RESULTS("eBookSearchResults.jsp", "STAGE_SEARCH_RESULTS");

		private final String jsp;
		private final String stageIdentifier;

		Step(String jsp, String stageIdentifier) {
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}

		public String getJsp() {
			return jsp;
		}

		public String getStageIdentifier() {
			return stageIdentifier;
		}
	}

	public EBookAssistant() {
		respondToURI = "eBookAssistant.html";
		setTargetObject(new EBook());

		// The parent tab depends on whether user migration has run, so the same wizard is reached
		// from either the users or the mobile devices section.
		if (UserMigrationHelper.hasUserMigrationOccurred())
			parentTabURI = "users.html";
		else
			parentTabURI = "mobileDevices.html";
		selectedSideNavigationURI = "eBooks.html";
		redirectParentURI = "eBooks.html";

		stagesAndPages.add(Step.CHOOSE_TYPE);
		stagesAndPages.add(Step.SEARCH_PROMPT);
		stagesAndPages.add(Step.SEARCH_RESULTS);

		showNextButton = true;
		showAuxillaryButton = false;
		auxillaryButtonLabel = "Enter Manually";
	}

	@Override
	/**
	 * Determine which type of e-book is to be (auto)entered and so next, its
	 * search prompt including applicable fields, and then if applicable the
	 * search results.
	 */
	protected void processRequest() {
		// Three branches follow: "Back", "Enter Manually", or a forward step chosen by
		// lastStepEquals.
		lastStepDebug(jamfLog, "Processing: userAction=" + userAction + "/");
		EBook ebook = getTargetObject();

		// User clicked "Back"
		if (userAction != null && userAction.equals("Back")) {
			// Use the purchase method to determine whether we're looking at
			// e-books via ITunes or VPP
			if (lastStepEquals(Step.SEARCH_RESULTS)) {
				// A missing or non-numeric purchaseMethod leaves pm null, so the check below sends
				// the user back to SEARCH_PROMPT, the same as any non-license method.
				String purchaseMethod = request.getParameter("purchaseMethod");
				PurchaseMethod pm = null;
				if (purchaseMethod != null) {
					try {
						pm = PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod));
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing purchase method", e);
					}
				}
				// VPP license results go back to the main page
				if (pm == PurchaseMethod.VPPLicense) {
					setNextStep(Step.CHOOSE_TYPE);
				}
				// Otherwise go back to the search prompt
				else {
					setNextStep(Step.SEARCH_PROMPT);
					showBackButton = true;
					showAuxillaryButton = true;
					auxillaryButtonLabel = "Enter Manually";
				}
			}
			// Main page
			else if (lastStepEquals(Step.SEARCH_PROMPT)) {
				setNextStep(Step.CHOOSE_TYPE);
				showBackButton = false;
				showAuxillaryButton = false;
			}
		}
		// "Enter Manually"
		else if (userAction != null && userAction.equals("Enter Manually")) {
			// Manual entry skips the search entirely; the e-book is typed as iBookstore and opened
			// for editing with no store data.
			ebook.setType(EBook.Type.IBOOKSTORE);
			redirectToEdit();
			return;
		} else {

			// User has to decide which source they're getting their e-book from
			if (lastStepEquals(Step.CHOOSE_TYPE)) {
				// The "type" parameter must be "0", "1" or "2", matching NewEBookChoice values;
				// any other number makes fromValue return null before the switch.
				NewEBookChoice type = NewEBookChoice.fromValue(Integer.parseInt(request.getParameter("type")));
				switch (type) {
				// iBookstore via VPP code, prompt user for search
				case VppCodeEbook:
					ebook.setType(EBook.Type.IBOOKSTORE);
					setNextStep(Step.SEARCH_PROMPT);
					showBackButton = true;
					showAuxillaryButton = true;
					auxillaryButtonLabel = "Enter Manually";
					break;
				// iBookstore via VPP license, show results
				case VppLicenseEbook:
					ebook.setType(EBook.Type.IBOOKSTORE);
					setNextStep(Step.SEARCH_RESULTS);
					showBackButton = true;
					showNextButton = false;
					// VPP admin account for the store region
					VPPAdminAccount adminAccount = VPPAdminAccountHelper.getVppAdminAccount(1);
					List<VPPAssociatedLicense> licenses = new ArrayList<VPPAssociatedLicense>();
					// Get applicable eBooks
					List<AppStoreSearchResult> eBookResults = new ArrayList<AppStoreSearchResult>();
					// Adam IDs go into a set, so duplicate licenses for the same item give one
					// store lookup entry.
					Set<String> adamIds = new HashSet<String>();
					for (VPPAssociatedLicense license : licenses)
						adamIds.add(String.valueOf(license.getAdamID()));
					eBookResults.addAll(ITunesStoreUtils.lookup(adminAccount.getItunesStoreRegion(), adamIds,
							StoreSearchEntity.EBook));
					// Results are stored in the session because the SEARCH_RESULTS request is a
					// separate submission that selects one entry by position.
					session.setAttribute("eBookResults", eBookResults);
					// Marks these results as license-based; the Back handler treats a VPPLicense
					// purchase method as a return to CHOOSE_TYPE instead of the search prompt.
					request.setAttribute("purchaseMethod", PurchaseMethod.VPPLicense);
					break;
				// Single, in-house book (nothing to search), redirect to object
				// edit
				case InHouseEbook:
					ebook.setType(EBook.Type.IN_HOUSE);
					redirectToEdit();
					return;
				}

			}
			// Enter search content
			else if (lastStepEquals(Step.SEARCH_PROMPT)) {
				List<AppStoreSearchResult> eBookResults = ITunesStoreUtils.performEBookSearch(
						request.getParameter(FIELD_STORE), request.getParameter(FIELD_SEARCH));
				session.setAttribute("eBookResults", eBookResults);
				setNextStep(Step.SEARCH_RESULTS);
				showBackButton = true;
				showNextButton = false;
				showAuxillaryButton = true;
				auxillaryButtonLabel = "Enter Manually";
			} else if (lastStepEquals(Step.SEARCH_RESULTS)) {
				// arrayIndex is a position in the list saved by the previous step; the list must
				// still be in the session and the index must be in range, or get throws.
				int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
				@SuppressWarnings("unchecked")
				List<AppStoreSearchResult> results = (List<AppStoreSearchResult>) session.getAttribute("eBookResults");
				AppStoreSearchResult result = results.get(arrayIndex);
				// The target object is replaced here, so anything set on the earlier EBook, such
				// as its type, is not carried over.
				setTargetObject(new EBookHelper().buildFromAppStoreSearchResult(result));
				String purchaseMethod = request.getParameter("purchaseMethod");
				if (purchaseMethod != null) {
					try {
						getTargetObject().setPurchaseMethod(PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod)));
					} catch (NumberFormatException e) {
						jamfLog.error("Error parsing purchase method", e);
					}
				}
				redirectToEdit();
			}
		}
	}

	/** Redirect out of the assistant and into object editing */
	private void redirectToEdit() {
		// If in a site, keep the site
		if (currentSite != null)
			getTargetObject().setSiteForEdit(currentSite.getID());

		// remove ebook results from session, we got our info
		if (session.getAttribute("eBookResults") != null)
			session.removeAttribute("eBookResults");

		// For example, a nav of "x" becomes "&nav=" plus the URL-encoded "x" and is appended after
		// "&o=u&rfs"; without nav the URL ends at "&rfs".
		String nav = request.getParameter("nav");
		if (nav != null)
			nav = "&nav=" + HTMLEncoding.encodeURL(nav);

		// The edit page finds the prepared e-book through this session entry, so the entry must be
		// set before the redirect is sent.
		session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());
		try {
			response.sendRedirect(new EBookHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID()
					+ "&o=u&rfs" + (nav == null ? "" : nav));
		} catch (Exception e) {
			// do nothing
		}
		// The flag is set even if sendRedirect threw, so the assistant never renders its own page
		// after a hand-off attempt.
		responseAlreadyWritten = true;
	}

	/** New e-book types */
	public static enum NewEBookChoice {
		VppCodeEbook(0), VppLicenseEbook(1), InHouseEbook(2);

		/**
		 * Declared after the constants, so by the time getLookupMap runs, every constant exists
		 * and EnumSet.allOf can see all three.
		 */
		private final static Map<Integer, NewEBookChoice> lookup = getLookupMap();

		private Integer value;

		private NewEBookChoice(Integer value) {
			this.value = value;
		}

		private static Map<Integer, NewEBookChoice> getLookupMap() {
			Map<Integer, NewEBookChoice> tempLookup = new HashMap<Integer, NewEBookChoice>();
			for (NewEBookChoice enumVal : EnumSet.allOf(NewEBookChoice.class)) {
				tempLookup.put(enumVal.getValue(), enumVal);
			}
			return tempLookup;
		}

		public Integer getValue() {
			return value;
		}

		/**
		 * Returns the map's key view, not a copy.
		 */
		public static Set<Integer> getValues() {
			return lookup.keySet();
		}

		public static Collection<NewEBookChoice> getTypes() {
			return lookup.values();
		}

		/**
		 * Returns null for any value not among 0, 1 or 2, including null.
		 */
		public static NewEBookChoice fromValue(Integer value) {
			return lookup.get(value);
		}
	}

	/** Get the options for the new e-book type dropdown */
	public static InputField.SelectOptions getNewBookChoices() {
		// Only the code-based iBookstore choice and the in-house choice are offered;
		// VppLicenseEbook (1) is not listed, though processRequest handles it.
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(NewEBookChoice.VppCodeEbook.getValue(), "eBook available in the iBookstore");
		options.addOption(NewEBookChoice.InHouseEbook.getValue(), "In-house eBook");
		return options;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		// Every AJAX request gets BAD_REQUEST, whatever the AJAX_ACTION constants above name.
		return BAD_REQUEST;
	}

}
