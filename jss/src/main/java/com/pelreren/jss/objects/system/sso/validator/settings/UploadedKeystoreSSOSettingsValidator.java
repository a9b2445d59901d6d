/*
 * Validates an uploaded SSO keystore. It first merges request fields into the cached UPLOADED
 * keystore, then runs four checks in order: file name, store password, key alias and key password.
 * Each check always tests that its value is non-empty. It runs a live check through
 * SSOKeystoreHelper (loading the store, finding the alias, checking expiry, checking the key
 * password) only while every earlier check has passed, which is carried forward as a boolean.
 * Errors accumulate in one builder, so several field errors can be returned at once.
 */
package com.pelreren.jss.objects.system.sso.validator.settings;

import com.pelreren.jss.objects.system.sso.SSOCertificateExpirationCalculator;
import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.objects.system.sso.validator.ValidationResult;
import com.pelreren.jss.objects.system.sso.validator.Validator;
import com.pelreren.jss.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class UploadedKeystoreSSOSettingsValidator implements Validator<SSOSettings> {

    /**
     * Rebuilt in each validate call for the keystore being checked; the helper-based checks below
     * read it and so depend on it being set first.
     */
    private SSOKeystoreHelper keystoreHelper;

    @Override
    public ValidationResult validate(SSOSettings ssoSettings, HttpServletRequest request) {
        ValidationResult.Builder resultBuilder = new ValidationResult.Builder();
        SSOKeystore keystore = completeKeystoreDetailsFromRequest(ssoSettings,request);
        keystoreHelper =  SSOKeystoreHelper.newInstance(keystore);
        // The merged keystore is cached before any check runs, whatever the outcome of validation.
        ssoSettings.addKeystoreToCache(keystore);

        // Each step receives the previous flag and returns false on its own failure, so after a
        // failure the later steps only test for emptiness. For example, a store that will not load
        // still reports an empty key name but skips the alias lookup.
        boolean keystoreDetailsSupplied = validateFileName(resultBuilder, keystore.getKeystoreFileName());
        keystoreDetailsSupplied = validatePassword(resultBuilder, keystore, keystoreDetailsSupplied, request);
        keystoreDetailsSupplied = validateKeys(resultBuilder, keystore, keystoreDetailsSupplied, request);
        validateKeyPass(resultBuilder, keystore, keystoreDetailsSupplied, request);
        ssoSettings.setKeystore(keystore);
        return resultBuilder.build();
    }

    /**
     * Starts from the cached UPLOADED keystore, which is changed in place, and overlays the
     * request values on it.
     */
    private SSOKeystore completeKeystoreDetailsFromRequest(SSOSettings ssoSettings, HttpServletRequest request) {
        SSOKeystore keystore = ssoSettings.getKeystoreFromCache(SSOKeystoreSetupType.UPLOADED);
        String storePass = request.getParameter("FIELD_KEYSTORE_PASSWORD");
        // A missing parameter or this exact asterisk string leaves the cached store password as it
        // was; any other value, including an empty one, replaces it.
        if (storePass != null && !storePass.equals("********************")) {
            keystore.setStorePass(storePass);
        }
        // Key and default key both come from the same field and are overwritten even when the
        // parameter is absent.
        keystore.setKey(request.getParameter("FIELD_KEY_NAME"));
        keystore.setDefaultKey(request.getParameter("FIELD_KEY_NAME"));

        String keyPass = request.getParameter("FIELD_KEY_PASSWORD");
        if (keyPass != null && !keyPass.equals("********************")) {
            keystore.setPass(keyPass);
        }
        return keystore;
    }

    private boolean validateFileName(ValidationResult.Builder resultBuilder, String fileName) {
        if (StringUtils.isEmpty(fileName)){
            resultBuilder.addError("FIELD_SSO_KEYSTORE_FILE","");
            return false;
        }
        return true;
    }

    /**
     * An empty store password always fails. Otherwise the load check through the helper runs only
     * when the file name passed, and the incoming flag is returned unchanged.
     */
    private boolean validatePassword(ValidationResult.Builder resultBuilder, SSOKeystore keystore, boolean keystoreDetailsSupplied, HttpServletRequest request) {
        if (StringUtils.isEmpty(keystore.getStorePass())) {
            resultBuilder.addError("FIELD_KEYSTORE_PASSWORD","");
            return false;
        } else if (keystoreDetailsSupplied){
            if (!keystoreHelper.isKeystoreLoaded()) {
                resultBuilder.addError("FIELD_KEYSTORE_PASSWORD", SSOSettings.localizedStringTitle("FIELD_KEYSTORE_NOT_LOADED_ERROR", request));
                return false;
            }
        }
        return keystoreDetailsSupplied;
    }

    private boolean validateKeys(ValidationResult.Builder resultBuilder, SSOKeystore keystore,  boolean keystoreDetailsSupplied, HttpServletRequest request) {
        // The key name must be non-empty and not the SELECT_PLACEHOLDER option; this check runs
        // even when earlier steps failed.
        if (StringUtils.isEmpty(keystore.getDefaultKey())||keystore.getDefaultKey().equals("SELECT_PLACEHOLDER")) {
            resultBuilder.addError("FIELD_KEY_NAME","");
            return false;
        }
        if (keystoreDetailsSupplied) {
            // Fails when the helper found no certificates at all or none under the chosen alias.
            if (keystoreHelper.getCertificates() == null || keystoreHelper.getCertificates().isEmpty() || !keystoreHelper.getCertificates().keySet().contains(keystore.getDefaultKey())) {
                resultBuilder.addError("FIELD_KEY_NAME", SSOSettings.localizedStringTitle("FIELD_KEY_NAME_NOT_FOUND_ERROR", request));
                return false;
            } else if (new SSOCertificateExpirationCalculator(keystoreHelper).isSSOCertificateExpired()) {
                resultBuilder.addError("FIELD_KEY_NAME", SSOSettings.localizedStringTitle("FIELD_KEY_EXPIRED_ERROR", request));
                return false;
            }
        }
        return keystoreDetailsSupplied;
    }

    private boolean validateKeyPass(ValidationResult.Builder resultBuilder, SSOKeystore keystore, boolean keystoreDetailsSupplied, HttpServletRequest request) {
        // Mirrors validatePassword: emptiness is always checked, and key-password validity through
        // the helper only while the flag is still true. validate ignores this return value.
        if (StringUtils.isEmpty(keystore.getPass())) {
            resultBuilder.addError("FIELD_KEY_PASSWORD","");
            return false;
        } else if (keystoreDetailsSupplied) {
            if (!keystoreHelper.isSSOCertificateKeyPassValid()) {
                resultBuilder.addError("FIELD_KEY_PASSWORD", SSOSettings.localizedStringTitle("FIELD_KEY_PASSWORD_NOT_VALID_ERROR", request));
                return false;
            }
        }
        return keystoreDetailsSupplied;
    }
}
