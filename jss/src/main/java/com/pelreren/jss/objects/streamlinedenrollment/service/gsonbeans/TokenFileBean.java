package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

/**
 * gsonbean - the server token file downloaded from the device enrollment portal: the OAuth
 * consumer and access credentials the server signs its session requests with.
 */
public class TokenFileBean {
	/**
	 * Names equal the token file's JSON keys, since Gson fills fields by name. A key that doesn't
	 * match leaves its field null.
	 */
	private String consumer_key;
	private String consumer_secret;
	private String access_token;
	private String access_secret;

	public String getConsumer_key() {
		return consumer_key;
	}

	public String getConsumer_secret() {
		return consumer_secret;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getAccess_secret() {
		return access_secret;
	}
}
