/*
 * Serves as a Spring ResponseErrorHandler. It classes a response as an error only when its raw
 * status falls in the 4xx or 5xx series. For such a response it logs the code, the reason text and
 * the whole body at error level and then returns normally, so the call goes on to the client's own
 * status handling.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Logs CCM error responses instead of throwing, so the client reads the status code of every
 * response and decides on it itself.
 */
public class LoggingCcmErrorHandler implements ResponseErrorHandler {

    private static final Logger logger = Logger.getLogger(LoggingCcmErrorHandler.class);

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Series.valueOf throws IllegalArgumentException for a code outside every known series,
        // e.g. 600, so such a response fails here instead of counting as success.
        HttpStatus.Series series = HttpStatus.Series.valueOf(response.getRawStatusCode());
        return series == HttpStatus.Series.CLIENT_ERROR || series == HttpStatus.Series.SERVER_ERROR;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares, and its stream is
        // read to the end here.
        String body = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
        logger.error("CCM responded with " + response.getRawStatusCode() + " " + response.getStatusText() + ": " + body);
    }
}
