/*
 * Rebuilds the metadata held by Spring SAML's MetadataManager from the SSO settings. Each call
 * destroys the current providers and installs a new list: the service provider's own metadata,
 * generated in memory, followed by the identity provider's metadata, read from an uploaded file or
 * fetched from a URL. It then refreshes the manager and notifies its observers. Because the
 * in-memory metadata is generated from the MetadataGenerator at that moment, the generator must
 * already hold the new settings. SamlConfigurator arranges this by running injected configurators
 * ahead of this one. A lock keeps concurrent calls on this instance from overlapping.
 */
package com.pelreren.jss.sso.saml.configurator;

import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.sso.saml.metadata.ByteMetadataProviderFactory;
import com.pelreren.jss.sso.saml.metadata.HttpMetadataProviderFactory;
import com.pelreren.jss.sso.saml.metadata.IdpExtendedMetadataFactory;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.BaseMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ObservableMetadataProvider;
import org.opensaml.xml.parse.ParserPool;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

import static java.lang.String.format;

public class MetadataManagerConfigurator implements SamlComponentConfigurator
{
    private final MetadataManager metadataManager;
    private final MetadataGenerator metadataGenerator;
    private final ParserPool parserPool;
    private final IdpExtendedMetadataFactory idpMetadataFactory;
    private final ByteMetadataProviderFactory byteMetadataProviderFactory;
    private final HttpMetadataProviderFactory httpMetadataProviderFactory;

    private final Lock lock;

    /**
     * This class carries no Spring stereotype, so SamlConfigurator constructs it. This constructor
     * supplies default byte and HTTP provider factories.
     */
    public MetadataManagerConfigurator(MetadataManager metadataManager,
                                       MetadataGenerator metadataGenerator,
                                       ParserPool parserPool,
                                       IdpExtendedMetadataFactory idpMetadataFactory)
    {
        this(metadataManager, metadataGenerator, parserPool, idpMetadataFactory,
             new ByteMetadataProviderFactory(), new HttpMetadataProviderFactory());
    }

    /**
     * Lets the two metadata provider factories be supplied explicitly; all other state is the same
     * as with the public constructor.
     */
    MetadataManagerConfigurator(MetadataManager metadataManager,
                                MetadataGenerator metadataGenerator,
                                ParserPool parserPool,
                                IdpExtendedMetadataFactory idpMetadataFactory,
                                ByteMetadataProviderFactory byteMetadataProviderFactory,
                                HttpMetadataProviderFactory httpMetadataProviderFactory)
    {
        lock = new ReentrantLock();

        // All six arguments are mandatory. The exception message prints each one so the null
        // argument can be identified.
        if (isAnyConstructorArgumentNull(metadataManager, metadataGenerator, parserPool,
                                         byteMetadataProviderFactory, httpMetadataProviderFactory,
                                         idpMetadataFactory))
        {
            throw new IllegalArgumentException(format("Constructors arguments are mandatory: " +
                                                              "metadataManager=%s, metadataGenerator=%s, parserPool=%s, idpMetadataFactory=%s, " +
                                                              "httpMetadataProviderFactory=%s, byteMetadataProviderFactory=%s",
                                                      metadataManager, metadataGenerator, parserPool, idpMetadataFactory,
                                                      httpMetadataProviderFactory, byteMetadataProviderFactory));
        }

        this.metadataManager = metadataManager;
        this.metadataGenerator = metadataGenerator;
        this.parserPool = parserPool;
        this.idpMetadataFactory = idpMetadataFactory;
        this.byteMetadataProviderFactory = byteMetadataProviderFactory;
        this.httpMetadataProviderFactory = httpMetadataProviderFactory;
    }

    private boolean isAnyConstructorArgumentNull(MetadataManager metadataManager,
                                                 MetadataGenerator metadataGenerator,
                                                 ParserPool parserPool,
                                                 ByteMetadataProviderFactory byteMetadataProviderFactory,
                                                 HttpMetadataProviderFactory httpMetadataProviderFactory,
                                                 IdpExtendedMetadataFactory idpMetadataFactory)
    {
        return metadataManager == null ||
                metadataGenerator == null ||
                parserPool == null ||
                httpMetadataProviderFactory == null ||
                byteMetadataProviderFactory == null ||
                idpMetadataFactory == null;
    }

