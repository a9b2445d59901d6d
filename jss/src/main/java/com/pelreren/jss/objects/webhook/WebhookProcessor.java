/*
 * Delivers one event notification to the webhooks registered for its event type, running as a
 * prioritised task. It looks the webhooks up by event name and, for each enabled one, builds a
 * message object carrying the webhook's id and name. It serializes that object as XML or JSON
 * according to the webhook's content type, then POSTs it with a RestTemplate that has fixed
 * timeouts. Serialization and posting failures are logged per webhook, so one failing endpoint
 * does not stop delivery to the rest.
 */
package com.pelreren.jss.objects.webhook;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTO;
import com.pelreren.jss.eventnotification.eventobjects.JAMFEventNotificationDTOSerializer;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class WebhookProcessor extends PriorityRunnable {

    private static final Logger jamfLog = Logger.getLogger( WebhookProcessor.class );

    private JAMFEventNotificationParameter eventParameter;

    public WebhookProcessor( JAMFEventNotificationParameter parameter ){
        this.eventParameter = parameter;
    }

    @Override
    public void run() {

        // The constant name is used because webhook rows store their event type as that name.
        String eventName = eventParameter.getEventType().getIdentifier().name();

        // The request factory, template and both mappers are built once per run and shared by
        // every webhook in the loop.
        HttpComponentsClientHttpRequestFactory factory = buildRequestFactory();
        RestTemplate restTemplate = new RestTemplate( factory );

        // Setup  ObjectMappers
        ObjectMapper map = getObjectMapper();
        XmlMapper xmlMapper = getXMLMapper();

        // Get set of webhooks that serve this event
        Set<Webhook> webhooks = SpringBridge.beans().getWebhookHelper().getWebhooksByEventName( eventName );

        // Iterate over set of required webhooks
        for ( Webhook webhook : webhooks ) {
            if(webhook.isEnabled()){
                // A DTO is built for each webhook because it includes that webhook's id and name.
                JAMFEventNotificationDTO eventDTO = new JAMFEventNotificationDTO( eventParameter, webhook.getID(), webhook.getName() );
                String url = webhook.getUrl();
                // The message stays empty for any content type other than the two handled, or when
                // serialization fails, and the webhook is then skipped without a post.
                String convertedMessage = "";
                try {
                    // The case labels are the strings "text/xml" and "application/json", which are
                    // exactly the values the settings page stores.
                    switch ( webhook.getContentType() ) {
                        case MediaType.TEXT_XML_VALUE:
                            convertedMessage = xmlMapper.writeValueAsString( eventDTO );
                            break;
                        case MediaType.APPLICATION_JSON_VALUE:
                            convertedMessage = map.writeValueAsString( eventDTO );
                            break;
                        default:
                            break;
                    }
                } catch ( JsonProcessingException e ) {
                    jamfLog.error( "Exception while converting object " + eventName, e );
                }

                // Perform integration
                if ( StringUtils.isNotBlank( convertedMessage ) ) {
                    try {
                        HttpHeaders headers = buildHeader( webhook ); // build webhook header from properties
                        HttpEntity<String> entity = new HttpEntity<>( convertedMessage, headers ); // Collect header setting and object being sent
                        // With the default error handler, RestTemplate throws a
                        // RestClientException subclass for 4xx and 5xx replies. Those are logged
                        // as errors, and only successful statuses reach the debug line.
                        ResponseEntity<String> response = restTemplate.postForEntity( url, entity, String.class ); // Send a POST to the url with composed header and payload
                        jamfLog.debug( "Webhook post to " + url + " returned back a status code of " + response.getStatusCode() + " for: " + convertedMessage );
                    } catch ( RestClientException e ) {
                        jamfLog.error( "Exception while trying to post event to " + url, e );
                    } catch ( Exception e ) {
                        jamfLog.error( "Exception while trying to post object: ", e );
                    }
                }
            }


        }

    }

    public HttpComponentsClientHttpRequestFactory buildRequestFactory(){
        // Setup read and connection timeout for client connection
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        // Both timeouts are in milliseconds: 2 seconds to read a response and 5 seconds to
        // connect.
        factory.setReadTimeout( 2000 );
        factory.setConnectTimeout( 5000 );
        return factory;
    }

    public HttpHeaders buildHeader( Webhook webhook ){
        // Setup Header with content type from webhook properties
        HttpHeaders headers = new HttpHeaders();
        // Any other content type gets no Content-Type header. run never posts such webhooks,
        // because their message stays empty.
        if ( webhook.getContentType().equals( MediaType.APPLICATION_JSON_VALUE ) ) {
            headers.setContentType( MediaType.APPLICATION_JSON );
        } else if ( webhook.getContentType().equals( MediaType.TEXT_XML_VALUE ) ) {
            headers.setContentType( MediaType.TEXT_XML );
        }
        return headers;
    }

    public ObjectMapper getObjectMapper(){
        // Build object mapper with custom serializer
        ObjectMapper mapper = new ObjectMapper();
        // Registering the custom serializer means JSON output for the DTO comes from
        // JAMFEventNotificationDTOSerializer rather than default bean serialization.
        SimpleModule mod = new SimpleModule( "Module" );
        mod.addSerializer( JAMFEventNotificationDTO.class, new JAMFEventNotificationDTOSerializer() );
        mapper.registerModule( mod );
        return mapper;
    }

    public XmlMapper getXMLMapper(){
        // Build XML mapper with custom serializer
        XmlMapper mapper = new XmlMapper();
        JacksonXmlModule module = new JacksonXmlModule();
        // The XML mapper registers the same serializer class, so both formats are built by the
        // same serializer.
        module.addSerializer( JAMFEventNotificationDTO.class, new JAMFEventNotificationDTOSerializer() );
        mapper.registerModule( module );
        return mapper;
    }

}
