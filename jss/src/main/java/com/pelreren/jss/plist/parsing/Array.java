package com.pelreren.jss.plist.parsing;

import java.util.List;

/**
 * Plist array: an ordered list of plist values (strings, numbers, dates, data, dicts and arrays).
 */
public interface Array extends List<Object> {

    /**
     * Typed shortcuts for the two element kinds; any other plist value goes through List.add.
     */
    public void addDict(Dict dict);

    public void addString(String s);

}
