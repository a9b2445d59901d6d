/*
 * Clears Activation Lock on a mobile device by POSTing a ClearActivationLockRequest over TLS,
 * using the client identity held in the MDM push-notification keystore. Before any network call it
 * refuses devices without a lock or bypass code. It also checks the mobile_device_activation_lock
 * table and skips the call when the lock is already recorded as cleared for the same bypass code.
 * After a successful call it sets lock_cleared to 1, so later calls take the early return. Any
 * failure is turned into a status and a user-facing message on the returned
 * ActivationLockResponse.
 */
package com.pelreren.jss.activationlock;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.utils.PasswordService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ActivationLockService
{
	private static final Logger jamfLog = Logger.getLogger(ActivationLockService.class);
	
	/**
	 * Clear that Activation Lock for the given mobile device.
	 * 
	 * @param mobileDevice the mobile device.
	 * @return an {@link ActivationLockResponse} object with the response data.
	 */
	public static ActivationLockResponse clearActivationLock(MobileDevice mobileDevice)
	{
		ClearActivationLockRequest request = new ClearActivationLockRequest(mobileDevice);
		
		ActivationLockResponse response = new ActivationLockResponse();
		
		HttpsURLConnection urlc = null;
		
		try
		{			
			// disable keep alive
			System.setProperty("http.keepAlive", "false");
			
			// Status -1 marks a local refusal, kept apart from real HTTP codes; it returns before
			// the database or network is touched.
			if (!mobileDevice.isActivationLockEnabled() || StringUtils.isEmpty(mobileDevice.getActivationLockBypassCode()))
			{
				response.setStatus(-1);
				response.setMessage("Can not clear activation lock of this device");
				return response;
			}
			
			/* Check to see if activation lock has been cleared as since this
			 * service is not able to verify.
			 */
			ResultSet rs = null;
			PreparedStatement ps = null;
			
			try
			{
				// The row counts as cleared only when lock_cleared is 1 and the stored encrypted
				// code decrypts to the device's current bypass code, so a changed code forces a
				// fresh request.
				String SQL_STRING = "SELECT bypass_code_encrypted, lock_cleared FROM mobile_device_activation_lock WHERE mobile_device_id = ?";
				ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
				
				ps.setInt(1, mobileDevice.getId());
				
				rs = DataSource.executeQuery(ps);
				
				if(rs.next())
				{
					boolean cleared = rs.getInt("lock_cleared") == 1;
					
					cleared &= mobileDevice.getActivationLockBypassCode().equals(PasswordService.decrypt(rs.getString("bypass_code_encrypted")));
					
					if (cleared)
					{
						response.setStatus(HttpURLConnection.HTTP_OK);
						response.setMessage("Activation lock already cleared");
						return response;
					}
				}
			}
			catch(Exception t)
			{
				// A failed lookup is only logged; control falls through and the request is still
				// sent.
				jamfLog.error("Unable to get the activate code bypass code for mobile device id " + mobileDevice.getID(),t);
			}
			finally
			{
				DataSource.closeResultSet(ps, rs);
			}
			
			// The key manager is built from the MDM keystore and its password, so the connection
			// presents that certificate; the null trust managers leave server checks to the JVM
			// defaults.
			String sslAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
			KeyManagerFactory apnsKeyManagerFactory = KeyManagerFactory.getInstance(sslAlgorithm);
			PushNotificationKeystore ks = PushNotificationKeystoreHelper.getMdmKeystore();
			apnsKeyManagerFactory.init(ks.toKeyStore(), ks.getKeystorePassword().toCharArray());
			SSLContext sslc = SSLContext.getInstance("TLS");
			sslc.init(apnsKeyManagerFactory.getKeyManagers(), null, null);
			SSLSocketFactory factory = sslc.getSocketFactory();
			
			// create url and connection
			URL url = new URL(request.getUrl());
			
			jamfLog.debug("Send clear activiation lock: " + request.getUrl());
			
			// The socket factory is set on this connection only, so other HTTPS traffic keeps the
			// default context; connect and read each time out after 30 seconds.
			urlc = (HttpsURLConnection) url.openConnection();
			urlc.setDoInput(true);
			urlc.setDoOutput(true);
			urlc.setRequestMethod("POST");
			urlc.setConnectTimeout(30000);
			urlc.setReadTimeout(30000);
			urlc.setSSLSocketFactory(factory);
			urlc.setInstanceFollowRedirects(true);
			urlc.setUseCaches(false);
			urlc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			// write the POST data
			OutputStreamWriter post = new OutputStreamWriter(urlc.getOutputStream());
			// The body is the form-encoded string from getData, matching the Content-Type set
			// above.
			post.write(request.getData());
			post.flush();
			post.close();
			
			// read the response
			InputStream in = urlc.getInputStream();
			byte[] responseData = IOUtils.toByteArray(in);
			String responseMessage =  new String(responseData);
			response.setMessage(responseMessage);
			in.close();
			// The status is recorded only after the body is read; for 4xx and 5xx replies
			// getInputStream throws, so those codes reach the catch block instead.
			response.setStatus(urlc.getResponseCode());
		}
		catch (Exception e)
		{
			try
			{
				if (urlc != null)
				{
					// This recovers the HTTP code after a failure; if getResponseCode itself
					// throws, the status keeps its earlier value.
					response.setStatus(urlc.getResponseCode());
				}
			}
			catch (IOException e1)
			{
			}
			
			jamfLog.error("Failed to clear activation lock for " + mobileDevice + response, e);
			// The message is picked by status: 404 means an unknown device or wrong bypass code,
			// 500 means a server error, and anything else, such as a timeout with no code, gets
			// this generic text.
			String message = "Service is not available to clear activation lock.";
			if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				message = "Device not found or activation lock bypass is invalid.";
			}
			else if (response.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR)
			{
				message = "Server error while clearing activation lock.";
			}
			response.setMessage(message);
		}
		finally
		{
			jamfLog.debug("Activation lock cleared for " + mobileDevice + response);
		}
		
		/* Track that activation is complete as since this
		 * service is not able to verify.
		 */
		if (response.isSuccess())
		{
			// Only a live successful call reaches here, since the already-cleared path returned
			// earlier.
			PreparedStatement ps = null;
						
			try
			{
				// This is an UPDATE only, so a device with no existing row gets nothing recorded.
				String SQL_STRING = "UPDATE mobile_device_activation_lock SET lock_cleared = ? WHERE mobile_device_id = ?";
				ps = DataSource.prepareStatementForExecute(SQL_STRING);
				
				ps.setInt(1, 1);
				ps.setInt(2, mobileDevice.getId());
				
				DataSource.execute(ps);
			}
			catch (Exception t)
			{
				// A write failure is logged but does not change the successful response.
				jamfLog.error("Unable to update the activate code bypass code for mobile device id " + mobileDevice.getID(),t);
			}
			finally
			{
				DataSource.closeStatement(ps);
			}
		}
		
		return response;		
	}
}
