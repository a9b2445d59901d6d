/*
 * Keeps the Spring application context in a static field so code outside Spring can reach it.
 * Spring sets the field when it creates this component, and getApplicationContext returns null
 * until then.
 */
package com.pelreren.jss.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps a static reference to the Spring application context.
 */
@Component
public class AppContextManager implements ApplicationContextAware
{
    private static ApplicationContext _appCtx;

    @Override
    public void setApplicationContext(ApplicationContext ctx)
    {
        _appCtx = ctx;
    }

    public static ApplicationContext getApplicationContext()
    {
        return _appCtx;
    }
}
