/*
 * Builds relative web paths from a chain of named resources, each linking to its parent. Names
 * lose leading and trailing slashes on construction, and path walks up to the root, joining the
 * names with "/". When randomize is asked for, the leaf gets a "?version=" query holding the
 * current time in milliseconds. Example: a root named "/js/" with a child named "app.js" gives
 * "js/app.js".
 */
package com.pelreren.jss.server;

import org.apache.commons.lang3.StringUtils;

public class WebContentResource {
    private WebContentResource parent;
    private String name;
    private boolean randomize;

    public WebContentResource(String name) {
        this(null, name);
    }

    public WebContentResource(WebContentResource parent, String name) {
        // Only blank names are rejected; a name made only of slashes, such as "/", passes this
        // check and is cleaned to an empty string.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Unable to create a WebContentResource with a blank name");
        }

        this.name = cleanName(name);
        this.parent = parent;
    }

    private String cleanName(String s) {
        while (s.startsWith("/")) {
            s = s.substring(1);
        }

        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

    public WebContentResource getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public boolean isRandomize() {
        return randomize;
    }

    public void setRandomize(boolean randomize) {
        this.randomize = randomize;
    }

    public WebContentResource child(String name) {
        WebContentResource child = new WebContentResource(name);
        child.parent = this;
        return child;
    }

    public String path() {
        return path(false);
    }

    public String path(boolean randomize) {
        // The flag is stored on this node, so a later path() call resets it to false; parents'
        // flags are never read while a path is built.
        setRandomize(randomize);
        return path(null);
    }

    private String path(String path) {
        String newPath;
        // Only the node that path was called on sees a blank path, because each parent receives
        // text containing "/", so only the leaf can carry the query.
        if (StringUtils.isBlank(path)) {
            newPath = name + (randomize ? "?version=" + System.currentTimeMillis() : "");
        } else {
            newPath = name + "/" + path;
        }

        if (parent == null) {
            return newPath;
        } else {
            return parent.path(newPath);
        }
    }
}