    @Override
    public void applyConfiguration(SSOSettings ssoSettings) throws Exception
    {
        try
        {
            lock.lock();

            SSOSettings localSettings = new SSOSettings(ssoSettings);
            // The old providers are destroyed before the list is replaced, because once
            // setProviders runs, the manager no longer holds references to them.
            terminateExistingProviders();
            setupNewProviders(localSettings);
            // Marks the manager as needing a refresh so that the following refreshMetadata call
            // reloads from the newly installed providers.
            metadataManager.setRefreshRequired(true);
            metadataManager.refreshMetadata();
            // Observers are notified explicitly after the refresh so that listeners see the
            // rebuilt metadata.
            for (ObservableMetadataProvider.Observer observer : metadataManager.getObservers())
                observer.onEvent(metadataManager);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * A provider wrapped in an ExtendedMetadataDelegate is unwrapped first, so the delegate's
     * inner provider is the one destroyed. Only BaseMetadataProvider instances are destroyed;
     * other types are skipped. A null provider list does nothing.
     */
    private void terminateExistingProviders() throws IOException
    {
        List<MetadataProvider> providers = metadataManager.getProviders();
        if (providers != null)
        {
            for (MetadataProvider provider : providers)
            {
                MetadataProvider verifiedProvider = provider;
                if (provider instanceof ExtendedMetadataDelegate)
                {
                    verifiedProvider = ((ExtendedMetadataDelegate) provider).getDelegate();
                }
                if (verifiedProvider instanceof BaseMetadataProvider)
                {
                    ((BaseMetadataProvider) verifiedProvider).destroy();
                }
            }
        }
    }

    private void setupNewProviders(SSOSettings ssoSettings) throws MetadataProviderException
    {
        List<MetadataProvider> providers = new ArrayList<>();

        // When SSO is disabled, the manager gets an empty provider list and the "none" hosted
        // name, matching the generator's placeholder entity ID.
        if (ssoSettings.isEnabledJss())
        {
            // The service provider's own metadata is added first, then the identity provider's.
            providers.add(createJssMetadataProvider());
            providers.add(createIdpMetadataProvider(ssoSettings));

            // Uses the same entity ID the generator was given, so the hosted SP name matches the
            // entity in the in-memory metadata.
            metadataManager.setHostedSPName(ssoSettings.getEntityID());
        }
        else
        {
            metadataManager.setHostedSPName("none");
        }
        metadataManager.setProviders(providers);
    }

    /**
     * A blank metadata file name (per StringUtils.isBlank) means the identity provider's metadata
     * is fetched over HTTP from its URL. Otherwise, the uploaded file's bytes are used, with the
     * file name passed along.
     */
    private ExtendedMetadataDelegate createIdpMetadataProvider(SSOSettings ssoSettings) throws MetadataProviderException
    {
        AbstractReloadingMetadataProvider provider;
        if (StringUtils.isBlank(ssoSettings.getMetadataFileName()))
        {
            provider = httpMetadataProviderFactory.create(ssoSettings.getIdpURL());
        }
        else
        {
            provider = byteMetadataProviderFactory
                    .create(ssoSettings.getFederationMetadataFile(), ssoSettings.getMetadataFileName());
        }
        // Both provider types need the parser pool to parse the metadata XML.
        provider.setParserPool(parserPool);

        // Pairs the provider with extended metadata from the factory, whose logout-signing flags
        // were set by IdpExtendedMetadataConfigurator when that configurator ran earlier.
        ExtendedMetadataDelegate metadataDelegate = new ExtendedMetadataDelegate(provider, idpMetadataFactory.create());
        metadataDelegate.setMetadataTrustCheck(false);
        return metadataDelegate;
    }

    /**
     * Generates the service provider's metadata and extended metadata from the generator's current
     * state on each call.
     */
    private ExtendedMetadataDelegate createJssMetadataProvider()
    {
        return new ExtendedMetadataDelegate(new MetadataMemoryProvider(metadataGenerator.generateMetadata()),
                                            metadataGenerator.generateExtendedMetadata());
    }
}
