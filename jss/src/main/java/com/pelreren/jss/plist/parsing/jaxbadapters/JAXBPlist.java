package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * Plist document of this package: version "1.0" unless read otherwise, one top-level dict, and
 * LinkedHashMapDict and ArrayListArray as its containers.
 */
public class JAXBPlist implements Plist {

    /**
     * Kept when the root element has no version attribute. The writer also falls back to 1.0 when
     * this is null.
     */
    private String version = "1.0";
    /**
     * Null until set; saving with a null dict writes an empty plist element.
     */
    private Dict dict;

    public JAXBPlist() {
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String v) {
        version = v;
    }

    @Override
    public Dict getDict() {
        return dict;
    }

    @Override
    public void setDict(Dict dict) {
        this.dict = dict;
    }

    @Override
    public Dict createDict() {
        return new LinkedHashMapDict();
    }

    @Override
    public Array createArray() {
        return new ArrayListArray();
    }

}
