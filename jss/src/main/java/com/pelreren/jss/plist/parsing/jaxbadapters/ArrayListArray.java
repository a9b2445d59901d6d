package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;

import java.util.ArrayList;

/**
 * Array backed by an ArrayList, so values are written in the order they were added.
 */
public class ArrayListArray extends ArrayList<Object> implements Array {

    /**
     * Fixed because ArrayList is Serializable; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1;

    public ArrayListArray() {
        super();
    }

    @Override
    public void addDict(Dict dict) {
        // Appends at the end, the same as add.
        add(dict);
    }

    @Override
    public void addString(String s) {
        add(s);
    }

}
