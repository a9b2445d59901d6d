/*
 * Single-step assistant for user content search actions, answering
 * userContentSearchActionAssistant.html under the same tab and navigation as the export assistant;
 * processRequest does nothing, so requests leave the target object unchanged.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.frontend.Assistant;

public class UserContentSearchActionAssistant extends Assistant<SearchAction> {

    private enum Step implements AssistantStep {
        /**
         * The only step has an empty JSP path and stage identifier.
         */
        TODO("", "");
        private final String jsp;
        private final String stageIdentifier;

        private Step(String jsp, String stageIdentifier) {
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

    public UserContentSearchActionAssistant() {
        respondToURI = "userContentSearchActionAssistant.html";
        setTargetObject(new UserContentSearchAction());

        parentTabURI = "users.html";
        selectedSideNavigationURI = "userContents.html";
        redirectParentURI = "userContents.html";

        stagesAndPages.add(Step.TODO);
    }

    /**
     * Does nothing.
     */
    @Override
    protected void processRequest() {

    }
}
