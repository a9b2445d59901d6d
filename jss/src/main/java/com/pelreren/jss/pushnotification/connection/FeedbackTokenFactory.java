/*
 * Splits raw feedback-service bytes into records. Each record is a 4-byte big-endian time, a
 * 2-byte big-endian token length, then that many token bytes. Each token becomes lowercase hex,
 * grouped into blocks of eight characters separated by spaces.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.objects.pushnotification.FeedbackToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FeedbackTokenFactory {

	private static final Logger jamfLog = Logger.getLogger(FeedbackTokenFactory.class);
	
	/**
	 * Field widths in bytes for each record header.
	 */
	private static int time_length = 4;
	private static int token_length_length = 2;

	public static List<FeedbackToken> createFeedbackTokens(byte[] data) {
		List<FeedbackToken> tokens = new ArrayList<FeedbackToken>();
		
		int position = 0;
		// A new record is started only when more than 6 bytes remain, that is, at least the header
		// plus one token byte.
		while(position + (time_length+token_length_length) < data.length) { //while there is still enough data for another feedback token
			// get the time
			int time = 0;
			for(int i = 0; i < time_length; i++) {
				int shift = (time_length- 1 - i) * 8;
				// Masking with 0xFF stops a negative byte from sign-extending. For example, bytes
				// 00 00 01 02 give 0x0102 = 258. The result is an int, so a first byte of 0x80 or
				// above gives a negative time.
				time +=	(data[position] & 0x000000FF) << shift;
				position++;
			}
			
			// get the token length
			int tokenLength = 0;
			for(int i = 0; i < token_length_length; i++) {
				int shift = (token_length_length - 1 - i) * 8;
				tokenLength += (data[position] & 0x000000FF) << shift;
				position++;
			}
			
			// get the token
			byte[] tokenBytes = new byte[tokenLength];
			for(int i = 0; i < tokenLength; i++) {
				tokenBytes[i] = data[position];
				position++;
			}
			
			// convert the token to human readable hex
			String token = "";
			for(int i = 0; i < tokenBytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading "1". For
				// example, byte 0x0a gives 266, then "10a", then "0a".
				token += Integer.toString( ( tokenBytes[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			
			// add spaces
			String hexString = token;
			// A space is inserted wherever i is a multiple of 9 in the growing string, and i is
			// bumped past it. Index 0 and every ninth position after that receive a space. For
			// example, 16 hex characters become " aabbccdd eeff0011".
			for(int i = 0; i < hexString.length(); i++) {
				if(i %9==0) {
					hexString = hexString.substring(0,i) + " " + hexString.substring(i);
					i++;
				}
			}
			
			// Removes the space always inserted at index 0.
			if(hexString.substring(0,1).equals(" ")) {
				hexString = hexString.substring(1,hexString.length());
			}
			
			tokens.add( new FeedbackToken(time,hexString) );
		}
		
		if(tokens.size() == 0) {
			jamfLog.debug("No feedback tokens found");
		} else {
			jamfLog.warn(tokens.size() + " feedback tokens were found:\n" + tokens);
		}

		return tokens;
	}

}
