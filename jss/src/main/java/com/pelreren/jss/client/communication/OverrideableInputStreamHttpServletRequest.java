/*
 * Replaces the request body with a stream the caller supplies and leaves the rest of the request
 * to the wrapped object. getInputStream always returns one shared ServletInputStream whose read
 * forwards to that stream, so bytes consumed by one reader are gone for the next.
 */
package com.pelreren.jss.client.communication;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper whose ServletInputStream reads from a supplied stream.
 */
public class OverrideableInputStreamHttpServletRequest
        extends HttpServletRequestWrapper {

    private ServletInputStream servletInputStream;
    private InputStream inputStream;

    public OverrideableInputStreamHttpServletRequest(HttpServletRequest request,
            InputStream is) {
        super(request);
        inputStream = is;

        servletInputStream = new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return inputStream.read();
            }
        };
    }

    @Override
    public ServletInputStream getInputStream() {
        return servletInputStream;
    }
}
