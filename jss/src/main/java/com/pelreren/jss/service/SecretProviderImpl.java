package com.pelreren.jss.service;

import com.pelreren.jss.core.service.SecretProvider;
import com.pelreren.jss.utils.PasswordService;

import org.springframework.stereotype.Service;

/**
 * Gives out keys derived from a salt through PasswordService.
 */
@Service
public class SecretProviderImpl implements SecretProvider {

    /**
     * Provides a secret derived from the given salt
     *
     * @param salt The salt used to derive the secret
     * @return secret
     */
    @Override
    public byte[] getSecret(String salt) {
        // Result depends only on the salt given.
        return PasswordService.getSaltedKey(salt);
    }
}
