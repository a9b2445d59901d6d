/*
 * Contract that pairs a status object with the message getters Throwable already provides.
 */
package com.pelreren.jss.exceptions;

import com.pelreren.communication.beans.Status;

public interface JSSExceptionInterface {

    Status getStatus();

    String getMessage();

    String getLocalizedMessage();
}
