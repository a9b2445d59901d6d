package com.pelreren.jss.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans for code that is not managed by Spring.
 * Returns null until the application context has been set.
 */
@Component
public class SpringBridge implements ApplicationContextAware
{
    /**
     * Static, so the latest context set wins for every caller.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext appContext)
    {
        applicationContext = appContext;
    }

    /**
     * Looks up the bean on each call; callers must handle null before Spring sets the context.
     */
    public static SpringBeanAccessor beans()
    {
        SpringBeanAccessor beans = null;

        if (null != applicationContext)
        {
            beans = applicationContext.getBean(SpringBeanAccessor.class);
        }

        return beans;
    }
}
