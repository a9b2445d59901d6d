/*
 * Runs a multi-step wizard that creates a mobile device app record. The user first picks a kind of
 * app. In-house apps go straight to the edit page. App Store apps lead to a search of the iPhone
 * and iPad stores and of volume-purchase licenses, and the chosen result prefills the new object.
 * processRequest branches on the last step shown and on the user action. It keeps search result
 * lists in the session under fixed keys so that a later request can pick an entry by index.
 * redirectToEdit ends each hand-off to the edit page: it clears those lists, stores the target
 * object in the session and sends the redirect.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.google.common.collect.Lists;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.app.NewAppChoice;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.contentlookup.ContentMetadataLookup;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceAppAssistant extends Assistant<MobileDeviceApp> {
    private static Logger jamfLog = Logger.getLogger(MobileDeviceAppAssistant.class);

    /**
     * Each step pairs a JSP page with a stage identifier, and the constructor registers the steps
     * in declaration order.
     */
    private enum Step implements AssistantStep {
        CHOOSE_TYPE("mobileDeviceAppAssistantChooseType.jsp", "STAGE_CHOOSE_TYPE"),
        SEARCH_PROMPT("mobileDeviceAppAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"),
        SEARCH_RESULTS("mobileDeviceAppSearchResults.jsp", "STAGE_SEARCH_RESULTS");

        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp() {
            return jsp;
        }

        @Override
        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    public static final String AJAX_ACTION_MONITOR_CLOUD_TRANSFER = "AJAX_ACTION_MONITOR_CLOUD_TRANSFER";
    public static final String AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER = "AJAX_ACTION_MONITOR_DISTRIBUTION_SERVER_TRANSFER";
    public static final String AJAX_ACTION_MONITOR_SAVE = "AJAX_ACTION_MONITOR_SAVE";
    public static final String UPLOAD_VPP_CODES_FOR_ASSISTANT = "UPLOAD_VPP_CODES_FOR_ASSISTANT";
    public static final String UPLOAD_IPA_FOR_ASSISTANT = "UPLOAD_IPA_FOR_ASSISTANT";

    /**
     * These are the session attribute keys for the result lists. They are also the values the
     * results page sends back in "resultSet" to say which list an index points into.
     */
    public static final String I_PHONE_RESULTS = "iPhoneResults";
    public static final String I_PAD_RESULTS = "iPadResults";
    public static final String VPP_RESULTS = "vppResults";

    /**
     * These are the request parameter names for the typed search term and the store to search.
     */
    public static final String FIELD_SEARCH = "FIELD_SEARCH";
    public static final String FIELD_STORE = "FIELD_STORE";

    public static final String FIELD_HEADING_UPLOAD_VPP = "FIELD_HEADING_UPLOAD_VPP";
    public static final String FIELD_HEADING_UPLOAD_IPA = "FIELD_HEADING_UPLOAD_IPA";

    /**
     * The wizard starts with all three steps in order and Next shown, and it targets a fresh
     * MobileDeviceApp.
     */
    public MobileDeviceAppAssistant() {
        respondToURI = "mobileDeviceAppAssistant.html";
        setTargetObject(new MobileDeviceApp());

        parentTabURI = "mobileDevices.html";
        selectedSideNavigationURI = "mobileDeviceApps.html";
        redirectParentURI = "mobileDeviceApps.html";

        stagesAndPages.add(Step.CHOOSE_TYPE);
        stagesAndPages.add(Step.SEARCH_PROMPT);
        stagesAndPages.add(Step.SEARCH_RESULTS);

        showNextButton = true;
    }

    @Override
    protected void processRequest() {
        lastStepDebug(jamfLog, "Processing: " + userAction + "/");

        // From the prompt, Back returns to the type choice. From the results, the target depends
        // on the submitted purchase method.
        if ((userAction != null) && userAction.equals("Back")) {
            if (lastStepEquals(Step.SEARCH_PROMPT)) {
                setNextStep(Step.CHOOSE_TYPE);
            } else if (lastStepEquals(Step.SEARCH_RESULTS)) {
                // If the purchase method is missing or not numeric, pm stays null and the flow
                // falls back to the search prompt.
                String purchaseMethod = request.getParameter("purchaseMethod");
                PurchaseMethod pm = null;
                if (purchaseMethod != null) {
                    try {
                        pm = PurchaseMethod.fromValue(Integer.parseInt(purchaseMethod));
                    } catch (NumberFormatException e) {
                        jamfLog.error("Error parsing purchase method", e);
                    }
                }
                // A VPP license purchase returns to the type choice, skipping the prompt. Any
                // other method re-shows the prompt with the same buttons the type-choice step
                // gives it.
                if (pm != null && pm == PurchaseMethod.VPPLicense) {
                    setNextStep(Step.CHOOSE_TYPE);
                } else {
                    setNextStep(Step.SEARCH_PROMPT);
                    showBackButton = true;
                    showAuxillaryButton = true;
                    auxillaryButtonLabel = "Enter Manually";
                    prepareStepsForAppStoreApp();
                }
            }
        } else {
            // "Enter Manually" skips searching and opens the edit page with the current target
            // typed as an App Store app.
            if ((userAction != null) && userAction.equals("Enter Manually")) {
                getTargetObject().setType(App.AppType.AppStore);
                redirectToEdit();
                return;
            }

            // With no user action, the search uses the target object's name and filters by seller.
            // Otherwise it uses the FIELD_SEARCH parameter and also searches VPP licenses.
            if (lastStepEquals(Step.SEARCH_PROMPT)) {
                if (userAction == null) {
                    List<AppStoreSearchResult> iPhoneSearchResults = ITunesStoreUtils.performiPhoneAppSearch(request.getParameter(FIELD_STORE), getTargetObject().getName());
                    List<AppStoreSearchResult> iPadSearchResults = ITunesStoreUtils.performiPadAppSearch(request.getParameter(FIELD_STORE), getTargetObject().getName());
                    List<AppStoreSearchResult> iPhoneResults = new ArrayList<>();
                    List<AppStoreSearchResult> iPadResults = new ArrayList<>();

                    // An empty seller keeps every result. Any other seller keeps only results
                    // whose company matches it exactly, so getSeller must not return null.
                    if (getTargetObject().getSeller().isEmpty()) {
                        iPhoneResults.addAll(iPhoneSearchResults);
                        iPadResults.addAll(iPadSearchResults);
                    } else {
                        for (AppStoreSearchResult result : iPhoneSearchResults) {
                            if (result.getCompany().equals(getTargetObject().getSeller())) {
                                iPhoneResults.add(result);
                            }
                        }
                        for (AppStoreSearchResult result : iPadSearchResults) {
                            if (result.getCompany().equals(getTargetObject().getSeller())) {
                                iPadResults.add(result);
                            }
                        }
                    }

                    // Unambiguous matches skip the results page. For example, one iPhone and one
                    // iPad result with the same URL are the same app. If their URLs differ, none
                    // of the else-if branches run and both results are listed.
                    if (iPhoneResults.size() == 1 && iPadResults.size() == 1) {
                        if (iPhoneResults.get(0).getUrl().equals(iPadResults.get(0).getUrl())) {
                            setTargetObject(new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPhoneResults.get(0)));
                            redirectToEdit();
                            return;
                        }
                    } else if (iPhoneResults.size() == 1 && iPadResults.isEmpty()) {
                        setTargetObject(new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPhoneResults.get(0)));
                        redirectToEdit();
                        return;
                    } else if (iPhoneResults.isEmpty() && iPadResults.size() == 1) {
                        setTargetObject(new MobileDeviceAppHelper().buildFromAppStoreSearchResult(iPadResults.get(0)));
                        redirectToEdit();
                        return;
                    }

                    // When the match is not unambiguous, both filtered lists are stored for the
                    // results page, which hides Next so the user must pick a row.
                    session.setAttribute(I_PHONE_RESULTS, iPhoneResults);
                    session.setAttribute(I_PAD_RESULTS, iPadResults);

                    prepareStepsForAppStoreApp();
                    setNextStep(Step.SEARCH_RESULTS);
                    showBackButton = true;
                    showNextButton = false;
                } else {
                    List<AppStoreSearchResult> iPhoneResults = ITunesStoreUtils.performiPhoneAppSearch(request.getParameter(FIELD_STORE), request.getParameter(FIELD_SEARCH));
                    List<AppStoreSearchResult> iPadResults = ITunesStoreUtils.performiPadAppSearch(request.getParameter(FIELD_STORE), request.getParameter(FIELD_SEARCH));
                    // Licenses are gathered from every admin account of the current site. Only
                    // those whose product type maps to an iPad or iPhone store entity are kept.
                    List<VPPAdminAccount> vppAdminAccounts = VPPAdminAccountHelper.getVppAdminAccountsBySite(currentSite);
                    List<VPPProgramLicense> vppResults = Lists.newArrayList();

                    for (VPPAdminAccount vppAdminAccount : vppAdminAccounts) {
                        for (VPPProgramLicense programLicense : VPPProgramLicenseHelper.getProgramLicensesByName(request.getParameter(FIELD_SEARCH), vppAdminAccount.getID())) {
                            StoreSearchEntity entity = StoreSearchEntity.getByStoreKind(programLicense.getProductType());
                            if (entity == StoreSearchEntity.iPadApp || entity == StoreSearchEntity.iPhoneApp) {
                                vppResults.add(programLicense);
                            }
                        }
                    }

                    // All three lists are stored so that the results page can offer rows from
                    // each, keyed as the "resultSet" values expect.
                    session.setAttribute(I_PHONE_RESULTS, iPhoneResults);
                    session.setAttribute(I_PAD_RESULTS, iPadResults);
                    session.setAttribute(VPP_RESULTS, vppResults);

                    setNextStep(Step.SEARCH_RESULTS);
                    showBackButton = true;
                    showNextButton = false;

                    prepareStepsForAppStoreApp();
                }
            } else if (lastStepEquals(Step.CHOOSE_TYPE)) {
                // A missing or non-numeric "type" parameter makes parseInt throw
                // NumberFormatException, which is not caught here.
                NewAppChoice type = NewAppChoice.fromValue(Integer.parseInt(request.getParameter("type")));

                switch (type) {
                    // The App Store or VPP choice moves to the search prompt and offers Back and
                    // "Enter Manually".
                    case VppCodeApp:
                        getTargetObject().setType(App.AppType.AppStore);

                        setNextStep(Step.SEARCH_PROMPT);
                        showBackButton = true;
                        showAuxillaryButton = true;
                        auxillaryButtonLabel = "Enter Manually";

                        prepareStepsForAppStoreApp();
                        break;
                    // In-house apps skip searching. Their hosting location starts as unknown and
                    // is set on the edit page.
                    case InHouseApp:
                        getTargetObject().setType(App.AppType.InHouse);
                        getTargetObject().setHostingLocation(MobileDeviceApp.HOSTED_UNKNOWN);
                        redirectToEdit();
                        break;
                    default:
                        break;
                }
            } else if (lastStepEquals(Step.SEARCH_RESULTS)) {
                // The index points into the session list named by resultSet. For example,
                // resultSet "iPadResults" with arrayIndex 2 picks the third stored iPad result.
                // The list must still be in the session, and redirectToEdit removes it.
                int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
                String resultSet = request.getParameter("resultSet");

                AppStoreSearchResult result;
                if (I_PHONE_RESULTS.equals(resultSet) || I_PAD_RESULTS.equals(resultSet)) {
                    @SuppressWarnings("unchecked") List<AppStoreSearchResult> results = (List<AppStoreSearchResult>) session.getAttribute(resultSet);
                    result = results.get(arrayIndex);
                } else {
                    @SuppressWarnings("unchecked") List<VPPProgramLicense> results = (List<VPPProgramLicense>) session.getAttribute(resultSet);
                    VPPProgramLicense license = results.get(arrayIndex);
                    result = ContentMetadataLookup.lookup("" + license.getAdamID(), VPPAdminAccountHelper.getVppAdminAccount(license.getAdminAccountID()));
                }

                setTargetObject(new MobileDeviceAppHelper().buildFromAppStoreSearchResult(result));
                // An optional purchase method overrides the one the helper set. If it fails to
                // parse, the failure is logged and the helper's value stays.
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

    @Override
    protected int processCancel() {
        return REDIRECT_TO_PARENT_URI;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        return BAD_REQUEST;
    }

    /**
     * Rebuilds the step list from empty in the same order as the constructor, so no step appears
     * twice.
     */
    private void prepareStepsForAppStoreApp() {
        stagesAndPages.clear();
        stagesAndPages.add(Step.CHOOSE_TYPE);
        stagesAndPages.add(Step.SEARCH_PROMPT);
        stagesAndPages.add(Step.SEARCH_RESULTS);
    }

    /**
     * A site is assigned only when one is current. Clearing the lists stops a stale arrayIndex
     * from being applied to an old search. The object is stored under its own session identifier,
     * and responseAlreadyWritten is set after the redirect attempt.
     */
    private void redirectToEdit() {
        if (currentSite != null) getTargetObject().setSiteForEdit(currentSite.getID());
        session.removeAttribute(I_PHONE_RESULTS);
        session.removeAttribute(I_PAD_RESULTS);
        session.removeAttribute(VPP_RESULTS);
        session.setAttribute(getTargetObject().getSessionIdentifier(), getTargetObject());
        try {
            response.sendRedirect(new MobileDeviceAppHTMLResponse().getRespondToURI() + "?id=" + getTargetObject().getID() + "&o=u&rfs");
        } catch (Exception ignored) {
        }
        responseAlreadyWritten = true;
    }

    /**
     * Builds the options for the type-choice page using the same NewAppChoice integers that
     * processRequest converts back with fromValue.
     */
    public static InputField.SelectOptions getNewAppChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(NewAppChoice.VppCodeApp.getValue().intValue(), "App Store app or VPP store app");
        options.addOption(NewAppChoice.InHouseApp.getValue().intValue(), "In-house app");
        return options;
    }
}
