/*
 * Fetches software title data from a remote patch service over HTTP, checks it, and turns it into
 * SoftwareTitleSummary and SoftwareDetailsResponse objects. Every request goes through
 * getPatchNationUrl, which picks the base URL once and caches it, and getHttpEntity, which sets
 * the Accept header. List calls parse JSON directly and run the light validation; the full-details
 * call fetches raw bytes, passes them through performSecurity to check a CMS signature and trusted
 * certificate unless the allow flags relax that, then parses and runs the full validation. Any
 * failed check throws RestClientException, the same type as transport errors. The two allow flags
 * and the cached URL are per-instance state, and a static default instance is created when the
 * class loads.
 */
package com.pelreren.jss.patch;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.patch.jamfnation.Component;
import com.pelreren.jss.patch.jamfnation.Criteria;
import com.pelreren.jss.patch.jamfnation.Dependency;
import com.pelreren.jss.patch.jamfnation.KillApp;
import com.pelreren.jss.patch.jamfnation.Patch;
import com.pelreren.jss.patch.jamfnation.SoftwareJSONObject;
import com.pelreren.jss.patch.security.PatchSecurity;
import com.pelreren.jss.patch.security.PatchSecurityError;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class PatchNationService
{
    private static Logger log = Logger.getLogger(PatchNationService.class);
    /**
     * Built when the class loads, so the cert-verification knob is read at that moment for the
     * default instance.
     */
    private static final PatchNationService instance = new PatchNationService(new RestTemplate());
    /**
     * Cached base URL; once set by getPatchNationUrl it is returned for the life of the instance,
     * so later changes to the system property or knob are not picked up.
     */
    private URI loadedUri = null;
    private final RestOperations restTemplate;
    /**
     * The trailing slash matters for URI.resolve: a base ending in /v1/ resolves "software" to
     * /v1/software, while one ending in /v1 would give /software.
     */
    private final URI defaultPatchNationUrl = URI.create("https://patch-service.example/v1/");
    /**
     * System property name read by getPatchNationUrl as the first-choice base URL.
     */
    private static final String DEFAULT_PATCH_URL_PROPERTY = "com.pelreren.jss.patch.patchnationservice.defaultUrl";

    /**
     * The anonymous subclass keeps the generic element type at runtime, so the REST call can
     * deserialize each element as SoftwareJSONObject instead of a generic map.
     */
    private final ParameterizedTypeReference<List<SoftwareJSONObject>> softwareTitleType =
        new ParameterizedTypeReference<List<SoftwareJSONObject>>() {};

    // Setting these to false.
    private boolean allowUntrustedCerts = false;
    /**
     * Both flags are read by performSecurity and isUnsafe.
     */
    private boolean allowUnsignedData = false;

    public void setAllowUntrustedCerts(boolean allowUntrustedCerts)
    {
        this.allowUntrustedCerts = allowUntrustedCerts;
        // Logged at error level on every call, whichever value is set.
        log.error("PATCH IS ALLOWUNTRUSTEDCERTS HAS BEEN SET TO" + allowUntrustedCerts);
    }

    public void setAllowUnsignedData(boolean allowUnsignedData)
    {
        this.allowUnsignedData = allowUnsignedData;
        log.error("PATCH IS ALLOWUNSIGNEDDATA HAS BEEN SET TO" + allowUnsignedData);
    }

    public URI getDefaultPatchNationUrl()
    {
        return defaultPatchNationUrl;
    }

    /**
     * If the cert-verification knob is set to true, both unsigned data and untrusted certificates
     * are allowed.
     */
    public PatchNationService(RestOperations restOperations)
    {
        // Runs after the field initializers, so it overrides their false defaults.
        if(Knobs.getBooleanValue(SettingsKeys.PATCH_DISABLE_CERT_VERIFICATION))
        {
            setAllowUnsignedData(true);
            setAllowUntrustedCerts(true);
        }
        restTemplate = restOperations;
    }

    /**
     * This is the default, always available instance for direct use in the JSS.
     */
    public static PatchNationService getDefaultInstance()
    {
        return instance;
    }

    /**
     * This method will call to PatchNation to retrieve all software titles, then remove any software titles that are in
     * use.
     */
    public List<SoftwareTitleSummary> getAllSoftwareTitlesAvailable() throws RestClientException
    {
        // getAllSoftwareTitles also rebuilds the shared summary cache, so this call refreshes that
        // cache with every title, including those filtered out below.
        List<SoftwareTitleSummary> titles = getAllSoftwareTitles();

        Iterator<SoftwareTitleSummary> it = titles.iterator();
        List<BaseSoftwareTitle> baseTitles = SoftwareTitleHelper.getInstance().getBaseSoftwareTitles();
        // Maps.uniqueIndex throws IllegalArgumentException if two base titles share a name id,
        // which fails the whole call.
        Map<String, BaseSoftwareTitle> titleMap =
            Maps.uniqueIndex(baseTitles, SoftwareTitle.TO_SOFTWARE_NAME_ID);
        while (it.hasNext())
        {
            SoftwareTitleSummary summary = it.next();
            // Removal goes through the iterator so the list can shrink during the walk without
            // ConcurrentModificationException; remote ids A, B, C with B already in use leave A
            // and C.
            if (titleMap.containsKey(summary.getNameId()))
            {
                it.remove();
            }
        }
        return titles;
    }

    public List<SoftwareTitleSummary> getAllSoftwareTitles() throws RestClientException
    {

        List<SoftwareTitleSummary> titles = new ArrayList<>();
        // The cache is cleared before the request, so if the request or validation throws, the
        // cache stays empty rather than holding old titles.
        SoftwareTitleSummaryHelper.clearSoftwareTitles();
        URI softwareEndpoint = getPatchNationUrl().resolve("software");
        ResponseEntity<List<SoftwareJSONObject>> response =
            restTemplate.exchange(softwareEndpoint, HttpMethod.GET, getHttpEntity(), this.softwareTitleType);

        // Every element is validated before any is converted, so one invalid element means nothing
        // is added to the cache or the returned list.
        validateResponseList(response.getBody());

        for (int i = 0; i < response.getBody().size(); i++)
        {
            final SoftwareJSONObject jsonObject = response.getBody().get(i);

            SoftwareTitleSummary title = softwareTitleFromJsonObj(jsonObject);
            // The id is the element's position in this response, e.g. the third title gets 2, so
            // ids follow the service's ordering and are not stable across calls.
            title.setID(i);

            titles.add(title);
            SoftwareTitleSummaryHelper.addSoftwareTitleSummary(title);
        }

        return titles;
    }

    /**
     * Fetch data for the given software titles from PatchNation.
     */
    public List<SoftwareTitleSummary> getSoftwareTitles(Collection<String> softwareTitleIds) throws RestClientException
    {
        // An empty collection returns an immutable empty list without contacting the service.
        if (softwareTitleIds.isEmpty())
        {
            return Collections.emptyList();
        }
        URI softwareEndpoint = getPatchNationUrl().resolve("software");
        // All ids go into one {ids} path segment joined by commas, so ids a and b request
        // software/a,b; titles built here get no positional id and are not added to the cache.
        ResponseEntity<List<SoftwareJSONObject>> response = restTemplate.exchange(softwareEndpoint.toString()
            + "/{ids}", HttpMethod.GET, getHttpEntity(), this.softwareTitleType, Joiner.on(',').join(
            softwareTitleIds));

        validateResponseList(response.getBody());

        List<SoftwareTitleSummary> titles = new ArrayList<>();

        for (SoftwareJSONObject jsonObject : response.getBody())
        {
            titles.add(softwareTitleFromJsonObj(jsonObject));
        }

        return titles;
    }

    /**
     * Fetches data for the given software title id from PatchNation to produce a SoftwareDetailsResponse object.
     */
    public SoftwareDetailsResponse getFullSoftwareDetails(String softwareTitleId) throws PatchSecurityException, RestClientException
    {
        SoftwareJSONObject jsonObject = null;
        String jsonData = "";
        URI patchesEndpoint = getPatchNationUrl().resolve("patch");
        // Read as raw bytes rather than JSON because the body may be a CMS signed envelope that
        // must be checked before parsing.
        ResponseEntity<byte []> response =
            restTemplate.exchange(patchesEndpoint.toString() + "/{id}", HttpMethod.GET, getHttpEntity(), byte[].class,
                softwareTitleId);
        
        // Security runs first; PatchSecurityException propagates unchanged, while parse failures
        // below are rethrown as RestClientException.
        jsonData = performSecurity(response);
        
        try
        {
            // Both Jackson exceptions extend IOException, so their catch must come before the
            // IOException catch for the code to compile; the split only changes the message.
            ObjectMapper mapper = new ObjectMapper();
            jsonObject = mapper.readValue(jsonData, SoftwareJSONObject.class);
        }
        catch (JsonParseException | JsonMappingException e)
        {
            throw new RestClientException("Bad json from file", e);
        }
        catch (IOException e)
        {
            throw new RestClientException("Stream Dumped From Memory", e);
        }
        // Full validation checks patches, criteria, components, dependencies, kill apps and
        // extension attributes before any of them are used to build the response.
        validateResponse(jsonObject, true);
        SoftwareTitleSummary softwareTitleSummary = softwareTitleFromJsonObj(jsonObject);
        // Extension attribute values are base64 decoded into script text here; full validation
        // above has already confirmed each value is base64.
        List<SoftwareTitleExtensionAttribute> extensionAttributes =
            buildExtensionAttribute(jsonObject.getExtensionAttributes());
        Software software = new Software(softwareTitleSummary, jsonObject.getPatches());
        return new SoftwareDetailsResponse(software, extensionAttributes, jsonObject.getRequirements());
    }

    private String performSecurity(ResponseEntity<byte []> response) throws PatchSecurityException
    {
        CMSSignedData signedData = null;
        boolean isSigned = true;
        try
        {
            // The CMSSignedData constructor throws CMSException when the bytes are not a CMS
            // signed structure, which is taken to mean the data is unsigned rather than an error.
            signedData = new CMSSignedData(response.getBody());
        }
        catch (CMSException e)
        {
            isSigned = false;
        }

        // Outcomes: signed and trusted, or untrusted certs allowed, returns the signed content;
        // signed but untrusted throws CHAIN_INVALID; unsigned with unsigned data allowed returns
        // the raw body; unsigned otherwise throws NOT_SIGNED.
        if(isSigned)
        {
            if (allowUntrustedCerts || PatchSecurity.checkForTrustedCert(response.getBody()))
            {
                return new String((byte [])signedData.getSignedContent().getContent(), EncodingUtils.DEFAULT_CHARSET);
            }
            else
            {
                throw new PatchSecurityException(PatchSecurityError.CHAIN_INVALID);
            }
        }
        else if(allowUnsignedData)
        {
            // Unsigned bodies are decoded with the JVM default charset.
            return new String(response.getBody());
        }
        else
        {
            throw new PatchSecurityException(PatchSecurityError.NOT_SIGNED);
        }
    }

    /**
     * Applies only the light checks to each element; an empty list passes.
     */
    private static void validateResponseList(List<SoftwareJSONObject> jsonObjects)
    {
        for (SoftwareJSONObject jsonObject : jsonObjects)
        {
            validateResponse(jsonObject, false);
        }
    }

    /**
     * Checks run in order and verify throws at the first failure, so each null check guards the
     * dereference that follows, e.g. a missing lastModified fails before isBeforeNow is called.
     */
    private static void validateResponse(SoftwareJSONObject jsonObject, boolean fullValidation)
    {
        verify(jsonObject != null, "jsonResponse was empty");
        verify(StringUtils.isNotBlank(jsonObject.getName()), "name was missing or blank");
        verify(StringUtils.isNotBlank(jsonObject.getPublisher()), "publisher was missing or blank");

        verify(jsonObject.getLastModified() != null, "lastModified was missing");
        // A timestamp at or after the current time is rejected.
        verify(jsonObject.getLastModified().isBeforeNow(), "lastModified was in the future");

        verify(StringUtils.isNotBlank(jsonObject.getCurrentVersion()), "current version was missing or blank");
        verify(StringUtils.isNotBlank(jsonObject.getId()), "id was missing or blank");

        // List responses stop here; only the details call needs patch-level content.
        if (!fullValidation)
        {
            return;
        }

        verify(jsonObject.getRequirements() != null, "requirements was missing");

        verify(jsonObject.getPatches() != null, "patches was missing");
        // Patches, capabilities, components and each criteria array must be non-empty, while
        // dependencies, kill apps and extension attributes may be empty lists but not null.
        verify(!jsonObject.getPatches().isEmpty(), "patches were empty");

        for (Patch patch : jsonObject.getPatches())
        {
            verify(StringUtils.isNotBlank(patch.getVersion()), "version was missing or blank");
            verify(patch.getReleaseDate() != null, "release date was missing in a patch: " + patch.getVersion());
            verify(StringUtils.isNotBlank(patch.getMinimumOperatingSystem()), "min os was missing or blank");

            verify(patch.getKillApps() != null, "kill apps was missing in a patch");

            verify(patch.getCapabilities() != null, "capabilities was missing in a patch");
            verify(!patch.getCapabilities().isEmpty(), "capabilities was empty in a patch");
            for (Criteria criteria : patch.getCapabilities())
            {
                verifyCriteria(criteria);
            }

            verify(patch.getComponents() != null, "components was missing in a patch");
            verify(!patch.getComponents().isEmpty(), "components was empty in a patch");
            for (Component component : patch.getComponents())
            {
                verify(StringUtils.isNotBlank(component.getName()), "a components name was missing or blank");
                verify(StringUtils.isNotBlank(component.getVersion()), "a version was missing or blank");

                verify(component.getCriteria() != null, "criteria was missing in a component");
                verify(!component.getCriteria().isEmpty(), "criteria was empty in a component");

                for (Criteria criteria : component.getCriteria())
                {
                    verifyCriteria(criteria);
                }
            }

            verify(patch.getDependencies() != null, "dependencies was missing in a patch");
            for (Dependency dependency : patch.getDependencies())
            {
                verify(dependency.getCriteria() != null, "a dependency was missing a criteria");
                verify(!dependency.getCriteria().isEmpty(), "a dependency had an empty criteria array");
                for (Criteria criteria : dependency.getCriteria())
                {
                    verifyCriteria(criteria);
                }
            }

            verify(patch.getKillApps() != null, "kill apps was missing in a patch");
            for (KillApp killApp : patch.getKillApps())
            {
                verify(StringUtils.isNotBlank(killApp.getAppName()), " killApp appName was invalid");
            }
        }

        verify(jsonObject.getExtensionAttributes() != null, "extension attributes was missing");
        for (Map<String, String> extensionAttributeJson : jsonObject.getExtensionAttributes())
        {
            // The three keys must be present, but a present key may still map to null;
            // buildExtensionAttribute turns a null displayName into an empty string.
            verify(extensionAttributeJson.containsKey("key"), "extension attribute is missing a key");
            verify(extensionAttributeJson.containsKey("value"), "extension attribute is missing a value");
            verify(extensionAttributeJson.containsKey("displayName"), "extension attribute is missing a displayName");
            verify(
                Base64.isArrayByteBase64(extensionAttributeJson.get("value").getBytes(EncodingUtils.DEFAULT_CHARSET)),
                "extension attribute value isn't valid base64 encoded");
        }
    }

    /**
     * Shared by capabilities, component criteria and dependency criteria: name, operator and value
     * must be non-blank and the type present.
     */
    private static void verifyCriteria(Criteria criteria)
    {
        verify(StringUtils.isNotBlank(criteria.getName()), "criteria name was missing or blank");
        verify(StringUtils.isNotBlank(criteria.getOperator()), "criteria operator was missing or blank");
        verify(StringUtils.isNotBlank(criteria.getValue()), "criteria value was missing or blank");
        verify(criteria.getType() != null, "criteria type was missing");
    }

    private static void verify(boolean testSucceeded, String message)
    {
        if (!testSucceeded)
        {
            // Validation failures reuse RestClientException, so callers handle bad data and
            // transport failures through the same catch.
            throw new RestClientException("Invalid data retreived from Patch Nation: " + message);
        }
    }

    private static SoftwareTitleSummary softwareTitleFromJsonObj(SoftwareJSONObject jsonObject)
    {
        // Copies only summary fields; patches, requirements and extension attributes are handled
        // separately by getFullSoftwareDetails.
        return new SoftwareTitleSummary(jsonObject.getId(), jsonObject.getName(), jsonObject.getPublisher(),
            jsonObject.getLastModified(), jsonObject.getCurrentVersion(), jsonObject.getAppName(), jsonObject
                .getBundleId());
    }

    private List<SoftwareTitleExtensionAttribute> buildExtensionAttribute(
        List<Map<String, String>> extensionAttributesJson)
    {
        List<SoftwareTitleExtensionAttribute> patchExtensionAttributes = Lists.newArrayList();
        for (Map<String, String> extensionAttributeJson : extensionAttributesJson)
        {
            String key = extensionAttributeJson.get("key");
            // The decoded bytes become a String using the JVM default charset.
            String script =
                new String(EncodingUtils.base64Decode(extensionAttributeJson.get("value").getBytes(
                    EncodingUtils.DEFAULT_CHARSET)));
            String displayNameFromApi = extensionAttributeJson.get("displayName");
            String displayName = displayNameFromApi == null ? "" : displayNameFromApi;
            patchExtensionAttributes.add(new SoftwareTitleExtensionAttribute(key, displayName, script, false));
        }

        return patchExtensionAttributes;
    }

    private URI createNewURI(String uriStr) throws URISyntaxException
    {
        // The URI constructor checks syntax only; absoluteness, meaning a scheme is present, is
        // checked separately, so a string like api/v1/ parses but is rejected.
        URI uri = new URI(uriStr);
        if (uri.isAbsolute())
        {
            return uri;
        }
        else
        {
            throw new URISyntaxException("", "URI is not absolute: (" + uri + ")");
        }
    }

    /**
     * Precedence is the cached value, then the system property, then the knob, then the built-in
     * default; a bad property value is logged and falls through to the knob, while a bad knob
     * value is logged and replaced by the default. Every returning branch stores loadedUri, so
     * each failure is logged at most once per instance.
     */
    private URI getPatchNationUrl()
    {
        // We've loaded the Patch Nation URL in the past.
        if (loadedUri != null)
        {
            return loadedUri;
        }

        // Now read from Online Services as an override.
        String onlineServicesOverride = System.getProperty(DEFAULT_PATCH_URL_PROPERTY);
        if (onlineServicesOverride != null)
        {
            try
            {
                loadedUri = createNewURI(onlineServicesOverride);
                return loadedUri;

            }
            catch (URISyntaxException e)
            {
                log.error("PatchNationURL Online Services override failure...trying knobs + default", e);
            }
        }

        String patchNationUrlStr = Knobs.getValue(SettingsKeys.JAMF_NATION_PATCH_API_URL_OVERRIDE);

        // We haven't read from the knobs value...so either we're going to default...or read from the knobs value once!
        // We do this because we don't want to continually warn about a failed URL.
        if (patchNationUrlStr == null)
        {
            loadedUri = defaultPatchNationUrl;
            return loadedUri;
        }

        // We've never read the URL...read and store!
        try
        {
            loadedUri = createNewURI(patchNationUrlStr);
            return loadedUri;
        }
        catch (URISyntaxException e)
        {
            log.error(SettingsKeys.JAMF_NATION_PATCH_API_URL_OVERRIDE.getKey()
                + " does not resolve to a valid URL. Using the default URL value for the PatchNation API: "
                + defaultPatchNationUrl, e);
            loadedUri = defaultPatchNationUrl;
            return loadedUri;
        }
    }

    private HttpEntity<String> getHttpEntity()
    {
        HttpHeaders headers = new HttpHeaders();
        // Requests the versioned software media type; the entity carries headers only, no body.
        headers.set("Accept", "application/vnd.jamf.software-v1+json");
        return new HttpEntity<>(headers);
    }

    /**
     * Not safe means that safety is being circumvented.
     */
    public boolean isUnsafe()
    {
        // True when either relaxation is on, whether set by the knob in the constructor or by a
        // setter.
        return allowUnsignedData || allowUntrustedCerts;
    }
    
}
