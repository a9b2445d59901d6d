package com.pelreren.jss.sso.saml.metadata;

import org.opensaml.saml2.metadata.provider.AbstractReloadingMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

/**
 * This class implements a metadata provider which operates on a byte array (representation of XML metadata document).
 */
public class ByteMetadataProvider extends AbstractReloadingMetadataProvider {

    /**
     * metadata content.
     */
    private final byte[] metadata;


    /**
     * metadata file name
     */
    private final String metadataFileName;

    /**
     * Constructor.
     *
     * @param metadata byte array (XML) with metadata content
     */
    public ByteMetadataProvider(byte[] metadata, String idpMetadataFileName) {
        // The array is kept as given, so changes to it by the caller show up in later refreshes.
        this.metadata = metadata;
        this.metadataFileName = idpMetadataFileName;
    }

    /** {@inheritDoc} */
    protected String getMetadataIdentifier() {
        // The file name doubles as the identifier the reloading base class uses in its log and
        // error messages.
        return metadataFileName;
    }

    /** {@inheritDoc} */
    protected byte[] fetchMetadata() throws MetadataProviderException {
        return metadata;
    }

    public String getMetadataFileName() {
        return metadataFileName;
    }
}
