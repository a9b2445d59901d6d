/*
 * Turns raw group attribute values into single group names by splitting each value on semicolons.
 * A null list, or a null entry in it, adds nothing, so the result is never null.
 */
package com.pelreren.jss.sso.saml.group;

import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

//splits each value on the delimiter and drops empty parts. Example: "group1;group2;group3" -> group1, group2, group3
public class DelimitedGroupNameParser implements GroupNameParser {
    private static final String DELIMITER = ";";

    @Override
    public List<String> parse(List<String> inputList) {
        List<String> outputList = new ArrayList<>();
        if (inputList != null) {
            for (String inputString : inputList) {
                List<String> parseResultList = parseString(inputString);
                outputList.addAll(parseResultList);
            }
        }
        return outputList;
    }

    private List<String> parseString(String inputString) {
        List<String> outputList = new ArrayList<>();
        if (inputString != null) {
            // split treats its argument as a regex, but ";" has no special meaning, so the split
            // is literal. split already drops trailing empty parts, and the check below drops
            // leading or doubled ones: ";a;;b;" gives "", "a", "", "b", which becomes a, b.
            String[] parseResults = inputString.split(DELIMITER);
            for (String parseResult : parseResults) {
                if (!StringUtils.isEmpty(parseResult)) {
                    outputList.add(parseResult);
                }
            }
        }
        return outputList;
    }
}
