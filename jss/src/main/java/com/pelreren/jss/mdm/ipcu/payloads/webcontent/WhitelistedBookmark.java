/*
 * Holds one bookmark entry as the three keys URL, BookmarkPath and Title in the DefaultData map it
 * extends, in the shape of the dict shown below. A bookmark can be built from plain strings, from
 * another DefaultData or from an XML node, and each getter or setter reads or writes one of those
 * keys.
 */
package com.pelreren.jss.mdm.ipcu.payloads.webcontent;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

/**
 * 
 *         <dict>
 *             <key>BookmarkPath</key>
 *             <string>Favorites (Device)</string>
 *             <key>Title</key>
 *             <string>Black Berry</string>
 *             <key>URL</key>
 *             <string>http://www.blackberry.com</string>
 *         </dict>
 *         
 */
public class WhitelistedBookmark extends DefaultData {

    private static final long serialVersionUID = 232811986910852309L;

    public WhitelistedBookmark (String URL, String BookmarkPath, String Title) {
        put("URL", URL);
        put("BookmarkPath", BookmarkPath);
        put("Title", Title);
    }
    
    /**
     * Copies only the three bookmark keys, so any other entry in data is left behind; a key that
     * data lacks is stored as whatever get returns for it.
     */
    public WhitelistedBookmark (DefaultData data) {
        put("URL", data.get("URL"));
        put("BookmarkPath", data.get("BookmarkPath"));
        put("Title", data.get("Title"));
    }
    
    public WhitelistedBookmark (Node n) {
        this(new DefaultData(n));
    }
    
    public String getURL() {
        return (String)get("URL");
    }

    public void setURL(String URL) {
        put("URL", URL);
    }
    
    public String getBookmarkPath() {
        return (String)get("BookmarkPath");
    }

    public void setBookmarkPath(String BookmarkPath) {
        put("BookmarkPath", BookmarkPath);
    }
    
    public String getTitle() {
        return (String)get("Title");
    }

    public void setTitle(String Title) {
        put("Title", Title);
    }
}
