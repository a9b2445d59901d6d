package com.pelreren.jss.core.exception;

/**
 * Encapsulates various access/command validation failures.
 * Intended to be surfaced by MC as an MDM error which is
 * compatible with the response payload under IPC.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = -2316857962052011289L;

    private ReasonCode reasonCode;

    private int id;
    private String field; // IPC identifies profile property by name.

    public ValidationException(ReasonCode reasonCode, String description) {
        super(description);
        this.reasonCode = reasonCode;
    }

    /**
     *  Constructor.
     * @param reasonCode is the reason code
     * @param field is the field to which the exception applies.
     * @param description is a human readable description.
     */
    public ValidationException(ReasonCode reasonCode, String field, String description) {
        // Delegates first so the message and reason code are set as in the two-argument form, then
        // adds the field.
        this(reasonCode, description);
        this.field = field;
    }

    /**
     *  Constructor.
     * @param reasonCode is the reason code.
     */
    public ValidationException(ReasonCode reasonCode) {
        // Calls the no-argument superclass constructor, so getMessage() returns null for
        // exceptions built this way.
        this.reasonCode = reasonCode;
    }

    /**
     *  Gets the reason code.
     * @return the reason code.
     */
    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    /**
     *  Gets the field with which the exception is associated.
     * @return the field.
     */
    public String getField() {
        // Null unless the three-argument constructor was used.
        return field;
    }

    /**
     *  Gets the ID associated with the exception.
     * @return the ID.
     */
    public int getId() {
        return id;
    }

}
