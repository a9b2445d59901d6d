/*
 * Builds an import preview with one roster user (id 3) whose candidates are local users 7 and 8,
 * with 8 already chosen. It then drives UserAssistantMatchHelper with a proxied request. That
 * request's setAttribute writes into a map, and its getParameter answers "9" for every name. The
 * same request first renders the match table and then processes the posted choice, so both steps
 * write into one attribute map.
 */
package com.pelreren.jss.edu.rosterimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.roster.RosterUser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.Test;

public class UserAssistantMatchHelperTest
{
    /**
     * Each local user that a roster user may match is a radio button of its own, checked when it
     * is the chosen one; a chosen id that is none of them is an invalid selection.
     */
    @Test
    public void candidatesAreRadioButtonsAndAnotherIdIsInvalid()
    {
        RosterUser rosterUser = new RosterUser();
        rosterUser.setId(3);
        rosterUser.setName("Ann");
        // The match for roster user 3; its candidates are keyed by local user id.
        RosterUserMatch match = new RosterUserMatch(rosterUser, "Ann");
        for (int id : new int[] {7, 8})
        {
            User user = new User();
            user.setID(id);
            user.setName("ann" + id);
            match.getUserMatches().put(id, new UserMatch(user, "Ann"));
        }
        // Choosing user 8 is what makes only the second radio button carry checked="".
        match.setMatchedUser(match.getUserMatches().get(8).getUser());
        UserImportPreview preview = new UserImportPreview();
        preview.getMatches().add(match);
        final Map<String, Object> attributes = new HashMap<String, Object>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        if (method.getName().equals("setAttribute"))
                        {
                            attributes.put((String) args[0], args[1]);
                        }
                        // Every parameter reads as "9", so the choice posted for roster user 3 is
                        // id 9, which is neither candidate.
                        return method.getName().equals("getParameter") ? "9" : null;
                    }
                });
        UserAssistantMatchHelper helper = new UserAssistantMatchHelper();

        helper.populateUserImportAttributesForRequest(request, preview);
        // The first row of the JSON match array; its fourth entry holds the radio markup for that
        // roster user's candidates.
        String options = ((JSONArray) attributes.get(UserAssistantMatchHelper.ATTRIBUTE_USER_MATCH_ARRAY)).getJSONArray(0).getString(3);
        assertTrue(options, options.contains(" value=\"7\"><span class=\"\">ann7</span>"));
        assertTrue(options, options.contains(" value=\"8\" checked=\"\"><span class=\"\">ann8</span>"));

        // processMatching returns false when a posted choice is not among the candidates.
        assertFalse(helper.processMatching(request, preview));
        // The error attribute name carries the roster user's id, here 3.
        assertEquals("Invalid selection.", attributes.get("FIELD_USER_MATCH_3Error"));
    }
}
