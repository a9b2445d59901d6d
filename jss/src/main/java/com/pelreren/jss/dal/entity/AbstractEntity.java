package com.pelreren.jss.dal.entity;

import com.pelreren.jss.utils.StringUtils;

import java.io.Serializable;

/**
 * Abstract parent for all our entities
 */
public abstract class AbstractEntity implements Serializable {

    // strips four-byte UTF-8 characters from a string before it is set in an entity
    protected String checkStringForUnicodeCompliance(String input) {
        // Removes characters outside the three-byte UTF-8 range, such as emoji, before they are
        // stored. Subclasses call this from their string setters.
        return StringUtils.stripFourByteUTF8(input);
    }

}
