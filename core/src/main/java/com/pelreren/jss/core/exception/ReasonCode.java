package com.pelreren.jss.core.exception;

/**
 * Reason codes for ValidationExceptions.
 */
public enum ReasonCode {
    // Command authorization signature validation
    AUTH_INVALID_SIGNATURE,

    // Command authorization device key validation
    AUTH_INVALID_KEY,

    // Command validation
    INVALID_DEVICE,

    /**
     * Ordinals follow declaration order, so inserting a constant in the middle shifts the ordinal
     * of every later code.
     */
    NOT_IN_SCOPE,
    COMMAND_NOT_FOUND,

    // Device enrollment
    INVALID_PUBLIC_KEY,
    INVALID_ID,

    // Command exception
    SYSTEM_EXCEPTION,

    // General purpose code for MDM state error.
    INVALID_STATE,

    INVALID_ACTIVATION_CODE,

    // Profile-specific validation methods; as we'd like to throw an exception above just the generic profile, as
    // the fault will refer to a property of the profile.
    INVALID_FIELD,
    /**
     * Like INVALID_FIELD, these suit the ValidationException constructor that names the offending
     * field.
     */
    FIELD_REQUIRED,
    INVALID_SIZE,

    // Indicates that Hide/Show user actions called in the context of a MC user action, such as MDMLogin or MDMLogout
    // was executed for a target account that had not been enabled via the Hide/Show user actions yet.
    MDM_INSTALL_USER_NOT_ENABLED
}
