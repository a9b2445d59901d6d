package com.pelreren.jss.mdm.ipcu.payloads;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads an account payload's communication service rules from the page.
 */
public class CommunictionServiceRulesHelper
{
    public static final String FIELD_AUDIO_CALL_HANDLER = "FIELD_AUDIO_CALL_HANDLER";

    /**
     * An app chosen for audio calls (FIELD_AUDIO_CALL_HANDLER plus the payload's index) sets the
     * rules; none chosen removes them.
     */
    public static void readObjectChangesFromRequest(ICommunicationServiceRules payload, HttpServletRequest request, int index)
    {
        // Index 3 reads FIELD_AUDIO_CALL_HANDLER_3.
        String handler = request.getParameter(FIELD_AUDIO_CALL_HANDLER + "_" + index);
        // Null, empty or whitespace-only counts as no app chosen. The cast selects the
        // CommunicationServiceRules overload of the setter.
        if (StringUtils.isBlank(handler))
        {
            payload.setCommunicationServiceRules((CommunicationServiceRules) null);
        }
        else
        {
            payload.setCommunicationServiceRules(new CommunicationServiceRules(handler.trim()));
        }
    }
}
