/*
 * Checks a submitted password against the policy returned by PasswordPolicyHelper and, when it
 * fails, records one field error through the inherited addErrorToRequest. Each validator keeps a
 * default message map keyed by compliance result. validatePassword lays caller overrides over a
 * per-call copy of that map, so overrides never change the defaults. Each call reports at most one
 * message, the one for the single compliance value the policy returns.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.user.PasswordPolicy;
import com.pelreren.jss.objects.user.PasswordPolicyHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PasswordValidator<T> extends BaseValidator<T>  {
	public PasswordValidator( HttpServletRequest request, T crudObject, String userAction ) {
		super( request, crudObject, userAction );
	}

	/**
	 * Filled per instance once the superclass constructor has returned. The null key holds the
	 * fallback message for any compliance value the branches below do not handle.
	 */
	private Map<PasswordPolicy.PasswordCompliance, String> errorMessages = getDefaultErrorMessages();

	private Map<PasswordPolicy.PasswordCompliance, String> getDefaultErrorMessages() {
		Map<PasswordPolicy.PasswordCompliance, String> map = new HashMap<PasswordPolicy.PasswordCompliance, String>();

		// The %d is filled with the policy's minimum length, so a minimum of 8 reads "at least 8
		// characters". An override for LENGTH also goes through String.format with that one int
		// argument, so it can hold at most one integer placeholder.
		map.put( PasswordPolicy.PasswordCompliance.LENGTH, "Enter a password that contains at least %d characters" );
		map.put( PasswordPolicy.PasswordCompliance.LOWERCASE, "Enter a password that contains at least one lowercase character." );
		map.put( PasswordPolicy.PasswordCompliance.UPPERCASE, "Enter a password that contains at least one uppercase character." );
		map.put( PasswordPolicy.PasswordCompliance.NUMBER, "Enter a password that contains at least one numeric character." );
		map.put( PasswordPolicy.PasswordCompliance.SPECIAL_CHARACTER, "Enter a password that contains at least one special character (e.g., @, #, $, %, &)." );
		// HashMap accepts a null key; the final else branch in validatePassword reads this entry.
		map.put( null, "Unknown password error. Consult the PelreRenServer.log for more information." );

		return map;
	}

	/**
	 * Returns true only when the policy reports COMPLIANT. Otherwise it adds one error for
	 * FIELD_NAME on TAB_NAME and returns false. overrides may be null, and its entries replace the
	 * default messages for this call only.
	 */
	public boolean validatePassword( String password, String FIELD_NAME, String TAB_NAME, Map<PasswordPolicy.PasswordCompliance, String> overrides ) {
		// Merging into a fresh map keeps one call's overrides from leaking into errorMessages and
		// into later calls on the same validator.
		Map<PasswordPolicy.PasswordCompliance, String> copy = new HashMap<PasswordPolicy.PasswordCompliance, String>();
		copy.putAll( errorMessages );

		if( overrides != null ) {
			copy.putAll( overrides );
		}

		PasswordPolicy pp = PasswordPolicyHelper.getPasswordPolicy();
		PasswordPolicy.PasswordCompliance pc = pp.getCompliance( password );

		if( PasswordPolicy.PasswordCompliance.COMPLIANT == pc ) {
			return true;
		}
		else if( PasswordPolicy.PasswordCompliance.LENGTH == pc ) {
			int minLength = pp.getMinimumCharacters();
			// For a policy minimum of 10, the default message becomes "Enter a password that
			// contains at least 10 characters".
			addErrorToRequest( FIELD_NAME, String.format( copy.get( PasswordPolicy.PasswordCompliance.LENGTH ), minLength ), TAB_NAME, null, null, null );
			return false;
		}
		else if( PasswordPolicy.PasswordCompliance.LOWERCASE == pc ) {
			addErrorToRequest( FIELD_NAME, copy.get( PasswordPolicy.PasswordCompliance.LOWERCASE ), TAB_NAME, null, null, null );
			return false;
		}
		else if( PasswordPolicy.PasswordCompliance.UPPERCASE == pc ) {
			addErrorToRequest( FIELD_NAME, copy.get( PasswordPolicy.PasswordCompliance.UPPERCASE ), TAB_NAME, null, null, null );
			return false;
		}
		else if( PasswordPolicy.PasswordCompliance.NUMBER == pc ) {
			addErrorToRequest( FIELD_NAME, copy.get( PasswordPolicy.PasswordCompliance.NUMBER ), TAB_NAME, null, null, null );
			return false;
		}
		else if( PasswordPolicy.PasswordCompliance.SPECIAL_CHARACTER == pc ) {
			addErrorToRequest( FIELD_NAME, copy.get( PasswordPolicy.PasswordCompliance.SPECIAL_CHARACTER ), TAB_NAME, null, null, null );
			return false;
		}
		else {
			// Reached for a null result or any compliance value not matched above, and shows the
			// null-key message, which a null-keyed override can replace.
			addErrorToRequest( FIELD_NAME, copy.get( null ), TAB_NAME, null, null, null );
			return false;
		}
	}
}
