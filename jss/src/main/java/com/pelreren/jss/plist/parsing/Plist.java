/*
 * Defines a versioned property list with a root dictionary and factories for dictionaries and
 * arrays.
 */
package com.pelreren.jss.plist.parsing;

public interface Plist {

    public String getVersion();
    public void setVersion(String v);

    public Dict getDict();
    public void setDict(Dict dict);

    public Dict createDict();
    public Array createArray();

}
