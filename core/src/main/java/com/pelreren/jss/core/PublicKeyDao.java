package com.pelreren.jss.core;

/**
 *  The interface to access device public key information.
 */
public interface PublicKeyDao
{
    /**
     *  Saves the new public key for the device represented by the given device identifier.
     *  @param deviceID is the device identifier.
     *  @param publicKey is the public key.
     */
    void savePublicKey( String deviceID,
                        String publicKey );
    /**
     * Retrieves the public key for the device reprsented by the given device identifier.
     * @param deviceID is the device identifier.
     * @return the public key.
     */
    String getPublicKey( String deviceID );
    /**
     * Deletes the public key of the device with the given device identifier.
     * @param deviceID is the device identifier.
     */
    void deletePublicKey( String deviceID );
}
