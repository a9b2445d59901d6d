/*
 * Talks to the CCM REST service through a Spring RestTemplate, keeping the base URL, bucket id and
 * three access tokens as mutable state that requests read. Each remote method formats a URL from
 * those fields and sends it. The read-write token goes either in an X-Auth-Token header or inside
 * the path. The method then checks for one exact success status and parses the String body with a
 * Jackson mapper through mapValue. A RestClientException, an unexpected status or unparsable JSON
 * comes back as null or false, except in isCCMAllowed. initializeBucket, reinitializeBucket and
 * renewAccessTokens overwrite the stored bucket id or tokens from the response, so later calls use
 * the new values.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.utils.HTMLEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CcmClientImpl implements CcmClient {

    private static final Logger logger = Logger.getLogger(CcmClientImpl.class);

    /**
     * Templates are filled with String.format; base URL first, then bucket id. Values are inserted
     * as they are, with no URL encoding, except file names and usage dates, which are encoded.
     */
    private static final String GET_ALL_FILES = "%s/api/file/v1/%s"; // GET
    private static final String GET_FILE_META = "%s/api/file/v1/%s/%s"; // GET, DELETE, POST
    private static final String DELETE_FILE = "%s/api/file/v1/%s/%s"; // GET, DELETE, POST
    private static final String POST_FILE = "%s/api/file/v1/%s/%s"; // GET, DELETE, POST
    /**
     * chunk and chunks fill the two %d query values; for chunk 2 of 5 the path ends in
     * part?chunk=2&chunks=5.
     */
    private static final String POST_FILE_PART = "%s/api/file/v1/%s/%s/part?chunk=%d&chunks=%d"; // POST
    /**
     * The version is appended with %d as the last path segment, so version 3 ends the path in /3
     * after the file name.
     */
    private static final String GET_FILE_META_VERSION = "%s/api/file/v1/%s/%s/%d";
    /**
     * Carries the read-write token on file and usage requests; token, bucket and activation
     * requests send no headers and put any token in the path instead.
     */
    private static final String X_AUTH_TOKEN = "X-Auth-Token";
    /**
     * Here the second value is an endpoint id rather than the bucket id, and the activation code
     * goes in the query.
     */
    private static final String BUCKET_CREATE = "%s/api/bucket/v1/%s?activation=%s";
    private static final String TOKEN_CREATE = "%s/api/token/v1/%s?activation=%s";
    private static final String TOKEN_RENEW = "%s/api/token/v1/%s/%s";
    /**
     * The last value is the enum name of the token type: READ, READWRITE or RENEW.
     */
    private static final String TOKEN_VALIDATE = "%s/api/token/v1/%s/%s?type=%s";
    private static final String TOKEN_REVOKE = "%s/api/token/v1/%s/%s";
    /**
     * Takes only the base URL and the activation code, with no bucket or token.
     */
    private static final String SUB_CHECK = "%s/api/activation/v1/%s";
    private static final String DATA_USAGE = "%s/api/usage/v1/%s?startDate=%s&endDate=%s";
    private CloudDistributionPoint cdp;
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * These are read each time a request is built, so a setter call or a token refresh takes
     * effect on the next request; a field that is still null is formatted into URLs as the text
     * null.
     */
    private String baseUrl, readToken, readWriteToken, renewToken, bucketId;
    private RestTemplate restTemplate;

    /**
     * Builds the JSON mapper and the REST template used by every request; the five-argument
     * constructor runs this and then sets the bucket and tokens.
     */
    public CcmClientImpl(String baseUrl) {

        // Lets the mapper read Joda date-time values in response bodies.
        objectMapper.registerModule(new JodaModule());
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setDateFormat(new ISO8601DateFormat());
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Response fields with no matching DTO property are ignored instead of making mapValue
        // return null.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.registerModule(new SimpleModule("CcmApi"));

        // Replacing the default converters leaves only String and form handling. Responses are
        // always read as raw String and parsed by mapValue with the mapper above, and the form
        // converter writes the multipart upload bodies.
        List<HttpMessageConverter<?>> converters = new ArrayList<>(2);
        converters.add(new StringHttpMessageConverter());
        converters.add(new FormHttpMessageConverter());

        restTemplate = new RestTemplate();
        restTemplate.setMessageConverters(converters);
        // Replaces Spring's default error handler, so whether an error status throws is up to
        // LoggingCcmErrorHandler; the status check in each method handles any response that does
        // come back.
        restTemplate.setErrorHandler(new LoggingCcmErrorHandler());
        this.baseUrl = baseUrl;
    }

    public CcmClientImpl(String baseUrl, String bucketId, String readToken, String readWriteToken, String renewToken) {
        // Chains to the one-argument constructor for the mapper and template setup before the
        // bucket and tokens are stored.
        this(baseUrl);
        this.readToken = readToken;
        this.readWriteToken = readWriteToken;
        this.renewToken = renewToken;
        this.bucketId = bucketId;

    }

    /**
     * Lists the bucket's files with a GET carrying the read-write token header; only a 200 whose
     * body parses as a JSON array gives a list, and anything else gives null rather than an empty
     * list.
     */
    @Override
    public List<EndpointFileDTO> getAllFiles() {
        try {
            ResponseEntity<String> files = restTemplate.exchange(String.format(GET_ALL_FILES, baseUrl, bucketId), HttpMethod.GET, getDefaultReadWriteRequestEntity(), String.class);
            if (files.getStatusCode() != HttpStatus.OK) {
                return null;
            }
            EndpointFileDTO[] fileArray = mapValue(files.getBody(), EndpointFileDTO[].class);
            if (fileArray == null) {
                return null;
            }
            // The list is backed by the array and fixed in size, so callers cannot add or remove
            // entries.
            return Arrays.asList(fileArray);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Fetches metadata for one file; it returns null unless the status is 200 and the body maps to
     * EndpointFileDTO.
     */
    @Override
    public EndpointFileDTO getFileInfo(String filename) {
        try {
            // The {filename} placeholder passes through String.format untouched and is then filled
            // by RestTemplate as a URI variable, which encodes it; a name such as a b.pkg goes out
            // as a%20b.pkg.
            ResponseEntity<String> file = restTemplate.exchange(String.format(GET_FILE_META, baseUrl, bucketId, "{filename}"), HttpMethod.GET, getDefaultReadWriteRequestEntity(), String.class, filename);
            if (file.getStatusCode() != HttpStatus.OK) {
                return null;
            }
            return mapValue(file.getBody(), EndpointFileDTO.class);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    @Override
    public EndpointFileDTO getFileVersionInfo(String filename, int version) {
        try {
            // Format fills in the version first, then RestTemplate expands {filename}, giving a
            // path that ends in the encoded name followed by /3 for version 3.
            ResponseEntity<String> file = restTemplate.exchange(String.format(GET_FILE_META_VERSION, baseUrl, bucketId, "{filename}", version), HttpMethod.GET, getDefaultReadWriteRequestEntity(), String.class, filename);
            if (file.getStatusCode() != HttpStatus.OK) {
                return null;
            }
            return mapValue(file.getBody(), EndpointFileDTO.class);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Succeeds only on 204 No Content; a 200, even with a body, counts as failure and returns
     * false.
     */
    @Override
    public boolean deleteFile(String filename) {
        try {
            ResponseEntity<String> file = restTemplate.exchange(String.format(DELETE_FILE, baseUrl, bucketId, "{filename}"), HttpMethod.DELETE, getDefaultReadWriteRequestEntity(), String.class, filename);
            if (file.getStatusCode() != HttpStatus.NO_CONTENT) {
                return false;
            }
            return true;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return false;
        }
    }

    /**
     * Sends the whole stream in one multipart POST, with a name part and a file part and the
     * read-write token in the header; only 201 Created with a parseable body gives a result.
     */
    @Override
    public EndpointFileDTO uploadFile(String filename, final InputStream fileStream, final long size) {
        MultiValueMap<String, Object> multipartMap = new LinkedMultiValueMap<>();
        multipartMap.add("name", filename);

        // getFilename gives the part a filename in its Content-Disposition, which
        // InputStreamResource otherwise leaves out. contentLength returns the caller's size, so
        // Spring does not read through the one-shot stream just to measure it and use it up before
        // the upload.
        InputStreamResource fileResource = new InputStreamResource(fileStream) {

            @Override
            public String getFilename() {
                return filename;
            }

            @Override
            public long contentLength() {
                return size;
            }
        };
        HttpHeaders fileHeaders = new HttpHeaders();
        // The file part is always sent as raw octets, whatever the file's type.
        fileHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        HttpEntity<Resource> fileEntity = new HttpEntity<Resource>(fileResource, fileHeaders);
        multipartMap.add("file", fileEntity);

        HttpHeaders headers = new HttpHeaders();
        // The outer request is multipart, and the response is asked for as JSON.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set(X_AUTH_TOKEN, readWriteToken);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        HttpEntity<Object> request = new HttpEntity<Object>(multipartMap, headers);
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(POST_FILE, baseUrl, bucketId, "{filename}"), HttpMethod.POST, request, String.class, filename);
            if (response.getStatusCode() != HttpStatus.CREATED) {
                return null;
            }
            return mapValue(response.getBody(), EndpointFileDTO.class);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Uploads one piece of a file with the same multipart layout as uploadFile; size is the length
     * of this piece's stream, and chunk and chunks go in the query. Besides needing a 201, the
     * response must also carry a body, or the method returns null.
     */
    @Override
    public EndpointFileDTO uploadFilePart(String filename, final InputStream fileStream, final long size, long chunk, long chunks) {
        MultiValueMap<String, Object> multipartMap = new LinkedMultiValueMap<>();
        multipartMap.add("name", filename);

        InputStreamResource fileResource = new InputStreamResource(fileStream) {

            @Override
            public String getFilename() {
                return filename;
            }

            @Override
            public long contentLength() {
                return size;
            }
        };
        HttpHeaders fileHeaders = new HttpHeaders();
        fileHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        HttpEntity<Resource> fileEntity = new HttpEntity<Resource>(fileResource, fileHeaders);
        multipartMap.add("file", fileEntity);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set(X_AUTH_TOKEN, readWriteToken);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        HttpEntity<Object> request = new HttpEntity<Object>(multipartMap, headers);
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(POST_FILE_PART, baseUrl, bucketId, "{filename}", chunk, chunks), HttpMethod.POST, request, String.class, filename);
            if (response.getStatusCode() != HttpStatus.CREATED || !response.hasBody()) {
                return null;
            }
            return mapValue(response.getBody(), EndpointFileDTO.class);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Trades the renew token, sent in the path with no header, for a new token set. On 201 each
     * returned token replaces the stored one of its type. A type missing from the response keeps
     * its old value, and when a type is repeated the last one listed wins.
     */
    @Override
    public List<AccessTokenDTO> renewAccessTokens() {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_RENEW, baseUrl, bucketId, renewToken), HttpMethod.POST, null, String.class);
            if (response.getStatusCode() != HttpStatus.CREATED) {
                return null;
            }
            AccessTokenDTO[] tokens = mapValue(response.getBody(), AccessTokenDTO[].class);
            if (tokens == null)
                return null;
            // A token with a null type changes no field but still appears in the returned list.
            for (AccessTokenDTO token : tokens) {
                if (token.getType() == AccessTokenType.READ)
                    readToken = token.getToken();
                else if (token.getType() == AccessTokenType.READWRITE)
                    readWriteToken = token.getToken();
                else if (token.getType() == AccessTokenType.RENEW)
                    renewToken = token.getToken();
            }
            return Arrays.asList(tokens);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Asks CCM whether the stored read token is valid with type=READ. The 200 body must be a JSON
     * boolean, so true yields true, while false, null, an unparsable body or any other status
     * yields false.
     */
    @Override
    public boolean validateReadToken() {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_VALIDATE, baseUrl, bucketId, readToken, AccessTokenType.READ.toString()), HttpMethod.GET, null, String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                return false;
            }
            Boolean val = mapValue(response.getBody(), Boolean.class);
            if (val == null) {
                return false;
            }
            return val;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return false;
        }
    }

    /**
     * Same check as validateReadToken, for the read-write token with type=READWRITE.
     */
    @Override
    public boolean validateReadWriteToken() {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_VALIDATE, baseUrl, bucketId, readWriteToken, AccessTokenType.READWRITE.toString()), HttpMethod.GET, null, String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                return false;
            }
            Boolean val = mapValue(response.getBody(), Boolean.class);
            if (val == null) {
                return false;
            }
            return val;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return false;
        }
    }

    /**
     * Same check as validateReadToken, for the renew token with type=RENEW.
     */
    @Override
    public boolean validateRenewToken() {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_VALIDATE, baseUrl, bucketId, renewToken, AccessTokenType.RENEW.toString()), HttpMethod.GET, null, String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                return false;
            }
            Boolean val = mapValue(response.getBody(), Boolean.class);
            if (val == null) {
                return false;
            }
            return val;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return false;
        }
    }

    /**
     * Requests a fresh token set for the current bucket using an activation code. bucketId must
     * already be set, and on 201 the returned tokens are stored by type exactly as
     * renewAccessTokens does.
     */
    @Override
    public List<AccessTokenDTO> reinitializeBucket(String activationCode) {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_CREATE, baseUrl, bucketId, activationCode), HttpMethod.POST, null, String.class);
            if (response.getStatusCode() != HttpStatus.CREATED) {
                return null;
            }
            AccessTokenDTO[] tokens = mapValue(response.getBody(), AccessTokenDTO[].class);
            if (tokens == null)
                return null;
            for (AccessTokenDTO token : tokens) {
                if (token.getType() == AccessTokenType.READ)
                    readToken = token.getToken();
                else if (token.getType() == AccessTokenType.READWRITE)
                    readWriteToken = token.getToken();
                else if (token.getType() == AccessTokenType.RENEW)
                    renewToken = token.getToken();
            }
            return Arrays.asList(tokens);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Revokes by sending the stored renew token in a DELETE path, and only 204 counts as success;
     * the stored token fields keep their values either way.
     */
    @Override
    public boolean revokeTokens() {
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(TOKEN_REVOKE, baseUrl, bucketId, renewToken), HttpMethod.DELETE, null, String.class);
            if (response.getStatusCode() != HttpStatus.NO_CONTENT) {
                return false;
            }
            return true;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return false;
        }
    }

    /**
     * Creates a bucket for an endpoint; a null endpoint id or activation code returns null before
     * any request. On 201 it adopts the returned bucket id and tokens, so later calls address the
     * new bucket.
     */
    @Override
    public BucketDTO initializeBucket(String endpointId, String activationCode) {
        if (activationCode == null || endpointId == null) {
            return null;
        }
        try {
            ResponseEntity<String> response = restTemplate.exchange(String.format(BUCKET_CREATE, baseUrl, endpointId, activationCode), HttpMethod.POST, null, String.class);
            if (response.getStatusCode() != HttpStatus.CREATED) {
                return null;
            }
            BucketDTO bucket = mapValue(response.getBody(), BucketDTO.class);
            if (bucket == null)
                return null;
            bucketId = bucket.getBucketId();
            // A response that omits tokens leaves BucketDTO's empty list in place, so the stored
            // tokens stay unchanged.
            for (AccessTokenDTO token : bucket.getTokens()) {
                if (token.getType() == AccessTokenType.READ)
                    readToken = token.getToken();
                else if (token.getType() == AccessTokenType.READWRITE)
                    readWriteToken = token.getToken();
                else if (token.getType() == AccessTokenType.RENEW)
                    renewToken = token.getToken();
            }
            return bucket;
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    /**
     * Fetches usage between two instants for the current bucket, with the read-write token in the
     * header; only a 200 whose body maps to DataUsageDTO gives a result.
     */
    @Override
    public DataUsageDTO getDataUsage(DateTime startDate, DateTime endDate) {
        try {
            // Dates are rendered in ISO date-time form with milliseconds and zone, then encoded.
            // Passing a java.net.URI makes RestTemplate send the string as it stands, without
            // expanding or encoding it again. A string that URI.create cannot parse throws
            // IllegalArgumentException, which the catch below does not cover.
            ResponseEntity<String> file = restTemplate.exchange(URI.create(String.format(DATA_USAGE, baseUrl, bucketId, HTMLEncoding.urlEncodeUTF8(startDate.toString(ISODateTimeFormat.dateTime())), HTMLEncoding.urlEncodeUTF8(endDate.toString(ISODateTimeFormat.dateTime())))), HttpMethod.GET, getDefaultReadWriteRequestEntity(), String.class);
            if (file.getStatusCode() != HttpStatus.OK) {
                return null;
            }
            return mapValue(file.getBody(), DataUsageDTO.class);
        } catch (RestClientException ex) {
            logger.error("Communication error sending request to CCM.", ex);
            return null;
        }
    }

    @Override
    public String getReadToken() {
        return this.readToken;
    }

    @Override
    public void setReadToken(String readToken) {
        this.readToken = readToken;
    }

    @Override
    public String getReadWriteToken() {
        return this.readWriteToken;
    }

    @Override
    public void setReadWriteToken(String readWriteToken) {
        this.readWriteToken = readWriteToken;
    }

    @Override
    public String getRenewToken() {
        return this.renewToken;
    }

    @Override
    public void setRenewToken(String renewToken) {
        this.renewToken = renewToken;
    }

    @Override
    public String getBucketId() {
        return this.bucketId;
    }

    @Override
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    @Override
    public String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Header-only entity for the file lookups, the delete and the usage call; it puts the
     * read-write token in X-Auth-Token and asks for JSON, even on plain GETs.
     */
    private HttpEntity<Object> getDefaultReadWriteRequestEntity() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(X_AUTH_TOKEN, readWriteToken);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        return new HttpEntity<Object>(headers);
    }

    /**
     * Parses a response body into the given type. Empty or malformed JSON, or JSON that does not
     * fit the type, is logged and returns null, which callers turn into null or false.
     */
    private <T> T mapValue(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (IOException ex) {
            logger.error("Error deserializing JSON response from CCM");
            return null;
        }
    }

    /**
     * Checks an activation code without a bucket or token. It strips every double quote from a 200
     * body and parses the rest, so true or "true" in any letter case gives true, and any other
     * text or status gives false. It has no catch, so a RestClientException reaches the caller.
     */
    @Override
    public boolean isCCMAllowed(String activationCode) {
        ResponseEntity<String> response = restTemplate.exchange(String.format(SUB_CHECK, baseUrl, activationCode), HttpMethod.GET, null, String.class);
        if (response.getStatusCode() == HttpStatus.OK) {
            return Boolean.parseBoolean(response.getBody().replace("\"", ""));
        }
        return false;
    }


}
