package com.pelreren.jss.sso.saml;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Delegating filter proxy that only creates its delegate once the filter has been invoked,
 * and forwards to the SSO error page when an exception occurs while filtering.
 */
public class JssDelegatingFilterProxy extends DelegatingFilterProxy {

    private static final Logger jamfLog = Logger.getLogger(JssDelegatingFilterProxy.class);

    private static final String SSO_ERROR_PAGE = "/WEB-INF/frontend/ssoError.jsp";
    private AtomicBoolean filterInvoked = new AtomicBoolean(false);

    /**
     * Wait until the 1st time something specifically calls our filter, then instantiate
     * delegate. Before that, no delegate is created.
     */
    @Override
    protected Filter initDelegate(WebApplicationContext wac) throws ServletException {
        // Until doFilter has run once, no delegate is built, so startup does not require the
        // target filter bean.
        if (filterInvoked.get()) {
            return super.initDelegate(wac);
        }
        return null;
    }

    /**
     * Any exception during filtering is logged and the SSO error page is displayed.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            // Set before delegating, so the lazy delegate lookup inside super.doFilter can succeed
            // on this first call.
            filterInvoked.compareAndSet(false, true);
            super.doFilter(request, response, filterChain);
        } catch (Exception e) {
            jamfLog.error("Error during SSO", e);
            // Forwarding fails if the response is already committed; that error is not caught
            // here.
            request.getRequestDispatcher(SSO_ERROR_PAGE).forward(request, response);
        }
    }
}
