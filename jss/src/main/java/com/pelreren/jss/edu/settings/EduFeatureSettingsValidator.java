/*
 * Adds form errors for the education feature settings. For the Save and ACTION_ADD_ASM_LINK
 * actions it also records in request attributes which tabs hold the error.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.objects.CRUDObject;

import javax.servlet.http.HttpServletRequest;

public class EduFeatureSettingsValidator extends BaseValidator<CRUDObject>
{
    protected EduFeatureSettingsValidator(HttpServletRequest request, CRUDObject crudObject, String userAction)
    {
        super(request, crudObject, userAction);
    }

    @Override
    protected void addErrorToRequest(String identifier, String error, String topTab, String sideTab, String subTabSet, String subTab)
    {
        // The error itself is always added; the tab attributes below are only added for the two
        // actions.
        addErrorToRequest(identifier, error);

        // Tabs holding the error are only marked for the save and add-ASM-link actions.
        if (userAction != null && (userAction.equals("Save") || userAction.equals("ACTION_ADD_ASM_LINK")))
        {
            if (topTab != null)
            {
                request.setAttribute("ERROR_TAB_ATTRIBUTE", topTab);
            }
            if (sideTab != null)
            {
                // Spaces become underscores, so a side tab "A B" is stored as "A_B". The sub tab
                // attributes are set only when both sub tab values are present.
                request.setAttribute("ERROR_SIDE_TAB_ATTRIBUTE", sideTab.replace(' ', '_'));
            }
            if (subTabSet != null && subTab != null)
            {
                request.setAttribute("ERROR_SUB_TAB_ATTRIBUTE", subTab);
                request.setAttribute("ERROR_SUB_TAB_SET_ATTRIBUTE", subTabSet);
            }
        }
    }
}
