/*
 * Sets the maximum authentication age on every WebSSOProfileConsumerImpl bean from the SSO session
 * timeout. This limits how long ago a user's identity-provider authentication may have happened
 * for a login to be accepted. A lock serializes calls on this instance.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOSettings;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.stereotype.Component;

@Component
public class WebSSOProfileConsumerConfigurator implements SamlComponentConfigurator
{
    private final List<WebSSOProfileConsumerImpl> webSSOProfileConsumerList;
    private final Lock lock;

    @Autowired
    WebSSOProfileConsumerConfigurator(List<WebSSOProfileConsumerImpl> webSSOProfileConsumer)
    {
        lock = new ReentrantLock();

        // Only null is rejected; an empty list is accepted and makes applyConfiguration a no-op.
        if (webSSOProfileConsumer == null)
            throw new IllegalArgumentException("WebSSOProfileConsumer cannot be null");

        this.webSSOProfileConsumerList = webSSOProfileConsumer;
    }

    @Override
    public void applyConfiguration(SSOSettings ssoSettings) throws Exception
    {
        try
        {
            lock.lock();

            // Session timeout is in minutes, max authentication age in seconds
            long maxAuthAge = ssoSettings.getSessionTimeout()*60;
            // Example: a 30-minute session timeout gives 30 * 60 = 1800 seconds, applied to each
            // consumer in the list.
            for (WebSSOProfileConsumerImpl profile : webSSOProfileConsumerList)
            {
                profile.setMaxAuthenticationAge(maxAuthAge);
            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
