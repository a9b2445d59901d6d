/*
 * Builds a link path for a CRUDObject type. Every overload leads to the HTMLResponse variant,
 * which takes the base path from getRespondToURI and appends the given name/value pairs as query
 * parameters. Overloads that take an instance use its runtime class, and overloads that take a
 * list convert it to an array first.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.NameValuePair;

public class CrudObjectLinkGenerator {

    /**
     * Not instantiable: the class has only static helpers.
     */
    private CrudObjectLinkGenerator() {
    }

    public static <T extends CRUDObject> String getPathForCrudObject(T object) {
        return getPathForCrudObject(object.getClass());
    }

    public static <T extends CRUDObject> String getPathForCrudObject(Class<T> clazz) {
        return getPathForCrudObject(clazz, Collections.<NameValuePair>emptyList());
    }

    public static <T extends CRUDObject> String getPathForCrudObject(T object, List<NameValuePair> params) {
        return getPathForCrudObject(object.getClass(), params.toArray(new NameValuePair[params.size()]));
    }

    public static <T extends CRUDObject> String getPathForCrudObject(Class<T> clazz, List<NameValuePair> params) {
        return getPathForCrudObject(clazz, params.toArray(new NameValuePair[params.size()]));
    }

    public static <T extends CRUDObject> String getPathForCrudObject(T object, NameValuePair... params) {
        return getPathForCrudObject(object.getClass(), params);
    }

    public static <T extends CRUDObject> String getPathForCrudObject(Class<T> clazz, NameValuePair... params) {
        HTMLResponse<?> response = HTMLResponse.getHTMLResponse(clazz);
        return getPathForCrudObject(response, params);
    }

    public static <T extends CRUDObject> String getPathForCrudObject(HTMLResponse<?> response, NameValuePair... params) {
        String path = "";
        // A null response gives an empty string, not null.
        if (response != null) {
            final UriBuilder uriBuilder = UriBuilder.fromPath(response.getRespondToURI());
            for (NameValuePair param : params) {
                // A null value becomes an empty string, so the name is still written. For example,
                // if the base path is /p, id=5 and tag=null build /p?id=5&tag=. A repeated name
                // appears once per pair.
                uriBuilder.queryParam(param.getName(), param.getValue() == null ? "" : param.getValue());
            }
            path = uriBuilder.build().toString();
        }
        return path;
    }
}
