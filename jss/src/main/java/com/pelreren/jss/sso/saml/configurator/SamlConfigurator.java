/*
 * Single entry point that applies SSO settings to each SAML component in a fixed order. Injected
 * configurators run first, followed by the metadata manager configurator this class builds itself,
 * which generates metadata from state the others have set. Runs are serialized by a lock. The
 * first exception stops the run and is logged rather than thrown, so later configurators are
 * skipped while earlier ones keep the new settings.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.sso.saml.metadata.IdpExtendedMetadataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.opensaml.xml.parse.ParserPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
public class SamlConfigurator
{
    private static final Logger jamfLog = Logger.getLogger(SamlConfigurator.class);

    private final List<SamlComponentConfigurator> configurators;
    private final Lock lock;

    @Autowired
    public SamlConfigurator(ParserPool parserPool, MetadataManager metadataManager,
                            MetadataGenerator metadataGenerator, IdpExtendedMetadataFactory idpExtendedMetadataFactory)
    {
        // Builds the metadata manager configurator from injected beans, because that class is not
        // a Spring component.
        this(new MetadataManagerConfigurator(metadataManager, metadataGenerator, parserPool, idpExtendedMetadataFactory));
    }

    public SamlConfigurator(MetadataManagerConfigurator metadataManagerConfigurator)
    {
        configurators = new ArrayList<>();
        lock = new ReentrantLock();

        if (metadataManagerConfigurator == null)
        {
            throw new IllegalArgumentException(format("Constructor arguments are mandatory: metadataManagerConfigurator=%s",
                                                      metadataManagerConfigurator));
        }
        configurators.add(metadataManagerConfigurator);
    }

    /**
     * With required=false, this method is not called when no SamlComponentConfigurator beans
     * exist, and only the metadata manager configurator runs. Inserting at index 0 keeps the
     * injected list's own order.
     */
    @Autowired(required = false)
    public void setConfigurators(List<SamlComponentConfigurator> configurators)
    {
        // Injected configurators run before the metadata manager configurator
        this.configurators.addAll(0, configurators);
    }

    public void applyConfiguration(SSOSettings settings)
    {
        // A null settings object is rejected before the lock is taken.
        if (settings == null)
            throw new IllegalArgumentException("Settings cannot be null");

        try
        {
            lock.lock();

            for (SamlComponentConfigurator configurator : configurators)
            {
                configurator.applyConfiguration(settings);
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error while configuring SAML", e);
        }
        finally
        {
            lock.unlock();
        }
    }
}
