/*
 * Converts between an implementing object and a Plist, in both directions.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Plist;

public interface PlistInterface {

    public void loadPlist(Plist plist);
    public Plist buildPlist();

}
