/*
 * Declares two constants, EnablingEyesUp and DisablingEyesUp, with no fields or behavior.
 */
package com.pelreren.jss.client.communication.legacy.focus;

public enum CasperFocusEyesUpState
{
	EnablingEyesUp,
	DisablingEyesUp
}
