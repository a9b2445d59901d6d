/*
 * Runs a three-step wizard that adds a store item to a VPP admin account's licenses. The steps are
 * choosing a content type, entering a search, and picking one result. Between requests the wizard
 * keeps its state on the target VPPAdminAccountAssistantObject: the chosen entity, the search
 * text, the store and the result list. processRequest reads the last step and whether Back was
 * pressed, then either sets the next step or redirects. The final pick updates licenses for the
 * account named by the "id" request parameter and returns to that account's page.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.itunes.AppStoreSearchResult;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.ITunesStoreUtils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class VPPAdminAccountAssistant extends Assistant<VPPAdminAccountAssistantObject>
{

    private static Logger jamfLog = Logger.getLogger(VPPAdminAccountAssistant.class);
    /**
     * Request parameter names that the JSP pages submit and processRequest reads on forward moves.
     */
    public static final String FIELD_TYPE = "FIELD_TYPE";
    public static final String FIELD_SEARCH = "FIELD_SEARCH";
    public static final String FIELD_STORE = "FIELD_STORE";

    /**
     * Each step pairs the JSP page it renders with the stage identifier that lastStepEquals and
     * setNextStep match against.
     */
    private enum Step implements AssistantStep
    {
        CHOOSE_TYPE("vpp/vppAdminAccountAssistantChooseType.jsp", "STAGE_CHOOSE_TYPE"),
        SEARCH_PROMPT("vpp/vppAdminAccountAssistantPrompt.jsp", "STAGE_SEARCH_PROMPT"),
        SEARCH_RESULTS("vpp/vppAdminAccountAssistantSearchResults.jsp", "STAGE_SEARCH_RESULTS");

        private final String jsp;
        private final String stageIdentifier;

        private Step(String jsp, String stageIdentifier)
        {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp()
        {
            return jsp;
        }

        @Override
        public String getStageIdentifier()
        {
            return stageIdentifier;
        }


    }

    public VPPAdminAccountAssistant()
    {
        respondToURI = "vppAdminAccountAssistant.html";
        setTargetObject(new VPPAdminAccountAssistantObject());
        parentTabURI = "view/settings/all";

        this.selectedSideNavigationURI = "settings.html?global";
        this.redirectParentURI = "vppAdminAccounts.html";

        // Stages are registered in wizard order: type, search prompt, results.
        stagesAndPages.add(Step.CHOOSE_TYPE);
        stagesAndPages.add(Step.SEARCH_PROMPT);
        stagesAndPages.add(Step.SEARCH_RESULTS);

        showNextButton = true;
        showBackButton = true;

    }

    @Override
    protected void processRequest()
    {
        lastStepDebug(jamfLog, "Processing: " + userAction);

        VPPAdminAccountAssistantObject object = getTargetObject();
        showBackButton = true;

        // A null action counts as moving forward, and the null check comes before equals to avoid
        // a NullPointerException.
        if ((userAction != null) && userAction.equals("Back"))
        {
            if (lastStepEquals(Step.CHOOSE_TYPE))
            {
                // Back from the first step leaves the wizard entirely instead of moving to an
                // earlier step.
                sendBackToVppAdmin();
            }
            else if (lastStepEquals(Step.SEARCH_PROMPT))
            {
                setNextStep(Step.CHOOSE_TYPE);
            }
            else if (lastStepEquals(Step.SEARCH_RESULTS))
            {
                setNextStep(Step.SEARCH_PROMPT);
            }
        }
        else
        {
            if (lastStepEquals(Step.CHOOSE_TYPE))
            {
                // The entity stored here decides which store search runs at the next step.
                object.setSearchEntity(StoreSearchEntity.getByStoreKind(request.getParameter(FIELD_TYPE)));

                setNextStep(Step.SEARCH_PROMPT);
            }
            else if (lastStepEquals(Step.SEARCH_PROMPT))
            {
                object.setSearchString(request.getParameter(FIELD_SEARCH));
                object.setSearchStore(request.getParameter(FIELD_STORE));

                String store = request.getParameter(FIELD_STORE);
                List<AppStoreSearchResult> searchResults;
                // eBooks use the eBook search. iPhone and iPad kinds both run the iPhone search
                // and then append the iPad search, so one list holds both with iPhone results
                // first. Any other entity, including the default Unknown, falls to the Mac app
                // search.
                switch(object.getSearchEntity())
                {
                    case EBook:
                        searchResults = ITunesStoreUtils.performEBookSearch(object.getSearchStore(), object.getSearchString());
                        break;
                    case iPhoneApp:
                    case iPadApp:
                    {
                        searchResults = ITunesStoreUtils.performiPhoneAppSearch(object.getSearchStore(), object.getSearchString());
                        searchResults.addAll(ITunesStoreUtils.performiPadAppSearch(object.getSearchStore(), object.getSearchString()));
                        break;
                    }
                    default:
                        searchResults = ITunesStoreUtils.performMacAppSearch(object.getSearchStore(), object.getSearchString());
                }

                object.setSearchResults(searchResults);
                setNextStep(Step.SEARCH_RESULTS);
                // Next is hidden on the results page because moving on from it needs an arrayIndex
                // parameter that picks a result.
                showNextButton = false;
            }
            else if (lastStepEquals(Step.SEARCH_RESULTS))
            {
                // arrayIndex indexes the list saved at the search step. A non-numeric value throws
                // NumberFormatException, and an out-of-range index throws
                // IndexOutOfBoundsException.
                int arrayIndex = Integer.parseInt(request.getParameter("arrayIndex"));
                System.out.println("Selected: " + object.getSearchResults().get(arrayIndex).getName());

                AppStoreSearchResult searchResult = object.getSearchResults().get(arrayIndex);
                Long adamId = Long.valueOf(searchResult.getItunesID());
                // The "id" parameter must parse as an integer. It names the admin account whose
                // licenses are updated and is reused by the redirect.
                VPPAdminAccount vppAdminAccount = VPPAdminAccountHelper.getVppAdminAccount(Integer.parseInt(request.getParameter("id")));

                VPPProgramLicenseHelper.updateLicensesForNewApp(vppAdminAccount, adamId, searchResult.getName());

                sendBackToVppAdmin();
            }
        }
    }

    /**
     * Redirects to the admin account page for the same "id" parameter. An IOException is printed
     * and not rethrown, so the request ends without a redirect.
     */
    public void sendBackToVppAdmin()
    {
        try
        {
            response.sendRedirect("vppAdminAccounts.html?id=" + request.getParameter("id"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Offers three choices. There is no separate iPad choice, but choosing the iPhone kind runs
     * both the iPhone and iPad searches.
     */
    public static InputField.SelectOptions getSearchTypeChoices()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(StoreSearchEntity.EBook.getKind(), StoreSearchEntity.EBook.getDisplayName());
        options.addOption(StoreSearchEntity.iPhoneApp.getKind(), StoreSearchEntity.iPhoneApp.getDisplayName());
        options.addOption(StoreSearchEntity.MacApp.getKind(), StoreSearchEntity.MacApp.getDisplayName());
        return options;
    }

}
