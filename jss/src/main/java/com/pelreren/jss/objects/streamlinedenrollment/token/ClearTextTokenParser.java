/*
 * Decodes the bytes with EncodingUtils.DEFAULT_CHARSET and maps the JSON text straight onto a
 * TokenFileBean with a plain Gson instance.
 */
package com.pelreren.jss.objects.streamlinedenrollment.token;

import com.google.gson.Gson;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;
import com.pelreren.jss.utils.EncodingUtils;

public class ClearTextTokenParser implements TokenParser {

    @Override
    public TokenFileBean parse(byte[] input) throws Exception {
        Gson gson = new Gson();

        // Text that is not valid JSON makes Gson throw, and the caller treats that as "try the
        // next parser".
        return gson.fromJson(new String(input, EncodingUtils.DEFAULT_CHARSET), TokenFileBean.class);
    }
}
