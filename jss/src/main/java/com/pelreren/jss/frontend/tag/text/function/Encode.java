/*
 * Static HTML-encoding helper that EncodeTagSupport uses to escape its value.
 */
package com.pelreren.jss.frontend.tag.text.function;

import com.pelreren.jss.frontend.tag.JAMFELFunction;
import com.pelreren.jss.utils.HTMLEncoding;

public class Encode extends JAMFELFunction {

	public static String encode(String text) {
		return HTMLEncoding.encodeHTML(text);
	}

}
