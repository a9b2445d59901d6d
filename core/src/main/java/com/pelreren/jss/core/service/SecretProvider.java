/*
 * Returns secret bytes for a given salt value.
 */
package com.pelreren.jss.core.service;

public interface SecretProvider {
    byte[] getSecret(String salt);
}
