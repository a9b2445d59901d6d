/*
 * Contract for one step that maps a list of group strings to another list.
 */
package com.pelreren.jss.sso.saml.group;

import java.util.List;

public interface GroupNameParser {
    List<String> parse(List<String> inputList);
}
