package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.utils.PasswordService;

import org.springframework.stereotype.Component;

/**
 * The password of the stored GSX connection is kept encrypted; this turns it back into the one
 * the connection authenticates with.
 */
@Component
public class GSXConnectionTransformerHelper {

	/**
	 * A null column yields an empty password without calling decrypt.
	 */
	public String decryptPassword(String encryptedPassword) {
		return encryptedPassword == null ? "" : PasswordService.decrypt(encryptedPassword);
	}
}
