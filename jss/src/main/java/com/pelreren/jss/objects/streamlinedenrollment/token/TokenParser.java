/*
 * Common contract for turning token file bytes into a TokenFileBean. Failure can be signalled by
 * throwing.
 */
package com.pelreren.jss.objects.streamlinedenrollment.token;

import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;

public interface TokenParser {
    TokenFileBean parse(byte[] input) throws Exception;

}
