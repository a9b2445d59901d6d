/*
 * Queues notifications in memory and sends them to the push proxy over HTTP in batches. open runs
 * a GET health check and only then clears recorded network errors. processNotification does no
 * sending: it files each notification into a group whose first element it matches by
 * contentEquals. flush turns each group into one POST body, using that group's first element's
 * batchPushes, and then empties the queue. close flushes and then drops the queue, after which
 * isAlive reports false. The production or development base URL is chosen afresh on every request
 * from the push proxy settings.
 */
package com.pelreren.jss.pushnotification.connections;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.exceptions.pushnotification.PushProxyCommunicationException;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.connection.PushNotificationServerURL;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.HTTPUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class JAMFPushProxyConnection extends PushNotificationConnection {

	private final static  Logger jamfLog = Logger.getLogger(JAMFPushProxyConnection.class);
	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds (90 seconds),
	 * for every request this class makes.
	 */
	private final static int CONNECTION_TIMEOUT = 90000;
	public final static String networkConnectionErrorDomain = "com.pelreren.pushproxyconnectionerror";




	/**
	 * Queue of groups in which every member is contentEquals to the group's first element, so each
	 * group becomes one batched request. It is set to null by close.
	 */
	private Collection<Collection<PushNotification<?, ?>>> pushNotifications;


	public JAMFPushProxyConnection() {
		super(ConnectionType.JAMFPUSHPROXY);
		pushNotifications = new LinkedList<Collection<PushNotification<?, ?>>>();
	}

	@Override
	public void open() throws PushNotificationException, IOException {
		// A failed health check throws before errors are cleared, so a failed open leaves the
		// recorded error state untouched.
		checkHealth();
		PushNotificationUtility.clearNetworkConnectionErrors(this);
	}

	@Override
	public void close() throws PushNotificationException, IOException {
		// If flush throws, the lines below do not run, so the queue stays non-null and isAlive
		// stays true.
		flush();
		pushNotifications.clear();
		pushNotifications = null;
	}


	/**
	 * Only logs the proxy's success response body; nothing is parsed from it.
	 */
	private void processFeedback(byte[] data){

		jamfLog.debug("Recieved Feedback Data: " + new String(data));	  
	}

	/**
	 * Causes the connection to send all of it's cached notifications to the receiving server.
	 * 
	 * @throws IOException
	 * @throws PushNotificationException
	 */
	@Override
	public synchronized void flush() throws PushNotificationException, IOException{

		// Starts true and is ANDed with each group's result, so one non-200 group fails the whole
		// flush while every group is still attempted. For example, statuses 200, 500 and 200 send
		// all three groups and then throw.
		boolean success = true;

		for(Collection<PushNotification<?, ?>> pushes : pushNotifications){
			PushNotification<?, ?> push = CollectionUtils.getFirstElement(pushes);

			// An empty group has no first element and is skipped. Otherwise the first element
			// builds the request body for the whole group.
			if(push != null){
				byte[] data = push.batchPushes(pushes);
				success &= HTTPUtils.is200Response(sendData(data));
			}

			pushes.clear();
		}

		pushNotifications.clear();

		// Thrown only after the queue has been cleared, so failed notifications are not resent by
		// a later flush.
		if( !success ) throw new PushProxyCommunicationException("The JSS was unable to send notifications to the JAMF Push Proxy");
	}

	/**
	 * Builds a new client on each call with the shared timeouts, POSTs the bytes as JSON and
	 * returns the raw status code for the caller to judge. A bad URI is rethrown as IOException to
	 * fit the method's signature. Any other IOException from execute propagates to flush.
	 */
	private int sendData(byte[] data) throws IOException{

		try{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost messageServiceToPushMessage = new HttpPost(getMessageURI());

			messageServiceToPushMessage.setEntity(new ByteArrayEntity(data,ContentType.APPLICATION_JSON));
			HttpResponse messageServiceToPushMessageHttpResponse = httpClient.execute(messageServiceToPushMessage);

			if(HTTPUtils.is200Response(messageServiceToPushMessageHttpResponse.getStatusLine().getStatusCode())){
				// The response body is read only on a 200-class status.
				processFeedback(IOUtils.toByteArray(messageServiceToPushMessageHttpResponse.getEntity().getContent()));
			}else{
				jamfLog.warn("JAMF Push Proxy return a non-200 status of: "+ messageServiceToPushMessageHttpResponse.getStatusLine().getStatusCode());
			}
			return messageServiceToPushMessageHttpResponse.getStatusLine().getStatusCode();

		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

	}

	/**
	 * Appends /push/message to the production or development base URL. isProduction is read on
	 * each call, so a settings change applies from the next request.
	 */
	private URI getMessageURI() throws URISyntaxException{
		if(isProduction()){
			return new URI(PushNotificationServerURL.instance().getPushProxyURL()+"/push/message");
		}else{
			return new URI(PushNotificationServerURL.instance().getPushProxyDevelopmentURL()+"/push/message");
		}
	}

	private URI getHealthCheckURI() throws URISyntaxException{
		if(isProduction()){
			return new URI(PushNotificationServerURL.instance().getPushProxyURL()+"/health");
		}else{
			return new URI(PushNotificationServerURL.instance().getPushProxyDevelopmentURL()+"/health");
		}
	}

	/**
	 * The PushProxy Settings object should always be present.  
	 * If for some reason it is not, we need to use the default, which is the production server.
	 */
	private static boolean isProduction(){
		// Development is chosen only when settings exist and report isDev.
		return PushProxySettingsHelper.getPushProxySettings() == null || !PushProxySettingsHelper.getPushProxySettings().isDev();
	}

	@Override
	public boolean isAlive() {
		// True from construction until close completes and sets the queue to null; no network
		// check is made.
		return pushNotifications != null;
	}



	@Override
	protected void processNotification(PushNotification<?, ?> push) throws PushNotificationException, IOException {
		// Nothing is sent here; the notification waits in the queue until flush.
		dispositionPushNotification(push);
	}


	/**
	 * Saves the push notification for batch communication later, grouped with
	 * notifications of the same content type.
	 */
	private synchronized void dispositionPushNotification(PushNotification<?, ?> push){
		// Linear scan in which the first group whose first element matches by contentEquals
		// receives the push. If none matches, a new group is appended, so groups stay in order of
		// first arrival.
		Collection<PushNotification<?,?>> hitList = null; 

		for(Collection<PushNotification<?, ?>> pushes : pushNotifications){
			PushNotification<?, ?> listElement = CollectionUtils.getFirstElement(pushes);

			if(listElement != null && push.contentEquals(listElement)){
				hitList = pushes;
				break; 
			}
		}

		if(hitList == null){
			hitList = new LinkedList<PushNotification<?, ?>>();
			pushNotifications.add(hitList);
		}

		hitList.add(push);
	}

	@Override
	public String getErrorDomain() {
		return networkConnectionErrorDomain;
	}

	/**
	 * Every failure ends up as a PushProxyCommunicationException, whether a non-200 status, a bad
	 * URI or a network error. The non-200 exception thrown inside the try is caught and wrapped a
	 * second time.
	 */
	private void checkHealth() throws PushProxyCommunicationException{
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet checkHealthRequest = new HttpGet(getHealthCheckURI());
			HttpResponse checkHealthResponse = httpClient.execute(checkHealthRequest);

			if( !HTTPUtils.is200Response(checkHealthResponse.getStatusLine().getStatusCode()) ){
				throw new PushProxyCommunicationException("Health check returned HTTP status " + checkHealthResponse.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			throw new PushProxyCommunicationException(e);
		}
	}
}
